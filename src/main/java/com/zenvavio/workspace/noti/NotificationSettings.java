/*
 * Starts the system notification-access screen by its action string; if no activity handles it,
 * the exception is logged and nothing opens.
 */
package com.zenvavio.workspace.noti;

import android.app.Activity;
import android.content.Intent;

public final class NotificationSettings {

    /**
     * Opens the system's notification-access settings.
     */
    public static void open(Activity activity) {
        try {
            activity.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
