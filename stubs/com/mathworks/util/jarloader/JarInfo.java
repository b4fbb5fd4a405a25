// Stand-in for the host application's com.mathworks.util.jarloader package: the beans a jar
// declares, with the class loader that holds the jar's classes.
package com.mathworks.util.jarloader;

import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.io.IOException;
import java.util.List;

public class JarInfo {
    private final SimpleClassLoader fLoader;
    private final List<String> fBeanNames;

    JarInfo(final SimpleClassLoader loader, final List<String> beanNames) {
        fLoader = loader;
        fBeanNames = beanNames;
    }

    /** The number of beans in the jar. */
    public int getCount() {
        return fBeanNames.size();
    }

    /** The class name of the i-th bean. */
    public String getName(final int i) {
        return fBeanNames.get(i);
    }

    /** A new instance of the named bean made with the jar's loader, or null when it cannot be made. */
    public Object getInstance(final String beanName) {
        try {
            return Beans.instantiate(fLoader, beanName);
        } catch (IOException e) {
            return null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The introspected description of the i-th bean, or null when its class cannot be loaded or introspected. */
    public BeanInfo getBeanInfo(final int i) {
        try {
            return Introspector.getBeanInfo(fLoader.loadClass(getName(i)));
        } catch (ClassNotFoundException e) {
            return null;
        } catch (IntrospectionException e) {
            return null;
        }
    }
}
