/*
 * Holds the common layout of a field or method record: access flags, name and descriptor indices,
 * and a list of attributes. readValues reads the four header shorts, then builds each attribute
 * through attribute_info.getAttributeInfo. writeValues emits the same fields in the same order,
 * and displayInfo prints the header and then delegates to each attribute. attributes_count is the
 * loop bound everywhere, so it must match the array length.
 */
package com.mathworks.jmi.bean;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

class generic_info implements Cloneable {
    
    public int access_flags;		// Public, private, protected, abstract, ...
    public int name_index;			// Name of thing
    public int descriptor_index;		// Generalized type of thing
    public int attributes_count;		// Number of attributes
    public attribute_info[] attributes;	// Table of these attributes

    public generic_info() {
    }

    /**
     * Gives the clone a new attribute array filled with clones of each attribute, rather than the
     * shared references.
     */
    public Object clone() throws CloneNotSupportedException {
        Object obj = super.clone();
        ((generic_info)obj).attributes = new attribute_info[attributes_count];
        for (int i=0; i<attributes_count; i++)
            ((generic_info)obj).attributes[i] = (attribute_info)attributes[i].clone();
        return obj;
    }

    public void readValues( cp_info[] cp_info_table, DataInput in ) throws IOException {
        access_flags = in.readUnsignedShort();
        name_index = in.readUnsignedShort();
        descriptor_index = in.readUnsignedShort();
        attributes_count = in.readUnsignedShort();
        attributes = new attribute_info[attributes_count];
        for (int i=0; i<attributes_count; i++) {
            attributes[i] = attribute_info.getAttributeInfo( cp_info_table, in );
        }
    }

    public void writeValues( cp_info[] cp_info_table, DataOutputStream out ) throws IOException {
        out.writeShort( access_flags );
        out.writeShort( name_index );
        out.writeShort( descriptor_index );
        out.writeShort( attributes_count );
        for (int i=0; i<attributes_count; i++)
            attributes[i].writeValues( out );
    }

    public void displayInfo( cp_info[] cp_info_table ) {
        // name_index is expected to point at a Utf8 entry; an entry of any other type fails the
        // cast.
        String str = "    access: "+Integer.toHexString(access_flags)+
                ", name: "+name_index+
                ", name: "+((constant_utf8_info)cp_info_table[name_index]).name+
                ", descriptor: "+descriptor_index+
                ", attributes_count: "+attributes_count;
        System.out.println(str);
        for (int i=0; i<attributes_count; i++)
            attributes[i].displayInfo( cp_info_table );
    }
    
}
