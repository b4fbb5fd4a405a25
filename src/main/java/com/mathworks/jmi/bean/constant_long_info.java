/*
 * Models a Long constant pool entry holding a signed eight-byte value.
 */
package com.mathworks.jmi.bean;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

class constant_long_info extends cp_info implements Cloneable {
    
    public long number;
    
    public constant_long_info() {
    }

    /**
     * Only this constructor sets the tag; the no-argument one leaves it for
     * cp_info.getConstantPoolInfo to fill in before reading.
     */
    public constant_long_info( long data ) {
        tag = CP_LONG; // Long
        number = data;
    }
    
    public void readValues( DataInput in ) throws IOException {
        number = in.readLong();
    }

    public void writeValues( DataOutputStream out ) throws IOException {
        super.writeValues( out );
        out.writeLong( number );
    }

    public String toString() {
        return "Long "+number;
    }
    
}
