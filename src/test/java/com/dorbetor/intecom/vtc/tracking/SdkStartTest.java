/*
 * Follows what initStartSDK sets off. Robolectric only records service starts, so each test runs
 * the started service itself through SdkHost.startedService and then waits for the requests that
 * follow. setUp only resets process statics and the server's record. Each test builds its own host
 * activity, so one can pass a launch intent with notification extras.
 */
package com.dorbetor.intecom.vtc.tracking;

import static com.dorbetor.intecom.vtc.tracking.SdkHost.count;
import static com.dorbetor.intecom.vtc.tracking.SdkHost.hit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.service.RegistrationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.tasks.AppConfig;
import standin.Wait;
import util.SdkConfig;

/** The SDK's start chain, the device token and the close report. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    @Before
    public void setUp() throws Exception {
        SdkHost.newProcess();
    }

    @Test
    public void initRunsTheStartChainAndASecondInitSendsNoSecondFirstOpenOrInstalled() {
        Activity activity = SdkHost.activity(new Intent());
        SDKManager.initStartSDK(activity);
        SdkHost.startedService(RegistrationService.class);
        Wait.until(() -> count(hit(SdkConfig.openAppType)) == 1, 10000);

        // The chain fetches the tracking id for client 900001, reports the first install and sends
        // first-open, installed and open-app hits; the installed hit carries
        // AppConfig.deviceToken.
        assertEquals(1, count("GET /sdk/manage/trackingid/900001"));
        assertEquals("UA-", AppConfig.gaTrackingId.substring(0, 3));
        assertEquals(1, count("GET /sdk/app/firstinstall?", "client_id=900001"));
        assertEquals(1, count(hit(SdkConfig.firstOpenType)));
        assertEquals(1, count(hit(SdkConfig.installedType), AppConfig.deviceToken));

        // A second start in the same process adds open-app hits but repeats none of the once-only
        // requests, each of which stays at one.
        SDKManager.initStartSDK(activity);
        SdkHost.startedService(RegistrationService.class);
        Wait.until(() -> count(hit(SdkConfig.openAppType)) >= 2, 10000);
        assertEquals(1, count(hit(SdkConfig.firstOpenType)));
        assertEquals(1, count(hit(SdkConfig.installedType)));
        assertEquals(1, count("/sdk/app/firstinstall"));
    }

    @Test
    public void launchFromANotificationReportsTheClickWithTheStoredDeviceToken() {
        Intent launch = new Intent()
                .putExtra(AppConfig.notiAccountNameKey, "player1")
                .putExtra(AppConfig.notiIdKey, "n-7")
                .putExtra(AppConfig.notiMessageKey, "Gift waiting");
        Activity activity = SdkHost.activity(launch);
        // A device token stored before the start is used for the click report, copied into
        // AppConfig.deviceToken and attached to the open-app hit.
        Common.getPreferenceUtil(activity).putString("DeviceToken", "token-kept");

        SDKManager.initStartSDK(activity);
        SdkHost.startedService(RegistrationService.class);
        Wait.until(() -> count("POST /sdk/notification/tracking") == 1, 10000);

        assertEquals(1, count("/sdk/notification/tracking", "\"status\":\"CLICKED\"",
                "\"notificationId\":\"n-7\"", "\"deviceToken\":\"token-kept\""));
        assertEquals("token-kept", AppConfig.deviceToken);
        Wait.until(() -> count(hit(SdkConfig.openAppType), "token-kept") == 1, 10000);
    }

    @Test
    public void servicesReportsTheCloseWhenTheTaskIsRemovedAndStops() {
        SDKManager.initStartSDK(SdkHost.activity(new Intent()));
        Services services = SdkHost.startedService(Services.class);

        // Called directly; it sends a close-app hit labelled closeApp and stops the service
        // itself.
        services.onTaskRemoved(new Intent());

        Wait.until(() -> count("POST /sdk/app/activity", hit(SdkConfig.closeAppType), "closeApp") == 1, 10000);
        assertTrue(shadowOf(services).isStoppedBySelf());
    }
}
