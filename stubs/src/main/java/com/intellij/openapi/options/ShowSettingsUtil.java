/*
 * Stand-in for the IntelliJ Platform: opens the settings dialog.
 */
package com.intellij.openapi.options;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

public abstract class ShowSettingsUtil {
    public static ShowSettingsUtil getInstance() { return ApplicationManager.getApplication().getService(ShowSettingsUtil.class); }

    /** Opens the settings dialog on the page of that class. */
    public abstract <T extends Configurable> void showSettingsDialog(Project project, Class<T> configurableClass);
}
