/*
 * Models an InterfaceMethodref constant pool entry with the same layout as a method or field
 * reference: a Class entry index followed by a NameAndType entry index.
 */
package com.mathworks.jmi.bean;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

class constant_interfaceref_info extends cp_info implements Cloneable {
    
    public int class_index;
    public int name_and_type_index;

    public constant_interfaceref_info() {
    }

    /**
     * Sets the tag itself, because this entry is not built by cp_info.getConstantPoolInfo and
     * would otherwise have no tag.
     */
    public constant_interfaceref_info( int clss, int nm_tp ) {
        tag = CP_INTERFACEMETHODREF; // InterfaceMethodref
        class_index = clss;
        name_and_type_index = nm_tp;
    }

    public void readValues( DataInput in ) throws IOException {
        class_index = in.readUnsignedShort();
        name_and_type_index = in.readUnsignedShort();
    }

    public void writeValues( DataOutputStream out ) throws IOException {
        super.writeValues( out );
        out.writeShort( class_index );
        out.writeShort( name_and_type_index );
    }

    public String toString() {
        return "InterfaceMethodRef: "+class_index+", NameAndType: "+name_and_type_index;
    }
    
}
