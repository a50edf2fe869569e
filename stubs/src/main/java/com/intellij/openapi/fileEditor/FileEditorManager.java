/*
 * Stand-in for the IntelliJ Platform: the open editors of a project.
 */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

public abstract class FileEditorManager {
    public static FileEditorManager getInstance(Project project) { return project.getService(FileEditorManager.class); }

    /** Opens the descriptor's file in an editor tab, at its line and column when it has them. */
    public abstract Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor);

    public abstract Editor getSelectedTextEditor();
}
