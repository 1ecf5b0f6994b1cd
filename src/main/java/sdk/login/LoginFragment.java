/*
 * Shows a login screen that signs a user in with a username and password, with Facebook or Google,
 * or silently with a stored token, and then copies the server's session data into shared SDK state
 * before finishing the host activity. onActivityCreated creates the API client and context, calls
 * initViews to restore saved fields and wire the buttons, and may start autoLogin. Each login path
 * sends a request through ApiClient. The reply comes back to onPostExecuteSuccess or
 * onPostExecuteError, which store tokens in preferences and call saveSession, or open an OTP,
 * confirm or re-login screen. Results from those child screens return through onActivityResult,
 * keyed by request code, while the fields accessToken, socialType and trackNextLogin carry state
 * from a login attempt to its later callbacks.
 */
package sdk.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.common.Device;
import com.dorbetor.intecom.vtc.login.LoginOtpNew;
import com.dorbetor.intecom.vtc.login.ReLogin;
import com.dorbetor.intecom.vtc.login.changepassword.ChangePassword;
import com.dorbetor.intecom.vtc.login.register.Register;
import com.dorbetor.intecom.vtc.login.resetpassword.ResetPassword;
import com.dorbetor.intecom.vtc.tracking.SDKManager;
import com.dorbetor.intecom.vtc.tracking.TrackingConstants;
import com.dorbetor.intecom.vtc.vtclogin.R;

