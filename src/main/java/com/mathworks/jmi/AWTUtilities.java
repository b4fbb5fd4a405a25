package com.mathworks.jmi;

import com.mathworks.mvm.MVM;
import com.mathworks.mvm.context.MvmContext;
import com.mathworks.util.MatlabThreadException;
import com.mathworks.util.PlatformInfo;

import java.awt.EventQueue;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * Utilities for running code on the AWT Event Dispatch Thread.
 * It provides synchronous versions of java.awt.EventQueue.invokeLater.
 * 
 * Some of the methods in this class will
 * periodically call NativeMatlab.processSynchronousSystemEvents(). An example
 * of such a method is invokeAndWait().
 */
public class AWTUtilities {
    //Private constructor since all the methods of this class
    //are static.
    private AWTUtilities() {}

    private static boolean sTimingInvokeAndWait = false;
    private static long sInvokeAndWaitTime = 0;
    private static long sInvokeAndWaitCount = 0;

    private static boolean sDumpStackForInvokeAndWait = false;

    /**
     * Dump a stack trace on each invokeAndWait. This method is only to help debugging. 
     */
    public static void dumpStackForInvokeAndWait(boolean dump) {
        sDumpStackForInvokeAndWait = dump;
    }
    
    /**
     * Start timing invoke and wait calls. This method is only to help debugging. 
     */
    public static void startTimingInvokeAndWait() {
        // Totals are reset on start, not on stop, so they stay readable after
        // stopTimingInvokeAndWait.
        sTimingInvokeAndWait = true;
        sInvokeAndWaitTime = 0;
        sInvokeAndWaitCount = 0;
    }

    /**
     * Stop timing invoke and wait calls. This method is only to help debugging. 
     */
    public static void stopTimingInvokeAndWait() {
        sTimingInvokeAndWait = false;
    }
    
    /**
     * Get accumulated total invoke and wait time. 
     */
    public static long getInvokeAndWaitTime() {
        return sInvokeAndWaitTime;
    }

    /**
     * Get accumulated total invoke and wait count. 
     */
    public static long getInvokeAndWaitCount() {
        return sInvokeAndWaitCount;
    }
    
    /**
     * Run a java method on the Event Dispatch Thread without waiting for it.
     */
    public static void invokeLater(Object itemToRun, Method runMethod, Object[] args) {
        Invoker invoker = new Invoker(false, itemToRun, runMethod, args);
        try {
            // Invoke with false only queues the task and never reaches acquire or attempt, so
            // these exceptions cannot occur on this path.
            invoker.invoke(false);
        } catch (InterruptedException | TimeoutException e) {
        }
    }

    /**
     * Run a java method on the Event Dispatch Thread and wait for it.
     * If the calling thread is not the Java Event dispatch thread
     * then a "watchdog" is used.
     * The wait can be limited with #setTimeout.
     * 
     * Any synchronous errors are caught and re-thrown. Any async errors 
     * should be caught using
     *   Thread.setDefaultUncaughtExceptionHandler();
     * 
     * @param itemToRun Place the java method should be run.
     * @param runMethod Method to call.
     * @param args Arguments to send into method.
     * 
     * @throws Throwable Exceptions thrown by the invoked method are re-thrown
     *                   unwrapped from #InvocationTargetException.
     */
    public static Object invokeAndWait(Object itemToRun, Method runMethod, Object ... args) throws Throwable {
        return invokeAndWaitInternal(false, itemToRun, runMethod, args).getResult();
    }

    static Object invokeAndWait(boolean forceDispatch, Object itemToRun, Method runMethod, Object ... args) throws Throwable {
        return invokeAndWaitInternal(forceDispatch, itemToRun, runMethod, args).getResult();
    }

    static boolean invokeAndWaitBoolean(boolean forceDispatch, Object itemToRun, Method runMethod, Object ... args) throws Throwable {
        // The typed getters need the exact box type, with no widening. For example, an Integer
        // result read through invokeAndWaitLong throws ConversionException.
        return invokeAndWaitInternal(forceDispatch, itemToRun, runMethod, args).getBooleanResult();
    }

