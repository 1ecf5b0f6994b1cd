package com.dorbetor.intecom.vtc.tracking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.provider.Settings;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.SdkServer;

/**
 * What the system does for the SDK in the tests: Robolectric records startService calls but
 * runs no service, so this starts the one asked for as Android would; and each test gets a new
 * application but keeps SDKManager's process-wide statics, so newProcess() clears those that
 * point at an earlier test's application or chain.
 */
public final class SdkHost {

    public static void newProcess() throws ReflectiveOperationException {
        set("apiClient", null);
        set("deviceTokenReceiver", null);
        set("checkInstalled", true);
        set("installEventSent", true);
        SdkServer.shared().reset();
        // A device always has an ANDROID_ID; Robolectric's has none until one is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    private static void set(String field, Object value) throws ReflectiveOperationException {
        Field f = SDKManager.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Activity activity(Intent intent) {
        return Robolectric.buildActivity(Activity.class, intent).setup().get();
    }

    static <T extends Service> T startedService(Class<T> cls) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
            }
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    /** Requests that reached the SDK server and contain every part given. */
    public static long count(String... parts) {
        return SdkServer.shared().requests().stream().filter(r -> {
            for (String p : parts) if (!r.contains(p)) return false;
            return true;
        }).count();
    }

    static String hit(int activityType) {
        return "{\"activityType\":" + activityType + ",";
    }
}
