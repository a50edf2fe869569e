/*
 * Stand-in for the IntelliJ Platform: pairs files with their Documents and saves them.
 */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class FileDocumentManager {
    public static FileDocumentManager getInstance() { return ApplicationManager.getApplication().getService(FileDocumentManager.class); }

    public abstract Document getDocument(VirtualFile file);

    public abstract VirtualFile getFile(Document document);

    /** Documents edited since they were last saved. */
    public abstract Document[] getUnsavedDocuments();

    public abstract void saveAllDocuments();
}
