/*
 * Sends push notification events to the SDK server through one shared ApiClient, created on the
 * first init or trackNotification call. Each call builds a JSON body, adds the stored device token
 * and POSTs it to /sdk/notification/tracking; replies and errors are only logged, so callers learn
 * nothing of the outcome.
 */
package notification;

import android.app.Activity;

import com.dorbetor.intecom.vtc.common.Common;

import org.json.JSONException;
import org.json.JSONObject;

import app.tasks.AppConfig;
import callback.ApiCallback;
import model.ActionType;
import network.ApiClient;

/**
 * Reports what happens to the SDK's push notifications (e.g. AppConfig.clickedStatus when the app
 * was opened from one) to the SDK server.
 */
public class NotificationHelper {

    private static ApiClient apiClient;

    private static final ApiCallback callback = new ApiCallback() {
        @Override
        public void onPostExecuteSuccess(ActionType type, String body, String reply) {
            Common.showLog("Notification tracked: " + reply);
        }

        @Override
        public void onPostExecuteError(ActionType type, String code, String description, String path, String reply) {
            Common.showLog("Notification tracking failed: " + code + " " + description);
        }
    };

    /**
     * Prepares the client that the tracking calls use.
     */
    public static void init(Activity activity) {
        // Uses the application context, so the stored client does not keep the activity alive;
        // calling init again replaces the client.
        apiClient = new ApiClient(activity.getApplicationContext(), callback);
    }

    public static void trackNotification(Activity activity, String status, String clientId, String message,
                                         String accountName, String time, String notificationId) {
        if (apiClient == null) init(activity);
        try {
            JSONObject body = new JSONObject();
            // Null strings drop their keys, since JSONObject.put with null removes the name.
            body.put("status", status);
            body.put("clientId", clientId);
            body.put("message", message);
            body.put("accountName", accountName);
            body.put("time", time);
            body.put("notificationId", notificationId);
            body.put("deviceToken", AppConfig.deviceToken);
            Common.showLog("trackNotification:---" + body);
            // Runs on the parallel pool so it does not wait behind serial requests, and passes an
            // empty authorization string.
            apiClient.request(ActionType.TYPE_ACTION_TRACK_NOTIFICATION, "/sdk/notification/tracking", body, true, true, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
