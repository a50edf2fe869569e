/*
 * Stand-in for the IntelliJ Platform: fills a tool window when it is first shown.
 */
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface ToolWindowFactory {
    void createToolWindowContent(Project project, ToolWindow toolWindow);
}
