/*
 * Stand-in for the IntelliJ Platform: lists the open projects.
 */
package com.intellij.openapi.project;

public abstract class ProjectManager {
    public static ProjectManager getInstance() {
        return com.intellij.openapi.application.ApplicationManager.getApplication().getService(ProjectManager.class);
    }

    public abstract Project[] getOpenProjects();
}
