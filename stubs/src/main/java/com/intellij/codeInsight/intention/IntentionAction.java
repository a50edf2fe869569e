/*
 * Stand-in for the IntelliJ Platform: a quick fix offered at a highlight.
 */
package com.intellij.codeInsight.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public interface IntentionAction {
    String getText();

    String getFamilyName();

    boolean isAvailable(Project project, Editor editor, PsiFile file);

    void invoke(Project project, Editor editor, PsiFile file);

    /** When true, the platform runs invoke inside a write action. */
    boolean startInWriteAction();
}
