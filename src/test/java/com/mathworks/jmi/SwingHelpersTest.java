/*
 * Exercises AWTUtilities' ways of running work on the AWT event dispatch thread, together with its
 * latches and timeout, Callback's delayed listeners, ExceptionUtils' filter and ShutdownHelpers'
 * thread report. The timeout and invokeAndWait timing are static settings, so the after-test hook
 * resets both to keep them from carrying into later tests. The public static methods onEdt and
 * failOnEdt are found by reflection and passed to the forms that take a Method. Threads, EDT tasks
 * and executors started here are released in finally blocks so that a failed assertion does not
 * leave them blocked or running.
 */
package com.mathworks.jmi;

import com.mathworks.jmi.util.ShutdownHelpers;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Jobs 15-18: running code on the event dispatch thread, latches, delayed callbacks, exception
 * filtering and the shutdown check.
 */
public class SwingHelpersTest {

    /**
     * Used as the leading argument of postCallback; the test expects it to be delivered like any
     * other argument, alone or at the head of the array.
     */
    private enum Key { DONE }

    @After
    public void resetTimeout() throws Exception {
        AWTUtilities.setTimeout(0);
        AWTUtilities.stopTimingInvokeAndWait();
    }

    /**
     * It must be public and static because getMethod finds it and it is invoked with a null
     * target. It returns the prefix followed by whether it ran on the EDT.
     */
    public static String onEdt(String prefix) {
        return prefix + EventQueue.isDispatchThread();
    }

    /**
     * It throws a checked exception so the test can check that invokeAndWait rethrows it without
     * wrapping it in InvocationTargetException.
     */
    public static void failOnEdt() throws IOException {
        throw new IOException("from edt");
    }