    static byte invokeAndWaitByte(boolean forceDispatch, Object itemToRun, Method runMethod, Object ... args) throws Throwable {
        return invokeAndWaitInternal(forceDispatch, itemToRun, runMethod, args).getByteResult();
    }

    static char invokeAndWaitChar(boolean forceDispatch, Object itemToRun, Method runMethod, Object ... args) throws Throwable {
        return invokeAndWaitInternal(forceDispatch, itemToRun, runMethod, args).getCharResult();
    }

    static short invokeAndWaitShort(boolean forceDispatch, Object itemToRun, Method runMethod, Object ... args) throws Throwable {
        return invokeAndWaitInternal(forceDispatch, itemToRun, runMethod, args).getShortResult();
    }

    static int invokeAndWaitInt(boolean forceDispatch, Object itemToRun, Method runMethod, Object ... args) throws Throwable {
        return invokeAndWaitInternal(forceDispatch, itemToRun, runMethod, args).getIntResult();
    }

    static long invokeAndWaitLong(boolean forceDispatch, Object itemToRun, Method runMethod, Object ... args) throws Throwable {
        return invokeAndWaitInternal(forceDispatch, itemToRun, runMethod, args).getLongResult();
    }

    static float invokeAndWaitFloat(boolean forceDispatch, Object itemToRun, Method runMethod, Object ... args) throws Throwable {
        return invokeAndWaitInternal(forceDispatch, itemToRun, runMethod, args).getFloatResult();
    }

    static double invokeAndWaitDouble(boolean forceDispatch, Object itemToRun, Method runMethod, Object ... args) throws Throwable {
        return invokeAndWaitInternal(forceDispatch, itemToRun, runMethod, args).getDoubleResult();
    }

    private static Invoker invokeAndWaitInternal(boolean forceDispatch, Object itemToRun, Method runMethod, Object ... args) throws Throwable {
        if (sDumpStackForInvokeAndWait) {
            Thread.dumpStack();
        }
        // The elapsed time includes queueing and the wait. It is recorded even when the invoked
        // method threw, because the re-throw comes afterwards.
        long startTime = System.currentTimeMillis();
        Invoker invoker = new Invoker(forceDispatch, itemToRun, runMethod, args);
        invoker.invoke(true);
        Throwable invokeException = invoker.getInvokeException();
        long endTime = System.currentTimeMillis();

        if (sTimingInvokeAndWait) {
            sInvokeAndWaitTime += endTime - startTime;
            sInvokeAndWaitCount++;
        }

        if (invokeException != null) {
            throw invokeException;
        }

        return invoker;
    }

    /**
     * Unlike invokeAndWaitInternal, this neither dumps the stack nor updates the timing counters.
     */
    static Object constructAndWait(boolean forceDispatch, Constructor constructor, Object... args) throws Throwable {
        Invoker invoker = new Invoker(forceDispatch, constructor, args);
        invoker.invoke(true);
        Throwable invokeException = invoker.getInvokeException();
        
        if (invokeException != null) {
            throw invokeException;
        }

        return invoker.getResult();
    }

    /**
     * Used instead of Java's EventQueue.invokeAndWait.
     * Wait will forward MATLAB synchronous system events.
     * @see #setTimeout
     */
    public static void invokeAndWait(Runnable itemToRun) throws Throwable {
        if(sDumpStackForInvokeAndWait)
        {
            Thread.dumpStack();
        }

        long startTime = System.currentTimeMillis();
        // This Invoker never calls setDispatch, so pending-event processing starts only if the
        // watchdog fires.
        Invoker invoker = new Invoker(itemToRun);
        invoker.invoke(true);
        Throwable invokeException = invoker.getInvokeException();
        long endTime = System.currentTimeMillis();

        if (sTimingInvokeAndWait) {
            sInvokeAndWaitTime += endTime - startTime;
            sInvokeAndWaitCount++;
        }

        if (invokeException != null) {
            throw invokeException;
        }
    }

