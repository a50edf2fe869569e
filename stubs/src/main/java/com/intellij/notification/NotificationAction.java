/*
 * Stand-in for the IntelliJ Platform: an action offered on a notification.
 */
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public abstract class NotificationAction extends AnAction {
    private Notification myNotification;

    public NotificationAction(String text) { super(text); }

    /** The notification it was shown on; set when it is shown. */
    public void setNotification(Notification notification) { myNotification = notification; }

    @Override
    public final void actionPerformed(AnActionEvent e) { actionPerformed(e, myNotification); }

    public abstract void actionPerformed(AnActionEvent e, Notification notification);

    /** Runs the action, then expires the notification. */
    public static NotificationAction createSimpleExpiring(String text, Runnable action) {
        return new NotificationAction(text) {
            @Override
            public void actionPerformed(AnActionEvent e, Notification notification) {
                action.run();
                if (notification != null) notification.expire();
            }
        };
    }
}
