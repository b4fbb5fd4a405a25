// Stand-in for the host application's com.mathworks.util.jarloader package: a class loader that
// defines classes from bytes handed to it, each kept under a key, and serves the kept bytes as
// resources.
package com.mathworks.util.jarloader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;

public class SimpleClassLoader extends ClassLoader {
    private final Map<String, byte[]> fClassBytes = new HashMap<String, byte[]>();
    private final Map<String, Class<?>> fClasses = new HashMap<String, Class<?>>();

    private SimpleClassLoader(final String name, final String resourceDir) {
        super(name, SimpleClassLoader.class.getClassLoader());
    }

    /** A new loader with the given name; resourceDir is not read (every caller passes null). */
    public static SimpleClassLoader createLoader(final String name, final String resourceDir) {
        return new SimpleClassLoader(name, resourceDir);
    }

    /**
     * Keeps the bytes of a class or other jar entry under the key, which findResource serves. A class
     * is defined when first loaded, either by the key itself or by the binary name whose class-file
     * path the key is ("a.B" for "a/B.class").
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
    protected synchronized URL findResource(final String name) {
        final byte[] bytes = fClassBytes.get(name);
        if (bytes == null) {
            return null;
        }
        try {
            return new URL("jarloader", null, -1, "/" + name, new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(final URL url) {
                    return new URLConnection(url) {
                        @Override
                        public void connect() {
                        }

                        @Override
                        public InputStream getInputStream() {
                            return new ByteArrayInputStream(bytes);
                        }
                    };
                }
            });
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
