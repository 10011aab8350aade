package com.zenvavio.workspace.noti;

import static com.zenvavio.workspace.LockHarness.enter;
import static com.zenvavio.workspace.LockHarness.idle;
import static com.zenvavio.workspace.LockHarness.showLock;
import static com.zenvavio.workspace.LockHarness.shownLock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.support.v7.internal.view.menu.d;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavio.workspace.LockHarness;
import com.zenvavio.workspace.keypad.screen.lock.R;
import com.zenvavio.workspace.ui.LockView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationService service;

    @Before
    public void connect() {
        service = Robolectric.buildService(NotificationService.class).create().bind().get();
        service.onListenerConnected();
    }

    @After
    public void tearDown() {
        LockHarness.reset();
    }

    private StatusBarNotification sbn(int id, String title, String text) {
        Notification notification = new Notification.Builder(app, "chat")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(app, id, new Intent("com.example.OPEN_" + id), PendingIntent.FLAG_IMMUTABLE))
                .build();
        return new StatusBarNotification(app.getPackageName(), app.getPackageName(), id, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, 1000L);
    }

    private ListView list(LockView lock) {
        return (ListView) lock.findViewById(R.id.notify_listview);
    }

    private String row(LockView lock, int position, int field) {
        ListView list = list(lock);
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(field)).getText().toString();
    }

    @Test
    public void lockListsNotificationsShowingNow() {
        assertSame(service, NotificationService.getInstance());
        shadowOf(service).addActiveNotification(sbn(1, "Anna", "Lunch?"));
        LockView lock = showLock();
        idle();
        assertEquals(1, list(lock).getAdapter().getCount());
        assertEquals("Anna", row(lock, 0, R.id.name));
        assertEquals("Lunch?", row(lock, 0, R.id.msg));
        assertEquals(android.text.format.DateFormat.getTimeFormat(app).format(new java.util.Date(1000L)), row(lock, 0, R.id.when));
        ListView list = list(lock);
        assertNotNull(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.imageView)).getDrawable());
    }

    @Test
    public void postedNotificationsAddOrUpdateByKey() {
        LockView lock = showLock();
        service.onNotificationPosted(sbn(1, "Anna", "Lunch?"));
        service.onNotificationPosted(sbn(2, "Ben", "Call me"));
        idle();
        assertEquals(2, list(lock).getAdapter().getCount());
        service.onNotificationPosted(sbn(1, "Anna", "Lunch at one?"));
        service.onNotificationPosted(sbn(2, "Ben", "Call me"));
        idle();
        assertEquals(2, list(lock).getAdapter().getCount());
        assertEquals("Lunch at one?", row(lock, 0, R.id.msg));
        assertEquals("Call me", row(lock, 1, R.id.msg));
    }

    @Test
    public void clickSendsIntentOnceAndUnlocks() {
        LockView lock = showLock();
        service.onNotificationPosted(sbn(1, "Anna", "Lunch?"));
        service.onNotificationPosted(sbn(2, "Ben", "Call me"));
        idle();
        list(lock).performItemClick(null, 1, 1);
        assertEquals("com.example.OPEN_2", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shownLock());
    }

    @Test
    public void withPinClickWaitsForPin() {
        d.b(app, "key_psw", "1234");
        LockView lock = showLock();
        service.onNotificationPosted(sbn(1, "Anna", "Lunch?"));
        idle();
        list(lock).performItemClick(null, 0, 0);
        assertEquals(0, ((ViewPager) lock.findViewById(R.id.viewpager)).getCurrentItem());
        assertNull(shadowOf(app).getNextStartedActivity());
        enter(lock.findViewById(R.id.psw_view), "1234");
        assertEquals("com.example.OPEN_1", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shownLock());
    }

    @Test
    public void serviceForgetsListenerWhenLockGoes() {
        LockView lock = showLock();
        assertSame(lock, ReflectionHelpers.getField(service, "listener"));
        lock.unlock();
        idle();
        assertNull(ReflectionHelpers.getField(service, "listener"));
    }
}
