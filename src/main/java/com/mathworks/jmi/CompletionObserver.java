package com.mathworks.jmi;

/**
 * Receives the reply to a request posted to the host.
 */
public interface CompletionObserver
{
    /**
     * @param status the status word of the request; decode it with Matlab.getExecutionStatus and
     *               its siblings (an execution status of 0 is success)
     * @param result the output text of a captured eval, the value of an feval, or for a registered
     *               interest an MWMessage holding "eventid" and "string"
     */
    void completed(int status, Object result);
}
