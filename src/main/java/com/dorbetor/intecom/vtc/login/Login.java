package com.dorbetor.intecom.vtc.login;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.dorbetor.intecom.vtc.vtclogin.R;

import sdk.login.LoginFragment;

/**
 * The login screen. It is opened for a result; LoginFragment sets RESULT_OK and finishes it once a
 * session is saved.
 */
public class Login extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_ui_login);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.lout_Login_Fragment, LoginFragment.newInstance())
                    .commit();
        }
    }
}
