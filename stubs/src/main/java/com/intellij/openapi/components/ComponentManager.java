/*
 * Stand-in for the IntelliJ Platform: what holds services: the application, a project or a module.
 */
package com.intellij.openapi.components;

public interface ComponentManager {
    /** The service of that class, created on first use. */
    <T> T getService(Class<T> serviceClass);

    /** The service of that class if something already created it, else null. */
    <T> T getServiceIfCreated(Class<T> serviceClass);
}
