package com.mathworks.jmi.bean;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * In-memory form of a Java class file, read and written in the order set by the class-file format.
 */
class class_file implements Cloneable {
   public int magic;
   public int minor_version;
   public int major_version;
   public int constant_pool_count;
   public cp_info[] constant_pool;
   public int access_flags;
   public int this_class;
   public int super_class;
   public int interfaces_count;
   public int[] interfaces;
   public int fields_count;
   public field_info[] fields;
   public int methods_count;
   public method_info[] methods;
   public int attributes_count;
   public attribute_info[] attributes;

   public void displayFile() {
       System.out.println("magic: " + Integer.toHexString(magic));
       System.out.println("minor_version: " + minor_version);
       System.out.println("major_version: " + major_version);

       System.out.println("constant_pool_count: " + constant_pool_count);
       // Constant pool indexes start at 1; slot 0 is never filled.
       for (int i=1;i<constant_pool_count;i++)
           System.out.println("Constant[" + i + "]: " + constant_pool[i]);

       System.out.println("access_flags: " + access_flags);
       System.out.println("this_class: " + this_class);
       System.out.println("super_class: " + super_class);
       System.out.println("interfaces_count: " + interfaces_count);
       for (int i=0;i<interfaces_count;i++)
           System.out.println("interfaces[" + i + "]: " + interfaces[i]);

       System.out.println("fields_count: " + fields_count);
       for (int i=0;i<fields_count;i++) {
           System.out.println("Field[" + i + "]: ");
           fields[i].displayInfo(constant_pool);
       }

       System.out.println("methods_count: " + methods_count);
       for (int i=0;i<methods_count;i++) {
           System.out.println("Method[" + i + "]: ");
           methods[i].displayInfo(constant_pool);
       }

       System.out.println("attributes_count: " + attributes_count);
       for (int i=0;i<attributes_count;i++) {
           System.out.println("Attribute[" + i + "]:");
           attributes[i].displayInfo(constant_pool);
       }
   }

   public Object clone() throws CloneNotSupportedException {
       class_file c = (class_file)super.clone();

       // The array keeps its full length, so the empty slots after long and double constants stay
       // null in the copy.
       c.constant_pool = new cp_info[constant_pool_count];
       for (int i=1;i<constant_pool_count;i++)
           // The slot after a long or double constant is empty.
           if (constant_pool[i] != null)
               c.constant_pool[i] = (cp_info)constant_pool[i].clone();

       // Interfaces are copied element by element so the copy does not share the original array.
       c.interfaces = new int[interfaces_count];
       for (int i=0;i<interfaces_count;i++)
           c.interfaces[i] = interfaces[i];

       c.fields = new field_info[fields_count];
       for (int i=0;i<fields_count;i++)
           c.fields[i] = (field_info)fields[i].clone();

       c.methods = new method_info[methods_count];
       for (int i=0;i<methods_count;i++)
           c.methods[i] = (method_info)methods[i].clone();

       c.attributes = new attribute_info[attributes_count];
       // Deep copy through each element's clone, so changes to the copy leave the original
       // unchanged.
       for (int i=0;i<attributes_count;i++)
           c.attributes[i] = (attribute_info)attributes[i].clone();

       return c;
   }

   public void readValues(DataInput in) throws IOException {
       // The magic value is stored as read and not checked.
       magic = in.readInt();
       minor_version = in.readUnsignedShort();
       major_version = in.readUnsignedShort();
       constant_pool_count = in.readUnsignedShort();

       /* Retrieve constants - Double and Long values take up
        * two entries in the constant pool.
        */
       constant_pool = new cp_info[constant_pool_count];
       // A count of N gives entries 1 to N-1.
       for (int i=1;i<constant_pool_count;i++) {
           constant_pool[i] = cp_info.getConstantPoolInfo(in);

            /* A long or double constant is followed by an unused
             * entry at index i+1, so skip it.
             */
            if ((constant_pool[i] instanceof constant_double_info)
             || (constant_pool[i] instanceof constant_long_info)) {
               // Together with the loop's i++, this moves two slots, leaving constant_pool[i+1]
               // null.
               i++;
            }
       }

       /* Get the access_flags, the this_class, the super_class, and interfaces
        * values for the main part of the file.
        */
       access_flags = in.readUnsignedShort();
       // These are constant pool indexes and are not checked against the pool.
       this_class = in.readUnsignedShort();
       super_class = in.readUnsignedShort();
       interfaces_count = in.readUnsignedShort();
       interfaces = new int[interfaces_count];
       for (int i=0;i<interfaces_count;i++)
           interfaces[i] = in.readUnsignedShort();

       /* Now let's get our fields */
       fields_count = in.readUnsignedShort();
       fields = new field_info[fields_count];
       for (int i=0;i<fields_count;i++) {
           fields[i] = new field_info();
           fields[i].readValues(constant_pool,in);
       }

       /* Now for the methods */
       methods_count = in.readUnsignedShort();
       methods = new method_info[methods_count];
       for (int i=0;i<methods_count;i++) {
           methods[i] = new method_info();
           methods[i].readValues(constant_pool,in);
       }

       /* Now for the class attributes */
       attributes_count = in.readUnsignedShort();
       attributes = new attribute_info[attributes_count];
       // Class attributes follow methods; each is read through the attribute factory.
       for (int i=0;i<attributes_count;i++)
           attributes[i] = attribute_info.getAttributeInfo(constant_pool,in);
   }

   /**
    * Writes the fields back in the same order readValues reads them, so a file read and written
    * unchanged keeps the same layout.
    */
   public void writeValues(DataOutputStream out) throws IOException {
       out.writeInt(magic);

       out.writeShort(minor_version);

       out.writeShort(major_version);

       // The count written is the slot count, including the empty slots after long and double
       // constants.
       out.writeShort(constant_pool_count);

       /* Write constants - Double and Long values take up
        * two entries in the constant pool.
        */
       for (int i=1;i<constant_pool_count;i++) {
           // Every non-skipped slot must be filled; a null entry throws NullPointerException.
           constant_pool[i].writeValues(out);

            /* A long or double constant is followed by an unused
             * entry at index i+1, so skip it.
             */
            if ((constant_pool[i] instanceof constant_double_info)
             || (constant_pool[i] instanceof constant_long_info)) {
               // Skips the null slot after a long or double so it is not written.
               i++;
            }
       }

       /* Write the access_flags, the this_class, the super_class, and interfaces
        * values for the main part of the file.
        */
       out.writeShort(access_flags);

       out.writeShort(this_class);

       out.writeShort(super_class);

       out.writeShort(interfaces_count);

       for (int i=0;i<interfaces_count;i++)
           out.writeShort(interfaces[i]);

       /* Now let's write our fields */
       out.writeShort(fields_count);

       for (int i=0;i<fields_count;i++) {
           fields[i].writeValues(constant_pool,out);
       }

       /* Now for the methods */
       out.writeShort(methods_count);

       for (int i=0;i<methods_count;i++) {
           methods[i].writeValues(constant_pool,out);
       }

       /* Now for the class attributes */
       out.writeShort(attributes_count);

       for (int i=0;i<attributes_count;i++)
           attributes[i].writeValues(out);
   }
}
