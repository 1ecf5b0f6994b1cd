package util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * SDK-wide settings and the fixed values the server and the tracking hits use.
 */
public class SdkConfig {

    public static int direct = 0;
    public static int directEnabled = 0;
    public static int allowChangeAccount = 0;
    /**
     * SDKManager.ENVIRONMENT_PRODUCT (1) or ENVIRONMENT_SANDBOX (0): picks the server address that
     * network.ApiClient sends to.
     */
    public static int environment = 1;
    public static int showRegister = 0;
    public static int showGoogleButton = 0;
    public static int showFacebookButton = 0;

    public static String gameVersion = "";
    public static String versionName = "";
    public static String sitekeyRecaptcha = "";

    /**
     * activityType values of the SDK server's tracking hits (6 is the payment hit, 0 any other
     * activity).
     */
    public static int openAppType = 1;
    public static int firstOpenType = 2;
    public static int installedType = 3;
    public static int closeAppType = 4;
    public static int crashType = 5;

    /**
     * Reply codes: the server's for an expired session and an invalid token, and the client's
     * own for a reply that could not be read.
     */
    public static String sessionExpiredCode = "-2";
    public static String invalidTokenCode = "-3";
    public static String networkErrorCode = "-99";

    /**
     * Packs a saved account name and password into one stored text (each part Base64, joined by
     * ":"), so that neither part can break the other.
     */
    public static String encodeSavedCredentials(String accountName, String password) {
        return encodePart(accountName) + ":" + encodePart(password);
    }

    /**
     * {name, password} from encodeSavedCredentials's text, or null when the text is not one.
     */
    public static String[] decodeSavedCredentials(String saved) {
        if (saved == null) return null;
        String[] parts = saved.split(":", -1);
        if (parts.length != 2) return null;
        try {
            return new String[]{decodePart(parts[0]), decodePart(parts[1])};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String encodePart(String text) {
        return Base64.encodeToString(String.valueOf(text).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static String decodePart(String part) {
        return new String(Base64.decode(part, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
