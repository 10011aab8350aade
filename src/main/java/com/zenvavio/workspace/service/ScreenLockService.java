/*
 * Controls the lock window. The screen-off receiver registered in onCreate, and start commands
 * with "preview_cmd" set, both call LockLauncher.startLock, which is given this service. show adds
 * a full-screen overlay LockView through WindowManager, and onUnlock removes it. lockView is
 * non-null only while the window is attached, and each method that uses it checks for null first.
 * The running service is reachable through the static instance and through LockBinder.
 */
package com.zenvavio.workspace.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.zenvavio.workspace.effects.LockLauncher;
import com.zenvavio.workspace.keypad.screen.lock.R;
import com.zenvavio.workspace.lib.ZenvavioWorkspace;
import com.zenvavio.workspace.lock.LockAction;
import com.zenvavio.workspace.ui.LockView;

/**
 * Shows the lock when the screen goes off, as a window over everything, and takes it away on
 * unlock.
 */
public class ScreenLockService extends Service implements LockAction {

    /**
     * Set in onCreate and cleared in onDestroy.
     */
    private static ScreenLockService instance;

    private LockView lockView;
    private WindowManager.LayoutParams lockParams;

    /**
     * Registered in code, because the system does not deliver screen-off broadcasts to receivers
     * declared in the manifest.
     */
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startLock(false);
        }
    };

    public static ScreenLockService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only an intent carrying preview_cmd true shows the lock at once, passed as isTrigger
        // true. A null intent, as on a sticky restart, only resumes listening.
        if (intent != null && intent.getBooleanExtra("preview_cmd", false)) {
            startLock(true);
        }
        // Asks the system to recreate the service after it is killed; onStartCommand then gets a
        // null intent.
        return START_STICKY;
    }

    private void startLock(boolean isTrigger) {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        new LockLauncher().startLock(telephonyManager, isTrigger, this, this, true);
    }

    @Override
    public void onDestroy() {
        // Removes any lock window before instance is cleared, so the window does not outlive the
        // service.
        unregisterReceiver(screenOffReceiver);
        onUnlock();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LockBinder();
    }

    /**
     * Adds the lock window, unless one shows already. Refused when the app may not draw over
     * other apps.
     */
    @Override
    public void show(Context context) {
        // Only one lock window exists at a time.
        if (lockView != null) {
            return;
        }
        // Before Android M the overlay permission comes with the install, so only newer versions
        // are checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            throw new SecurityException("drawing over other apps is not allowed");
        }
        LockView view = (LockView) LayoutInflater.from(context).inflate(R.layout.lock_view, null);
        view.setLockListener(this);
        // From Android O, TYPE_APPLICATION_OVERLAY is the window type allowed for app overlays, so
        // older versions use the system-error type instead.
        lockParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        lockParams.flags |= new ZenvavioWorkspace().reflectNativeDip3(context);
        getWindowManager().addView(view, lockParams);
        // Assigned only after addView succeeds, so a failed add leaves no stale handle.
        lockView = view;
    }

    @Override
    public void onUnlock() {
        if (lockView != null) {
            getWindowManager().removeView(lockView);
            // Clearing the handle makes a second onUnlock do nothing.
            lockView = null;
        }
    }

    @Override
    public void setLockVisibility(int visibility) {
        if (lockView != null) {
            lockView.setVisibility(visibility);
        }
    }

    @Override
    public void onBrightnessChanged(int brightness) {
        if (lockView != null) {
            // Maps 0..255 onto the window's 0..1 range; for example, 128 gives about 0.502.
            // updateViewLayout applies it.
            lockParams.screenBrightness = brightness / 255f;
            getWindowManager().updateViewLayout(lockView, lockParams);
        }
    }

    public void playLockSound() {
        getAudioManager().playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
    }

    public void playUnlockSound() {
        getAudioManager().playSoundEffect(AudioManager.FX_KEYPRESS_RETURN);
    }

    private AudioManager getAudioManager() {
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    public class LockBinder extends Binder {
        /**
         * Lets clients that bind in the same process call the service object directly.
         */
        public ScreenLockService getService() {
            return ScreenLockService.this;
        }
    }
}
