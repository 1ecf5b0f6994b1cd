// Stand-in for the OneSignal push service's entry point (com.onesignal.OneSignal), which is not
// served here: logs what it is given.
package com.onesignal;

import android.content.Context;
import android.util.Log;

public class OneSignal {

    public static void initWithContext(Context context) {
        Log.d("OneSignalStandIn", "initWithContext " + context);
    }

    public static void setAppId(String appId) {
        Log.d("OneSignalStandIn", "setAppId " + appId);
    }
}
