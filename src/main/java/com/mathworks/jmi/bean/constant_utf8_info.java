/*
 * Models a Utf8 constant pool entry that stores its text as a Java String, converting through
 * DataInput.readUTF and DataOutputStream.writeUTF, which use a two-byte length prefix.
 */
package com.mathworks.jmi.bean;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

class constant_utf8_info extends cp_info implements Cloneable {
    
    public String name;

    public constant_utf8_info() {
    }

    public constant_utf8_info( String str ) {
        tag = CP_UTF8; // Utf8
        name = new String( str );
    }

    /**
     * Gives the clone its own String object rather than sharing the reference with the original.
     */
    public Object clone() throws CloneNotSupportedException {
        Object obj = super.clone();
        ((constant_utf8_info)obj).name = new String( name );
        return obj;
    }
    
    public void readValues( DataInput in ) throws IOException {
        name = in.readUTF();
    }

    public void writeValues( DataOutputStream out ) throws IOException {
        super.writeValues( out );
        out.writeUTF( name );
    }

    public String toString() {
        return "UTF8: "+name;
    }
    
}
