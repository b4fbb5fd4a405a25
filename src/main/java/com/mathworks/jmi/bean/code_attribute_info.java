/*
 * Holds a Code attribute: stack and local sizes, the bytecode, exception handlers and nested
 * attributes. readValues fills these in class-file order after the header, and writeValues writes
 * the header through the superclass and then the same fields in the same order. The three-argument
 * constructor builds a new attribute from raw bytecode instead of a stream.
 */
package com.mathworks.jmi.bean;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

class code_attribute_info extends attribute_info implements Cloneable {
       public int max_stack;
       public int max_locals;
       public int code_length;
       public byte[] code;
       public int exception_table_length;
       public exception_table_info[] exception_table;
       public int attributes_count;
       public attribute_info[] attributes;

       public code_attribute_info() {

       }

       /* Builds a Code attribute with no exception table and
        * no nested attributes.
        */
       public code_attribute_info(byte[] code,int max_locals,int max_stack) {
           // Counts the bytes after the header: 2 for max_stack, 2 for max_locals and 4 for
           // code_length make 8, then the code, then 2 each for the two empty table counts; 5 code
           // bytes give 8+5+2+2 = 17. This constructor leaves attribute_name_index at 0.
           this.attribute_length = 8 + code.length + 2 + 2;
           this.max_stack = max_stack;
           this.max_locals = max_locals;
           this.code_length = code.length;
           this.code = new byte[this.code_length];
           // Copying keeps later changes to the caller's array out of this attribute.
           System.arraycopy(code,0,this.code,0,this.code_length);
           this.exception_table_length = 0;
           // With the length 0, the clone, write and display loops never index this null table.
           this.exception_table = null;
           this.attributes_count = 0;
           this.attributes = null;
       }

       public Object clone() throws CloneNotSupportedException {
           // The shallow clone leaves the code array shared between both copies; the exception
           // table and nested attributes are copied below.
           code_attribute_info c = (code_attribute_info)super.clone();

           c.exception_table = new exception_table_info[exception_table_length];
           for (int i=0;i<exception_table_length;i++)
               c.exception_table[i] = (exception_table_info)exception_table[i].clone();

           // For an attribute from the bytecode constructor, attributes is null and
           // attributes_count 0, so the copy keeps null and the loop does not run.
           if (attributes != null)
               c.attributes = new attribute_info[attributes_count];
           for (int i=0;i<attributes_count;i++)
               c.attributes[i] = (attribute_info)attributes[i].clone();

           return c;
       }

       public void readValues(cp_info[] constant_pool,DataInput in)
              throws IOException {
           max_stack = in.readUnsignedShort();
           max_locals = in.readUnsignedShort();
           code_length = in.readInt();
           code = new byte[code_length];
           in.readFully(code);
           exception_table_length = in.readUnsignedShort();
           exception_table = new exception_table_info[exception_table_length];
           for (int i=0;i<exception_table_length;i++) {
               exception_table[i] = new exception_table_info();
               exception_table[i].readValues(in);
           }
           attributes_count = in.readUnsignedShort();
           attributes = new attribute_info[attributes_count];
           for (int i=0;i<attributes_count;i++) {
               // Nested attributes go through the same name-based factory, so they may be any
               // attribute subclass.
               attributes[i] = attribute_info.getAttributeInfo(constant_pool,in);
           }
       }

       public void writeValues(DataOutputStream out) throws IOException {
           super.writeValues(out);
           out.writeShort(max_stack);
           out.writeShort(max_locals);
           out.writeInt(code_length);
           // The whole array is written, so code_length must equal code.length for the output to
           // stay consistent.
           out.write(code);
           out.writeShort(exception_table_length);
           for (int i=0;i<exception_table_length;i++) {
               exception_table[i].writeValues(out);
           }
           out.writeShort(attributes_count);
           for (int i=0;i<attributes_count;i++) {
               attributes[i].writeValues(out);
           }
       }

       public void displayInfo(cp_info[] constant_pool) {
           String s = "";
           for (int i=0;i<code_length;i++)
                s += Integer.toHexString(((char)code[i]) & 0xFF) + " ";
           System.out.println("        Code: " + s);
           s = "";
           for (int i=0;i<exception_table_length;i++)
                s += exception_table[i] + " ";
           System.out.println("            Exceptions: " + s);
           System.out.println("            Attribute Count: " + (attributes_count) + " max stack: " + max_stack + " max locals: " + max_locals);
       }
   }
