package com.mathworks.jmi.bean;

/**
 * Field record of a class file; same layout as generic_info.
 */
class field_info extends generic_info implements Cloneable {

    /**
     * Adds nothing to generic_info; the type alone tells a field record from a method record.
     */
    public field_info() {
    }

}
