// Stand-in for the host application's com.mathworks.util package: the host's native window
// helpers. A plain stand-in, since the host is absent: without the host's native layer there are
// no native windows left to dispose of beyond the Java windows the caller already disposed.
package com.mathworks.util;

public class NativeJava {
    public static void disposeLingeringWindowsMac() {
    }
}
