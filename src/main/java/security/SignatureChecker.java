package security;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.tasks.AppConfig;

/**
 * Reads what the installed package is: its signing certificate, its version and the code files
 * it carries.
 */
public class SignatureChecker {

    private final Activity activity;

    public SignatureChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * The package's first signing certificate: its SHA-1 as hex when sha1 is true, else the
     * certificate itself as hex. "" when the package has none.
     */
    @SuppressWarnings("deprecation")
    public String getSignature(String packageName, boolean sha1) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        PackageInfo info = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        if (info.signatures == null || info.signatures.length == 0) return "";
        Signature signature = info.signatures[0];
        if (!sha1) return signature.toCharsString();
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(signature.toByteArray())) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public String getVersion(String packageName) throws PackageManager.NameNotFoundException {
        return activity.getPackageManager().getPackageInfo(packageName, 0).versionName;
    }

    /**
     * Fills AppConfig.dexInfo (each classes*.dex as name:CRC32 in hex), armInfo and x86Info (the
     * .so files under lib/arm* and lib/x86*) and dllInfo (the .dll files), each comma-separated,
     * from the installed package file. They stay as they were when the file cannot be read.
     */
    public void check() {
        List<String> dex = new ArrayList<>();
        List<String> arm = new ArrayList<>();
        List<String> x86 = new ArrayList<>();
        List<String> dll = new ArrayList<>();
        try (ZipFile apk = new ZipFile(activity.getApplicationInfo().sourceDir)) {
            Enumeration<? extends ZipEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                String fileName = name.substring(name.lastIndexOf('/') + 1);
                if (name.matches("classes\\d*\\.dex")) {
                    dex.add(name + ":" + Long.toHexString(entry.getCrc()));
                } else if (name.startsWith("lib/arm") && name.endsWith(".so")) {
                    arm.add(fileName);
                } else if (name.startsWith("lib/x86") && name.endsWith(".so")) {
                    x86.add(fileName);
                } else if (name.endsWith(".dll")) {
                    dll.add(fileName);
                }
            }
        } catch (IOException e) {
            Log.w("sdkvtc", "package file unreadable: " + e);
            return;
        }
        AppConfig.dexInfo = TextUtils.join(",", dex);
        AppConfig.armInfo = TextUtils.join(",", arm);
        AppConfig.x86Info = TextUtils.join(",", x86);
        AppConfig.dllInfo = TextUtils.join(",", dll);
    }
}
