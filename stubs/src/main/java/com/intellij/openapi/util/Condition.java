/*
 * Stand-in for the IntelliJ Platform: a predicate, used as the expiry condition of a posted runnable.
 */
package com.intellij.openapi.util;

@FunctionalInterface
public interface Condition<T> {
    boolean value(T t);
}
