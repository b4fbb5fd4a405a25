package com.mathworks.jmi.bean;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

/**
 * A property descriptor with what the host keeps for a property beyond the bean's view: an access
 * bit mask (1 get, 2 set, 4 default, 8 init, 0x10 reset, 0x20 serialize, 0x40 copy, 0x80 abort set,
 * 0x100 listener, 0x200 public, as PropInfo reads them), a property type (5 = hidden) and a factory
 * value.
 */
public class HGpropertyDescriptor extends PropertyDescriptor {

    /**
     * 0 means no access bits are set.
     */
    private int fAccess = 0;
    private int fType = 0;
    private Object fFactoryValue = null;

    public HGpropertyDescriptor(String propertyName, Method readMethod, Method writeMethod)
        throws IntrospectionException {
        super(propertyName, readMethod, writeMethod);
    }

    public void setAccess(int access) {
        fAccess = access;
    }

    public void removeAccess(int bit) {
        // Clears only the given bits; for example, 0x203 with removeAccess(2) leaves 0x201.
        fAccess &= ~bit;
    }

    /**
     * Returns the whole mask; callers test the bits themselves.
     */
    public int GET_ACCESS() {
        return fAccess;
    }

    public void setType(int type) {
        // Not checked against the known type values.
        fType = type;
    }

    public int getType() {
        return fType;
    }

    /**
     * The value a new object starts with, or null when the descriptor does not know it.
     */
    public Object getFactoryValue() {
        return fFactoryValue;
    }
}
