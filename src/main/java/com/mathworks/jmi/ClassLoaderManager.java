/*
 * Keeps one shared set of reloadable class loaders built from a dynamic class path and a native
 * library path, and resolves class names through them. A client sets the path with setClassPath,
 * then calls load to drop the current loader and build a new one; loadClass and findClass then
 * resolve names through whichever loader is current. The fUseURLClassLoader flag picks the scheme.
 * By default every entry becomes one URL for a single CustomURLClassLoader; otherwise local
 * entries go to a file-system loader with an Internet loader chained over it. The verbose level is
 * static and is also read directly by the loaders, while the nested standalone loader does not use
 * any of this state.
 */
package com.mathworks.jmi;

import com.mathworks.util.jarloader.SimpleClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class handling the loading and unloading of classes and class path modifications
 */
public class ClassLoaderManager {

    /**
     * Levels are compared with >=: level 1 prints path lists and native library hits, and level 2
     * adds per-class and per-resource search traces in the loaders.
     */
    public static final int VERBOSE_0= 0;
    public static final int VERBOSE_1= 1;
    public static final int VERBOSE_2= 2;

    /**
     * Static, so every loader that calls getCurrentVerboseLevel sees a change at once; setVerbose
     * also pushes the value into the current loader's own copy.
     */
    private static int sCurrentVerboseLevel= VERBOSE_0;

    /**
     * Singleton, created lazily by getClassLoaderManager.
     */
    private static ClassLoaderManager sThis= null;

    /**
     * Shared zero-length path, used so the split scheme still builds a file-system loader when no
     * local entries exist.
     */
    public final static String[] EMPTY_CLASSPATH= new String[0];    
    
    // class path pointing to file system
    private String[] fFileSystemClassPath= null;

    // class path pointing to Internet
    private URL[] fURLClassPath= null;
    
    // string version of the class path
    private String[] fStringClassPath= null;
    
    // native library path, initialised from java.library.path
    private Vector<String> fNativeLibraryPath= null;
    

    
    // current loaders
    private CustomClassLoader fCurrentFileSystemClassLoader= null;
    /**
     * Used only by the split scheme; it is null when the path has no Internet entries, and
     * loadClassOld then falls back to the file-system loader.
     */
    private InternetClassLoader fCurrentInternetClassLoader= null;
    /**
     * Used only by the URL scheme; it stays null until a non-null path is loaded, and in that case
     * loadClass uses Class.forName with the default loader.
     */
    private CustomURLClassLoader fCurrentURLClassLoader= null;

    private boolean fIsEnabled= false;

    // serial number used to compare classloader identities
    private int fDebuggingID= 0;
    // select between URL class loader and simple class loader
    private boolean fUseURLClassLoader= true;
    // recording class cache?
    private boolean fDoRecordClassCache= false;

    /**
     * The library path is read once here. The same Vector object is later handed to each
     * CustomURLClassLoader, which keeps the reference rather than a copy.
     */
    private ClassLoaderManager() {
        fNativeLibraryPath = pathString2Vector(System.getProperty("java.library.path"));        
    }

    public boolean isEnabled() {
        return fIsEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.fIsEnabled = isEnabled;
    }

    /**
     * Returns the split-scheme loader; loadClassPathNew never assigns this field.
     */
    public ClassLoader getCustomClassLoader() {
        return fCurrentFileSystemClassLoader;
    }
    
    /**
     * Null before a non-null path has been loaded in the URL scheme.
     */
    public ClassLoader getCurrentClassLoader() {
        return fCurrentURLClassLoader;
    }

    
    /**
     * Because the current CustomURLClassLoader holds this same Vector, a directory added here is
     * searched by its findLibrary without a reload.
     */
    public void addDirToNativeLibraryPath(String dir) {
        fNativeLibraryPath.add(dir);
    }

    
    /**
     * On first use no path has been set yet, so loadClassPath builds no URL loader and its result
     * string is ignored.
     */
    public static ClassLoaderManager getClassLoaderManager() {
        if (sThis == null) {
            sThis = new ClassLoaderManager();
            sThis.loadClassPath(); // first time around just load the path
        }
        return sThis;
    }


