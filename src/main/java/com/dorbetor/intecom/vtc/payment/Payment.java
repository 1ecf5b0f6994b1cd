/*
 * Runs an in-app purchase screen on top of Google Play Billing and a backend reached through
 * ApiClient. When started with an "SKU" extra it checks that package, creates a server order,
 * launches the Play billing flow, consumes the purchase and confirms it with the backend; without
 * the extra it lists packages and enters the same path when a type-3 package is picked. Server
 * replies come back through onPostExecuteSuccess and onPostExecuteError, keyed by ActionType, and
 * Play results come back through onPurchasesUpdated. Fields such as selectedPackage, orderData,
 * pendingOrderNo, orderId and purchaseToken carry state between these callbacks, so the
 * create-order reply must arrive before the purchase starts and the confirm-order reply before
 * trackPurchase. Two preference stores outlive the screen: a per-username JSON list of
 * CachedOrder, and a PAYMENT_CACHE string of queued activity bodies that are sent head first, with
 * the head dropped on each success.
 */
package com.dorbetor.intecom.vtc.payment;

import static com.dorbetor.intecom.vtc.common.Common.getPreferenceUtil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.tasks.AppConfig;

import network.ApiClient;
import network.QueryBuilder;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.common.Device;
import com.dorbetor.intecom.vtc.enums.TypeActionHitActivity;
import com.dorbetor.intecom.vtc.tracking.SDKManager;
import com.dorbetor.intecom.vtc.vtclogin.R;

import model.ActionType;

import callback.ApiCallback;

import cache.CachedOrder;

import model.GamePackage;

import adapter.PackageAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.LanguageManager;
import util.MessageHelper;
import util.SdkConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, list-item, ApiClient and Play purchase listener, so every network and
 * billing result is delivered to the methods of this one instance.
 */
public class Payment extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ApiCallback, PurchasesUpdatedListener {
    /**
     * Static reference, overwritten by each new instance in onCreate.
     */
    private static Activity currentActivity;
    /**
     * Both activity and context point to this instance once onCreate has run, so methods that read
     * them must not run earlier.
     */
    private Activity activity;
    private Context context;

    //View
    private int screenWidth, screenHeight;
    /**
     * Only ever hidden, by confirmOrder and trackPurchase; this class never makes it visible.
     */
    private ProgressBar progressBar;
    /**
     * Gets this activity as click listener only in bindPackages, that is, only in list mode after
     * the package reply has arrived.
     */
    private Button closeButton;
    private TextView accountNameView;

    /**
     * The adapter, the list and the container are bound in bindPackages; packageList itself is
     * looked up in initViews, and only in list mode.
     */
    private PackageAdapter packageAdapter;
    private ListView packageList;
    private RelativeLayout contentContainer;
    /**
     * Starts as the "SKU" extra. In list mode it is replaced by the chosen package's
     * mappingKeyGoogle before startPaymentFlow runs, and it is later used as package_id, as the
     * match in consumeOwnedPurchases and as af_content_id.
     */
    private String productId;
    /**
     * Set by confirmOrder from the purchase's first product id, then passed to
     * SDKManager.savePayment.
     */
    private String purchaseProductId;
    /**
     * Set from the confirm-order reply's Description and handed to the success popup.
     */
    private String description;
    /**
     * Holds the JSON text of the last START_PAY_STORE activity body. onPurchasesUpdated queues it
     * in PAYMENT_CACHE and sends it back as the FINISH_PAY_STORE body.
     */
    private String pendingOrderNo;
    /**
     * Last package array taken from a game-packages reply.
     */
    private JSONArray packagesArray;
    private FirebaseAnalytics analytics;
    /**
     * Written by both connection listeners; runWhenBillingReady reads it to choose between running
     * now and connecting again first.
     */
    private boolean billingReady;
    /**
     * Package key sent to create-order. It starts empty and is set either from the
     * check-game-packages reply or from the adapter's selection callback.
     */
    private String selectedPackageKey = "";
    /**
     * Display name stored in each CachedOrder. It is set right after the create-order request is
     * issued, ahead of any purchase result that triggers saveOrderLocally.
     */
    private String packageName;
    /**
     * Must be set before the create-order reply arrives and before trackPurchase runs, since both
     * call its getters.
     */
    private GamePackage selectedPackage;


    //IAP
    private String orderData = "";
    /**
     * orderId and purchaseToken are taken from the last Purchase handled in onPurchasesUpdated and
     * read by trackPurchase for its event values.
     */
    private String orderId = "";
    private String purchaseToken = "";
    /**
     * Last confirm-order query map and body. They are serialized with Gson into the local
     * CachedOrder.
     */
    private Map<String, String> requestParams = new HashMap<>();
    private JSONObject requestBody = new JSONObject();
    /**
     * Built in startBillingClient. onDestroy ends it and clears the reference, but only when the
     * client reports ready.
     */
    private BillingClient billingClient = null;
    //network
    private ApiClient apiClient;

    @Override
    public void onClick(View v) {
        // Only the close button's id is handled; it ends the activity without setting a result.
        if (v.getId() == R.id.btn_Close) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be set before the findViewById calls below, otherwise they return
        // null.
        setContentView(R.layout.sdk_ui_payment_type);
        activity = this;
        context = this;
        // Each new instance replaces the static reference here.
        currentActivity = this;
        analytics = FirebaseAnalytics.getInstance(this);
        progressBar = this.findViewById(R.id.progress_bar);
        closeButton = this.findViewById(R.id.btn_Close);
        Common.showLog("--------------------" + getPreferenceUtil(context).getString(AppConfig.accountIdKey));
        // Extras may be null when the screen is started without any; that case is treated like an
        // empty SKU.
        Bundle extras = getIntent().getExtras();
        // "SKU" carries the package key for direct purchase; an empty or missing value means list mode.
        productId = extras == null ? "" : extras.getString("SKU", "");
        // The billing connection starts here, independent of the server requests. If it is not
        // ready when the purchase is launched, runWhenBillingReady connects again first.
        startBillingClient();
        initViews();
    }


