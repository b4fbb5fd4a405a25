package com.mathworks.jmi.bean;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * Builds bean descriptors for host-side properties.
 */
public class UDDBeanInfoUtil {
    /**
     * Descriptor attribute holding the Java class name of a dynamic property's values.
     */
    public static final String TYPE_KEY = "DynamicPropertyType";
    /**
     * Descriptor attribute holding Boolean.TRUE when a dynamic property cannot be set.
     */
    public static final String READ_ONLY_KEY = "DynamicPropertyReadOnly";

    /**
     * A dynamic property has no bean methods (it is read and set by name through
     * DynamicProperties), so the descriptor carries its type and writability as attributes.
     * A null or empty name throws IntrospectionException.
     */
    public static PropertyDescriptor createDynamicPropertyDescriptor(UDDPropertyDescription description)
        throws IntrospectionException {
        // With null read and write method names the descriptor has no accessors, so no bean class
        // is needed to build it.
        PropertyDescriptor descriptor = new PropertyDescriptor(description.getName(), null, null);
        descriptor.setValue(TYPE_KEY, description.getType());
        // Boolean.valueOf returns the shared TRUE or FALSE, so readers can compare the attribute
        // with Boolean.TRUE.
        descriptor.setValue(READ_ONLY_KEY, Boolean.valueOf(description.isReadOnly()));
        return descriptor;
    }
}
