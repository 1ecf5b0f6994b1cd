/*
 * Drives the SDK's login activity and the screens it starts (ReLogin, ChangePassword,
 * ResetPassword, Register, LoginOtpNew, the terms dialog and the social-id dialog) under
 * Robolectric, opening them through SDKManager as a game would. Started activities are not
 * launched by Robolectric: started and waitStarted find the recorded start request and build the
 * activity from its intent, and deliver passes a finished screen's result back to the one that
 * asked. Checks cover the requests SdkHost counts, each screen's result code and what ends up in
 * the SDK's preferences. setUp runs initStartSDK before every test and waits for it.
 */
package com.dorbetor.intecom.vtc.login;

import static com.dorbetor.intecom.vtc.tracking.SdkHost.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.login.changepassword.ChangePassword;
import com.dorbetor.intecom.vtc.login.register.Register;
import com.dorbetor.intecom.vtc.login.resetpassword.ResetPassword;
import com.dorbetor.intecom.vtc.tracking.SDKManager;
import com.dorbetor.intecom.vtc.tracking.SdkHost;
import com.dorbetor.intecom.vtc.vtclogin.R;
import com.facebook.AccessToken;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import app.tasks.AppConfig;
import standin.Wait;
import util.PasswordCoder;
import util.SdkConfig;

