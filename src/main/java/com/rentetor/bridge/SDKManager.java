/*
 * Static entry points called from Unity. Login, logout, init, payment, role data and share
 * requests go to the VNAdapter singleton, with JSON strings parsed into PayParams or RoleInfoBean
 * first. Permission checks and requests use U3DPermissionEnum.pM to map a Unity code to a
 * permission name. Results go back through UnitySendMessage on the UI thread. The static act field
 * is set by BridgeActivity.onCreate, while share, clipboard and message sending use
 * UnityPlayer.currentActivity instead.
 */
package com.rentetor.bridge;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;
import com.rentetor.bridge.adapter.ShareCallback;
import com.rentetor.bridge.adapter.VNAdapter;
import com.rentetor.bridge.bean.PayParams;
import com.rentetor.bridge.bean.RoleInfoBean;
import com.rentetor.bridge.util.SDKUtils;
import com.rentetor.bridge.util.U3DPermissionEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKManager {
    private static final String TAG = "SDKManager";
    private static SDKManager sdkManager;
    /**
     * Holds the last activity passed to setmContext. It stays null until BridgeActivity has been
     * created.
     */
    private static Activity act;

    /**
     * Writes the static field through an instance, so it affects every static method. A Context
     * that is not an Activity makes the cast throw ClassCastException.
     */
    public void setmContext(Context mContext) {
        this.act = (Activity)mContext;
    }

    private SDKManager() {
    }

    /**
     * Returns the same instance once one exists. A new one is created only while the field is
     * null.
     */
    public static SDKManager getSDKInterface(){
        if(sdkManager==null) {
            synchronized(SDKManager.class) {
                sdkManager = new SDKManager();
            }
        }
        return sdkManager;
    }
    
    public static void init(){
        Log.e(TAG, "init");
        VNAdapter.getInstance().initSDK(act);
    }

    public static void login(String param) {
        Log.e(TAG, "login:locale-->" + param); 
        VNAdapter.getInstance().login(param);
    }

    /**
     * Parsing stops at the first missing or mistyped key. The JSONException is printed, and the
     * partly filled params are still passed to pay. getString returns the text form of a numeric
     * value, while getInt accepts numeric text such as "12". Note that the key GemsCount starts
     * with a capital G.
     */
    public static void pay(String param) {
        Log.e(TAG, "pay:param-->" + param);
        PayParams params = new PayParams();

        try {
            JSONObject jsonObject = new JSONObject(param);
            params.setOpenGooglePay(jsonObject.getString("openGooglePay"));
            params.setOpenMolPay(jsonObject.getString("openMolPay"));

            params.setMoney(jsonObject.getString("money"));
            params.setProductId(jsonObject.getString("productId"));
            params.setProductName(jsonObject.getString("productName"));
            params.setOrderId(jsonObject.getString("orderId"));
            params.setAccountId(jsonObject.getString("accountId"));
            params.setRoleId(jsonObject.getString("roleId"));
            params.setRoleName(jsonObject.getString("roleName"));
            params.setRoleLevel(jsonObject.getString("roleLevel"));
            params.setServerId(jsonObject.getString("serverId"));
            params.setServerName(jsonObject.getString("serverName"));
            params.setDanceClubName(jsonObject.getString("danceClubName"));
            params.setGemsCount(jsonObject.getInt("GemsCount"));
            params.setVipLevel(jsonObject.getInt("vipLevel"));
            params.setDeviceId(jsonObject.getString("deviceId"));
            params.setExtString(jsonObject.getString("extString"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VNAdapter.getInstance().pay(params);
    }

    public static void logout() {
        Log.e(TAG, "logout");
        VNAdapter.getInstance().logout();
    }

    /**
     * As in pay, a JSON failure leaves the remaining fields unset, but submitData is still called
     * with nState.
     */
    public static void setUserInfo(int nState, String sInfo) {
        Log.e(TAG, "setUserInfo:event-->" + nState + ";info-->" + sInfo);
        RoleInfoBean roleInfo = new RoleInfoBean();

        // event 4 carries a plain exception string instead of role JSON
        if (nState == 4){
            roleInfo.setExcString(sInfo);
        }
        else{
            try {
                JSONObject jsonObject = new JSONObject(sInfo);
                roleInfo.setServerId(jsonObject.getInt("serverId"));
                roleInfo.setServerName(jsonObject.getString("serverName"));
                roleInfo.setRoleId(jsonObject.getInt("roleId"));
                roleInfo.setRoleName(jsonObject.getString("roleName"));
                roleInfo.setRoleLevel(jsonObject.getInt("roleLevel"));
                // The profession and balance id and name are fixed values and are not read from
                // sInfo. The balance amount comes from mGems and the party fields come from dgId
                // and dgName.
                roleInfo.setProfessionId("0");
                roleInfo.setPorfessionName("无");
                roleInfo.setGender(jsonObject.getString("roleSex"));
                roleInfo.setPower(jsonObject.getInt("rolePower"));

                roleInfo.setVipLevel(jsonObject.getInt("vipLevel"));

                roleInfo.setBalanceId(1);
                roleInfo.setBalanceName("钻石");
                roleInfo.setBalanceNum(jsonObject.getInt("mGems"));

                roleInfo.setPartyId(jsonObject.getInt("dgId"));
                roleInfo.setPartyName(jsonObject.getString("dgName"));
                roleInfo.setPartyRoleId(jsonObject.getInt("partyRoleId"));
                roleInfo.setPartyRoleName(jsonObject.getString("partyRoleName"));
                roleInfo.setAccountId(jsonObject.getString("accountId"));

    
            }catch (JSONException e){
                e.printStackTrace();
            }
        }


        VNAdapter.getInstance().submitData(nState, roleInfo);
    }

    /**
     * Uses UnityPlayer.currentActivity rather than act. The outcome reaches Unity as
     * SharedCallback with either "success" or "failed".
     */
    public static void share(short type, String info) {
        Log.e(TAG, "----" + type + "------" + info);

        VNAdapter.getInstance().share(UnityPlayer.currentActivity, type, info, new ShareCallback() {
                @Override
                public void shareSuccess() {
                    SDKManager.javaSendMessageToUnity("SharedCallback","success"); 
                }

                @Override
                public void shareFailed() {
                    SDKManager.javaSendMessageToUnity("SharedCallback","failed");
                }
            });
    }
    
    public static void extFunction(String param) {
    }
    public static void checkPermission(short u3dPermissionEnum){
        Log.e(TAG, "checkPermission;u3dPermissionEnum-->"+u3dPermissionEnum);
        // The permission name comes from the Unity code through pM. The answer goes to
        // checkPermissionCallBack as the string "true" or "false".
        String permissionName = U3DPermissionEnum.pM.get(u3dPermissionEnum);

        if(ContextCompat.checkSelfPermission(act,permissionName) == PackageManager.PERMISSION_GRANTED )
            javaSendMessageToUnity("checkPermissionCallBack","true");
        else
        {
            javaSendMessageToUnity("checkPermissionCallBack","false");
        }
    }


    public static void getPermission(short u3dPermissionEnum){
        Log.e(TAG, "getPermission;u3dPermissionEnum-->"+u3dPermissionEnum);

        String permissionName = U3DPermissionEnum.pM.get(u3dPermissionEnum);
        // result is handled in BridgeActivity.onRequestPermissionsResult
        ActivityCompat.requestPermissions(act, new String[]{permissionName}, 4097);

    }

    public static void copyToClipboard(String text){
        Log.e("Unity","copyToClipboard-->" + text);
        Activity activity = UnityPlayer.currentActivity;
        // The clipboard service is taken from the base context of the current Unity activity. Both
        // the context and the text are captured for the Runnable.
        Context mContext = activity.getBaseContext();
        //必须在UI线程中执行
        activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData textCd = ClipData.newPlainText("Au2", text);
                    cmb.setPrimaryClip(textCd);
                }
            });
    }

    //Java调用Unity
    public static void javaSendMessageToUnity(final String callbackName, final String messageContent){
        // The send is posted to the UI thread, so it runs after this method returns. This overload
        // always targets the game object "UniuSDK".
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "##########callbackName = " + callbackName + "#########messageContent= " + messageContent);   
                    UnityPlayer.UnitySendMessage("UniuSDK",callbackName,messageContent);
                    Log.e(TAG, "SendOver");  
                }

            });
    }

    //Java调用Unity
    public static void javaSendMessageToUnity(final String objectName,final String callbackName, final String messageContent){
        // Same as the overload above, except the caller chooses the target game object.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "##ObjectName-->"+objectName + "##callbackName-->" + callbackName + "##messageContent-->" + messageContent);   
                    UnityPlayer.UnitySendMessage(objectName,callbackName,messageContent);
                    Log.e(TAG, "SendOver-->FullParam");  
                }

            });
    }

    public static String GetBillServer(){

        Log.e(TAG, "========GetBillServer=======");
        // Reads the manifest meta-data entry "uniuftp" through the activity stored in act.
        return SDKUtils.getMetaData(act,"uniuftp");
    }

    public static void SetBillServer(String msg){
        // Only logs msg and does nothing else.
        Log.e(TAG, "========paycallback=======" + msg);
    }

    public static void DeleteSDKAccount(){
    }

    public static void SetFloatwindow(String  msg){
    }


}
