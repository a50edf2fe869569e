/*
 * Stand-in for the IntelliJ Platform: the IDE's icons.
 */
package com.intellij.icons;

import javax.swing.Icon;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/** Plain drawn icons: a shape in a colour, with a letter. */
public final class AllIcons {
    private AllIcons() {
    }

    /**
     * Unlike the platform's AllIcons, which loads its icons from image resources, this stub paints
     * each icon as a 16 by 16 filled circle or rounded square with a white letter centred on it.
     */
    private static final class Drawn implements Icon {
        private final Color color;
        private final String letter;
        private final boolean round;

        Drawn(Color color, String letter, boolean round) {
            this.color = color;
            this.letter = letter;
            this.round = round;
        }

        @Override
        public void paintIcon(Component c, Graphics g0, int x, int y) {
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(color);
            if (round) g.fillOval(x + 1, y + 1, 14, 14); else g.fillRoundRect(x + 1, y + 1, 14, 14, 4, 4);
            g.setColor(Color.WHITE);
            g.setStroke(new BasicStroke(1f));
            g.setFont(g.getFont().deriveFont(java.awt.Font.BOLD, 11f));
            int w = g.getFontMetrics().stringWidth(letter);
            g.drawString(letter, x + 8 - w / 2, y + 12);
            g.dispose();
        }

        @Override
        public int getIconWidth() { return 16; }

        @Override
        public int getIconHeight() { return 16; }
    }

    public static final class Actions {
        public static final Icon Refresh = new Drawn(new Color(0x3574F0), "\u21bb", true);
        public static final Icon Expandall = new Drawn(new Color(0x6C707E), "+", false);
    }

    public static final class General {
        public static final Icon Settings = new Drawn(new Color(0x6C707E), "\u2699", true);
        public static final Icon Error = new Drawn(new Color(0xDB3B4B), "!", true);
        public static final Icon Warning = new Drawn(new Color(0xE0A43A), "!", false);
        public static final Icon Information = new Drawn(new Color(0x3574F0), "i", true);
    }

    public static final class FileTypes {
        public static final Icon Text = new Drawn(new Color(0x8A8F99), "T", false);
    }
}
