/*
 * Stand-in for the IntelliJ Platform: the file a PersistentStateComponent is stored in (kept in memory by the stand-in).
 */
package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Storage {
    String value() default "";
}
