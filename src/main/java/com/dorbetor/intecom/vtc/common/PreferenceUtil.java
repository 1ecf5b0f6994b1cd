package com.dorbetor.intecom.vtc.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored values, all in one SharedPreferences file.
 */
public class PreferenceUtil {

    private static final String fileName = "sdk_vtc_preferences";

    private final SharedPreferences preferences;

    PreferenceUtil(Context context) {
        preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    /**
     * "" when the key is missing.
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
