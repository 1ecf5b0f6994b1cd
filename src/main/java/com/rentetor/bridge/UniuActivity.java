/*
 * Acts as a launch gate before BridgeActivity. From Android 12 (API S) it requires
 * READ_PHONE_STATE first, and below that it opens BridgeActivity at once. It finishes itself after
 * launching. If the user denies the permission, it shows a toast and asks once more. A second
 * denial shows another toast and ends the process two seconds later.
 */
package com.rentetor.bridge;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class UniuActivity extends Activity {
    /**
     * Counts how many times the permission was re-requested after a denial. It starts at 0 and
     * becomes 1 after the single retry.
     */
    int permissionnumber = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only API S and above ask for READ_PHONE_STATE here. Older versions skip the check
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this, BridgeActivity.class);
                startActivity(intent);
                finish();
            } else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1024);
        }
        else{
            Intent intent = new Intent(this, BridgeActivity.class);
            startActivity(intent);
            finish();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1024:
                // An empty grantResults array counts as a denial, the same as an explicit refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, BridgeActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // On the first denial the count is 0, so it becomes 1 and the request is sent
                    // again. On the second denial the count is 1, so the exit branch runs.
                    if (permissionnumber < 1) {
                        permissionnumber++;
                        Toast.makeText(this, "Please agree phone permission, otherwise the game will not work properly",
                                Toast.LENGTH_SHORT).show();
                        ActivityCompat.requestPermissions(UniuActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE},
                                1024);
                    } else {
                        Toast.makeText(this, "You disagree with permission. The game is exiting",
                                Toast.LENGTH_SHORT).show();
                        // The Handler binds to the calling thread's looper, here the main thread.
                        // The two-second delay leaves time for the toast to appear before exit.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Ends the whole process, not just this activity.
                                System.exit(0);
                            }
                        }, 2000);
                    }
                }
                break;
            default:
                break;
        }
    }
}
