// Stand-in for the host application's com.mathworks.util package: the outcome of a call that may
// be filled in from another thread, holding a value or an error message.
package com.mathworks.util;

public class Result<V> {
    private V fValue;
    private boolean fValueSet = false;
    private String fErrorMessage;

    public synchronized void set(final V value) {
        fValue = value;
        fValueSet = true;
    }

    public synchronized V get() {
        return fValue;
    }

    public synchronized void setErrorMessage(final String message) {
        fErrorMessage = message;
    }

    /** True once a value has been set and no error has been reported. */
    public synchronized boolean isOk() {
        return fValueSet && fErrorMessage == null;
    }
}
