package com.mathworks.jmi.bean;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Numbers the classes named in bean descriptions, so types travel to the host as indices; a class
 * keeps its index for the life of the process.
 */
public class ClassInfoServer {
    /**
     * A class's position in sClasses is its index. Both tables change only inside synchronized
     * addClass, so they stay in step.
     */
    private static Vector sClasses = new Vector();
    private static Hashtable sClassIndices = new Hashtable();

    // Adding a class that is already numbered leaves its index unchanged
    public static synchronized void addClass(Class aClass) {
        if (!sClassIndices.containsKey(aClass)) {
            // The index is the size before adding, so classes are numbered 0, 1, 2 in order of
            // first addition.
            sClassIndices.put(aClass, new Integer(sClasses.size()));
            sClasses.addElement(aClass);
        }
    }

    // Index of a class, or -1 when it has not been added
    public static synchronized int getClassIndex(Class aClass) {
        Integer index = (Integer) sClassIndices.get(aClass);
        return (index == null ? -1 : index.intValue());
    }

    public static synchronized Class getClass(int index) {
        // An index that was never handed out throws ArrayIndexOutOfBoundsException.
        return (Class) sClasses.elementAt(index);
    }
}
