package com.zenvavio.workspace.service;

import static com.zenvavio.workspace.LockHarness.broadcast;
import static com.zenvavio.workspace.LockHarness.hasWindow;
import static com.zenvavio.workspace.LockHarness.idle;
import static com.zenvavio.workspace.LockHarness.showLock;
import static com.zenvavio.workspace.LockHarness.shownLock;
import static com.zenvavio.workspace.LockHarness.startService;
import static com.zenvavio.workspace.LockHarness.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.internal.view.menu.d;

import com.zenvavio.workspace.LockHarness;

import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.zenvavio.workspace.activity.ScreenLockActivity;
import com.zenvavio.workspace.keypad.screen.lock.R;
import com.zenvavio.workspace.ui.LockView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenLockServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        LockHarness.reset();
    }

    private void setCallState(int state) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    @Test
    public void screenOffShowsLockOverlayWithServiceAsListener() {
        startService();
        assertNull(shownLock());
        broadcast(Intent.ACTION_SCREEN_OFF);
        LockView lock = shownLock();
        assertNotNull(lock);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) lock.getLayoutParams()).type);
        assertSame(ScreenLockService.getInstance(), ReflectionHelpers.getField(lock, "lockListener"));
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(1, windows().size());
    }

    @Test
    public void noLockDuringCallOrWithLockerOff() {
        startService();
        setCallState(TelephonyManager.CALL_STATE_RINGING);
        broadcast(Intent.ACTION_SCREEN_OFF);
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertNull(shownLock());
        setCallState(TelephonyManager.CALL_STATE_IDLE);
        d.b(app, "key_active_locker", false);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertNull(shownLock());
    }

    @Test
    public void refusedOverlayOpensPermissionScreen() {
        startService();
        ShadowSettings.setCanDrawOverlays(false);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertNull(shownLock());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
    }

    @Test
    public void previewShowsLockEvenWithLockerOff() {
        d.b(app, "key_active_locker", false);
        startService().startCommand(0, 1);
        assertNull(shownLock());
        Robolectric.buildService(ScreenLockService.class, new Intent().putExtra("preview_cmd", true))
                .create().startCommand(0, 2);
        assertNotNull(shownLock());
    }

    @Test
    public void unlockRemovesLockOnce() {
        LockView lock = showLock();
        lock.unlock();
        assertNull(shownLock());
        lock.unlock();
        ScreenLockService.getInstance().onUnlock();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void callHidesLockAndIdleShowsIt() {
        LockView lock = showLock();
        setCallState(TelephonyManager.CALL_STATE_RINGING);
        broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        assertEquals(View.GONE, lock.getVisibility());
        setCallState(TelephonyManager.CALL_STATE_IDLE);
        broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        assertEquals(View.VISIBLE, lock.getVisibility());
    }

    @Test
    public void brightnessBarSetsWindowBrightness() {
        LockView lock = showLock();
        ((SeekBar) lock.findViewById(R.id.skb_layout_slideup_brightness)).setProgress(51);
        assertEquals(0.2f, ((WindowManager.LayoutParams) lock.getLayoutParams()).screenBrightness, 0.001f);
    }

    @Test
    public void soundBindsServiceAndVibrateOnUnlock() {
        LockView lock = showLock();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        lock.unlock();
        idle();
        assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        d.b(app, "key_sound", false);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertNotNull(shownLock());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void licenceRefusedUnlocksAfterFiveMinutes() {
        showLock();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertNotNull(shownLock());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNull(shownLock());
    }

    private void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA), camera);
    }

    @Test
    public void cameraActivityHidesLockUntilCameraReturns() {
        LockView lock = showLock();
        installCamera();
        ScreenLockActivity activity = Robolectric.buildActivity(ScreenLockActivity.class).setup().get();
        assertEquals(View.GONE, lock.getVisibility());
        assertTrue(hasWindow(ScreenLockActivity.TouchBlockView.class));
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.example.camera", camera.getPackage());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertFalse(hasWindow(ScreenLockActivity.TouchBlockView.class));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOrClosedDialogsHandBackToLock() {
        LockView lock = showLock();
        installCamera();
        Robolectric.buildActivity(ScreenLockActivity.class).setup().get().onBackPressed();
        assertEquals(View.VISIBLE, lock.getVisibility());
        ScreenLockActivity activity = Robolectric.buildActivity(ScreenLockActivity.class).setup().get();
        assertEquals(View.GONE, lock.getVisibility());
        broadcast(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertFalse(hasWindow(ScreenLockActivity.TouchBlockView.class));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraActivityWithoutServiceOrCamera() {
        LockView lock = showLock();
        ScreenLockActivity activity = Robolectric.buildActivity(ScreenLockActivity.class).setup().get();
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        LockHarness.reset();
        installCamera();
        assertTrue(Robolectric.buildActivity(ScreenLockActivity.class).setup().get().isFinishing());
    }
}
