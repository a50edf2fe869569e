/*
 * Stand-in for the IntelliJ Platform: a file or folder as the IDE sees it.
 */
package com.intellij.openapi.vfs;

public abstract class VirtualFile {
    /** Property name of a rename, in VFilePropertyChangeEvent. */
    public static final String PROP_NAME = "name";

    public abstract String getName();

    /** The path with '/' separators. */
    public abstract String getPath();

    public abstract VirtualFileSystem getFileSystem();

    public boolean isInLocalFileSystem() { return getFileSystem() instanceof LocalFileSystem; }

    @Override
    public String toString() { return "file://" + getPath(); }
}
