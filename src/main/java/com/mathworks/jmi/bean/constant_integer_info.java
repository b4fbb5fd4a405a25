/*
 * Models an Integer constant pool entry holding a signed four-byte value.
 */
package com.mathworks.jmi.bean;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

class constant_integer_info extends cp_info implements Cloneable {
    
    public int number;
    
    public constant_integer_info() {
    }

    public constant_integer_info( int data ) {
        tag = CP_INT; // Integer
        number = data;
    }
    
    /**
     * readInt returns the signed value, so stored bytes 0xFFFFFFFF come back as -1, and writeInt
     * writes them back unchanged.
     */
    public void readValues( DataInput in ) throws IOException {
        number = in.readInt();
    }

    public void writeValues( DataOutputStream out ) throws IOException {
        super.writeValues( out );
        out.writeInt( number );
    }

    public String toString() {
        return "Int "+number;
    }
    
}
