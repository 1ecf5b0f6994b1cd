package com.dorbetor.intecom.vtc.tracking;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorbetor.intecom.vtc.common.Common;

import app.tasks.AppConfig;
import callback.ApiCallback;
import model.ActionType;
import network.ApiClient;

/**
 * Started by SDKManager.initStartSDK and kept while the app runs. When the user removes the app's
 * task it reports the app's close to the SDK server, through a client of its own, and stops.
 */
public class Services extends Service {

    private ApiClient ownClient;

    @Override
    public void onCreate() {
        super.onCreate();
        ownClient = new ApiClient(this, new ApiCallback() {
            @Override
            public void onPostExecuteSuccess(ActionType type, String body, String reply) {
                Common.showLog("closeApp sent: " + reply);
            }

            @Override
            public void onPostExecuteError(ActionType type, String code, String description, String path, String reply) {
                Common.showLog("closeApp failed: " + code + " " + description);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        SDKManager.AnalyticsStopAppEvent(ownClient, this, AppConfig.installUrl);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
