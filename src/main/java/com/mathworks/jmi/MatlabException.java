package com.mathworks.jmi;

/**
 * Thrown by a blocking eval or feval that the host reports as failed; the message is its reply.
 */
public class MatlabException extends Exception
{
    /**
     * For a failed request this is String.valueOf of the reply, so it reads "null" when there was
     * none.
     */
    public MatlabException(String message)
    {
        super(message);
    }
}
