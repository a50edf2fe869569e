/*
 * Stand-in for the IntelliJ Platform: the outcome of an action that may finish later.
 */
package com.intellij.openapi.util;

public class ActionCallback {
    private volatile boolean done;

    public ActionCallback setDone() { done = true; return this; }

    public boolean isDone() { return done; }
}
