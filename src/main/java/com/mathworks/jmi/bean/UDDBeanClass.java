package com.mathworks.jmi.bean;

import java.util.Hashtable;

/**
 * Property maps of the Java classes that stand for host classes: for each such class, the host's
 * property handle under each property name.
 */
public class UDDBeanClass {
    /**
     * Hashtable is synchronized, so the host can set maps while other threads read them; a class
     * loaded again by another loader is a different key.
     */
    private static final Hashtable<Class<?>, Hashtable<String,Long>> sPropertyMaps =
        new Hashtable<Class<?>, Hashtable<String,Long>>();

    /**
     * Called by the host when it makes the Java class for one of its classes.
     */
    public static void setPropertyMap(Class<?> clazz, Hashtable<String,Long> propertyMap) {
        // A second call for the same class replaces its map; a null class or map throws
        // NullPointerException.
        sPropertyMaps.put(clazz, propertyMap);
    }

    /**
     * The property map of the class, or null for a class the host has not described.
     */
    public static Hashtable<String,Long> getPropertyMap(Class<?> clazz) {
        return sPropertyMaps.get(clazz);
    }
}
