/*
 * Stand-in for the IntelliJ Platform: a popup window.
 */
package com.intellij.openapi.ui.popup;

public interface JBPopup {
    void cancel();
}
