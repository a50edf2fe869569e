/*
 * Stand-in for the IntelliJ Platform: how serious a notification is.
 */
package com.intellij.notification;

public enum NotificationType {
    INFORMATION, WARNING, ERROR
}
