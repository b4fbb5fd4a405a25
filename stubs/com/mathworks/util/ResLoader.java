// Stand-in for the host application's com.mathworks.util package: loads resources that sit beside
// an owner class.
package com.mathworks.util;

import javax.imageio.ImageIO;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;

public class ResLoader {
    private final Class fOwner;

    public ResLoader(final Class owner) {
        fOwner = owner;
    }

    /** The image at the given path relative to the owner's package, or null when absent or unreadable. */
    public Image loadImage(final String name) {
        final URL url = fOwner.getResource(name);
        if (url == null) {
            return null;
        }
        try {
            return ImageIO.read(url);
        } catch (IOException e) {
            return null;
        }
    }
}