/** The login screen and the screens it opens, also as the SDK's calls open them. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

    /**
     * Plays the game's activity: the SDKManager calls receive it and record their screen starts on
     * it.
     */
    private Activity game;

    @Before
    public void setUp() throws Exception {
        SdkHost.newProcess();
        Crouton.cancelAllCroutons(); // its queue is static: an earlier test's messages would hold these back
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // the game's init (Unity init -> VNAdapter.initSDK) comes before any login
        SDKManager.initStartSDK(game);
        // Init runs asynchronously, so the test goes on only once one tracking-id request has been
        // counted and showFacebookButton has become 1.
        Wait.until(() -> count("/sdk/manage/trackingid/") == 1 && SdkConfig.showFacebookButton == 1, 10000);
    }

    @Test
    public void loginNeedsBothFieldsThenLogsInAndStoresTheSession() {
        FragmentActivity login = signIn();
        assertTrue(text(login, R.id.tv_SdkVersion).endsWith(AppConfig.sdkVersion));
        type(login, R.id.txt_UserName, "player1");
        // Only the name is filled, so the click shows the empty-field message and sends no login
        // request.
        click(login, R.id.btn_Login);
        Wait.until(() -> shown(login, login.getString(R.string.sdk_login_error_user_or_pass)), 5000);
        assertEquals(0, count("/sdk/login"));

        type(login, R.id.txt_Password, "secret1");
        click(login, R.id.btn_Login);
        Wait.until(login::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The password goes out as its PasswordCoder MD5 hex.
        assertEquals(1, count("GET /sdk/login?", "password=" + PasswordCoder.encode("secret1")));
        assertEquals("player1", SDKManager.userModel.getAccountName());
        assertEquals(SDKManager.userModel.getAccessToken(), pref(AppConfig.accessTokenParamKey));
        // The access token is stored while the password key stays empty.
        assertEquals("", pref(AppConfig.passwordKey));
    }

    @Test
    public void savedPasswordRefillsTheNextScreenAndShowHideTogglesIt() {
        // logIn with save ticked stores the credentials, so the next Login screen comes up filled
        // and ticked.
        logIn("player1", "secret1", true);
        FragmentActivity login = signIn();
        assertEquals("player1", text(login, R.id.txt_UserName));
        assertEquals("secret1", text(login, R.id.txt_Password));
        assertTrue(((CheckBox) login.findViewById(R.id.checkBox_SavePassword)).isChecked());

        EditText password = login.findViewById(R.id.txt_Password);
        // img_Password toggles: the first click removes the transformation so the text shows, the
        // second restores the password masking.
        click(login, R.id.img_Password);
        assertNull(password.getTransformationMethod());
        click(login, R.id.img_Password);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void languageSpinnerRelabelsTheScreen() {
        FragmentActivity login = signIn();
        assertEquals("Đăng nhập", text(login, R.id.btn_Login));
        // Position 1 gives English labels and position 0 Vietnamese ones on the same Login
        // instance, without starting a new screen.
        select(login, 1);
        assertEquals("Log in", text(login, R.id.btn_Login));
        assertEquals("Account", ((EditText) login.findViewById(R.id.txt_UserName)).getHint().toString());
        select(login, 0);
        assertEquals("Chưa có tài khoản?", text(login, R.id.tv_chua_co_tai_khoan));
    }

    @Test
    public void termsAndPolicyOpenTheirPages() {
        FragmentActivity login = signIn();
        // Each link opens the terms dialog on its page; termsUrl reads the URL and closes the
        // dialog so the next link can open it again.
        click(login, R.id.tvTerms);
        assertTrue(termsUrl(login).endsWith("terms-of-use"));
        click(login, R.id.tvPolicy);
        assertTrue(termsUrl(login).endsWith("privacy-policy"));
    }

    @Test
    public void storedSessionGoesThroughReLoginToContinueOrToAnotherAccount() {
        // A login without saving the password still leaves a session, so checkAutoLogin goes
        // through Login to ReLogin, which names the stored account.
        logIn("player1", "secret1", false);
        SDKManager.checkAutoLogin(game, 1001);
        FragmentActivity login = started(game, Login.class);
        ReLogin reLogin = waitStarted(login, ReLogin.class);
        assertTrue(text(reLogin, R.id.tv_ReLoginAccount).contains("player1"));
        click(reLogin, R.id.btn_Continue);
        // Continue's result handed back to Login makes Login finish with RESULT_OK.
        deliver(login, reLogin);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());

        // changeAccount also shows ReLogin; choosing another account keeps Login open and clears
        // the stored token.
        SDKManager.changeAccount(game, 1001);
        login = started(game, Login.class);
        reLogin = waitStarted(login, ReLogin.class);
        click(reLogin, R.id.btn_OtherAccount);
        deliver(login, reLogin);
        assertFalse(login.isFinishing());
        assertEquals("", pref(AppConfig.accessTokenParamKey));
    }

    @Test
    public void staleStoredTokenLeavesTheLoginScreenAndChangePasswordGetsAFreshOne() {
        // A token the server does not know, plus a name and account id, makes Login try autologin
        // once; the failed reply must neither start ReLogin nor close Login.
        Common.getPreferenceUtil(game).putString(AppConfig.accessTokenParamKey, "stale");
        Common.getPreferenceUtil(game).putString(AppConfig.usernameKey, "player1");
        Common.getPreferenceUtil(game).putString(AppConfig.accountIdKey, "1001");
        FragmentActivity login = signIn();
        Wait.until(() -> count("POST /sdk/account/autologin") == 1, 10000);
        // Gives the autologin reply time to be handled, so the two negative checks below look at
        // the screen after it.
        settle();
        assertFalse(asked(login, ReLogin.class.getName()));
        assertFalse(login.isFinishing());

        // ChangePassword comes up with the stored name; one click is expected to send two
        // changepassword POSTs before it finishes with RESULT_OK.
        click(login, R.id.tv_Change_Password);
        ChangePassword change = waitStarted(login, ChangePassword.class);
        assertEquals("player1", text(change, R.id.txt_CpAccount));
        type(change, R.id.txt_OldPassword, "secret1");
        type(change, R.id.txt_NewPassword, "secret9");
        click(change, R.id.btn_ChangePassword);
        Wait.until(change::isFinishing, 10000);
        assertEquals(2, count("POST /sdk/account/changepassword"));
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
    }

    @Test
    public void otpAccountLogsInWithTheCodeAfterAWrongOne() {
        FragmentActivity login = signIn();
        type(login, R.id.txt_UserName, "otpuser");
        type(login, R.id.txt_Password, "secret2");
        // otpuser's right password leads to LoginOtpNew instead of a finished login; a wrong code
        // shows the server's message and keeps the OTP screen open.
        click(login, R.id.btn_Login);
        LoginOtpNew otp = waitStarted(login, LoginOtpNew.class);
        type(otp, R.id.txt_OtpCode, "000000");
        click(otp, R.id.btn_ConfirmOtp);
        Wait.until(() -> text(otp, R.id.tv_ErrorMsg).equals("Wrong OTP code"), 10000);

        type(otp, R.id.txt_OtpCode, "123456");
        click(otp, R.id.btn_ConfirmOtp);
        Wait.until(otp::isFinishing, 10000);
        // Only once the OTP result is delivered does Login finish, with the token, name, account
        // id 1002 and authen type 0 stored.
        deliver(login, otp);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("otpuser", SDKManager.userModel.getAccountName());
        assertEquals(SDKManager.userModel.getAccessToken(), pref(AppConfig.accessTokenParamKey));
        assertEquals("otpuser", pref(AppConfig.usernameKey));
        assertEquals("1002", pref(AppConfig.accountIdKey));
        assertEquals("0", pref(AppConfig.authenTypeKey));
    }

    @Test
    public void unlinkedFacebookAccountGetsAnIdChosenInTheConfirmDialog() {
        FragmentActivity login = signIn();
        click(login, R.id.btn_LoginFacebook);
        // The Facebook login request is taken from the recorded start, and a token result for that
        // same request is fed back as if the Facebook activity had returned it.
        Intent facebook = request(login, "com.facebook.FacebookActivity");
        LoginClient.Request request = facebook.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken token = new AccessToken("fb-token-new", AppConfig.facebookAppId, "fb-user-9",
                Collections.singleton("openid"), null, null, null, null, null, null);
        Intent result = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.Companion.createTokenResult(request, token));
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, result);

        // player1 is refused, so a new confirm dialog appears, and waitDialog(dialog) waits for
        // that different one; the accepted id then logs in with authen_social=1, the chosen name
        // and the Facebook token.
        Dialog dialog = waitDialog(null);
        chooseId(dialog, "player1");
        dialog = waitDialog(dialog);
        chooseId(dialog, "fbnewbie");
        Wait.until(login::isFinishing, 10000);
        assertEquals(1, count("/sdk/login?", "authen_social=1", "username=fbnewbie", "access_token=fb-token-new"));
        assertEquals("fbnewbie", SDKManager.userModel.getAccountName());
    }

    @Test
    public void cancelledFacebookOrGoogleLoginSaysSoAndStaysOnTheScreen() {
        FragmentActivity login = signIn();
        click(login, R.id.btn_LoginFacebook);
        // A cancelled Facebook result only shows the cancel toast; Login stays open.
        shadowOf(login).receiveResult(request(login, "com.facebook.FacebookActivity"), Activity.RESULT_CANCELED, null);
        Wait.until(() -> "Login attempt canceled.".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // the Google account picker dismissed: its result (request 0) carries no credential
        login.getSupportFragmentManager().getFragments().get(0).onActivityResult(0, Activity.RESULT_CANCELED, new Intent());
        // The Google failure shows as a crouton, which shown finds in the window.
        Wait.until(() -> shown(login, login.getString(R.string.sdk_popup_login_fail)), 5000);
        assertFalse(login.isFinishing());
    }

    @Test
    public void changedPasswordIsTheOneThatLogsIn() {
        FragmentActivity login = signIn();
        click(login, R.id.tv_Change_Password);
        ChangePassword change = waitStarted(login, ChangePassword.class);
        type(change, R.id.txt_CpAccount, "player1");
        type(change, R.id.txt_OldPassword, "wrong");
        type(change, R.id.txt_NewPassword, "secret9");
        click(change, R.id.btn_ChangePassword);
        // A wrong old password shows the server's message and keeps ChangePassword open; the retry
        // sends the new password as its MD5 hex.
        Wait.until(() -> text(change, R.id.tv_ErrorMsg).equals("Wrong account or password"), 10000);
        type(change, R.id.txt_OldPassword, "secret1");
        click(change, R.id.btn_ChangePassword);
        Wait.until(change::isFinishing, 10000);
        assertEquals(1, count("POST /sdk/account/changepassword", "\"newPassword\":\"" + PasswordCoder.encode("secret9")));
        deliver(login, change);
        // The delivered result makes Login show the change-password success crouton.
        Wait.until(() -> shown(login, login.getString(R.string.sdk_popup_change_pass_success)), 5000);

        type(login, R.id.txt_UserName, "player1");
        type(login, R.id.txt_Password, "secret1");
        click(login, R.id.btn_Login);
        // Waits until the old password's hash has gone out in two login GETs; after settle, Login
        // is still open, so only the new password then logs in.
        Wait.until(() -> count("GET /sdk/login?", "password=" + PasswordCoder.encode("secret1")) == 2, 10000);
        settle();
        assertFalse(login.isFinishing());
        type(login, R.id.txt_Password, "secret9");
        click(login, R.id.btn_Login);
        Wait.until(login::isFinishing, 10000);
    }

    @Test
    public void resetPasswordNeedsTheAccountsEmailAndItsLinkOpensRegistration() {
        FragmentActivity login = signIn();
        click(login, R.id.tv_ResetPassword);
        ResetPassword reset = waitStarted(login, ResetPassword.class);
        type(reset, R.id.txt_RpAccount, "player1");
        type(reset, R.id.txt_RpEmail, "other@example.com");
        click(reset, R.id.btn_ResetPassword);
        // A mismatched email shows the server's message; the right one finishes ResetPassword and
        // Login shows the success crouton.
        Wait.until(() -> text(reset, R.id.tv_ErrorMsg).equals("Account and email do not match"), 10000);
        type(reset, R.id.txt_RpEmail, "player1@example.com");
        click(reset, R.id.btn_ResetPassword);
        Wait.until(reset::isFinishing, 10000);
        deliver(login, reset);
        Wait.until(() -> shown(login, login.getString(R.string.sdk_popup_forget_pass_success)), 5000);

        click(login, R.id.tv_ResetPassword);
        ResetPassword again = waitStarted(login, ResetPassword.class);
        // The register link's result, handed back to Login, makes Login start Register.
        click(again, R.id.tv_Register);
        deliver(login, again);
        waitStarted(login, Register.class);
    }

    @Test
    public void registrationFromSdkManagerFillsTheLoginScreenWithTheNewAccount() {
        // Register is reached through Login, which starts it itself. A taken name shows the
        // server's message; after registering, the result fills Login's fields with the new name
        // and password, shows a crouton, and the login button logs in as that account.
        SDKManager.Register(game, 1001);
        FragmentActivity login = started(game, Login.class);
        Register register = waitStarted(login, Register.class);
        type(register, R.id.txt_RegAccount, "player1");
        type(register, R.id.txt_RegPassword, "pw-new");
        type(register, R.id.txt_RegEmail, "newbie@example.com");
        click(register, R.id.btn_Register);
        Wait.until(() -> text(register, R.id.tv_ErrorMsg).equals("Account player1 already exists"), 10000);
        type(register, R.id.txt_RegAccount, "newbie");
        click(register, R.id.btn_Register);
        Wait.until(register::isFinishing, 10000);
        deliver(login, register);

        assertEquals("newbie", text(login, R.id.txt_UserName));
        assertEquals("pw-new", text(login, R.id.txt_Password));
        Wait.until(() -> shown(login, "Account newbie registered"), 5000);
        click(login, R.id.btn_Login);
        Wait.until(login::isFinishing, 10000);
        assertEquals("newbie", SDKManager.userModel.getAccountName());
    }

    // --- driving the screens as a player and the system do ---

    private FragmentActivity signIn() {
        // SignIn only records a start request on game; started builds the Login activity from it.
        SDKManager.SignIn(game, 1001);
        return started(game, Login.class);
    }

    /**
     * Logs in through a fresh Login screen and waits for it to finish, leaving the session in the
     * preferences, with the password too when save is true.
     */
    private void logIn(String name, String password, boolean save) {
        FragmentActivity login = signIn();
        type(login, R.id.txt_UserName, name);
        type(login, R.id.txt_Password, password);
        ((CheckBox) login.findViewById(R.id.checkBox_SavePassword)).setChecked(save);
        click(login, R.id.btn_Login);
        Wait.until(login::isFinishing, 10000);
    }

    /** The screen of this class that was asked for (other requests, such as permissions, are passed over). */
    private static <T extends Activity> T started(Activity from, Class<T> cls) {
        // setup() runs the lifecycle up to resumed and visible, so the screen's views exist before
        // the test types into them.
        return Robolectric.buildActivity(cls, request(from, cls.getName())).setup().get();
    }

    private static Intent request(Activity from, String className) {
        // asked has already dropped the unrelated requests queued before the match, so the next
        // one taken is the match.
        assertTrue(className + " not asked for", asked(from, className));
        return shadowOf(from).getNextStartedActivityForResult().intent;
    }

    private static boolean asked(Activity from, String className) {
        ShadowActivity.IntentForResult next;
        // Peeks first and removes only non-matching requests, so a match stays queued for request
        // to take; a miss empties the queue.
        while ((next = shadowOf(from).peekNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(className)) {
                return true;
            }
            shadowOf(from).getNextStartedActivityForResult();
        }
        return false;
    }

    private static <T extends Activity> T waitStarted(Activity from, Class<T> cls) {
        // The start may follow a background reply, so the request is polled for up to 10 seconds.
        Wait.until(() -> asked(from, cls.getName()), 10000);
        return started(from, cls);
    }

    private static void deliver(Activity to, Activity finished) {
        // Sends the finished screen's result code and data back to the asking activity, matched by
        // the intent the finished screen was built from.
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        Wait.until(() -> true, 0);
    }

    /** Lets a reply that has reached the app be handled. */
    private static void settle() {
        // A fixed half-second wait, polled under a 5-second cap, for checks that something did not
        // happen.
        long start = System.currentTimeMillis();
        Wait.until(() -> System.currentTimeMillis() - start > 500, 5000);
    }

    private static Dialog waitDialog(Dialog previous) {
        // Requires a showing dialog other than previous, so the refused id's dialog is not taken
        // for its successor; with null, any dialog that appears will do.
        Wait.until(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing(), 10000);
        return ShadowDialog.getLatestDialog();
    }

    private static void chooseId(Dialog dialog, String id) {
        ((EditText) dialog.findViewById(R.id.txt_SocialId)).setText(id);
        dialog.findViewById(R.id.btn_ConfirmSocial).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        Wait.until(() -> true, 0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void select(FragmentActivity login, int position) {
        ((Spinner) login.findViewById(R.id.spLanguage)).setSelection(position);
        Wait.until(() -> true, 0);
    }

    private static String termsUrl(FragmentActivity login) {
        // The terms DialogFragment sits as the first child fragment of Login's first fragment; its
        // WebView's last loaded URL is read before the close button dismisses it.
        DialogFragment terms = (DialogFragment) login.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().getFragments().get(0);
        WebView page = terms.requireView().findViewById(R.id.web_Terms);
        String url = shadowOf(page).getLastLoadedUrl();
        terms.requireView().findViewById(R.id.btn_CloseTerms).performClick();
        Wait.until(() -> true, 0);
        return url;
    }

    /** A view with this text is on the screen (the message croutons show). */
    private static boolean shown(Activity a, String text) {
        // Starting at the decor view covers everything in the window, croutons included.
        return shown(a.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first over the view tree; an exact text match anywhere returns true, and hidden views
     * count too.
     */
    private static boolean shown(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shown(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private String pref(String key) {
        // Reads through the game activity's context the SDK preferences that the screens write.
        return Common.getPreferenceUtil(game).getString(key);
    }
}