    // Job 15: each invokeAndWait form runs on the EDT and returns its result; timing counts them.
    @Test
    public void invokeAndWaitRunsOnEdtAndIsTimed() throws Throwable {
        // Timing counts only the calls made between start and stop. The Runnable form and the
        // Method form give a count of 2, and the call after stop leaves it at 2.
        AWTUtilities.startTimingInvokeAndWait();
        final boolean[] ran = new boolean[1];
        AWTUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ran[0] = EventQueue.isDispatchThread();
            }
        });
        // The target is null because onEdt is static, and the trailing "edt=" becomes its
        // argument.
        Method m = SwingHelpersTest.class.getMethod("onEdt", String.class);
        assertEquals("edt=true", AWTUtilities.invokeAndWait(null, m, "edt="));
        assertTrue(ran[0]);
        assertEquals(2, AWTUtilities.getInvokeAndWaitCount());
        AWTUtilities.stopTimingInvokeAndWait();
        AWTUtilities.invokeAndWait(new Runnable() { public void run() { } });
        assertEquals(2, AWTUtilities.getInvokeAndWaitCount());
        // The InvocationRunnable form returns runWithOutput's value to the caller.
        assertEquals(Boolean.TRUE, AWTUtilities.invokeAndWait(new AWTUtilities.InvocationRunnable() {
            public Object runWithOutput() {
                return EventQueue.isDispatchThread();
            }
        }));

        final CountDownLatch later = new CountDownLatch(1);
        // countDown is invoked reflectively on the latch with an empty argument array, on the EDT
        // at some later time, so the test waits up to five seconds.
        AWTUtilities.invokeLater(later, CountDownLatch.class.getMethod("countDown"), new Object[0]);
        assertTrue(later.await(5, TimeUnit.SECONDS));
    }

    // Exceptions reach the caller unwrapped: the cause of an invoked method's failure, the cause
    // of a wrapped RuntimeException from a Runnable.
    @Test
    public void invokeAndWaitRethrowsUnwrapped() throws Throwable {
        try {
            AWTUtilities.invokeAndWait(null, SwingHelpersTest.class.getMethod("failOnEdt"));
            fail();
        } catch (IOException e) {
            assertEquals("from edt", e.getMessage());
        }
        // The Runnable wraps the checked cause in a RuntimeException, and the test expects that
        // very cause to be thrown, not the wrapper.
        final IOException cause = new IOException("inner");
        try {
            AWTUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    throw new IllegalStateException(cause);
                }
            });
            fail();
        } catch (IOException e) {
            assertSame(cause, e);
        }
        try {
            // Called here from the test thread, this is expected to throw IllegalStateException.
            AWTUtilities.invokeAndWaitWithDispatch(new Runnable() { public void run() { } });
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    // The timeout must lie in [0, 1] minutes; a busy EDT then makes invokeAndWait time out.
    @Test
    public void invokeAndWaitTimesOut() throws Throwable {
        // -0.1 and 1.5 lie outside [0, 1]; NaN is also expected to be refused.
        for (double bad : new double[] {-0.1, 1.5, Double.NaN}) {
            try {
                AWTUtilities.setTimeout(bad);
                fail("accepted " + bad);
            } catch (AWTUtilities.TimeoutRangeException expected) {
            }
        }
        // This EDT task blocks for up to ten seconds, so the empty Runnable queued behind it
        // cannot run within the timeout. The finally block releases it so the EDT is free for
        // later tests.
        final CountDownLatch block = new CountDownLatch(1);
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    block.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        });
        AWTUtilities.setTimeout(0.002); // 120 ms
        try {
            AWTUtilities.invokeAndWait(new Runnable() { public void run() { } });
            fail();
        } catch (AWTUtilities.TimeoutException expected) {
        } finally {
            block.countDown();
        }
    }

    // Latches: attempt times out until released; MatlabWait starts afresh after each release.
    @Test
    public void latchesReleaseWaiters() throws Exception {
        AWTUtilities.Latch latch = new AWTUtilities.Latch();
        assertFalse(latch.attempt(0));
        assertFalse(latch.attempt(30));
        // After release, acquire and attempts succeed at once, even attempt(0), so a release stays
        // in effect and acquiring does not use it up.
        latch.release();
        latch.acquire();
        assertTrue(latch.attempt(30));
        assertTrue(latch.attempt(0));

        AWTUtilities.MatlabLatch matlabLatch = new AWTUtilities.MatlabLatch();
        assertFalse(matlabLatch.attempt(30));
        matlabLatch.release();
        assertTrue(matlabLatch.attempt(30));

        // The releaser calls release again every 5 ms. A MatlabWait is expected to lose a release
        // once it is waited on: after the releaser stops, attempt(30) fails.
        final AWTUtilities.MatlabWait wait = new AWTUtilities.MatlabWait();
        final CountDownLatch stop = new CountDownLatch(1);
        Thread releaser = new Thread() {
            public void run() {
                try {
                    // The do-while releases once before its first pause.
                    do {
                        wait.release();
                    } while (!stop.await(5, TimeUnit.MILLISECONDS));
                } catch (InterruptedException ignored) {
                }
            }
        };
        releaser.start();
        assertTrue(wait.attempt(5000));
        stop.countDown();
        releaser.join();
        assertFalse(wait.attempt(30));
    }

    // Job 16: listeners get null, the bare argument, or the whole array; a key leads the array.
    @Test
    public void postCallbackFansOutToListeners() {
        Callback callback = new Callback();
        final List<Object> got = new ArrayList<Object>();
        // An Object[] argument is turned into a list so that assertEquals compares the arrays by
        // content.
        Callback.DelayedListener listener = new Callback.DelayedListener() {
            public void delayed(Object arg) {
                got.add(arg instanceof Object[] ? Arrays.asList((Object[]) arg) : arg);
            }
        };
        callback.addDelayedListener(listener);
        // With no arguments the listener gets null, with one argument it gets that argument, and
        // with two it gets an Object[]. Each delivery is expected to be done before postCallback
        // returns, since the test asserts right away; the post after removal reaches nobody.
        callback.postCallback();
        callback.postCallback("one");
        callback.postCallback("a", 2);
        callback.postCallback(Key.DONE);
        callback.postCallback(Key.DONE, "x");
        callback.removeDelayedListener(listener);
        callback.postCallback("gone");
        assertEquals(Arrays.asList(null, "one", Arrays.asList("a", 2), Key.DONE, Arrays.asList(Key.DONE, "x")), got);
    }

    // Job 17: ThreadDeath is hidden; other exceptions are not (off Windows).
    @Test
    public void shouldFilterException() {
        assertTrue(ExceptionUtils.shouldFilterException(new ThreadDeath()));
        assertFalse(ExceptionUtils.shouldFilterException(new ArrayIndexOutOfBoundsException()));
        assertFalse(ExceptionUtils.shouldFilterException(new RuntimeException()));
    }

    // Job 18: a running non-daemon thread is reported; an idle executor worker is not.
    @Test
    public void prepareForShutdownFindsRunningThread() throws Exception {
        final CountDownLatch stop = new CountDownLatch(1);
        // The named thread blocks on the latch until the finally block releases it.
        Thread stuck = new Thread("StuckWorker") {
            public void run() {
                try {
                    stop.await();
                } catch (InterruptedException ignored) {
                }
            }
        };
        stuck.start();
        ExecutorService pool = Executors.newFixedThreadPool(1);
        // get() waits until the pool's single worker has finished its task, so the worker is idle
        // when the report is taken.
        pool.submit(new Runnable() { public void run() { } }).get();
        try {
            // The report is expected to quote the blocked thread's name and to show no worker
            // named with the executor's "pool-" prefix.
            String joined = String.join("\n", ShutdownHelpers.testPrepareForShutdown("shutdownTest", true));
            assertTrue(joined, joined.contains("\"StuckWorker\""));
            assertFalse(joined, joined.contains("\"pool-"));
        } finally {
            stop.countDown();
            pool.shutdown();
            stuck.join();
        }
    }
}
