package com.mathworks.jmi.bean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import javax.swing.SwingUtilities;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Job 30: the parts of UDDObject and UDDListener that run without the host.
 */
public class UDDObjectTest {

    /**
     * setAccessible lets the reflective call through when the listener's class is not public, even
     * though the method is.
     */
    private static boolean hasFired(Object listener) throws Exception {
        Method m = listener.getClass().getMethod("hasFired");
        m.setAccessible(true);
        return (Boolean) m.invoke(listener);
    }

    // Null listeners record that they fired and print the message, with the event when asked.
    @Test
    public void nullListenersRecordAndPrint() throws Exception {
        PropertyChangeListener pcl = UDDObject.createNullPropertyChangeListener("changed", true);
        assertFalse(hasFired(pcl));
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Autoflush puts the line in the buffer at once; the finally restores System.out even if
        // the listener throws.
        System.setOut(new PrintStream(text, true));
        try {
            pcl.propertyChange(new PropertyChangeEvent(this, "Name", null, "b"));
        } finally {
            System.setOut(out);
        }
        assertTrue(hasFired(pcl));
        assertEquals("changed:  [property name=Name, old value=null, new value=b]", text.toString().trim());

        // Without a message the object listener reads nothing of the event
        IMatlabObjectListener mol = UDDObject.createNullMatlabObjectListener(null, true);
        mol.handleEvent(null);
        assertTrue(hasFired(mol));
    }

    // Listeners reject null containers, sources and event types before any host call, and a
    // blocking call from the event dispatch thread is an error at check level 1.
    @Test
    public void argumentAndThreadChecks() throws Exception {
        try {
            new UDDListener(new UDDObject[] { null }, new UDDObject[0], "PropertyPostSet") {
                public void execute(UDDObject container, UDDObject event) { }
            };
            fail();
        } catch (NullPointerException expected) { }
        try {
            new UDDListener(new UDDObject[0], new UDDObject[0], null) {
                public void execute(UDDObject container, UDDObject event) { }
            };
            fail();
        } catch (NullPointerException expected) { }

        final Error[] error = new Error[1];
        // The level is static, so it is set back to 2 whatever happens.
        UDDObject.setThreadSafetyCheckLevel(1);
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    // The Error is caught on the event thread because invokeAndWait would
                    // otherwise wrap it in an InvocationTargetException.
                    UDDObject.checkThreadSafety();
                } catch (Error e) {
                    error[0] = e;
                }
            });
        } finally {
            UDDObject.setThreadSafetyCheckLevel(2);
        }
        assertEquals("Unsafe synchronous call to MATLAB from the Event Dispatch Thread", error[0].getMessage());
        // At the same check level, this call does not throw off the event thread.
        UDDObject.checkThreadSafety(); // off the event thread
    }
}