    /**
     * returns whether or not the class was loaded by one of the reloadable class loaders
     *
     * @param aClass Class
     * @return boolean  true if it was loaded by a reloadable class loader, false if not.
     */
    public static boolean isReloadable(final Class<?> aClass) {
        // False for a null class, and for classes with a null loader (bootstrap classes). A class
        // found through a reloadable loader's parent reports that parent, so it also gives false.
        boolean result= false;
        if (aClass != null) {
            ClassLoader loader= aClass.getClassLoader();
            if (loader != null) {
                if(loader instanceof CustomURLClassLoader
                    || loader instanceof CustomClassLoader 
                    || loader instanceof InternetClassLoader
                    || loader instanceof SimpleClassLoader) {
                    result= true;
                }
            }
        }
        return result;
    }

    /**
     * Static method loading the current class path
     *
     * @return String
     */
    public static String load() {
        // Returns null on success, or a message when loaded native libraries block the reload; the
        // message is returned, not thrown.
        return getClassLoaderManager().loadClassPath();
    }


    /**
     * Given the current classpath (local or remote), create the classloaders
     *
     * @return String
     */
    private String loadClassPath() {
        String result= null;
        // The flag is read on every call, so setClassPath and load must run under the same
        // setting; each scheme fills different fields.
        if (fUseURLClassLoader) {
            result= loadClassPathNew();
        }
        else {        
            result= loadClassPathOld();
        }
        return result;
    }

    /**
     * Given the current classpath (URLs), create the classloaders
     *
     * @return String
     */
    private String loadClassPathNew() {
        String result = null;

        if (fCurrentURLClassLoader != null) { // stop with the current loaders
            // The lock is set by CustomURLClassLoader.findLibrary once it has found a native
            // library. In that case the old loader stays current, the ID is not incremented, and
            // the message lists the library files.
            if (fCurrentURLClassLoader.isLocked()) {
                result = "One or more java native libraries are loaded. Clearing java not permitted.\n" +
                    "Please move any packages on the dynamic java path that use:\n" +
                    fCurrentURLClassLoader.getLoadedNativeLibrariesString() + "\n" +
                    "onto the static java path";
                return result; // return, since we don't want to blow away all the classes yet
            }
            // The loader is marked invalid and its reference here is dropped, so later loadClass
            // calls go through the new loader; the old one can be collected once nothing else
            // refers to it.
            fCurrentURLClassLoader.setValid(false);
            fCurrentURLClassLoader = null;
        }

        // now load all in
        fDebuggingID++;

        // A null path leaves no loader, so loadClass falls back to Class.forName. A zero-length
        // array still builds a loader that can only delegate to its parent.
        if (fURLClassPath != null) {
            if (sCurrentVerboseLevel >= VERBOSE_1) {
                System.out.println("Loading following class path(s) from local file system:");
                for (URL aURLClassPath : fURLClassPath) {
                    System.out.println("* " + aURLClassPath);
                }
            }
            // The parent is this class's own loader, so URLClassLoader's parent-first delegation
            // prefers classes visible there over the dynamic path. The record flag and verbose
            // level are copied at creation.
            fCurrentURLClassLoader = new CustomURLClassLoader(this.getClass().getClassLoader(),
                                                              fURLClassPath, fNativeLibraryPath,
                                                              fDebuggingID, fDoRecordClassCache,
                                                              sCurrentVerboseLevel);
        }

        // Null means the new loader is in place.
        return result;
    }

