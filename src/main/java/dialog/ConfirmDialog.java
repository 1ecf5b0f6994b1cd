/*
 * Builds a fresh untitled dialog on each show call and keeps it open until the trimmed id is
 * non-empty, then dismisses it and passes the id to the listener along with the social type and
 * token fixed at construction. Cancel only dismisses.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbetor.intecom.vtc.vtclogin.R;

/**
 * Asks the player which account id a social account (not yet linked) should get. OK with an id
 * hands it to the listener with the social type and token it was made with.
 */
public class ConfirmDialog {

    public interface ConfirmListener {
        void onConfirm(String socialId, String socialType, String accessToken);
    }

    private final Activity activity;
    private final String socialType;
    private final String accessToken;
    /**
     * Read when OK is clicked, not when show runs, so it may be set after show; null makes OK just
     * close the dialog.
     */
    private ConfirmListener listener;

    public ConfirmDialog(Activity activity, String socialType, String accessToken) {
        this.activity = activity;
        this.socialType = socialType;
        this.accessToken = accessToken;
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public void show() {
        // Nothing is shown for a null or finishing activity, and the listener is then never
        // called.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sdk_dl_confirm_social);
        final EditText idInput = dialog.findViewById(R.id.txt_SocialId);
        final TextView errorText = dialog.findViewById(R.id.tv_ErrorMsg);
        dialog.findViewById(R.id.btn_ConfirmSocial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed, so "  42 " becomes "42" and input of only spaces counts as empty.
                String socialId = idInput.getText().toString().trim();
                if (socialId.isEmpty()) {
                    // The dialog stays open with the error shown, so the player can correct the
                    // id.
                    errorText.setText(activity.getString(R.string.sdk_confirm_social_error_empty));
                    return;
                }
                dialog.dismiss();
                if (listener != null) {
                    listener.onConfirm(socialId, socialType, accessToken);
                }
            }
        });
        dialog.findViewById(R.id.btn_CancelSocial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
