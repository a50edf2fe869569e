/*
 * Stand-in for the IntelliJ Platform: the running IDE: its threads and application services.
 */
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;

import java.util.concurrent.Future;

public interface Application extends ComponentManager {
    <T> T runReadAction(Computable<T> computation);

    void runReadAction(Runnable action);

    void invokeLater(Runnable runnable);

    void invokeLater(Runnable runnable, Condition<?> expired);

    void invokeLater(Runnable runnable, ModalityState state);

    void invokeAndWait(Runnable runnable, ModalityState modalityState);

    Future<?> executeOnPooledThread(Runnable action);

    boolean isDispatchThread();

    boolean isUnitTestMode();

    boolean isHeadlessEnvironment();

    void exit(boolean force, boolean exitConfirmed, boolean restart);
}
