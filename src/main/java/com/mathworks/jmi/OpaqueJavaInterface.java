package com.mathworks.jmi;

/**
 * Entry points for finding Java classes by name on behalf of the host.
 */
public class OpaqueJavaInterface
{
    /**
     * Finds the class through the managed Java class path, as ClassLoaderManager.findClass does.
     */
    public static Class<?> findClass(String className) throws ClassNotFoundException
    {
        // Throws ClassNotFoundException when the name is not found on the managed path.
        return ClassLoaderManager.findClass(className);
    }
}
