package com.rentetor.bridge.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import au2.audition.vtcgame.dancing.aumobile.gamethoitrang.R;

/**
 * Exit dialog opened by Back in BridgeActivity. Yes ends the game: every activity of the task is
 * finished and the process is killed. Cancel closes the dialog and the game is in front again.
 */
public class ReConnectActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uniu_reconnect);
        findViewById(R.id.unium_btn_yes).setOnClickListener(this);
        findViewById(R.id.unium_btn_cancle).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.unium_btn_yes) {
            finishAffinity();
            android.os.Process.killProcess(android.os.Process.myPid());
        } else if (v.getId() == R.id.unium_btn_cancle) {
            finish();
        }
    }
}
