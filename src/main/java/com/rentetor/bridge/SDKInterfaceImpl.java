/*
 * Turns numeric SDK result codes into Unity callbacks through SDKManager.javaSendMessageToUnity.
 * Codes 3 and 4 go to LoginCallback, 7 to 10 go to PayCallback, 11 and 12 go to LogoutCallback,
 * and 13 goes to sdkGetADID. Any other code is dropped without a message.
 */
package com.rentetor.bridge;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKInterfaceImpl {

    private static SDKInterfaceImpl mInstance;
    private Activity mContext;

    private SDKInterfaceImpl(){
    }
    
    /**
     * The single instance is created on the first call and returned on every later call.
     */
    public static SDKInterfaceImpl getInstance(){
        if (mInstance == null)
        	mInstance = new SDKInterfaceImpl();
        return mInstance;
    }
    
    /**
     * Apart from code 10, msg is passed through unchanged. The Unity side tells success from
     * failure only by the method name and the text it receives.
     */
    public void callU3d(int code,String msg) {

        switch (code){
            case 3:
                SDKManager.javaSendMessageToUnity("LoginCallback",msg);
                break;
            case 4:
                SDKManager.javaSendMessageToUnity("LoginCallback",msg);
                break;
            case 7:
                SDKManager.javaSendMessageToUnity("PayCallback",msg);
                break;
            case 8:
                SDKManager.javaSendMessageToUnity("PayCallback",msg);
                break;
            case 9:
                SDKManager.javaSendMessageToUnity("PayCallback",msg);
                break;
            case 10:
                // A JSON object msg is sent on with "state":"paying" added, so {"orderId":"A1"}
                // becomes {"orderId":"A1","state":"paying"}. Any other msg is sent on as it is.
                JSONObject orderIdObject = null;
                try {
                    orderIdObject = new JSONObject(msg);
					orderIdObject.put("state","paying");	
                } catch (JSONException e) {
                    e.printStackTrace();
                }				
                SDKManager.javaSendMessageToUnity("PayCallback",orderIdObject != null ? orderIdObject.toString() : msg);
                break;  				
            case 11:
                SDKManager.javaSendMessageToUnity("LogoutCallback",msg); 
                break;
            case 12:
                SDKManager.javaSendMessageToUnity("LogoutCallback",msg);
                break;                
            case 13:
                 SDKManager.javaSendMessageToUnity("sdkGetADID",msg);
                break;
            default:
                break;
        }

    }
}
