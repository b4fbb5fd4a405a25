// Stand-in for the host application's com.mathworks.common.icons package: the icon of each file
// type. The host's artwork is absent, so each icon is a blank 16x16 placeholder.
package com.mathworks.common.icons;

import javax.swing.ImageIcon;
import java.awt.image.BufferedImage;

public enum FileTypeIcon {
    M, MAT, P, MDL, HTML, GENERIC, PDF, DATA, DOCUMENT, FIG, MATLAB_PROJECT;

    private final ImageIcon fIcon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

    public ImageIcon getIcon() {
        return fIcon;
    }
}
