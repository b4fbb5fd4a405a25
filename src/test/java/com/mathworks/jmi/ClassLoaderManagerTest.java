/*
 * Tests the ClassLoaderManager singleton against a temporary folder holding t/A.class and a jar
 * holding t/B.class, both compiled during setup. Four tests drive the manager's two loading
 * schemes: the default URL-based loader and the CustomClassLoader selected with
 * debugSetDoUseURLClassLoader(false). They cover reloading, native library lookup and locking, and
 * verbose diagnostics. A fifth test builds standalone loaders outside the managed path. In these
 * tests load() returns null when it succeeds and a message when a held native library stops it
 * replacing the loader. resetManager runs before and after each test so every test gets a new
 * manager.
 */
package com.mathworks.jmi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class ClassLoaderManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String folder;  // holds t/A.class
    private String jar;     // holds t/B.class

    /** The manager is a singleton: each test starts from a fresh one. */
    @Before
    @After
    public void resetManager() throws Exception {
        // Clearing sThis through reflection drops the singleton, so the next getClassLoaderManager
        // call builds a new one.
        Field field = ClassLoaderManager.class.getDeclaredField("sThis");
        field.setAccessible(true);
        field.set(null, null);
        // The level is read through the static getCurrentVerboseLevel, so it is set back to
        // VERBOSE_0 on a temporary instance. That instance is then dropped, and the test starts
        // with no manager.
        ClassLoaderManager.getClassLoaderManager().setVerbose(ClassLoaderManager.VERBOSE_0);
        field.set(null, null);
    }

    @Before
    public void buildClassPath() throws Exception {
        // Each class is compiled from source into its own output folder. B's class file is then
        // copied into a jar under the entry t/B.class, so one path entry is a folder and the other
        // a jar.
        folder = compile("A", "package t; public class A {}").getPath();
        File bDir = compile("B", "package t; public class B {}");
        jar = tmp.newFile("b.jar").getPath();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("t/B.class"));
            out.write(Files.readAllBytes(new File(bDir, "t/B.class").toPath()));
        }
    }

    private File compile(String name, String source) throws Exception {
        File src = tmp.newFolder();
        File out = tmp.newFolder();
        File file = new File(src, name + ".java");
        Files.write(file.toPath(), source.getBytes("UTF-8"));
        // The compiler's run returns 0 when compilation succeeds.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(), file.getPath()));
        return out;
    }

    @Test
    public void urlSchemeLoadsFromFolderAndJarAndReloadsOnLoad() throws Exception {
        ClassLoaderManager manager = ClassLoaderManager.getClassLoaderManager();
        // A new manager has no current loader until load is called.
        assertNull(manager.getCurrentClassLoader());
        String[] path = {folder, jar};
        manager.setClassPath(path);
        assertNull(ClassLoaderManager.load());
        // The URL scheme keeps the very array it was given; the old scheme below rewrites its path
        // instead.
        assertSame(path, manager.getClassPath());

        // The static findClass and the instance loadClass resolve through the same current loader,
        // which searches both the folder and the jar.
        Class<?> a = ClassLoaderManager.findClass("t.A");
        Class<?> b = manager.loadClass("t.B");
        assertSame(manager.getCurrentClassLoader(), a.getClassLoader());
        assertSame(a.getClassLoader(), b.getClassLoader());
        // Only classes defined by the managed loader count as reloadable. A platform class does
        // not, and neither does this test class, which comes from the application loader.
        assertTrue(ClassLoaderManager.isReloadable(a));
        assertFalse(ClassLoaderManager.isReloadable(String.class));
        assertFalse(ClassLoaderManager.isReloadable(ClassLoaderManagerTest.class));
        try {
            manager.loadClass("t.Missing");
            fail();
        } catch (ClassNotFoundException expected) {
        }

        // With nothing holding the loader, a second load succeeds and replaces it. t.A then comes
        // back as a new Class object with the same name.
        assertNull(ClassLoaderManager.load());
        Class<?> a2 = ClassLoaderManager.findClass("t.A");
        assertNotSame(a, a2);
        assertEquals("t.A", a2.getName());
    }

    @Test
    public void oldSchemeLoadsThroughCustomClassLoaderAndSkipsABadUrl() throws Exception {
        ClassLoaderManager manager = ClassLoaderManager.getClassLoaderManager();
        manager.debugSetDoUseURLClassLoader(false);
        // a malformed http: entry before a good one must not shift the good one out of range
        manager.setClassPath(new String[] {"http://host:port/", folder, "http://localhost/lib/", jar});
        assertArrayEquals(new String[] {folder, jar, "http://localhost/lib/"}, manager.getClassPath());
        assertNull(ClassLoaderManager.load());

        Class<?> a = ClassLoaderManager.findClass("t.A");
        Class<?> b = ClassLoaderManager.findClass("t.B");
        // In this scheme classes come from getCustomClassLoader, while getCurrentClassLoader stays
        // null.
        ClassLoader loader = manager.getCustomClassLoader();
        assertTrue(loader instanceof CustomClassLoader);
        assertSame(loader, a.getClassLoader());
        assertSame(loader, b.getClassLoader());
        assertTrue(ClassLoaderManager.isReloadable(b));
        assertNull(manager.getCurrentClassLoader());
        // Resources resolve as well. The jar's class file is reported by a jar: URL, and the
        // folder's class file starts with the class file magic number 0xCAFEBABE.
        assertEquals("jar", loader.getResource("t/B.class").getProtocol());
        try (InputStream in = loader.getResourceAsStream("t/A.class")) {
            assertEquals(0xCAFEBABE, new java.io.DataInputStream(in).readInt());
        }

        // Reloading replaces the custom loader as well, so t.A is defined again.
        assertNull(ClassLoaderManager.load());
        assertNotSame(loader, manager.getCustomClassLoader());
        assertNotSame(a, ClassLoaderManager.findClass("t.A"));
    }

    @Test
    public void nativeLibraryIsFoundOnTheSharedPathAndLocksTheOldScheme() throws Exception {
        ClassLoaderManager manager = ClassLoaderManager.getClassLoaderManager();
        File nativeDir = tmp.newFolder();
        // nanoTime makes the library name unique, so no library loaded earlier in this JVM can
        // answer for it. mapLibraryName turns the name into the platform's file name, for example
        // lib<name>.so on Linux.
        String libName = "clmtest" + System.nanoTime();
        File lib = new File(nativeDir, System.mapLibraryName(libName));

        // URL scheme: a directory added after the loader exists is still searched
        manager.setClassPath(new String[] {folder});
        ClassLoaderManager.load();
        CustomURLClassLoader urlLoader = (CustomURLClassLoader) manager.getCurrentClassLoader();
        assertTrue(lib.createNewFile());
        // Before its directory is added, the library is not found, even though the file exists.
        assertNull(urlLoader.findLibrary(libName));
        manager.addDirToNativeLibraryPath(nativeDir.getPath());
        // The directory was added after the loader was created and is still searched. The lookup
        // returns the file's absolute path.
        assertEquals(lib.getAbsolutePath(), urlLoader.findLibrary(libName));
        String refusal = ClassLoaderManager.load();  // a served library locks the loader
        // The refusal names the held library, and the current loader stays the same object.
        assertTrue(refusal, refusal.contains(lib.getAbsolutePath()));
        assertSame(urlLoader, manager.getCurrentClassLoader());
        assertTrue(lib.delete());

        // old scheme: a class on the path really loads a library built here, which pins its loader
        Assume.assumeTrue(new File("/usr/bin/gcc").canExecute());
        File c = tmp.newFile("n.c");
        Files.write(c.toPath(), "int clm_answer(void) { return 42; }\n".getBytes("UTF-8"));
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", lib.getPath(), c.getPath())
            .inheritIO().start();
        assertEquals(0, gcc.waitFor());
        // t.N loads the library in its static initializer, so only initializing N triggers the
        // native load.
        String nDir = compile("N", "package t; public class N { static { System.loadLibrary(\"" + libName + "\"); } }").getPath();
        manager.debugSetDoUseURLClassLoader(false);
        manager.setClassPath(new String[] {nDir});
        ClassLoaderManager.load();
        CustomClassLoader loader = (CustomClassLoader) manager.getCustomClassLoader();
        // Loading classes alone leaves the loader unlocked; it locks once one of its classes
        // actually loads a native library.
        assertFalse(loader.isLocked());
        ClassLoaderManager.findClass("t.N").getDeclaredConstructor().newInstance(); // the old scheme does not initialize
        assertTrue(loader.isLocked());
        // While the library is held, load refuses to replace the custom loader and names the
        // library, just as in the URL scheme.
        String message = ClassLoaderManager.load();
        assertTrue(message, message.contains(lib.getAbsolutePath()));
        assertSame(loader, manager.getCustomClassLoader());
    }

    @Test
    public void diagnosticsTraceRecordAndPrint() throws Exception {
        ClassLoaderManager manager = ClassLoaderManager.getClassLoaderManager();
        manager.setClassPath(new String[] {folder});
        ClassLoaderManager.load();
        // The directory need not exist. It is added only so the native path print below has an
        // entry to show.
        manager.addDirToNativeLibraryPath("/some/native/dir");
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.out is captured because the verbose trace and the debug prints write to it. The
        // finally block restores it even if a step throws.
        System.setOut(new PrintStream(captured, true));
        try {
            manager.setVerbose(ClassLoaderManager.VERBOSE_2);
            // With class cache recording on, each class found is recorded against its name, so A
            // maps to "t.A".
            manager.debugSetDoRecordClassCache(true);
            Class<?> a = ClassLoaderManager.findClass("t.A");
            assertEquals("t.A", manager.debugGetClassCache().get(a));
            manager.debugPrintClassPath();
            manager.debugPrintNativeLibraryPath();
            // old scheme: a level set after load reaches its loader too
            manager.setVerbose(ClassLoaderManager.VERBOSE_0);
            manager.debugSetDoUseURLClassLoader(false);
            manager.setClassPath(new String[] {jar});
            ClassLoaderManager.load();
            // A level set after load must still reach the old-scheme loader, as the search line
            // for t.B then shows.
            manager.setVerbose(ClassLoaderManager.VERBOSE_2);
            ClassLoaderManager.findClass("t.B");
        } finally {
            System.setOut(stdout);
        }
        // The level set last is still reported, and cache recording stays on across the scheme
        // switch.
        assertEquals(ClassLoaderManager.VERBOSE_2, ClassLoaderManager.getCurrentVerboseLevel());
        assertTrue(manager.debugGetDoRecordClassCache());
        String out = captured.toString();
        assertTrue(out, out.contains("Searching for class in file system: t.A"));
        assertTrue(out, out.contains("Searching for class in file system: t.B"));
        // Each class path entry is printed on its own line, so the folder followed by the line
        // separator must appear.
        assertTrue(out, out.contains(folder + System.lineSeparator()));
        assertTrue(out, out.contains("/some/native/dir"));
    }

    @Test
    public void standaloneLoaderIsIndependentOfTheManagedPath() throws Exception {
        File libDir = tmp.newFolder();
        File lib = new File(libDir, System.mapLibraryName("standalone"));
        assertTrue(lib.createNewFile());
        // A standalone loader takes a class path joined with the path separator, plus a native
        // directory. The nonexistent middle entry does not stop the jar after it from being
        // searched.
        ClassLoader loader = ClassLoaderManager.getStandaloneClassLoader(
            folder + File.pathSeparator + "/no/such/entry" + File.pathSeparator + jar, libDir.getPath(), null);
        Class<?> b = loader.loadClass("t.B");
        assertSame(loader, b.getClassLoader());
        // Classes from a standalone loader are not reloadable, and the loader's parent is the
        // system class loader.
        assertFalse(ClassLoaderManager.isReloadable(b));
        assertSame(ClassLoader.getSystemClassLoader(), loader.getParent());
        // This findLibrary returns the canonical path, whereas the URL scheme above returned the
        // absolute path.
        assertEquals(lib.getCanonicalPath(), ((ClassLoaderManager.StandaloneURLClassLoader) loader).findLibrary("standalone"));
        // Lookups reach beyond the two entries built here. The SAX parser factory service file
        // must resolve and name the expected implementation class.
        try (InputStream in = loader.getResourceAsStream("META-INF/services/javax.xml.parsers.SAXParserFactory")) {
            assertEquals("org.apache.xerces.jaxp.SAXParserFactoryImpl", new String(in.readAllBytes(), "UTF-8"));
        }
        // A second call returns a different loader rather than a cached one.
        assertNotSame(loader, ClassLoaderManager.getStandaloneClassLoader(folder, null, null));
    }
}
