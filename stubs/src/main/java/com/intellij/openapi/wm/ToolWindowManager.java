/*
 * Stand-in for the IntelliJ Platform: the tool windows of a project.
 */
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public abstract class ToolWindowManager {
    public static ToolWindowManager getInstance(Project project) { return project.getService(ToolWindowManager.class); }

    /** The registered tool window with that id, or null. */
    public abstract ToolWindow getToolWindow(String id);
}
