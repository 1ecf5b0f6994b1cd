// Stand-in for Google Analytics' crash reporter (com.google.android.gms.analytics.ExceptionReporter),
// which is not served here: describes the crash with its parser, sends an exception hit on the
// tracker, then hands the crash on to the handler it wraps.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler wrapped;
    private StandardExceptionParser parser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler wrapped, Context context) {
        this.tracker = tracker;
        this.wrapped = wrapped;
    }

    public void setExceptionParser(StandardExceptionParser parser) {
        this.parser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("hitType", "exception");
        hit.put("description", parser != null ? parser.getDescription(thread.getName(), throwable) : String.valueOf(throwable));
        hit.put("fatal", "1");
        tracker.send(hit);
        if (wrapped != null) {
            wrapped.uncaughtException(thread, throwable);
        }
    }
}