    /**
     * Given the current classpath separate the local file system, Internet, etc
     *
     * @return String
     */
    private String loadClassPathOld() {
        String result= null;

        if (fCurrentFileSystemClassLoader != null) { // stop with the current loaders
            // Same lock rule as the URL scheme: a file-system loader that has served native
            // libraries is kept and a message is returned.
            if (fCurrentFileSystemClassLoader.isLocked()) {
                result= "One or more java native libraries are loaded. Clearing java not permitted.\n" +
                        "Please move any packages on the dynamic java path that use:\n" +
                        fCurrentFileSystemClassLoader.getLoadedNativeLibrariesString() + "\n" +
                        "onto the static java path";
                return result; // return, since we don't want to blow away all the classes yet
            }
            // Dropping the file-system loader also cuts the Internet loader off, because that
            // loader is rebuilt below with the new file-system loader as its parent.
            fCurrentFileSystemClassLoader.setValid(false);
            fCurrentFileSystemClassLoader= null;
        }

        // now load all in
        fDebuggingID++;

        // local file system
        if (fFileSystemClassPath != null) {
            if (sCurrentVerboseLevel >= VERBOSE_1) {
                System.out.println("Loading following class path(s) from local file system:");
                for (String aFileSystemClassPath : fFileSystemClassPath) {
                    System.out.println("* " + aFileSystemClassPath);
                }
            }
            // A file-system loader is built in both branches, so after a load loadClassOld always
            // has at least this loader.
            fCurrentFileSystemClassLoader= new CustomClassLoader(this.getClass().getClassLoader(),
                                                                 fFileSystemClassPath,
                                                                 fNativeLibraryPath, fDebuggingID);
        }
        else {
            fCurrentFileSystemClassLoader= new CustomClassLoader(this.getClass().getClassLoader(),
                                                                 EMPTY_CLASSPATH, fNativeLibraryPath,
                                                                 fDebuggingID);
        }

        //Internet
        if (fURLClassPath != null) {
            if (sCurrentVerboseLevel >= VERBOSE_1) {
                System.out.println("Loading following class path(s) from Internet:");
                for (URL aURLClassPath : fURLClassPath) {
                    System.out.println("* " + aURLClassPath);
                }
            }
            // The Internet loader's parent is the file-system loader, so delegation searches local
            // entries before the Internet URLs.
            fCurrentInternetClassLoader= new InternetClassLoader(fURLClassPath,
                                                                 fCurrentFileSystemClassLoader,
                                                                 fDebuggingID);
        }
        else {
            // Cleared so that lookups go to the file-system loader alone.
            fCurrentInternetClassLoader= null;
        }
        return result;
    }


    /**
     * set path: separates out http, ftp or file if necessary
     *
     * @param cp String[] - classpath
     */
    public void setClassPath(String[] cp) {
        // Scheme chosen by the same flag that loadClassPath and getClassPath read.
        if (fUseURLClassLoader) {
            setClassPathNew(cp);
        }
        else {
            setClassPathOld(cp);
        }
    }


    /**
     *  Creates a valid URL from a classpath item.
     *  The string does not have to be a real URL.
     *  If the string is not a valid URL string, it 
     *  will be interpreted as a file. 
     *  
     *  @return null for invalid URL/URIs
     */
    private static URL createURL(String url) {
        URL result= null;
        try {
            result = new URL(url);
        } 
        catch (Exception e) {            
            File file= new File(url);
            try {
                result= file.toURI().toURL();
            } 
            catch (Exception ex) {                
                if (sCurrentVerboseLevel >= VERBOSE_1) {
                    System.out.println(ex);
                }
                // result stays null
            }            
        }
        return result;
    }


    /**
     * set path: all items go to same place
     *
     * @param cp String[] - classpath
     */
    private void setClassPathNew(String[] cp) {
        // The caller's array itself is kept, so getClassPath returns exactly what was passed,
        // including entries whose URL came out null.
        fStringClassPath= cp;
        if (cp != null) {
            // Index i of the URL array matches index i of the strings; a slot is null when both
            // conversions fail.
            fURLClassPath= new URL[cp.length];
            for (int i= 0; i < cp.length; i++) {
                fURLClassPath[i] = createURL(cp[i]);
            }
        }
        else {
            fURLClassPath= null;
        }
    }