    /**
     * Used instead of Java's EventQueue.invokeAndWait, allowing
     * a synchronous dispatch (on Windows only)
     */    
    public static void invokeAndWaitWithDispatch(Runnable itemToRun) throws Throwable {
        // Only runnables declared in MLDesktop may use this method
        if (!itemToRun.getClass().getName().startsWith("com.mathworks.mde.desk.MLDesktop$")) {
            throw new IllegalStateException("This method is only for desktop initialization");
        }
        
        // This Invoker starts with dispatch off. Only on Windows, or when the watchdog fires, is
        // it turned on.
        Invoker invoker = new Invoker(itemToRun);
        if (PlatformInfo.isWindows()) {
            invoker.setDispatch(true);
        }
        invoker.invoke(true);

        Throwable invokeException = invoker.getInvokeException();
        if (invokeException != null) {
            throw invokeException;
        }
    }

    /**
     * Used instead of Java's EventQueue.invokeAndWait.
     * Wait will forward MATLAB synchronous system events.
     * @see #setTimeout
     */
    public static Object invokeAndWait(InvocationRunnable invocationRunnable) throws Throwable {
        Invoker invoker = new Invoker(invocationRunnable);
        invoker.invoke(true);
        Throwable invokeException = invoker.getInvokeException();
        if (invokeException != null) {
            throw invokeException;
        }

        return invoker.getResult();
    }

    /**
     * Exception thrown when you pass an incorrect timeout value.
     * @see #setTimeout
     */
    @SuppressWarnings("serial")
    static public class TimeoutRangeException extends Exception {
        private static final String MSG = "\nTimeout must be in range [0:1].\n" +
            "0 means wait forever (default). \n" + "1 means wait for 60 seconds.";

        TimeoutRangeException() {
            super(MSG);
        }
    }

    private static int sTimeout = 0; // milliseconds -- see setTimeout.

    /**
     * Set the timeout for invokeAndWait on the AWT thread. The timeout
     * is specified in minutes. 0 means wait forever (default).
     *
     * @param timeout desired timeout value in minutes.
     * @throws TimeoutRangeException if timeout is not in the range [0, 1]
     */
    
    static public void setTimeout(double timeout) throws TimeoutRangeException {
        // The negated form also rejects NaN, since both comparisons are false for it.
        if (!(timeout >= 0 && timeout <= 1))
            throw new TimeoutRangeException();
        // Minutes are converted to milliseconds, e.g. 0.5 gives 30000 and 1 gives 60000. Values
        // below about 0.0000167 truncate to 0, which means wait forever.
        sTimeout = (int)(timeout * 1000 * 60);
    }

    private static int sInvokeCount = 0;

    /**
     * Reports a running count of the number of tasks executed on the AWT EDT.
     */
    static public int getInvokeCount() { return sInvokeCount; }

    private static int sWatchDogCount = 0;

    /**
     * Reports a running count of the number of times the watchdog was triggered and forced
     * dispatching while waiting.
     */
    static public int getWatchDogCount() { return sWatchDogCount; }

    /**
     * Thrown when the result cannot be converted to the requested primitive type.
     */
    @SuppressWarnings("serial")
    static public class ConversionException extends Exception {
        private static final String MSG =
            "Improper return value conversion while dispatching java method.";

        ConversionException() {
            super(MSG);
        }
    }

    /**
     * Timeout exception thrown when waiting for the Event Dispatch Thread times out. By default,
     * the time spent both in the queue and processing the queued tasks is not limited. Modify this
     * behavior by using {@link AWTUtilities#setTimeout(double)}.
     * @see AWTUtilities#setTimeout
     */
    @SuppressWarnings("serial")
    static public class TimeoutException extends Exception {
        private static final String MSG = "Timeout waiting for Event Dispatch Thread to finish.";

        TimeoutException(long timeout) {
            super(MSG + "(" + timeout + ")");
        }
    }

    /**
     * fWatching starts true and is cleared exactly once, when the watched task finishes. The
     * watchdog only acts while it is still set.
     */
    private abstract static class WatchDog implements Runnable {
        protected boolean fWatching;

        // Create a watchdog that starts in the watching state.
        public WatchDog() { fWatching = true; }

        // Set the watchdog to the finished state.
        public void finished() {
            assert fWatching;
            fWatching = false;
        }
    }

    private abstract static class WatchedRunnable implements Runnable {
        private WatchDog fWatchdog;

        WatchedRunnable(WatchDog watchdog) {
            fWatchdog = watchdog;
        }

