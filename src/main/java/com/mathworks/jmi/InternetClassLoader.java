/*
 * URL class loader over the Internet entries of the class path, adding traces at verbose level 2
 * for class searches and finalization, tagged with the manager's debugging serial number.
 */
package com.mathworks.jmi;

import java.net.URL;
import java.net.URLClassLoader;

class InternetClassLoader extends URLClassLoader {

    private int fDebuggingID;

    InternetClassLoader(URL[] URLClassPath, ClassLoader parent, int debuggingID) {
        super (URLClassPath, parent);
        fDebuggingID= debuggingID;
    }
    /**
     * Runs only after the parent, which the manager sets to the file-system loader, has failed, so
     * this trace shows Internet searches alone.
     */
    public Class<?>  findClass(String className) throws ClassNotFoundException {
        if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2) {
            System.out.println("Searching for class in Internet: " + className);
        }
        return super.findClass(className);
    }

    protected void finalize() throws Throwable {
        if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2) {
            System.out.println("Garbage collected InternetClassLoader. ID: " + fDebuggingID);
        }
        super.finalize();
    }
}
