// Stand-in for the host application's com.mathworks.beans package: one named value of an
// enumerated bean property.
package com.mathworks.beans;

public class EnumPair {
    private final String fName;
    private final int fValue;

    public EnumPair(String name, int value) {
        fName = name;
        fValue = value;
    }
}
