/*
 * Stand-in for the IntelliJ Platform: a file's property, such as its name, changed.
 */
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

public class VFilePropertyChangeEvent extends VFileEvent {
    private final VirtualFile myFile;
    private final String myPropertyName;

    /**
     * Old and new values are dropped, though the platform event keeps both.
     */
    public VFilePropertyChangeEvent(Object requestor, VirtualFile file, String propertyName, Object oldValue, Object newValue, boolean isFromRefresh) {
        super(requestor, isFromRefresh);
        myFile = file;
        myPropertyName = propertyName;
    }

    public String getPropertyName() { return myPropertyName; }

    @Override
    public String getPath() { return myFile.getPath(); }

    @Override
    public VirtualFile getFile() { return myFile; }

    @Override
    public VirtualFileSystem getFileSystem() { return myFile.getFileSystem(); }
}
