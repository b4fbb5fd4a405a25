package com.mathworks.jmi.bean;

import java.util.Hashtable;

/**
 * Routes events from the listeners attached to one bean class's instances to the callbacks
 * registered for each bean ID and flat callback index.
 */
public class EventServer {
    /**
     * The owner supplies the callback count and the mapping from event set and method to a flat
     * callback index.
     */
    private MatlabBeanInterface fOwner;
    /**
     * One CallbackInfo per bean ID, sized to the owner's callback count.
     */
    private Hashtable fCallbackInfos = new Hashtable();

    public EventServer(final MatlabBeanInterface owner) {
        fOwner = owner;
    }

    public synchronized void addCallback(final int beanID, final int callbackID, final EventCallback callback) {
        CallbackInfo callbackInfo = (CallbackInfo) fCallbackInfos.get(new Integer(beanID));
        if (callbackInfo == null) {
            // The slot array is sized when a bean ID first gets a callback. A callbackID at or
            // above the owner's count then throws ArrayIndexOutOfBoundsException.
            callbackInfo = new CallbackInfo(fOwner.getNumberOfCallbacks());
            fCallbackInfos.put(new Integer(beanID), callbackInfo);
        }
        callbackInfo.callbacks[callbackID] = callback;
    }

    public synchronized void removeCallback(final int beanID, final int callbackID) {
        CallbackInfo callbackInfo = (CallbackInfo) fCallbackInfos.get(new Integer(beanID));
        if (callbackInfo != null) {
            // An unknown bean ID is ignored. A CallbackInfo stays in the table even after all its
            // slots are null.
            callbackInfo.callbacks[callbackID] = null;
        }
    }

    /**
     * Called by a listener attached to a bean: listenerIndex is the bean's event set and
     * methodIndex the listener method that fired. Events with no registered callback are dropped.
     */
    public void executeCallback(final Object bean,
                                final int beanIndex,
                                final int listenerIndex,
                                final int methodIndex,
                                final Object eventData,
                                final long handle) {
        // The mapping is computed before taking the lock.
        int callbackIndex = fOwner.getCallbackIndex(listenerIndex, methodIndex);
        EventCallback callback = null;
        synchronized (this) {
            CallbackInfo callbackInfo = (CallbackInfo) fCallbackInfos.get(new Integer(beanIndex));
            // INVALID_CALLBACK is checked before indexing, so unmapped methods are dropped without
            // touching the array.
            if (callbackInfo != null && callbackIndex != MatlabBeanInterface.INVALID_CALLBACK) {
                callback = callbackInfo.callbacks[callbackIndex];
            }
        }
        // Called outside the lock so a callback may add or remove callbacks.
        if (callback != null) {
            callback.executeCallback(bean, beanIndex, callbackIndex, eventData, handle);
        }
    }
}
