/*
 * Stand-in for the IntelliJ Platform: makes scroll panes.
 */
package com.intellij.ui;

import javax.swing.JScrollPane;
import java.awt.Component;

public final class ScrollPaneFactory {
    private ScrollPaneFactory() {
    }

    public static JScrollPane createScrollPane(Component view) { return new JScrollPane(view); }
}