    /**
     * set path: separates out http, ftp or file
     *
     * @param cp String[] - classpath
     */
    private void setClassPathOld(String[] cp) {
        // Both fields are cleared first, so a null path leaves neither a file-system nor an
        // Internet path.
        fFileSystemClassPath= null;
        fURLClassPath= null;
        if (cp == null) return;

        int nInternet= 0;
        int nFileSystem= 0;

        for (String entry : cp) {
            if (entry.startsWith("http:") || entry.startsWith("ftp:")) nInternet++;
            else nFileSystem++;
        }

        if (nFileSystem > 0) fFileSystemClassPath= new String[nFileSystem];
        if (nInternet > 0) fURLClassPath= new URL[nInternet];

        int iInternet= 0;
        int iFileSystem= 0;
        for (String entry : cp) {
            if (entry.startsWith("http:") || entry.startsWith("ftp:")) {
                try {
                    fURLClassPath[iInternet]= new URL(entry);
                    iInternet++;
                }
                catch (MalformedURLException e) {
                    System.out.println(entry + " is not a valid URL");
                    // A malformed entry shortens the array by one and iInternet is not advanced,
                    // so later Internet entries still fill contiguous slots with no null gap.
                    fURLClassPath= java.util.Arrays.copyOf(fURLClassPath, fURLClassPath.length - 1);
                }
            }
            else fFileSystemClassPath[iFileSystem++]= entry;
        }
    }

    /**
     * Get the current classpath.
     *
     * @return String[]
     */
    public String[] getClassPath() {
        String[] result= null;
        if (fUseURLClassLoader) {
            result= getClassPathNew();
        }
        else {
            result= getClassPathOld();
        }
        return result;
    }
    /**
     * The URL scheme returns the stored caller array unchanged.
     */
    private String[] getClassPathNew() {
        return fStringClassPath;
    }
    private String[] getClassPathOld() {
        int nLocal= 0;
        int nInternet= 0;

        if (fFileSystemClassPath != null) nLocal= fFileSystemClassPath.length;
        if (fURLClassPath != null) nInternet= fURLClassPath.length;

        if (nLocal + nInternet == 0) return null;

        String[] result= new String[nLocal + nInternet];
        if (nLocal > 0) System.arraycopy(fFileSystemClassPath, 0, result, 0, nLocal);
        for (int i= 0; i < nInternet; i++) {
            assert fURLClassPath != null;
            result[i + nLocal]= fURLClassPath[i].toString();
        }
        return result;
    }


    /**
     * Static method - see loadClass for details
     *
     * @param className String
     * @return Class
     * @exception ClassNotFoundException thrown
     */
    @SuppressWarnings({"JavaDoc"})
    public static Class<?> findClass(String className) throws ClassNotFoundException {
        // Goes through the singleton, creating it and running its first load if needed.
        ClassLoaderManager classLoaderManager= getClassLoaderManager();
        if (classLoaderManager != null) {
            return classLoaderManager.loadClass(className);
        }
        else throw new ClassNotFoundException(className);
    }


    /**
     * Loads the class through the current class loader.
     *
     * @param className String
     * @return Class
     * @exception ClassNotFoundException thrown if not found
     */
    @SuppressWarnings({"JavaDoc"})
    public Class<?>  loadClass(String className) throws ClassNotFoundException {
        Class<?>  result= null;
        if (fUseURLClassLoader) {
            // Class.forName with initialize true runs the class's static initializers, and lookup
            // goes parent-first through the current loader.
            if(fCurrentURLClassLoader != null) {
                result= Class.forName(className, true, fCurrentURLClassLoader);
            }
            else {
                // default class loader
                result = Class.forName(className);
            }            
        }
        else {
            result= loadClassOld(className);
        }
        return result;
    }    
    
    /**
     * The Internet loader is tried first because its parent is the file-system loader, so one call
     * covers both parts of the path. When neither loader exists, the exception carries no class
     * name.
     */
    private Class<?>  loadClassOld(String className) throws ClassNotFoundException {
        Class<?>  result= null;

        if (fCurrentInternetClassLoader != null) {
            result= fCurrentInternetClassLoader.loadClass(className);
        }
        else if (fCurrentFileSystemClassLoader != null) {
            result= fCurrentFileSystemClassLoader.loadClass(className);
        }
        else throw new ClassNotFoundException();
        return result;
    }


