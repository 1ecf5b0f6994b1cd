package network;

import android.content.Context;

import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.tracking.SDKManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.tasks.AppConfig;
import app.tasks.HttpRequestTask;
import app.tasks.TaskExecutor;
import callback.ApiCallback;
import model.ActionType;
import util.SdkConfig;

/**
 * Sends requests to the SDK server and reads its reply envelope
 * {"code": int, "description": text, "info": body}. The callback runs on the main thread.
 */
public class ApiClient {

    private final Context context;
    private final ApiCallback callback;

    public ApiClient(Context context, ApiCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * path is appended to the server address of the current SdkConfig.environment. post sends
     * body's JSON text ("" for null), otherwise a GET. parallel runs on the shared pool; otherwise
     * the request waits for the earlier serial ones, so they keep their order. A non-empty
     * authorization goes out as the Authorization header.
     */
    public void request(final ActionType type, final String path, JSONObject body, boolean post,
                        boolean parallel, String authorization) {
        String baseUrl = Common.getConfigValue(context,
                SdkConfig.environment == SDKManager.ENVIRONMENT_PRODUCT ? AppConfig.serverUrlKey : AppConfig.sandboxUrlKey);
        HttpRequestTask task = new HttpRequestTask() {
            @Override
            protected void onPostExecute(String reply) {
                handleReply(type, path, reply);
            }
        };
        task.executeOnExecutor(parallel ? TaskExecutor.threadPoolExecutor : TaskExecutor.serialExecutor,
                post ? "POST" : "GET",
                baseUrl + path,
                body == null ? "" : body.toString(),
                authorization);
    }

    private void handleReply(ActionType type, String path, String reply) {
        int code;
        String description;
        Object info;
        try {
            JSONObject envelope = new JSONObject(reply == null ? "" : reply);
            code = envelope.getInt("code");
            description = envelope.optString("description");
            info = envelope.opt("info");
        } catch (JSONException e) {
            Common.showLog("Unreadable reply from " + path + ": " + reply);
            callback.onPostExecuteError(type, SdkConfig.networkErrorCode, "", path, reply);
            return;
        }
        if (code >= 0) {
            callback.onPostExecuteSuccess(type, String.valueOf(info), reply);
        } else {
            callback.onPostExecuteError(type, String.valueOf(code), description, path, reply);
        }
    }
}
