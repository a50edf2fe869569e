/*
 * Stand-in for the IntelliJ Platform: a declared group of notifications.
 */
package com.intellij.notification;

public class NotificationGroup {
    private final String myDisplayId;

    public NotificationGroup(String displayId) { myDisplayId = displayId; }

    public Notification createNotification(String title, String content, NotificationType type) {
        return new Notification(myDisplayId, title, content, type);
    }
}
