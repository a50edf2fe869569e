/*
 * Stand-in for the IntelliJ Platform: the text of a file being edited.
 */
package com.intellij.openapi.editor;

public interface Document {
    String getText();

    int getTextLength();

    /** Lines split on line breaks; a text ending in a line break has an empty last line. */
    int getLineCount();

    int getLineStartOffset(int line);

    int getLineEndOffset(int line);

    void insertString(int offset, CharSequence s);

    void replaceString(int startOffset, int endOffset, CharSequence s);

    long getModificationStamp();
}
