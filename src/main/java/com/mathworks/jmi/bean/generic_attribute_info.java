/*
 * Holds an attribute of a kind not otherwise modelled as its raw body bytes, so that it can be
 * written back unchanged.
 */
package com.mathworks.jmi.bean;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

class generic_attribute_info extends attribute_info implements Cloneable {

    public byte[] info;

    public generic_attribute_info() {
    }

    public void readValues( cp_info[] cp_info_table, DataInput in ) throws IOException {
        // attribute_length must already be set before this call, since it fixes how many bytes
        // readFully takes.
        info = new byte[attribute_length];
        in.readFully( info );
    }

    public void writeValues( DataOutputStream out ) throws IOException {
        super.writeValues( out );
        out.write( info );
    }

    public void displayInfo( cp_info[] cp_info_table ) {
        System.out.println( "     Unrecognized attribute" );
    }

}
