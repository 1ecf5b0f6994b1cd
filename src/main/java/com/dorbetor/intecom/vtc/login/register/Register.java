package com.dorbetor.intecom.vtc.login.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbetor.intecom.vtc.tracking.SDKManager;
import com.dorbetor.intecom.vtc.vtclogin.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.tasks.AppConfig;
import callback.ApiCallback;
import model.ActionType;
import network.ApiClient;
import util.MessageHelper;
import util.PasswordCoder;

/**
 * Registration: account, password and email go to the server. RESULT_OK carries "accountName",
 * "password" (plain, for the login screen to fill in) and the server's "description".
 */
public class Register extends Activity implements View.OnClickListener, ApiCallback {

    private EditText accountInput;
    private EditText passwordInput;
    private EditText emailInput;
    private TextView errorText;
    private Button registerButton;
    private ApiClient requester;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_ui_register);
        requester = new ApiClient(this, this);
        accountInput = findViewById(R.id.txt_RegAccount);
        passwordInput = findViewById(R.id.txt_RegPassword);
        emailInput = findViewById(R.id.txt_RegEmail);
        errorText = findViewById(R.id.tv_ErrorMsg);
        registerButton = findViewById(R.id.btn_Register);
        registerButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String accountName = accountInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        String email = emailInput.getText().toString().trim();
        if (accountName.isEmpty() || password.isEmpty() || email.isEmpty()) {
            errorText.setText(getString(R.string.sdk_error_fill_all_fields));
            return;
        }
        errorText.setText("");

        JSONObject body = new JSONObject();
        try {
            body.put("accountName", accountName);
            body.put("password", PasswordCoder.encode(password));
            body.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        registerButton.setEnabled(false);
        requester.request(ActionType.TYPE_ACTION_REGISTER, "/sdk/account/register", body, true, true, "");
    }

    @Override
    public void onPostExecuteSuccess(ActionType type, String body, String reply) {
        String accountName = accountInput.getText().toString().trim();
        try {
            accountName = new JSONObject(body).optString(AppConfig.accountNameKey, accountName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SDKManager.AnalyticsRegisterEvent(this, "vtc", AppConfig.installUrl);

        Intent data = new Intent();
        data.putExtra("accountName", accountName);
        data.putExtra("password", passwordInput.getText().toString());
        data.putExtra("description", MessageHelper.formatMessage(reply));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onPostExecuteError(ActionType type, String code, String description, String path, String reply) {
        registerButton.setEnabled(true);
        MessageHelper.showError(errorText, description);
    }
}
