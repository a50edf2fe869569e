/*
 * Stand-in for the IntelliJ Platform: screen scaling.
 */
package com.intellij.util.ui;

public final class JBUI {
    private JBUI() {
    }

    /** Pixels for the screen's scale; the stand-in draws at scale 1. */
    public static int scale(int i) { return i; }
}
