package com.mathworks.jmi.bean;

/**
 * Receives a bean event that the EventServer has matched to a registered callback.
 */
public interface EventCallback {
    /**
     * callbackIndex is the flat index EventServer derived from the event set and method.
     */
    void executeCallback(Object bean, int beanIndex, int callbackIndex, Object eventData, long handle);
}