    /**
     * Converts a native path to a vector of elements.
     *
     * @param path the path to be converted
     * @return Vector
     */
    private static Vector<String> pathString2Vector(String path) {
        // Splits on the first character of path.separator, trims each element and skips empty
        // ones. With ':' as the separator, " /a::/b " gives ["/a", "/b"].
        int i= 0;
        int j;
        Vector v= new Vector();
        char delim= System.getProperty("path.separator").charAt(0);
        while ((j= path.indexOf(delim, i)) != -1) {
            String elt= path.substring(i, j).trim();
            if (elt.length() > 0) {
                v.addElement(elt);
            }
            i= j + 1;
        }
        String elt= path.substring(i).trim();
        if (elt.length() > 0)
            v.addElement(elt);
        return v;
    }

    //
    // debugging/ diagnostics methods
    //
    public void setVerbose(int level) {
        // Besides the static level, only the current loader of the active scheme gets the new
        // value.
        sCurrentVerboseLevel= level;
        if (fUseURLClassLoader && fCurrentURLClassLoader!=null) {
            fCurrentURLClassLoader.setVerbose(level);
        } else if (fCurrentFileSystemClassLoader!=null) {
            fCurrentFileSystemClassLoader.setVerbose(level);
        }
    }

    public static int getCurrentVerboseLevel() {
        return sCurrentVerboseLevel;
    }



    // for class leak detection
    public void debugSetDoRecordClassCache(boolean doRecord) {
        // The value is stored so that URL loaders built later start with it. The current URL
        // loader records only classes found from now on.
        fDoRecordClassCache= doRecord;
        if (fUseURLClassLoader && fCurrentURLClassLoader!=null) {
            fCurrentURLClassLoader.debugSetDoRecordClassCache(doRecord);
        }
    }

    // for class leak detection
    public boolean debugGetDoRecordClassCache() {
        return fDoRecordClassCache;
    }

    // for testing JMI without URLClassLoader
    public void debugSetDoUseURLClassLoader(boolean doUse) {
        // Takes effect on the next setClassPath, load or loadClass call; existing loaders are left
        // in place.
        fUseURLClassLoader= doUse;
    }

    // for testing JMI without URLClassLoader
    public boolean debugGetDoUseURLClassLoader() {
        return fUseURLClassLoader;
    }

    // for testing, print the class pathes
    public void debugPrintClassPath() {
        // In the split scheme only file-system entries are printed, not Internet URLs.
        for (String aFileSystemClassPath : fUseURLClassLoader ? fStringClassPath : fFileSystemClassPath) {
            System.out.println(aFileSystemClassPath);
        }
    }

    // for testing, print the native library path
    public void debugPrintNativeLibraryPath() {
        // One directory per line, in the order findLibrary searches them.
        Enumeration elements= fNativeLibraryPath.elements();
        while(elements.hasMoreElements()) {
            System.out.println((String)elements.nextElement());
        }
    }

    // for class leak detection
    public Hashtable<Class<?>, String> debugGetClassCache() {
        // Null when there is no URL loader or it has recorded nothing yet. Otherwise this is the
        // loader's own table, returned as is.
        Hashtable<Class<?>, String >result= null;
        if(fCurrentURLClassLoader!=null) {
            result= fCurrentURLClassLoader.debugGetClassCache();
        }
        return result;
    }
    
    /**
     * Self-contained loader that starts with no URLs and adds only class path entries present on
     * disk; it keeps its own native library directories.
     */
    static class StandaloneURLClassLoader extends URLClassLoader
    {       
        public final static URL[] EMPTY_URL= new URL[0];
        
         private Collection<String> fVecLibPath = new Vector<String>();
        
        StandaloneURLClassLoader(String classPath, String libPath, ClassLoader parent)
        {
            // A null parent is replaced by the system class loader.
            super(EMPTY_URL, (parent!=null ? parent : getSystemClassLoader()));        
            
            addToClassPath(classPath);
            addToLibPath(libPath);
        }
        
