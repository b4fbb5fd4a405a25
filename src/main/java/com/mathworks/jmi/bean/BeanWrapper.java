/*
 * Holds a bean and one handler slot per event index through weak references, so neither is kept
 * from being collected; getters return null once collected or unset.
 */
package com.mathworks.jmi.bean;

import java.lang.ref.WeakReference;

class BeanWrapper {

    //--- Private data ---
    private WeakReference       bean;
    private WeakReference[]     eventHandlers;

    public BeanWrapper(  Object initialBean,
                        final int eventCount) {

        bean = new WeakReference(initialBean);
        eventHandlers = new WeakReference[eventCount];

        for (int i = 0; i < eventCount; i++) {
            eventHandlers[i] = null;
        }

    }

    public Object getBean() { return bean.get(); }

    public Object getHandler(final int eventIndex) {
            // An index outside 0 to eventCount-1 throws ArrayIndexOutOfBoundsException.
            return (eventHandlers[eventIndex] == null ? null : eventHandlers[eventIndex].get());
    }

    public void setHandler(Object eventHandler, final int eventIndex) {
        // Null clears the slot.
        eventHandlers[eventIndex] = (eventHandler == null ? null : new WeakReference(eventHandler));
    }

}
