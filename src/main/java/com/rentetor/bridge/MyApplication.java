package com.rentetor.bridge;

import android.content.Context;
import android.content.res.Configuration;

import androidx.multidex.MultiDex;

import com.rentetor.bridge.adapter.ApplicatonAdapter;

/**
 * Application class that hands creation, configuration and base-context events to
 * ApplicatonAdapter. It is the SDK's application, so the SDK's start runs in super.onCreate.
 */
public class MyApplication extends com.dorbetor.intecom.vtc.tracking.SDKManager {

    @Override
    public void onCreate() {
        super.onCreate();
        ApplicatonAdapter.getInstance().onApplicationCreate(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ApplicatonAdapter.getInstance().onApplicationConfigurationChanged(newConfig);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed before the adapter runs, so classes outside the main dex can
        // load.
        MultiDex.install(base);
        ApplicatonAdapter.getInstance().onApplicationAttachBaseContext(base);
    }

}
