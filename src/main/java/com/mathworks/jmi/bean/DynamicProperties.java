package com.mathworks.jmi.bean;

import java.beans.PropertyDescriptor;

/**
 * An object whose properties can be added at run time, so they are described and read by name
 * rather than through bean methods.
 */
public interface DynamicProperties
{
    PropertyDescriptor[] getDynamicProperties();

    /**
     * Properties are addressed by name, as in the descriptors returned above.
     */
    Object getDynamicPropertyValue( String propName );

    void setDynamicPropertyValue( String propName, Object newVal );
}
