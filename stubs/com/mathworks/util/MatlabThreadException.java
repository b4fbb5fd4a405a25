// Stand-in for the host application's com.mathworks.util package: thrown when work that must run
// on the host's main thread is asked for from another thread.
package com.mathworks.util;

public class MatlabThreadException extends Exception {
    public MatlabThreadException(final String message) {
        super(message);
    }
}
