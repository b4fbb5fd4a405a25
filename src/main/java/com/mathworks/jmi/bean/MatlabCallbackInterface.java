/*
 * Keeps bean event data on one static queue that every instance shares and tells MATLAB about each
 * entry by posting a user event that carries the entry's queue index. MATLAB later reads the entry
 * back with getEventData or getCallbackData. Each call to the queue runs inside a synchronized
 * block on the queue itself. addCallback makes at most one interface per event ID and reuses it,
 * then hands it to the bean interface as the EventCallback.
 */
package com.mathworks.jmi.bean;

import com.mathworks.jmi.NativeMatlab;

import java.util.Hashtable;

public class MatlabCallbackInterface implements EventCallback {
    private static final EventQueue EVENT_QUEUE = new EventQueue();

    private static Hashtable<Integer, MatlabCallbackInterface> sCallbackInterfaces = 
        new Hashtable<Integer, MatlabCallbackInterface>();
    
    private int fEventID;
    
    public MatlabCallbackInterface(int eventID) {
        fEventID = eventID;
    }
    
    final public void executeCallback(Object bean,
                                      int beanIndex,
                                      int callbackIndex,
                                      Object eventData,
                                      long callbackHandle) {
        CallbackData callbackData = new CallbackData(bean, beanIndex, callbackIndex, eventData);
        int eventIndex = 0;
        synchronized(EVENT_QUEUE) {
            // If the coalescing attempt returns a non-negative result, the call ends here: nothing
            // is queued and no event is posted.
            if (EVENT_QUEUE.tryToCoalesceCallback(callbackData) >= 0) { 
                return; 
            }
            eventIndex = EVENT_QUEUE.add(callbackData);
        }
        // The post happens after the lock is released and carries the queue index. getCallbackData
        // later uses that index to fetch the entry.
        NativeMatlab.postUserEventToMatlab(callbackHandle, fEventID, eventIndex);
    }
    
    public static void createMatlabEvent(int eventID, Object data, long matlabCallbackHandle) 
    {
    	long eventIndex = 0;
        synchronized(EVENT_QUEUE) {
            eventIndex = EVENT_QUEUE.add(data);
        }
    	NativeMatlab.postUserEventToMatlab(matlabCallbackHandle, eventID, eventIndex);       
    	
    }
    
    public static Object getEventData(int eventID) {
        Object data = null;
        synchronized(EVENT_QUEUE) {
            data = EVENT_QUEUE.remove(eventID);
        }
        return data;
    }
    
    public static CallbackData getCallbackData(int callbackID) {
        CallbackData data = null;
        synchronized(EVENT_QUEUE) {
            data = (CallbackData) EVENT_QUEUE.remove(callbackID);
        }
        return data;
    }
    
    public static void addCallback(MatlabBeanInterface mbi, int beanID, int callbackIndex, int eventID) {
        // Later calls with the same event ID reuse the cached instance, so callbacks for that ID
        // share one object.
        MatlabCallbackInterface mci = sCallbackInterfaces.get(eventID);
        if (mci == null) {
            mci = new MatlabCallbackInterface(eventID);
            sCallbackInterfaces.put(eventID, mci);
        }
        mbi.addCallback(beanID, callbackIndex, mci);
    }

    public static void removeCallback(MatlabBeanInterface mbi, int beanID, int callbackIndex) {
        mbi.removeCallback(beanID, callbackIndex);
    }
}
