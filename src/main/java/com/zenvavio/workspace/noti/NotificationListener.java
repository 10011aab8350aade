/*
 * Receives notifications from NotificationService already turned into NotificationItems.
 */
package com.zenvavio.workspace.noti;

public interface NotificationListener {
    void onNotificationPosted(NotificationItem notification);
}
