/*
 * Stand-in for the IntelliJ Platform: an action's text, icon and enabled state.
 */
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/**
 * Setters here only store the value; unlike the platform's class, no property-change listeners can
 * be added or are notified.
 */
public final class Presentation {
    private String myText;
    private String myDescription;
    private Icon myIcon;
    private boolean myEnabled = true;
    private boolean myVisible = true;

    public String getText() { return myText; }

    public void setText(String text) { myText = text; }

    public String getDescription() { return myDescription; }

    public void setDescription(String description) { myDescription = description; }

    public Icon getIcon() { return myIcon; }

    public void setIcon(Icon icon) { myIcon = icon; }

    public boolean isEnabled() { return myEnabled; }

    public void setEnabled(boolean enabled) { myEnabled = enabled; }

    public boolean isVisible() { return myVisible; }

    public void setVisible(boolean visible) { myVisible = visible; }

    public Presentation clone() {
        Presentation p = new Presentation();
        p.myText = myText;
        p.myDescription = myDescription;
        p.myIcon = myIcon;
        p.myEnabled = myEnabled;
        p.myVisible = myVisible;
        return p;
    }
}
