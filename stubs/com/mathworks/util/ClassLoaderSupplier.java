// Stand-in for the host application's com.mathworks.util package: finds a class by name.
package com.mathworks.util;

public interface ClassLoaderSupplier {
    Class<?> findClass(String name) throws ClassNotFoundException;
}
