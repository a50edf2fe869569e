/*
 * Stand-in for the IntelliJ Platform: tells whether the IDE is indexing.
 */
package com.intellij.openapi.project;

public abstract class DumbService {
    public static DumbService getInstance(Project project) { return project.getService(DumbService.class); }

    /** Blocks until indexing is done. */
    public abstract void waitForSmartMode();
}
