/*
 * Stand-in for the IntelliJ Platform: a line of styled text fragments with an icon.
 */
package com.intellij.ui;

import javax.swing.JLabel;
import java.awt.Color;

/** Fragments are shown as one line of HTML on a label. */
public class SimpleColoredComponent extends JLabel {
    private final StringBuilder myHtml = new StringBuilder();

    public void append(String fragment) { append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES); }

    public void append(String fragment, SimpleTextAttributes attributes) {
        String t = fragment.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace(" ", "&nbsp;");
        Color c = attributes.getFgColor();
        if (c != null) t = String.format("<font color='#%06x'>%s</font>", c.getRGB() & 0xffffff, t);
        if ((attributes.getStyle() & SimpleTextAttributes.STYLE_BOLD) != 0) t = "<b>" + t + "</b>";
        myHtml.append(t);
        setText("<html>" + myHtml + "</html>");
    }

    public void clear() {
        myHtml.setLength(0);
        setText("");
        setIcon(null);
    }
}
