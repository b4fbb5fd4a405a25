/*
 * Models a Double constant pool entry holding an eight-byte IEEE 754 value.
 */
package com.mathworks.jmi.bean;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

class constant_double_info extends cp_info implements Cloneable {
    
    public double number;

    public constant_double_info() {
    }

    public constant_double_info( double data ) {
        tag = CP_DOUBLE; // Double
        number = data;
    }

    public void readValues( DataInput in ) throws IOException {
        number = in.readDouble();
    }

    /**
     * Writes the tag byte through the base class, then the eight-byte double that readValues
     * expects after the tag.
     */
    public void writeValues( DataOutputStream out ) throws IOException {
        super.writeValues( out );
        out.writeDouble( number );
    }

    public String toString() {
        return "Double "+number;
    }
    
}
