/*
 * Generates listener adapter classes as raw class-file bytes at run time and caches them, so the
 * host can listen to any bean event interface without a compiled adapter. getListenerClass looks
 * up the cache, calls makeClassFile to build the bytes and defines them through a fresh
 * ListenerClassLoader. makeClassFile fills a constant pool, emits one constructor plus one method
 * per interface method, and hands everything to class_file.writeValues. The generated methods
 * forward to BeanUDDListenerAdapter.executeCallback, and the flat method number i is what that
 * call receives as its index.
 */
package com.mathworks.jmi.bean;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Makes, once per listener interface, a class that extends BeanUDDListenerAdapter and implements
 * the interface: its constructor takes (EventServer, Object bean, int beanIndex, int listenerIndex)
 * and its i-th method, in getMethods() order, calls executeCallback(first argument, i), passing
 * null when the method has no argument or a primitive first one. The class file is written with
 * class_file and defined in a loader that sees both the interface and this package.
 */
public class ListenerClassServer implements ClassFileConstants {
    /**
     * Internal (slash-separated) names and method descriptors, as they appear in the constant
     * pool; CTOR_DESCRIPTOR must match the five loads the generated constructor performs.
     */
    private static final String ADAPTER_CLASS = "com/mathworks/jmi/bean/BeanUDDListenerAdapter";
    private static final String CTOR_DESCRIPTOR =
        "(Lcom/mathworks/jmi/bean/EventServer;Ljava/lang/Object;II)V";
    private static final String CALLBACK_DESCRIPTOR = "(Ljava/lang/Object;I)V";

    //--- Opcodes used ---
    private static final int ACONST_NULL   = 0x01;
    /**
     * Values are the standard JVM opcode bytes; the generated code uses nothing beyond these.
     */
    private static final int ICONST_0      = 0x03;
    private static final int LCONST_0      = 0x09;
    private static final int FCONST_0      = 0x0b;
    private static final int DCONST_0      = 0x0e;
    private static final int BIPUSH        = 0x10;
    private static final int SIPUSH        = 0x11;
    private static final int ILOAD         = 0x15;
    private static final int ALOAD         = 0x19;
    private static final int IRETURN       = 0xac;
    private static final int LRETURN       = 0xad;
    private static final int FRETURN       = 0xae;
    private static final int DRETURN       = 0xaf;
    private static final int ARETURN       = 0xb0;
    private static final int RETURN        = 0xb1;
    private static final int INVOKEVIRTUAL = 0xb6;
    private static final int INVOKESPECIAL = 0xb7;

    /**
     * Maps each listener interface to its generated class and is only touched inside the
     * synchronized getListenerClass, so each interface is defined exactly once.
     */
    private static Hashtable sListenerClasses = new Hashtable();

    /**
     * The generated class for the interface, made on first request.
     */
    public static synchronized Class getListenerClass(Class listenerInterface) {
        Class listenerClass = (Class) sListenerClasses.get(listenerInterface);
        if (listenerClass == null) {
            // For java.awt.event.ActionListener this gives
            // com.mathworks.jmi.bean.Listener_java_awt_event_ActionListener, one distinct name per
            // interface.
            String className = "com.mathworks.jmi.bean.Listener_" + listenerInterface.getName().replace('.', '_');
            byte[] classBytes;
            try {
                classBytes = makeClassFile(className.replace('.', '/'), listenerInterface);
            } catch (IOException e) {
                // Written to memory, so this is not expected
                throw new RuntimeException(e);
            }
            // Each interface gets its own loader, so interfaces from different loaders never clash
            // over the generated name.
            listenerClass = new ListenerClassLoader(listenerInterface.getClassLoader()).define(className, classBytes);
            sListenerClasses.put(listenerInterface, listenerClass);
        }
        return listenerClass;
    }

    /**
     * Asks the interface's loader first, then the loader of this package, so the generated class
     * resolves the interface, its argument types and BeanUDDListenerAdapter.
     */
    private static class ListenerClassLoader extends ClassLoader {
        ListenerClassLoader(ClassLoader interfaceLoader) {
            // A null loader means the interface came from the bootstrap loader, such as
            // java.awt.event types; this package's loader is then used as parent instead.
            super(interfaceLoader != null ? interfaceLoader : ListenerClassServer.class.getClassLoader());
        }

        /**
         * Reached only when parent delegation fails, which is how BeanUDDListenerAdapter and
         * EventServer are found when the parent is the interface's own loader.
         */
        protected Class findClass(String name) throws ClassNotFoundException {
            return Class.forName(name, false, ListenerClassServer.class.getClassLoader());
        }

