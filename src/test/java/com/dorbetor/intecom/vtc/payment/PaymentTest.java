/*
 * Drives the SDK's Payment screen the way a game reaches it. setUp clears SDKManager's
 * process-wide statics and the server's record, builds a bare host activity and starts the SDK on
 * it. Each test then either logs in for real or plants a stale session before opening the shop.
 * Robolectric only records the intent SDKManager starts, so open() builds a running Payment from
 * it. Results are read from the requests the server recorded (through SdkHost.count), the
 * preference store, dialogs and popups, and whether Payment is finishing.
 */
package com.dorbetor.intecom.vtc.payment;

import static com.dorbetor.intecom.vtc.tracking.SdkHost.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.common.PreferenceUtil;
import com.dorbetor.intecom.vtc.tracking.SDKManager;
import com.dorbetor.intecom.vtc.tracking.SdkHost;
import com.dorbetor.intecom.vtc.vtclogin.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.tasks.AppConfig;
import callback.ApiCallback;
import model.ActionType;
import network.ApiClient;
import network.QueryBuilder;
import standin.Wait;
import util.PasswordCoder;

/** The payment list and direct purchase, opened from the game as SDKManager does. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private Activity game;
    /**
     * The SDK's preference store for the host activity; tests plant session keys and the payment
     * cache here and read the per-user purchase entry back.
     */
    private PreferenceUtil prefs;

    @Before
    public void setUp() throws Exception {
        // Must come first: it clears statics still pointing at an earlier test's application and
        // empties the server's record, so every count below starts from zero.
        SdkHost.newProcess();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        SDKManager.initStartSDK(game);
        prefs = Common.getPreferenceUtil(game);
    }

    /** Logs player1 in at the server and stores the session the way LoginFragment does. */
    private void logIn() {
        Map<String, Object> params = new HashMap<>();
        params.put("username", "player1");
        params.put("password", PasswordCoder.encode("secret1"));
        // A one-element array so the anonymous callback can set it; success stores the body, error
        // stores the whole reply, and either one ends the wait.
        String[] info = new String[1];
        new ApiClient(game, new ApiCallback() {
            public void onPostExecuteSuccess(ActionType type, String body, String reply) { info[0] = body; }
            public void onPostExecuteError(ActionType type, String code, String description, String path, String reply) { info[0] = reply; }
        }).request(ActionType.TYPE_ACTION_LOGIN, "/sdk/login" + QueryBuilder.build(params), null, false, true, "");
        Wait.until(() -> info[0] != null, 5000);
        JSONObject account;
        try {
            account = new JSONObject(info[0]);
        } catch (JSONException e) {
            throw new AssertionError(info[0]);
        }
        // optString gives "" for a missing key, so a body lacking accessToken or accountId stores
        // empty values instead of failing here.
        session(account.optString("accessToken"), account.optString("accountId"));
    }

    /**
     * Writes four session keys with username always player1 and authenType "0"; only the token and
     * account id vary, which lets a test plant a token the server never issued.
     */
    private void session(String token, String accountId) {
        prefs.putString(AppConfig.accessTokenParamKey, token);
        prefs.putString(AppConfig.usernameKey, "player1");
        prefs.putString(AppConfig.authenTypeKey, "0");
        prefs.putString(AppConfig.accountIdKey, accountId);
    }

    private Payment open(String sku) {
        // null selects list mode through openShopNonSecure; any other value opens the shop
        // directly on that store product id; both pass 1002.
        if (sku == null) {
            SDKManager.openShopNonSecure(game, 1002);
        } else {
            SDKManager.openShop(game, sku, 1002);
        }
        // Robolectric records but does not launch the started activity, so Payment is built from
        // that intent and taken through create, start and resume here.
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(Payment.class, intent).setup().get();
    }

    @Test
    public void listModeShowsTheServersPackagesAndAStorePackageStartsThePurchase() {
        logIn();
        Payment payment = open(null);
        ListView list = payment.findViewById(R.id.lst_service);
        // Waits for all four packages in the adapter and at least three laid-out rows, because row
        // index 2 is read below and getChildAt returns null for a row not yet laid out.
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4 && list.getChildCount() > 2, 5000);

        assertEquals(View.VISIBLE, payment.findViewById(R.id.lout_Container_View).getVisibility());
        assertEquals("player1", ((TextView) payment.findViewById(R.id.tv_Content_Account)).getText().toString());
        View cardRow = list.getChildAt(2);
        assertEquals("50 Gold (card)", ((TextView) cardRow.findViewById(R.id.tv_Package_Name)).getText().toString());
        assertEquals("50000 VND", ((TextView) cardRow.findViewById(R.id.tv_Package_Price)).getText().toString());

        // A card package is not sold through the store: choosing it asks the server nothing.
        cardRow.findViewById(R.id.btn_Buy).performClick();
        // Runs the work the click posted to the main looper before the zero count is taken.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count("/sdk/manage/check-game-packages"));

        // Row index 1 is a store package: the order carries packageId gold_100 while the store
        // lookup uses product id gold.pack.100, so one package has two different ids.
        list.getChildAt(1).performClick();
        Wait.until(() -> count("POST /sdk/transaction/createorderpayment", "\"packageId\":\"gold_100\"") == 1
                && count("POST /sdk/app/activity", "START_PAY_STORE", "gold_100") == 1, 5000);
        assertEquals(1, count("GET /sdk/manage/check-game-packages", "package_id=gold.pack.100"));
        assertFalse(payment.isFinishing());
    }

    @Test
    public void directModePurchaseIsConfirmedCachedTrackedReportedAndShown() throws Exception {
        logIn();
        boolean[] reported = {false};
        SDKManager.setDidPurchaseSuccessfully(() -> reported[0] = true);
        Payment payment = open("gold.pack.10");
        Wait.until(() -> count("POST /sdk/app/activity", "START_PAY_STORE", "gold_10") == 1, 5000);
        assertEquals(1, count("GET /sdk/manage/check-game-packages", "package_id=gold.pack.10"));
        assertEquals(1, count("POST /sdk/transaction/createorderpayment", "\"packageId\":\"gold_10\""));

        // Play Billing never answers here; the purchase is handed over as the store would.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.7\",\"packageName\":\"" + game.getPackageName()
                + "\",\"productId\":\"gold.pack.10\",\"purchaseTime\":1700000000000,\"purchaseState\":0,"
                + "\"purchaseToken\":\"tok-7\"}", "signature");
        payment.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        // Right after the callback, before any server reply, the token is already kept in the
        // preference entry keyed by the username.
        assertTrue(prefs.getString("player1").contains("tok-7"));

        Wait.until(() -> reported[0] && prefs.getString("PAYMENT_CACHE").isEmpty()
                && count("POST /sdk/user/savepaymentiap", "\"relatedTransactionId\":\"GPA.7\"") == 1, 5000);
        // The server confirmation sends the purchase token as receiptData and the store orderId as
        // relatedTransactionId.
        assertEquals(1, count("POST /sdk/transaction/gamepaymentiap", "\"receiptData\":\"tok-7\"", "\"relatedTransactionId\":\"GPA.7\""));
        assertEquals(1, count("POST /sdk/app/activity", "FINISH_PAY_STORE", "gold_10"));
        assertEquals("[]", prefs.getString("player1"));
        assertTrue(payment.isFinishing());
        // The confirmation appears as a popup window on the application, not as a dialog, and its
        // text names the package, here 10 Gold.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("Purchase of 10 Gold confirmed",
                ((TextView) popup.getContentView().findViewById(R.id.tv_Vang)).getText().toString());
    }

    @Test
    public void expiredSessionOffersLoginAndOkClosesWithResultOne() {
        // No logIn here: the planted token was never issued by the server, so opening the shop
        // ends in the session-expired dialog.
        session("stale-token", "1001");
        Payment payment = open("gold.pack.10");
        Wait.until(() -> ShadowDialog.getLatestDialog() != null, 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Session expired", ((TextView) dialog.findViewById(R.id.tv_Message)).getText().toString());

        dialog.findViewById(R.id.btn_OK).performClick();
        assertTrue(payment.isFinishing());
        assertEquals(1, shadowOf(payment).getResultCode());
    }

    @Test
    public void unknownSkuShowsTheServersMessageAndCloses() {
        logIn();
        // The server rejects the unknown product id; its message is shown in an AlertDialog and no
        // order is created.
        Payment payment = open("no.such.pack");
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Package not found", shadowOf(alert).getMessage().toString());
        assertFalse(payment.isFinishing());

        // Payment closes after a delay: it is still open when the alert appears and is finishing
        // once 1400 ms of main-looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertTrue(payment.isFinishing());
        assertEquals(0, count("/sdk/transaction/createorderpayment"));
    }

    @Test
    public void queuedFinishHitsAreReplayedOnceEachAndTheQueueEmpties() {
        logIn();
        // Two queued hits stored as JSON objects, each followed by ",," as separator; opening the
        // shop sends each as a FINISH_PAY_STORE activity request carrying its orderNo.
        prefs.putString("PAYMENT_CACHE", "{\"activityType\":0,\"orderNo\":\"queued-A\"},,"
                + "{\"activityType\":0,\"orderNo\":\"queued-B\"},,");
        open("gold.pack.10");
        // The cache must end empty and queued-B, the last entry, must be sent exactly once;
        // queued-A is then checked for a single send as well.
        Wait.until(() -> prefs.getString("PAYMENT_CACHE").isEmpty()
                && count("FINISH_PAY_STORE", "queued-B") == 1, 5000);
        assertEquals(1, count("POST /sdk/app/activity", "FINISH_PAY_STORE", "queued-A"));
    }
}
