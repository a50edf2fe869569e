/*
 * Stand-in for the IntelliJ Platform: a group that holds the actions added to it.
 */
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;

public class DefaultActionGroup extends ActionGroup {
    private final List<AnAction> myChildren = new ArrayList<>();

    public final void add(AnAction action) { myChildren.add(action); }

    @Override
    public AnAction[] getChildren(AnActionEvent e) { return myChildren.toArray(new AnAction[0]); }
}
