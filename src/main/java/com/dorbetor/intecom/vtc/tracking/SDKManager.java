/*
 * Boots several analytics, login and messaging SDKs inside the Application and runs a startup
 * tracking chain that ends in install, first-open and open-app events. onCreate stores this
 * instance as the shared context and ApiCallback, starts an advertising-id lookup on a background
 * thread and copies device fields into AppConfig. A host activity then calls initStartSDK, which
 * reads config values, creates the shared ApiClient, the Google client, Facebook, OneSignal and
 * AppsFlyer, and registers a device-token receiver. That broadcast leads through
 * onDeviceTokenReceived, fetchDeferredAppLink, checkUrl and checkInstalledFlag to a first-install
 * request whose reply, via onPostExecuteSuccess or onPostExecuteError, calls onGaReady. Nearly all
 * state is static and shared, so methods that use apiClient, currentActivity or mFirebaseAnalytics
 * need initStartSDK to have run first.
 */
package com.dorbetor.intecom.vtc.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;
import com.dorbetor.intecom.vtc.VTCModel.Conversion;
import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.common.Device;
import com.dorbetor.intecom.vtc.common.UserModel;
import com.dorbetor.intecom.vtc.enums.TypeActionHitActivity;
import com.dorbetor.intecom.vtc.login.Login;
import com.dorbetor.intecom.vtc.payment.Payment;
import com.dorbetor.intecom.vtc.service.RegistrationService;

import security.DeviceChecker;
import security.SignatureChecker;

import app.tasks.AppConfig;
import app.tasks.HttpRequestTask;

import util.Language;
import util.LanguageManager;
import util.SdkConfig;

import callback.ApiCallback;
import model.ActionType;
import network.ApiClient;
import network.QueryBuilder;
import notification.NotificationHelper;

import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the Application and as the ApiCallback for every ApiClient it builds, so all server
 * replies come back to the onCreate instance. Almost all members are static, so host code calls
 * them without an instance.
 */
@SuppressWarnings("deprecation")
public class SDKManager extends MultiDexApplication implements ApiCallback {

    public static final int ALLOW_CHANGE_ACCOUNT = 0;
    /**
     * Language codes that setDefaultLanguage compares against, ignoring case.
     */
    public static final String VI = "vi";
    public static final String ENG = "eng";
    /**
     * Values for setEnviroment, which copies them unchanged into SdkConfig.environment.
     */
    public static final int ENVIRONMENT_PRODUCT = 1;
    public static final int ENVIRONMENT_SANDBOX = 0;
    /**
     * Set only in onCreate. onPostExecuteSuccess reads it for preferences and the conversion
     * report, which works because apiCallback points at that same instance.
     */
    private Context application;
    public static UserModel userModel = new UserModel();
    /**
     * Filled from the "conversion" object in the GA-id reply, in onPostExecuteSuccess.
     */
    public static Conversion conversion = new Conversion();
    /**
     * Assigned in initStartSDK. completeTutorial, levelAchieved and hitActivityAppsFlyer
     * dereference it, so they depend on that call.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Created lazily by getDefaultTracker. The id passed on the first call is the one the tracker
     * keeps.
     */
    private static Tracker defaultTracker;
    /**
     * The activity last passed to initStartSDK. Sign-out, sharing, the popup and several requests
     * use it as their context.
     */
    private static Activity currentActivity;
    private static Context appContext;
    /**
     * Kept so that a repeated initStartSDK can unregister the earlier receiver before registering
     * a new one, leaving only one receiver live.
     */
    private static BroadcastReceiver deviceTokenReceiver;
    /**
     * Starts true. Only a first-install reply of "0" sets it false, so onGaReady sends the GA
     * "installed" event once and then sets it back.
     */
    private static boolean installEventSent = true;
    /**
     * Blocks a second first-install request while one is in flight. checkInstalledFlag clears it,
     * and both the success and the error reply set it true again.
     */
    private static boolean checkInstalled = true;
    private static int retryDelayMs = 500;
    private static ApiClient apiClient;
    /**
     * Built by initHelpers. initContent reads both, so initHelpers has to run before it.
     */
    private static SignatureChecker rootInfo;
    private static DeviceChecker deviceChecker;
    /**
     * Points at the Application instance set in onCreate, and is handed to every ApiClient
     * constructed here.
     */
    private static ApiCallback apiCallback;
    /**
     * Signout calls this callback directly, so the host sets it through setOnSignOutCallBack
     * before signing out.
     */
    public static onSignOutCallBack onSignOutCallBack;

    public static DidPurchaseSuccessfully didPurchaseSuccessfully;

    /**
     * Scratch values written by the Analytics*Event methods and read straight back through the
     * getters. Each call overwrites them.
     */
    private static String category = "";
    private static String action = "";

    public SDKManager() {
    }

    @Override
    public Context getApplicationContext() {
        return super.getApplicationContext();
    }

    /**
     * MultiDex is installed before any other work. The instance then becomes appContext,
     * apiCallback and application, which ties every later ApiClient reply to it.
     */
    @Override
    public void onCreate() {
        MultiDex.install(this);
        super.onCreate();

        OneSignal.initWithContext(this);

        appContext = this;
        apiCallback = this;
        application = this;
        initAdsId(this);
    }

