/*
 * Models an Exceptions attribute: a count followed by that many two-byte constant pool indices,
 * each expected to name a Class entry. The constructor and readValues keep number_of_exceptions
 * equal to the table length, and clone, writeValues and displayInfo all loop up to that count.
 */
package com.mathworks.jmi.bean;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

class exceptions_attribute_info extends attribute_info implements Cloneable {
    
    int number_of_exceptions;
    int[] exception_index_table;

    public exceptions_attribute_info() {
    }

    public exceptions_attribute_info( int[] exceptions ) {
        // Two bytes for the count plus two per index, so three exceptions give 2 + 2*3 = 8.
        attribute_length = 2 + 2*exceptions.length;
        number_of_exceptions = exceptions.length;
        exception_index_table = new int[number_of_exceptions];
        System.arraycopy( exceptions, 0, exception_index_table, 0, number_of_exceptions );
    }

    public Object clone() throws CloneNotSupportedException {
        // Allocates a fresh table so that the clone and the original do not share the index array.
        Object obj = super.clone();
        ((exceptions_attribute_info)obj).exception_index_table = new int[number_of_exceptions];
        for (int i=0; i<number_of_exceptions; i++)
            ((exceptions_attribute_info)obj).exception_index_table[i] = exception_index_table[i];
        return obj;
    }

    public void readValues( cp_info[] cp_info_table, DataInput in ) throws IOException {
        number_of_exceptions = in.readUnsignedShort();
        exception_index_table = new int[number_of_exceptions];
        for (int i=0; i<number_of_exceptions; i++)
            exception_index_table[i] = in.readUnsignedShort();
    }

    public void writeValues( DataOutputStream out ) throws IOException {
        super.writeValues( out );
        out.writeShort( number_of_exceptions );
        for (int i=0; i<number_of_exceptions; i++)
            out.writeShort( exception_index_table[i] );
    }

    public void displayInfo( cp_info[] cp_info_table ) {
        System.out.println( "        ExceptionTable("+attribute_length+"): "+number_of_exceptions );
        for (int i=0; i<number_of_exceptions; i++) {
            // Resolves each index to a Class entry, then its name_index to a Utf8 entry; an entry
            // of any other type causes a ClassCastException.
            constant_class_info classInfo = ((constant_class_info)cp_info_table[exception_index_table[i]]);
            String name = ((constant_utf8_info)cp_info_table[classInfo.name_index]).name;
            System.out.println( "              "+exception_index_table[i]+": "+name );
        }
    }
    
}
