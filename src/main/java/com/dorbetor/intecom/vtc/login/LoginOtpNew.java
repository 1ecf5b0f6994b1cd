package com.dorbetor.intecom.vtc.login;

import android.app.Activity;
import android.content.Intent;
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
 * Asks for the OTP code of an account that needs one (extras "username" and "password", the
 * password in plain text) and sends it with the login. RESULT_OK carries the account info JSON as
 * "jsonUser".
 */
public class LoginOtpNew extends Activity implements View.OnClickListener, ApiCallback {

    private static final String OTP_SECURE_TYPE = "1";

    private EditText otpInput;
    private TextView errorText;
    private Button confirmButton;
    private ApiClient requester;
    private String username;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_ui_login_otp);
        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        requester = new ApiClient(this, this);

        TextView title = findViewById(R.id.tv_OtpTitle);
        title.setText(getString(R.string.sdk_otp_title, username));
        otpInput = findViewById(R.id.txt_OtpCode);
        errorText = findViewById(R.id.tv_ErrorMsg);
        confirmButton = findViewById(R.id.btn_ConfirmOtp);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String code = otpInput.getText().toString().trim();
        if (code.isEmpty()) {
            errorText.setText(getString(R.string.sdk_otp_error_empty));
            return;
        }
        errorText.setText("");
        confirmButton.setEnabled(false);

        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password == null || password.isEmpty() ? "" : PasswordCoder.encode(password));
        params.put("client_id", AppConfig.clientId);
        params.put("client_secret", AppConfig.clientSecret);
        params.put("grant_type", "password");
        params.put("service_id", "100000");
        params.put("authen_type", "0");
        params.put("secure_type", OTP_SECURE_TYPE);
        params.put("secure_code", code);
        params.put("sdk_version", AppConfig.sdkVersion);
        params.put("bundle_id", getPackageName());
        params.put("direct", String.valueOf(SdkConfig.direct));
        requester.request(ActionType.TYPE_ACTION_LOGIN_OTP, "/sdk/login" + QueryBuilder.build(params), null, false, true, "");
    }

    @Override
    public void onPostExecuteSuccess(ActionType type, String body, String reply) {
        Common.showLog("OTP login ok");
        JSONObject object = new JSONObject();
        try {
            object = new JSONObject(body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Common.getPreferenceUtil(this).putString(AppConfig.accessTokenParamKey, object.optString(AppConfig.accessTokenKey));
        Common.getPreferenceUtil(this).putString(AppConfig.usernameKey, object.optString(AppConfig.accountNameKey));
        Common.getPreferenceUtil(this).putString(AppConfig.authenTypeKey, "0");
        Common.getPreferenceUtil(this).putString(AppConfig.accountIdKey, object.optString(AppConfig.accountIdKey));
        Intent data = new Intent();
        data.putExtra("jsonUser", body);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onPostExecuteError(ActionType type, String code, String description, String path, String reply) {
        confirmButton.setEnabled(true);
        MessageHelper.showError(errorText, description);
    }
}
