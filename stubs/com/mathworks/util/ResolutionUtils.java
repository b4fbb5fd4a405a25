// Stand-in for the host application's com.mathworks.util package: scales pixel sizes for the
// screen's resolution, relative to the platform's usual 96 dots per inch (72 on the Mac).
package com.mathworks.util;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

public class ResolutionUtils {
    public static int scaleSize(final int size) {
        return Math.round(size * getScaleFactor());
    }

    /** 1 with no screen (headless). */
    static float getScaleFactor() {
        if (GraphicsEnvironment.isHeadless()) {
            return 1f;
        }
        final float baseResolution = PlatformInfo.isMacintosh() ? 72f : 96f;
        return Toolkit.getDefaultToolkit().getScreenResolution() / baseResolution;
    }
}
