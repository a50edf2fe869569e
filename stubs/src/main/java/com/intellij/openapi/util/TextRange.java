/*
 * Stand-in for the IntelliJ Platform: a range of offsets in a text, end exclusive.
 */
package com.intellij.openapi.util;

public class TextRange {
    private final int myStartOffset;
    private final int myEndOffset;

    public TextRange(int startOffset, int endOffset) {
        if (startOffset > endOffset || startOffset < 0) throw new IllegalArgumentException("Invalid range [" + startOffset + "," + endOffset + ")");
        myStartOffset = startOffset;
        myEndOffset = endOffset;
    }

    public int getStartOffset() { return myStartOffset; }

    public int getEndOffset() { return myEndOffset; }

    /** True when the offset lies in the range, both ends included. */
    public boolean containsOffset(int offset) { return myStartOffset <= offset && offset <= myEndOffset; }
}
