/*
 * Stand-in for the IntelliJ Platform: highlights open editors.
 */
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.project.Project;

public abstract class DaemonCodeAnalyzer {
    public static DaemonCodeAnalyzer getInstance(Project project) { return project.getService(DaemonCodeAnalyzer.class); }

    /** Highlights every open editor again. */
    public abstract void restart();
}
