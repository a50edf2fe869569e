/*
 * Stand-in for the IntelliJ Platform: when a runnable posted to the event thread may run.
 */
package com.intellij.openapi.application;

public final class ModalityState {
    private static final ModalityState ANY = new ModalityState("ANY");
    private static final ModalityState NON_MODAL = new ModalityState("NON_MODAL");
    private final String name;

    private ModalityState(String name) { this.name = name; }

    /** Runs even while a modal dialog is open. */
    public static ModalityState any() { return ANY; }

    /** Waits until no modal dialog is open. */
    public static ModalityState nonModal() { return NON_MODAL; }

    @Override
    public String toString() { return name; }
}
