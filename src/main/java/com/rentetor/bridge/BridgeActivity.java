/*
 * Runs the Unity player screen with the keyguard dismissed and the screen kept on, and registers
 * itself with SDKManager as the activity its static calls use. Lifecycle, new-intent,
 * activity-result and configuration callbacks go to the ActivityAdapter singleton before the
 * superclass call. Audio focus is requested on resume and given up on pause. Permission results
 * with request code 4097 go back to Unity, and all other codes go to the adapter.
 */
package com.rentetor.bridge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.rentetor.bridge.adapter.ActivityAdapter;
import com.rentetor.bridge.util.ReConnectActivity;

public class BridgeActivity extends UnityPlayerActivity {
    private static final String TAG = "BridgeActivity";
    protected UnityPlayer mUnityPlayer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the activity show over a non-secure lock screen without the user unlocking first.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        //Always on
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Stores this activity in SDKManager's static act field. SDKManager.init, checkPermission,
        // getPermission and GetBillServer read that field, so they need this activity to have been
        // created first.
        SDKManager.getSDKInterface().setmContext(this);
    }


    /**
     * With true it requests transient focus on the music stream, and with false it releases focus
     * held by the same listener. Both AudioManager calls return AUDIOFOCUS_REQUEST_GRANTED on
     * success, so true means the request or release succeeded, not that sound is muted.
     */
    public boolean muteAudio(boolean bMute) {
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        int result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        if (bMute) {
            result = audioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            result = audioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
        }

        boolean on = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        Log.d(TAG, "pauseMusic bMute=" + bMute + " result=" + on);

        return on;
    }

	@Override
	protected void onStart() {
        ActivityAdapter.getInstance().onStart(this);
        super.onStart();
    }

    @Override
	public void onPause() {
        ActivityAdapter.getInstance().onPause(this);
        super.onPause();

        // Releases focus only after super.onPause, so focus is held as long as the activity stays
        // in the foreground.
        muteAudio(false);
	}

    @Override
	public void onResume() {
        ActivityAdapter.getInstance().onResume(this);
        super.onResume();

        // Takes focus again on every resume, pairing with the release in onPause.
        muteAudio(true);
    }

    @Override
    public void onStop(){
        ActivityAdapter.getInstance().onStop(this);
        super.onStop();
    }

    @Override
    public void onRestart(){
        ActivityAdapter.getInstance().onRestart(this);
        super.onRestart();
    }

	@Override
	protected void onDestroy() {
        ActivityAdapter.getInstance().onDestroy(this);
        super.onDestroy();
	}

	@Override
    public void onNewIntent(Intent intent){
        ActivityAdapter.getInstance().onNewIntent(intent, this);
        super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data){
        ActivityAdapter.getInstance().onActivityResult(requestCode, resultCode, data, this);
        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration configuration){
        ActivityAdapter.getInstance().onConfigurationChanged(configuration);
		super.onConfigurationChanged(configuration);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key opens ReConnectActivity and returns true, so the event never reaches the
        // Unity player's own back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(BridgeActivity.this, ReConnectActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 4097: request code used by SDKManager.getPermission
        if (requestCode == 4097) {
            // An empty grantResults, as from an interrupted request, counts as denial. Unity
            // receives the strings "true" or "false".
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                SDKManager.javaSendMessageToUnity("getPermissionCallBack","true");
            else
                SDKManager.javaSendMessageToUnity("getPermissionCallBack","false");
        } else
        {
            // Every request code other than 4097 is left for the adapter to handle.
            ActivityAdapter.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Only logs focus changes. The same instance must be passed to both requestAudioFocus and
     * abandonAudioFocus, or the release would not match the request.
     */
    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "onAudioFocusChange focusChange = " + focusChange);
        }
    };
}
