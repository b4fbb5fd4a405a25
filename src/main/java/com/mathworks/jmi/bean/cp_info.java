/*
 * Base type for constant pool entries and the factory that reads them. getConstantPoolInfo reads a
 * one-byte tag, picks the matching subclass, stores the tag in it and lets the subclass read its
 * own payload. writeValues emits the tag, and each subclass calls it first and then writes its
 * payload, so output has the same layout that was read. clone is made public here and copies
 * fields shallowly; the subclass holding a String overrides it.
 */
package com.mathworks.jmi.bean;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

class cp_info implements Cloneable, ClassFileConstants {

    public int tag;

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public cp_info() {
    }

    public void readValues( DataInput in ) throws IOException {
        // Base class does nothing
    }

    public void writeValues( DataOutputStream out ) throws IOException {
        out.writeByte( tag );
    }

    public static cp_info getConstantPoolInfo( DataInput in ) throws IOException {
        int info_tag =  in.readUnsignedByte();
        cp_info info=null;
        switch (info_tag) {
        case CP_UTF8: // Utf8
            info = new constant_utf8_info();
            break;
        case CP_INT: // Integer
            info = new constant_integer_info();
            break;
        case CP_FLOAT: // Float
            info = new constant_float_info();
            break;
        case CP_LONG: // Long
            info = new constant_long_info();
            break;
        case CP_DOUBLE: // Double
            info = new constant_double_info();
            break;
        case CP_CLASSREF: // Class
            info = new constant_class_info();
            break;
        case CP_STRING: // String
            info = new constant_string_info();
            break;
        case CP_FIELDREF: // Fieldref
            info = new constant_fieldref_info();
            break;
        case CP_METHODREF: // Methodref
            info = new constant_methodref_info();
            break;
        case CP_INTERFACEMETHODREF: // InterfaceMethodref
            info = new constant_interfaceref_info();
            break;
        case CP_NAME_AND_TYPE: // NameAndType
            info = new constant_nameandtype_info();
            break;
        // An unknown tag yields null without reading anything more, leaving the stream just after
        // the tag byte, so a caller has to handle a null result.
        default:
            break;
        }

        if (info != null) {
            info.tag = info_tag;
            info.readValues( in );
        }

        return info;
    }

    public String toString() {
        return "";
    }

}
