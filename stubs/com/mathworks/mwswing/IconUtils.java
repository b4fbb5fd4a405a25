// Stand-in for the host application's com.mathworks.mwswing package: icon helpers.
package com.mathworks.mwswing;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

public class IconUtils {
    /** An icon of the same size that paints the given one shifted by dx, dy pixels. */
    public static Icon move(final Icon icon, final int dx, final int dy) {
        return new Icon() {
            public void paintIcon(Component c, Graphics g, int x, int y) {
                icon.paintIcon(c, g, x + dx, y + dy);
            }

            public int getIconWidth() {
                return icon.getIconWidth();
            }

            public int getIconHeight() {
                return icon.getIconHeight();
            }
        };
    }
}
