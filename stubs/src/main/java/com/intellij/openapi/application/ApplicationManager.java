/*
 * Stand-in for the IntelliJ Platform: gives the running Application.
 */
package com.intellij.openapi.application;

public class ApplicationManager {
    private static volatile Application ourApplication;

    public static Application getApplication() { return ourApplication; }

    /** Set by whatever plays the IDE's part at start. */
    public static void setApplication(Application instance) { ourApplication = instance; }
}
