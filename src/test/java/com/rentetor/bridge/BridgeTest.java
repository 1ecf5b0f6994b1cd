/*
 * Runs the Unity-facing app under Robolectric: the manifest's application class, the launch gate
 * that insists on the phone-state permission, the game activity's audio focus and intent handling,
 * the back-key exit dialog, and the SDKManager calls Unity makes for permissions, clipboard and
 * messages. setUp and tearDown wrap System.out through BridgeHost so lines printed as Unity
 * messages can be asserted on. Started activities are only recorded, so tests build the activity
 * they need, from the recorded intent where there is one.
 */
package com.rentetor.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.rentetor.bridge.util.ReConnectActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import app.tasks.AppConfig;
import au2.audition.vtcgame.dancing.aumobile.gamethoitrang.R;

/** The app's start, the launch gate, the game activity, the exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Robolectric creates the application named in the manifest for each test, so this is already
     * MyApplication.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        BridgeHost.listen();
    }

    @After
    public void tearDown() {
        // Must run after every test: a wrapper left in place would be wrapped again by the next
        // listen, and each message would then be recorded twice.
        BridgeHost.restore();
    }

    @Test
    public void theManifestApplicationRunsTheSdkStart() {
        assertTrue(app instanceof MyApplication);
        // modelName equals Build.MODEL only if the SDK start ran while the application was
        // created.
        assertEquals(Build.MODEL, AppConfig.modelName);
    }

    @Test
    public void launchGateOpensTheGameWhenPhoneStateIsGranted() {
        // Granted before the gate is built, so it forwards straight to BridgeActivity and finishes
        // without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        UniuActivity gate = Robolectric.buildActivity(UniuActivity.class).setup().get();
        assertEquals(BridgeActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void launchGateAsksOnceMoreThenSchedulesTheExit() {
        UniuActivity gate = Robolectric.buildActivity(UniuActivity.class).setup().get();
        PermissionsRequest first = shadowOf(gate).getLastRequestedPermission();
        // The gate asks with request code 1024; a first denial shows a toast and asks again with a
        // new request.
        BridgeHost.answer(gate, 1024, first.requestedPermissions, PackageManager.PERMISSION_DENIED);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please agree phone permission"));
        PermissionsRequest second = shadowOf(gate).getLastRequestedPermission();
        assertNotSame(first, second);

        BridgeHost.answer(gate, 1024, second.requestedPermissions, PackageManager.PERMISSION_DENIED);
        assertEquals("You disagree with permission. The game is exiting", ShadowToast.getTextOfLatestToast());
        // the exit is due 2 s later; the clock is not advanced, so it never runs here
        assertEquals(SystemClock.uptimeMillis() + 2000, ShadowLooper.shadowMainLooper().getNextScheduledTaskTime().toMillis());
        assertFalse(gate.isFinishing());
    }

    @Test
    public void gameActivityTakesAudioFocusWhileResumedAndForwardsItsIntent() {
        ActivityController<BridgeActivity> game = Robolectric.buildActivity(BridgeActivity.class).setup();
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        assertNotNull(audio.getLastAudioFocusRequest());
        assertNull(audio.getLastAbandonedAudioFocusListener());
        // Pausing gives up the audio focus taken on resume.
        game.pause();
        assertNotNull(audio.getLastAbandonedAudioFocusListener());

        Intent fromNotification = new Intent().putExtra(AppConfig.notiAccountNameKey, "player1");
        // newIntent replaces the activity's intent with the one passed in.
        game.newIntent(fromNotification);
        assertSame(fromNotification, game.get().getIntent());
        // the bridge reads the bill server through the activity handed over in onCreate
        assertEquals("http://localhost:18765/bill", SDKManager.GetBillServer());
    }

    @Test
    public void backOpensTheExitDialogWhoseCancelReturnsToTheGame() {
        BridgeActivity game = Robolectric.buildActivity(BridgeActivity.class).setup().get();
        // The back key is consumed and only opens the exit dialog; Robolectric records that start,
        // so the dialog is built from the recorded intent.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Intent dialogIntent = shadowOf(game).getNextStartedActivity();
        assertEquals(ReConnectActivity.class.getName(), dialogIntent.getComponent().getClassName());

        ReConnectActivity dialog = Robolectric.buildActivity(ReConnectActivity.class, dialogIntent).setup().get();
        // Cancel closes only the dialog: the game stays and ShadowProcess records no kill of this
        // process.
        dialog.findViewById(R.id.unium_btn_cancle).performClick();
        assertTrue(dialog.isFinishing());
        assertFalse(game.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void exitDialogYesEndsTheGame() {
        ReConnectActivity dialog = Robolectric.buildActivity(ReConnectActivity.class).setup().get();
        // Yes finishes the dialog and kills the app's own process, which ShadowProcess records
        // instead of performing.
        dialog.findViewById(R.id.unium_btn_yes).performClick();
        assertTrue(dialog.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void unityChecksAndRequestsAPermission() {
        BridgeActivity game = Robolectric.buildActivity(BridgeActivity.class).setup().get();
        // Permission code 2 maps to CAMERA; before any grant the check reaches Unity as the string
        // "false".
        SDKManager.checkPermission((short) 2);
        assertEquals("false", BridgeHost.last("checkPermissionCallBack"));

        SDKManager.getPermission((short) 2);
        PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(4097, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // The grant goes into the shadow application first because the delivered result alone does
        // not change what the later check reads.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Answered with the request's own code 4097; the result reaches Unity through
        // getPermissionCallBack as "true".
        BridgeHost.answer(game, 4097, request.requestedPermissions, PackageManager.PERMISSION_GRANTED);
        assertEquals("true", BridgeHost.last("getPermissionCallBack"));
        SDKManager.checkPermission((short) 2);
        assertEquals("true", BridgeHost.last("checkPermissionCallBack"));
    }

    @Test
    public void anInterruptedPermissionRequestCountsAsDenied() {
        Robolectric.buildActivity(BridgeActivity.class).setup();
        SDKManager.getPermission((short) 3);
        // the system cancels a second request while one is pending, with empty results
        SDKManager.getPermission((short) 3);
        // No answer is delivered in this test, yet Unity is still told "false".
        assertEquals("false", BridgeHost.last("getPermissionCallBack"));
    }

    @Test
    public void copyToClipboardPutsTheTextOnTheClipboard() {
        Robolectric.buildActivity(BridgeActivity.class).setup();
        SDKManager.copyToClipboard("hi");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void messagesReachUnityByCodeAndUnknownCodesAreDropped() {
        Robolectric.buildActivity(BridgeActivity.class).setup();
        SDKManager.javaSendMessageToUnity("Lobby", "OnNews", "n1");
        // Each callU3d code selects a UniuSDK method: 13 becomes sdkGetADID, 12 LogoutCallback and
        // 10 PayCallback, while code 5 sends nothing.
        SDKInterfaceImpl.getInstance().callU3d(13, "ad-1");
        SDKInterfaceImpl.getInstance().callU3d(12, "failed");
        SDKInterfaceImpl.getInstance().callU3d(5, "lost");
        SDKInterfaceImpl.getInstance().callU3d(10, "A1"); // not a JSON order: passed on as it is
        // The whole list is compared, so order matters and any extra message, such as one for code
        // 5, fails the test.
        assertEquals(java.util.Arrays.asList("Lobby OnNews n1", "UniuSDK sdkGetADID ad-1",
                "UniuSDK LogoutCallback failed", "UniuSDK PayCallback A1"), BridgeHost.messages);
    }
}
