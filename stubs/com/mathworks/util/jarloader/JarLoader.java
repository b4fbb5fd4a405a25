// Stand-in for the host application's com.mathworks.util.jarloader package: reads a jar of beans.
// Its entries go into a new SimpleClassLoader, and its beans are the class entries the manifest
// marks "Java-Bean: True" (the JavaBeans manifest convention).
package com.mathworks.util.jarloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JarLoader {
    private static final String CLASS_SUFFIX = ".class";

    private final File fJarFile;

    public JarLoader(final String jarPath) throws FileNotFoundException {
        fJarFile = new File(jarPath);
        if (!fJarFile.isFile()) {
            throw new FileNotFoundException(jarPath);
        }
    }

    /** Reads the jar; the beans are listed in the order their entries appear in it. */
    public JarInfo loadJar() throws IOException {
        final SimpleClassLoader loader = SimpleClassLoader.createLoader(fJarFile.getName(), null);
        final List<String> beanNames = new ArrayList<String>();
        final JarFile jar = new JarFile(fJarFile);
        try {
            final Manifest manifest = jar.getManifest();
            final Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                final JarEntry entry = entries.nextElement();
                final String entryName = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                final InputStream in = jar.getInputStream(entry);
                try {
                    loader.defineClassFromBytes(entryName, in.readAllBytes());
                } finally {
                    in.close();
                }
                final Attributes attributes = (manifest == null) ? null : manifest.getAttributes(entryName);
                if (entryName.endsWith(CLASS_SUFFIX) && attributes != null
                        && "True".equalsIgnoreCase(attributes.getValue("Java-Bean"))) {
                    beanNames.add(entryName.substring(0, entryName.length() - CLASS_SUFFIX.length()).replace('/', '.'));
                }
            }
        } finally {
            jar.close();
        }
        return new JarInfo(loader, beanNames);
    }
}
