// Stand-in for the host application's com.mathworks.cfbutils package: native file helpers that
// the callers reach only on Windows (fileExists also on the Mac). The host's native library is
// absent, so path and existence checks use java.io, and the native-only services (system icon
// list, non-locking handles) report that they are not available, which each caller handles.
package com.mathworks.cfbutils;

import java.io.File;
import java.io.FileDescriptor;

public class NativeCfb {
    /** No native handle can be opened here: false, so the caller reports the file as not found. */
    public static boolean getNonLockingInputHandle(String path, FileDescriptor descriptor) {
        return false;
    }

    public static String getNormalizedWindowsPath(File file) {
        return file.getAbsoluteFile().toPath().normalize().toString();
    }

    /** There is no system image list here: 0, which callers read as "no icon". */
    public static long getFileIconIndex(String path, boolean isDir, boolean isOpen) {
        return 0;
    }

    /** There is no system image list here: false, the pixel array is left untouched. */
    public static boolean getFileIcon(String path, boolean isDir, boolean isOpen, int[] pixels) {
        return false;
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }
}
