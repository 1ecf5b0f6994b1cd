/*
 * One static lookup of the application's manifest meta-data, logging and returning null when the
 * package cannot be found.
 */
package com.rentetor.bridge.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class SDKUtils {
    private static final String TAG = "SDKUtils";

    /**
     * The application's manifest meta-data value for key as text, or null when it is missing.
     */
    public static String getMetaData(Context context, String key) {
        try {
            // GET_META_DATA is needed, since without that flag metaData comes back null and every
            // key would read as missing.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData == null || info.metaData.get(key) == null)
                return null;
            // toString also covers numbers and booleans, so an integer entry 42 comes back as
            // "42".
            return info.metaData.get(key).toString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getMetaData " + key, e);
            return null;
        }
    }
}
