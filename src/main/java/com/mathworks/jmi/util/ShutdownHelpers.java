/*
 * Disposes every AWT window on the Swing event thread, then repeatedly snapshots live non-daemon
 * threads to find what would keep the JVM from exiting, returning their names and stack frames as
 * strings. The closing runnable and the checking thread share state through static fields (the
 * window being disposed, its start time, the last peeked event) plus a writer of dispose failures,
 * and a latch tells the checker when closing has finished. When both the AWT-Shutdown and AWT
 * event-queue threads are listed, a barrier-synchronised probe on the event thread checks whether
 * the queue has drained, retrying up to three times while events keep appearing. The result is
 * null when no qualifying thread exists, EMPTY when the remaining threads are judged not worth
 * reporting, and otherwise a flat list of thread headers, frames, pending events and leftover
 * windows, which notifyShutdownProblem can show in a self-closing error dialog.
 */
package com.mathworks.jmi.util;

import com.mathworks.jmi.Support;
import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.util.NativeJava;
import com.mathworks.util.PlatformInfo;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InvocationEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jetbrains.annotations.Nullable;

import sun.awt.AWTAutoShutdown;

/**
 * Helpers for closing windows and checking for threads that would keep the JVM from shutting down.
 */
@SuppressWarnings("MagicNumber")
public final class ShutdownHelpers {
    // How long to wait for the window closer to finish
    public static final long WINDOW_CLOSER_TIMEOUT_SEC = 10;
    /**
     * Holds either an AWTEvent peeked from the system queue or the marker string "timeout"; it is
     * written both by the event-thread probe and by the checking thread, and is reset to null on
     * every poll.
     */
    private volatile static Object sEvent = null;
    // Specifies the time between tries
    private static final long SAFETY_TIMEOUT = 1000;

    /**
     * Assigned by getResources, which every reader calls first, so it is never read unset.
     */
    private static ResourceBundle sResources;

    // Determine if we are running from a JUnit test
    private static boolean sInJUnitTest = false;
    /**
     * When true the latch starts at zero, so the first await returns at once and no windows are
     * touched.
     */
    private static boolean sNoWindows = false; // skip closing windows when set

    /**
     * Incremented on the event thread on each closing pass; it is never reset, so the Mac
     * placeholder window can only be made on the first pass in the JVM.
     */
    private static int sCount = 0; // number of times the window closer has run

    /**
     * Shared zero-length result meaning threads were examined but nothing needs reporting, as
     * distinct from a null return.
     */
    public static final String[] EMPTY = new String[0];

    /**
     * Used only in the JUnit diagnostic line written to standard error.
     */
    private static Object sTestName; // name of test

    /** The window currently being disposed, or null */
    private volatile static Window sWindowBeingDisposed = null;
    /**
     * Taken just before each dispose, so a hung window can be reported with its elapsed
     * milliseconds.
     */
    private static long sDisposeMillisStart;

    /**
     * Length of the event-thread peek loop; the checking thread waits 1100 * 125 / 100 = 1375 ms
     * on the barrier.
     */
    private static final long AWT_TIMEOUT_MS = 1100;

    /**
     * Prevent construction of this utility class. All methods are static.
     */
    private ShutdownHelpers() { }

