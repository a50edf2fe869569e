/*
 * Stand-in for the IntelliJ Platform: a clickable link.
 */
package com.intellij.ui;

import com.intellij.ide.BrowserUtil;

import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HyperlinkLabel extends JLabel {
    private final List<HyperlinkListener> myListeners = new CopyOnWriteArrayList<>();

    public HyperlinkLabel(String text) {
        super("<html><a href=''>" + text + "</a></html>");
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Here any click by any button fires the listeners; the platform label answers only left
        // clicks on the link.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                HyperlinkEvent ev = new HyperlinkEvent(HyperlinkLabel.this, HyperlinkEvent.EventType.ACTIVATED, null);
                for (HyperlinkListener l : myListeners) l.hyperlinkUpdate(ev);
            }
        });
    }

    public void addHyperlinkListener(HyperlinkListener listener) { myListeners.add(listener); }

    /** A click opens the address. */
    public void setHyperlinkTarget(String url) { addHyperlinkListener(e -> BrowserUtil.browse(url)); }
}
