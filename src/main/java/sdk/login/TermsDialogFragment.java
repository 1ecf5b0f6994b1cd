/*
 * Dialog fragment showing one web page: create stores the URL in the fragment arguments,
 * onCreateView loads it into a WebView, and the close button dismisses.
 */
package sdk.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dorbetor.intecom.vtc.vtclogin.R;

/**
 * Shows a page (terms of use, privacy policy) in a WebView inside a dialog.
 */
public class TermsDialogFragment extends DialogFragment {

    private static final String ARG_URL = "url";

    /**
     * Use this rather than the plain constructor: arguments survive fragment recreation, and
     * requireArguments throws IllegalStateException when none were set.
     */
    public static TermsDialogFragment create(String url) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        TermsDialogFragment fragment = new TermsDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sdk_dl_terms, container, false);
        WebView webView = view.findViewById(R.id.web_Terms);
        // With a WebViewClient set, links clicked in the page load inside this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(requireArguments().getString(ARG_URL));
        view.findViewById(R.id.btn_CloseTerms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
