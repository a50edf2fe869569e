/*
 * Stand-in for the IntelliJ Platform: a tool window beside the editors.
 */
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;

public interface ToolWindow {
    String getId();

    void show();

    void hide();

    ContentManager getContentManager();
}
