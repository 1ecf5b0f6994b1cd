package security;

import android.os.Build;

import java.io.File;

public class DeviceChecker {

    private static final String[] suPaths = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/su",
            "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/su/bin/su", "/system/app/Superuser.apk"
    };

    /**
     * True when the build is signed with test keys or an su binary sits in one of the usual places.
     */
    public boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true;
        for (String path : suPaths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }
}
