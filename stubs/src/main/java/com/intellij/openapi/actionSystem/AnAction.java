/*
 * Stand-in for the IntelliJ Platform: a user action: menu item or toolbar button.
 */
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class AnAction {
    private final Presentation myTemplatePresentation = new Presentation();

    public AnAction() {
    }

    public AnAction(String text) {
        myTemplatePresentation.setText(text);
    }

    public AnAction(String text, String description, Icon icon) {
        myTemplatePresentation.setText(text);
        myTemplatePresentation.setDescription(description);
        myTemplatePresentation.setIcon(icon);
    }

    public final Presentation getTemplatePresentation() { return myTemplatePresentation; }

    public ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.EDT; }

    public void update(AnActionEvent e) {
    }

    public abstract void actionPerformed(AnActionEvent e);
}
