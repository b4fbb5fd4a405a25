// Stand-in for the host application's com.mathworks.util.jarloader package: a class loader that
// defines classes from bytes handed to it, each kept under a key.
package com.mathworks.util.jarloader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class SimpleClassLoader extends ClassLoader {
    private final File fResourceDir;
    private final Map<String, byte[]> fClassBytes = new HashMap<String, byte[]>();
    private final Map<String, Class<?>> fClasses = new HashMap<String, Class<?>>();

    private SimpleClassLoader(final String name, final String resourceDir) {
        super(name, SimpleClassLoader.class.getClassLoader());
        fResourceDir = (resourceDir == null) ? null : new File(resourceDir);
    }

    /** A new loader with the given name; resources are looked up in resourceDir when it is not null. */
    public static SimpleClassLoader createLoader(final String name, final String resourceDir) {
        return new SimpleClassLoader(name, resourceDir);
    }

    /**
     * Keeps the bytes of a class under the key. The class is defined when first loaded, either by
     * the key itself or by the binary name whose class-file path the key is ("a.B" for "a/B.class").
     */
    public synchronized void defineClassFromBytes(final String key, final byte[] bytes) {
        fClassBytes.put(key, bytes);
    }

    @Override
    protected synchronized Class<?> findClass(final String name) throws ClassNotFoundException {
        final String key = fClassBytes.containsKey(name) ? name : name.replace('.', '/') + ".class";
        Class<?> c = fClasses.get(key);
        if (c == null) {
            final byte[] bytes = fClassBytes.get(key);
            if (bytes == null) {
                throw new ClassNotFoundException(name);
            }
            try {
                c = defineClass(null, bytes, 0, bytes.length);
            } catch (LinkageError e) {
                throw new ClassNotFoundException(name, e);
            }
            fClasses.put(key, c);
        }
        return c;
    }

    @Override
    protected URL findResource(final String name) {
        if (fResourceDir != null) {
            final File file = new File(fResourceDir, name);
            if (file.isFile()) {
                try {
                    return file.toURI().toURL();
                } catch (MalformedURLException ignored) {
                }
            }
        }
        return null;
    }
}
