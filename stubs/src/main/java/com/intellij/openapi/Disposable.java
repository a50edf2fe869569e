/*
 * Stand-in for the IntelliJ Platform: something that releases what it holds when disposed.
 */
package com.intellij.openapi;

public interface Disposable {
    void dispose();
}
