// Stand-in for the host application's com.mathworks.util package: whether native libraries are to
// be loaded. A plain stand-in, since the host is absent: loading stays on, as in a normal start.
package com.mathworks.util;

public class NativeJavaSwitch {
    public static boolean isLoadingEnabled() {
        return true;
    }
}
