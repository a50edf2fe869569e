/*
 * Stand-in for the IntelliJ Platform: one tab of a tool window.
 */
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public interface Content {
    JComponent getComponent();

    String getDisplayName();

    /** Disposed together with the content. */
    void setDisposer(Disposable disposer);

    Disposable getDisposer();
}