        Class define(String name, byte[] classBytes) {
            return defineClass(name, classBytes, 0, classBytes.length);
        }
    }

    /**
     * Version 49 class file, so the JVM verifies it by type inference and needs no stack map
     * frames; the methods have no branches.
     */
    private static byte[] makeClassFile(String className, Class listenerInterface) throws IOException {
        Vector pool = new Vector();
        // The class-file format counts slot 0 as used, so indexes returned by addEntry start at 1
        // and constant_pool_count equals the vector size.
        pool.addElement(null); // Constant pool indexes start at 1
        // Keys Utf8 strings to pool indexes, so a name or descriptor shared by several methods is
        // stored once.
        Hashtable utf8Indices = new Hashtable();

        int codeName = addUtf8(pool, utf8Indices, "Code");
        int thisClass = addEntry(pool, new constant_class_info(addUtf8(pool, utf8Indices, className)));
        int superClass = addEntry(pool, new constant_class_info(addUtf8(pool, utf8Indices, ADAPTER_CLASS)));
        int interfaceClass = addEntry(pool, new constant_class_info(
                                      addUtf8(pool, utf8Indices, listenerInterface.getName().replace('.', '/'))));
        int initName = addUtf8(pool, utf8Indices, "<init>");
        int ctorDescriptor = addUtf8(pool, utf8Indices, CTOR_DESCRIPTOR);
        // Methodrefs name the adapter as owner, so the constructor chains to the adapter's
        // constructor and each listener method calls its executeCallback.
        int superCtor = addEntry(pool, new constant_methodref_info(superClass,
                                 addEntry(pool, new constant_nameandtype_info(initName, ctorDescriptor))));
        int executeCallback = addEntry(pool, new constant_methodref_info(superClass,
                                       addEntry(pool, new constant_nameandtype_info(
                                                addUtf8(pool, utf8Indices, "executeCallback"),
                                                addUtf8(pool, utf8Indices, CALLBACK_DESCRIPTOR)))));

        Method[] listenerMethods = listenerInterface.getMethods();
        // Slot 0 holds the constructor; listener method i goes to slot i + 1.
        method_info[] methods = new method_info[listenerMethods.length + 1];

        // Constructor: super(eventServer, bean, beanIndex, listenerIndex)
        ByteArrayOutputStream codeBytes = new ByteArrayOutputStream();
        DataOutputStream code = new DataOutputStream(codeBytes);
        // Pushes this, the EventServer, the bean and the two ints in the order CTOR_DESCRIPTOR
        // lists them, which is why max stack and max locals are both 5.
        code.writeByte(ALOAD);  code.writeByte(0);
        code.writeByte(ALOAD);  code.writeByte(1);
        code.writeByte(ALOAD);  code.writeByte(2);
        code.writeByte(ILOAD);  code.writeByte(3);
        code.writeByte(ILOAD);  code.writeByte(4);
        code.writeByte(INVOKESPECIAL);  code.writeShort(superCtor);
        code.writeByte(RETURN);
        methods[0] = makeMethod(codeName, initName, ctorDescriptor, codeBytes.toByteArray(), 5, 5);

        // Listener method i: executeCallback(first argument or null, i), then return a zero value
        for (int i = 0; i < listenerMethods.length; i++) {
            Class[] params = listenerMethods[i].getParameterTypes();
            Class returnType = listenerMethods[i].getReturnType();
            // Local 0 is this; long and double arguments take two slots each, so (long, Object)
            // gives 1 + 2 + 1 = 4 locals.
            int numLocals = 1;
            String descriptor = "(";
            for (int p = 0; p < params.length; p++) {
                // The descriptor is rebuilt from the reflected types, e.g.
                // actionPerformed(ActionEvent) yields (Ljava/awt/event/ActionEvent;)V, so the
                // generated method implements the interface method exactly.
                numLocals += (params[p] == long.class || params[p] == double.class) ? 2 : 1;
                descriptor += getDescriptor(params[p]);
            }
            descriptor += ")" + getDescriptor(returnType);

            codeBytes = new ByteArrayOutputStream();
            code = new DataOutputStream(codeBytes);
            code.writeByte(ALOAD);  code.writeByte(0);
            // Only a reference can be passed as executeCallback's Object argument, so a primitive
            // first argument, or none at all, is replaced by null.
            if (params.length > 0 && !params[0].isPrimitive()) {
                code.writeByte(ALOAD);  code.writeByte(1);
            } else {
                code.writeByte(ACONST_NULL);
            }
            // BIPUSH takes a signed byte, which holds indexes up to 127; larger indexes need
            // SIPUSH's 16-bit operand.
            if (i < 128) {
                code.writeByte(BIPUSH);  code.writeByte(i);
            } else {
                code.writeByte(SIPUSH);  code.writeShort(i);
            }
            code.writeByte(INVOKEVIRTUAL);  code.writeShort(executeCallback);
            // After the call the stack is empty, so pushing a zero or null return value fits
            // within max stack 3 even for the two-slot long and double constants.
            if (returnType == void.class) {
                code.writeByte(RETURN);
            } else if (returnType == long.class) {
                code.writeByte(LCONST_0);  code.writeByte(LRETURN);
            } else if (returnType == float.class) {
                code.writeByte(FCONST_0);  code.writeByte(FRETURN);
            } else if (returnType == double.class) {
                code.writeByte(DCONST_0);  code.writeByte(DRETURN);
            } else if (returnType.isPrimitive()) {
                code.writeByte(ICONST_0);  code.writeByte(IRETURN);
            } else {
                code.writeByte(ACONST_NULL);  code.writeByte(ARETURN);
            }
            // Each method's name and descriptor go through addUtf8, so overloads that share a name
            // reuse one pool entry while keeping distinct descriptors.
            methods[i + 1] = makeMethod(codeName,
                                        addUtf8(pool, utf8Indices, listenerMethods[i].getName()),
                                        addUtf8(pool, utf8Indices, descriptor),
                                        codeBytes.toByteArray(), numLocals, 3);
        }

        class_file classFile = new class_file();
        classFile.magic = 0xCAFEBABE;
        classFile.minor_version = 0;
        classFile.major_version = 49;
        classFile.constant_pool_count = pool.size();
        classFile.constant_pool = new cp_info[pool.size()];
        pool.copyInto(classFile.constant_pool);
        // ACC_PUBLIC lets the adapter and the host reach the class, and ACC_SUPER gives
        // invokespecial its modern lookup rules.
        classFile.access_flags = ACC_PUBLIC | ACC_SUPER;
        classFile.this_class = thisClass;
        classFile.super_class = superClass;
        classFile.interfaces_count = 1;
        classFile.interfaces = new int[] { interfaceClass };
        classFile.fields_count = 0;
        classFile.fields = new field_info[0];
        classFile.methods_count = methods.length;
        classFile.methods = methods;
        classFile.attributes_count = 0;
        classFile.attributes = new attribute_info[0];

        ByteArrayOutputStream classBytes = new ByteArrayOutputStream();
        classFile.writeValues(new DataOutputStream(classBytes));
        return classBytes.toByteArray();
    }