        public void run() {
            try {
                watchedRun();
            } finally {
                // finished() runs in finally, so the watchdog stops watching even when the task
                // throws.
                fWatchdog.finished();
            }
        }

        public abstract void watchedRun();
    }

    // Runs passed code on AWT event thread.
    //
    // All exceptions are caught and stored in fInvokeException so that
    // they can be re-thrown to a synchronous caller.

    private static class Invoker extends MatlabLatch {
        private Object fResult;
        private InvocationRunnable fInvocationRunnable = null;

        private Throwable fInvokeException;

        public void invoke(boolean waitForCompletion) throws InterruptedException, TimeoutException {
            // Because it is queued after the task, the watchdog finds fWatching still set only if
            // it runs before the task has returned. It then switches the waiting thread to also
            // process pending MATLAB events.
            WatchDog watchDog = new WatchDog() {
                public void run() {
                    if (fWatching) {
                        sWatchDogCount++;
                        setDispatch(true);
                    }
                }
            };

            WatchedRunnable watchedRunnable = new WatchedRunnable(watchDog) {
                public void watchedRun() {
                    sInvokeCount++;
                    try {
                        fResult = fInvocationRunnable.runWithOutput();
                    } finally {
                        // Release sits in finally so the waiting thread always wakes, even if
                        // runWithOutput throws.
                        release();
                    }
                }
            };

            // With false, the task is queued without a watchdog and the call returns at once. No
            // result or exception is ever awaited.
            if (!waitForCompletion) {
                EventQueue.invokeLater(watchedRunnable);
                return;
            }

            // Is the caller on the EDT?
            if (EventQueue.isDispatchThread()) {
                // Run the code inline, no need for a watchdog
                watchedRunnable.run();
            } else {
                // Queue the EDT task
                EventQueue.invokeLater(watchedRunnable);

                // Queue the watchdog
                EventQueue.invokeLater(watchDog);

                // A zero timeout waits indefinitely. On timeout the task stays queued and may
                // still run afterwards.
                if (sTimeout == 0) {
                    acquire();
                } else {
                    // Wait until it gets run
                    if (!attempt(sTimeout)) {
                        // It didn't succeed!
                        throw new TimeoutException(sTimeout);
                    }
                }
            }
        }

        Invoker(boolean forceDispatch, final Object itemToRun, final Method runMethod, final Object ... args) {
            // The MVM context is captured on the calling thread at construction, so the method
            // later runs on the EDT under the caller's context.
            final MVM mvm = Matlab.isMatlabAvailable() ? MvmContext.get() : null;
            fInvocationRunnable = new InvocationRunnable(){
                public Object runWithOutput() {
                    Object returnValue = null;
                    try {
                        if (mvm != null) {
                            returnValue = MvmContext.callWithContext(mvm, new Callable<Object>() {
                                public Object call() throws Exception {
                                    return runMethod.invoke(itemToRun, args);
                                }
                            });
                        } else {
                            returnValue = runMethod.invoke(itemToRun, args);
                        }
                    } catch(InvocationTargetException ex) {
                        // Method was invoked, but it threw an exception;
                        // keep the original cause.
                        fInvokeException = ex.getCause();
                    } catch (Exception ex) {
                        // Reflection failures other than a thrown target, such as illegal access
                        // or bad arguments, are stored as they are.
                        fInvokeException = ex;
                    }
                    return returnValue;
                }
            };
            // forceDispatch here only decides whether pending events are processed while waiting.
            // Whether the caller waits at all is set by the argument to invoke.
            setDispatch(forceDispatch);
        }

        Invoker(boolean forceDispatch, final Constructor constructor, final Object ... args) {
            final MVM mvm = Matlab.isMatlabAvailable() ? MvmContext.get() : null;
            fInvocationRunnable = new InvocationRunnable() {
                public Object runWithOutput() {
                    Object returnValue = null;
                    try {
                        if (mvm != null) {
                            returnValue = MvmContext.callWithContext(mvm, new Callable<Object>() {
                                public Object call() throws Exception {
                                    return constructor.newInstance(args);
                                }
                            });
                        } else {
                            returnValue = constructor.newInstance(args);
                        }
                    } catch(InvocationTargetException ex) {
                        // Constructor was invoked, but it threw an exception;
                        // keep the original cause.
                        fInvokeException = ex.getCause();
                    } catch (Exception ex) {
                        fInvokeException = ex;
                    }

                    return returnValue;
                }
            };
            setDispatch(forceDispatch);
        }

