/*
 * Opens the still-image camera from the lock screen while the lock is hidden. onCreate resolves a
 * camera activity, tells ScreenLockService to set the lock GONE, adds a status-bar-high overlay
 * over the top of the screen, and starts the camera for a result. A camera result, a back press or
 * ACTION_CLOSE_SYSTEM_DIALOGS each run dismissLock, which removes the overlay, sets the lock
 * VISIBLE again and finishes. onDestroy unregisters the receiver and removes any overlay still
 * attached.
 */
package com.zenvavio.workspace.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zenvavio.workspace.lib.ZenvavioWorkspace;
import com.zenvavio.workspace.service.ScreenLockService;

import java.util.List;

public class ScreenLockActivity extends Activity {

    private WindowManager windowManager;
    /**
     * Built in the constructor, registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver homeKeyReceiver;

    /**
     * Stays null until showOverlay runs, so dismissLock and onDestroy check it first.
     */
    private TouchBlockView overlay;

    /**
     * The receiver is created here so it already exists when onCreate registers it.
     * ACTION_CLOSE_SYSTEM_DIALOGS, sent for example on a home-key press, dismisses the lock.
     */
    public ScreenLockActivity() {
        final ScreenLockActivity activity = this;
        homeKeyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    activity.dismissLock();
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(
                intent, 0);

        // When no camera activity resolves, nothing is hidden or launched and the activity stays
        // open.
        if (list != null && list.size() > 0) {
            // The package of the first resolved activity is used to target the camera intent.
            ResolveInfo bestActivity = list.get(0);
            String packageName = bestActivity.activityInfo.packageName;
            // Sent before the camera opens. dismissLock later sends View.VISIBLE. Without the
            // service the activity is finishing, so no overlay is added.
            sendServiceCommand(View.GONE);
            if (!isFinishing()) {
                showOverlay();
            }
            launchCameraApp(packageName);
        }

        // The receiver is registered even when no camera was found.
        registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        dismissLock();
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(homeKeyReceiver);
            // An overlay that dismissLock did not remove goes with the activity.
            if (overlay != null && overlay.getParent() != null) {
                windowManager.removeView(overlay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void showOverlay() {
        try {
            overlay = new TouchBlockView(this);
            // The overlay is full width and as tall as the status bar, and it is pinned to the top
            // by the gravity set below.
            WindowManager.LayoutParams blockParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    getStatusBarHeight(this), WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);

            // Extra flags returned by reflectNativeDip3 are combined with FLAG_LAYOUT_IN_SCREEN.
            blockParams.flags |= new ZenvavioWorkspace().reflectNativeDip3(this);
            blockParams.gravity = Gravity.TOP;
            // If addView fails, overlay is still set but has no parent, so onDestroy checks
            // getParent before removing it.
            windowManager.addView(overlay, blockParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int getStatusBarHeight(Context context) {
        // The value 24 is kept only when getIdentifier throws; an identifier of 0 is still passed
        // to getDimensionPixelSize.
        int resourceId = 24;

        try {
            resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return context.getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * With no service instance the activity finishes instead, and onCreate reads isFinishing to
     * skip the overlay.
     */
    private void sendServiceCommand(int cmd) {
        try {
            if (ScreenLockService.getInstance() != null) {
                ScreenLockService.getInstance().setLockVisibility(cmd);
            } else {
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private void launchCameraApp(String packageName) {
        try {
            Intent intent = new Intent(
                    MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            // setPackage below narrows the intent to the first matching camera app.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if (packageName != null) {
                intent.setPackage(packageName);
            }

            // Any result for request 200, whether OK or cancelled, runs dismissLock from
            // onActivityResult.
            startActivityForResult(intent, 200);
        } catch (Exception e) {
            // If the camera cannot start, the lock is restored straight away.
            e.printStackTrace();
            dismissLock();
        }
    }

    /**
     * The service is told View.VISIBLE and the activity finishes even when removing the overlay
     * fails.
     */
    private void dismissLock() {
        try {
            if (overlay != null) {
                windowManager.removeView(overlay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendServiceCommand(View.VISIBLE);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back restores the lock and finishes instead of calling super.onBackPressed.
        dismissLock();
    }

    /**
     * Swallows all touches over the status bar area.
     */
    public static final class TouchBlockView extends ViewGroup {
        public TouchBlockView(Context context) {
            super(context);
        }

        /**
         * The view never lays out children, so it draws nothing of its own.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return true;
        }
    }

}
