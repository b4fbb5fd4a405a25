package com.mathworks.jmi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loader for one generation of the dynamic class path in the old scheme. It reads classes and
 * resources from plain path strings: folders, and jar or zip files. ClassLoaderManager replaces
 * it on each load and never reuses it. CustomURLClassLoader is its twin for URLs.
 */
class CustomClassLoader extends ClassLoader {

    // for class leak detection
    private int fDebuggingID;

    // folders and jar files searched, in order
    private String[] fClassPath;

    // marked as invalid when you want to garbage collect this
    // because we are at or have loaded another set of classes
    private boolean fIsValid= true;

    // directories searched for native libraries, shared with the manager
    private Vector<String> fNativeLibraryPath= null;

    // full names of the native libraries found on the native library path
    private Vector<String> fLoadedNativeLibraries= new Vector<String>();

    // set when a native library has been found on the native library path
    private boolean fIsLocked= false;

    /**
     * The native path Vector is kept by reference, so directories added to the manager later are
     * searched too.
     */
    CustomClassLoader(ClassLoader parent, String[] classPath,
                      Vector<String> nativeLibraryPath,
                      int debuggingID
    ) {
        super (parent);
        fClassPath= classPath;
        fNativeLibraryPath= nativeLibraryPath;
        fDebuggingID= debuggingID;
    }

    //
    // Loading
    //

    /**
     * Runs only after the parent has failed, since loadClass delegates to the parent first.
     */
    protected Class<?> findClass(String className) throws ClassNotFoundException {
        if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2) {
            System.out.println("Searching for class in file system: " + className);
        }
        byte[] bytes= null;
        try {
            bytes= readEntry(className.replace('.', '/') + ".class");
        }
        catch (IOException e) {
            throw new ClassNotFoundException(className, e);
        }
        if (bytes == null) {
            throw new ClassNotFoundException(className);
        }
        return defineClass(className, bytes, 0, bytes.length);
    }

    // to diagnose resource lookups
    protected URL findResource(String name) {
        if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2) {
            System.out.println("findResource: " + name);
        }
        for (String entry : fClassPath) {
            URL url= findEntryURL(entry, name);
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    protected Enumeration<URL> findResources(String name) {
        Vector<URL> result= new Vector<URL>();
        for (String entry : fClassPath) {
            URL url= findEntryURL(entry, name);
            if (url != null) {
                result.add(url);
            }
        }
        return result.elements();
    }

    /**
     * Finds name in one class path entry: a file under a folder, or an entry of a jar or zip file.
     */
    private static URL findEntryURL(String entry, String name) {
        File root= new File(entry);
        try {
            if (root.isDirectory()) {
                File file= new File(root, name.replace('/', File.separatorChar));
                if (file.isFile()) {
                    return file.toURI().toURL();
                }
            }
            else if (root.isFile()) {
                ZipFile zip= new ZipFile(root);
                try {
                    if (zip.getEntry(name) != null) {
                        return new URL("jar:" + root.toURI().toURL() + "!/" + name);
                    }
                }
                finally {
                    zip.close();
                }
            }
        }
        catch (MalformedURLException e) {
            // not reachable as a URL, so not found
        }
        catch (IOException e) {
            // not a readable archive, so not found
        }
        return null;
    }

    /**
     * Reads name from the first class path entry that holds it, or returns null. Archives are
     * opened for each read and closed again, so no file stays open.
     */
    private byte[] readEntry(String name) throws IOException {
        for (String entry : fClassPath) {
            File root= new File(entry);
            if (root.isDirectory()) {
                File file= new File(root, name.replace('/', File.separatorChar));
                if (file.isFile()) {
                    return readAll(new FileInputStream(file));
                }
            }
            else if (root.isFile()) {
                ZipFile zip;
                try {
                    zip= new ZipFile(root);
                }
                catch (IOException e) {
                    continue; // not an archive
                }
                try {
                    ZipEntry zipEntry= zip.getEntry(name);
                    if (zipEntry != null) {
                        return readAll(zip.getInputStream(zipEntry));
                    }
                }
                finally {
                    zip.close();
                }
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out= new ByteArrayOutputStream();
            byte[] buffer= new byte[8192];
            int n;
            while ((n= in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
        finally {
            in.close();
        }
    }

    protected void finalize() throws Throwable {
        if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2) {
            System.out.println("Garbage collected CustomClassLoader. ID: " + fDebuggingID);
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
                if (!fLoadedNativeLibraries.contains(result)) {
                    fLoadedNativeLibraries.add(result);
                }
                fIsLocked= true; // we've loaded a lib on the path
                break;
            }
        }
        return result;
    }

    /**
     * True once a native library has been served from the native library path: the runtime binds
     * a library to one loader, so this generation must not be replaced.
     */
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

}
