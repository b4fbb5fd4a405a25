// Stand-in for the host application's com.mathworks.util package: platform and Java version
// questions, answered from the JVM's system properties.
package com.mathworks.util;

import java.util.Locale;

public class PlatformInfo {
    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isMacintosh() {
        return osName().startsWith("mac");
    }

    public static boolean isLinux() {
        return osName().startsWith("linux");
    }

    /** A Unix other than the Mac, whose windows come from an X server. */
    public static boolean isXWindows() {
        return !isWindows() && !isMacintosh();
    }

    public static boolean is64Bit() {
        final String model = System.getProperty("sun.arch.data.model");
        if (model != null) {
            return model.equals("64");
        }
        return System.getProperty("os.arch", "").contains("64");
    }

    public static boolean isVersion_11() {
        return javaMajorVersion() >= 11;
    }

    public static boolean isVersion9AndAbove() {
        return javaMajorVersion() >= 9;
    }

    /** "1.8" gives 8, "11" gives 11. */
    private static int javaMajorVersion() {
        String version = System.getProperty("java.specification.version", "0");
        if (version.startsWith("1.")) {
            version = version.substring(2);
        }
        final int dot = version.indexOf('.');
        if (dot >= 0) {
            version = version.substring(0, dot);
        }
        try {
            return Integer.parseInt(version);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
