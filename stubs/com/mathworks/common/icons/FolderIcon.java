// Stand-in for the host application's com.mathworks.common.icons package: folder icons. The host's
// artwork is absent, so the icon is a blank 16x16 placeholder.
package com.mathworks.common.icons;

import javax.swing.ImageIcon;
import java.awt.image.BufferedImage;

public enum FolderIcon {
    CLOSED;

    private final ImageIcon fIcon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

    public ImageIcon getIcon() {
        return fIcon;
    }
}
