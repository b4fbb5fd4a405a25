/*
 * Constants of the Java class file format: access flag bits that are ORed into one flags word, and
 * the tag byte that opens each constant pool entry.
 */
package com.mathworks.jmi.bean;

/**
* Access flags and constant pool tags of the class file format.
*/
public interface ClassFileConstants
{
    //--- Field accessibility constants ---
    final int ACC_PUBLIC       = 0x0001;
    final int ACC_PRIVATE      = 0x0002;
    final int ACC_PROTECTED    = 0x0004;
    final int ACC_STATIC       = 0x0008;
    final int ACC_FINAL        = 0x0010;
    final int ACC_SUPER        = 0x0020;
    /**
     * Same bit as ACC_SUPER: it means super on a class and synchronized on a method.
     */
    final int ACC_SYNCHRONIZED = 0x0020;
    final int ACC_VOLATILE     = 0x0040;
    final int ACC_TRANSIENT    = 0x0080;
    final int ACC_NATIVE       = 0x0100;
    final int ACC_INTERFACE    = 0x0200;
    final int ACC_ABSTRACT     = 0x0400;

    //--- Constant pool entry definitions ---
    final int CP_CLASSREF           = 7;
    final int CP_FIELDREF           = 9;
    final int CP_METHODREF          = 10;
    final int CP_INTERFACEMETHODREF = 11;
    final int CP_STRING             = 8;
    final int CP_INT                = 3;
    final int CP_FLOAT              = 4;
    /**
     * Long and double entries each take two constant pool slots.
     */
    final int CP_LONG               = 5;
    final int CP_DOUBLE             = 6;
    final int CP_NAME_AND_TYPE      = 12;
    final int CP_UTF8               = 1;
}