    private static method_info makeMethod(int codeName, int name, int descriptor, byte[] code,
                                          int maxLocals, int maxStack) {
        code_attribute_info codeAttribute = new code_attribute_info(code, maxLocals, maxStack);
        codeAttribute.attribute_name_index = codeName;
        method_info method = new method_info();
        method.access_flags = ACC_PUBLIC;
        method.name_index = name;
        method.descriptor_index = descriptor;
        method.attributes_count = 1;
        method.attributes = new attribute_info[] { codeAttribute };
        return method;
    }

    // Adds a constant pool entry and returns its index
    private static int addEntry(Vector pool, cp_info entry) {
        // Every entry added here takes one index; no long or double constants are added, so no
        // entry needs the format's second slot.
        pool.addElement(entry);
        return pool.size() - 1;
    }

    // Adds a Utf8 entry once per string and returns its index
    private static int addUtf8(Vector pool, Hashtable utf8Indices, String str) {
        // A repeated string returns its first index; for example, "Code" is added once and reused
        // by every method's Code attribute.
        Integer index = (Integer) utf8Indices.get(str);
        if (index == null) {
            index = new Integer(addEntry(pool, new constant_utf8_info(str)));
            utf8Indices.put(str, index);
        }
        return index.intValue();
    }

    // Field descriptor of a type, e.g. "I", "[J" or "Ljava/util/EventObject;"
    private static String getDescriptor(Class type) {
        // An array's getName is already in descriptor form with dots, such as [Ljava.lang.String;,
        // so only the separators change.
        if (type.isArray())
            return type.getName().replace('.', '/');
        else if (type == void.class)    return "V";
        else if (type == boolean.class) return "Z";
        else if (type == byte.class)    return "B";
        else if (type == char.class)    return "C";
        else if (type == short.class)   return "S";
        else if (type == int.class)     return "I";
        else if (type == long.class)    return "J";
        else if (type == float.class)   return "F";
        else if (type == double.class)  return "D";
        else
            return "L" + type.getName().replace('.', '/') + ";";
    }
}
