/*
 * Models a NameAndType constant pool entry, pairing the index of a name entry with the index of a
 * descriptor entry.
 */
package com.mathworks.jmi.bean;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

class constant_nameandtype_info extends cp_info implements Cloneable {
    
    public int name_index;
    public int descriptor_index;

    public constant_nameandtype_info() {
    }

    /**
     * Builds an entry that is ready for writing, with the tag already set.
     */
    public constant_nameandtype_info( int name, int descr ) {
        tag = CP_NAME_AND_TYPE; // NameAndType
        name_index = name;
        descriptor_index = descr;
    }

    /**
     * The name index is read before the descriptor index, the same order that writeValues and
     * toString use.
     */
    public void readValues( DataInput in ) throws IOException {
        name_index = in.readUnsignedShort();
        descriptor_index = in.readUnsignedShort();
    }

    public void writeValues( DataOutputStream out ) throws IOException {
        super.writeValues( out );
        out.writeShort( name_index );
        out.writeShort( descriptor_index );
    }

    public String toString() {
        return "NameAndType: "+name_index+", "+descriptor_index;
    }
    
}
