/*
 * Loads the "nativewindows" library on Windows and exposes three native window calls. Each call
 * returns a fixed fallback value when the library failed to load or the platform is not Windows:
 * false, 1 or 0. A load failure is printed, not propagated.
 */
package com.mathworks.jmi;

import com.mathworks.util.FactoryUtils;
import com.mathworks.util.PlatformInfo;

public class NativeWindows {
    /**
     * Set to true only after loadLibrary succeeds, so it stays false on every other platform.
     */
    private static boolean FOUND_NATIVE_LIBRARY = false;
    
    static {
        if (PlatformInfo.isWindows()) {
            try {
                System.loadLibrary("nativewindows");
                FOUND_NATIVE_LIBRARY = true;
            } catch (Throwable e) {
                e.printStackTrace();
                // Do not further propagate the error
            }
        }
    }

    public static boolean windows7Initialize(long rootHandle) {
        try {
            // Short-circuit order ensures Win7Init is never called without the library; a
            // RuntimeException from it is reported on stderr and yields false.
            return FOUND_NATIVE_LIBRARY && PlatformInfo.isWindows() && Win7Init(rootHandle);
        } catch (RuntimeException e) {
            System.err.println(e.getMessage());
            return(false);
        }
    }

    public static int destroyWindow(long hwndHandle, boolean dummy) {
        if (!FOUND_NATIVE_LIBRARY || !PlatformInfo.isWindows()) {
            return(1);
        }
        return(DestroyWindow(hwndHandle, dummy));
    }

    /**
     * Delegates with the dummy flag set to false.
     */
    public static int destroyWindow(long hwndHandle) {
        return(destroyWindow(hwndHandle, false));
    }

    public static long createWindow() {
        long rval = 0;
        // This additionally requires the MATLAB thread; in every other case the method returns 0.
        if (FOUND_NATIVE_LIBRARY && FactoryUtils.isMatlabThread() && PlatformInfo.isWindows()) {
            rval = CreateWindow();
        }
        return(rval);
    }

    private native static boolean Win7Init(long rootHandle);
    private native static int DestroyWindow(long tabHandle, boolean dummy);
    private native static long CreateWindow();
}
