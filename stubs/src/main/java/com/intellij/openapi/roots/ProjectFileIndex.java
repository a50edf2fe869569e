/*
 * Stand-in for the IntelliJ Platform: where a file stands in the project.
 */
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface ProjectFileIndex {
    static ProjectFileIndex getInstance(Project project) { return project.getService(ProjectFileIndex.class); }

    /** The content root that holds the file, or null when it lies in none. */
    VirtualFile getContentRootForFile(VirtualFile file);
}
