/*
 * Stand-in for the IntelliJ Platform: the project frames.
 */
package com.intellij.openapi.wm;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import javax.swing.JFrame;

public abstract class WindowManager {
    public static WindowManager getInstance() { return ApplicationManager.getApplication().getService(WindowManager.class); }

    public abstract JFrame getFrame(Project project);
}
