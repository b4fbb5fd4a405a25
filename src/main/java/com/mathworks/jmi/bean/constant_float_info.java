/*
 * Models a Float constant pool entry holding a four-byte IEEE 754 value.
 */
package com.mathworks.jmi.bean;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

class constant_float_info extends cp_info implements Cloneable {
    
    public float number;
    
    public constant_float_info() {
    }

    public constant_float_info( float data ) {
        tag = CP_FLOAT; // Float
        number = data;
    }
    
    public void readValues( DataInput in ) throws IOException {
        number = in.readFloat();
    }

    /**
     * Writes the tag byte through the base class, then the four-byte float that readValues reads
     * after the tag.
     */
    public void writeValues( DataOutputStream out ) throws IOException {
        super.writeValues( out );
        out.writeFloat( number );
    }

    public String toString() {
        return "Float "+number;
    }
    
}
