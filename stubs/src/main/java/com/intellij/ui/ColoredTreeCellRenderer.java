/*
 * Stand-in for the IntelliJ Platform: renders a tree node as styled fragments.
 */
package com.intellij.ui;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import java.awt.Component;

public abstract class ColoredTreeCellRenderer extends SimpleColoredComponent implements TreeCellRenderer {
    @Override
    public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                        boolean leaf, int row, boolean hasFocus) {
        clear();
        setOpaque(selected);
        // The selection color here ignores focus, while the platform uses another color when the
        // tree is unfocused.
        setBackground(selected ? javax.swing.UIManager.getColor("Tree.selectionBackground") : null);
        customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
        return this;
    }

    public abstract void customizeCellRenderer(JTree tree, Object value, boolean selected, boolean expanded,
                                               boolean leaf, int row, boolean hasFocus);
}
