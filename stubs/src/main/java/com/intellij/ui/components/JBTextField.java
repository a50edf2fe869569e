/*
 * Stand-in for the IntelliJ Platform: the IDE's text field.
 */
package com.intellij.ui.components;

import javax.swing.JTextField;

public class JBTextField extends JTextField {
    public JBTextField() { super(); }
}
