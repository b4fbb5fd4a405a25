/*
 * Reads and writes one class-file attribute: the shared header of a two-byte name index and a
 * four-byte length, with subclasses adding their own body. getAttributeInfo reads the header,
 * looks the name up in the constant pool to pick the subclass, stores the header in it, then has
 * that subclass read its body from the stream. The base readValues and displayInfo do nothing.
 */
package com.mathworks.jmi.bean;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

class attribute_info implements Cloneable {
       public int attribute_name_index;
       public int attribute_length;

       public Object clone() throws CloneNotSupportedException {
           return super.clone();
       }

       public void readValues(cp_info[] constant_pool,DataInput in)
              throws IOException {

       }

       public void writeValues(DataOutputStream out) throws IOException {
           // Writes only the header; a subclass writes this first and then appends its body, as
           // code_attribute_info does.
           out.writeShort(attribute_name_index);
           out.writeInt(attribute_length);
       }

       public static attribute_info getAttributeInfo(cp_info[] constant_pool,
                                                     DataInput in)
              throws IOException {
           int name_index = in.readUnsignedShort();
           int length = in.readInt();

           // The name index must point at a UTF-8 constant, or the cast throws ClassCastException.
           constant_utf8_info cInfo = (constant_utf8_info)constant_pool[name_index];
           attribute_info attInfo = null;

           // Any name not matched below falls through to generic_attribute_info.
           if (cInfo.name.equals("SourceFile"))
               attInfo = new sourcefile_attribute_info();
           else if (cInfo.name.equals("ConstantValue"))
               attInfo = new constantvalue_attribute_info();
           else if (cInfo.name.equals("Code"))
               attInfo = new code_attribute_info();
           else if (cInfo.name.equals("Exceptions"))
               attInfo = new exceptions_attribute_info();
           else
               attInfo = new generic_attribute_info();

           attInfo.attribute_name_index = name_index;
           attInfo.attribute_length = length;
           // The header has already been consumed, so readValues starts at the body bytes.
           attInfo.readValues(constant_pool,in);

           return attInfo;
       }

       public void displayInfo(cp_info[] constant_pool) {

       }
   }
