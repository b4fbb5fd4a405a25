package com.mathworks.jmi.bean;

import com.mathworks.jmi.OpaqueJavaInterface;
import com.mathworks.util.jarloader.JarInfo;
import com.mathworks.util.jarloader.SimpleClassLoader;

import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.Introspector;
import java.io.FileInputStream;

//
// BeanFileData
//
/**
* Object that incorporates the file object which contains a bean class,
* a bean name, and the bean file type: jar file or class file.
*/
public class BeanFileData
{
    //--- Private data ---
    private static SimpleClassLoader sBeanClassLoader = SimpleClassLoader.createLoader("HGBeanClassLoader", null);

    // Jar File
    private JarInfo fJarInfo = null;
    /**
     * Index of this bean's entry inside fJarInfo; only meaningful when fJarInfo is set.
     */
    private int fJarIndex = 0;

    // Bean name
    private String fBeanName = null;

    // Loaded classes
    private Class  fBeanClass = null;
    /**
     * Stays null for jar beans and for fully qualified names; only the .class path loads a
     * BeanInfo class.
     */
    private Class  fBeanInfoClass = null;

    //--- Ctor ---
    // Create a bean for .class or FQN
    public BeanFileData(final String filename,
                        final boolean isDotClass) {

        fBeanName = filename;

        // For a .class bean the name is read as a file path and the bytes are defined in the
        // shared loader.
        if (isDotClass) {
            fBeanClass = createClassFromFile( filename  + ".class");
            // If no BeanInfo file exists this simply ends up null, since createClassFromFile
            // swallows read failures.
            fBeanInfoClass = createClassFromFile(filename  + "BeanInfo.class");
        } else {
            // A fully qualified class name is looked up instead of being defined here
            try {
                // Any lookup failure leaves both classes null, so getInstance and getBeanInfo
                // later return null.
                fBeanClass = com.mathworks.jmi.OpaqueJavaInterface.findClass(filename);
                fBeanInfoClass = null;
            } catch (Exception e) {
                fBeanClass = null;
                fBeanInfoClass = null;
            }
        }

    }

    // Create a bean for a jar entry
    public BeanFileData(final JarInfo jarInfo, final int jarIndex)
    {
        fJarInfo = jarInfo;
        fJarIndex = jarIndex;
        fBeanName = jarInfo.getName(jarIndex);
    }

    //--- Private static (interface) methods ---
    // Define class from byte array
    private static Class createClassFromBytes(final String filename, final byte[] byteArray)
    {
        Class classFromBytes = null;

        // The class is defined under the file name before being loaded back by that same name;
        // loadClass failures yield null.
        sBeanClassLoader.defineClassFromBytes(filename, byteArray);
        try {
            classFromBytes = sBeanClassLoader.loadClass(filename);
        } catch (Exception ex) {
        }

        return classFromBytes;
    }

    // Define class from .class file
    private static Class createClassFromFile(final String filename)
    {
        Class   classFromFile = null;


        byte[] byteArray = null;
        try (FileInputStream classInputStream = new FileInputStream(filename)) {
            // available() is used as the whole file length, and a single read is assumed to fill
            // the array.
            byteArray = new byte[classInputStream.available()];
            classInputStream.read(byteArray);
        } catch (Exception e) {
        }

        // A failed open leaves byteArray null and no class is defined.
        if (byteArray != null)
            classFromFile = createClassFromBytes(filename, byteArray);

        return classFromFile;
    }

    //--- Public (interface) methods ---
    // Get bean name
    public String getBeanName()
    {   return fBeanName;  }

    // Get instance
    public Object getInstance()
    {
        Object BeanObject = null;

        // Jar beans are created by the jar's own loader; others by name through the loader of the
        // class that was found.
        if (fJarInfo != null)
            BeanObject = fJarInfo.getInstance(fBeanName);
        else if (fBeanClass != null)
            try {
                BeanObject = Beans.instantiate(fBeanClass.getClassLoader(), fBeanName);
            } catch (Exception e) {}

        return BeanObject;
    }

    // Get beaninfo
    public BeanInfo getBeanInfo()
    {
        BeanInfo BeanInfoObject = null;

        // Jar beans take BeanInfo from the jar entry index; other beans are introspected from the
        // loaded class.
        if (fJarInfo != null)
            BeanInfoObject = fJarInfo.getBeanInfo(fJarIndex);
        else if (fBeanClass != null)
            try {
                BeanInfoObject = Introspector.getBeanInfo(fBeanClass);
            } catch (Exception e) {}

        return BeanInfoObject;
    }
}
