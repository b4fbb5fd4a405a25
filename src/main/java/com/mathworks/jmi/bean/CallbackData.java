/*
 * Mutable public holder for one callback: the bean, its index, the callback index and the event
 * data; the finalize notice passes null, index, 0, null.
 */
package com.mathworks.jmi.bean;

public class CallbackData {
    public Object   beanObject;
    public int      beanIndex;
    public int      callbackIndex;
    public Object   eventData;

    public CallbackData(final Object beanObject,
                        final int beanIndex,
                        final int callbackIndex,
                        final Object eventData) {

        this.beanObject = beanObject;
        this.beanIndex = beanIndex;
        this.callbackIndex = callbackIndex;
        this.eventData = eventData;
    }


}