        Invoker(final Runnable runnable) {
            final MVM mvm = Matlab.isMatlabAvailable() ? MvmContext.get() : null;
            fInvocationRunnable = new InvocationRunnable(){
                public Object runWithOutput() {
                    try {
                        if (mvm != null) {
                            MvmContext.runWithContext(mvm, new Runnable() {
                                public void run() {
                                    runnable.run();
                                }
                            });
                        } else {
                            runnable.run();
                        }
                    } catch (RuntimeException ex) {
                        // When a RuntimeException has a cause, the cause is re-thrown instead of
                        // the wrapper. For example, an unchecked wrapper around an IOException
                        // reaches the caller as the IOException. Only RuntimeExceptions are caught
                        // here.
                        fInvokeException = ex.getCause();
                        if (fInvokeException == null) {
                            fInvokeException = ex;
                        }
                    }

                    return null;
                }
            };
        }

        Invoker(InvocationRunnable invocationRunnable) {
            // This path adds no MVM context and catches nothing. An exception from runWithOutput
            // is never stored in fInvokeException, though release still runs.
            fInvocationRunnable = invocationRunnable;
        }

        public Throwable getInvokeException() { return fInvokeException; }

        public Object getResult() { return fResult; }

        public boolean getBooleanResult() throws ConversionException {
            // instanceof is false for null, so a null result (e.g. from a void method) also throws
            // ConversionException.
            if (!(fResult instanceof Boolean)) {
                throw new ConversionException();
            }

            return ((Boolean) fResult).booleanValue();
        }

        public byte getByteResult() throws ConversionException {
            if (!(fResult instanceof Byte)) {
                throw new ConversionException();
            }

            return ((Byte) fResult).byteValue();
        }

        public char getCharResult() throws ConversionException {
            if (!(fResult instanceof Character)) {
                throw new ConversionException();
            }

            return ((Character) fResult).charValue();
        }

        public short getShortResult() throws ConversionException {
            if (!(fResult instanceof Short)) {
                throw new ConversionException();
            }

            return ((Short) fResult).shortValue();
        }

        public int getIntResult() throws ConversionException {
            if (!(fResult instanceof Integer)) {
                throw new ConversionException();
            }

            return ((Integer) fResult).intValue();
        }

        public long getLongResult() throws ConversionException {
            if (!(fResult instanceof Long)) {
                throw new ConversionException();
            }

            return ((Long) fResult).longValue();
        }

        public float getFloatResult() throws ConversionException {
            if (!(fResult instanceof Float)) {
                throw new ConversionException();
            }

            return ((Float) fResult).floatValue();
        }

        public double getDoubleResult() throws ConversionException {
            if (!(fResult instanceof Double)) {
                throw new ConversionException();
            }

            return ((Double) fResult).doubleValue();
        }
    }

    public static interface Synchronizer {
        public void acquire() throws InterruptedException;

        public boolean attempt(long msecs) throws InterruptedException;

        public void release();
    }

    public static class Latch implements Synchronizer {
        /**
         * The lock is static and shared by every latch. notifyAll therefore wakes waiters of all
         * latches, and each one rechecks its own fReleased.
         */
        private static final Object LATCH_LOCK = new Object();

        private boolean fReleased;

        public Latch() {
            fReleased = false;
        }

        private static final long INFINITE = -1;

        public void acquire() throws InterruptedException {
            // A plain Latch refuses to block the MATLAB thread and reports this as an
            // InterruptedException carrying the message.
            String errorString = threadCheckFcn();
            if (errorString != null) {
                throw new InterruptedException(errorString);
            }
            if (Thread.interrupted())
                throw new InterruptedException();
            boolean latched;
            // The loop rechecks after every wake, because a wait can end on another latch's
            // notify, on a timeout or spuriously.
            do {
                waitFcn(INFINITE);
                latched = isLatched();
                if (Thread.interrupted())
                    throw new InterruptedException();
            } while (!latched);
        }

