/*
 * Stand-in for the IntelliJ Platform: a computation that returns a value.
 */
package com.intellij.openapi.util;

@FunctionalInterface
public interface Computable<T> {
    T compute();
}
