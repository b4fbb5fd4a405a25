package com.mathworks.jmi.bean;

/**
 * Method record of a class file; same layout as generic_info, its code held in a Code attribute.
 */
class method_info extends generic_info implements Cloneable {

    /**
     * Adds nothing to generic_info; the type alone tells a method record from a field record.
     */
    public method_info() {
    }

}
