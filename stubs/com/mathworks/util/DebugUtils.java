// Stand-in for the host application's com.mathworks.util package: debugging output to stderr.
// Both methods return true so that they can be called inside an assert statement.
package com.mathworks.util;

public class DebugUtils {
    public static boolean warning(final String message) {
        System.err.println("Warning: " + message);
        return true;
    }

    public static boolean outputException(final Throwable t) {
        t.printStackTrace(System.err);
        return true;
    }
}
