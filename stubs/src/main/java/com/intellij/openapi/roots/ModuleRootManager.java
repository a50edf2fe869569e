/*
 * Stand-in for the IntelliJ Platform: the content roots of a module.
 */
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class ModuleRootManager {
    public static ModuleRootManager getInstance(Module module) { return module.getService(ModuleRootManager.class); }

    public abstract VirtualFile[] getContentRoots();
}
