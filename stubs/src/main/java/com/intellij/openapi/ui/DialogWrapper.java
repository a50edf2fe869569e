/*
 * Stand-in for the IntelliJ Platform: a modal dialog with an exit code.
 */
package com.intellij.openapi.ui;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Window;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class DialogWrapper {
    public static final int OK_EXIT_CODE = 0;
    public static final int CANCEL_EXIT_CODE = 1;
    private static final Map<Window, DialogWrapper> ourOpen = new WeakHashMap<>();

    private final JDialog myDialog;
    private int myExitCode = CANCEL_EXIT_CODE;

    protected DialogWrapper(Window owner, String title) {
        myDialog = new JDialog(owner, title, java.awt.Dialog.ModalityType.APPLICATION_MODAL);
        myDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    protected abstract JComponent createCenterPanel();

    public JDialog getWindow() { return myDialog; }

    public int getExitCode() { return myExitCode; }

    /** Shows the dialog modally; true when it was closed with OK. */
    public boolean showAndGet() {
        myDialog.setContentPane(createCenterPanel());
        myDialog.pack();
        myDialog.setLocationRelativeTo(myDialog.getOwner());
        ourOpen.put(myDialog, this);
        myDialog.setVisible(true);
        ourOpen.remove(myDialog);
        return myExitCode == OK_EXIT_CODE;
    }

    public void close(int exitCode) {
        myExitCode = exitCode;
        myDialog.dispose();
    }

    /** The open dialog wrapper whose window holds the component, or null. */
    public static DialogWrapper findInstance(Component c) {
        Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
        return w == null ? null : ourOpen.get(w);
    }
}
