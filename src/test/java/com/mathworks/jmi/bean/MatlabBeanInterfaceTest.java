package com.mathworks.jmi.bean;

import com.mathworks.mvm.MVM;
import com.mathworks.mvm.context.MvmContext;

import java.beans.PropertyChangeEvent;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.EventObject;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Jobs 32-33: describing a bean for the host, and its events reaching the callback queue.
 */
public class MatlabBeanInterfaceTest {

    /**
     * Built once for the class, so both tests load the same bean jar.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static String sDir;
    // The host VM stand-in that bean instances and listeners record
    private static final MVM HOST_VM = () -> 77L;

    /**
     * The directory must be on the bean path before a MatlabBeanInterface is built from it.
     */
    @BeforeClass
    public static void makeJar() throws Exception {
        sDir = BeanManagerTest.makeBeanJar(tmp.getRoot(), "beans2");
        BeanManager.addDirToBeanPath(sDir);
    }

    private static int indexOf(EventInfo[] events, String name) {
        for (int i = 0; i < events.length; i++)
            if (events[i].name.equals(name)) return i;
        return -1;
    }

    // Job 32: properties, methods, flat callback numbering and the instance table.
    @Test
    public void describesBean() throws Exception {
        MvmContext.callWithContext(HOST_VM, () -> { describe(); return null; });
    }

    private void describe() {
        MatlabBeanInterface mbi = new MatlabBeanInterface(sDir, "beans2.Counter");
        String props = "";
        for (PropInfo p : mbi.getPropInfos()) props += p + ";";
        assertTrue(props, props.contains("count, type:int ("));
        assertTrue(props, props.contains("access: G+S+D-I-R-W+C+A+L+P+ (simple);"));
        assertTrue(props, props.contains("class, type:java.lang.Class (")); // read-only
        assertTrue(props, props.contains("access: G+S-D-I-R-W-C-A-L-P+ (simple);"));
        assertTrue(props, props.contains(" (Indexed);")); // slot: indexed only
        String methods = "";
        for (MethodInfo m : mbi.getMethodInfos()) methods += m + ";";
        assertTrue(methods, methods.contains("setCount, returns: void ("));

        // propertyChange (1 method) and the TickListener's 2 methods, numbered flat
        EventInfo[] events = mbi.getEventInfos();
        assertEquals(3, events.length);
        // Callbacks are counted per event method across listeners, not per listener: 1 + 2 = 3.
        assertEquals(3, mbi.getNumberOfCallbacks());
        int reset = indexOf(events, "reset"), tick = indexOf(events, "tick");
        int listener = mbi.getListenerIndex(reset);
        assertEquals(listener, mbi.getListenerIndex(tick));
        // The two TickListener methods are adjacent in the flat numbering, in either order.
        assertEquals(1, Math.abs(reset - tick));
        int first = Math.min(reset, tick);
        // Maps a listener's k-th method back to its flat index: with reset at 1 and tick at 2,
        // (listener, 0) gives 1.
        assertEquals(reset, mbi.getCallbackIndex(listener, reset - first));
        assertEquals(MatlabBeanInterface.INVALID_CALLBACK, mbi.getCallbackIndex(listener, 2));
        assertEquals(-1, mbi.getListenerIndex(3));

        // The instance table is static and shared by both tests, hence the distinct indexes 11 and
        // 21.
        Object bean = mbi.makeBeanInstance(11);
        assertSame(bean, MatlabBeanInterface.getBeanInstance(11));
        assertEquals(11, MatlabBeanInterface.getBeanIndex(bean));
        mbi.removeBeanInstance(11, false, true);
        assertNull(MatlabBeanInterface.getBeanInstance(11));
        // An unregistered bean reports 0, so 0 cannot serve as a live index.
        assertEquals(0, MatlabBeanInterface.getBeanIndex(bean));
    }

    // Job 33: generated listeners pass bean events through the EventServer to the queue the host
    // reads by index; a second change before the host reads merges into the pending entry.
    @Test
    public void beanEventsReachCallbackQueue() throws Exception {
        MvmContext.callWithContext(HOST_VM, () -> { forward(); return null; });
    }

    private void forward() throws Exception {
        MatlabBeanInterface mbi = new MatlabBeanInterface(sDir, "beans2.Counter");
        Object bean = mbi.makeBeanInstance(21);
        EventInfo[] events = mbi.getEventInfos();
        int change = indexOf(events, "propertyChange"), reset = indexOf(events, "reset");
        MatlabCallbackInterface.addCallback(mbi, 21, change, 5);
        MatlabCallbackInterface.addCallback(mbi, 21, reset, 6);

        Field f = MatlabCallbackInterface.class.getDeclaredField("EVENT_QUEUE");
        f.setAccessible(true);
        EventQueue queue = (EventQueue) f.get(null);
        int next;
        // Held so no finalize notice takes an index in between
        synchronized (queue) {
            // Indexes are not reused after removal, so the first event takes the probe's index
            // plus one.
            next = queue.add(null) + 1;
            queue.remove(next - 1);
            bean.getClass().getMethod("setCount", int.class).invoke(bean, 3);
            // This change arrives before any read, so it merges into the entry at next, which
            // keeps the new value 4.
            bean.getClass().getMethod("setCount", int.class).invoke(bean, 4);
            bean.getClass().getMethod("reset").invoke(bean);
        }

        // Reading removes the entry, so a second read of the same index gives null.
        CallbackData data = MatlabCallbackInterface.getCallbackData(next);
        assertSame(bean, data.beanObject);
        assertEquals(21, data.beanIndex);
        assertEquals(change, data.callbackIndex);
        assertEquals(4, ((PropertyChangeEvent) data.eventData).getNewValue());
        assertNull(MatlabCallbackInterface.getCallbackData(next));
        // The merged changes used one index, so the reset comes at next + 1.
        data = MatlabCallbackInterface.getCallbackData(next + 1);
        assertEquals(reset, data.callbackIndex);
        assertSame(bean, ((EventObject) data.eventData).getSource());

        // Without a callback the event is dropped
        MatlabCallbackInterface.removeCallback(mbi, 21, reset);
        bean.getClass().getMethod("reset").invoke(bean);
        assertNull(MatlabCallbackInterface.getCallbackData(next + 2));
        mbi.removeBeanInstance(21, false, false);

        // the listener classes are written with the package's class-file classes, which read an
        // interface's flags right
        class_file runnable = new class_file();
        runnable.readValues(new DataInputStream(Runnable.class.getResourceAsStream("Runnable.class")));
        assertTrue((runnable.access_flags & ClassFileConstants.ACC_INTERFACE) != 0);
    }
}
