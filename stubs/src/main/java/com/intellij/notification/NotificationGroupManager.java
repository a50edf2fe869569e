/*
 * Stand-in for the IntelliJ Platform: finds declared notification groups.
 */
package com.intellij.notification;

import com.intellij.openapi.application.ApplicationManager;

public abstract class NotificationGroupManager {
    public static NotificationGroupManager getInstance() { return ApplicationManager.getApplication().getService(NotificationGroupManager.class); }

    /** The declared group with that id, or null. */
    public abstract NotificationGroup getNotificationGroup(String groupId);
}
