/*
 * Models a ConstantValue attribute: a fixed two-byte body holding one constant pool index, written
 * after whatever header the base attribute class writes.
 */
package com.mathworks.jmi.bean;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

class constantvalue_attribute_info extends attribute_info implements Cloneable {
    
    public int constant_value_index;

    public constantvalue_attribute_info() {
    }

    public constantvalue_attribute_info( int index ) {
        // The body is exactly one unsigned short, so the length is 2 for every entry built here.
        attribute_length = 2 ;
        constant_value_index = index;
    }

    public void readValues( cp_info[] cp_info_table, DataInput in ) throws IOException {
        constant_value_index = in.readUnsignedShort();
    }

    public void writeValues( DataOutputStream out ) throws IOException {
        super.writeValues( out );
        out.writeShort( constant_value_index );
    }

    public void displayInfo( cp_info[] cp_info_table ) {
        System.out.println( "     ConstantValue: "+constant_value_index );
    }
    
}
