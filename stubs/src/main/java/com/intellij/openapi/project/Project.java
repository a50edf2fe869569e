/*
 * Stand-in for the IntelliJ Platform: an open project.
 */
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Condition;

public interface Project extends ComponentManager {
    String getName();

    String getBasePath();

    boolean isDisposed();

    /** Holds once the project is disposed; used to drop posted runnables. */
    Condition<?> getDisposed();
}
