/*
 * Robolectric tests for ScreenLockService, which shows LockView as a window overlay, and for
 * ScreenLockActivity, which launches a camera from the lock. Tests start the service or show the
 * lock through LockHarness. They change call state, preferences, overlay permission and
 * package-manager entries. They then check whether relock or shownLock finds a lock, its
 * visibility and window parameters, bound services, vibration and started intents. Camera tests
 * also track the TouchBlockView window. The activity adds it while the camera runs and removes it
 * on result, close-dialogs or destroy.
 */
package com.zenvavio.workspace.service;

import static com.zenvavio.workspace.utils.PrefUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.*;
import android.provider.*;
import android.telephony.*;
import android.view.*;
import android.widget.*;
import com.zenvavio.workspace.*;
import com.zenvavio.workspace.activity.*;
import com.zenvavio.workspace.keypad.screen.lock.*;
import com.zenvavio.workspace.ui.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ScreenLockServiceTest extends LockHarness {

    private void setCallState(int state) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    private ScreenLockActivity openCamera() {
        return Robolectric.buildActivity(ScreenLockActivity.class).setup().get();
    }

    /**
     * True while a TouchBlockView window is attached, found through the harness's window lookup.
     */
    private boolean blocked() {
        return window(ScreenLockActivity.TouchBlockView.class) != null;
    }

    @Test
    public void screenOffShowsLockOverlayWithServiceAsListener() {
        startService();
        assertNull(shownLock());
        LockView lock = relock();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) lock.getLayoutParams()).type);
        // The overlay window type lets the lock draw over other apps, and the service instance
        // itself receives the lock's unlock callbacks.
        assertSame(ScreenLockService.getInstance(), field(lock, "lockListener"));
    }

    @Test
    public void noLockDuringCallOrWithLockerOff() {
        startService();
        // The result while ringing is not checked. Off-hook must give no lock, and so must an idle
        // phone once key_active_locker is false.
        setCallState(TelephonyManager.CALL_STATE_RINGING);
        relock();
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(relock());
        setCallState(TelephonyManager.CALL_STATE_IDLE);
        put(app, "key_active_locker", false);
        assertNull(relock());
    }

    @Test
    public void refusedOverlayOpensPermissionScreen() {
        startService();
        // Without overlay permission no lock appears. The overlay settings screen opens instead,
        // addressed to this app by a package: URI.
        ShadowSettings.setCanDrawOverlays(false);
        assertNull(relock());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
    }

    @Test
    public void previewShowsLockEvenWithLockerOff() {
        put(app, "key_active_locker", false);
        // A plain start command with the locker off shows nothing. An intent with preview_cmd true
        // shows the lock anyway.
        startService().startCommand(0, 1);
        assertNull(shownLock());
        Robolectric.buildService(ScreenLockService.class, new Intent().putExtra("preview_cmd", true)).create().startCommand(0, 2);
        assertNotNull(shownLock());
    }

    @Test
    public void unlockRemovesLockOnce() {
        LockView lock = showLock();
        // A second unlock and a direct onUnlock after removal must not throw; no other effect is
        // asserted.
        lock.unlock();
        assertNull(shownLock());
        lock.unlock();
        ScreenLockService.getInstance().onUnlock();
    }

    @Test
    public void callHidesLockAndIdleShowsIt() {
        LockView lock = showLock();
        // A phone-state broadcast while ringing hides the lock with GONE; the next one while idle
        // shows it again.
        setCallState(TelephonyManager.CALL_STATE_RINGING);
        broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        assertEquals(View.GONE, lock.getVisibility());
        setCallState(TelephonyManager.CALL_STATE_IDLE);
        broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        assertEquals(View.VISIBLE, lock.getVisibility());
    }

    @Test
    public void brightnessBarSetsWindowBrightness() {
        // Progress 51 gives 0.2 because 51 / 255 = 0.2, so the bar's 0 to 255 range is scaled to
        // the window's 0 to 1 brightness.
        LockView lock = showLock();
        ((SeekBar) lock.findViewById(R.id.skb_layout_slideup_brightness)).setProgress(51);
        assertEquals(0.2f, ((WindowManager.LayoutParams) lock.getLayoutParams()).screenBrightness, 0.001f);
    }

    @Test
    public void soundBindsServiceAndVibrateOnUnlock() {
        // With sound on, showing binds one service. Unlocking unbinds it and vibrates for 50 ms.
        // With key_sound false the relocked view binds nothing.
        showLock();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        shownLock().unlock();
        idle();
        assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        put(app, "key_sound", false);
        assertNotNull(relock());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void licenceRefusedUnlocksAfterFiveMinutes() {
        showLock();
        // The lock is still shown at 290 s and gone by 300 s, so a timer started with the lock
        // removes it within that window.
        advance(290_000);
        assertNotNull(shownLock());
        advance(10_000);
        assertNull(shownLock());
    }

    /**
     * Lets the still-image camera intent resolve to a package, which the activity then sets as the
     * target of its intent.
     */
    private void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA), camera);
    }

    @Test
    public void cameraActivityHidesLockUntilCameraBackOrClosedDialogs() {
        LockView lock = showLock();
        installCamera();
        // Opening the activity hides the lock and adds the touch blocker while the camera is
        // started for a result.
        ScreenLockActivity activity = openCamera();
        assertEquals(View.GONE, lock.getVisibility());
        assertTrue(blocked());
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.example.camera", camera.getPackage());
        // A cancelled result restores the lock, removes the blocker and finishes the activity.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertFalse(blocked());
        assertTrue(activity.isFinishing());
        openCamera().onBackPressed();
        assertEquals(View.VISIBLE, lock.getVisibility());
        activity = openCamera();
        // Closing system dialogs has the same effect as the camera returning.
        broadcast(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertFalse(blocked());
        assertTrue(activity.isFinishing());
        // An activity destroyed right after setup also leaves no blocker attached.
        Robolectric.buildActivity(ScreenLockActivity.class).setup().destroy();
        assertFalse(blocked());
    }

    @Test
    public void cameraActivityWithoutServiceOrCamera() {
        LockView lock = showLock();
        // With no camera package the lock stays visible and nothing is started.
        ScreenLockActivity activity = openCamera();
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After the harness reset, an installed camera alone makes the activity finish at once
        // without adding the blocker.
        reset();
        installCamera();
        assertTrue(openCamera().isFinishing());
        assertFalse(blocked());
    }
}
