/*
 * Stand-in for the IntelliJ Platform: a service whose state the platform stores and hands back.
 */
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
    T getState();

    void loadState(T state);
}
