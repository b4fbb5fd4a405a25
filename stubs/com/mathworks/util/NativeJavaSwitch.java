// Stand-in for the host application's com.mathworks.util package: whether native libraries are to
// be loaded. A plain stand-in, since the host is absent: loading is on unless the system property
// "nativejava.loading" is set to "false".
package com.mathworks.util;

public class NativeJavaSwitch {
    public static boolean isLoadingEnabled() {
        return !"false".equalsIgnoreCase(System.getProperty("nativejava.loading"));
    }
}
