// Stand-in for the host application's com.mathworks.util package: scales icons for the screen's
// resolution (see ResolutionUtils).
package com.mathworks.util;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class IconUtils {
    /** The icon itself when no scaling is needed, else a scaled copy. */
    public static Icon scaleForDPI(final Icon icon) {
        final float factor = ResolutionUtils.getScaleFactor();
        final int width = Math.round(icon.getIconWidth() * factor);
        final int height = Math.round(icon.getIconHeight() * factor);
        if (factor == 1f || width <= 0 || height <= 0) {
            return icon;
        }
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.scale(factor, factor);
            icon.paintIcon(null, g, 0, 0);
        } finally {
            g.dispose();
        }
        return new ImageIcon(image);
    }
}
