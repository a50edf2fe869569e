/*
 * Stand-in for the IntelliJ Platform: one change to the file system.
 */
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

public abstract class VFileEvent {
    protected VFileEvent(Object requestor, boolean isFromRefresh) {
    }

    public abstract String getPath();

    public abstract VirtualFile getFile();

    public abstract VirtualFileSystem getFileSystem();
}
