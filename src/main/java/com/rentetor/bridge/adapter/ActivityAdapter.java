package com.rentetor.bridge.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * Callbacks BridgeActivity forwards. Activity results carry the login and payment results to
 * VNAdapter, and a new intent becomes the activity's intent so the SDK sees notification extras.
 * The SDK has no use for the other hooks, which stay empty.
 */
public class ActivityAdapter {

    private static ActivityAdapter mInstance;

    private ActivityAdapter() {
    }

    public static ActivityAdapter getInstance() {
        if (mInstance == null)
            mInstance = new ActivityAdapter();
        return mInstance;
    }

    public void onStart(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onNewIntent(Intent intent, Activity activity) {
        activity.setIntent(intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        VNAdapter.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onConfigurationChanged(Configuration configuration) {
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
