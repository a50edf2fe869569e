/*
 * Stand-in for the IntelliJ Platform: takes the highlights an annotator makes.
 */
package com.intellij.lang.annotation;

public interface AnnotationHolder {
    AnnotationBuilder newAnnotation(HighlightSeverity severity, String message);
}
