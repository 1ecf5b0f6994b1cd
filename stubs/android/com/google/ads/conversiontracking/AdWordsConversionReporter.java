// Stand-in for Google's AdWords conversion tracking
// (com.google.ads.conversiontracking.AdWordsConversionReporter), which is not served here: logs
// the conversion it is given.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {

    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
                                              boolean repeatable) {
        Log.d("AdWordsStandIn", "conversion id=" + conversionId + " label=" + label + " value=" + value
                + " repeatable=" + repeatable);
    }
}
