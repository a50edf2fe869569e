/*
 * Stand-in for the IntelliJ Platform: opens web addresses.
 */
package com.intellij.ide;

import java.awt.Desktop;
import java.net.URI;

public final class BrowserUtil {
    private BrowserUtil() {
    }

    /** Prints the address, and opens it in the desktop's browser where the machine has one. */
    public static void browse(String url) {
        System.out.println("Browse: " + url);
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            }
        } catch (Exception ignored) {
        }
    }
}
