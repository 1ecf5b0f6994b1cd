package com.rentetor.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host's part in these tests: Unity's messages as its stand-in prints them, the system's permission answers. */
final class BridgeHost {
    static final List<String> messages = new CopyOnWriteArrayList<>();
    private static PrintStream original;

    static void listen() {
        messages.clear();
        original = System.out;
        System.setOut(new PrintStream(original, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("UnitySendMessage "))
                    messages.add(line.substring("UnitySendMessage ".length()));
                super.println(line);
            }
        });
    }

    static void restore() {
        System.setOut(original);
    }

    /** The message of the last call of that UniuSDK method, null when none came. */
    static String last(String method) {
        String found = null;
        for (String m : messages)
            if (m.startsWith("UniuSDK " + method + " "))
                found = m.substring(("UniuSDK " + method + " ").length());
        return found;
    }

    /** Answers a pending runtime-permission request the way the system delivers it. */
    static void answer(Activity activity, int requestCode, String[] permissions, int... results) {
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode,
                Activity.RESULT_OK, data);
    }
}
