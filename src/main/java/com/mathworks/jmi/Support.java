package com.mathworks.jmi;

import com.mathworks.util.PlatformInfo;

import java.awt.GraphicsEnvironment;

/**
 * Answers what this session supports: AWT, the desktop, and the suffixes of compiled MEX files.
 */
public class Support
{
    /**
     * MEX file suffixes of every platform, without the dot.
     */
    private static final String[] ALL_MEX_EXTENSIONS = {
        "mexa64", "mexglx", "mexmaci64", "mexmaca64", "mexmaci", "mexw64", "mexw32"
    };

    /**
     * @return true unless this JVM runs headless
     */
    public static boolean useAWT()
    {
        return !GraphicsEnvironment.isHeadless();
    }

    /**
     * @return true if AWT is usable and the host asked for its desktop at startup; false when no
     *         host is present
     */
    public static boolean useDesktop()
    {
        // Short-circuit order: no native call is made when AWT is headless or no host is present.
        return useAWT() && Matlab.isMatlabAvailable() && NativeMatlab.desktopRequestedAtStartup();
    }

    public static String[] allMexExtensions()
    {
        // Returns a copy, so callers cannot change the shared array.
        return ALL_MEX_EXTENSIONS.clone();
    }

    /**
     * @return the MEX file suffix of the running platform, without the dot
     */
    public static String mexExtension()
    {
        if (PlatformInfo.isWindows()) {
            return PlatformInfo.is64Bit() ? "mexw64" : "mexw32";
        }
        if (PlatformInfo.isMacintosh()) {
            // Only os.arch "aarch64" gives mexmaca64; every other Mac architecture gets mexmaci64.
            return "aarch64".equals(System.getProperty("os.arch")) ? "mexmaca64" : "mexmaci64";
        }
        // Every platform that is neither Windows nor Mac takes the Linux-style suffixes.
        return PlatformInfo.is64Bit() ? "mexa64" : "mexglx";
    }
}
