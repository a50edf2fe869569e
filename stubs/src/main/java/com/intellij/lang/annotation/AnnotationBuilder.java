/*
 * Stand-in for the IntelliJ Platform: builds one highlight.
 */
package com.intellij.lang.annotation;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.util.TextRange;

public interface AnnotationBuilder {
    AnnotationBuilder range(TextRange range);

    AnnotationBuilder tooltip(String tooltip);

    AnnotationBuilder withFix(IntentionAction fix);

    void create();
}
