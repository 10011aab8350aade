/*
 * Robolectric tests for the notification listener that feeds the lock's notification list. Before
 * each test the service is created, bound and connected. Notifications are built as
 * StatusBarNotification objects and either seeded as active or posted. Adapter rows are then
 * inflated to read name, message, time and icon. The tests also check that the service keeps the
 * shown lock in its listener field and drops it after unlock. Tapping a row must send the
 * notification's content intent: at once without a PIN, or after the PIN is typed.
 */
package com.zenvavio.workspace.noti;

import static com.zenvavio.workspace.utils.PrefUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.app.*;
import android.content.*;
import android.os.Process;
import android.service.notification.*;
import android.support.v4.view.*;
import android.text.format.*;
import android.view.*;
import android.widget.*;
import com.zenvavio.workspace.*;
import com.zenvavio.workspace.keypad.screen.lock.*;
import com.zenvavio.workspace.ui.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest extends LockHarness {

    private NotificationService service;
    private LockView lock;

    @Before
    public void connect() {
        // The listener is connected explicitly after binding, so active notifications exist before
        // a lock asks for them.
        service = Robolectric.buildService(NotificationService.class).create().bind().get();
        service.onListenerConnected();
    }

    /**
     * The request code id and the action OPEN_<id> make each content intent distinct, so a test
     * can tell which one was sent.
     */
    private StatusBarNotification sbn(int id, String title, String text) {
        Notification notification = new Notification.Builder(app, "chat")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(app, id, new Intent("OPEN_" + id), PendingIntent.FLAG_IMMUTABLE))
                .build();
        // Package, id, null tag and user make up the key, so two posts with the same id share one
        // key. The post time of 1000 ms feeds the time column.
        return new StatusBarNotification(app.getPackageName(), app.getPackageName(), id, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, 1000L);
    }

    private void post(int id, String title, String text) {
        service.onNotificationPosted(sbn(id, title, text));
        // idle runs pending main-looper work, so the list reflects the post before any assertion.
        idle();
    }

    private ListView list() {
        return (ListView) lock.findViewById(R.id.notify_listview);
    }

    private View row(int position, int id) {
        // Inflates a fresh row from the adapter on each call instead of reading attached children,
        // so it works without a layout pass.
        return list().getAdapter().getView(position, null, list()).findViewById(id);
    }

    private String text(int position, int id) {
        return ((TextView) row(position, id)).getText().toString();
    }

    @Test
    public void lockListsNotificationsShowingNow() {
        shadowOf(service).addActiveNotification(sbn(1, "Anna", "Lunch?"));
        lock = showLock();
        idle();
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Anna", text(0, R.id.name));
        assertEquals("Lunch?", text(0, R.id.msg));
        // Expected time is the post time of 1000 ms formatted with the device's time format.
        assertEquals(DateFormat.getTimeFormat(app).format(new Date(1000L)), text(0, R.id.when));
        assertNotNull(((ImageView) row(0, R.id.imageView)).getDrawable());
        assertSame(lock, field(service, "listener"));
        // With a notification listed, the blurred image iv_image is fully opaque.
        assertEquals(1f, lock.findViewById(R.id.iv_image).getAlpha(), 0f);
    }

    @Test
    public void postedNotificationsAddOrUpdateByKey() {
        lock = showLock();
        post(1, "Anna", "Lunch?");
        post(2, "Ben", "Call me");
        // Reposting id 1 replaces its row in place, and reposting id 2 unchanged adds nothing. The
        // result is two rows in first-post order.
        post(1, "Anna", "Lunch at one?");
        post(2, "Ben", "Call me");
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Lunch at one?", text(0, R.id.msg));
        assertEquals("Call me", text(1, R.id.msg));
    }

    @Test
    public void clickSendsIntentOnceUnlocksAndServiceForgetsLock() {
        lock = showLock();
        post(1, "Anna", "Lunch?");
        post(2, "Ben", "Call me");
        // Position 1 is Ben's row, so OPEN_2 is started. A second read returning null proves the
        // intent was sent once. The lock goes at once, but the service clears its listener only
        // after idle.
        list().performItemClick(null, 1, 1);
        assertEquals("OPEN_2", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shownLock());
        idle();
        assertNull(field(service, "listener"));
    }

    @Test
    public void withPinClickWaitsForPin() {
        put(app, "key_psw", "1234");
        lock = showLock();
        post(1, "Anna", "Lunch?");
        // With a PIN, the click moves the pager to page 0 and holds the intent until the right PIN
        // is entered.
        list().performItemClick(null, 0, 0);
        assertEquals(0, ((ViewPager) lock.findViewById(R.id.viewpager)).getCurrentItem());
        assertNull(shadowOf(app).getNextStartedActivity());
        enter(lock, "1234");
        assertEquals("OPEN_1", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shownLock());
    }
}
