/*
 * Stand-in for the IntelliJ Platform: the outcome of an action that may finish later.
 */
package com.intellij.openapi.util;

public class ActionCallback {
    public ActionCallback setDone() { return this; }
}
