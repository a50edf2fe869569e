/*
 * Stand-in for the IntelliJ Platform: an annotator whose work runs off the event thread.
 */
package com.intellij.lang.annotation;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

public abstract class ExternalAnnotator<InitialInfoType, AnnotationResultType> {
    /** On the event thread: gathers what the work needs from the open editor. */
    public InitialInfoType collectInformation(PsiFile file, Editor editor, boolean hasErrors) { return null; }

    /** Off the event thread: the long work. */
    public AnnotationResultType doAnnotate(InitialInfoType collectedInfo) { return null; }

    /** On the event thread: turns the result into highlights. */
    public void apply(PsiFile file, AnnotationResultType annotationResult, AnnotationHolder holder) {
    }
}
