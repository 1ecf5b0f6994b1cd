// Stand-in for Google Analytics' crash description parser
// (com.google.android.gms.analytics.StandardExceptionParser), which is not served here.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        return t + " on thread " + threadName;
    }
}
