package com.mathworks.jmi;

/**
 * An event passed to MatlabListeners. Type 1 means the host is quitting; a reply to a request posted
 * with a listener has the type Matlab.RESULT.
 */
public class MatlabEvent
{
    private final int fEventType;

    /**
     * Any int is accepted; the type is not checked against known values.
     */
    public MatlabEvent(int type)
    {
        fEventType = type;
    }

    public int getEventType()
    {
        return fEventType;
    }
}
