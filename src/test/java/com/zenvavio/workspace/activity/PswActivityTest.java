package com.zenvavio.workspace.activity;

import static com.zenvavio.workspace.LockHarness.enter;
import static com.zenvavio.workspace.LockHarness.filledDots;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.internal.view.menu.d;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zenvavio.workspace.keypad.screen.lock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PswActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private PswActivity open() {
        return Robolectric.buildActivity(PswActivity.class).setup().get();
    }

    private String title(PswActivity activity) {
        return ((TextView) activity.findViewById(R.id.psw_title)).getText().toString();
    }

    private void assertBackToMain(PswActivity activity) {
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void samePinTwiceIsSaved() {
        PswActivity activity = open();
        View pad = activity.getWindow().getDecorView();
        enter(pad, "2580");
        assertEquals(4, filledDots(pad));
        assertEquals(activity.getString(R.string.confirm_psw), title(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, filledDots(pad));
        enter(pad, "2580");
        assertEquals("2580", d.a(app, "key_psw", ""));
        assertEquals("New password 2580", ShadowToast.getTextOfLatestToast());
        assertBackToMain(activity);
    }

    @Test
    public void mismatchRetriesAgainstFirstEntry() {
        PswActivity activity = open();
        View pad = activity.getWindow().getDecorView();
        enter(pad, "1111");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        enter(pad, "2222");
        assertEquals(activity.getString(R.string.retry_psw), title(activity));
        enter(pad, "1");
        assertEquals(4, filledDots(pad));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, filledDots(pad));
        assertEquals("", d.a(app, "key_psw", ""));
        enter(pad, "1111");
        assertEquals("1111", d.a(app, "key_psw", ""));
    }

    @Test
    public void shuffledPadEntersTheDigitItShows() {
        d.b(app, "key_number", true);
        PswActivity activity = open();
        View pad = activity.getWindow().getDecorView();
        enter(pad, "3907");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        enter(pad, "3907");
        assertEquals("3907", d.a(app, "key_psw", ""));
    }

    @Test
    public void backAndHomeReturnToSettings() {
        PswActivity activity = open();
        activity.onBackPressed();
        assertBackToMain(activity);
        PswActivity other = open();
        MenuItem home = new RoboMenuItem(android.R.id.home);
        other.onMenuItemSelected(0, home);
        assertBackToMain(other);
    }
}
