/*
 * Stand-in for the IntelliJ Platform: a module of a project.
 */
package com.intellij.openapi.module;

import com.intellij.openapi.components.ComponentManager;

public interface Module extends ComponentManager {
    String getName();
}
