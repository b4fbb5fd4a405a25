package com.mathworks.jmi;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Loader for one generation of the dynamic class path. ClassLoaderManager replaces it on each load
 * and never reuses it.
 */
class CustomURLClassLoader extends URLClassLoader {

    // for class leak detection
    private int fDebuggingID;
    /**
     * Created on the first recorded class. Keys are Class objects, so the cache keeps every
     * recorded class, and with it this loader, reachable.
     */
    private Hashtable<Class<?>, String> fCache;
    // marked as invalid when you want to garbage collect this
    // because we are at or have loaded another set of classes
    private boolean fIsValid= true;

    private int fVerboseLevel= ClassLoaderManager.VERBOSE_0;
    private boolean fDoRecordClassCache= false;

    // directories searched for native libraries
    private Vector<String> fNativeLibraryPath= null;

    // set when a native library has been found on the native library path
    private boolean fIsLocked= false;

    // full names of the native libraries found on the native library path
    private Vector<String> fLoadedNativeLibraries= new Vector<String>();

    //
    // Loading
    //
    public void setVerbose(int level) {
        fVerboseLevel = level;
    }
    
    public int getVerboseLevel() {
        return fVerboseLevel;
    }
    
    /**
     * The native path Vector is kept by reference, so directories added to the manager later are
     * searched too.
     */
    CustomURLClassLoader(ClassLoader parent, URL[] urlClassPath,
    		Vector<String> nativeLibraryPath,
            int debuggingID, 
            boolean record, 
            int verboseLevel                         
    ) {
        super (urlClassPath, parent);
        fDebuggingID= debuggingID;
        fDoRecordClassCache= record;
        fVerboseLevel= verboseLevel;
        fNativeLibraryPath = nativeLibraryPath;
    }

    /**
     * Runs only after the parent has failed, since loadClass delegates to the parent first.
     */
    public Class<?> findClass(String className) throws ClassNotFoundException {
        if (fVerboseLevel >= ClassLoaderManager.VERBOSE_2) {
            System.out.println("Searching for class in file system: " + className);
        }
        if(fDoRecordClassCache) {
            return findClassWithDiagnostics(className);
        }
        return super.findClass(className);
    }

    /**
     * Only classes found while recording is on are added.
     */
    public Class<?> findClassWithDiagnostics(String className) throws ClassNotFoundException {
        // records each found class in the cache
        Class<?> result= super.findClass(className);

        if (result != null) {
            if (fCache == null) {
                fCache= new Hashtable<Class<?>, String>(50);
            }
            fCache.put(result, className);
        }
        return result;
    }


    // to diagnose resource lookups
    public URL findResource(String name) {
        if (fVerboseLevel >= ClassLoaderManager.VERBOSE_2) {
            System.out.println("findResource: " + name);
        }
        return super.findResource(name);
    }

    // to diagnose resource lookups
    public InputStream getResourceAsStream(String name) {
        if (fVerboseLevel >= ClassLoaderManager.VERBOSE_2) {
            System.out.println("getResourceAsStream: " + name);
        }
        return super.getResourceAsStream(name);
    }

    protected void finalize() throws Throwable {
        if (fVerboseLevel >= ClassLoaderManager.VERBOSE_2) {
            System.out.println("Garbage collected InternetClassLoader. ID: " + fDebuggingID);
        }
        super.finalize();
    }

    //
    // Handling native libraries
    //

    /**
     * Find the full file name for a given library name on the native library path
     *
     * @param libname String
     * @return String - absolute path name
     */
    protected String findLibrary(String libname) {
        // Example: libname "foo" becomes "libfoo.so" on Linux or "foo.dll" on Windows. Path
        // entries are tried in order, and the first regular file wins.
        final String OS_file_sep= System.getProperty("file.separator"); // File separator /     \
        String fileName= System.mapLibraryName(libname);
        if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_1) {
            System.out.println("FileSystem:findLibrary: " + fileName);
        }

        //
        // look in the native path for the library
        //
        String result= null;
        // With no match the result stays null, and the runtime does its own search.
        for (Enumeration elements= fNativeLibraryPath.elements(); elements.hasMoreElements(); ) {
            String link= (String)elements.nextElement();

            File file= new File(link + OS_file_sep + fileName);
            if (file.isFile()) {
                result= file.getAbsolutePath();
                if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_1) {
                    System.out.println("Loaded native library: " + fileName + " from " + result);
                }
                fIsLocked= true; // we've loaded a lib on the path
                if (!fLoadedNativeLibraries.contains(result)) {
                    fLoadedNativeLibraries.add(result);
                }
                break;
            }
        }
        return result;
    }

    public boolean isLocked() {
        return fIsLocked;
    }

    /**
     * The served libraries, one full name per line.
     */
    public String getLoadedNativeLibrariesString() {
        StringBuilder result= new StringBuilder();
        for (String library : fLoadedNativeLibraries) {
            if (result.length() > 0) {
                result.append("\n");
            }
            result.append(library);
        }
        return result.toString();
    }

    //
    // pseudo private getters/setters
    //
    public void setValid(boolean valid) {
        fIsValid= valid;
    }

    public boolean isValid() {
        return fIsValid;
    }

    // for class leak detection
    public void debugSetDoRecordClassCache(boolean doRecord) {
        fDoRecordClassCache= doRecord;
    }

    // for class leak detection
    public Hashtable<Class<?>, String> debugGetClassCache() {
        return fCache;
    }

}
