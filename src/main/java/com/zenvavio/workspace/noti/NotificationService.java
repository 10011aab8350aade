/*
 * Turns StatusBarNotifications into NotificationItems and passes them to one NotificationListener.
 * A static instance is set only while the system keeps the listener connected, so getInstance
 * returns null at other times. The expected order is init to capture the active notifications,
 * then setListener to replay that capture. After that, new posts go straight to the listener.
 */
package com.zenvavio.workspace.noti;

import android.app.Notification;
import android.graphics.drawable.Icon;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Bound by the system for notification access. While connected it is the running instance, and
 * it hands the notifications to the lock's listener.
 */
public class NotificationService extends NotificationListenerService {

    private static NotificationService instance;

    private NotificationListener listener;
    private final List<NotificationItem> showing = new ArrayList<NotificationItem>();

    public static NotificationService getInstance() {
        return instance;
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Set only once connected, since getActiveNotifications works only while the listener is
        // connected.
        instance = this;
    }

    @Override
    public void onListenerDisconnected() {
        // Cleared both on disconnect and on destroy, so getInstance stops handing out a service
        // that no longer gets notifications.
        instance = null;
        super.onListenerDisconnected();
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /**
     * Gathers the notifications showing now.
     */
    public void init() {
        // Clearing first makes a repeated init replace the capture instead of adding to it.
        showing.clear();
        try {
            StatusBarNotification[] active = getActiveNotifications();
            if (active != null) {
                for (StatusBarNotification sbn : active) {
                    showing.add(toItem(sbn));
                }
            }
        } catch (Exception e) {
            // A failure, such as calling before connection, is only logged, and the list keeps
            // whatever was added before it.
            e.printStackTrace();
        }
    }

    /**
     * Keeps the listener and hands it the notifications gathered by init.
     */
    public void setListener(NotificationListener listener) {
        this.listener = listener;
        // A null listener only stops delivery. The capture is kept, so setting a listener again
        // replays the same items.
        if (listener != null) {
            for (NotificationItem item : showing) {
                listener.onNotificationPosted(item);
            }
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Posts that arrive while no listener is set are dropped, not queued.
        if (listener != null) {
            listener.onNotificationPosted(toItem(sbn));
        }
    }

    private NotificationItem toItem(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        NotificationItem item = new NotificationItem();
        item.key = sbn.getKey();
        item.id = sbn.getId();
        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        // Title and text stay null when the notification lacks those extras.
        item.title = title == null ? null : title.toString();
        item.text = text == null ? null : text.toString();
        // Uses the device's 12- or 24-hour time format; the date is left out.
        item.time = DateFormat.getTimeFormat(this).format(new Date(sbn.getPostTime()));
        Icon icon = notification.getSmallIcon();
        try {
            // Uses the notification's small icon, or the posting app's icon when there is none; if
            // loading fails, icon stays null.
            item.icon = icon != null ? icon.loadDrawable(this)
                    : getPackageManager().getApplicationIcon(sbn.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        item.contentIntent = notification.contentIntent;
        return item;
    }
}
