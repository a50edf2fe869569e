/*
 * Stand-in for the IntelliJ Platform: makes and finds popups.
 */
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.application.ApplicationManager;

import java.awt.Component;
import java.util.List;

public abstract class JBPopupFactory {
    public static JBPopupFactory getInstance() { return ApplicationManager.getApplication().getService(JBPopupFactory.class); }

    /** The open popups shown over the window that holds the component. */
    public abstract List<JBPopup> getChildPopups(Component parent);
}
