package com.zenvavio.workspace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zenvavio.workspace.keypad.screen.lock.R;

import com.zenvavio.workspace.noti.NotificationService;
import com.zenvavio.workspace.service.ScreenLockService;
import com.zenvavio.workspace.ui.LockView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the lock service as Android would (created, bindable, drawing over apps allowed) and finds
 * what it shows.
 */
public final class LockHarness {

    public static ServiceController<ScreenLockService> startService() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<ScreenLockService> service = Robolectric.buildService(ScreenLockService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScreenLockService.class), service.get().onBind(null));
        return service.create();
    }

    /**
     * Forgets the running services that a test left behind.
     */
    public static void reset() {
        ReflectionHelpers.setStaticField(ScreenLockService.class, "instance", null);
        ReflectionHelpers.setStaticField(NotificationService.class, "instance", null);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        idle();
    }

    /**
     * Starts the service and turns the screen off: the lock shows.
     */
    public static LockView showLock() {
        startService();
        broadcast(Intent.ACTION_SCREEN_OFF);
        return shownLock();
    }

    public static boolean hasWindow(Class<?> type) {
        for (View view : windows()) {
            if (type.isInstance(view)) return true;
        }
        return false;
    }

    /**
     * Turns the screen off again, with the service already running.
     */
    public static LockView relock() {
        broadcast(Intent.ACTION_SCREEN_OFF);
        return shownLock();
    }

    /**
     * Drags the view vertically by dy pixels (negative is up) and lets go unless hold.
     */
    public static void drag(View view, float dy, boolean hold) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 400 + dy, 0));
        if (!hold) view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, 400 + dy, 0));
    }

    public static LockView shownLock() {
        for (View view : windows()) {
            if (view instanceof LockView) return (LockView) view;
        }
        return null;
    }

    public static java.util.List<View> windows() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    public static final int[] PIN_IDS = {R.id.pin0, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4,
            R.id.pin5, R.id.pin6, R.id.pin7, R.id.pin8, R.id.pin9};

    /**
     * Taps the button whose label (its background) shows each digit of pin.
     */
    public static void enter(View pad, String pin) {
        for (char digit : pin.toCharArray()) {
            for (int id : PIN_IDS) {
                View button = pad.findViewById(id);
                if (shadowOf(button.getBackground()).getCreatedFromResId()
                        == com.zenvavio.workspace.activity.PswActivity.pinBackgrounds[digit - '0']) {
                    button.performClick();
                    break;
                }
            }
        }
    }

    public static int filledDots(View pad) {
        int filled = 0;
        for (int id : new int[]{R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4}) {
            if (shadowOf(((ImageView) pad.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.pin_btn_press) filled++;
        }
        return filled;
    }
}
