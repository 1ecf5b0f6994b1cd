// Stand-in for Google Analytics' tracker (com.google.android.gms.analytics.Tracker), which is not
// served here: logs each hit and setting; keeps one random client id, read with get("&cid").
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class Tracker {
    private final String trackingId;
    private final String clientId = UUID.randomUUID().toString();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.d(GoogleAnalytics.TAG, "send " + trackingId + " " + hit);
    }

    public String get(String key) {
        return "&cid".equals(key) ? clientId : null;
    }

    public void enableExceptionReporting(boolean enabled) {
        Log.d(GoogleAnalytics.TAG, "enableExceptionReporting " + enabled);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        Log.d(GoogleAnalytics.TAG, "enableAdvertisingIdCollection " + enabled);
    }

    public void enableAutoActivityTracking(boolean enabled) {
        Log.d(GoogleAnalytics.TAG, "enableAutoActivityTracking " + enabled);
    }
}
