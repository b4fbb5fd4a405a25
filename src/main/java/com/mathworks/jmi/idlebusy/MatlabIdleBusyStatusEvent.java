package com.mathworks.jmi.idlebusy;

import com.mathworks.mvm.eventmgr.FirableMvmEvent;

/**
 * An mvm event fired when the MATLAB engine busy/idle status changes.
 */
public class MatlabIdleBusyStatusEvent implements FirableMvmEvent
{
    /**
     * Event type string, cached on first call to getStaticEventType. Volatile so the cached value
     * is seen across threads.
     */
    static volatile String sEventType = null;

    private static final native long nativeFactory (MatlabIdleBusyStatusEvent event);
    
    private static native MatlabIdleBusyStatusEvent nativeFactory (long jEventPtr);
    
    private static native String getEventType();

    private final boolean fIsBusy;

    public MatlabIdleBusyStatusEvent(boolean isBusy)
    {
        fIsBusy = isBusy;
    }

    /**
     * copy constructor
     */
    public MatlabIdleBusyStatusEvent (MatlabIdleBusyStatusEvent event) {
        // A null event throws NullPointerException.
        fIsBusy = event.isMatlabBusy();
     }

    public static String getStaticEventType () {      
        if (sEventType == null) {
           // Loads the library that backs getEventType. This happens only while the cache is still
           // empty.
           System.loadLibrary("nativejmi");
           sEventType = getEventType();
        }
        return sEventType;
     }

    /**
     * Returns the new busy/idle value.
     * 
     * @return true if the new status is busy, false if the new status is idle.
     */
    public final boolean isMatlabBusy()
    {
        return fIsBusy;
    }

    public boolean equals(Object obj)
    {
        return obj instanceof MatlabIdleBusyStatusEvent && 
                    equals((MatlabIdleBusyStatusEvent)obj);
    }

    public boolean equals(MatlabIdleBusyStatusEvent event)
    {
        // Equal only when the busy flags match. A null event is never equal.
        return (event != null && isMatlabBusy() == event.isMatlabBusy());
    }

    public int hashCode()
    {
        return Boolean.hashCode(fIsBusy);
    }
}
