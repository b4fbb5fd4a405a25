package com.mathworks.jmi;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * Loader for one generation of the dynamic class path in the old scheme. It reads classes and
 * resources from plain path strings (folders, and jar or zip files) through its URL twin, which
 * also keeps the native libraries it has served: once it has served one it is locked, since the
 * runtime binds a library to one loader and this generation must not be replaced.
 */
class CustomClassLoader extends CustomURLClassLoader {

    /**
     * The native path Vector is kept by reference, so directories added to the manager later are
     * searched too.
     */
    CustomClassLoader(ClassLoader parent, String[] classPath,
                      Vector<String> nativeLibraryPath,
                      int debuggingID
    ) {
        super (parent, toURLs(classPath), nativeLibraryPath, debuggingID, false,
               ClassLoaderManager.getCurrentVerboseLevel());
    }

    private static URL[] toURLs(String[] classPath) {
        // One URL per path entry in the same order, so classes are searched in path order.
        URL[] result= new URL[classPath.length];
        for (int i= 0; i < classPath.length; i++) {
            try {
                // File.toURI ends the URL with a slash when the entry is an existing directory, so
                // the URL loader reads it as a folder rather than a jar.
                result[i]= new File(classPath[i]).toURI().toURL();
            }
            catch (MalformedURLException e) {
                // An entry that cannot form a URL fails the whole constructor; it is not skipped.
                throw new IllegalArgumentException(classPath[i], e);
            }
        }
        return result;
    }
}
