/*
 * Stand-in for the IntelliJ Platform: the local disk as a virtual file system.
 */
package com.intellij.openapi.vfs;

import com.intellij.openapi.application.ApplicationManager;

public abstract class LocalFileSystem extends VirtualFileSystem {
    public static final String PROTOCOL = "file";

    public static LocalFileSystem getInstance() { return ApplicationManager.getApplication().getService(LocalFileSystem.class); }

    @Override
    public String getProtocol() { return PROTOCOL; }
}
