package com.dorbetor.intecom.vtc.login.resetpassword;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbetor.intecom.vtc.vtclogin.R;

import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback;
import model.ActionType;
import network.ApiClient;
import util.MessageHelper;

/**
 * Asks the server to send a new password to the account's email. RESULT_OK on success; the
 * register link returns result 2, for which the login screen opens registration.
 */
public class ResetPassword extends Activity implements View.OnClickListener, ApiCallback {

    public static final int RESULT_REGISTER = 2;

    private EditText accountInput;
    private EditText emailInput;
    private TextView errorText;
    private Button resetButton;
    private ApiClient requester;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_ui_reset_password);
        requester = new ApiClient(this, this);
        accountInput = findViewById(R.id.txt_RpAccount);
        emailInput = findViewById(R.id.txt_RpEmail);
        errorText = findViewById(R.id.tv_ErrorMsg);
        resetButton = findViewById(R.id.btn_ResetPassword);
        resetButton.setOnClickListener(this);
        findViewById(R.id.tv_Register).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_Register) {
            setResult(RESULT_REGISTER);
            finish();
            return;
        }
        String accountName = accountInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        if (accountName.isEmpty() || email.isEmpty()) {
            errorText.setText(getString(R.string.sdk_error_fill_all_fields));
            return;
        }
        errorText.setText("");

        JSONObject body = new JSONObject();
        try {
            body.put("accountName", accountName);
            body.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        resetButton.setEnabled(false);
        requester.request(ActionType.TYPE_ACTION_RESET_PASSWORD, "/sdk/account/resetpassword", body, true, true, "");
    }

    @Override
    public void onPostExecuteSuccess(ActionType type, String body, String reply) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onPostExecuteError(ActionType type, String code, String description, String path, String reply) {
        resetButton.setEnabled(true);
        MessageHelper.showError(errorText, description);
    }
}
