/*
 * Models a Class constant pool entry whose only payload is a two-byte index of another pool entry.
 */
package com.mathworks.jmi.bean;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

class constant_class_info extends cp_info implements Cloneable {
    
    public int name_index;

    public constant_class_info() {
    }

    public constant_class_info( int name ) {
        tag = CP_CLASSREF; // Class
        name_index = name;
    }

    public void readValues( DataInput in ) throws IOException {
        // The tag byte has already been consumed by cp_info.getConstantPoolInfo, so only the index
        // follows.
        name_index = in.readUnsignedShort();
    }

    public void writeValues( DataOutputStream out ) throws IOException {
        super.writeValues( out );
        out.writeShort( name_index );
    }

    public String toString() {
        return "Class: "+name_index;
    }
    
}
