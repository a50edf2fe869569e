/*
 * Stand-in for the IntelliJ Platform: a file or folder was created.
 */
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

public class VFileCreateEvent extends VFileEvent {
    private final VirtualFile myParent;
    private final String myChildName;

    /**
     * isDirectory is dropped here; the platform event keeps it for isDirectory().
     */
    public VFileCreateEvent(Object requestor, VirtualFile parent, String childName, boolean isDirectory, boolean isFromRefresh) {
        super(requestor, isFromRefresh);
        myParent = parent;
        myChildName = childName;
    }

    @Override
    public String getPath() { return myParent.getPath() + "/" + myChildName; }

    @Override
    public VirtualFile getFile() { return myParent.getFileSystem().findFileByPath(getPath()); }

    @Override
    public VirtualFileSystem getFileSystem() { return myParent.getFileSystem(); }
}
