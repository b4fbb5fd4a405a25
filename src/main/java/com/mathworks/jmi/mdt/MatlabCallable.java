package com.mathworks.jmi.mdt;

/**
 * A task for MatlabEventQueue.invoke: call runs on the host thread, then callOnEdt receives its
 * outcome on the event dispatch thread.
 */
public interface MatlabCallable<V>
{
    /**
     * An exception thrown here reaches callOnEdt as completedNormally false.
     */
    V call() throws Exception;

    /**
     * @param result            the value call returned, or null if it did not finish
     * @param completedNormally false if call threw or the task was cancelled
     */
    void callOnEdt(V result, boolean completedNormally);
}