        public boolean attempt(long msecs) throws InterruptedException {
            String errorString = threadCheckFcn();
            if (errorString != null) {
                throw new InterruptedException(errorString);
            }
            if (Thread.interrupted())
                throw new InterruptedException();

            // A zero or negative wait answers at once, without waiting.
            if (msecs <= 0) {
                // We can quickly return without waiting.
                return isLatched();
            }

            long waitTime = msecs;
            long start = System.currentTimeMillis();
            for (;;) {
                waitFcn(waitTime);
                if (isLatched())
                    return true;
                else {
                    // The remaining time is recomputed from the start, e.g. msecs 100 with 30
                    // elapsed waits 70 more.
                    waitTime = msecs - (System.currentTimeMillis() - start);
                    if (waitTime <= 0)
                        return false;
                }
                if (Thread.interrupted())
                    throw new InterruptedException();
            }
        }

        protected void waitFcn(long msecs) throws InterruptedException {
            defaultWaitFcn(msecs);
        }

        protected void defaultWaitFcn(long msecs) throws InterruptedException {
            synchronized (LATCH_LOCK) {
                // fReleased is checked under the lock before waiting, so a release that came
                // earlier is never missed.
                if (fReleased)
                    return;
                if (msecs == INFINITE) {
                    LATCH_LOCK.wait();
                } else {
                    LATCH_LOCK.wait(msecs);
                }
            }
        }

        protected boolean isLatched() {
            synchronized (LATCH_LOCK) {
                return fReleased;
            }
        }

        private void setReleased() {
            synchronized (LATCH_LOCK) {
                fReleased = true;
                LATCH_LOCK.notifyAll();
            }
        }

        public void release() {
            setReleased();
        }

        protected String threadCheckFcn() {
            if (NativeMatlab.nativeIsMatlabThread()) {
                return "Use MatlabLatch to synchronize with the MATLAB thread";
            } else {
                return null;
            }
        }
    }

    static public class MatlabLatch extends Latch {
        private static final int WAIT_TIME = 10; // msec
        private boolean fDispatch = false;

        /**
         * This does work only on the MATLAB thread. Pending events are processed only when
         * dispatch is on and the latch is still unreleased.
         */
        private void safeWait() {
            if (NativeMatlab.nativeIsMatlabThread()) {
                if (!isLatched()) {
                    try {
                        NativeMatlab.processSynchronousSystemEvents();
                        if (fDispatch) {
                            if (!isLatched()) {
                                NativeMatlab.processPendingEvents();
                            }
                        }
                        // Ignore the error and keep waiting
                    } catch (MatlabThreadException ex) {
                    }
                }
            }
        }

        protected void waitFcn(long msecs) throws InterruptedException {
            // The requested time is ignored. Each pass waits at most 10 ms and then services
            // MATLAB events, while attempt still bounds the total through its elapsed-time check.
            defaultWaitFcn(WAIT_TIME);
            safeWait();
        }

        protected String threadCheckFcn() {
            // This is the MATLAB latch, so we don't have to
            // be on the MATLAB thread.
            return null;
        }

        protected void setDispatch(boolean dispatch) {
            fDispatch = dispatch;
        }
    }

    static public class MatlabWait implements Synchronizer {
        private Latch fLatch;
        private final Object fLock = new Object();

        public MatlabWait() {
            fLatch = new MatlabLatch();
        }

        /**
         * A released latch is swapped for a fresh one before waiting, so a MatlabWait can be
         * reused. release passes false and so frees whichever latch is current.
         */
        private Latch getLatch(boolean reset) {
            Latch latch;
            synchronized (fLock) {
                latch = fLatch;
            }
            if (reset && latch.isLatched()) {
                latch = new MatlabLatch();
                synchronized (fLock) {
                    fLatch = latch;
                }
            }
            return latch;
        }

        public void acquire() throws InterruptedException {
            getLatch(true).acquire();
        }

        public boolean attempt(long msecs) throws InterruptedException {
            return getLatch(true).attempt(msecs);
        }

        public void release() {
            getLatch(false).release();
        }
    }
    /**
     * A runnable that returns a result.
     */
    static public interface InvocationRunnable {
        Object runWithOutput();
    }
}
