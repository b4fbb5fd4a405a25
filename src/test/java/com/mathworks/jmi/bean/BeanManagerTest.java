package com.mathworks.jmi.bean;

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
     * Compiles pkg.Counter (an int property "count", bound, and a TickListener event set with two
     * methods; reset() fires TickListener.reset) and writes it to dir/counter.jar, marked as a bean
     * in the manifest. Returns dir.
     */
    static String makeBeanJar(File dir, String pkg) throws Exception {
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
            + "  public int getCount() { return count; }\n"
            + "  public void setCount(int c) { int old = count; count = c; pcs.firePropertyChange(\"count\", old, c); }\n"
            + "  public void addPropertyChangeListener(PropertyChangeListener l) { pcs.addPropertyChangeListener(l); }\n"
            + "  public void removePropertyChangeListener(PropertyChangeListener l) { pcs.removePropertyChangeListener(l); }\n"
            + "  public void addTickListener(TickListener l) { ticks.add(l); }\n"
            + "  public void removeTickListener(TickListener l) { ticks.remove(l); }\n"
            + "  public void reset() { for (TickListener l : ticks) l.reset(new EventObject(this)); } }\n");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-d", classes.getPath(), tick.getPath(), counter.getPath()));

        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        Attributes bean = new Attributes();
        bean.putValue("Java-Bean", "True");
        manifest.getEntries().put(pkg + "/Counter.class", bean);
        File jarDir = new File(dir, "jars");
        jarDir.mkdirs();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(jarDir, "counter.jar")), manifest)) {
            for (String name : new String[] { "TickListener", "Counter" }) {
                jar.putNextEntry(new JarEntry(pkg + "/" + name + ".class"));
                jar.write(Files.readAllBytes(new File(classes, pkg + "/" + name + ".class").toPath()));
                jar.closeEntry();
            }
        }
        return jarDir.getPath();
    }

    // A class found by name before the directory is added must not shift the directory numbers.
    @Test
    public void findsJarBeanAfterLookupByName() throws Exception {
        assertNotNull(BeanManager.lookupBean(null, "java.awt.Button"));
        String dir = makeBeanJar(tmp.getRoot(), "beans1");
        BeanManager.addDirToBeanPath(dir);

        BeanFileData data = BeanManager.lookupBean(dir, "beans1.Counter");
        assertNotNull(data);
        assertNull(BeanManager.lookupBean(dir, "java.awt.Button"));
        assertSame(data, BeanManager.lookupBean(null, "beans1.Counter"));
        assertEquals("beans1.Counter", data.getInstance().getClass().getName());
        BeanInfo info = data.getBeanInfo();
        assertEquals(2, info.getEventSetDescriptors().length);
        boolean found = false;
        for (PropertyDescriptor pd : info.getPropertyDescriptors())
            found |= pd.getName().equals("count") && pd.getPropertyType() == int.class && pd.getWriteMethod() != null;
        assertTrue(found);
    }
}
