package com.dorbetor.intecom.vtc.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorbetor.intecom.vtc.common.Common;

import java.util.UUID;

import app.tasks.AppConfig;

/**
 * Gets the device token that the tracking hits carry: the stored "DeviceToken", or on the first
 * run a new random one, stored for later runs. It is set in AppConfig.deviceToken and announced
 * with the broadcast "intecom.vtc.sdk.devicetoken", which SDKManager.initStartSDK listens for;
 * then the service stops.
 */
public class RegistrationService extends Service {

    private static final String deviceTokenAction = "intecom.vtc.sdk.devicetoken";
    private static final String deviceTokenKey = "DeviceToken";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String token = Common.getPreferenceUtil(this).getString(deviceTokenKey);
        if (token.isEmpty()) {
            token = UUID.randomUUID().toString();
            Common.getPreferenceUtil(this).putString(deviceTokenKey, token);
        }
        AppConfig.deviceToken = token;
        Common.showLog("DeviceToken: " + token);

        // The receiver is registered as not exported, so the broadcast stays in this package.
        Intent tokenIntent = new Intent(deviceTokenAction);
        tokenIntent.setPackage(getPackageName());
        sendBroadcast(tokenIntent);

        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
