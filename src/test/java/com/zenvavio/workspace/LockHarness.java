/*
 * Shared Robolectric helpers for the lock tests. startService grants overlay drawing, prepares the
 * service for binding and creates it; a screen-off broadcast then adds the lock to the window
 * manager, where shownLock and window find it. The touch and keypad helpers act on the views shown
 * there. reset empties the static instance fields after each test, so one test's service is not
 * seen by the next.
 */
package com.zenvavio.workspace;

import static org.robolectric.Shadows.*;

import android.app.*;
import android.content.*;
import android.os.*;
import android.view.*;
import android.widget.*;
import com.zenvavio.workspace.activity.*;
import com.zenvavio.workspace.keypad.screen.lock.*;
import com.zenvavio.workspace.noti.*;
import com.zenvavio.workspace.service.*;
import com.zenvavio.workspace.ui.*;
import java.time.*;
import org.junit.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadow.api.*;
import org.robolectric.shadows.*;
import org.robolectric.util.*;

/**
 * Base of the tests: runs the lock service as Android would (created, bindable, drawing over apps
 * allowed), finds what it shows, and forgets the running services after each test.
 */
public abstract class LockHarness {

    /**
     * The Robolectric application of the current test.
     */
    protected final Application app = RuntimeEnvironment.getApplication();

    /**
     * The ten keypad buttons; enter reads which digit each shows from its background, not from its
     * id.
     */
    public static final int[] PIN_IDS = {R.id.pin0, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4,
            R.id.pin5, R.id.pin6, R.id.pin7, R.id.pin8, R.id.pin9};

    public static ServiceController<ScreenLockService> startService() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the overlay permission checks pass.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<ScreenLockService> service = Robolectric.buildService(ScreenLockService.class);
        // Any bindService to ScreenLockService then receives this service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScreenLockService.class), service.get().onBind(null));
        // Only create runs; onStartCommand is left to callers such as AppStart.
        return service.create();
    }

    @After
    public void reset() {
        // Static singletons outlive a test in the same process, so they are cleared here.
        ReflectionHelpers.setStaticField(ScreenLockService.class, "instance", null);
        ReflectionHelpers.setStaticField(NotificationService.class, "instance", null);
    }

    public static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    public static void idle() {
        // Runs every task now due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void advance(long millis) {
        // Moves the clock forward by millis and runs each task that becomes due; for example,
        // advance(500) fires a postDelayed of 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        // Idled so that receivers have run before the call returns.
        idle();
    }

    public static LockView showLock() {
        startService();
        return relock();
    }

    public static LockView relock() {
        broadcast(Intent.ACTION_SCREEN_OFF);
        return shownLock();
    }

    public static LockView shownLock() {
        // Null when no LockView has been added, for example before a screen-off.
        return (LockView) window(LockView.class);
    }

    public static View window(Class<?> type) {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Checks the views in the order the window manager recorded them and returns the first
        // match.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (type.isInstance(view)) return view;
        }
        return null;
    }

    /**
     * Drags from the view's place through the root view by dy (up when negative); lets go unless hold.
     */
    public static void drag(View view, float dy, boolean hold) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Touches 10 pixels inside the view's top-left corner.
        float x = at[0] + 10, y = at[1] + 10;
        View root = view.getRootView();
        long now = SystemClock.uptimeMillis();
        // All events share one timestamp, so the drag takes no time; with hold the gesture stays
        // open for later events.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        if (!hold) root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /**
     * Taps the button whose label (its background) shows each digit of pin.
     */
    public static void enter(View pad, String pin) {
        for (char digit : pin.toCharArray()) {
            for (int id : PIN_IDS) {
                View button = pad.findViewById(id);
                // digit - '0' turns the character into an index, so '7' picks pinBackgrounds[7];
                // every button with that background is clicked.
                if (shadowOf(button.getBackground()).getCreatedFromResId() == PswActivity.pinBackgrounds[digit - '0']) {
                    button.performClick();
                }
            }
        }
    }

    public static int filledDots(View pad) {
        int filled = 0;
        for (int id : new int[]{R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4}) {
            // A dot counts as filled when its drawable came from pin_btn_press, so the result runs
            // from 0 to 4.
            if (shadowOf(((ImageView) pad.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.pin_btn_press) filled++;
        }
        return filled;
    }
}
