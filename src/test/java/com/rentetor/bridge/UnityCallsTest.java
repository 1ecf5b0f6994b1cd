/*
 * Drives the bridge's SDKManager with the calls Unity makes, then checks what reaches Unity
 * through BridgeHost and what the SDK's screens and shared state receive. setUp starts a new
 * SdkHost process and puts BridgeHost to listening, then sets up a BridgeActivity as the game, and
 * only after that calls init; tearDown restores BridgeHost. Screens started for a result are taken
 * off the game's shadow by opened, and their result is handed back with receiveResult. The
 * imported SDKManager is the bridge's, and the tracking class of the same name is always written
 * out in full.
 */
package com.rentetor.bridge;

import static com.dorbetor.intecom.vtc.tracking.SdkHost.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dorbetor.intecom.vtc.login.Login;
import com.dorbetor.intecom.vtc.payment.Payment;
import com.dorbetor.intecom.vtc.tracking.SdkHost;
import com.dorbetor.intecom.vtc.vtclogin.R;
import com.facebook.FacebookActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

import app.tasks.AppConfig;
import standin.Wait;
import util.LanguageManager;
import util.SdkConfig;

/** Unity's init, login, pay, logout, setUserInfo and share through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class UnityCallsTest {
    /**
     * The order Unity hands to pay. The shop must get productId gold.pack.10 as its SKU extra, and
     * PayCallback must echo orderId A1. Most values are strings, but GemsCount and vipLevel are
     * JSON numbers.
     */
    private static final String ORDER = "{\"openGooglePay\":\"1\",\"openMolPay\":\"0\",\"money\":\"22000\","
            + "\"productId\":\"gold.pack.10\",\"productName\":\"10 Gold\",\"orderId\":\"A1\",\"accountId\":\"1001\","
            + "\"roleId\":\"7\",\"roleName\":\"Mai\",\"roleLevel\":\"3\",\"serverId\":\"12\",\"serverName\":\"S12\","
            + "\"danceClubName\":\"\",\"GemsCount\":5,\"vipLevel\":1,\"deviceId\":\"d1\",\"extString\":\"\"}";
    private BridgeActivity game;

    @Before
    public void setUp() throws Exception {
        SdkHost.newProcess();
        BridgeHost.listen();
        game = Robolectric.buildActivity(BridgeActivity.class).setup().get();
        SDKManager.init();
    }

    @After
    public void tearDown() {
        BridgeHost.restore();
    }

    @Test
    public void initStartsTheSdkAndHandsTheAdsIdToUnity() {
        // Passes once Unity has had an sdkGetADID message and the server has counted exactly one
        // GET of the tracking-id path for 900001, the sdk_client_id value that CoreRulesTest reads
        // from the shipped config.
        Wait.until(() -> BridgeHost.last("sdkGetADID") != null && count("GET /sdk/manage/trackingid/900001") == 1, 10000);
        assertSame(game, com.dorbetor.intecom.vtc.tracking.SDKManager.getmContext());
    }

    @Test
    public void loginInVietnameseLogsInAndSendsTheAccount() throws Exception {
        SDKManager.login("vi");
        // login takes a locale tag and the app language follows it: "vi" stays "vi", while "en_US"
        // in the next test becomes "en".
        assertEquals("vi", LanguageManager.getCurrentLanguage(game).getCode());
        IntentForResult opened = opened(Login.class, 1001);
        Activity login = Robolectric.buildActivity(Login.class, opened.intent).setup().get();
        ((EditText) login.findViewById(R.id.txt_UserName)).setText("player1");
        ((EditText) login.findViewById(R.id.txt_Password)).setText("secret1");
        login.findViewById(R.id.btn_Login).performClick();
        Wait.until(login::isFinishing, 10000);
        // Hands the login screen's own result code and data back to the game, and only after this
        // is LoginCallback read.
        shadowOf(game).receiveResult(opened.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

        JSONObject account = new JSONObject(BridgeHost.last("LoginCallback"));
        assertEquals("player1", account.getString("accountName"));
        assertEquals("1001", account.getString("accountId"));
        assertFalse(account.getString("accessToken").isEmpty());
    }

    @Test
    public void loginInEnglishThenCancelReportsFailure() {
        SDKManager.login("en_US");
        assertEquals("en", LanguageManager.getCurrentLanguage(game).getCode());
        // A canceled login carries no data, so LoginCallback is the plain text failed and not
        // account JSON.
        shadowOf(game).receiveResult(opened(Login.class, 1001).intent, Activity.RESULT_CANCELED, null);
        assertEquals("failed", BridgeHost.last("LoginCallback"));
    }

    @Test
    public void payOpensTheShopAndReportsOnlySuccessAfterAPurchase() throws Exception {
        SDKManager.pay(ORDER);
        IntentForResult shop = opened(Payment.class, 1002);
        assertEquals("gold.pack.10", shop.intent.getStringExtra("SKU"));
        // the purchase itself is handed by this test, as the SDK does after the store confirms it
        com.dorbetor.intecom.vtc.tracking.SDKManager.getDidPurchaseSuccessfully().onDidPurchaseSuccessfully();
        // The shop closes as canceled after the purchase, yet no cancel state follows: the
        // purchase callback has already made it success.
        shadowOf(game).receiveResult(shop.intent, Activity.RESULT_CANCELED, null);

        assertEquals("[paying, success]", payStates().toString());
        assertEquals("A1", new JSONObject(BridgeHost.last("PayCallback")).getString("orderId"));
    }

    @Test
    public void payEndsInFailureOnExpiredSessionAndInCancelOtherwise() throws Exception {
        SDKManager.pay(ORDER);
        // Result code 1 (Activity.RESULT_FIRST_USER) stands for the expired session and must give
        // failed. Each pay first reports paying, so the two orders give four states.
        shadowOf(game).receiveResult(opened(Payment.class, 1002).intent, 1, null);
        SDKManager.pay(ORDER);
        shadowOf(game).receiveResult(opened(Payment.class, 1002).intent, Activity.RESULT_CANCELED, null);
        assertEquals("[paying, failed, paying, cancel]", payStates().toString());
    }

    @Test
    public void logoutSignsOutAndFailsWithoutALiveGame() {
        SDKManager.logout();
        assertEquals("success", BridgeHost.last("LogoutCallback"));
        game.finish();
        SDKManager.logout();
        assertEquals("failed", BridgeHost.last("LogoutCallback"));
    }

    @Test
    public void setUserInfoHandsTheRoleToTheSdkAndState4TracksTheException() throws Exception {
        // State 1 carries the role as JSON. Its numbers reach AppConfig as text, so serverId 12
        // reads back as "12", and extendData holds JSON with the role name.
        SDKManager.setUserInfo(1, "{\"serverId\":12,\"serverName\":\"S12\",\"roleId\":7,\"roleName\":\"Mai\","
                + "\"roleLevel\":3,\"roleSex\":\"f\",\"rolePower\":90,\"vipLevel\":1,\"mGems\":5,\"dgId\":2,"
                + "\"dgName\":\"Club\",\"partyRoleId\":1,\"partyRoleName\":\"member\",\"accountId\":\"1001\"}");
        assertEquals("12", AppConfig.gameServerId);
        assertEquals("Mai", new JSONObject(AppConfig.extendData).getString("roleName"));

        // State 4 carries plain error text and not JSON. The wait looks for one POST to
        // /sdk/app/activity that matches both SdkConfig.crashType as activityType and that text.
        SDKManager.setUserInfo(4, "oops at Stage.load");
        Wait.until(() -> count("POST /sdk/app/activity", "{\"activityType\":" + SdkConfig.crashType + ",",
                "oops at Stage.load") == 1, 10000);
    }

    @Test
    public void aRoleCutShortByBadJsonIsStillHandedOver() throws Exception {
        SDKManager.setUserInfo(2, "{\"serverId\":3,\"serverName\":\"S3\"}");
        assertEquals("3", AppConfig.gameServerId);
        assertEquals("S3", new JSONObject(AppConfig.extendData).getString("serverName"));
    }

    @Test
    public void shareWithoutTheFacebookAppOpensTheWebShareDialog() {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.INTERNET); // granted at install
        SDKManager.share((short) 1, "https://example.com/au2");
        assertEquals("success", BridgeHost.last("SharedCallback"));
        // Robolectric has no Facebook app installed, so the share is expected to start
        // FacebookActivity for a result.
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(game).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * Takes the next start-for-result off the game's shadow, so each call uses up one start, and a
     * second pay needs a second call. The request code is 1001 for Login and 1002 for Payment.
     */
    private IntentForResult opened(Class<?> screen, int requestCode) {
        IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /**
     * Collects the state of every PayCallback in the order Unity got them. Each message reads
     * "UniuSDK PayCallback {json}": the prefix is 8 + 12 = 20 characters, so substring(20) starts
     * at the JSON.
     */
    private static List<String> payStates() throws Exception {
        List<String> states = new ArrayList<>();
        for (String m : BridgeHost.messages)
            if (m.startsWith("UniuSDK PayCallback "))
                states.add(new JSONObject(m.substring(20)).getString("state"));
        return states;
    }
}
