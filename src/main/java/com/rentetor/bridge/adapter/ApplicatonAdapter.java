package com.rentetor.bridge.adapter;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Application hooks from MyApplication. The SDK's application start already runs in
 * MyApplication's super.onCreate, so the SDK has no use for these and they stay empty.
 */
public class ApplicatonAdapter {

    private static ApplicatonAdapter mInstance;

    private ApplicatonAdapter() {
    }

    public static ApplicatonAdapter getInstance() {
        if (mInstance == null)
            mInstance = new ApplicatonAdapter();
        return mInstance;
    }

    public void onApplicationCreate(Application application) {
    }

    public void onApplicationConfigurationChanged(Configuration newConfig) {
    }

    public void onApplicationAttachBaseContext(Context base) {
    }
}