    /**
     * Runs Device.getAdsId on a new thread and stores the result in AppConfig.adsId and the
     * "AdsID" preference. Nothing waits for that thread, so readers such as checkInstalledFlag and
     * the activity payloads see whatever value is present when they run.
     */
    private void initAdsId(final Context context) {

        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AppConfig.adsId = Device.getAdsId(context);
                Common.showLog("ADsID-----" + AppConfig.adsId);
                Common.getPreferenceUtil(context).putString("AdsID", AppConfig.adsId);
            }
        });
        thread.start();
        // Runs on the caller's thread, alongside the advertising-id thread.
        collectDeviceInfo(context);

    }

    /**
     * Requests the tracking configuration for AppConfig.clientId. initStartSDK loads clientId
     * first and calls this as its final step. The reply is parsed under TYPE_ACTION_GET_GA_ID in
     * onPostExecuteSuccess.
     */
    private static void requestGaId() {
        apiClient.request(ActionType.TYPE_ACTION_GET_GA_ID,
                "/sdk/manage/trackingid/" + AppConfig.clientId,
                null,
                false,
                false,
                "");
        Common.showLog("getGAInfo");
    }

    /**
     * Built and connected in initStartSDK. Signout reads it to decide whether to sign out of
     * Google.
     */
    private static GoogleApiClient googleApiClient;

    /**
     * Opens Login for a result, then marks SdkConfig.showRegister as 1.
     */
    public static void Register(Activity context, int requestCode) {
        Intent i = new Intent(context, Login.class);
        context.startActivityForResult(i, requestCode);
        // startActivityForResult returns at once, so this flag is set before Login has produced
        // any result.
        SdkConfig.showRegister = 1;

    }

    /**
     * Same launch as Register, but SdkConfig.showRegister is left untouched.
     */
    public static void SignIn(Activity context, int requestCode) {
        Intent i = new Intent(context, Login.class);
        context.startActivityForResult(i, requestCode);

    }

    /**
     * Returns silently when no live activity is stored. Otherwise it clears the stored access
     * token, auth type and account id, logs out of Facebook and Google, and then notifies the host
     * callback.
     */
    public static void Signout() {
        if (currentActivity == null || currentActivity.isFinishing()) return;

        Common.getPreferenceUtil(currentActivity).remove(AppConfig.accessTokenParamKey);
        Common.getPreferenceUtil(currentActivity).remove(AppConfig.authenTypeKey);
        Common.getPreferenceUtil(currentActivity).remove(AppConfig.accountIdKey);
        // The Facebook SDK is initialised before LoginManager is used, so logout also works when
        // initStartSDK skipped Facebook setup.
        FacebookSdk.sdkInitialize(currentActivity.getApplicationContext());
        LoginManager.getInstance().logOut();

        // logout Google

        if (googleApiClient.isConnected()) {
            signOutGoogle(googleApiClient);
        }

        getOnSignOutCallBack().onSignout();

    }

    /**
     * Sends the server hit first, then a GA event whose campaign comes from AppConfig.installUrl.
     * For example, value 5 travels as the string "5" to the server and as the long 5 to GA.
     */
    public static void AnalyticsAppEvent(final Context context, String category, String action, String label, int value, int activityType) {

        sendActivityHit(context, category, action, label, String.valueOf(value), activityType);

        HitBuilders.EventBuilder evt = new HitBuilders.EventBuilder();
        evt.setCampaignParamsFromUrl(AppConfig.installUrl);
        Tracker defaultTracker = getDefaultTracker(context, AppConfig.gaTrackingId);
        defaultTracker.send(evt
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    /**
     * The server hit always uses TYPE_ACTION_OTHER as its activity type. activityNameExtend is
     * upper-cased into activityTypeExtend, so it must be non-null.
     */
    public static void AnalyticsAppEvent(final Context context, String category, String action, String label, int value, String activityNameExtend) {

        sendActivityHitToServer(null, context, category, action, label, String.valueOf(value), TypeActionHitActivity.TYPE_ACTION_OTHER.getValuesTypeAction(), activityNameExtend);

        HitBuilders.EventBuilder evt = new HitBuilders.EventBuilder();
        evt.setCampaignParamsFromUrl(AppConfig.installUrl);
        Tracker defaultTracker = getDefaultTracker(context, AppConfig.gaTrackingId);
        defaultTracker.send(evt
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    /**
     * Builds the same device payload as sendActivityHitToServer, plus the stored account name and
     * id and empty campaign, medium and source fields, but without activityTypeExtend. A
     * JSONException is only logged, and then no request is sent.
     */
    private static void sendActivityHitWithAccount(final ApiClient client, final Context context, String category,
                                                   String action, String label, String value, int activityType, String activityNameExtend) {
        try {

            JSONObject trackingModel = new JSONObject();
            trackingModel.put("gaTrackingId", Common.getPreferenceUtil(context).getString("GA_ID"));
            trackingModel.put("gaClientId", Common.getPreferenceUtil(context).getString("GA_CLIENT_ID"));
            trackingModel.put("hitType", "event");
            trackingModel.put("category", category);
            trackingModel.put("action", action);
            trackingModel.put("label", label);
            trackingModel.put("value", value);


            JSONObject jsonObj = new JSONObject();
            jsonObj.put("activityType", activityType);
            jsonObj.put("clientId", Common.getPreferenceUtil(context).getString("CLIENT_ID"));
            // The fixed value 4 goes into every device payload built in this class.
            jsonObj.put("deviceType", 4);
            jsonObj.put("deviceToken", Common.getPreferenceUtil(context).getString("DeviceToken"));
            jsonObj.put("manufacture", Device.manufacturer);
            jsonObj.put("modelName", Device.modelName);
            jsonObj.put("adsId", Common.getPreferenceUtil(context).getString("AdsID"));
            jsonObj.put("operatingSystem", AppConfig.platformName + " " + Device.osVersion);
            jsonObj.put("operatingSystemVersion", Device.osVersion);
            jsonObj.put("utm", Common.getPreferenceUtil(context).getString("url_install"));
            jsonObj.put("campaign", "");
            jsonObj.put("medium", "");
            jsonObj.put("source", "");
            // org.json's put with a null value removes the key, so the payload carries no agency
            // field. Likewise, a null label or value leaves those keys out of trackingModel.
            jsonObj.put("agency", null);
            jsonObj.put("trackingModel", trackingModel);
            jsonObj.put("accountName", Common.getPreferenceUtil(context).getString(AppConfig.usernameKey));
            jsonObj.put("accountId", Common.getPreferenceUtil(context).getString(AppConfig.accountIdKey));
            jsonObj.put("screenResolution", AppConfig.screenResolution);
            jsonObj.put("gameVersion", AppConfig.clientVersion);
            jsonObj.put("sdkVersion", AppConfig.sdkVersion);
            jsonObj.put("bundleId", AppConfig.bundleId);
            jsonObj.put("direct", SdkConfig.direct);

            Common.showLog("initHitActionServer:---" + jsonObj);

            // A null client means the shared apiClient set up by initStartSDK is used.
            // AnalyticsStopAppEvent can pass its own client instead.
            if (client == null)
                apiClient.request(ActionType.TYPE_ACTION_ACTIVITY_SERVER, "/sdk/app/activity", jsonObj, true, false, "");
            else
                client.request(ActionType.TYPE_ACTION_ACTIVITY_SERVER, "/sdk/app/activity", jsonObj, true, false, "");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shorthand for a server hit with the shared client and an empty extend name.
     */
    private static void sendActivityHit(final Context context, String category, String action, String label, String value, int activityType) {

        sendActivityHitToServer(null, context, category, action, label, value, activityType, "");

    }

    /**
     * Sends a device-level activity record without account fields. GA ids come from the
     * preferences stored after the GA-id reply and onGaReady, so hits sent earlier carry whatever
     * those preferences hold at that moment.
     */
    private static void sendActivityHitToServer(final ApiClient client, final Context context, String category,
                                                String action, String label, String value, int activityType, String activityNameExtend) {
        try {

            JSONObject trackingModel = new JSONObject();
            trackingModel.put("gaTrackingId", Common.getPreferenceUtil(context).getString("GA_ID"));
            trackingModel.put("gaClientId", Common.getPreferenceUtil(context).getString("GA_CLIENT_ID"));
            trackingModel.put("hitType", "event");
            trackingModel.put("category", category);
            trackingModel.put("action", action);
            trackingModel.put("label", label);
            trackingModel.put("value", value);


            JSONObject jsonObj = new JSONObject();
            jsonObj.put("activityType", activityType);
            jsonObj.put("clientId", Common.getPreferenceUtil(context).getString("CLIENT_ID"));
            jsonObj.put("deviceType", 4);
            jsonObj.put("deviceToken", Common.getPreferenceUtil(context).getString("DeviceToken"));
            jsonObj.put("manufacture", Device.manufacturer);
            jsonObj.put("modelName", Device.modelName);
            jsonObj.put("adsId", Common.getPreferenceUtil(context).getString("AdsID"));
            jsonObj.put("operatingSystem", AppConfig.platformName + " " + Device.osVersion);
            jsonObj.put("operatingSystemVersion", Device.osVersion);
            jsonObj.put("utm", Common.getPreferenceUtil(context).getString("url_install"));
            jsonObj.put("agency", null);
            jsonObj.put("trackingModel", trackingModel);
            jsonObj.put("screenResolution", AppConfig.screenResolution);
            jsonObj.put("gameVersion", AppConfig.clientVersion);
            jsonObj.put("sdkVersion", AppConfig.sdkVersion);
            // For example, "levelUp" becomes "LEVELUP". A null argument would throw here, so
            // callers pass "" when there is no extend name.
            jsonObj.put("activityTypeExtend", activityNameExtend.toUpperCase());
            jsonObj.put("bundleId", AppConfig.bundleId);
            jsonObj.put("direct", SdkConfig.direct);

            Common.showLog("initHitActionServer:---" + jsonObj);

            if (client == null)
                apiClient.request(ActionType.TYPE_ACTION_ACTIVITY_SERVER, "/sdk/app/activity", jsonObj, true, false, "");

            else
                client.request(ActionType.TYPE_ACTION_ACTIVITY_SERVER, "/sdk/app/activity", jsonObj, true, false, "");

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Plain accessors for the shared scratch category and action fields.
     */
    private static void setCategory(String category) {
        SDKManager.category = category;
    }

    private static String getCategory() {
        return SDKManager.category;
    }

    private static void setAction(String action) {
        SDKManager.action = action;
    }

    private static String getAction() {
        return SDKManager.action;
    }

    /**
     * Sends to GA only, with no server hit. It uses the application context stored in onCreate
     * instead of taking a context parameter.
     */
    public static void AnalyticsLoginEvent(String label, String campaign) {

        setCategory("authen");
        setAction("Login");

        final Context context = appContext;

        HitBuilders.EventBuilder evt = new HitBuilders.EventBuilder();
        evt.setCampaignParamsFromUrl(campaign);
        Tracker defaultTracker = getDefaultTracker(context, AppConfig.gaTrackingId);
        defaultTracker.send(evt
                .setCategory(getCategory())
                .setAction(getAction())
                .setLabel(label)
                .build());

    }

    /**
     * Sends to GA only. Category and action are fixed to "authen" and "Register", and the campaign
     * comes from the argument, not AppConfig.installUrl.
     */
    public static void AnalyticsRegisterEvent(Context context, String label, String campaign) {

        setCategory("authen");
        setAction("Register");

        HitBuilders.EventBuilder evt = new HitBuilders.EventBuilder();
        evt.setCampaignParamsFromUrl(campaign);
        Tracker defaultTracker = getDefaultTracker(context, AppConfig.gaTrackingId);
        defaultTracker.send(evt
                .setCategory(getCategory())
                .setAction(getAction())
                .setLabel(label)
                .build());

    }

    /**
     * value must be a decimal integer string. For example, "20000" becomes 20000L, while a
     * non-numeric value throws NumberFormatException, and then the server hit after it never runs.
     * The server hit uses fixed category and action with activity type 6, ignoring the action
     * argument.
     */
    public static void AnalyticsPaymentEvent(Context context, String action, String label, String value, String campaign, String activityNameExtend) {

        setCategory("payment");

        HitBuilders.EventBuilder evt = new HitBuilders.EventBuilder();
        evt.setCampaignParamsFromUrl(campaign);

        Tracker defaultTracker = getDefaultTracker(context, AppConfig.gaTrackingId);
        defaultTracker.send(evt
                .setCategory(getCategory())
                .setAction(action)
                .setLabel(label)
                .setValue(Long.parseLong(value))
                .build());

        sendActivityHitWithAccount(null, context, "topupVcoin", "vtcPay", label, value, 6, activityNameExtend);

    }

    /**
     * GA receives a "closeApp" event. The server hit passes null label and value, so both keys are
     * dropped from trackingModel.
     */
    public static void AnalyticsStopAppEvent(final ApiClient client, Context context, String campaign) {

        HitBuilders.EventBuilder evt = new HitBuilders.EventBuilder();
        evt.setCampaignParamsFromUrl(campaign);
        Tracker defaultTracker = getDefaultTracker(context, AppConfig.gaTrackingId);
        defaultTracker.send(evt
                .setCategory("inappEvent")
                .setAction("closeApp")
                .setLabel("closeApp")
                .build());

        sendActivityHitToServer(client, context, "inappEvent", "closeApp", null, null, SdkConfig.closeAppType, "");

    }

    /**
     * Wraps the current default uncaught-exception handler in a GA ExceptionReporter and installs
     * the wrapper. onGaReady calls this method at the end of its chain.
     */
    public static void AnalyticsUncaughtExceptionsEvent() {
        Context context = appContext;

        ExceptionReporter myHandler = new ExceptionReporter(getDefaultTracker(context, AppConfig.gaTrackingId),
                Thread.getDefaultUncaughtExceptionHandler(), appContext);
        myHandler.setExceptionParser(new StandardExceptionParser(context, null) {
            @Override
            public String getDescription(String threadName, Throwable t) {
                // For example, a crash on thread "main" gives "{main} " followed by the stack
                // trace. While building this text, the parser also sends a server crash hit.
                String description = "{" + threadName + "} " + android.util.Log.getStackTraceString(t);
                Common.showLog("Crash Game");
                sendActivityHit(context, "inappEvent", "crash", description, null, SdkConfig.crashType);
                return "{" + threadName + "} " + android.util.Log.getStackTraceString(t);
            }
        });
        Thread.setDefaultUncaughtExceptionHandler(myHandler);
    }

    // The tracker is created once and reused for all later calls.
    synchronized public static Tracker getDefaultTracker(Context context, String gaID) {
        // synchronized, so concurrent first calls still create a single tracker. After the first
        // call the gaID argument is ignored, even if AppConfig.gaTrackingId has changed since.
        if (defaultTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            defaultTracker = analytics.newTracker(gaID);
            defaultTracker.enableExceptionReporting(true);
            defaultTracker.enableAdvertisingIdCollection(true);
            defaultTracker.enableAutoActivityTracking(true);
        }

        return defaultTracker;
    }


    // start sdk
    public static void initStartSDK(Activity activity) {

        // Order matters in this method. apiClient must exist before requests, clientId must be
        // loaded before requestGaId at the end, and initHelpers must run before initContent.
        currentActivity = activity;
//-----------------------Firebase----------------------------------------------------
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

//-----------------------OneSignal----------------------------------------------------

        String oneSignalAppID = Common.getConfigValue(currentActivity, AppConfig.oneSignalAppIdKey);

        // OneSignal's app id is set only when the config provides one. initWithContext already ran
        // in onCreate.
        if (oneSignalAppID != null) {
            OneSignal.setAppId(oneSignalAppID);
        }

        startServices(activity);

        // Resolves asynchronously. AppConfig.firebaseId stays unset until the task completes.
        fetchFirebaseId();

        // Created only once, so later calls keep the client built with the first activity.
        if (apiClient == null) {
            apiClient = new ApiClient(currentActivity, apiCallback);
        }

        // Permission checks run only when the notification config value is exactly "all".
        if ("all".equals(Common.getConfigValue(currentActivity, AppConfig.notificationKey))) {
            Common.checkPerms(currentActivity);
        }

        AppConfig.bundleId = currentActivity.getPackageName();
        // Reset here, then filled later from the url_install preference, a deferred app link, or
        // both staying empty.
        AppConfig.installUrl = "";

        // Direct-download builds set the direct flags, override sdkVersion and store the UTM value
        // as url_install. A non-empty url_install then sends onDeviceTokenReceived past the
        // deferred-link fetch.
        if (Common.getConfigValue(currentActivity, AppConfig.directDownloadKey) != null &&
                Common.getConfigValue(currentActivity, AppConfig.directDownloadKey).equals("yes")) {
            SdkConfig.direct = 1;
            AppConfig.sdkVersion = "2.1.2";
            SdkConfig.directEnabled = 1;
            if (Common.getConfigValue(currentActivity, AppConfig.utmKey) != null) {
                AppConfig.utmDirect = Common.getConfigValue(currentActivity, AppConfig.utmKey);
            }

            Common.showLog("UTM_DIRECT: " + AppConfig.utmDirect);
            Common.getPreferenceUtil(appContext).putString("url_install", AppConfig.utmDirect);
        }
        // requestGaId and the first-install query both read clientId.
        AppConfig.clientId = Common.getConfigValue(currentActivity, AppConfig.clientIdKey);
        AppConfig.clientSecret = Common.getConfigValue(currentActivity, AppConfig.clientSecretKeyName);

        Common.showLog("CLIENT_ID: " + AppConfig.clientId);
        // Only null or "***" is logged, never the secret itself.
        Common.showLog("CLIENT_SECRET: " + (AppConfig.clientSecret == null ? null : "***"));

        Common.getPreferenceUtil(appContext).putString("CLIENT_ID",
                Common.getConfigValue(currentActivity, AppConfig.clientIdKey));

        // init helper SDK.

        NotificationHelper.init(currentActivity);

        // The result is sent as screenResolution in every activity payload.
        AppConfig.screenResolution = Common.initGetScreenResolution(currentActivity);

        Common.showLog("SCREEN_RESOLUTION: " + AppConfig.screenResolution);

//------------------------Google Config-------------------------------------

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.

        googleApiClient = new GoogleApiClient.Builder(currentActivity)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(Plus.API)
                .build();

        // Optional sign-in mode connects the client without forcing the user through a sign-in
        // flow.
        googleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);

        // android-security

        initHelpers();

        // Any exception from the signature or root checks is only logged, leaving the related
        // AppConfig fields as they were.
        initContent();


//--------------------------------GCM-------------------------------------------

        if (Common.getConfigValue(currentActivity, AppConfig.gcmIdKey) != null &&
                Common.getConfigValue(currentActivity, AppConfig.gcmIdKey).equals("") == false) {


            // Facebook and Google ids are loaded only inside this branch. Without a GCM id, the
            // Facebook checks further down log both values as missing.
            AppConfig.googleClientSecret = Common.getConfigValue(currentActivity, AppConfig.googleClientSecretKey);

            AppConfig.facebookAppId = Common.getConfigValue(currentActivity, AppConfig.facebookAppIdKey);

            AppConfig.facebookClientToken = Common.getConfigValue(currentActivity, AppConfig.facebookClientTokenKey);


            AppConfig.googleClientId = Common.getConfigValue(currentActivity, AppConfig.googleClientIdKey);

            AppConfig.gcmId = Common.getConfigValue(currentActivity, AppConfig.gcmIdKey);

            FacebookSdk.setApplicationId(AppConfig.facebookAppId);
            FacebookSdk.setClientToken(AppConfig.facebookClientToken);
            FacebookSdk.sdkInitialize(activity);

            // The receiver below reacts to the "intecom.vtc.sdk.devicetoken" broadcast, and that
            // broadcast is what continues the install-tracking chain.
            startRegistrationService(appContext);

            IntentFilter deviceTokenFilter = new IntentFilter("intecom.vtc.sdk.devicetoken");
            // Unregisters the receiver from an earlier initStartSDK so that only one receiver
            // stays registered.
            if (deviceTokenReceiver != null) {
                appContext.unregisterReceiver(deviceTokenReceiver);
            }
            deviceTokenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Common.showLog("==============Callback Device Token==================");
                    onDeviceTokenReceived();
                    // When the current activity was opened with notification extras carrying an
                    // account name, the click is reported to NotificationHelper along with the
                    // other extras.
                    if (currentActivity != null &&
                            currentActivity.getIntent().getStringExtra(AppConfig.notiAccountNameKey) != null) {
                        String accountName = currentActivity.getIntent().getStringExtra(AppConfig.notiAccountNameKey);
                        String message = currentActivity.getIntent().getStringExtra(AppConfig.notiMessageKey);
                        String time = currentActivity.getIntent().getStringExtra(AppConfig.notiTimeKey);
                        String notificationId = currentActivity.getIntent().getStringExtra(AppConfig.notiIdKey);
                        String clientId = currentActivity.getIntent().getStringExtra(AppConfig.notiClientIdKey);
                        NotificationHelper.trackNotification(currentActivity, AppConfig.clickedStatus, clientId, message, accountName, time, notificationId);
                    }
                }
            };

            // From Android 13 on, the flagged overload keeps the receiver closed to broadcasts
            // from other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(deviceTokenReceiver, deviceTokenFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(deviceTokenReceiver, deviceTokenFilter);
            }
        } else {
            Log.d("initStartSDK:", "Error: AppConfig is null.");
        }
//        --------------Set configs for appsFlyer----------------------
        if (Common.getConfigValue(currentActivity, AppConfig.appsFlyerDevKey) != null && !Common.getConfigValue(currentActivity, AppConfig.appsFlyerDevKey).equals("")
        ) {
            // AppsFlyer is started only when a non-empty dev key is configured.
            Common.showLog("DEV KEY: " + Common.getConfigValue(currentActivity, AppConfig.appsFlyerDevKey));
            AppConfig.afDevKey = Common.getConfigValue(currentActivity, AppConfig.appsFlyerDevKey);

            initAppsFlyer(currentActivity);
        } else {
            Common.showLog("DEV KEY is null or empty");
        }

//-----------------------CHECK CONFIG FACEBOOK------------------------

        if (AppConfig.facebookAppId == null || AppConfig.facebookAppId.isEmpty()) {
            // These checks only log. The start sequence carries on either way.
            Log.d("initStartSDK: ", "Error: FacebookAppID is null.");
        }
        if (AppConfig.facebookClientToken == null || AppConfig.facebookClientToken.isEmpty()) {
            Log.d("initStartSDK: ", "Error: FacebookClientToken is null.");
        }

//-----------------------CALL INIT SDK VTC------------------------

        requestGaId();
    }

    /**
     * Activates Facebook app events, then picks a path. With no stored url_install it fetches a
     * deferred app link first. Otherwise it reuses the stored value and goes straight to
     * checkInstalledFlag.
     */
    private static void onDeviceTokenReceived() {

        FacebookSdk.sdkInitialize(getmContext());
        // The cast holds because onCreate sets appContext to this Application.
        AppEventsLogger.activateApp((Application) appContext, AppConfig.facebookAppId);

        if (Common.getPreferenceUtil(appContext).getString("url_install").isEmpty()) {
            Common.showLog("initStartSDK: FACEBOOK_APP_ID" + AppConfig.facebookAppId);

            fetchDeferredAppLink(appContext);

        } else {
            Common.showLog("PreferenceUtil.URL_INSTALL is not Empty");
            AppConfig.installUrl = Common.getPreferenceUtil(appContext).getString("url_install");
            checkInstalledFlag();
        }
    }

    /**
     * Reads the package signature and version and the root status into AppConfig, which
     * pushContent later sends.
     */
    public static void initContent() {
        try {
            AppConfig.signature = rootInfo.getSignature(currentActivity.getPackageName(), true);
            AppConfig.packageVersion = rootInfo.getVersion(currentActivity.getPackageName());
            rootInfo.check();

            AppConfig.rootStatus = deviceChecker.isRooted() ? "Yes" : "No";

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void initHelpers() {
        rootInfo = new SignatureChecker(currentActivity);
        deviceChecker = new DeviceChecker();
    }

    /**
     * Final step of the startup chain. It is reached from checkInstalledFlag when the install flag
     * is cached, or from either reply to the first-install request. It stores the GA client id,
     * tracks first open, the one-time install event and open app, and installs crash reporting.
     */
    private static void onGaReady() {

        AppConfig.gaClientId = getDefaultTracker(appContext, AppConfig.gaTrackingId).get("&cid");
        Common.getPreferenceUtil(appContext).putString("GA_CLIENT_ID", AppConfig.gaClientId);
        // checkFirstOpen is an instance method, so a throwaway instance is created. It only uses
        // the context passed in.
        new SDKManager().checkFirstOpen(appContext);

        if (!installEventSent) {
            trackInstalled(appContext, AppConfig.installUrl);
            installEventSent = true;
        }
        trackOpenApp(currentActivity, AppConfig.installUrl);
        AnalyticsUncaughtExceptionsEvent();

    }

    /**
     * Clears the Facebook-login flag and stored password before opening Login, so the previous
     * account is not reused automatically.
     */
    public static void changeAccount(Activity context, int requestCode) {

        Common.getPreferenceUtil(context).remove(AppConfig.loginViaFbKey);
        Common.getPreferenceUtil(context).remove(AppConfig.passwordKey);

        Intent i = new Intent(context, Login.class);
        context.startActivityForResult(i, requestCode);

    }

    /**
     * Reads the token through currentActivity, not the context argument. Login opens only when a
     * non-empty token is stored. Otherwise nothing happens.
     */
    public static void checkAutoLogin(Activity context, int requestCode) {

        String accessToken = Common.getPreferenceUtil(currentActivity).getString(AppConfig.accessTokenParamKey);
        if (!accessToken.isEmpty()) {

            Intent i = new Intent(context, Login.class);
            context.startActivityForResult(i, requestCode);

        }
    }


    public static Activity getmContext() {
        return currentActivity;
    }

    /**
     * The result callback only logs. The status is not checked.
     */
    private static void signOutGoogle(final GoogleApiClient googleApiClient) {
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        Common.showLog("GooglesignOut:");
                    }
                });
    }

    /**
     * Passes ANDROID_ID to AppsFlyer, or turns off its collection when the value is empty. Then it
     * initialises and starts AppsFlyer with a listener that only logs attribution data.
     */
    private static void initAppsFlyer(Activity activity) {
        String androidId = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        Common.showLog("Android ID: " + androidId);
        if (!androidId.equals(""))
            AppsFlyerLib.getInstance().setAndroidIdData(androidId);
        else
            AppsFlyerLib.getInstance().setCollectAndroidID(false);

        // AppsFlyer-----------------init appsflyer-------------------------
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
                }

            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage);
            }

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);

            }


        };

        AppsFlyerLib.getInstance().init(AppConfig.afDevKey, conversionListener, activity.getApplicationContext());
        AppsFlyerLib.getInstance().start(activity.getApplicationContext());
        AppsFlyerLib.getInstance().setDebugLog(true);
    }

    /**
     * Sends an "openApp" event to GA and as a server hit. It runs on every pass through onGaReady.
     */
    private static void trackOpenApp(Context context, String campaign) {
        Common.showLog("Open App");

        getDefaultTracker(context, AppConfig.gaTrackingId)
                .send(new HitBuilders.EventBuilder()
                        .setCampaignParamsFromUrl(campaign)
                        .setCategory("inappEvent")
                        .setAction("openApp")
                        .build());

        sendActivityHit(context, "inappEvent", "openApp", null, null, SdkConfig.openAppType);
    }

    /**
     * GA only. The matching server hit is sent from onPostExecuteSuccess before onGaReady calls
     * this.
     */
    private static void trackInstalled(Context context, String campaign) {
        getDefaultTracker(context, AppConfig.gaTrackingId)
                .send(new HitBuilders.EventBuilder()
                        .setCampaignParamsFromUrl(campaign)
                        .setCategory("inappEvent")
                        .setAction("installed")
                        .build());
    }

    /**
     * With INSTALLED_FLAG cached, it goes straight to onGaReady. Otherwise it sends a single
     * first-install query with ads id, client id, bundle id and direct flag. While that query is
     * in flight, checkInstalled is false and repeat calls do nothing.
     */
    private static void checkInstalledFlag() {
        final String installedFlag = Common.getPreferenceUtil(appContext).getString("INSTALLED_FLAG");

        if (installedFlag.equals("")) {
            if (checkInstalled) {
                checkInstalled = false;
                Common.showLog("initCheckInstalled");
                Map<String, String> parameters = new HashMap<>();
                parameters.put("ads_id", AppConfig.adsId);
                parameters.put("client_id", AppConfig.clientId);
                parameters.put("bundle_id", AppConfig.bundleId);
                parameters.put("direct", String.valueOf(SdkConfig.direct));

                apiClient.request(ActionType.TYPE_ACTION_GET_IS_INSTALLED,
                        "/sdk/app/firstinstall" + QueryBuilder.build(parameters),
                        null,
                        false,
                        false,
                        "");
            }
        } else {
            Common.showLog("CACHE_INSTALLED_FLAG: " + Common.getPreferenceUtil(appContext).getString("INSTALLED_FLAG"));
            onGaReady();
        }
    }

    /**
     * Started before the device-token receiver is registered.
     */
    private static void startRegistrationService(Context context) {
        Intent intent = new Intent(context, RegistrationService.class);
        context.startService(intent);
    }

    private static void startServices(Activity activity) {
        Intent intent = new Intent(activity, Services.class);
        activity.startService(intent);
    }

    /**
     * A GA-id failure is ignored. A failed first-install check still continues to onGaReady, but
     * stores no flag, so the next launch queries again.
     */
    @Override
    public void onPostExecuteError(ActionType actionType, String statusCode, String responseBody, String requestBody, String method) {
        switch (actionType) {
            case TYPE_ACTION_GET_GA_ID:
                break;
            case TYPE_ACTION_GET_IS_INSTALLED:
                checkInstalled = true;
                onGaReady();
                break;
        }
    }

    /**
     * Only the GA-id, first-install and activity replies are handled. Other action types fall
     * through with no effect.
     */
    @Override
    public void onPostExecuteSuccess(ActionType actionType, String response, String request) {
        switch (actionType) {
            case TYPE_ACTION_GET_GA_ID:
                try {
                    JSONObject objResponse = new JSONObject(response);
                    AppConfig.gaTrackingId = objResponse.optString("gaTrackingId");
                    SdkConfig.showGoogleButton = objResponse.optInt("showGoogleButton");
                    SdkConfig.showFacebookButton = objResponse.optInt("showFacebookButton");
                    SdkConfig.sitekeyRecaptcha = objResponse.optString("sitekeyRecapchaAndroid");

                    Common.getPreferenceUtil(application).putString("GA_ID", objResponse.optString("gaTrackingId"));
                    Common.showLog("Google Analytics ID:" + AppConfig.gaTrackingId);
                    Common.showLog("Google Site Key:" + SdkConfig.sitekeyRecaptcha);

                    /*Conversion*/
                    JSONObject objConversion = new JSONObject(objResponse.optString("conversion"));
                    AdWordsConversionReporter.reportWithConversionId(application,
                            objConversion.optString("conversionId"),
                            objConversion.optString("label"),
                            objConversion.optString("value"),
                            false);

                    conversion.setConversionId(objConversion.optString("conversionId"));
                    conversion.setConversionLabel(objConversion.optString("label"));
                    conversion.setConversionValue(objConversion.optString("value"));
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
                break;

            // The flag is stored before the body is checked, so later launches skip the query. A
            // body of exactly "0" is treated as a new install: a server "installed" hit is sent,
            // and installEventSent=false makes onGaReady send the GA event.
            case TYPE_ACTION_GET_IS_INSTALLED:
                checkInstalled = true;
                Common.getPreferenceUtil(this).putString("INSTALLED_FLAG", "true");

                if (response.equals("0")) {
                    installEventSent = false;
                    sendActivityHit(appContext, "inappEvent", "installed", null, null, SdkConfig.installedType);
                    onGaReady();
                }else {
                    onGaReady();
                }

                break;
            case TYPE_ACTION_ACTIVITY_SERVER:
                Common.showLog("TYPE_ACTION_ACTIVITY_SERVER:" + request);
                break;
        }
    }

    // open Shop
    public static void openShop(Activity context, String sku, int requestCode) {
        // Passes the SKU to Payment as the "SKU" extra. The result returns to the caller's
        // onActivityResult under requestCode.
        Intent i = new Intent(context, Payment.class);
        i.putExtra("SKU", sku);
        context.startActivityForResult(i, requestCode);
    }

    /**
     * Same launch as openShop, without the SKU extra.
     */
    public static void openShopNonSecure(Activity context, int requestCode) {
        Intent i = new Intent(context, Payment.class);
        context.startActivityForResult(i,requestCode);
    }

    public static void closeShop() {

    }

    /**
     * When no link data or no target address comes back, or the fetch throws, checkUrl still runs
     * with the current install URL so that the install check goes on.
     */
    private static void fetchDeferredAppLink(final Context context) {
        Common.showLog("FacebookUrlReceiver");

        try {
            AppLinkData.fetchDeferredAppLinkData(context.getApplicationContext(), AppConfig.facebookAppId,
                    new AppLinkData.CompletionHandler() {
                        @Override
                        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {

                            // A target URI found in the deferred link replaces
                            // AppConfig.installUrl, which checkUrl then normalises and stores.
                            if (appLinkData != null) {
                                Uri url = appLinkData.getTargetUri();
                                if (url != null) {
                                    Common.showLog("FacebookUrlReceiver: " + url.toString());

                                    AppConfig.installUrl = url.toString();
                                }
                            }
                            checkUrl();
                        }

                    }
            );
        } catch (Exception e) {
            checkUrl();
            e.printStackTrace();
        }
    }

    private static void checkUrl() {
        Common.showLog("initCheckURL");
        try {
            String outputStr = URLDecoder.decode(AppConfig.installUrl, "UTF-8");
            if (AppConfig.installUrl.equals(outputStr)) {
                AppConfig.installUrl = URLEncoder.encode(AppConfig.installUrl, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Saving url_install means later launches take the stored-URL path in
        // onDeviceTokenReceived.
        Common.getPreferenceUtil(appContext).putString("url_install", AppConfig.installUrl);

        checkInstalledFlag();
    }

    /**
     * Same as the five-argument form with amount 0.
     */
    public static void hitActivity(TypeActionHitActivity typeActionHitActivity, String accountName, int accountId, String activityNameExtend) {

        hitActivity(typeActionHitActivity, accountName, accountId, activityNameExtend, 0);

    }

    /**
     * Unlike the other hits, this takes account name and id from the caller and sends no category
     * or action in trackingModel. When apiClient is missing, it builds one from currentActivity.
     */
    public static void hitActivity(TypeActionHitActivity typeActionHitActivity, String accountName, int accountId, String activityNameExtend, int amount) {

        try {

            JSONObject trackingModel = new JSONObject();
            trackingModel.put("gaTrackingId", Common.getPreferenceUtil(appContext).getString("GA_ID"));
            trackingModel.put("gaClientId", Common.getPreferenceUtil(appContext).getString("GA_CLIENT_ID"));
            trackingModel.put("hitType", "event");

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("activityType", typeActionHitActivity.getValuesTypeAction());
            jsonObj.put("activityTypeExtend", activityNameExtend.toUpperCase());
            jsonObj.put("amount", amount);
            jsonObj.put("accountName", accountName);
            jsonObj.put("accountId", accountId);
            jsonObj.put("clientId", Common.getPreferenceUtil(appContext).getString("CLIENT_ID"));
            jsonObj.put("deviceType", 4);
            jsonObj.put("deviceToken", Common.getPreferenceUtil(appContext).getString("DeviceToken"));
            jsonObj.put("manufacture", Device.manufacturer);
            jsonObj.put("modelName", Device.modelName);
            jsonObj.put("adsId", Common.getPreferenceUtil(appContext).getString("AdsID"));
            jsonObj.put("operatingSystem", AppConfig.platformName + " " + Device.osVersion);
            jsonObj.put("operatingSystemVersion", Device.osVersion);
            jsonObj.put("utm", Common.getPreferenceUtil(appContext).getString("url_install"));
            jsonObj.put("agency", null);
            jsonObj.put("trackingModel", trackingModel);
            jsonObj.put("screenResolution", AppConfig.screenResolution);
            jsonObj.put("gameVersion", AppConfig.clientVersion);
            jsonObj.put("sdkVersion", AppConfig.sdkVersion);
            jsonObj.put("bundleId", AppConfig.bundleId);
            jsonObj.put("direct", SdkConfig.direct);

            Common.showLog("hitActivityServer:---" + jsonObj);

            if (apiClient != null) {
                apiClient.request(ActionType.TYPE_ACTION_ACTIVITY_SERVER, "/sdk/app/activity", jsonObj, true, false, "");
            } else {
                apiClient = new ApiClient(currentActivity, apiCallback);
                apiClient.request(ActionType.TYPE_ACTION_ACTIVITY_SERVER, "/sdk/app/activity", jsonObj, true, false, "");
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Sends "firstOpen" to GA and as a server hit. checkFirstOpen makes sure this happens only
     * once per install.
     */
    private static void trackFirstOpen(Context context, String campaign) {
        getDefaultTracker(context, AppConfig.gaTrackingId)
                .send(new HitBuilders.EventBuilder()
                        .setCampaignParamsFromUrl(campaign)
                        .setCategory("inappEvent")
                        .setAction("firstOpen")
                        .build());
        sendActivityHit(context, "inappEvent", "firstOpen", null, null, SdkConfig.firstOpenType);
    }

    /**
     * Completes asynchronously. savePayment and pushFirebaseId read AppConfig.firebaseId at call
     * time, whether or not this has finished.
     */
    private static void fetchFirebaseId() {
        FirebaseAnalytics.getInstance(appContext)
                .getAppInstanceId()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(HttpRequestTask.logTag, "Fetching FCM registration token failed", task.getException());
                        return;
                    }
                    Log.wtf(HttpRequestTask.logTag, "VTCString.FIREBASE_ID " + task.getResult());

                    AppConfig.firebaseId = task.getResult();
                });
    }

    /**
     * The "check_first_open" preference acts as the marker. Once it is written, later runs only
     * log.
     */
    private void checkFirstOpen(final Context context) {
        String keyCheckFirstOpen = "check_first_open";
        String resultCheckFirstOpen = Common.getPreferenceUtil(context).getString(keyCheckFirstOpen);

        if (resultCheckFirstOpen.isEmpty()) {
            trackFirstOpen(context, AppConfig.installUrl);
            Common.getPreferenceUtil(context).putString(keyCheckFirstOpen, "isFirstOpen");
            Common.showLog("Applicaton is first open");
        } else {
            Common.showLog("Applicaton is not first open");
        }
    }

    /*
     * Collects device identifiers.
     * */

    private static void collectDeviceInfo(Context context) {

        // Copies device fields into AppConfig. When reading the IP address throws SocketException,
        // clientIp keeps its previous value.
        AppConfig.manufacturer = Device.manufacturer;
        AppConfig.modelName = Device.modelName;
        AppConfig.osVersion = Device.osVersion;
        try {
            AppConfig.clientIp = Device.getIpAddress(context);
        } catch (SocketException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Stored without validation. ALLOW_CHANGE_ACCOUNT is one of the values a host can pass.
     */
    public static void setAllowChangeAccount(int allowChangeAccount) {
        SdkConfig.allowChangeAccount = allowChangeAccount;
    }

    public static void setEnviroment(int environment) {
        SdkConfig.environment = environment;

    }

    /**
     * hitActivityAppsFlyer already sends this event to AppsFlyer and Firebase. A second bundle is
     * then logged to Firebase under the same name. Values go through String.valueOf, so 3 becomes
     * "3" and null becomes "null".
     */
    public static void completeTutorial(Context context, Map<String, Object> eventParameters) {
        hitActivityAppsFlyer(context, "af_tutorial_completion", eventParameters);

        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : eventParameters.entrySet()) {
            bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        mFirebaseAnalytics.logEvent("af_tutorial_completion", bundle);
    }

    public static void levelAchieved(Context context, Map<String, Object> eventParameters) {
        hitActivityAppsFlyer(context, "af_level_achieved", eventParameters);

        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : eventParameters.entrySet()) {
            bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        mFirebaseAnalytics.logEvent("af_level_achieved", bundle);
    }

    /**
     * Sends the raw map to AppsFlyer and a string-only copy to Firebase. This needs
     * mFirebaseAnalytics from initStartSDK.
     */
    public static void hitActivityAppsFlyer(Context context, String eventName, Map<String, Object> eventParameters) {
        Bundle bundle = new Bundle();
        AppsFlyerLib.getInstance().logEvent(context, eventName, eventParameters);

        for (Map.Entry<String, Object> entry : eventParameters.entrySet()) {
            bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Logs and returns when the SDK was not started. When the photo share dialog cannot be shown,
     * a toast is displayed instead.
     */
    public static void shareFacebook(final Bitmap bitmap) {

        if (currentActivity == null) {
            Log.e("sdkvtc", "please init sdk");
            return;
        }

        CallbackManager callbackManager = CallbackManager.Factory.create();
        final ShareDialog shareDialog = new ShareDialog(currentActivity);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("FacebookException", "-------------- " + error.toString());
            }
        });

        if (ShareDialog.canShow(SharePhotoContent.class)) {
            SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).setUserGenerated(true).build();
            SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
            shareDialog.show(currentActivity, content);
        } else {
            Toast.makeText(currentActivity, currentActivity.getString(com.dorbetor.intecom.vtc.vtclogin.R.string.dont_installed_facebook), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shares a link through the share dialog with no result callback. Without a usable dialog it
     * shows the same toast as the photo share.
     */
    public static void shareFacebook(final String url) {

        if (currentActivity == null) {
            Log.e("sdkvtc", "please init sdk");
            return;
        }
        Common.showLog("Share FB: " + url);
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .build();

        final ShareDialog shareDialog = new ShareDialog(currentActivity);

        if (ShareDialog.canShow(ShareLinkContent.class)) {
            Common.showLog("Share FB Start");
            shareDialog.show(currentActivity, content);
        } else {
            Toast.makeText(currentActivity, currentActivity.getString(com.dorbetor.intecom.vtc.vtclogin.R.string.dont_installed_facebook), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inflates the notification layout as a focusable full-screen popup. Both buttons only dismiss
     * it. coinTopped is shown exactly as given, and currentActivity must be set.
     */
    public static void showPopupSuccess(String coinTopped) {

        final LinearLayout rootView = new LinearLayout(currentActivity);

        LayoutInflater inflater = (LayoutInflater) currentActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customView = inflater.inflate(com.dorbetor.intecom.vtc.vtclogin.R.layout.sdk_dl_notification, null);
        final PopupWindow popupWindow = new PopupWindow(customView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);

        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        Button btnExit = customView.findViewById(com.dorbetor.intecom.vtc.vtclogin.R.id.btn_Exit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                popupWindow.dismiss();
            }
        });

        Button btnOk = customView.findViewById(com.dorbetor.intecom.vtc.vtclogin.R.id.btnOK);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                popupWindow.dismiss();
            }
        });

        TextView tvVang = customView.findViewById(com.dorbetor.intecom.vtc.vtclogin.R.id.tv_Vang);
        tvVang.setText(coinTopped);

    }

    /**
     * Posts the purchase with account fields from preferences, Firebase and AppsFlyer ids and the
     * extendData from updateGameInfo. Username and access token are joined into the query string
     * by concatenation. apiClient must exist, as initStartSDK creates it.
     */
    public static void savePayment(String productSku, String transactionId) {
        JSONObject jsonObj = new JSONObject();
        String queryLink;
        try {
            jsonObj.put("accountId", Common.getPreferenceUtil(appContext).getString(AppConfig.accountIdKey));
            jsonObj.put("accountName", Common.getPreferenceUtil(appContext).getString(AppConfig.usernameKey));
            jsonObj.put("toAccountName", Common.getPreferenceUtil(appContext).getString(AppConfig.usernameKey));
            jsonObj.put("firebaseId", AppConfig.firebaseId);
            jsonObj.put("afId", AppsFlyerLib.getInstance().getAppsFlyerUID(currentActivity));
            jsonObj.put("clientId", AppConfig.clientId);
            jsonObj.put("os", "Android");
            jsonObj.put("productId", productSku);
            jsonObj.put("relatedTransactionId", transactionId);
            jsonObj.put("extendData", AppConfig.extendData);

            queryLink = "?username=" + Common.getPreferenceUtil(appContext).getString(AppConfig.usernameKey)
                    + "&access_token=" + Common.getPreferenceUtil(appContext).getString(AppConfig.accessTokenParamKey);

            Common.showLog("TYPE_ACTION_SAVE_PAYMENT_ID:---" + jsonObj);

            apiClient.request(ActionType.TYPE_ACTION_SAVE_PAYMENT_ID, "/sdk/user/savepaymentiap" + queryLink, jsonObj, true, true, "");

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * String.valueOf on a null gameState stores the text "null" in extendData, which savePayment
     * then sends.
     */
    public static void updateGameInfo(String serverId, String gameState) {
        AppConfig.gameServerId = serverId;
        AppConfig.extendData = String.valueOf(gameState);
    }

    /**
     * Does nothing apart from logging when apiClient has not been created yet.
     */
    public static void pushFirebaseId(String accountId, String userName) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("accountId", accountId);
            jsonObj.put("accountName", userName);
            jsonObj.put("clientId", AppConfig.clientId);
            jsonObj.put("firebaseId", AppConfig.firebaseId);
            jsonObj.put("afId", AppsFlyerLib.getInstance().getAppsFlyerUID(currentActivity));
            jsonObj.put("os", "Android");

            Common.showLog("TYPE_ACTION_PUSH_FIREBASE_ID:---" + jsonObj);

            if ( apiClient != null) {
                apiClient.request(ActionType.TYPE_ACTION_PUSH_FIREBASE_ID, "/sdk/user/push_firebase_id", jsonObj, true, true, "");
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends device, root and signature details to the same endpoint in both cases. levelLogin 1
     * only changes the action type that the reply is tagged with. Fields set by initContent are
     * empty or stale when it failed.
     */
    public static void pushContent(String accName, int levelLogin) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("clientId", Common.getPreferenceUtil(appContext).getString("CLIENT_ID"));
            jsonObj.put("deviceToken", Common.getPreferenceUtil(appContext).getString("DeviceToken"));
            jsonObj.put("manufacture", Device.manufacturer);
            jsonObj.put("modelName", Device.modelName);
            jsonObj.put("adsId", Common.getPreferenceUtil(appContext).getString("AdsID"));
            jsonObj.put("operatingSystemVersion", Device.osVersion);
            jsonObj.put("bundle_id", AppConfig.bundleId);
            jsonObj.put("direct", SdkConfig.direct);
            jsonObj.put("root", AppConfig.rootStatus);
            jsonObj.put("signature", AppConfig.signature);
            jsonObj.put("version", AppConfig.packageVersion);
            jsonObj.put("dex", AppConfig.dexInfo);
            jsonObj.put("arm", AppConfig.armInfo);
            jsonObj.put("x86", AppConfig.x86Info);
            jsonObj.put("dll", AppConfig.dllInfo);
            jsonObj.put("accountName", accName);
            Common.showLog("initPushContent:---" + jsonObj);
            if (apiClient != null) {
                if (levelLogin == 1) {
                    apiClient.request(ActionType.TYPE_ACTION_PUSH_CONTENT_LOGIN,
                            "/sdk/loginfogame/createloginforgame",
                            jsonObj,
                            true,
                            false,
                            "");
                } else {
                    apiClient.request(ActionType.TYPE_ACTION_PUSH_CONTENT,
                            "/sdk/loginfogame/createloginforgame",
                            jsonObj,
                            true,
                            false,
                            "");
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * "vi" and "eng" are matched ignoring case, and any other value falls back to Vietnamese.
     * language must be non-null.
     */
    public static void setDefaultLanguage(String language) {
        Language newLang;
        if (language.equalsIgnoreCase(VI)) {
            newLang = new Language(0,
                    appContext.getString(com.dorbetor.intecom.vtc.vtclogin.R.string.language_vietnamese),
                    appContext.getString(com.dorbetor.intecom.vtc.vtclogin.R.string.language_vietnamese_code));
        } else if (language.equalsIgnoreCase(ENG)) {
            newLang = new Language(1,
                    appContext.getString(com.dorbetor.intecom.vtc.vtclogin.R.string.language_english),
                    appContext.getString(com.dorbetor.intecom.vtc.vtclogin.R.string.language_english_code));
        } else {
            newLang = new Language(0,
                    appContext.getString(com.dorbetor.intecom.vtc.vtclogin.R.string.language_vietnamese),
                    appContext.getString(com.dorbetor.intecom.vtc.vtclogin.R.string.language_vietnamese_code));
        }
        LanguageManager.setLanguage(newLang, appContext);
    }

    /**
     * Forces the English locale on the given activity's resources, whatever language
     * setDefaultLanguage chose.
     */
    public static void initLanguageConfig(final Activity mContext) {
        Resources res = mContext.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = Locale.ENGLISH;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Host hook stored through setDidPurchaseSuccessfully and read back through the getter.
     */
    public interface DidPurchaseSuccessfully {
        void onDidPurchaseSuccessfully();
    }


    public static void setDidPurchaseSuccessfully(DidPurchaseSuccessfully didPurchaseSuccessfully) {
        SDKManager.didPurchaseSuccessfully = didPurchaseSuccessfully;
    }

    public static DidPurchaseSuccessfully getDidPurchaseSuccessfully() {
        return didPurchaseSuccessfully;
    }

    /**
     * Host hook that Signout calls after clearing local and third-party sessions.
     */
    public interface onSignOutCallBack {
        void onSignout();
    }

    public static void setOnSignOutCallBack(onSignOutCallBack onSignOutCallBack) {
        SDKManager.onSignOutCallBack = onSignOutCallBack;
    }

    public static onSignOutCallBack getOnSignOutCallBack() {
        return onSignOutCallBack;
    }
}
