/*
 * Models a String constant pool entry, whose payload is not the text itself but the two-byte index
 * of the entry that holds it.
 */
package com.mathworks.jmi.bean;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

class constant_string_info extends cp_info implements Cloneable {
    
    public int string_index;

    public constant_string_info() {
    }

    public constant_string_info( int str_ind ) {
        tag = CP_STRING; // String
        string_index = str_ind;
    }

    public void readValues( DataInput in ) throws IOException {
        string_index = in.readUnsignedShort();
    }

    /**
     * The base class writes the tag byte, then the index follows as two bytes.
     */
    public void writeValues( DataOutputStream out ) throws IOException {
        super.writeValues( out );
        out.writeShort( string_index );
    }

    public String toString() {
        return "StringInfo: "+string_index;
    }
    
}
