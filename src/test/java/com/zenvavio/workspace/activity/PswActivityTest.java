/*
 * Robolectric tests for the PIN-setting screen. Each test builds PswActivity through its lifecycle
 * and types on its view tree with the inherited enter helper. It then checks the title, the filled
 * dots, the stored key_psw preference, the toast and the intent back to MainActivity. The dots of
 * a finished entry stay filled until 100 ms of scheduler time pass, so each test calls advance
 * between the first and second entries.
 */
package com.zenvavio.workspace.activity;

import static com.zenvavio.workspace.utils.PrefUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.view.*;
import android.widget.*;
import com.zenvavio.workspace.*;
import com.zenvavio.workspace.keypad.screen.lock.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.fakes.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PswActivityTest extends LockHarness {

    /**
     * setup() runs create, start and resume, so the pad is laid out and clickable before any digit
     * is entered.
     */
    private PswActivity open() {
        return Robolectric.buildActivity(PswActivity.class).setup().get();
    }

    private String title(PswActivity activity) {
        return ((TextView) activity.findViewById(R.id.psw_title)).getText().toString();
    }

    /**
     * Reads the intent started by this activity and consumes it, so it can be asserted only once
     * per activity instance.
     */
    private void assertBackToMain(PswActivity activity) {
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void samePinTwiceIsSaved() {
        PswActivity activity = open();
        View pad = activity.getWindow().getDecorView();
        enter(pad, "2580");
        assertEquals(activity.getString(R.string.confirm_psw), title(activity));
        // Without this advance the four dots of the first entry are still filled, as the mismatch
        // test below shows.
        advance(100);
        enter(pad, "2580");
        assertEquals("2580", get(app, "key_psw", ""));
        assertEquals("New password saved", ShadowToast.getTextOfLatestToast());
        assertBackToMain(activity);
    }

    @Test
    public void mismatchRetriesAgainstFirstEntry() {
        PswActivity activity = open();
        View pad = activity.getWindow().getDecorView();
        enter(pad, "1111");
        advance(100);
        enter(pad, "2222");
        assertEquals(activity.getString(R.string.retry_psw), title(activity));
        // The extra digit typed while the mismatched dots are still shown leaves four filled, so
        // it is dropped. Only after 100 ms do the dots clear. The next 1111 is then matched
        // against the first entry and saved.
        enter(pad, "1");
        assertEquals(4, filledDots(pad));
        advance(100);
        assertEquals(0, filledDots(pad));
        assertEquals("", get(app, "key_psw", ""));
        enter(pad, "1111");
        assertEquals("1111", get(app, "key_psw", ""));
    }

    @Test
    public void shuffledPadEntersTheDigitItShows() {
        // With key_number set, storing 3907 proves that each press records the digit its button
        // shows, not the button's position.
        put(app, "key_number", true);
        PswActivity activity = open();
        View pad = activity.getWindow().getDecorView();
        enter(pad, "3907");
        advance(100);
        enter(pad, "3907");
        assertEquals("3907", get(app, "key_psw", ""));
    }

    @Test
    public void backAndHomeReturnToSettings() {
        PswActivity activity = open();
        activity.onBackPressed();
        assertBackToMain(activity);
        activity = open();
        // android.R.id.home is the item the action bar's up button delivers; the feature id
        // argument is 0.
        activity.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
        assertBackToMain(activity);
    }
}