    private void initViews() {
        Common.showLog("Game Version: " + SdkConfig.gameVersion);
        try {
            // Stores the app's versionName into the shared SdkConfig. A failed lookup only prints
            // the stack trace and leaves the old value in place.
            SdkConfig.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            Common.showLog("Version Code: " + SdkConfig.versionName);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        // ApiClient gets this activity as both context and callback, so every request sent through
        // it reports back to onPostExecuteSuccess or onPostExecuteError. All request methods rely
        // on it being created here first.
        apiClient = new ApiClient(this, this);

        // An empty productId means list mode: fetch all packages and show them. Otherwise go
        // straight to the purchase path for that key.
        if (productId.isEmpty()) {
            // bindPackages, which runs from this request's reply, uses the packageList that is
            // looked up next.
            requestGamePackages();
            packageList = this.findViewById(R.id.lst_service);

            // Screen size in pixels, stored only in list mode.
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            startPaymentFlow();
        }
    }

    /**
     * Sends three independent requests: the package check, whose reply leads to create-order, the
     * wap-info request, and a resend of the oldest queued FINISH_PAY_STORE body. It then records
     * an initiated-checkout event.
     */
    private void startPaymentFlow() {
        // The check-game-packages reply sets selectedPackage and calls requestCreateOrder, whose
        // reply in turn launches the Play flow.
        requestGamePackage(productId);
        // A successful reply is only logged, but a failure reply ends the screen or opens the
        // login dialog, so this call alone can close the payment screen.
        requestWapInfo();
        // Resends any queued finish-step body on every start of the purchase path, whichever
        // package is being bought.
        checkPendingOrders();
        Map<String, Object> eventValues = new HashMap<>();
        // The event map holds one entry, a count of 1 under the same name as the event.
        eventValues.put("af_initiated_checkout", 1);
        SDKManager.hitActivityAppsFlyer(this, "af_initiated_checkout", eventValues);

    }

    /**
     * Sends the username and access token in the query string and the device and account details
     * as the JSON body, with a Bearer header built from the same stored token.
     */
    private void requestWapInfo() {
        Map<String, String> params = new HashMap<>();
        params.put(AppConfig.usernameKey, getPreferenceUtil(this).getString(AppConfig.usernameKey));
        params.put(AppConfig.accessTokenParamKey, getPreferenceUtil(this).getString(AppConfig.accessTokenParamKey));

        JSONObject obj = new JSONObject();
        try {
            obj.put("manufacture", Device.manufacturer);
            obj.put("modelName", Device.modelName);
            obj.put("operatingSystem", AppConfig.platformName + " " + Device.osVersion);
            obj.put("operatingSystemVersion", Device.osVersion);
            obj.put("clientId", AppConfig.clientId);

            obj.put("deviceToken", AppConfig.deviceToken);
            obj.put("deviceType", 4);
            obj.put("accountId", getPreferenceUtil(this).getString(AppConfig.accountIdKey));
            obj.put("accountName", getPreferenceUtil(this).getString(AppConfig.usernameKey));
            obj.put("screenResolution", AppConfig.screenResolution);
            obj.put("gameVersion", AppConfig.clientVersion);
            obj.put("sdkVersion", AppConfig.sdkVersion);
            obj.put("bundleId", getPackageName());
            obj.put("direct", SdkConfig.direct);

            // The header is "Bearer " followed by the stored access token. With no stored token,
            // only the prefix and whatever the preference helper returns are sent.
            final String authorization = "Bearer " + getPreferenceUtil(context).getString(AppConfig.accessTokenParamKey);

            apiClient.request(ActionType.TYPE_ACTION_GET_WAP_INFO, "/sdk/account/wapinfo" + QueryBuilder.build(params), obj, true, true, authorization);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Drops the newest CachedOrder from the per-username list once confirm-order succeeds. The
     * list lives under a preference key equal to the username itself, the same key
     * saveOrderLocally writes.
     */
    private void removeLastCachedIap() {
        //Caches
        Common.showLog("initRemoveCacheIap: " + getPreferenceUtil(activity).getString(getPreferenceUtil(this).getString(AppConfig.usernameKey)));
        String cachedIap = getPreferenceUtil(activity).getString(getPreferenceUtil(this).getString(AppConfig.usernameKey));
        Gson gson = new Gson();
        List<CachedOrder> cachedOrders = gson.fromJson(cachedIap, new TypeToken<List<CachedOrder>>() { }.getType());
        // Removes by position: the tail entry goes, whichever order it belongs to, and the
        // shortened list is written back under the same key.
        cachedOrders.remove(cachedOrders.size() - 1);
        String cachedIapSaved = gson.toJson(cachedOrders);
        getPreferenceUtil(activity).putString(getPreferenceUtil(this).getString(AppConfig.usernameKey), cachedIapSaved);
    }


    /**
     * Advances the PAYMENT_CACHE queue after a FINISH_PAY_STORE hit succeeds. It drops the head
     * entry (the one just sent), sends the next one and stores the rest, or deletes the key once
     * no entry remains.
     */
    private void finishCachedPayment() {
        Common.showLog("initRemoveOrderNo: " + getPreferenceUtil(activity).getString("PAYMENT_CACHE"));
        String cachedOrderNo = getPreferenceUtil(activity).getString("PAYMENT_CACHE");
        // The preference value may be null, empty or the text "null"; all three mean an empty
        // queue and leave the store untouched.
        if (cachedOrderNo != null && !cachedOrderNo.equals("") && !cachedOrderNo.equals("null")) {
            // split drops trailing empty strings, so "A,,B,," gives [A, B]. Dropping the head
            // leaves [B], B is sent, and "B,," is stored. A single entry "A,," leaves an empty
            // list, and the key is removed.
            String[] arrOrderNo = cachedOrderNo.split(",,");
            List<String> newList = new ArrayList<String>();
            for (int i = 0; i < arrOrderNo.length; i++) {
                newList.add(arrOrderNo[i]);
                Common.showLog(i + " ----- " + arrOrderNo[i]);
            }
            newList.remove(0);
            if (newList.size() > 0) {
                // The next body is sent here, and its success reply calls this method again, so
                // the queue drains one entry per round trip.
                hitActivityServer("FINISH_PAY_STORE", newList.get(0), "");
                // The stored string is cut just after the first ",," rather than rebuilt from
                // newList, so "A,,B,,C,," becomes "B,,C,,".
                String newCachedOrderNo = cachedOrderNo.substring(cachedOrderNo.indexOf(",,") + 2, cachedOrderNo.length());
                getPreferenceUtil(activity).putString("PAYMENT_CACHE", newCachedOrderNo);
            } else {
                getPreferenceUtil(activity).remove("PAYMENT_CACHE");
            }
        }
    }


    private void startBillingClient() {
        // Sets this activity as the purchase listener, so every Play purchase result goes to
        // onPurchasesUpdated; pending purchases are enabled on the client.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // billingReady becomes true only on an OK setup result; any other code is just
                // logged, and the flag keeps its value.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Payment.this.billingReady = true;
                    Log.e("BILLING", "startConnection | RESULT OK");
                } else {
                    Log.e("BILLING", "startConnection | RESULT + " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect only clears the flag and does not reconnect. The next
                // launchPurchaseFlow reconnects through runWhenBillingReady.
                Payment.this.billingReady = false;
                Log.e("BILLING", "onBillingServiceDisconnected | DISCONNECTED");
            }
        });
    }

    /**
     * For request 8: result 1 closes the screen, setting result 1 first when "titileReturn" is
     * "forcelogin". Result 2 creates an order for the package key in selectedPackageKey.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case 1:
                if (requestCode == 8) {
                    Common.showLog("closeview00");
                    // Result 1 requires data and its extras to be present. The key spelling
                    // "titileReturn" must match what the launched screen puts in.
                    String title = data.getExtras().getString("titileReturn");
                    Common.showLog("titileReturn: " + title);
                    // Any title other than "closeview" or "forcelogin" leaves the screen open.
                    if (title.equals("closeview")) {
                        Common.showLog("closeview");
                        finish();
                    } else if (title.equals("forcelogin")) {
                        setResult(1);
                        finish();
                    }
                }
                break;
            case 2:
                if (requestCode == 8) {
                    // selectedPackageKey must already hold the key; if it is still the initial
                    // empty string, an empty packageId is sent.
                    requestCreateOrder(selectedPackageKey);
                    Common.showLog("initCreateOrder:" + selectedPackageKey);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Calling finish() after super closes the activity even when super only popped a fragment
        // back-stack entry.
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the connection only when the client is ready, then drops the reference.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Chooses a reaction for each request type. Reconfirm errors clear the saved hashmapIap/objIap
     * pair, and start and finish activity errors are ignored. Session or token errors on
     * create-order and wap-info open the login dialog, and every other failure shows a dialog and
     * closes the screen after 1400 ms.
     */
    @Override
    public void onPostExecuteError(ActionType type, String errorCode, String message, String url, String response) {
        Common.showLog("error " + type.toString() + " ---at----------" + url);
        if (type == ActionType.TYPE_ACTION_RECONFIRM_ORDER) {
            // These keys are cleared on failure as well as on success, so this reconfirm is not
            // retried from them.
            getPreferenceUtil(this).remove("hashmapIap");
            getPreferenceUtil(this).remove("objIap");
        } else if (type == ActionType.TYPE_ACTION_CREATE_ORDER) {
            // An expired session or invalid token code opens showFailureDialog, where the user can
            // choose to log in again; that choice returns result 1.
            if (errorCode.equals(SdkConfig.sessionExpiredCode) || errorCode.equals(SdkConfig.invalidTokenCode)) {
                showFailureDialog(message);
            } else {
                LanguageManager.showDialog(this, message, getString(R.string.sdk_payment_fail));
                // The screen closes 1400 ms after the dialog is shown, so the message appears
                // before the activity goes.
                new Handler().postDelayed(() -> activity.finish(), 1400);
            }
        } else if (type == ActionType.TYPE_ACTION_PAYMENT_START_STEP || type == ActionType.TYPE_ACTION_PAYMENT_FINISH_STEP) {
            // Returning leaves PAYMENT_CACHE untouched, so checkPendingOrders resends the same
            // FINISH_PAY_STORE body on the next start of the purchase path.
            return;
        } else if (type == ActionType.TYPE_ACTION_GET_WAP_INFO) {
            if (errorCode.equals(SdkConfig.sessionExpiredCode) || errorCode.equals(SdkConfig.invalidTokenCode)) {
                showFailureDialog(message);
            } else {
                // Unlike the create-order branch, the server message is not shown here, only the
                // generic payment-failure text.
                LanguageManager.showDialog(this, getString(R.string.sdk_payment_fail));
                new Handler().postDelayed(() -> activity.finish(), 1400);
            }
        } else if (type == ActionType.TYPE_ACTION_CHECK_PACKAGE_GAME) {
            // The server message is shown as received, then the screen closes.
            LanguageManager.showDialog(this, message);
            new Handler().postDelayed(() -> activity.finish(), 1400);
        } else {
            // Covers get-package-game, confirm-order and any other type. A failed confirm-order
            // lands here, so the CachedOrder saved before that request stays in the per-username
            // list.
            LanguageManager.showDialog(this, getString(R.string.sdk_payment_fail));
            new Handler().postDelayed(() -> activity.finish(), 1400);
        }
    }

    @Override
    public void onPostExecuteSuccess(ActionType type, String body, String reply) {
        Common.showLog("onPostExecuteSuccess " + type.toString() + "-at--------" + body);
        switch (type) {
            case TYPE_ACTION_GET_WAP_INFO:
                try {
                    if (!body.equals("") && !body.equals("null")) {
                        JSONObject obj = new JSONObject(body);
                        // wapUrl is read and logged; nothing else here uses it.
                        String wapUrl = obj.optString("wapUrl");
                        Common.showLog("wapUrl: " + wapUrl);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case TYPE_ACTION_CREATE_ORDER:
                Common.showLog("CREATE ORDER-----" + body);
                if (!body.equals("") && !body.equals("null")) {
                    orderData = body;
                }
                // Records START_PAY_STORE with the create-order body as orderNo. That call also
                // keeps the built activity body in pendingOrderNo for the later finish step.
                hitActivityServer("START_PAY_STORE", "", orderData);
                Common.showLog("bp.purchase-----" + selectedPackage.getMappingKeyGoogle());
                // Launches the Play purchase for the package's mappingKeyGoogle as a one-time
                // (INAPP) product. The outcome comes back through onPurchasesUpdated.
                launchPurchaseFlow(BillingClient.ProductType.INAPP, selectedPackage.getMappingKeyGoogle());
                break;
            case TYPE_ACTION_CHECK_PACKAGE_GAME:
                Common.showLog("TYPE_ACTION_CHECK_PACKAGE_GAME:" + body);
                if (!body.equals("") && !body.equals("null")) {
                    try {
                        JSONObject object = new JSONObject(body);
                        // Only the first entry of inAppPurchase.packages is used. Missing fields
                        // read as empty strings or 0 through the opt getters.
                        if (object.optJSONObject("inAppPurchase") != null) {
                            JSONArray jsonArray = object.optJSONObject("inAppPurchase").optJSONArray("packages");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                GamePackage gamePackage = new GamePackage();
                                gamePackage.setName(jsonArray.optJSONObject(0).optString("name"));
                                gamePackage.setDescription(jsonArray.optJSONObject(0).optString("description"));
                                gamePackage.setPromotionalPercent(jsonArray.optJSONObject(0).optInt("promotionalPercent"));
                                gamePackage.setImageUrl(jsonArray.optJSONObject(0).optString("imageUrl"));
                                gamePackage.setKey(jsonArray.optJSONObject(0).optString("key"));
                                gamePackage.setPriceGold(jsonArray.optJSONObject(0).optInt("priceGold"));
                                gamePackage.setPriceVcoin(jsonArray.optJSONObject(0).optInt("priceVcoin"));
                                gamePackage.setPriceUsd(jsonArray.optJSONObject(0).optInt("priceUsd"));
                                gamePackage.setPriceVnd(jsonArray.optJSONObject(0).optInt("priceVnd"));
                                gamePackage.setCurrency(jsonArray.optJSONObject(0).optString("currency"));
                                gamePackage.setTotalGold(jsonArray.optJSONObject(0).optInt("totalGold"));
                                gamePackage.setMoneyScale(jsonArray.optJSONObject(0).optInt("moneyScale"));
                                gamePackage.setMappingKeyGoogle(jsonArray.optJSONObject(0).optString("mappingKeyGoogle"));
                                gamePackage.setPackageType(jsonArray.optJSONObject(0).optInt("packageType"));
                                gamePackage.setPackagePaymentType(jsonArray.optJSONObject(0).optInt("packagePaymentType"));
                                gamePackage.setContent(jsonArray.optJSONObject(0).optString("content"));
                                gamePackage.setPromotionalText(jsonArray.optJSONObject(0).optString("promotionalText"));
                                // selectedPackage and selectedPackageKey are set before
                                // requestCreateOrder because the create-order reply and
                                // trackPurchase both read them.
                                selectedPackage = gamePackage;
                                selectedPackageKey = gamePackage.getKey();
                                Common.showLog("CAll IAP Directyly");
                                requestCreateOrder(selectedPackageKey);
                                packageName = gamePackage.getName();


                            } else {
                                // An empty packages array shows the formatted reply text and
                                // leaves the screen open; a missing inAppPurchase object shows
                                // nothing at all.
                                LanguageManager.showDialog(this, MessageHelper.formatMessage(reply));
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case TYPE_ACTION_GET_PACKAGE_GAME:
                // An empty or "null" body leaves the list unbound and returns at once, without any
                // dialog.
                if (body.equals("null") || body.isEmpty()) {
                    return;
                }
                try {
                    Common.showLog("TYPE_ACTION_GET_PACKAGE_GAME:" + body);
                    JSONObject obj = new JSONObject(body);
                    handlePackageData(obj);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                break;
            case TYPE_ACTION_CONFIRM_ORDER:
                // The newest local CachedOrder is dropped as soon as confirm-order succeeds,
                // before the body is checked, so even an empty reply clears it.
                removeLastCachedIap();
                if (!body.equals("") && !body.equals("null")) {
                    Common.showLog("CONFIRM ORDER-----" + body);
                    try {
                        JSONObject object = new JSONObject(body);
                        // Kept in the field because trackPurchase hands it to the success popup.
                        description = object.optString("Description");
                        // Amount defaults to 0 when absent and becomes af_revenue.
                        int amount = object.optInt("Amount", 0);
                        // Tracking, the success callback and closing the screen all depend on a
                        // non-empty Description; without one the screen stays open.
                        if (!description.equals("") && !description.equals("null")) {
                            trackPurchase(amount);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                break;
            case TYPE_ACTION_RECONFIRM_ORDER:
                Common.showLog("TYPE_ACTION_RECONFIRM_ORDER_HASHMAP: " + getPreferenceUtil(this).getString("hashmapIap"));
                Common.showLog("TYPE_ACTION_RECONFIRM_ORDER_OBJ: " + getPreferenceUtil(this).getString("objIap"));
                // Both saved keys are removed whether or not the body can be used.
                getPreferenceUtil(this).remove("hashmapIap");
                getPreferenceUtil(this).remove("objIap");
                if (!body.equals("") && !body.equals("null")) {
                    Common.showLog("CONFIRM ORDER-----" + body);
                    try {
                        JSONObject object = new JSONObject(body);
                        String description = object.optString("Description");
                        int amount = object.optInt("Amount", 0);
                        if (!description.equals("") && !description.equals("null")) {
                            // Same rule as confirm-order: a non-empty Description leads to
                            // tracking and closing the screen.
                            trackPurchase(amount);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                break;
            case TYPE_ACTION_PAYMENT_FINISH_STEP:
                Common.showLog("TYPE_ACTION_PAYMENT_FINISH_STEP:" + body);
                // A finish-step success drops the queue head and sends the next entry, if there is
                // one.
                finishCachedPayment();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {


    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {

        Log.e("TAG", "onPurchasesUpdated : " + billingResult.getResponseCode());
        try {
            Bundle bundle = new Bundle();
            // The timestamp uses the device clock and default time zone in dd/MM/yyyy HH:mm:ss
            // form.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            String currentDateandTime = sdf.format(new Date());
            bundle.putString("username", Common.getPreferenceUtil(context).getString(AppConfig.usernameKey));
            bundle.putString("billingResultCode", String.valueOf(billingResult.getResponseCode()));
            bundle.putString("currentDateTime", currentDateandTime);
            analytics.logEvent("onPurchasesUpdated", bundle);
        } catch (Exception e) {
        }
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            if (purchases != null && !purchases.isEmpty()) {
                // Consuming is asynchronous and starts before confirmOrder, which does not wait
                // for the consume result.
                consumePurchases(purchases);

                // confirmOrder takes the purchase time and the Play order id positionally, so the
                // time goes out as "uuid" and the order id as "relatedTransactionId". The field
                // orderId is set from the order id and later used as af_order_id.
                for(Purchase purchase : purchases){
                    if (purchase != null){
                        String appPackageName = purchase.getPackageName();
                        String purchaseTime = String.valueOf(purchase.getPurchaseTime());
                        // String.valueOf turns a null order id into the text "null" instead of
                        // throwing.
                        String purchaseOrderId = String.valueOf(purchase.getOrderId());
                        String purchaseToken = purchase.getPurchaseToken();
                        orderId = purchaseOrderId;
                        this.purchaseToken = purchase.getPurchaseToken();
                        Common.showLog("orderID" + purchaseOrderId);
                        Common.showLog("purchaseTime" + purchaseTime);
                        Common.showLog("json"+ purchase.getOriginalJson());
                        // The first product of the purchase is used. A purchase launched by
                        // launchPurchaseFlow carries one product.
                        Common.showLog("productId" + purchase.getProducts().get(0));
                        // Positional mapping into confirmOrder: purchase token to receiptData,
                        // orderData (the create-order response) to purchaseDate, purchaseTime to
                        // uuid, and purchaseOrderId to relatedTransactionId. Reordering these
                        // arguments changes what the server receives.
                        confirmOrder(purchaseToken, orderData, purchaseTime, purchase.getProducts().get(0), appPackageName, purchaseOrderId );

                        // Queues pendingOrderNo, the START_PAY_STORE body, at the tail of
                        // PAYMENT_CACHE, then sends the same body as FINISH_PAY_STORE; each
                        // finish-step success drops the queue head.
                        saveOrderNo(pendingOrderNo);
                        hitActivityServer("FINISH_PAY_STORE", pendingOrderNo, "" );
                        Bundle bundle = new Bundle();
                        bundle.putString("username", getPreferenceUtil(context).getString(AppConfig.usernameKey));
                        bundle.putString("orderNo", purchaseOrderId);
                        bundle.putString("purchaseTime", purchaseTime);
                        bundle.putString("productId", purchase.getProducts().get(0));
                        bundle.putString("packageName", appPackageName);
                        bundle.putString("device", AppConfig.deviceToken);
                        // A second analytics event records the order id, purchase time, product
                        // and package for each purchase.
                        analytics.logEvent("IAP_ANDROID", bundle);
                    }
                }
            }

        } else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
            List<Purchase> alreadyPurchases = new ArrayList<>();

            // Only INAPP purchases are queried, matching the product type used by
            // launchPurchaseFlow.
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    (queryResult, ownedPurchases)->{
                        alreadyPurchases.addAll(ownedPurchases);
                        // the owned purchases are only known once the query has answered
                        if(!alreadyPurchases.isEmpty()){
                            Common.showLog("alreadyPurchases size : " + alreadyPurchases.size());
                            // Consumes only owned purchases whose products include productId; the
                            // others are left as they are.
                            consumeOwnedPurchases(alreadyPurchases);
                        }
                    }
            );
            // Printed right after the query is issued, before any owned purchase is known.
            Common.showLog("alreadyPurchases");


        } else {
            // The screen stays open after this dialog.
            LanguageManager.showDialog(this, getString(R.string.sdk_payment_fail));
        }
    }

    /**
     * Appends a CachedOrder for the purchase being confirmed to the JSON list stored under the
     * username key, creating the list when none is stored. The orderId slot holds the serialized
     * confirm body and the purchaseToken slot holds the serialized query params. Date and time
     * come from the device clock as dd/MM/yyyy and HH:mm.
     */
    private void saveOrderLocally(String requestBodyJson, String requestParamsJson) {

        Calendar cal = Calendar.getInstance();
        DateFormat dateFormatDate = new SimpleDateFormat("dd/MM/yyyy");
        DateFormat dateFormatTime = new SimpleDateFormat("HH:mm");
        String currentDate = dateFormatDate.format(cal.getTime());
        String currentTime = dateFormatTime.format(cal.getTime());

        //Caches
        Gson gson = new Gson();
        String cachedIap = getPreferenceUtil(activity).getString(getPreferenceUtil(this).getString(AppConfig.usernameKey));
        // An empty or "null" stored value starts a new list. Both branches then append the same
        // record and write the list back under the username key.
        if (cachedIap.equals("") || cachedIap.equals("null")) {
            List<CachedOrder> cachedOrders = new ArrayList<>();
            CachedOrder cachedOrder = new CachedOrder();
            cachedOrder.setPackageName(packageName); //add packageName
            // The record's setter names do not match what goes in: the confirm body JSON goes into
            // orderId and the query-param JSON into purchaseToken.
            cachedOrder.setOrderId(requestBodyJson);
            cachedOrder.setPurchaseToken(requestParamsJson);
            cachedOrder.setDate(currentDate);
            cachedOrder.setTime(currentTime);
            cachedOrder.setAccountName(getPreferenceUtil(context).getString(AppConfig.usernameKey));
            cachedOrders.add(cachedOrder);
            String cachedJson = gson.toJson(cachedOrders);
            getPreferenceUtil(activity).putString(getPreferenceUtil(this).getString(AppConfig.usernameKey), cachedJson);
        } else {
            List<CachedOrder> cachedOrders = gson.fromJson(cachedIap, new TypeToken<List<CachedOrder>>() {
            }.getType());
            CachedOrder cachedOrder = new CachedOrder();
            cachedOrder.setPackageName(packageName); //add packageName;
            cachedOrder.setOrderId(requestBodyJson);
            cachedOrder.setPurchaseToken(requestParamsJson);
            cachedOrder.setDate(currentDate);
            cachedOrder.setTime(currentTime);
            cachedOrder.setAccountName(getPreferenceUtil(context).getString(AppConfig.usernameKey));
            cachedOrders.add(cachedOrder);
            String cachedJson = gson.toJson(cachedOrders);
            getPreferenceUtil(activity).putString(getPreferenceUtil(this).getString(AppConfig.usernameKey), cachedJson);
        }
    }


    /**
     * Shows a full-screen transparent dialog with the server message and three buttons. Exit and
     * cancel just close the screen, while OK sets result 1 before closing, the same result the
     * "forcelogin" path in onActivityResult sets.
     */
    private void showFailureDialog(String message) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Being cancelable, the dialog can be dismissed with a back press, which does not finish
        // the activity as the three buttons do.
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.sdk_dl_notification_option);
        Button exitButton = dialog.findViewById(R.id.btn_Exit);
        exitButton.setOnClickListener(view -> {
            dialog.dismiss();
            activity.finish();
        });
        Button loginButton = dialog.findViewById(R.id.btn_OK);
        loginButton.setOnClickListener(view -> {
            dialog.dismiss();
            setResult(1);
            activity.finish();
        });
        Button cancelButton = dialog.findViewById(R.id.btn_Cancel);
        cancelButton.setOnClickListener(view -> {
            dialog.dismiss();
            activity.finish();
        });
        TextView messageView = dialog.findViewById(R.id.tv_Message);
        messageView.setText(message);
        dialog.show();
    }


    /**
     * Appends one entry at the tail of the PAYMENT_CACHE queue; finishCachedPayment and
     * checkPendingOrders read from its head.
     */
    private void saveOrderNo(String orderNo) {
        Common.showLog("initSaveOrderNo");
        // pending entries are kept in one string, each followed by ",,"
        String cachedOrderNo = getPreferenceUtil(activity).getString("PAYMENT_CACHE");
        // With "A,," stored and orderNo B, the stored value becomes "A,,B,,".
        String newCachedOrderNo = cachedOrderNo + orderNo + ",,";
        getPreferenceUtil(activity).putString("PAYMENT_CACHE", newCachedOrderNo);
    }


    /**
     * Asks the server to check one package by key; the reply is handled as
     * TYPE_ACTION_CHECK_PACKAGE_GAME, which creates the order. An empty key sends nothing, so the
     * purchase path stops without a dialog.
     */
    private void requestGamePackage(String packageKey) {
        if (packageKey.isEmpty()) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("client_id", AppConfig.clientId);
        params.put("game_version", AppConfig.clientVersion);
        params.put("device_type", AppConfig.platformId);
        params.put("bundle_id", getPackageName());
        params.put("direct", String.valueOf(SdkConfig.direct));
        params.put("username", getPreferenceUtil(this).getString(AppConfig.usernameKey));
        // package_id is sent both in the query string and in the body.
        params.put("package_id", packageKey);

        JSONObject obj = new JSONObject();
        try {
            obj.put("manufacture", Device.manufacturer);
            obj.put("modelName", Device.modelName);
            obj.put("operatingSystem", AppConfig.platformName + " " + Device.osVersion);
            obj.put("operatingSystemVersion", Device.osVersion);
            obj.put("clientId", AppConfig.clientId);

            obj.put("deviceToken", AppConfig.deviceToken);
            obj.put("deviceType", 4);
            obj.put("accountId", getPreferenceUtil(this).getString(AppConfig.accountIdKey));
            obj.put("accountName", getPreferenceUtil(this).getString(AppConfig.usernameKey));
            obj.put("screenResolution", AppConfig.screenResolution);
            obj.put("gameVersion", AppConfig.clientVersion);
            obj.put("sdkVersion", AppConfig.sdkVersion);
            obj.put("bundle_id", getPackageName());
            obj.put("direct", SdkConfig.direct);
            obj.put("package_id", packageKey);

            Common.showLog("objGetGameProfile" + obj.toString());
            final String authorization = "Bearer " + getPreferenceUtil(context).getString(AppConfig.accessTokenParamKey);
            // Same endpoint family as requestGamePackages, but with a package_id, so the reply
            // normally carries the one package used for a direct purchase.
            apiClient.request(ActionType.TYPE_ACTION_CHECK_PACKAGE_GAME, "/sdk/manage/check-game-packages" + QueryBuilder.build(params), obj, false, true, authorization);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Consumes each owned purchase whose products include productId and whose state is PURCHASED,
     * then recreates the activity. Purchases in other states are left untouched.
     */
    private void consumeOwnedPurchases(List<Purchase> purchases) {

        for (Purchase purchase : purchases) {
            // productId holds the SKU extra in direct mode, or the chosen mappingKeyGoogle in list
            // mode.
            if (purchase.getProducts().contains(productId)) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    Common.showLog("item is purchased: " + purchase.getProducts().get(0));

                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

                    ConsumeResponseListener listener = (billingResult, purchaseToken) -> {

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseToken != null) {
                            Log.d("TAG", "AllowMultiplePurchases success, responseCode: $responseCode");
                        } else {
                            Log.d("TAG", "Can't allowMultiplePurchases, responseCode: $responseCode");
                        }

                    };
                    billingClient.consumeAsync(consumeParams, listener);
                    // recreate() runs right after consumeAsync is queued, without waiting for the
                    // consume result, and once for each matching purchase.
                    recreate();
                }
            }
        }

    }


    /**
     * Fetches every package for list mode; the reply goes through handlePackageData to
     * bindPackages.
     */
    private void requestGamePackages() {
        Map<String, String> params = new HashMap<>();
        params.put("client_id", AppConfig.clientId);
        params.put("game_version", AppConfig.clientVersion);
        params.put("device_type", AppConfig.platformId);
        params.put("bundle_id", getPackageName());
        params.put("direct", String.valueOf(SdkConfig.direct));
        params.put("username", getPreferenceUtil(this).getString(AppConfig.usernameKey));

        JSONObject obj = new JSONObject();
        try {
            obj.put("manufacture", Device.manufacturer);
            obj.put("modelName", Device.modelName);
            obj.put("operatingSystem", AppConfig.platformName + " " + Device.osVersion);
            obj.put("operatingSystemVersion", Device.osVersion);
            obj.put("clientId", AppConfig.clientId);

            obj.put("deviceToken", AppConfig.deviceToken);
            obj.put("deviceType", 4);
            obj.put("accountId", getPreferenceUtil(this).getString(AppConfig.accountIdKey));
            obj.put("accountName", getPreferenceUtil(this).getString(AppConfig.usernameKey));
            obj.put("screenResolution", AppConfig.screenResolution);
            obj.put("gameVersion", AppConfig.clientVersion);
            obj.put("sdkVersion", AppConfig.sdkVersion);
            obj.put("bundle_id", getPackageName());
            obj.put("direct", SdkConfig.direct);

            Common.showLog("objGetGameProfile" + obj.toString());
            final String authorization = "Bearer " + getPreferenceUtil(context).getString(AppConfig.accessTokenParamKey);
            // Unlike the create-order and wap-info requests, this one passes false as the first
            // flag.
            apiClient.request(ActionType.TYPE_ACTION_GET_PACKAGE_GAME, "/sdk/manage/game-packages" + QueryBuilder.build(params), obj, false, true, authorization);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Resends only the oldest queued FINISH_PAY_STORE body and leaves the queue as it is. For
     * example, with "A,,B,," stored, A is sent, and B follows through finishCachedPayment only
     * after A succeeds.
     */
    private void checkPendingOrders() {
        Common.showLog("initCheckOrderNo: " + getPreferenceUtil(activity).getString("PAYMENT_CACHE"));
        String cachedOrderNo = getPreferenceUtil(activity).getString("PAYMENT_CACHE");
        if (cachedOrderNo != null && !cachedOrderNo.equals("") && !cachedOrderNo.equals("null")) {
            String[] arrOrderNo = cachedOrderNo.split(",,");
            List<String> newList = new ArrayList<String>();
            for (int i = 0; i < arrOrderNo.length; i++) {
                newList.add(arrOrderNo[i]);
            }
            hitActivityServer("FINISH_PAY_STORE", newList.get(0), "");
        }
    }


    /**
     * Builds a device and account activity body and sends it to /sdk/app/activity with an empty
     * authorization. START_PAY_STORE sends this body and keeps its JSON text in pendingOrderNo,
     * and FINISH_PAY_STORE sends queuedBody instead. Nothing is sent while apiClient is still
     * null.
     */
    private void hitActivityServer(String action, String queuedBody, String orderNo) {
        try {
            JSONObject trackingModel = new JSONObject();
            // GA ids, client id, device token, ads id and install url are read from preferences
            // here, not from AppConfig as in the other requests.
            trackingModel.put("gaTrackingId", getPreferenceUtil(context).getString("GA_ID"));
            trackingModel.put("gaClientId", getPreferenceUtil(context).getString("GA_CLIENT_ID"));
            trackingModel.put("hitType", "event");
            JSONObject obj = new JSONObject();
            obj.put("activityType", TypeActionHitActivity.TYPE_ACTION_OTHER.getValuesTypeAction());
            // activityTypeExtend carries the upper-cased action name.
            obj.put("activityTypeExtend", action.toUpperCase());
            obj.put("accountName", getPreferenceUtil(this).getString(AppConfig.usernameKey));
            obj.put("accountId", getPreferenceUtil(this).getString(AppConfig.accountIdKey));
            // On START_PAY_STORE orderNo is the create-order response.
            obj.put("orderNo", orderNo);
            obj.put("clientId", getPreferenceUtil(context).getString("CLIENT_ID"));
            obj.put("deviceType", 4);
            obj.put("deviceToken", getPreferenceUtil(context).getString("DeviceToken"));
            obj.put("manufacture", Device.manufacturer);
            obj.put("modelName", Device.modelName);
            obj.put("adsId", getPreferenceUtil(context).getString("AdsID"));
            obj.put("operatingSystem", AppConfig.platformName + " " + Device.osVersion);
            obj.put("operatingSystemVersion", Device.osVersion);
            obj.put("utm", getPreferenceUtil(context).getString("url_install"));
            // JSONObject.put with a null value removes the key, so no agency field is sent.
            obj.put("agency", null);
            obj.put("trackingModel", trackingModel);
            obj.put("screenResolution", AppConfig.screenResolution);
            obj.put("gameVersion", AppConfig.clientVersion);
            obj.put("sdkVersion", AppConfig.sdkVersion);
            obj.put("bundleId", AppConfig.bundleId);
            obj.put("direct", SdkConfig.direct);
            Common.showLog("hitActivityServer:---" + obj);

            // apiClient is created in initViews, so calls made before that send nothing.
            if (apiClient != null) {
                if (action.equals("START_PAY_STORE")) {
                    apiClient.request(ActionType.TYPE_ACTION_PAYMENT_START_STEP, "/sdk/app/activity", obj, true, false, "");
                    // String.valueOf gives the same JSON text that the FINISH branch later parses
                    // back into an object.
                    pendingOrderNo = String.valueOf(obj);
                } else if (action.equals("FINISH_PAY_STORE")) {
                    // The FINISH branch ignores obj built above. It sends the JSON in queuedBody,
                    // with activityTypeExtend overwritten, and a non-JSON queuedBody ends in the
                    // JSONException catch.
                    Common.showLog("initHitActionPayment: " + queuedBody);
                    JSONObject bodyObj = new JSONObject(queuedBody);
                    bodyObj.put("activityTypeExtend", action);
                    apiClient.request(ActionType.TYPE_ACTION_PAYMENT_FINISH_STEP, "/sdk/app/activity", bodyObj, true, false, "");
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Waits for a ready billing client, fetches product details for one product id and type, then
     * opens the Play purchase sheet. Lookup errors show a fixed dialog, and the purchase outcome
     * arrives through onPurchasesUpdated.
     */
    public void launchPurchaseFlow(String skuType, String mappingKeyGoogle) {
        runWhenBillingReady(() -> {
            try {
                final List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(mappingKeyGoogle)
                        .setProductType(skuType).build());

                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList).build();

                billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
                    // Only the first returned ProductDetails is used.
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        if (productDetailsList != null && productDetailsList.size() > 0) {
                            ProductDetails productDetail = productDetailsList.get(0);
                            BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetail)
                                    .build();
                            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                            productDetailsParamsList
                                    .add(productDetailsParams);
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)

                                    .build();
                            // Opens the Play purchase sheet over this activity; nothing else
                            // happens here until onPurchasesUpdated is called.
                            billingClient.launchBillingFlow(this, billingFlowParams);
                        } else {
                            // When no product details match the id, a not-found dialog is shown
                            // and the screen stays open.
                            LanguageManager.showDialog(this, "Không tìm thấy gói nạp", "Purchase Item Not Found");
                        }
                    } else {
                        // A failed details query shows the same fixed busy text in both dialog
                        // arguments.
                        LanguageManager.showDialog(this, "Hệ thống bận. Vui lòng quay lại sau", "Hệ thống bận. Vui lòng quay lại sau");
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Asks the server to create an order for a package key; the reply, TYPE_ACTION_CREATE_ORDER,
     * starts the Play purchase. The access token goes both into the query string and into the
     * Bearer header.
     */
    private void requestCreateOrder(String packageKey) {
        Map<String, String> params = new HashMap<>();
        params.put("username", getPreferenceUtil(context).getString(AppConfig.usernameKey));
        params.put("access_token", getPreferenceUtil(context).getString(AppConfig.accessTokenParamKey));
        params.put("bundle_id", getPackageName());
        params.put("direct", String.valueOf(SdkConfig.direct));


        JSONObject obj = new JSONObject();
        try {
            obj.put("manufacture", Device.manufacturer);
            obj.put("modelName", Device.modelName);
            obj.put("operatingSystem", AppConfig.platformName + " " + Device.osVersion);
            obj.put("operatingSystemVersion", Device.osVersion);
            obj.put("utm", getPreferenceUtil(context).getString("url_install"));
            obj.put("clientId", AppConfig.clientId);
            obj.put("deviceToken", AppConfig.deviceToken);
            obj.put("deviceType", 4);
            // The package key goes into the body as packageId; the query string carries no
            // package.
            obj.put("packageId", packageKey);
            obj.put("clientIp", AppConfig.clientIp);
            obj.put("accountId", getPreferenceUtil(context).getString(AppConfig.accountIdKey));
            obj.put("authenType", getPreferenceUtil(context).getString(AppConfig.authenTypeKey));
            obj.put("adsId", AppConfig.adsId);
            obj.put("accountName", getPreferenceUtil(context).getString(AppConfig.usernameKey));
            obj.put("screenResolution", AppConfig.screenResolution);
            obj.put("gameVersion", AppConfig.clientVersion);
            obj.put("sdkVersion", AppConfig.sdkVersion);
            obj.put("bundleId", getPackageName());
            obj.put("direct", SdkConfig.direct);

            Common.showLog("Create Order Object" + obj);
            final String authorization = "Bearer " + getPreferenceUtil(context).getString(AppConfig.accessTokenParamKey);
            Common.showLog("authorization Order");
            apiClient.request(ActionType.TYPE_ACTION_CREATE_ORDER, "/sdk/transaction/createorderpayment" + QueryBuilder.build(params), obj, true, true, authorization);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }


    }

    /**
     * Starts a new connection and runs onReadyCallback once setup reports OK. A failed setup drops
     * the callback, so the purchase is not launched and no dialog is shown.
     */
    private void connectBilling(Runnable onReadyCallback) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                billingReady = false;
                Log.d("TAG", "onBillingServiceDisconnected: ");
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.d("TAG", "onBillingSetupFinished: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    billingReady = true;
                    // The callback runs from the setup listener, so the product query in
                    // launchPurchaseFlow starts only after the connection is OK.
                    if (onReadyCallback != null) {
                        onReadyCallback.run();
                    }
                }

            }
        });
    }

    /**
     * Builds the confirm-order body from the Play purchase and the account data, saves it locally
     * as a CachedOrder, then sends it; the reply is handled as TYPE_ACTION_CONFIRM_ORDER. Because
     * the local save comes first, a record exists even when the request fails.
     */
    private void confirmOrder(String transactionReceipt, String createOrderResponse, String purchaseTime, String productId, String appPackageName, String transactionId) {
        Map<String, String> params = new HashMap<>();
        params.put("username", getPreferenceUtil(context).getString(AppConfig.usernameKey));
        params.put("access_token", getPreferenceUtil(context).getString(AppConfig.accessTokenParamKey));
        // The product id is kept for SDKManager.savePayment in trackPurchase.
        purchaseProductId = productId;
        JSONObject obj = new JSONObject();
        try {
            obj.put("manufacture", Device.manufacturer);
            obj.put("modelName", Device.modelName);
            obj.put("operatingSystem", AppConfig.platformName + " " + Device.osVersion);
            obj.put("operatingSystemVersion", Device.osVersion);
            obj.put("utm", getPreferenceUtil(context).getString("url_install"));
            obj.put("clientId", AppConfig.clientId);

            obj.put("deviceToken", AppConfig.deviceToken);
            obj.put("deviceType", 4);
            obj.put("fromIp", AppConfig.clientIp);
            obj.put("accountId", getPreferenceUtil(context).getString(AppConfig.accountIdKey));
            obj.put("toAccountName", getPreferenceUtil(context).getString(AppConfig.usernameKey));
            obj.put("authenType", getPreferenceUtil(context).getString(AppConfig.authenTypeKey));
            obj.put("typeIAP", 2);
            obj.put("receiptData", transactionReceipt);
            obj.put("relatedTransactionId", transactionId);
            obj.put("purchaseDate", createOrderResponse);
            obj.put("productId", productId);
            obj.put("packageName", appPackageName);
            obj.put("serverGame", AppConfig.gameServerId);
            obj.put("adsId", AppConfig.adsId);
            // The email comes from the shared SDKManager.userModel, which must already be set.
            obj.put("email", SDKManager.userModel.getEmail());
            obj.put("accountName", getPreferenceUtil(context).getString(AppConfig.usernameKey));
            obj.put("accountId", getPreferenceUtil(context).getString(AppConfig.accountIdKey));
            obj.put("screenResolution", AppConfig.screenResolution);
            obj.put("extendData", AppConfig.extendData);
            obj.put("gameVersion", AppConfig.clientVersion);
            obj.put("sdkVersion", AppConfig.sdkVersion);
            obj.put("uuid", purchaseTime);


            Common.showLog("Confirm Order Object" + obj);
            final String authorization = "Bearer " + getPreferenceUtil(context).getString(AppConfig.accessTokenParamKey);
            Common.showLog("authorization Confirm");

            requestParams = params;
            requestBody = obj;
            Gson gson = new Gson();
            String jsonBody = gson.toJson(requestBody);
            String jsonParams = gson.toJson(requestParams);
            // The serialized body and params are stored before the request goes out.
            saveOrderLocally(jsonBody, jsonParams);
            progressBar.setVisibility(View.GONE);
            // The confirm request carries the same Bearer header as create-order, built from the
            // stored access token.
            apiClient.request(ActionType.TYPE_ACTION_CONFIRM_ORDER, "/sdk/transaction/gamepaymentiap" + QueryBuilder.build(params), obj, true, true, authorization);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Sends purchase events with the confirmed amount, records the payment, notifies any
     * registered success listener, closes the screen and shows the success popup with description.
     */
    private void trackPurchase(int amount) {
        Map<String, Object> eventValues = new HashMap<String, Object>();
        //AppsFlyer
        eventValues.put("af_purchase", 1);
        eventValues.put("af_revenue", amount);
        // selectedPackage supplies the currency, so it must be set; it is set before create-order
        // runs.
        eventValues.put("af_currency", selectedPackage.getCurrency());
        // af_content_id gets productId: the SKU extra in direct mode, or the mappingKeyGoogle in
        // list mode.
        eventValues.put("af_content_id", productId);
        eventValues.put("af_order_id", orderId);
        eventValues.put("af_receipt_id", purchaseToken);
        //Store AppsFlyer sdk event
        SDKManager.hitActivityAppsFlyer(this, "af_purchase", eventValues);
        SDKManager.hitActivityAppsFlyer(this, "cs_purchase_store", eventValues);
        // Records the payment with the Play product id from confirmOrder and the Play order id.
        SDKManager.savePayment(purchaseProductId, orderId);
        progressBar.setVisibility(View.GONE);
        // The success listener is optional; when none is registered it is skipped.
        if (SDKManager.getDidPurchaseSuccessfully() != null) {
            SDKManager.getDidPurchaseSuccessfully().onDidPurchaseSuccessfully();
        }
        // finish() only marks the activity for closing, so the popup call below still runs.
        finish();
        SDKManager.showPopupSuccess(description);
    }

    /**
     * Consumes every non-null purchase so the same one-time product can be bought again; the
     * results are only logged.
     */
    private void consumePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // Consume the purchase
            if (purchase != null) {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        Log.d("TAG", "AllowMultiplePurchases success, responseCode: $responseCode");
                    } else {
                        Log.d("TAG", "Can't allowMultiplePurchases, responseCode: $responseCode");
                    }
                };

                billingClient.consumeAsync(consumeParams, listener);
            }
        }
    }

    /**
     * Runs the action at once when the flag says ready; otherwise it connects again and runs the
     * action from the setup callback. The flag reflects only the last listener event.
     */
    private void runWhenBillingReady(Runnable action) {
        if (billingReady) {
            action.run();
        } else {
            connectBilling(action);
        }
    }


    /**
     * Keeps and shows the packages under inAppPurchase.packages. A missing object or an empty
     * array leaves the list unbound.
     */
    private void handlePackageData(JSONObject obj) {

        Common.showLog("handleData: " + obj.toString());
        if (obj.optJSONObject("inAppPurchase") != null) {
            JSONArray jsonArray = obj.optJSONObject("inAppPurchase").optJSONArray("packages");
            if (jsonArray != null && jsonArray.length() > 0) {
                packagesArray = jsonArray;
                bindPackages(jsonArray);
            }
        }

    }


    /**
     * Turns each package JSON into a GamePackage, then sets up the screen: close button, account
     * name, container visibility and the list adapter. Choosing a package of type 3 switches to
     * the direct path with its mappingKeyGoogle; other types change only the selection.
     */
    private void bindPackages(JSONArray packagesArray) {
        List<GamePackage> listPackage = new ArrayList<>();
        for (int i = 0; i < packagesArray.length(); i++) {
            GamePackage gamePackage = new GamePackage();
            // optJSONObject(i) returns null for an entry that is not an object, so the chained
            // getters need every entry to be an object.
            gamePackage.setName(packagesArray.optJSONObject(i).optString("name"));
            gamePackage.setDescription(packagesArray.optJSONObject(i).optString("description"));
            gamePackage.setPromotionalPercent(packagesArray.optJSONObject(i).optInt("promotionalPercent"));
            gamePackage.setImageUrl(packagesArray.optJSONObject(i).optString("imageUrl"));
            gamePackage.setKey(packagesArray.optJSONObject(i).optString("key"));
            gamePackage.setPriceGold(packagesArray.optJSONObject(i).optInt("priceGold"));
            gamePackage.setPriceVcoin(packagesArray.optJSONObject(i).optInt("priceVcoin"));
            gamePackage.setPriceUsd(packagesArray.optJSONObject(i).optInt("priceUsd"));
            gamePackage.setPriceVnd(packagesArray.optJSONObject(i).optInt("priceVnd"));
            gamePackage.setCurrency(packagesArray.optJSONObject(i).optString("currency"));
            gamePackage.setTotalGold(packagesArray.optJSONObject(i).optInt("totalGold"));
            gamePackage.setMoneyScale(packagesArray.optJSONObject(i).optInt("moneyScale"));
            gamePackage.setMappingKeyGoogle(packagesArray.optJSONObject(i).optString("mappingKeyGoogle"));
            gamePackage.setPackageType(packagesArray.optJSONObject(i).optInt("packageType"));
            gamePackage.setPackagePaymentType(packagesArray.optJSONObject(i).optInt("packagePaymentType"));
            gamePackage.setContent(packagesArray.optJSONObject(i).optString("content"));
            gamePackage.setPromotionalText(packagesArray.optJSONObject(i).optString("promotionalText"));
            listPackage.add(gamePackage);
        }
        //Layout
        contentContainer = this.findViewById(R.id.lout_Container_View);
        // The close button is wired here, which is only reached in list mode once packages have
        // arrived.
        closeButton.setOnClickListener(this);
        accountNameView = this.findViewById(R.id.tv_Content_Account);
        accountNameView.setText(getPreferenceUtil(activity).getString(AppConfig.usernameKey));
        contentContainer.setVisibility(View.VISIBLE);
        packageAdapter = new PackageAdapter(this, R.layout.sdk_row_payment_type, listPackage);
        packageList.setAdapter(packageAdapter);
        packageList.setOnItemClickListener(this);
        packageAdapter.setOnPackageSelected(chosenPackage -> {
            selectedPackage = chosenPackage;
            selectedPackageKey = chosenPackage.getKey();
            // For every type, the selection fields are updated before this check.
            if (selectedPackage.getPackageType() == 3) {
                Common.showLog("only IAP");
                // productId takes the Play mapping key, not the package key, and startPaymentFlow
                // then sends it as package_id to the check request.
                productId = chosenPackage.getMappingKeyGoogle();
                startPaymentFlow();
                packageName = chosenPackage.getName();

            }
        });
    }

    /**
     * Recreates the activity when an acknowledgement returns OK; any other code is ignored.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                Payment.this.recreate();
            }
        }
    };

}
