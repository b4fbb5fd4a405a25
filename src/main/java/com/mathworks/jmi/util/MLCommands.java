package com.mathworks.jmi.util;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.MatlabMCR;
import com.mathworks.jmi.mdt.MatlabCallable;
import com.mathworks.jmi.mdt.MatlabEventQueue;
import com.mathworks.util.DebugUtils;
import com.mathworks.util.Result;
import com.mathworks.util.TimeInterval;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;

/**
 * Utility to facilitate common JMI calls to MATLAB, such as calls to the `which`
 * or `isa` functions.
 */
public final class MLCommands {

    /**
     * Makes a blocking call to `which` in MATLAB.
     *
     * This call is made in a way to prevent deadlocks. To do this, the call is made on
     * the MATLAB event queue thread. The worker thread waits for completion for a time
     * that corresponds to the magnitude of the provided TimeInterval parameter before
     * giving up.
     *
     * If the given time interval is null, the worker thread does not wait at all.
     *
     * @param inputArgs to pass to the which utility
     * @param interval a time interval to wait before abandoning the call
     * @return The output of calling which provided there was no exception, or a non-empty
     * error message if an exception occurred.
     */
    public static Result<String> which(final String inputArgs, TimeInterval interval){
        final Result<String> result = new Result<>();

        // With MATLAB unavailable the result is returned with neither value nor error set.
        if (!Matlab.isMatlabAvailable()) {
            assert DebugUtils.warning("MATLAB is not running");
        }
        else if (StringUtils.isBlank(inputArgs)) {
            // A blank argument short-circuits to an empty string without touching MATLAB.
            result.set("");
        }
        else {

            // Ensure this is not null to prevent exception in interval.get() call
            if (interval == null) {
                // A null interval becomes zero, so future.get returns at once or times out at
                // once; the result is then whatever the callable had set by then.
                interval = TimeInterval.ZERO_SEC;
            }

            // The callable fills its own Result, so one it finishes after a timeout changes
            // nothing the caller holds.
            final Result<String> callResult = new Result<>();
            Future<?> future = MatlabEventQueue.invoke(new MatlabCallable<String>() {

                public void callOnEdt(String out, boolean completedNormally) {
                }

                public String call() throws Exception {
                    try {
                        // Runs on the MATLAB event queue thread; the third argument asks for one
                        // output value.
                        Object out = MatlabMCR.mtFeval("which", new Object[]{inputArgs}, 1);
                        if (out != null) {
                            // If out != null, we know we have a valid path and can exit the
                            // original work thread.
                            assert out instanceof String : out.getClass().getName();
                            // A null output leaves the result unset, so call() returns
                            // callResult.get() without a value or error message.
                            callResult.set((String)out);
                        }
                    }
                    catch (Exception ex) {
                        assert DebugUtils.outputException(ex);
                        // Returning null here keeps the error message in callResult, which the
                        // caller reads, not the future's value.
                        callResult.setErrorMessage(ex.getMessage());
                        return null;
                    }
                    return callResult.get();
                }
            });

            try {
                future.get(interval.getInterval(), interval.getTimeUnit());
                return callResult;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                result.setErrorMessage("Interrupted calling which");
            } catch (CancellationException ignored) {
            } catch (ExecutionException e) {
                // The exception should be setup as an error message, so this is more to recover
                // gracefully and still report some error.
                result.setErrorMessage(e.getMessage());
                assert DebugUtils.outputException(new ExecutionException(e));
            } catch (TimeoutException e) {
                // The interval's string form goes into the error message so the caller can tell
                // which wait expired.
                String message = "Timeout calling which: " + interval;
                result.setErrorMessage(message);
                assert DebugUtils.warning(message);
            }
        }

        return result;
    }

    // Result needs to be final to be accessed from the MatlabCallable.
    public static Result<Boolean> isa(final Object obj ,final String className) {
        final Result<Boolean> result = new Result<>();

        if (!Matlab.isMatlabAvailable()) {
            assert DebugUtils.warning("MATLAB is not running");
        }
        else if (StringUtils.isBlank(className)) {
            // A blank class name is answered false locally, with no call into MATLAB.
            result.set(false);
        }
        else {
            final Result<Boolean> callResult = new Result<>();
            Future<?> future = MatlabEventQueue.invoke(new MatlabCallable<Boolean>() {
                public void callOnEdt(Boolean out, boolean completedNormally) {}

                public Boolean call() throws Exception {
                    try {
                        Object out = MatlabMCR.mtFeval("isa",
                            new Object[]{obj, className}, 1);
                        if (out != null) {
                            // isa returns a logical array; only the first element is used, so a
                            // scalar object yields one answer.
                            assert out instanceof boolean[];
                            boolean[] isaArray = (boolean[])out;
                            assert isaArray.length > 0; // make sure we don't get an empty array
                            callResult.set(isaArray[0]);
                        }
                    }
                    catch (Exception ex) {
                        assert DebugUtils.outputException(ex);
                        callResult.setErrorMessage(ex.getMessage());
                    }
                    return callResult.get();
                }
            });

            // Use a timeout so we don't hang up the whole task queue
            TimeInterval timeInterval = TimeInterval.THREE_SEC;
            try {
                future.get(timeInterval.getInterval(), timeInterval.getTimeUnit());
                return callResult;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                result.setErrorMessage("Interrupted calling isa");
            } catch (CancellationException ignored) {
            } catch (ExecutionException e) {
                // The exception should be setup as an error message, so this is more to recover
                // gracefully and still report some error.
                assert DebugUtils.outputException(new ExecutionException(e));
                result.setErrorMessage(e.getMessage());
            } catch (TimeoutException e) {
                // On timeout the call is not cancelled; it may still finish later, into callResult.
                result.setErrorMessage("Timeout calling isa: " + timeInterval);
            }
        }

        return result;
    }

    private MLCommands() { }
}
