// Stand-in for the host application's com.mathworks.util package: the diagnostic log. It writes
// to System.out and stays silent unless logging has been switched on.
package com.mathworks.util;

public class Log {
    private static volatile boolean sLogging = false;

    public static boolean isLogging() {
        return sLogging;
    }

    public static void setLogging(final boolean logging) {
        sLogging = logging;
    }

    /** Writes the text without ending the line. */
    public static void log(final String text) {
        if (sLogging) {
            System.out.print(text);
        }
    }

    /** Writes the text and ends the line. */
    public static void printLn(final String text) {
        if (sLogging) {
            System.out.println(text);
        }
    }

    public static void logException(final Throwable t) {
        if (sLogging) {
            t.printStackTrace(System.out);
        }
    }

    /** Called as the application quits: notes it and flushes what was logged. */
    public static void exiting() {
        if (sLogging) {
            System.out.println("Exiting");
            System.out.flush();
        }
    }
}
