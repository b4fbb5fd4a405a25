// Stand-in for the host application's com.mathworks.util.event package: reports that listeners of
// a global event failed; the first failure is the cause, any others are suppressed exceptions.
package com.mathworks.util.event;

public class EventListenerInvocationException extends Exception {
    public EventListenerInvocationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