    /**
     * Disposes all windows and collects descriptions of threads that are still running.
     */
    @SuppressWarnings({ "ThrowablePrintedToSystemOut", "ThreadGroupUsage" })
    private static String[] prepareForShutdown() {
        // Arrange for a timer to exit if elapsed
        final CountDownLatch windowCloser = new CountDownLatch(sNoWindows ? 0 : 1);
        // Captured in a final local so the anonymous runnable can read it.
        final boolean isMac = PlatformInfo.isMacintosh();

        // Dispose failures are printed through this writer on the event thread and read back as
        // one string after the polling loop.
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter disposeExceptions = new PrintWriter(stringWriter);

        if (!sNoWindows) {
            // Closing runs asynchronously; the latch countdown at its end is what the polling loop
            // waits on.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Includes windows that are no longer displayable; they are iterated but only
                    // displayable ones are disposed.
                    Window[] windows = Window.getWindows();

                    // On the Mac, create a window the first time through if none exist
                    if (isMac && !GraphicsEnvironment.isHeadless() && sCount == 0 && windows.length == 0) {
                        // With a null owner and pack, the placeholder becomes a real window, and
                        // the list is fetched again so the loop below disposes it too.
                        Window placeholder = new Window(null);
                        placeholder.pack();
                        windows = Window.getWindows();
                    }
                    ++sCount;
                    for (Window w : windows) {
                        try {
                            // Published before dispose so the checking thread can name this window
                            // and how long it has been disposing if dispose hangs.
                            sWindowBeingDisposed = w;
                            sDisposeMillisStart = System.currentTimeMillis();

                            if (w.isDisplayable()) {
                                w.dispose();
                            }
                        } catch (Throwable ex) {
                            // A failing window adds its class name and stack trace to the report,
                            // and the loop moves on to the next window.
                            getResources();
                            disposeExceptions.print("\n" + new MessageFormat(sResources.getString("unableToDispose")).format(new Object[]{w.getClass().getName()}) + "\n  ");
                            ex.printStackTrace(disposeExceptions);
                        } finally {
                            // Cleared in finally, so a non-null value seen elsewhere means a
                            // dispose call is in progress right now.
                            sWindowBeingDisposed = null;
                        }
                    }
                    // The text stays readable through stringWriter after the close.
                    disposeExceptions.close();

                    // Dispose any remaining native windows on the Mac
                    if (isMac && !GraphicsEnvironment.isHeadless() && !sInJUnitTest) {
                        NativeJava.disposeLingeringWindowsMac();
                    }

                    // Counted down last, so a timed-out await means the whole closing pass, not
                    // just one window, ran past the limit.
                    windowCloser.countDown();
                }
            });
        }

        if (isMac && !sInJUnitTest) {
            AWTAutoShutdown.notifyToolkitThreadFree();
        }

        // Entries are thread headers followed by one entry per stack frame, so an index into this
        // list addresses a header line.
        ArrayList<String> references = new ArrayList<>();
        boolean foundAwtShutdownThread = false;
        // Index of the AWT event-queue thread's header in references, or -1 when that thread was
        // not listed.
        int iRef = -1;
        boolean awtEventQueue = false; // AWT event queue thread present
        boolean nonAwtThread = false;
        boolean timedOutCloser = false;
        boolean windowLeft = false;
        boolean userThreadFlag = false; // set when a live thread is found that is not reported
        List<String> awtEvents = new ArrayList<String>();
        // Try up to 3 times while events are still pending on the AWT thread.
        for (int attempts = 0; attempts < 3; ++attempts) {
            userThreadFlag = false;
            // Up to five polls, each preceded by a one-second sleep.
            for (int i = 0; i < 5; ++i) {
                try {
                    Thread.sleep(SAFETY_TIMEOUT);
                } catch (Exception ignored) { }

                // Only the first poll of an attempt waits on the latch, for up to 10 - 1 = 9
                // seconds; if closing already finished the await returns true at once.
                if (i == 0) {
                    try {
                        timedOutCloser = !windowCloser.await(WINDOW_CLOSER_TIMEOUT_SEC - 1, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }

                // Reset so each poll reports only what the current thread snapshot shows.
                foundAwtShutdownThread = false;
                iRef = -1;
                awtEventQueue = false;
                references.clear();
                sEvent = null;
                nonAwtThread = false;
                windowLeft = false;
                // Just need to retrieve all alive threads
                for (final Map.Entry<Thread, StackTraceElement[]> threadEntry : Thread.getAllStackTraces().entrySet()) {
                    boolean listThread;
                    Thread thread = threadEntry.getKey();
                    final Thread.State state = thread.getState();
                    final String name = thread.getName();
                    // Skips the calling thread, daemon threads, the test runner's main thread in
                    // JUnit mode, and threads that are new or terminated.
                    if (thread != Thread.currentThread() && !thread.isDaemon() && !(sInJUnitTest && name.equals("main")) && state != Thread.State.TERMINATED && state != Thread.State.NEW) {
                        // RMI Reaper threads are interrupted and then neither listed nor counted
                        // as unreported threads.
                        if (name.equals("RMI Reaper")) {
                            // Interrupt RMI reaper threads so they don't hold up shutdown.
                            thread.interrupt();
                            continue;
                        }
                        listThread = shouldReportThread(thread, threadEntry.getValue());
                        // shouldReportThread returns false for event-queue threads, so they are
                        // listed here and flagged separately.
                        if (!listThread && name.startsWith("AWT-EventQueue")) {
                            awtEventQueue = true;
                            listThread = true;
                        }

                        if (listThread) {
                            // The header's index is kept so the AWT-Shutdown line can be amended
                            // in place after it is added.
                            int index = references.size();
                            String annotation = "\n   \"" + name + "\" prio=" + thread.getPriority() + " tid=" + thread.getId() + " state=" + thread.getState();
                            references.add(annotation);
                            if (name.contains("AWT-Shutdown")) {
                                foundAwtShutdownThread = true;
                                String shutdownState = "Can't get isReadyToShutdown!!";
                                // Outside Java 11 the private isReadyToShutdown is called by
                                // reflection; any reflection failure leaves the default text.
                                if (!PlatformInfo.isVersion_11()) {
                                    try {
                                        Method m = AWTAutoShutdown.class.getDeclaredMethod("isReadyToShutdown");
                                        m.setAccessible(true);
                                        shutdownState = ((Boolean)m.invoke(AWTAutoShutdown.getInstance())) ? "ready to shut down" : "not ready to shut down";
                                        // Appends the attempt and poll numbers, e.g. ", ready to
                                        // shut down, loop count = 0, time = 2".
                                        shutdownState += ", loop count = " + attempts + ", time = " + i;
                                    } catch (NoSuchMethodException ignored) { }
                                     catch (InvocationTargetException ignored) { }
                                     catch (IllegalAccessException ignored) { }
                                }

                                references.set(index, annotation + ", " + shutdownState);
                            } else if (name.contains("AWT-EventQueue")) {
                                // If several event-queue threads are listed, the last one seen is
                                // the one annotated later.
                                iRef = index;
                            } else {
                                // Any other listed thread counts as a non-AWT blocker, which keeps
                                // polling going and rules out the EMPTY results below.
                                nonAwtThread = true;
                            }
                            for (StackTraceElement e : threadEntry.getValue()) {
                                references.add("      " + "at " + e.toString());
                            }
                        } else {
                            // The thread is alive and qualifies but was judged not worth
                            // reporting; this only changes the result when nothing is listed.
                            userThreadFlag = true;
                        }
                    }
                }

                if (references.isEmpty()) {
                    // Returns from the whole method: EMPTY if some qualifying thread went
                    // unreported, null if there was none at all.
                    return userThreadFlag ? EMPTY : null;
                } else {
                    // Stop waiting once only AWT threads remain and a few tries have passed
                    if (!nonAwtThread && i > 2) {
                        break;
                    }
                }
            }
            // The drain check only runs when both the AWT-Shutdown and event-queue threads are
            // listed; otherwise the attempt loop ends at the break below.
            if (foundAwtShutdownThread && iRef >= 0) {
                final EventQueue eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();

                // This is tricky.  We need to know when the AWT shutdown process has drained the queue of all events.
                // Use this barrier if the event queue is empty, releasing the following Runnable
                final CyclicBarrier barrier = new CyclicBarrier(2);

                // Run the tread on the event thread. This will get added to the back of the event queue
                // which will run down to an empty queue before our Runnable runs.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // A broken barrier means the checker already timed out, so the probe does
                        // nothing.
                        if (barrier.isBroken()) {
                            return;
                        }
                        try {
                            // Peeks every 100 ms for up to 1100 ms, stopping at the first queued
                            // event; sEvent stays null if the queue stayed empty.
                            final long timeoutAbort = System.currentTimeMillis() + AWT_TIMEOUT_MS;
                            do {
                                // Go ahead and peek at for a brief period until we decide the thing to peek at is actually empty
                                sEvent = eventQueue.peekEvent();
                                if(sEvent != null) {
                                    break;
                                }
                                Thread.sleep(100);
                            } while (System.currentTimeMillis() < timeoutAbort);
                            // Meets the checking thread; if the checker has already timed out this
                            // throws BrokenBarrierException, which is ignored.
                            barrier.await();
                        } catch (BrokenBarrierException e) {
                            // NOP
                        } catch (InterruptedException e) {
                            assert false;
                        }
                    }
                });
                try {
                    // wait somewhat longer than the runnable's own peek timeout
                    barrier.await(AWT_TIMEOUT_MS * 125 / 100 /*125%*/, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    // If the probe found nothing, the queue is peeked directly, and an empty queue
                    // still leaves the marker "timeout" so the timeout counts as a pending event.
                    if(sEvent == null) {
                        sEvent = Toolkit.getDefaultToolkit().getSystemEventQueue().peekEvent();
                        if(sEvent == null) {
                            sEvent = "timeout";
                        }
                    }
                } catch (InterruptedException e) {
                    assert false;
                } catch (BrokenBarrierException e) {
                    assert false;
                }

                // A pending event while a window is mid-dispose ends the attempts and goes on to
                // the report; otherwise the event is described and another attempt starts.
                if(sEvent != null) {
                    final boolean done;
                    if(sWindowBeingDisposed != null) {
                        done = true;
                    } else {
                        awtEvents.add(getEvent(sEvent));
                        done = false;
                    }
                    if(!done) {
                        continue;
                    }
                }

                // Any dispose failures gathered on the event thread become a single entry.
                String disposeHangReason = stringWriter.toString();
                if(!disposeHangReason.isEmpty()) {
                    references.add(stringWriter.toString());
                }

                // Count how many windows and dialogs accidentally still alive.
                final Window[] windows = Window.getWindows();
                if(windows != null && windows.length > 0) {
                    getResources();
                    // Adds a count of the remaining windows, formatted from the perhapsNotDisposed
                    // resource.
                    references.add("\n" + new MessageFormat(sResources.getString("perhapsNotDisposed")).format(new Object[]{windows.length}));
                    // A dispose in progress counts as a window left, as does any remaining
                    // displayable window.
                    windowLeft = sWindowBeingDisposed != null;
                    for (Window w : windows) {
                        final String name = w instanceof Frame ? ((Frame)w).getTitle() : w.getName();
                        windowLeft |= w.isDisplayable();
                        // Each line gives the window class, its quoted title or name (or the
                        // unnamed text), a displayable marker, and for the hung window the
                        // milliseconds since its dispose started.
                        references.add("   " + w.getClass().getName() + ((name != null && !name.isEmpty()) ? " \"" + name + "\" " : (" " + sResources.getString("unnamed") + " ")) + ((w.isDisplayable()) ? sResources.getString("displayable") : "")
                                + ((w == sWindowBeingDisposed) ? (" " + new MessageFormat(sResources.getString("hungOnDispose")).format(new Object[]{System.currentTimeMillis() - sDisposeMillisStart})) : ""));
                    }
                }
                break;
            }
            break;
        }
        // Only the event-queue header is annotated: a closer timeout flag, then the recorded
        // events, and only when the last check also found an event.
        if (iRef >= 0) {
            String eventQueueEntry = references.get(iRef);
            if (timedOutCloser) {
                eventQueueEntry += ", timed out closer!";
            }
            if(sEvent != null) {
                for(String awtEvent : awtEvents) {
                    if(awtEvent != null) {
                        eventQueueEntry += "\n        Event = " + awtEvent;
                    }
                }
            } else {
                // Events seen in earlier attempts are dropped when the final check found the queue
                // empty.
                awtEvents.clear();
            }
            // An idle event-queue thread alone, with closing finished, no pending events, no other
            // blocker and no live window, is not worth reporting.
            if (!timedOutCloser && awtEvents.isEmpty() && awtEventQueue && !nonAwtThread && !windowLeft) {
                return EMPTY;
            }
            references.set(iRef, eventQueueEntry);
        } else if (foundAwtShutdownThread && !nonAwtThread && !windowLeft) {
            return EMPTY;
        }
        if (sInJUnitTest) {
            // Diagnostic text in JUnit mode names the window still being disposed, or "null".
            String window = (sWindowBeingDisposed == null) ? "null" : ((sWindowBeingDisposed instanceof Frame) ? ((Frame)sWindowBeingDisposed).getTitle() : sWindowBeingDisposed.getName());
            System.err.println("\n" + sTestName + ": awtThreadIdle=" + awtEventQueue + ", nonAwtThread=" + nonAwtThread + ", displayableWindow=" + windowLeft + ", timedOutCloser=" + timedOutCloser);
            System.err.println("   numEvents=" + awtEvents.size() + ", awtEventQueueThread=" + iRef + ", awtShutdownThreadRunning=" + foundAwtShutdownThread + ", sWindowBeingDisposed=" + window);
        }
        // Otherwise the headers, frames, dispose failures and window lines are returned as one
        // flat array.
        return references.toArray(new String[references.size()]);
    }

    private static String getEvent(Object eventObj) {
        final String msg;
        // A Timer.DoPostEvent may be on the event queue; we arrange for its timer to be stopped.
        if(eventObj instanceof AWTEvent) {
            final AWTEvent event = (AWTEvent)eventObj;
            String eventMsg = event.paramString();
            Object source = event.getSource();
            // Before Java 9, stop the timer behind an InvocationEvent running a Timer.DoPostEvent
            if(!PlatformInfo.isVersion9AndAbove() && event instanceof InvocationEvent) {
                try {
                    Field runField = InvocationEvent.class.getDeclaredField("runnable");
                    runField.setAccessible(true);
                    Class timerClass = Class.forName("javax.swing.Timer$DoPostEvent");
                    Object runnable = runField.get(event);
                    // Only a runnable of Timer's DoPostEvent class has its timer stopped and its
                    // first ActionListener's class added; a timer with no listeners throws and
                    // falls into the "unknown" branch.
                    if(timerClass.isInstance(runnable)) {
                        Method mthd = timerClass.getDeclaredMethod("getTimer");
                        mthd.setAccessible(true);
                        Timer timer = (Timer)mthd.invoke(runnable);
                        timer.stop();
                        // after stopping, let's get information from it
                        ActionListener[] listeners = timer.getActionListeners();
                        eventMsg = eventMsg + "\n            ActionListener = "
                                + listeners[0].getClass().getName();
                    }
                } catch(Throwable t) {
                    // had a problem, leave msg as just an event string
                    eventMsg = eventMsg + "; unknown " + event.getClass().getName();
                }
            } else {
                eventMsg = eventObj.toString() + "\n       (" + eventMsg + ")";
            }

            msg = eventMsg;
        } else {
            // Non-AWT objects, such as the "timeout" marker, are described by toString, or by
            // their class name when that is empty.
            msg = eventObj.toString();
            if (msg.isEmpty()) {
                return eventObj.getClass().getName();
            }
        }
        return msg;
    }

    private static void notifyShutdownProblem(final String msg,
                                              final @Nullable String[] userThreadTraces) {
        // Does nothing without the desktop; otherwise it blocks until the dialog code on the event
        // thread has finished, and any failure is ignored.
        if (Support.useDesktop()) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        // With traces each line is indented four spaces; with null traces the
                        // single message is shown instead, and the header resource key changes to
                        // match.
                        String[] msgs = new String[userThreadTraces != null ? userThreadTraces.length : 1];
                        if (userThreadTraces != null) {
                            int i = 0;
                            for (String traceLine : userThreadTraces) {
                                msgs[i++] = "    " + traceLine;
                            }
                        } else {
                            msgs[0] = msg;
                        }
                        getResources();
                        displayExitProblemDialog(new Object[]{
                                (userThreadTraces != null) ? sResources.getString("couldNotShutDownThreadsRunning") : sResources.getString("cantExitFromNativeMethod"),
                                msgs,
                                sResources.getString("matlabWillForceExit")});
                    }
                });
            } catch (Exception ignored) {
            }
        }
    }

    private static void displayExitProblemDialog(final Object[] msgs) {
        getResources();
        final JDialog dlg = new MJOptionPane(msgs, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null, null, null).createDialog(null, sResources.getString("matlabShutdownProblem"));

        // One-shot 30-second timer that hides and disposes the dialog if it is still showing; it
        // is stopped once setVisible returns.
        Timer t = new Timer(30000, new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                dlg.setVisible(false);
                dlg.dispose();
            }
        });
        t.setRepeats(false);
        t.start();
        dlg.setVisible(true);
        t.stop();
    }

    /**
     * Sleeps for 2.2 seconds.
     */
    private static class ShutdownEventTester implements Runnable {
        @Override
        public void run() {
            try {
                // 2200 ms is longer than both the 1100 ms peek loop and the 1375 ms barrier wait.
                Thread.sleep(2200);
            } catch (InterruptedException ignored) {
            }
        }
    }

    // Load the resource bundle.
    private static void getResources() {
        sResources = ResourceBundle.getBundle("com.mathworks.jmi.resources.RES_JMI");
    }

    @SuppressWarnings({ "StaticVariableMayNotBeInitialized", "StaticVariableUsedBeforeInitialization" })
    public static String[] testPrepareForShutdown(final String name, boolean noWindows) {
        // JUnit mode is switched on and never switched off, so later calls also skip the main
        // thread and the Mac-only native steps.
        sInJUnitTest = true;
        sNoWindows = noWindows;
        // Clears the state shared with the event thread; sCount is left as is.
        sEvent = null;
        sWindowBeingDisposed = null;
        sTestName = name;
        return prepareForShutdown();
    }

    /**
     * @return whether the thread should be listed as one that keeps MATLAB from shutting down
     */
    private static boolean shouldReportThread(Thread t, StackTraceElement[] e) {
        String name = t.getName();
        // Event-queue threads are never reported here; prepareForShutdown handles them itself.
        if (name.startsWith("AWT-EventQueue")) {
            return false;
        }
        // On 32-bit Windows, an XPCOMThread with an empty stack is ignored.
        if (PlatformInfo.isWindows() && !PlatformInfo.is64Bit() && name.equals("XPCOMThread") && e.length == 0) {
            return false;
        }
        // Matches pool worker threads named like "pool-2-thread-1" that have more than three
        // frames and whose second-to-last frame is ThreadPoolExecutor$Worker; "pool-x-thread-1"
        // does not match.
        if (name.startsWith("AWT-EventQueue") || (e.length > 3 && e[e.length - 2].getClassName().equals("java.util.concurrent.ThreadPoolExecutor$Worker") && Pattern.matches("\\Apool-\\d+-thread-\\d+\\z", name))) {
            // If only referencing lock support, flag it.
            if (e.length > 1 && e[1].getClassName().equals("java.util.concurrent.locks.LockSupport")) {
                for (StackTraceElement ee : e) {
                    if (ee.getClassName().startsWith("com.") && !ee.getClassName().startsWith("com.mathworks.jmi.util.unittest")) {
                        return true;
                    }
                }
                return false;
            } else {
                return true;
            }
        }
        // Generically named threads ("Thread-" prefix) with no stack frames are ignored; every
        // other thread is reported.
        if (name.startsWith("Thread-") && e.length == 0) {
            return false;
        }
        return true;
    }
}
