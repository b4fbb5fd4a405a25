package com.mathworks.jmi.bean;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One entry of a Code attribute's exception table: the covered code range, the handler offset and
 * the constant pool index of the caught class (0 catches everything).
 */
class exception_table_info implements Cloneable {
       /**
        * Each field holds a u2, 0 to 65535; end_pc is exclusive, as toString's "[a,b)" shows.
        */
       public int start_pc;
       public int end_pc;
       public int handler_pc;
       public int catch_type;

       public exception_table_info() {

       }

       /**
        * All fields are ints, so the shallow copy shares nothing with the original.
        */
       public Object clone() throws CloneNotSupportedException {
           return super.clone();
       }

       public void readValues(DataInput in) throws IOException {
           start_pc = in.readUnsignedShort();
           end_pc = in.readUnsignedShort();
           handler_pc = in.readUnsignedShort();
           catch_type = in.readUnsignedShort();
       }

       public void writeValues(DataOutputStream out) throws IOException {
           // Same order as readValues, four u2 values.
           out.writeShort(start_pc);
           out.writeShort(end_pc);
           out.writeShort(handler_pc);
           out.writeShort(catch_type);
       }

       public String toString() {
           return "[" + start_pc + "," + end_pc + ") -> " + handler_pc + " catch: " + catch_type;
       }
   }
