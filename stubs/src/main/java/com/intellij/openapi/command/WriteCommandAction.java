/*
 * Stand-in for the IntelliJ Platform: runs a change to documents.
 */
package com.intellij.openapi.command;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;

public final class WriteCommandAction {
    private WriteCommandAction() {
    }

    /** Runs the change on the event thread, as one undoable command. */
    public static void runWriteCommandAction(Project project, Runnable runnable) {
        if (ApplicationManager.getApplication().isDispatchThread()) runnable.run();
        else ApplicationManager.getApplication().invokeAndWait(runnable, ModalityState.any());
    }
}
