// Stand-in for AppsFlyer's licence-verification add-on (com.appsflyer.lvl), which is not served
// here. The real AppsFlyer SDK refers to it, and the JVM cannot load the SDK without it. There is
// no licence server here, so every check is refused.
package com.appsflyer.lvl;

import android.content.Context;

public class AppsFlyerLVL {

    public interface resultListener {
        void onLvlResult(String signedData, String signature);

        void onLvlFailure(Exception e);
    }

    public static void checkLicense(long nonce, Context context, resultListener listener) {
        listener.onLvlFailure(new Exception("No licence server"));
    }
}
