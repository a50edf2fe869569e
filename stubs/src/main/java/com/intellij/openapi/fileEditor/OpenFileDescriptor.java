/*
 * Stand-in for the IntelliJ Platform: a place in a file to open.
 */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * A place in a file to open, or the whole file when no line and column are given.
 */
public class OpenFileDescriptor {
    private final Project myProject;
    private final VirtualFile myFile;
    private final int myLine;
    private final int myColumn;

    public OpenFileDescriptor(Project project, VirtualFile file, int logicalLine, int logicalColumn) {
        myProject = project;
        myFile = file;
        myLine = logicalLine;
        myColumn = logicalColumn;
    }

    public OpenFileDescriptor(Project project, VirtualFile file) {
        this(project, file, -1, -1);
    }

    public Project getProject() { return myProject; }

    public VirtualFile getFile() { return myFile; }

    /** Zero-based, or -1 when not given. */
    public int getLine() { return myLine; }

    public int getColumn() { return myColumn; }

    public void navigate(boolean requestFocus) {
        FileEditorManager.getInstance(myProject).openTextEditor(this, requestFocus);
    }
}
