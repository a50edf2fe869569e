/*
 * Stand-in for the IntelliJ Platform: a file's content changed.
 */
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

public class VFileContentChangeEvent extends VFileEvent {
    private final VirtualFile myFile;

    /**
     * Both stamps are dropped here; the platform event keeps them.
     */
    public VFileContentChangeEvent(Object requestor, VirtualFile file, long oldModificationStamp, long newModificationStamp, boolean isFromRefresh) {
        super(requestor, isFromRefresh);
        myFile = file;
    }

    @Override
    public String getPath() { return myFile.getPath(); }

    @Override
    public VirtualFile getFile() { return myFile; }

    @Override
    public VirtualFileSystem getFileSystem() { return myFile.getFileSystem(); }
}
