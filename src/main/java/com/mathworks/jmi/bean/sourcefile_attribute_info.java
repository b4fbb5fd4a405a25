/*
 * Models a SourceFile attribute whose body is a single two-byte constant pool index.
 */
package com.mathworks.jmi.bean;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

class sourcefile_attribute_info extends attribute_info implements Cloneable {
    
    public int source_file_index;

    public sourcefile_attribute_info() {
    }

    /**
     * Unlike constantvalue_attribute_info, this constructor also sets the attribute name index, so
     * the header is complete; the body is one short, hence a length of 2.
     */
    public sourcefile_attribute_info( int attr_name, int file_index ) {
        attribute_name_index = attr_name;
        attribute_length = 2;
        source_file_index = file_index;
    }

    public void readValues( cp_info[] cp_info_table, DataInput in ) throws IOException {
        source_file_index = in.readUnsignedShort();
    }

    public void writeValues( DataOutputStream out ) throws IOException {
        super.writeValues( out );
        out.writeShort( source_file_index );
    }

    public void displayInfo( cp_info[] cp_info_table ) {
        System.out.println( "     SourceFile: "+source_file_index );
    }
    
}
