package com.dorbetor.intecom.vtc.tracking;

/**
 * Parameter names and values of the login events sent to AppsFlyer and Firebase.
 */
public class TrackingConstants {

    public static final String ACTION_PARAM = "af_login_method";
    public static final String VTC_ACTION = "vtc";
    public static final String GOOGLE_ACTION = "google";
    public static final String FACEBOOK_ACTION = "facebook";
    public static final String ACCOUNT_ID_PARAM = "af_customer_user_id";
}
