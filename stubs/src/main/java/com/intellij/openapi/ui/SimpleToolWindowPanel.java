/*
 * Stand-in for the IntelliJ Platform: a tool window panel with a toolbar above its content.
 */
package com.intellij.openapi.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class SimpleToolWindowPanel extends JPanel {
    private final boolean myVertical;
    private JComponent myToolbar;
    private JComponent myContent;

    /**
     * borderless is ignored here; the platform panel uses it to decide on borders.
     */
    public SimpleToolWindowPanel(boolean vertical, boolean borderless) {
        super(new BorderLayout());
        myVertical = vertical;
    }

    public void setToolbar(JComponent c) {
        if (myToolbar != null) remove(myToolbar);
        myToolbar = c;
        if (c != null) add(c, myVertical ? BorderLayout.NORTH : BorderLayout.WEST);
        revalidate();
    }

    public void setContent(JComponent c) {
        if (myContent != null) remove(myContent);
        myContent = c;
        add(c, BorderLayout.CENTER);
        revalidate();
    }
}
