/*
 * Stand-in for the IntelliJ Platform: shows notifications.
 */
package com.intellij.notification;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

public interface Notifications {
    void notify(Notification notification);

    final class Bus {
        private Bus() {
        }

        /** Hands the notification to whatever shows notifications. */
        public static void notify(Notification notification, Project project) {
            ApplicationManager.getApplication().getService(Notifications.class).notify(notification);
        }
    }
}