        StandaloneURLClassLoader(String[] classPath, String[] libPath, ClassLoader parent)
        {
            super(EMPTY_URL, (parent!=null ? parent : getSystemClassLoader()));
            
            addToClassPath(classPath);
            addToLibPath(libPath);
        }
        
        private void addToClassPath(String classPath)
        {
            if (classPath == null) {
                return;
            }
            
            // StringTokenizer skips empty tokens, so "a::b" adds only "a" and "b"; tokens are not
            // trimmed.
            StringTokenizer st = new StringTokenizer(classPath, File.pathSeparator);
            while (st.hasMoreTokens()) {
                addElementToClassPath(st.nextToken());
            }
        }
    
            /**
             * Array entries are taken as given, one element each.
             */
            private void addToClassPath(String[] classPath)
        {
            if (classPath == null) {
                return;
            }
    
            for(String s: classPath) {
                addElementToClassPath(s);
            }
        }
        
        private void addToLibPath(String libPath)
        {
            if (libPath == null) {
                return;
            }
    
            StringTokenizer st = new StringTokenizer(libPath, File.pathSeparator);
            while (st.hasMoreTokens()) {
                addElementToLibPath(st.nextToken());
            }
        }
                
        private void addToLibPath(String[] libPath)
        {
            if (libPath == null) {
                return;
            }
    
            for(String s: libPath) {
                addElementToLibPath(s);
            }
        }
        
        private void addElementToClassPath(String element)
        {
            if (element == null) {
                return;
            }
            // Entries missing on disk at construction are dropped silently, as are entries whose
            // URL conversion fails.
            File cpElement = new File(element);
            if (cpElement.exists())
            {
                try {
                    addURL(cpElement.toURI().toURL());
                    }
                catch (MalformedURLException e) {
                    // do nothing
                }
            }
        }
        
        private void addElementToLibPath(String element)
        {
            if (element == null) {
                return;
            }
            File libPathElement = new File(element);
            // A directory is kept only if it exists when the loader is built.
            if(libPathElement.exists()) {
                    fVecLibPath.add(element);
            }
        }

        /**
         * Directories are searched in insertion order for the platform file name, for example
         * "foo" becomes "libfoo.so" on Linux or "foo.dll" on Windows. The canonical path of the
         * first hit is returned. Null, when nothing is found or canonicalization fails, lets the
         * JVM search java.library.path itself.
         */
        protected String findLibrary(String libName)
        {            
            for(String lp : fVecLibPath) {
                File f = new File(lp + File.separator + System.mapLibraryName(libName));
                if(f.exists()) {
                    try {
                        return f.getCanonicalPath();
                    }
                    catch (IOException e) {
                        return null;
                    }
                }
            }        
            return null;        
        }
        
        public InputStream getResourceAsStream(String s)
        {
            // answer the XML factory service lookups with fixed implementations
            if("META-INF/services/javax.xml.parsers.DocumentBuilderFactory".equals(s)) return new StringBufferInputStream("org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
            // Each of these service descriptors is answered with a stream holding one fixed
            // implementation class name, so factory lookups through this loader never read those
            // descriptors from the class path.
            if("META-INF/services/javax.xml.parsers.SAXParserFactory".equals(s)) return new StringBufferInputStream("org.apache.xerces.jaxp.SAXParserFactoryImpl");
            if("META-INF/services/javax.xml.transform.TransformerFactory".equals(s)) return new StringBufferInputStream("com.icl.saxon.TransformerFactoryImpl");
            // Every other resource takes the normal URLClassLoader lookup.
            return super.getResourceAsStream(s);
        }
    }
    
    /**
     * Each call builds a new independent loader; nothing is cached or registered with the manager.
     */
    public static ClassLoader getStandaloneClassLoader(String classPath, String libPath, ClassLoader parent)
    {
        return new StandaloneURLClassLoader(classPath, libPath, parent);
    }

    /**
     * Array form: each element is one path entry, with no splitting on separators.
     */
    public static ClassLoader getStandaloneClassLoader(String[] classPath, String[] libPath, ClassLoader parent)
    {
        return new StandaloneURLClassLoader(classPath, libPath, parent);
    }

}
