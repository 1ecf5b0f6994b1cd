package com.dorbetor.intecom.vtc.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorbetor.intecom.vtc.vtclogin.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.tasks.AppConfig;

/**
 * Offers to continue with the stored session (extra "responseData": the auto-login reply, whose
 * "info" is the account). Continue returns the reply with RESULT_OK; other account gives
 * RESULT_CANCELED.
 */
public class ReLogin extends Activity implements View.OnClickListener {

    private String responseData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_ui_relogin);
        responseData = getIntent().getStringExtra("responseData");

        String accountName = "";
        try {
            JSONObject info = new JSONObject(String.valueOf(responseData)).optJSONObject("info");
            if (info != null) {
                accountName = info.optString(AppConfig.accountNameKey);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView accountText = findViewById(R.id.tv_ReLoginAccount);
        accountText.setText(getString(R.string.sdk_relogin_account, accountName));

        findViewById(R.id.btn_Continue).setOnClickListener(this);
        findViewById(R.id.btn_OtherAccount).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_Continue) {
            Intent data = new Intent();
            data.putExtra("responseData", responseData);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
