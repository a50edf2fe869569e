/*
 * Stand-in for the IntelliJ Platform: a text editor over a Document.
 */
package com.intellij.openapi.editor;

import javax.swing.JComponent;

public interface Editor {
    Document getDocument();

    JComponent getContentComponent();
}
