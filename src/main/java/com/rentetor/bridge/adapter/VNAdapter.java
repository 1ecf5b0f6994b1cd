package com.rentetor.bridge.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dorbetor.intecom.vtc.common.Device;
import com.dorbetor.intecom.vtc.tracking.SDKManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.rentetor.bridge.SDKInterfaceImpl;
import com.rentetor.bridge.bean.PayParams;
import com.rentetor.bridge.bean.RoleInfoBean;

import org.json.JSONException;
import org.json.JSONObject;

import app.tasks.AppConfig;
import util.SdkConfig;

/**
 * Joins the Unity bridge to the publisher's SDK (tracking.SDKManager). Results go to Unity through
 * SDKInterfaceImpl.callU3d: 3/4 login, 10 paying, 7/8/9 payment success/failure/cancel, 11/12
 * logout, 13 advertising id. Login and payment results arrive as activity results of the activity
 * the SDK was started with (BridgeActivity -> ActivityAdapter -> onActivityResult here).
 */
public class VNAdapter {
    private static final String TAG = "VNAdapter";
    public static final int LOGIN_REQUEST_CODE = 1001;
    public static final int PAY_REQUEST_CODE = 1002;

    private static VNAdapter mInstance;
    /**
     * The order of the payment in progress, and whether the SDK reported its success; the payment
     * screen closes without a result after a success.
     */
    private JSONObject payOrder;
    private boolean paySucceeded;

    private VNAdapter() {
    }

    public static VNAdapter getInstance() {
        if (mInstance == null)
            mInstance = new VNAdapter();
        return mInstance;
    }

    /**
     * The application's lookup may still be running, so an empty AppConfig.adsId is looked up
     * again off the main thread before it goes to Unity ("" when there is none).
     */
    public void initSDK(final Activity activity) {
        SDKManager.initStartSDK(activity);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String adsId = AppConfig.adsId;
                if (adsId == null || adsId.isEmpty())
                    adsId = Device.getAdsId(activity);
                SDKInterfaceImpl.getInstance().callU3d(13, adsId);
            }
        }).start();
    }

    /**
     * Locales starting with "en" select English; anything else Vietnamese.
     */
    public void login(String locale) {
        if (locale != null && locale.toLowerCase().startsWith("en"))
            SDKManager.setDefaultLanguage(SDKManager.ENG);
        else
            SDKManager.setDefaultLanguage(SDKManager.VI);
        SDKManager.SignIn(SDKManager.getmContext(), LOGIN_REQUEST_CODE);
    }

    public void pay(PayParams params) {
        payOrder = new JSONObject();
        paySucceeded = false;
        try {
            payOrder.put("orderId", params.getOrderId());
            payOrder.put("productId", params.getProductId());
            payOrder.put("productName", params.getProductName());
            payOrder.put("money", params.getMoney());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SDKManager.setDidPurchaseSuccessfully(new SDKManager.DidPurchaseSuccessfully() {
            @Override
            public void onDidPurchaseSuccessfully() {
                paySucceeded = true;
                SDKInterfaceImpl.getInstance().callU3d(7, payResult("success"));
            }
        });
        SDKInterfaceImpl.getInstance().callU3d(10, payOrder.toString());
        SDKManager.openShop(SDKManager.getmContext(), params.getProductId(), PAY_REQUEST_CODE);
    }

    /**
     * Signout does nothing without a live current activity (the SDK not initialised), so that case
     * is answered with 12 here.
     */
    public void logout() {
        SDKManager.setOnSignOutCallBack(new SDKManager.onSignOutCallBack() {
            @Override
            public void onSignout() {
                SDKInterfaceImpl.getInstance().callU3d(11, "success");
            }
        });
        Activity current = SDKManager.getmContext();
        if (current == null || current.isFinishing()) {
            SDKInterfaceImpl.getInstance().callU3d(12, "failed");
            return;
        }
        SDKManager.Signout();
    }

    /**
     * State 4 carries an exception text, which goes to the SDK's tracking as a crash event. Any
     * other state hands the server id and the role as JSON to the SDK, which sends them with later
     * payment calls.
     */
    public void submitData(int state, RoleInfoBean roleInfo) {
        if (state == 4) {
            SDKManager.AnalyticsAppEvent(SDKManager.getmContext(), "inappEvent", "crash",
                    roleInfo.getExcString(), 0, SdkConfig.crashType);
            return;
        }
        JSONObject role = new JSONObject();
        try {
            role.put("serverId", roleInfo.getServerId());
            role.put("serverName", roleInfo.getServerName());
            role.put("roleId", roleInfo.getRoleId());
            role.put("roleName", roleInfo.getRoleName());
            role.put("roleLevel", roleInfo.getRoleLevel());
            role.put("vipLevel", roleInfo.getVipLevel());
            role.put("accountId", roleInfo.getAccountId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SDKManager.updateGameInfo(String.valueOf(roleInfo.getServerId()), role.toString());
    }

    /**
     * Every type shares info as a link. The answer follows the check shareFacebook makes: success
     * when the SDK is initialised and the share dialog can be shown, failed otherwise (the SDK then
     * logs or shows its own toast).
     */
    public void share(final Activity activity, final short type, final String info, final ShareCallback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "share type=" + type + " info=" + info);
                boolean canShow = SDKManager.getmContext() != null && ShareDialog.canShow(ShareLinkContent.class);
                SDKManager.shareFacebook(info);
                if (canShow)
                    callback.shareSuccess();
                else
                    callback.shareFailed();
            }
        });
    }

    /**
     * Reached from ActivityAdapter. Login: RESULT_OK -> 3 with the account, anything else -> 4.
     * Payment: result 1 (session expired, login offered) -> 8; any other result without a success
     * -> 9.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LOGIN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK)
                SDKInterfaceImpl.getInstance().callU3d(3, account());
            else
                SDKInterfaceImpl.getInstance().callU3d(4, "failed");
        } else if (requestCode == PAY_REQUEST_CODE) {
            if (resultCode == 1)
                SDKInterfaceImpl.getInstance().callU3d(8, payResult("failed"));
            else if (!paySucceeded)
                SDKInterfaceImpl.getInstance().callU3d(9, payResult("cancel"));
            paySucceeded = false;
        }
    }

    private String account() {
        JSONObject account = new JSONObject();
        try {
            account.put("accountId", SDKManager.userModel.getAccountId());
            account.put("accountName", SDKManager.userModel.getAccountName());
            account.put("accessToken", SDKManager.userModel.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return account.toString();
    }

    private String payResult(String state) {
        JSONObject result = new JSONObject();
        try {
            result = new JSONObject(payOrder == null ? "{}" : payOrder.toString());
            result.put("state", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }
}
