/*
 * Stand-in for the IntelliJ Platform: an element of a parsed file.
 */
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public interface PsiElement {
    Project getProject();
}
