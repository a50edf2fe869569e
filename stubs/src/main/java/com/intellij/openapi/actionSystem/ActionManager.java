/*
 * Stand-in for the IntelliJ Platform: registers, finds and runs actions.
 */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.ActionCallback;

import java.awt.Component;
import java.awt.event.InputEvent;

public abstract class ActionManager {
    public static ActionManager getInstance() { return ApplicationManager.getApplication().getService(ActionManager.class); }

    /** The registered action with that id, or null. */
    public abstract AnAction getAction(String actionId);

    public abstract ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal);

    public abstract ActionCallback tryToExecute(AnAction action, InputEvent inputEvent, Component contextComponent, String place, boolean now);
}
