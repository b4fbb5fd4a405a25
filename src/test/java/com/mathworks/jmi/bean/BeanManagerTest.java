package com.mathworks.jmi.bean;

import com.mathworks.jmi.ClassLoaderManager;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Job 31: bean path and jar loading.
 */
public class BeanManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Compiles pkg.Counter (an int property "count", bound, that starts at the value its resource
     * start.txt holds, an indexed-only int property "slot", and a TickListener event set with two
     * methods; reset() fires TickListener.reset) into dir/classes and writes it to
     * dir/jars/counter.jar, marked as a bean in the manifest. Returns dir/jars.
     */
    static String makeBeanJar(File dir, String pkg) throws Exception {
        // Layout under dir: src for sources, classes for compiler output, and jars for the bean
        // jar.
        File src = new File(dir, "src");
        File classes = new File(dir, "classes");
        new File(src, pkg).mkdirs();
        classes.mkdirs();
        File tick = new File(src, pkg + "/TickListener.java");
        File counter = new File(src, pkg + "/Counter.java");
        Files.writeString(tick.toPath(), "package " + pkg + "; import java.util.EventObject;\n"
            + "public interface TickListener extends java.util.EventListener {\n"
            + "  void tick(EventObject e); void reset(EventObject e); }\n");
        Files.writeString(counter.toPath(), "package " + pkg + "; import java.beans.*; import java.util.*;\n"
            + "public class Counter {\n"
            + "  private int count; private PropertyChangeSupport pcs = new PropertyChangeSupport(this);\n"
            + "  private List<TickListener> ticks = new ArrayList<TickListener>();\n"
            + "  public Counter() throws java.io.IOException {\n"
            + "    try (java.io.InputStream in = getClass().getResourceAsStream(\"start.txt\")) { count = in.read() - '0'; } }\n"
            + "  public int getSlot(int i) { return i; } public void setSlot(int i, int v) { }\n"
            + "  public int getCount() { return count; }\n"
            + "  public void setCount(int c) { int old = count; count = c; pcs.firePropertyChange(\"count\", old, c); }\n"
            + "  public void addPropertyChangeListener(PropertyChangeListener l) { pcs.addPropertyChangeListener(l); }\n"
            + "  public void removePropertyChangeListener(PropertyChangeListener l) { pcs.removePropertyChangeListener(l); }\n"
            + "  public void addTickListener(TickListener l) { ticks.add(l); }\n"
            + "  public void removeTickListener(TickListener l) { ticks.remove(l); }\n"
            + "  public void reset() { for (TickListener l : ticks) l.reset(new EventObject(this)); } }\n");
        // 0 means compilation succeeded; null streams use the JVM's defaults.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-d", classes.getPath(), tick.getPath(), counter.getPath()));
        // start.txt goes into classes so both the class folder and the jar carry it.
        Files.writeString(new File(classes, pkg + "/start.txt").toPath(), "7");

        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        Attributes bean = new Attributes();
        bean.putValue("Java-Bean", "True");
        // Only Counter.class is marked "Java-Bean: True"; TickListener is a plain entry.
        manifest.getEntries().put(pkg + "/Counter.class", bean);
        File jarDir = new File(dir, "jars");
        jarDir.mkdirs();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(jarDir, "counter.jar")), manifest)) {
            for (String name : new String[] { "TickListener.class", "Counter.class", "start.txt" }) {
                jar.putNextEntry(new JarEntry(pkg + "/" + name));
                jar.write(Files.readAllBytes(new File(classes, pkg + "/" + name).toPath()));
                jar.closeEntry();
            }
        }
        return jarDir.getPath();
    }

    // A class found by name before the directory is added must not shift the directory numbers.
    @Test
    public void findsJarBeanAfterLookupByName() throws Exception {
        // A null folder means a lookup by class name alone; this one runs before any folder is
        // added.
        assertNotNull(BeanManager.lookupBean(null, "java.awt.Button"));
        String dir = makeBeanJar(tmp.getRoot(), "beans1");
        BeanManager.addDirToBeanPath(dir);

        BeanFileData data = BeanManager.lookupBean(dir, "beans1.Counter");
        assertNotNull(data);
        // A folder lookup finds only beans from that folder's jars.
        assertNull(BeanManager.lookupBean(dir, "java.awt.Button"));
        // The lookup by name returns the same object found by folder.
        assertSame(data, BeanManager.lookupBean(null, "beans1.Counter"));
        Object bean = data.getInstance();  // its constructor reads a resource of its jar
        assertEquals(7, bean.getClass().getMethod("getCount").invoke(bean));
        BeanInfo info = data.getBeanInfo();
        // Two event sets: propertyChange, from the PropertyChangeListener methods, and tick, from
        // the TickListener methods.
        assertEquals(2, info.getEventSetDescriptors().length);
        boolean found = false;
        for (PropertyDescriptor pd : info.getPropertyDescriptors())
            found |= pd.getName().equals("count") && pd.getPropertyType() == int.class && pd.getWriteMethod() != null;
        assertTrue(found);

        // a removed folder takes its beans along; a missing folder holds none
        BeanManager.removeDirFromBeanPath(dir);
        assertNull(BeanManager.lookupBean(null, "beans1.Counter"));
        String missing = new File(tmp.getRoot(), "missing").getPath();
        // A missing folder is accepted without error but holds no beans.
        BeanManager.addDirToBeanPath(missing);
        assertNull(BeanManager.lookupBean(missing, "beans1.Counter"));
    }

    // A bean name in several folders is found by folder, also after an earlier folder is removed;
    // a bean found by class name on the dynamic Java class path is made by that path's loader.
    @Test
    public void findsBeansByFolder() throws Exception {
        File first = tmp.newFolder();
        // The same package is compiled twice, giving two separate jars in two folders.
        String e = makeBeanJar(first, "beans3"), f = makeBeanJar(tmp.newFolder(), "beans3");
        // Only the first copy's class folder goes on the dynamic class path; load() applies it.
        ClassLoaderManager.getClassLoaderManager().setClassPath(new String[] {new File(first, "classes").getPath()});
        ClassLoaderManager.load();
        assertNotNull(BeanManager.lookupBean(null, "beans3.Counter").getInstance());

        BeanManager.addDirToBeanPath(e);
        BeanManager.addDirToBeanPath(f);
        BeanFileData inF = BeanManager.lookupBean(f, "beans3.Counter");
        assertNotNull(inF);
        // The two folders give distinct data objects for the same class name.
        assertNotSame(BeanManager.lookupBean(e, "beans3.Counter"), inF);
        BeanManager.removeDirFromBeanPath(e);
        // Removing the first folder must not change what the second folder's lookup returns.
        assertSame(inF, BeanManager.lookupBean(f, "beans3.Counter"));
    }
}
