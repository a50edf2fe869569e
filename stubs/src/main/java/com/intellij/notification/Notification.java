/*
 * Stand-in for the IntelliJ Platform: a message shown to the user, with actions.
 */
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

public class Notification {
    private final String myGroupId;
    private final String myTitle;
    private final String myContent;
    private final List<AnAction> myActions = new ArrayList<>();
    private final List<Runnable> myWhenExpired = new ArrayList<>();

    /**
     * The type argument is ignored in this stub, unlike the platform class, which keeps it and
     * returns it from getType.
     */
    public Notification(String groupId, String title, String content, NotificationType type) {
        myGroupId = groupId;
        myTitle = title;
        myContent = content;
    }

    public String getGroupId() { return myGroupId; }

    public String getTitle() { return myTitle; }

    public String getContent() { return myContent; }

    public List<AnAction> getActions() { return myActions; }

    public Notification addAction(AnAction action) {
        myActions.add(action);
        return this;
    }

    public void notify(Project project) { Notifications.Bus.notify(this, project); }

    public void expire() {
        for (Runnable r : myWhenExpired) r.run();
    }

    public void whenExpired(Runnable r) { myWhenExpired.add(r); }
}
