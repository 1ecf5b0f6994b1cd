package com.dorbetor.intecom.vtc.login.changepassword;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.vtclogin.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.tasks.AppConfig;
import callback.ApiCallback;
import model.ActionType;
import network.ApiClient;
import network.QueryBuilder;
import util.MessageHelper;
import util.PasswordCoder;
import util.SdkConfig;

/**
 * Changes an account's password; the server takes it with the account's access token. The stored
 * session's token is used when it is that account's. When there is none (the login screen clears
 * it when the player picks another account at ReLogin) or the server no longer takes it, the
 * account logs in with the old password to get one. RESULT_OK when the server says yes.
 */
public class ChangePassword extends Activity implements View.OnClickListener, ApiCallback {

    private EditText accountInput;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private TextView errorText;
    private Button changeButton;
    private ApiClient requester;
    private boolean storedTokenUsed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_ui_change_password);
        requester = new ApiClient(this, this);
        accountInput = findViewById(R.id.txt_CpAccount);
        oldPasswordInput = findViewById(R.id.txt_OldPassword);
        newPasswordInput = findViewById(R.id.txt_NewPassword);
        errorText = findViewById(R.id.tv_ErrorMsg);
        changeButton = findViewById(R.id.btn_ChangePassword);
        changeButton.setOnClickListener(this);
        accountInput.setText(Common.getPreferenceUtil(this).getString(AppConfig.usernameKey));
    }

    @Override
    public void onClick(View view) {
        String accountName = getAccountName();
        if (accountName.isEmpty() || oldPasswordInput.getText().toString().isEmpty()
                || newPasswordInput.getText().toString().isEmpty()) {
            errorText.setText(getString(R.string.sdk_error_fill_all_fields));
            return;
        }
        errorText.setText("");
        changeButton.setEnabled(false);

        String storedToken = Common.getPreferenceUtil(this).getString(AppConfig.accessTokenParamKey);
        storedTokenUsed = !storedToken.isEmpty()
                && accountName.equals(Common.getPreferenceUtil(this).getString(AppConfig.usernameKey));
        if (storedTokenUsed) {
            requestChange(storedToken);
        } else {
            requestToken();
        }
    }

    private void requestToken() {
        Map<String, Object> params = new HashMap<>();
        params.put("username", getAccountName());
        params.put("password", PasswordCoder.encode(oldPasswordInput.getText().toString()));
        params.put("client_id", AppConfig.clientId);
        params.put("client_secret", AppConfig.clientSecret);
        params.put("grant_type", "password");
        params.put("service_id", "100000");
        params.put("authen_type", "0");
        params.put("sdk_version", AppConfig.sdkVersion);
        params.put("bundle_id", getPackageName());
        requester.request(ActionType.TYPE_ACTION_LOGIN, "/sdk/login" + QueryBuilder.build(params), null, false, true, "");
    }

    private String getAccountName() {
        return accountInput.getText().toString().trim();
    }

    private void requestChange(String accessToken) {
        JSONObject body = new JSONObject();
        try {
            body.put("accountName", getAccountName());
            body.put("oldPassword", PasswordCoder.encode(oldPasswordInput.getText().toString()));
            body.put("newPassword", PasswordCoder.encode(newPasswordInput.getText().toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requester.request(ActionType.TYPE_ACTION_CHANGE_PASSWORD, "/sdk/account/changepassword", body, true, true,
                "Bearer " + accessToken);
    }

    @Override
    public void onPostExecuteSuccess(ActionType type, String body, String reply) {
        if (type == ActionType.TYPE_ACTION_LOGIN) {
            try {
                requestChange(new JSONObject(body).optString(AppConfig.accessTokenKey));
            } catch (JSONException e) {
                onPostExecuteError(type, "", "", "", reply);
            }
            return;
        }
        // The saved password hash (sent by the login screen in place of the typed one) is the old one now.
        Common.getPreferenceUtil(this).remove(AppConfig.passwordKey);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onPostExecuteError(ActionType type, String code, String description, String path, String reply) {
        if (type == ActionType.TYPE_ACTION_CHANGE_PASSWORD && storedTokenUsed
                && (SdkConfig.invalidTokenCode.equals(code) || SdkConfig.sessionExpiredCode.equals(code))) {
            storedTokenUsed = false;
            requestToken();
            return;
        }
        changeButton.setEnabled(true);
        MessageHelper.showError(errorText, description);
    }
}
