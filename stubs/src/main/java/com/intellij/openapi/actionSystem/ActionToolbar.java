/*
 * Stand-in for the IntelliJ Platform: a toolbar of action buttons.
 */
package com.intellij.openapi.actionSystem;

import javax.swing.JComponent;

public interface ActionToolbar {
    JComponent getComponent();

    /** The component whose context the toolbar's actions get. */
    void setTargetComponent(JComponent component);

    JComponent getTargetComponent();
}
