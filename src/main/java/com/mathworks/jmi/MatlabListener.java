package com.mathworks.jmi;

/**
 * Receives MatlabEvents: those fired with Matlab.fireEvent, and replies to requests posted with a
 * listener.
 */
public interface MatlabListener
{
    /**
     * A reply event carries only its type, not the status or the result.
     */
    void matlabEvent(MatlabEvent event);
}
