/*
 * Stand-in for the IntelliJ Platform: the style of a text fragment.
 */
package com.intellij.ui;

import java.awt.Color;

public final class SimpleTextAttributes {
    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_BOLD = 1;
    public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, null);
    public static final SimpleTextAttributes REGULAR_BOLD_ATTRIBUTES = new SimpleTextAttributes(STYLE_BOLD, null);
    /**
     * Fixed Color.GRAY here; the platform takes the theme's inactive text color instead.
     */
    public static final SimpleTextAttributes GRAYED_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.GRAY);

    private final int myStyle;
    private final Color myFgColor;

    public SimpleTextAttributes(int style, Color fgColor) {
        myStyle = style;
        myFgColor = fgColor;
    }

    public int getStyle() { return myStyle; }

    public Color getFgColor() { return myFgColor; }
}
