/*
 * Stand-in for the IntelliJ Platform: the context an action runs in.
 */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;

public class AnActionEvent {
    private final Project myProject;
    private final Presentation myPresentation;

    /** The stand-in's form: the context is the project itself. */
    public AnActionEvent(Project project, Presentation presentation, String place, InputEvent inputEvent) {
        myProject = project;
        myPresentation = presentation;
    }

    public Project getProject() { return myProject; }

    public Presentation getPresentation() { return myPresentation; }
}
