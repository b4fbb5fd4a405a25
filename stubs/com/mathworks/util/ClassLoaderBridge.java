// Stand-in for the host application's com.mathworks.util package: holds the supplier through which
// classes on the embedding code's managed class path are found.
package com.mathworks.util;

public class ClassLoaderBridge {
    private static volatile ClassLoaderSupplier sSupplier;

    public static void setSupplier(final ClassLoaderSupplier supplier) {
        sSupplier = supplier;
    }
}
