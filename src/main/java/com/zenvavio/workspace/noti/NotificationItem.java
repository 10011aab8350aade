package com.zenvavio.workspace.noti;

import android.app.PendingIntent;
import android.graphics.drawable.Drawable;

/**
 * One notification as the lock's list shows it.
 */
public class NotificationItem {
    public String key;
    public int id;
    public String title;
    public String text;
    /**
     * Shown as is.
     */
    public String time;
    public Drawable icon;
    public PendingIntent contentIntent;
}
