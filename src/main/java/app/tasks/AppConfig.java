/*
 * Gathers the app's shared string settings in one class of public static fields: fixed names such
 * as "accountId", "sdk_client_id" and "access_token", fixed values such as the platform and
 * version strings, and run-time values that start empty. No field is final, so any code can
 * reassign any of them, and because they are static a new value is seen by every later reader in
 * the process. No instance or method is involved; code reads the fields through the class name.
 */
package app.tasks;

public class AppConfig {

    /**
     * camelCase names whose values equal the field name without the Key suffix, e.g. accountIdKey
     * is "accountId".
     */
    public static String accountIdKey = "accountId";
    public static String secureCodeKey = "secureCode";
    public static String secureTypeKey = "secureType";
    public static String accountNameKey = "accountName";
    public static String accessTokenKey = "accessToken";
    /**
     * Kept as strings so they can be sent or compared as text directly. platformId is "4" and
     * gameServerId is "1", not ints.
     */
    public static String platformId = "4";
    public static String gameServerId = "1";
    public static String platformName = "Android";
    /**
     * Styles are mixed: firstLogin and gameVersion are camelCase while LOGIN_VIA_FB is upper snake
     * case, and each must be matched exactly, case included.
     */
    public static String firstLoginKey = "firstLogin";
    public static String gameVersionKey = "gameVersion";
    public static String loginViaFbKey = "LOGIN_VIA_FB";
    /**
     * Status words are upper case, so an equals check against "received" would not match.
     */
    public static String receivedStatus = "RECEIVED";
    public static String clickedStatus = "CLICKED";
    /**
     * Versions are text, so "2.1.2" cannot be read as a single number and must be compared as a
     * string.
     */
    public static String clientVersion = "1.0";
    public static String sdkVersion = "2.1.2";

    public static String activeOtpCodeKey = "ACTIVE_OTP_CODE";

    /**
     * Each value is the field name without Key, with an sdk prefix added, e.g. notiIdKey is
     * "sdkNotiId".
     */
    public static String notiClientIdKey = "sdkNotiClientId";
    public static String notiAccountIdKey = "sdkNotiAccountId";
    public static String notiAccountNameKey = "sdkNotiAccountName";
    public static String notiIdKey = "sdkNotiId";
    public static String notiTimeKey = "sdkNotiTime";
    public static String notiMessageKey = "sdkNotiMessage";

    /**
     * All but autoLoginKey ("enable_auto_login") start with sdk_. Several pair by name with a
     * run-time field below, such as gcmIdKey with gcmId. clientIdEnKey differs from clientIdKey
     * only by the _en suffix.
     */
    public static String clientIdKey = "sdk_client_id";
    public static String clientIdEnKey = "sdk_client_id_en";
    public static String autoLoginKey = "enable_auto_login";
    public static String clientSecretKeyName = "sdk_client_secret_key";
    public static String directDownloadKey = "sdk_direct_download";
    public static String utmKey = "sdk_utm";
    public static String notificationKey = "sdk_notification";
    public static String gcmIdKey = "sdk_gcm_id";
    public static String facebookAppIdKey = "sdk_facebook_app_id";
    public static String facebookClientTokenKey = "sdk_facebook_client_token";
    public static String oneSignalAppIdKey = "sdk_onesignal_app_id";
    public static String googleClientIdKey = "sdk_google_client_id";
    public static String googleClientSecretKey = "sdk_google_client_secret";
    public static String appsFlyerDevKey = "sdk_appsflyer_dev_key";

    /**
     * accessTokenParamKey ("access_token") and accessTokenKey ("accessToken") are different
     * strings, so one cannot stand in for the other.
     */
    public static String accessTokenParamKey = "access_token";
    public static String usernameKey = "username";
    public static String passwordKey = "password";
    public static String passwordEncryptKey = "password_encrypt";
    public static String loginPasswordKey = "login_password";
    public static String authenTypeKey = "authenType";

    /**
     * Keys of the SDK server's addresses in the SDK config: production and sandbox.
     */
    public static String serverUrlKey = "sdk_server_url";
    public static String sandboxUrlKey = "sdk_sandbox_url";

    /**
     * Values found at run time: from the SDK config, the SDK server, the device and the installed
     * package. "" until set.
     */
    public static String adsId = "";
    public static String installUrl = "";
    public static String gaTrackingId = "";
    public static String gaClientId = "";
    public static String clientId = "";
    public static String clientSecret = "";
    public static String bundleId = "";
    public static String utmDirect = "";
    public static String screenResolution = "";
    public static String googleClientId = "";
    public static String googleClientSecret = "";
    public static String facebookAppId = "";
    public static String facebookClientToken = "";
    public static String gcmId = "";
    public static String afDevKey = "";
    public static String signature = "";
    public static String packageVersion = "";
    public static String rootStatus = "";
    public static String firebaseId = "";
    public static String extendData = "";
    public static String manufacturer = "";
    public static String modelName = "";
    public static String osVersion = "";
    public static String clientIp = "";
    public static String deviceToken = "";
    public static String dexInfo = "";
    public static String armInfo = "";
    public static String x86Info = "";
    public static String dllInfo = "";


    /**
     * These also start as empty strings and are just as open to reassignment as the values above.
     */
    public static String blankUpperF = "";
    public static String blankUpperB = "";

    public static String blankLowerA = "";
    public static String blankLowerB = "";
    public static String blankLowerC = "";
    public static String blankLowerD = "";
    public static String blankLowerE = "";
    public static String blankLowerF = "";
    public static String blankLowerG = "";
    public static String blankLowerH = "";
    public static String blankLowerI = "";
    public static String blankLowerJ = "";
    public static String blankLowerK = "";
    public static String blankLowerL = "";
    public static String blankLowerM = "";
    public static String blankLowerN = "";
    public static String blankLowerO = "";
    public static String blankLowerP = "";
    public static String blankLowerQ = "";
    public static String blankLowerR = "";
    public static String blankLowerT = "";

    public static String blankK0 = "";
    public static String blankL0 = "";
    public static String blankM0 = "";
    public static String blankN0 = "";
    public static String blankO0 = "";
    public static String blankP0 = "";
    public static String blankQ0 = "";
    public static String blankR0 = "";
}