import app.tasks.AppConfig;
import network.ApiClient;
import network.QueryBuilder;
import dialog.ConfirmDialog;
import model.ActionType;
import callback.ApiCallback;
import util.Language;
import util.LanguageManager;
import util.PasswordCoder;
import util.SdkConfig;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener and as the ApiCallback handed to ApiClient, so every server reply
 * for a request started here arrives in onPostExecuteSuccess or onPostExecuteError tagged with the
 * ActionType that was sent.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, ApiCallback {

    /**
     * Request codes for startActivityForResult that onActivityResult branches on;
     * REQUEST_CODE_LOGIN is also used for the Register screen, while Google's One Tap intent is
     * started with code 0 and handled in its own branch.
     */
    private static final int REQUEST_CODE_LOGIN = 1;
    private static final int REQUEST_CODE_CHANGE_PASSWORD = 2;
    private static final int REQUEST_CODE_FORGET_PASSWORD = 3;
    private static final int REQUEST_CODE_RELOGIN = 6;
    private static final int REQUEST_CODE_LOGIN_OTP = 9;

    private View rootView;
    private EditText usernameInput;
    private EditText passwordInput;
    private Button loginButton;
    private Button facebookButton;
    private Button googleButton;
    private TextView noAccountText;
    private TextView orText;
    private TextView resetPasswordText;
    private TextView errorText;
    private TextView termsText;
    private TextView policyText;
    private CheckBox savePasswordBox;
    private Spinner languageSpinner;

    private String[] placeholder = {""};
    /**
     * True while passwordInput masks its text; each img_Password click flips it together with the
     * transformation method, so the first click reveals the password.
     */
    private boolean passwordHidden = true;
    private GoogleApiClient googleApiClient = null;
    private LinearLayout containerLayout;
    /**
     * Set to 1 by requestVtcLogin when the stored first-login name equals the username being sent;
     * a later successful password login sees the 1, removes that stored key and resets this to 0.
     */
    private int firstLoginState = 0;
    /**
     * Filled from getActivity in onActivityCreated and returned by the overridden getContext, so
     * it is null until that callback has run.
     */
    private Context context;
    private ProgressDialog progressDialog;
    private LinearLayout containerView;
    private ApiClient requester;
    private CallbackManager callbackManager;
    private GoogleSignInOptions googleSignInOptions;
    private GoogleSignInClient googleSignInClient;
    private SignInClient signInClient;
    private BeginSignInRequest signInRequest;
    private FirebaseAnalytics analytics;

    /**
     * Last social token and its type code, kept so onPostExecuteError can hand them to
     * showConfirmDialog and the OTP result branch can pick a tracking action; onPostExecuteSuccess
     * sets socialType to "0" after password login, "2" after Google and "3" after Facebook.
     */
    String accessToken;
    String socialType = "0";

    /**
     * Turned on only after the user confirms in the ConfirmDialog; the next successful Facebook or
     * Google login then adds a tracking action to the saveSession params and turns it off again,
     * and each new social button press also clears it.
     */
    private boolean trackNextLogin = false;

    /**
     * Looks up the views, restores saved username and password, and wires listeners; it reads
     * rootView, so it must run after onCreateView, and it is called from onActivityCreated once an
     * activity is available for preferences.
     */
    private void initViews() {
        containerView = rootView.findViewById(R.id.lout_container_view);

        savePasswordBox = rootView.findViewById(R.id.checkBox_SavePassword);
        // Only recolours the label; whether the password is kept is read later from isChecked in
        // onPostExecuteSuccess.
        savePasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (isOn) {
                    savePasswordBox.setTextColor(Color.BLACK);
                } else {
                    savePasswordBox.setTextColor(Color.GRAY);
                }
            }
        });
        usernameInput = rootView.findViewById(R.id.txt_UserName);

        // A stored username that is empty or the literal text "null" leaves the field blank; any
        // other value is shown as is.
        if (!Common.getPreferenceUtil(getActivity()).getString(AppConfig.usernameKey).isEmpty()) {
            if (Common.getPreferenceUtil(getActivity()).getString(AppConfig.usernameKey).equals("null")) {
                usernameInput.setText("");
            } else {
                usernameInput.setText(Common.getPreferenceUtil(getActivity()).getString(AppConfig.usernameKey));
            }
        } else {
            usernameInput.setText("");
        }

        passwordInput = rootView.findViewById(R.id.txt_Password);
        // Gaining focus blanks the field and deletes the stored encoded password, so
        // requestVtcLogin then encodes whatever the user types instead of resending the stored
        // value.
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) {
                    passwordInput.setText("");
                    Common.getPreferenceUtil(getActivity()).remove(AppConfig.passwordKey);
                }
            }
        });

        // When an encoded password is stored and isn't the text "null", the plain password is
        // recovered from the separate passwordEncryptKey entry, which onPostExecuteSuccess writes
        // from the account name and password.
        if (!Common.getPreferenceUtil(getActivity()).getString(AppConfig.passwordKey).isEmpty() && !Common.getPreferenceUtil(getActivity()).getString(AppConfig.passwordKey).equals("")) {

            if (Common.getPreferenceUtil(getActivity()).getString(AppConfig.passwordKey).equals("null")) {
                passwordInput.setText("");
                savePasswordBox.setChecked(false);
            } else {
                String[] saved = SdkConfig.decodeSavedCredentials(Common.getPreferenceUtil(getActivity()).getString(AppConfig.passwordEncryptKey));
                // The decoded result must have exactly two parts, with the password at index 1;
                // anything else leaves the field empty, though the save box is still checked
                // because an encoded password exists.
                if (saved != null && saved.length == 2) {
                    passwordInput.setText(saved[1]);
                } else {
                    passwordInput.setText("");
                }
                savePasswordBox.setChecked(true);
            }

        } else {
            passwordInput.setText("");
            savePasswordBox.setChecked(false);
        }
        try {
            // Reads the host app's versionName into SdkConfig.versionName for the game version
            // label below; if the package lookup fails, the label shows whatever value was there
            // before.
            SdkConfig.versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            Common.showLog("Version Code: " + SdkConfig.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView tvSdkVersion = rootView.findViewById(R.id.tv_SdkVersion);
        TextView tvGameVersion = rootView.findViewById(R.id.tv_GameVersion);
        tvSdkVersion.setText(getResources().getString(R.string.sdk_sdk_version_title) + AppConfig.sdkVersion);
        tvGameVersion.setText(getResources().getString(R.string.sdk_game_version_title) + SdkConfig.versionName);

        rootView.findViewById(R.id.tv_Change_Password).setOnClickListener(this);

        resetPasswordText = rootView.findViewById(R.id.tv_ResetPassword);
        resetPasswordText.setOnClickListener(this);

        rootView.findViewById(R.id.img_Password).setOnClickListener(this);

        loginButton = rootView.findViewById(R.id.btn_Login);
        loginButton.setOnClickListener(this);

        facebookButton = rootView.findViewById(R.id.btn_LoginFacebook);
        facebookButton.setOnClickListener(this);

        termsText = rootView.findViewById(R.id.tvTerms);
        policyText = rootView.findViewById(R.id.tvPolicy);
        termsText.setOnClickListener(this);
        policyText.setOnClickListener(this);

        // Facebook and Google buttons are shown only when their config flag equals 1, and the
        // Google sign-in clients are built only in that case, so signInClient stays null when the
        // Google button is hidden.
        if (SdkConfig.showFacebookButton == 1) {
            facebookButton.setVisibility(View.VISIBLE);
        } else {
            facebookButton.setVisibility(View.GONE);
        }

        googleButton = rootView.findViewById(R.id.btn_LoginGoogle);
        googleButton.setOnClickListener(this);

        if (SdkConfig.showGoogleButton == 1) {
            googleButton.setVisibility(View.VISIBLE);
            setupGoogleSignIn();
        } else {
            googleButton.setVisibility(View.GONE);
        }

        errorText = rootView.findViewById(R.id.tv_ErrorMsg);

        // When showRegister is 1 the Register screen opens at once under REQUEST_CODE_LOGIN, and
        // the flag is reset to 0 so this happens only once; in this branch setupLanguageSpinner is
        // skipped, and that is the only place that looks up noAccountText and orText.
        if (SdkConfig.showRegister == 1) {
            Intent register = new Intent(getActivity(), Register.class);
            startActivityForResult(register, REQUEST_CODE_LOGIN);
            SdkConfig.showRegister = 0;
        } else {
            setupLanguageSpinner();
        }

    }

    /**
     * Reloads the screen's texts from resources after the locale has changed; it is called from
     * the language spinner's selection listener, and the "or" text and social button labels are
     * only reset in portrait orientation.
     */
    private void applyLocalizedText() {
        usernameInput.setHint(getString(R.string.sdk_login_username_hint));
        passwordInput.setHint(getString(R.string.sdk_login_password_hint));
        loginButton.setText(getString(R.string.sdk_btn_login_txt));
        resetPasswordText.setText(getString(R.string.sdk_login_forget_password_func));
        noAccountText.setText(getString(R.string.sdk_login_dont_have_account));
        savePasswordBox.setText(getString(R.string.sdk_checkbox_save_password_txt));

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            orText.setText(getString(R.string.sdk_all_or_text));
            facebookButton.setText(getString(R.string.sdk_btn_login_via_facebook_txt));
            googleButton.setText(getString(R.string.sdk_btn_login_via_google_txt));
        }
    }

    /**
     * Returns without building anything when either the Google client id or secret is empty.
     * Otherwise it builds a One Tap request that asks only for a Google ID token for the server
     * client id, offers every account rather than only previously authorised ones and disables
     * auto-select. It also builds a GoogleSignInClient with the same id, while loginWithGoogle
     * uses only signInClient and signInRequest.
     */
    private void setupGoogleSignIn() {
        if (AppConfig.googleClientId.isEmpty() || AppConfig.googleClientSecret.isEmpty()) return;
        signInClient = Identity.getSignInClient(requireActivity());
        signInRequest = BeginSignInRequest.builder().setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
                .setSupported(false)
                .build())
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        .setServerClientId(AppConfig.googleClientId)
                        .setFilterByAuthorizedAccounts(false)
                        .build())
                .setAutoSelectEnabled(false)
                .build();
        googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestProfile()
                .requestEmail()
                .requestIdToken(AppConfig.googleClientId)
                .build();
        googleSignInClient = GoogleSignIn.getClient(requireActivity(), googleSignInOptions);
    }

    /**
     * Any open dialog is dismissed first, so only one progress dialog is ever referenced; nothing
     * is shown while getContext is still null.
     */
    private void showProgress() {
        if (getContext() == null) {
            return;
        }
        dismissProgress();
        progressDialog = ProgressDialog.show(getContext(), getContext().getResources().getString(R.string.sdk_dialog_message_title),
                getContext().getResources().getString(R.string.sdk_dialog_process_txt), true);
    }

    /**
     * Fills the spinner with language names in list order, so a selected position maps straight
     * back to languages.get(i); the initial selection uses currentLanguage.getIndex(), which must
     * therefore match that language's position in the list, and nothing is set up when the list is
     * null or empty.
     */
    private void setupLanguageSpinner() {
        languageSpinner = rootView.findViewById(R.id.spLanguage);
        noAccountText = rootView.findViewById(R.id.tv_chua_co_tai_khoan);
        orText = rootView.findViewById(R.id.tv_hoac);

        Language currentLanguage = LanguageManager.getCurrentLanguage(getActivity());
        List<Language> languages = LanguageManager.getLanguages(getActivity());

        if (languages != null && languages.size() != 0) {
            String[] lang = new String[languages.size()];
            for (int i = 0; i < languages.size(); i++) {
                lang[i] = languages.get(i).getName();
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    getActivity(),
                    R.layout.sdk_spiner_item,
                    lang
            );
            adapter.setDropDownViewResource(R.layout.sdk_spiner_dropdown);
            languageSpinner.setAdapter(adapter);
            languageSpinner.setSelection(currentLanguage.getIndex());
            // Selecting a language stores it through LanguageManager, sets it on the shared user
            // model and relabels the views right away through applyLocalizedText.
            languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    Language language = languages.get(i);
                    LanguageManager.setLanguage(language, getActivity());
                    SDKManager.userModel.setLanguage(language);
                    applyLocalizedText();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    /**
     * Creates the fragment with an empty argument bundle; no arguments are read anywhere in this
     * class.
     */
    public static LoginFragment newInstance() {
        Bundle args = new Bundle();

        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The username is trimmed before the check but the password is not; if either is empty an
     * alert Crouton is shown and false is returned, so onClick sends no request.
     */
    private boolean validateInput() {
        String userName = usernameInput.getText().toString().trim();
        String pwd = passwordInput.getText().toString();
        if (userName.equals("") || pwd.equals("")) {
            Crouton.makeText(getActivity(), getString(R.string.sdk_login_error_user_or_pass), Style.ALERT).show();
            return false;
        }
        return true;
    }

    /**
     * Creates a fresh CallbackManager on every attempt; it only receives the result because
     * onActivityResult forwards every activity result to it. On success the Facebook token is sent
     * to the server as oauth system "3" with autoAuthen "1" and an empty username, and it is also
     * kept in accessToken and socialType for the confirm-dialog path.
     */
    private void loginWithFacebook() {
        trackNextLogin = false;
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().logIn(this, Collections.emptyList());
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                String userId = loginResult.getAccessToken().getUserId();
                String token = loginResult.getAccessToken().getToken();
                accessToken = token;
                socialType = "3";
                loginWithToken(token, "", "3", "1");
            }

            @Override
            public void onCancel() {
                // Cancel and error only show a toast through context; no progress dialog is opened
                // for Facebook, so there is none to dismiss here.
                Toast.makeText(context, "Login attempt canceled.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("mytag", "Login Unsuccess:" + error.toString());
                Common.showLog("Login Unsuccess:" + error.toString());
                Toast.makeText(context, error.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Needs signInClient and signInRequest from setupGoogleSignIn. A progress dialog is shown
     * before One Tap starts; every failure or cancel path dismisses it, while on success it stays
     * up until the server login reply arrives and saveSession or onPostExecuteError dismisses it.
     */
    private void loginWithGoogle() {
        trackNextLogin = false;
        showProgress();
        signInClient.beginSignIn(signInRequest)
                .addOnSuccessListener(requireActivity(), result -> {
                    try {
                        // Request code 0 is the value onActivityResult checks to read the Google
                        // credential from the returned intent.
                        startIntentSenderForResult(result.getPendingIntent().getIntentSender(),
                                0, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException e) {
                        dismissProgress();
                        Crouton.makeText(getActivity(), getString(R.string.sdk_popup_login_fail), Style.ALERT).show();
                        Log.e("GOOGLE LOGIN", "Couldn't start One Tap UI: "
                                + e.getLocalizedMessage());
                    }
                })
                .addOnFailureListener(requireActivity(), e -> {
                    dismissProgress();
                    Crouton.makeText(getActivity(), getString(R.string.sdk_popup_login_fail), Style.ALERT).show();
                    Log.d("GOOGLE LOGIN", e.getLocalizedMessage());
                })
                .addOnCanceledListener(() -> {
                    dismissProgress();
                });
    }

    /**
     * Returns the activity stored in onActivityCreated rather than the fragment's host context, so
     * showProgress and the Facebook toasts see null before that callback.
     */
    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Order matters: requester and context must exist before initViews and autoLogin, because
     * autoLogin sends through requester and getConfigValue reads context. Auto-login runs only
     * when a token is stored and the autoLoginKey config value is exactly "yes".
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        requester = new ApiClient(getActivity(), this);
        context = getActivity();
        analytics = FirebaseAnalytics.getInstance(requireActivity());
        containerLayout = rootView.findViewById(R.id.lout_Container);
        initViews();

        if (!Common.getPreferenceUtil(getActivity()).getString(AppConfig.accessTokenParamKey).isEmpty()
                && Objects.equals(Common.getConfigValue(context, AppConfig.autoLoginKey), "yes")) {
            autoLogin();
        }
    }

    /**
     * Handles three kinds of result in turn: the Google One Tap result under request code 0, the
     * Facebook result through callbackManager, and then child screens, matched by result code
     * first and request code second.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Common.showLog("onActivityResult");
        Common.showLog("requestCode: " + requestCode + "----" + "resultCode: " + resultCode);
        if (requestCode == 0) {
            try {
                // getSignInCredentialFromIntent throws ApiException when One Tap fails or is
                // closed; that case and a missing ID token both dismiss the progress dialog and
                // show the login-failed alert.
                SignInCredential googleCredential = signInClient.getSignInCredentialFromIntent(data);
                String idToken = googleCredential.getGoogleIdToken();
                if (idToken != null) {
                    // Got an ID token from Google; use it to log in to the backend.
                    Log.d("SDK GOOGLE AUTHEN", "Got ID token.");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            accessToken = idToken;
                            socialType = "2";
                            // The Google ID token is sent as oauth system "2" with autoAuthen "1",
                            // and it is kept in accessToken and socialType in case the server asks
                            // for confirmation.
                            loginWithToken(idToken, "", "2", "1");
                        }
                    });
                } else {
                    dismissProgress();
                    Crouton.makeText(getActivity(), getString(R.string.sdk_popup_login_fail), Style.ALERT).show();
                }
            } catch (ApiException e) {
                dismissProgress();
                Crouton.makeText(getActivity(), getString(R.string.sdk_popup_login_fail), Style.ALERT).show();
            }
        }

        // Facebook's cancel and error come back as RESULT_CANCELED, so every result goes to it.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // Outer switch on the child screen's result code, inner switch on the request code that
        // started it.
        switch (resultCode) {
            case Activity.RESULT_CANCELED:
                switch (requestCode) {
                    // Cancelling the re-login screen removes the stored token, username, encoded
                    // password, auth type and account id; autoLogin needs a stored token, so it
                    // will not run again until the next successful login.
                    case REQUEST_CODE_RELOGIN:
                        Common.showLog("REQUEST_CODE_RELOGIN");
                        Common.getPreferenceUtil(getActivity()).remove(AppConfig.accessTokenParamKey);
                        Common.getPreferenceUtil(getActivity()).remove(AppConfig.usernameKey);
                        Common.getPreferenceUtil(getActivity()).remove(AppConfig.passwordKey);
                        Common.getPreferenceUtil(getActivity()).remove(AppConfig.authenTypeKey);
                        Common.getPreferenceUtil(getActivity()).remove(AppConfig.accountIdKey);
                        break;
                }
                break;
            case 1:
                switch (requestCode) {
                    case REQUEST_CODE_LOGIN:
                        if (data != null) {
                            // Social login data returned by a child screen under result code 1;
                            // String.valueOf turns a missing extra into the text "null", and
                            // loginWithToken only sends a request when socialType is "3" or "2".
                            accessToken = String.valueOf(data.getExtras().get("accesToken"));
                            socialType = String.valueOf(data.getExtras().get("socialType"));
                            String authenLogin = String.valueOf(data.getExtras().get("authenLogin"));
                            loginWithToken(accessToken, "", socialType, authenLogin);
                        }
                        break;
                }
                break;
            // When the reset-password screen returns RESULT_REGISTER, the Register screen opens
            // under REQUEST_CODE_LOGIN, so its result flows through the same branches as a direct
            // registration.
            case ResetPassword.RESULT_REGISTER:
                if (requestCode == REQUEST_CODE_FORGET_PASSWORD) {
                    startActivityForResult(new Intent(getActivity(), Register.class), REQUEST_CODE_LOGIN);
                }
                break;
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case REQUEST_CODE_LOGIN:
                        // After registration, the new account name and password are filled in and
                        // any stored encoded password is removed, so the next login press encodes
                        // the freshly typed password; the "description" extra is shown as a
                        // confirmation.
                        if (data != null) {
                            String userName = String.valueOf(data.getExtras().get("accountName"));
                            String pwd = String.valueOf(data.getExtras().get("password"));
                            usernameInput.setText(userName);
                            passwordInput.setText(pwd);
                            Common.getPreferenceUtil(getActivity()).remove(AppConfig.passwordKey);
                            Crouton.makeText(getActivity(), data.getExtras().get("description").toString(), Style.CONFIRM).show();
                        }
                        break;

                    case REQUEST_CODE_CHANGE_PASSWORD:
                        Crouton.makeText(getActivity(), getString(R.string.sdk_popup_change_pass_success), Style.CONFIRM).show();
                        break;

                    case REQUEST_CODE_FORGET_PASSWORD:
                        Crouton.makeText(getActivity(), getString(R.string.sdk_popup_forget_pass_success), Style.CONFIRM).show();
                        break;

                    // The re-login screen receives the raw auto-login reply as responseData and
                    // hands it back; its "info" object is the session passed to saveSession.
                    case REQUEST_CODE_RELOGIN:
                        Common.showLog("REQUEST_CODE_RELOGIN");
                        String responseData = data.getExtras().getString("responseData");
                        JSONObject json = null;
                        try {
                            json = new JSONObject(responseData);

                            String authenType = Common.getPreferenceUtil(getActivity()).getString(AppConfig.authenTypeKey);
                            Map<String, Object> params = new HashMap<>();
                            // The tracking action comes from the auth type stored by the earlier
                            // login: "2" means Google, "1" means Facebook, and "0" or anything
                            // else means password login. An auto-login success doesn't rewrite
                            // this key.
                            switch (authenType) {
                                case "0":
                                    params.put(TrackingConstants.ACTION_PARAM, TrackingConstants.VTC_ACTION);
                                    break;
                                case "2":
                                    params.put(TrackingConstants.ACTION_PARAM, TrackingConstants.GOOGLE_ACTION);
                                    break;
                                case "1":
                                    params.put(TrackingConstants.ACTION_PARAM, TrackingConstants.FACEBOOK_ACTION);
                                    break;
                                default:
                                    params.put(TrackingConstants.ACTION_PARAM, TrackingConstants.VTC_ACTION);
                            }

                            saveSession(json.optJSONObject("info").toString(), params);
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                        break;

                    // After OTP verification, the tracking action is chosen from socialType, and
                    // the "jsonUser" extra is taken as the session JSON for saveSession.
                    case REQUEST_CODE_LOGIN_OTP:
                        Map<String, Object> otpParams = new HashMap<>();
                        switch (socialType) {
                            case "1":
                                otpParams.put(TrackingConstants.ACTION_PARAM, TrackingConstants.FACEBOOK_ACTION);
                                break;
                            case "2":
                                otpParams.put(TrackingConstants.ACTION_PARAM, TrackingConstants.GOOGLE_ACTION);
                                break;
                            default:
                                otpParams.put(TrackingConstants.ACTION_PARAM, TrackingConstants.VTC_ACTION);
                        }
                        saveSession(data.getStringExtra("jsonUser"), otpParams);
                        break;

                }
                break;

        }
    }


    /**
     * Dispatches clicks by view id; every view wired in initViews with this listener lands here.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.tv_Change_Password) {
            startActivityForResult(new Intent(getActivity(), ChangePassword.class), REQUEST_CODE_CHANGE_PASSWORD);

        } else if (viewId == R.id.btn_Login) {
            if (validateInput()) {
                // goto login
                requestVtcLogin(getUsername(), getPassword(), null, null);
            }

        } else if (viewId == R.id.btn_LoginFacebook) {
            // Runs only when a Facebook app id is configured; an existing Facebook token is logged
            // out first so that a new login flow starts.
            if (AppConfig.facebookAppId != null && !AppConfig.facebookAppId.isEmpty()) {
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
                loginWithFacebook();
            }
        } else if (viewId == R.id.btn_LoginGoogle) {
            // Runs only when a Google client id is configured; loginWithGoogle also relies on the
            // clients that setupGoogleSignIn built.
            if (AppConfig.googleClientId != null && !AppConfig.googleClientId.isEmpty()) {
                loginWithGoogle();
            }
        } else if (viewId == R.id.img_Password) {
            // A null transformation method shows the text in plain form;
            // PasswordTransformationMethod masks it again.
            if (passwordHidden) {
                passwordInput.setTransformationMethod(null);
                passwordHidden = false;
            } else {
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordHidden = true;
            }

        } else if (viewId == R.id.tv_ResetPassword) {
            startActivityForResult(new Intent(getActivity(), ResetPassword.class), REQUEST_CODE_FORGET_PASSWORD);
        } else if (viewId == R.id.tvTerms) {
            // Terms and privacy pages open in a dialog fragment managed by this fragment's child
            // fragment manager.
            TermsDialogFragment.create("https://portal.example/news/terms-of-use")
                    .show(getChildFragmentManager(), null);
        } else if (viewId == R.id.tvPolicy) {
            TermsDialogFragment.create("https://portal.example/news/privacy-policy")
                    .show(getChildFragmentManager(), null);
        }
    }

    /**
     * Only inflates and keeps rootView; view lookups wait for initViews, which runs from
     * onActivityCreated.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.sdk_ui_login_current, viewGroup, false);
        return rootView;
    }

    /**
     * Cancels pending Croutons so that none are shown after this fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Crouton.cancelAllCroutons();
    }

    /**
     * Decides what to do from the action type and the server error code. A failed auto-login
     * returns early, with no alert and no dismiss. All other failures then show the server
     * message, or a generic message when it is empty or the text "null", and dismiss the progress
     * dialog.
     */
    @Override
    public void onPostExecuteError(ActionType type, String errorCode, String msg, String path, String reply) {
        Common.showLog("ErrorCode-----" + errorCode);
        Common.showLog("Msg-----" + msg);
        Common.showLog("Info-----" + path);

        if (type == ActionType.TYPE_ACTION_LOGIN) {
            // For password login, error codes "-1000" and "-1001" open the OTP screen with the
            // typed username and password, and its result returns under REQUEST_CODE_LOGIN_OTP.
            if (errorCode.equals("-1000") || (errorCode.equals("-1001"))) {
                Intent loginOtp = new Intent(getActivity(), LoginOtpNew.class);
                loginOtp.putExtra("username", getUsername());
                loginOtp.putExtra("password", getPassword());
                startActivityForResult(loginOtp, REQUEST_CODE_LOGIN_OTP);
            }
        } else if (type == ActionType.TYPE_ACTION_LOGIN_FB || type == ActionType.TYPE_ACTION_LOGIN_GOOGLE) {
            // For social login, codes "-500" and "-501" both open the confirm dialog with the
            // token and type saved when the attempt started; "-1000" and "-1001" open the OTP
            // screen as in password login.
            if (errorCode.equals("-500")) {
                showConfirmDialog(socialType, accessToken);
            } else if (errorCode.equals("-501")) {
                showConfirmDialog(socialType, accessToken);
            } else if (errorCode.equals("-1000") || (errorCode.equals("-1001"))) {
                Intent loginOtp = new Intent(getActivity(), LoginOtpNew.class);
                loginOtp.putExtra("username", getUsername());
                loginOtp.putExtra("password", getPassword());
                startActivityForResult(loginOtp, REQUEST_CODE_LOGIN_OTP);
            }
        } else if (type == ActionType.TYPE_ACTION_AUTO_LOGIN) {
            return;
        }
        if (msg.equals("") || msg.equals("null")) {
            Crouton.makeText(getActivity(), getResources().getString(R.string.sdk_error_message), Style.ALERT).show();
        } else {
            Crouton.makeText(getActivity(), msg, Style.ALERT).show();
        }
        dismissProgress();

    }

    /**
     * Parses the reply, and for each login type stores the token, account name, auth type and
     * account id in preferences and the game version in SdkConfig, then completes through
     * saveSession. Auto-login instead hands off to the re-login screen.
     */
    @Override
    public void onPostExecuteSuccess(ActionType type, String result, String reply) {
        JSONObject object = null;
        try {
            object = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Facebook success stores auth type "1" and removes any encoded password; the tracking
        // action is added only when trackNextLogin was set by the confirm dialog.
        if (type == ActionType.TYPE_ACTION_LOGIN_FB) {
            SDKManager.AnalyticsLoginEvent("fb", AppConfig.installUrl);
            Map<String, Object> params = new HashMap<>();
            if (trackNextLogin) {
                trackNextLogin = false;
                params.put(TrackingConstants.ACTION_PARAM, TrackingConstants.FACEBOOK_ACTION);
            }
            Common.showLog("Login FB Response:-----" + object.optString(AppConfig.accountNameKey));
            String accessToken = object.optString(AppConfig.accessTokenKey);
            String accountName = object.optString(AppConfig.accountNameKey);
            Common.getPreferenceUtil(getActivity()).putString(AppConfig.accessTokenParamKey, accessToken);
            Common.getPreferenceUtil(getActivity()).putString(AppConfig.usernameKey, accountName);
            Common.getPreferenceUtil(getActivity()).remove(AppConfig.passwordKey);
            Common.getPreferenceUtil(getActivity()).putString(AppConfig.authenTypeKey, "1");
            Common.getPreferenceUtil(getActivity()).putString(AppConfig.accountIdKey, object.optString(AppConfig.accountIdKey));
            SdkConfig.gameVersion = object.optString(AppConfig.gameVersionKey);
            socialType = "3";
            saveSession(result, params);
        } else if (type == ActionType.TYPE_ACTION_LOGIN) {
            SDKManager.AnalyticsLoginEvent("vtc", AppConfig.installUrl);
            Common.showLog("Login Response:-----" + object.optString(AppConfig.accountNameKey));
            String accessToken = object.optString(AppConfig.accessTokenKey);
            String accountName = object.optString(AppConfig.accountNameKey);
            Common.getPreferenceUtil(getActivity()).putString(AppConfig.accessTokenParamKey, accessToken);
            Common.getPreferenceUtil(getActivity()).putString(AppConfig.usernameKey, accountName);
            // With the save box checked and no encoded password stored yet, the PasswordCoder
            // encoding goes under passwordKey and the combined account-and-password form goes
            // under passwordEncryptKey, which initViews decodes on the next launch. An encoded
            // password that is already stored is left unchanged, and an unchecked box removes it.
            if (savePasswordBox != null && savePasswordBox.isChecked()) {
                if (Common.getPreferenceUtil(getActivity()).getString(AppConfig.passwordKey).equals("") || Common.getPreferenceUtil(getActivity()).getString(AppConfig.passwordKey).isEmpty()) {
                    String pwdEncode = "";
                    // An empty password or the text "null" is stored as an empty encoded value.
                    if (!getPassword().isEmpty() && !getPassword().equals("null")) {
                        pwdEncode = PasswordCoder.encode(getPassword());
                    }
                    Common.getPreferenceUtil(getActivity()).putString(AppConfig.passwordEncryptKey, SdkConfig.encodeSavedCredentials(accountName, getPassword()));
                    Common.getPreferenceUtil(getActivity()).putString(AppConfig.passwordKey, pwdEncode);
                }
            } else {
                Common.getPreferenceUtil(getActivity()).remove(AppConfig.passwordKey);
            }
            Common.getPreferenceUtil(getActivity()).putString(AppConfig.authenTypeKey, "0");
            Common.getPreferenceUtil(getActivity()).putString(AppConfig.accountIdKey, object.optString(AppConfig.accountIdKey));
            SdkConfig.gameVersion = object.optString(AppConfig.gameVersionKey);
            socialType = "0";
            Map<String, Object> params = new HashMap<>();
            params.put(TrackingConstants.ACTION_PARAM, TrackingConstants.VTC_ACTION);
            saveSession(result, params);
            // The stored first-login name is removed once a login flagged as first succeeds, so
            // later logins with that name don't send first_login again.
            if (firstLoginState == 1) {
                Common.getPreferenceUtil(getActivity()).remove(AppConfig.firstLoginKey);
                firstLoginState = 0;
            }

        } else if (type == ActionType.TYPE_ACTION_LOGIN_GOOGLE) {
            // Google success stores auth type "2" and removes any encoded password; as with
            // Facebook, the tracking action is added only after a confirmed retry.
            SDKManager.AnalyticsLoginEvent("google", AppConfig.installUrl);
            Map<String, Object> params = new HashMap<>();
            if (trackNextLogin) {
                trackNextLogin = false;
                params.put(TrackingConstants.ACTION_PARAM, TrackingConstants.GOOGLE_ACTION);
            }
            Common.showLog("Login GG Response:-----" + object.optString(AppConfig.accountNameKey));
            String accessToken = object.optString(AppConfig.accessTokenKey);
            String accountName = object.optString(AppConfig.accountNameKey);
            Common.getPreferenceUtil(getActivity()).putString(AppConfig.accessTokenParamKey, accessToken);
            Common.getPreferenceUtil(getActivity()).putString(AppConfig.usernameKey, accountName);
            Common.getPreferenceUtil(getActivity()).remove(AppConfig.passwordKey);
            Common.getPreferenceUtil(getActivity()).putString(AppConfig.authenTypeKey, "2");
            Common.getPreferenceUtil(getActivity()).putString(AppConfig.accountIdKey, object.optString(AppConfig.accountIdKey));
            SdkConfig.gameVersion = object.optString(AppConfig.gameVersionKey);
            socialType = "2";
            saveSession(result, params);
        } else if (type == ActionType.TYPE_ACTION_AUTO_LOGIN) {
            Common.showLog("Get AUTO Response:-----" + object.optString(AppConfig.accountNameKey));
            Common.getPreferenceUtil(getActivity()).putString(AppConfig.accessTokenParamKey, object.optString(AppConfig.accessTokenKey));
            Common.getPreferenceUtil(getActivity()).putString(AppConfig.usernameKey, object.optString(AppConfig.accountNameKey));
            Common.getPreferenceUtil(getActivity()).putString(AppConfig.accountIdKey, object.optString(AppConfig.accountIdKey));
            SdkConfig.gameVersion = object.optString(AppConfig.gameVersionKey);
            Intent reLogin = new Intent(getActivity(), ReLogin.class);
            Bundle extras = new Bundle();
            extras.putString("responseData", reply);
            reLogin.putExtras(extras);
            startActivityForResult(reLogin, REQUEST_CODE_RELOGIN);
        }
    }

    /**
     * Shortcut for social login without a secure type or code; oauthSystemId picks Facebook ("3")
     * or Google ("2") in requestSocialLogin.
     */
    private void loginWithToken(String accessToken, String username, String oauthSystemId, String autoAuthen) {
        this.requestSocialLogin(accessToken, username, oauthSystemId, autoAuthen, null, null);
    }

    /**
     * Rebuilds a login from stored preferences: the username, token, SDK version, bundle id and
     * direct flag go into the query string, the device and analytics fields plus the numeric
     * account id go into the JSON body, and the stored token is also sent as a Bearer header.
     */
    private void autoLogin() {
        Map<String, Object> params = new HashMap<>();
        params.put("username", Common.getPreferenceUtil(getActivity()).getString(AppConfig.usernameKey));
        params.put("access_token", Common.getPreferenceUtil(getActivity()).getString(AppConfig.accessTokenParamKey));
        params.put("sdk_version", AppConfig.sdkVersion);
        params.put("bundle_id", requireActivity().getPackageName());
        params.put("direct", String.valueOf(SdkConfig.direct));

        JSONObject jsonObject = new JSONObject();

        try {
            // Integer.valueOf parses the stored account id, so the JSON body carries it as a
            // number instead of a string.
            jsonObject.put("accountId", Integer.valueOf(Common.getPreferenceUtil(getActivity()).getString(AppConfig.accountIdKey)));
            jsonObject.put("clientId", AppConfig.clientId);
            jsonObject.put("clientSecret", AppConfig.clientSecret);
            jsonObject.put("serviceId", "100000");
            jsonObject.put("authenType", "0");
            jsonObject.put("modelName", Device.modelName);
            jsonObject.put("manufacture", Device.manufacturer);
            jsonObject.put("operatingSystem", AppConfig.platformName + " " + Device.osVersion);
            jsonObject.put("operatingSystemVersion", Device.osVersion);
            jsonObject.put("campaign", "");
            jsonObject.put("medium", "");
            jsonObject.put("source", "");
            jsonObject.put("agency", null);
            jsonObject.put("deviceType", AppConfig.platformId);
            jsonObject.put("deviceToken", AppConfig.deviceToken);
            jsonObject.put("hitType", "event");
            jsonObject.put("eventCategory", "authen");
            jsonObject.put("eventAction", "Login");
            jsonObject.put("eventLabel", "vtc");
            jsonObject.put("oauthSystemId", "3");
            jsonObject.put("clientIp", AppConfig.clientIp);
            jsonObject.put("gaTrackingId", AppConfig.gaTrackingId);
            jsonObject.put("gaClientId", AppConfig.gaClientId);
            jsonObject.put("utm", Common.getPreferenceUtil(getActivity()).getString("url_install"));
            jsonObject.put("version", AppConfig.clientVersion);
            jsonObject.put("adsId", AppConfig.adsId);
            jsonObject.put("accountName", Common.getPreferenceUtil(getActivity()).getString(AppConfig.usernameKey));
            jsonObject.put("screenResolution", AppConfig.screenResolution);
            jsonObject.put("gameVersion", AppConfig.clientVersion);
            jsonObject.put("sdkVersion", AppConfig.sdkVersion);
            jsonObject.put("bundleId", getActivity().getPackageName());
            jsonObject.put("direct", SdkConfig.direct);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Common.showLog("Auto Login:" + jsonObject.optString("accountName"));
        // Builds the Bearer authorization value from the same stored token that gated autoLogin in
        // onActivityCreated.
        String token = "Bearer " + Common.getPreferenceUtil(getActivity()).getString(AppConfig.accessTokenParamKey);

        requester.request(ActionType.TYPE_ACTION_AUTO_LOGIN, "/sdk/account/autologin" + QueryBuilder.build(params), jsonObject, true,
                true, token);
    }


    /**
     * Null-safe, and it clears the field, so calling it again, or before showProgress, does
     * nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    /**
     * Returns an empty string before the views exist; otherwise the trimmed text, matching the
     * check in validateInput.
     */
    private String getUsername() {
        if (usernameInput == null)
            return "";
        return usernameInput.getText().toString().trim();
    }


    /**
     * Finishes a login: dismisses progress, parses the session JSON, logs a Firebase event, adds
     * the account id to the caller's params for tracking, copies every field into
     * SDKManager.userModel, pushes name and id, and ends the host activity with RESULT_OK. Missing
     * fields become "" or 0 through the opt getters. Invalid JSON skips everything after the
     * parse, so the screen stays open. params is written to, so callers pass a mutable map.
     */
    private void saveSession(String result, Map<String, Object> params) {
        Common.showLog("initCallBack");
        dismissProgress();
        JSONObject object = null;
        try {
            object = new JSONObject(result);
            String accesToken = object.optString("accessToken");
            String billingAccessToken = object.optString("billingAccessToken");
            String expiration = object.optString("expiration");
            String accountId = object.optString("accountId");
            String accountName = object.optString("accountName");
            String email = object.optString("email");
            String mobile = object.optString("mobile");
            int userStatus = object.optInt("userStatus");
            String avatarUrl = object.optString("avatarUrl");
            String gameVersion = object.optString("gameVersion");

            Bundle bundle = new Bundle();
            bundle.putString("accountId", object.optString("accountId"));
            bundle.putString("accountName", object.optString("accountName"));
            bundle.putString("email", object.optString("email"));
            analytics.logEvent("LOGIN_ANDROID", bundle);
            params.put(TrackingConstants.ACCOUNT_ID_PARAM, object.optString("accountId"));
            SDKManager.hitActivityAppsFlyer(getActivity(), "af_login", params);
            SDKManager.userModel.setAccessToken(accesToken);
            SDKManager.userModel.setBillingAccessToken(billingAccessToken);
            SDKManager.userModel.setExpiration(expiration);
            SDKManager.userModel.setAccountId(accountId);
            SDKManager.userModel.setAccountName(accountName);
            SDKManager.userModel.setEmail(email);
            SDKManager.userModel.setMobile(mobile);
            SDKManager.userModel.setUserStatus(userStatus);
            SDKManager.userModel.setAvatarUrl(avatarUrl);
            SDKManager.userModel.setGameVersion(gameVersion);
            SDKManager.pushContent(object.optString("accountName"), 1);
            SDKManager.pushFirebaseId(object.optString("accountId"), object.optString("accountName"));

            // The fragment may already be detached when a reply arrives; then the user model is
            // still filled, but no result is set and no activity is finished.
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Oauth system "3" gets the event label "fb" and anything else gets "google". The request is
     * sent as TYPE_ACTION_LOGIN_FB for "3" and TYPE_ACTION_LOGIN_GOOGLE for "2", and any other id
     * builds the params but sends nothing. For example, the confirm dialog returning type "3"
     * resends as a Facebook login.
     */
    private void requestSocialLogin(String accessToken, String username, String oauthSystemId, String autoAuthen,
                                    String secureType, String secureCode) {
        Common.showLog("username:" + username + "------oauthSystem:" + oauthSystemId + "----------autoAuthen:" + autoAuthen + "-------secureType:" + secureType);
        String eventAction = "Login";
        String eventLabel;

        if (oauthSystemId.equals("3")) {
            eventLabel = "fb";
        } else {
            eventLabel = "google";
        }
        Map<String, Object> params = new HashMap<>();
        params.put("client_id", AppConfig.clientId);
        params.put("client_secret", AppConfig.clientSecret);
        params.put("grant_type", "password");
        params.put("service_id", "100000");
        params.put("auto_authen", autoAuthen);
        params.put("authen_social", "1");
        params.put("manufacture", Device.manufacturer);
        params.put("model_name", Device.modelName);
        params.put("operating_system", AppConfig.platformName + " " + Device.osVersion);
        params.put("operating_system_version", Device.osVersion);
        params.put("campaign", "");
        params.put("medium", "");
        params.put("source", "");
        params.put("agency", null);
        params.put("device_type", AppConfig.platformId);
        params.put("device_token", AppConfig.deviceToken);
        params.put("hit_type", "event");
        params.put("event_category", "authen");
        params.put("event_action", eventAction);
        params.put("event_label", eventLabel);
        params.put("access_token", accessToken);
        params.put("username", username);
        params.put("oauth_system_id", oauthSystemId);
        params.put("client_ip", AppConfig.clientIp);
        params.put("gatracking_id", AppConfig.gaTrackingId);
        params.put("gaclient_id", AppConfig.gaClientId);
        params.put("secure_type", secureType);
        params.put("secure_code", secureCode);
        params.put("game_version", AppConfig.clientVersion);
        params.put("ads_id", AppConfig.adsId);
        params.put("email", SDKManager.userModel.getEmail());
        params.put("sdk_version", AppConfig.sdkVersion);
        params.put("utm", Common.getPreferenceUtil(getActivity()).getString("url_install"));
        params.put("bundle_id", getActivity().getPackageName());
        params.put("direct", String.valueOf(SdkConfig.direct));

        if (oauthSystemId.equals("3")) {
            requester.request(ActionType.TYPE_ACTION_LOGIN_FB, "/sdk/login" + QueryBuilder.build(params), null, false, true, "");
        } else if (oauthSystemId.equals("2")) {
            requester.request(ActionType.TYPE_ACTION_LOGIN_GOOGLE, "/sdk/login" + QueryBuilder.build(params), null, false, true, "");
        }
    }

    /**
     * The password sent is the stored encoded one whenever it exists, which is the case after a
     * saved login, so the typed text is ignored until focusing the field clears that store;
     * otherwise the typed password is encoded, with empty or "null" text sent as "".
     */
    private void requestVtcLogin(String username, String passwordPlain, String secureType, String secureCode) {

        Common.showLog("1111111111111111111111111111: " + !Common.getPreferenceUtil(getActivity()).getString(AppConfig.passwordKey).isEmpty());
        String pwd;
        if (Common.getPreferenceUtil(getActivity()).getString(AppConfig.passwordKey).isEmpty() || Common.getPreferenceUtil(getActivity()).getString(AppConfig.passwordKey).equals("")) {
            pwd = "";
            if (!passwordPlain.equals("") && !passwordPlain.equals("null")) {
                pwd = PasswordCoder.encode(passwordPlain);
            }
        } else {
            pwd = Common.getPreferenceUtil(getActivity()).getString(AppConfig.passwordKey);
        }

        String authenType = "0";

        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("password", pwd);
        params.put("client_id", AppConfig.clientId);
        params.put("client_secret", AppConfig.clientSecret);
        params.put("grant_type", "password");
        params.put("service_id", "100000");
        params.put("authen_type", authenType);
        params.put("model_name", Device.modelName);
        params.put("manufacture", Device.manufacturer);
        params.put("operating_system", AppConfig.platformName + " " + Device.osVersion);
        params.put("operating_system_version", Device.osVersion);
        params.put("campaign", "");
        params.put("medium", "");
        params.put("source", "");
        params.put("agency", null);
        params.put("device_type", AppConfig.platformId);
        params.put("device_token", AppConfig.deviceToken);
        params.put("hit_type", "event");
        params.put("event_category", "authen");
        params.put("event_action", "Login");
        params.put("event_label", "vtc");
        params.put("oauth_system_id", "3");
        params.put("client_ip", AppConfig.clientIp);
        params.put("gatracking_id", AppConfig.gaTrackingId);
        params.put("gaclient_id", AppConfig.gaClientId);
        params.put("secure_type", secureType);
        params.put("secure_code", secureCode);
        params.put("game_version", AppConfig.clientVersion);
        params.put("ads_id", AppConfig.adsId);
        params.put("email", SDKManager.userModel.getEmail());
        params.put("sdk_version", AppConfig.sdkVersion);
        params.put("utm", Common.getPreferenceUtil(getActivity()).getString("url_install"));
        params.put("bundle_id", getActivity().getPackageName());
        params.put("direct", String.valueOf(SdkConfig.direct));

        // first_login is added only when a first-login name is stored and equals this username;
        // firstLoginState then tells onPostExecuteSuccess to remove that key after success.
        if ((Common.getPreferenceUtil(getActivity()).getString(AppConfig.firstLoginKey) != "")) {
            if (Common.getPreferenceUtil(getActivity()).getString(AppConfig.firstLoginKey).equals(username)) {
                params.put("first_login", "1");
                Common.showLog("first_login");
                firstLoginState = 1;
            }
        }

        // Password login always goes out as TYPE_ACTION_LOGIN, which selects the password branches
        // in both reply callbacks.
        requester.request(ActionType.TYPE_ACTION_LOGIN, "/sdk/login" + QueryBuilder.build(params), null, false, true, "");
    }


    /**
     * Returns the untrimmed password, or an empty string before the views exist.
     */
    private String getPassword() {
        if (passwordInput == null)
            return "";
        return passwordInput.getText().toString();
    }

    /**
     * The dialog returns a social id, type and token; the login is retried with the social id as
     * username and autoAuthen "0", and trackNextLogin is set so that the next social success adds
     * its tracking action.
     */
    private void showConfirmDialog(String socialType, String accessToken) {
        ConfirmDialog dialog = new ConfirmDialog(getActivity(), socialType, accessToken);
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(String socialId, String socialType, String accessToken) {
                loginWithToken(accessToken, socialId, socialType, "0");
                Common.showLog("Click Ok");
                trackNextLogin = true;
            }
        });
        dialog.show();

    }

}
