package com.mathworks.jmi.bean;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds event data until the host fetches it by the index it was posted with. Not synchronized:
 * callers hold the queue's lock.
 */
class EventQueue {
    /**
     * Insertion order is kept, so coalescing matches the oldest waiting entry first.
     */
    private LinkedHashMap fEntries = new LinkedHashMap();
    private int fNextIndex = 0;

    public EventQueue() {
    }

    public int add(final Object data) {
        // Indices only increase, so a fetched index is not handed out again.
        int index = fNextIndex++;
        fEntries.put(new Integer(index), data);
        return index;
    }

    /**
     * When a callback of the same bean object, bean index and callback index is still waiting to be
     * fetched, it takes the newer event data and its index is returned, so the host sees the latest
     * event once; otherwise returns -1. Finalize notices carry no bean object, so no event merges
     * into one.
     */
    public int tryToCoalesceCallback(final CallbackData callbackData) {
        for (Iterator iter = fEntries.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            if (entry.getValue() instanceof CallbackData) {
                CallbackData pending = (CallbackData) entry.getValue();
                // Beans are compared by identity, not equals.
                if (pending.beanObject == callbackData.beanObject
                    && pending.beanIndex == callbackData.beanIndex
                    && pending.callbackIndex == callbackData.callbackIndex) {
                    // The waiting entry keeps its index and place in the queue; its older event
                    // data is lost.
                    pending.eventData = callbackData.eventData;
                    return ((Integer) entry.getKey()).intValue();
                }
            }
        }
        return -1;
    }

    // Removes as it reads; an index not (or no longer) held gives null
    public Object remove(final int index) {
        return fEntries.remove(new Integer(index));
    }
}
