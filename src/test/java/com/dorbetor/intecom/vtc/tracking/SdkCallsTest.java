/*
 * Checks SDKManager calls that report to the server or change SDK state without opening a screen.
 * setUp clears process statics and the server's record, builds a host activity and starts the SDK
 * on it. The tracking test fires a batch of calls and waits until the server has recorded each
 * expected request. The other two tests check language resources and the stored session directly.
 */
package com.dorbetor.intecom.vtc.tracking;

import static com.dorbetor.intecom.vtc.tracking.SdkHost.count;
import static com.dorbetor.intecom.vtc.tracking.SdkHost.hit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.enums.TypeActionHitActivity;
import com.dorbetor.intecom.vtc.vtclogin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import app.tasks.AppConfig;
import standin.Wait;
import util.LanguageManager;
import util.SdkConfig;

/** Tracking hits and the SDK's calls that open no screen. */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        SdkHost.newProcess();
        activity = SdkHost.activity(new Intent());
        SDKManager.initStartSDK(activity);
    }

    @Test
    public void trackingCallsReachTheServer() {
        // handedOn becomes true only if the handler in place when the exception is raised calls on
        // to this recording one, so crash reporting keeps the earlier handler in the chain;
        // finally restores the runner's own handler for later tests.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        AtomicBoolean handedOn = new AtomicBoolean();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(true));
        try {
            // Stored before the calls so the hits carry accountName player1, as the wait checks.
            Common.getPreferenceUtil(activity).putString(AppConfig.usernameKey, "player1");
            SDKManager.AnalyticsAppEvent(activity, "game", "boss", "b1", 3, SdkConfig.openAppType);
            SDKManager.AnalyticsAppEvent(activity, "game", "level", "l2", 2, "levelUp");
            SDKManager.AnalyticsPaymentEvent(activity, "buy", "pack", "20000", "", "payOk");
            SDKManager.hitActivity(TypeActionHitActivity.TYPE_ACTION_OTHER, "player1", 1, "tutorial");
            SDKManager.savePayment("gold.100", "GPA.1");
            SDKManager.pushFirebaseId("1", "player1");
            SDKManager.pushContent("player1", 1);
            SDKManager.completeTutorial(activity, Collections.singletonMap("step", 3));
            SDKManager.AnalyticsUncaughtExceptionsEvent();
            // Calling the handler directly on the test thread reports the crash without ending any
            // thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

            // Each call is matched by its own marker: "levelUp" arrives as LEVELUP and "tutorial"
            // as TUTORIAL, the payment event as an activityType 6 hit with value 20000, and the
            // crash as a crash-type hit containing boom.
            Wait.until(() -> count("\"activityTypeExtend\":\"LEVELUP\"") == 1
                    && count(hit(6), "\"accountName\":\"player1\"", "\"value\":\"20000\"") == 1
                    && count(hit(0), "\"activityTypeExtend\":\"TUTORIAL\"") == 1
                    && count(hit(SdkConfig.openAppType), "\"label\":\"b1\"") == 1
                    && count(hit(SdkConfig.crashType), "boom") == 1
                    && count("POST /sdk/user/savepaymentiap?username=", "\"productId\":\"gold.100\"") == 1
                    && count("POST /sdk/user/push_firebase_id", "\"accountName\":\"player1\"") == 1
                    && count("POST /sdk/loginfogame/createloginforgame", "\"accountName\":\"player1\"") == 1, 10000);
            assertTrue(handedOn.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void setDefaultLanguageSwitchesTheSdkTextsAndFallsBackToVietnamese() {
        Application app = RuntimeEnvironment.getApplication();
        // "ENG" selects the language whose code is "en" and switches the app's strings to English.
        SDKManager.setDefaultLanguage("ENG");
        assertEquals("en", LanguageManager.getCurrentLanguage(app).getCode());
        assertTrue(app.getString(R.string.dont_installed_facebook).startsWith("Facebook is not"));

        // An unknown code such as "fr" falls back to index 0 and the Vietnamese texts.
        SDKManager.setDefaultLanguage("fr");
        assertEquals(0, LanguageManager.getCurrentLanguage(app).getIndex());
        assertTrue(app.getString(R.string.dont_installed_facebook).startsWith("Thiết bị"));
    }

    @Test
    public void signoutClearsTheStoredSessionAndCallsBack() {
        Common.getPreferenceUtil(activity).putString(AppConfig.accessTokenParamKey, "tok");
        Common.getPreferenceUtil(activity).putString(AppConfig.accountIdKey, "1");
        Common.getPreferenceUtil(activity).putString(AppConfig.usernameKey, "player1");
        AtomicBoolean signedOut = new AtomicBoolean();
        SDKManager.setOnSignOutCallBack(() -> signedOut.set(true));

        // The callback and both clears take effect before Signout returns, since nothing is
        // awaited; the username survives the sign-out.
        SDKManager.Signout();

        assertTrue(signedOut.get());
        assertEquals("", Common.getPreferenceUtil(activity).getString(AppConfig.accessTokenParamKey));
        assertEquals("", Common.getPreferenceUtil(activity).getString(AppConfig.accountIdKey));
        assertEquals("player1", Common.getPreferenceUtil(activity).getString(AppConfig.usernameKey));
    }
}
