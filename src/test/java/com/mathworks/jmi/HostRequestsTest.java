package com.mathworks.jmi;

import com.mathworks.jmi.mdt.MatlabCallable;
import com.mathworks.jmi.mdt.MatlabEventQueue;
import com.mathworks.services.message.MWMessage;
import com.mathworks.util.MatlabThreadException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Jobs 1-4: requests to the host, built here and ended at the absent host library. Evals are
 * echoed to the log (System.out), which each test captures.
 */
public class HostRequestsTest {

    /**
     * Echoed evals land here; log() reads them back.
     */
    private final ByteArrayOutputStream fLog = new ByteArrayOutputStream();
    private final List<Object> fReplies = new ArrayList<Object>();
    /**
     * Every reply, whatever its status, is recorded, so an empty list shows that nothing answered.
     */
    private final CompletionObserver fObserver = (status, result) -> fReplies.add(result);
    private PrintStream fOut;

    @Before
    public void echoToLog() {
        // The real stream is kept so restore() can put it back after each test.
        fOut = System.out;
        System.setOut(new PrintStream(fLog, true));
        Matlab.setEchoEval(true);
    }

    @After
    public void restore() {
        // Undone in the reverse order of echoToLog.
        Matlab.setEchoEval(false);
        System.setOut(fOut);
    }

    private String log() {
        // Windows line ends are normalised so the expected logs can use "\n" alone.
        return fLog.toString().replace("\r\n", "\n");
    }

    /** A post to the absent host is swallowed, or refused when assertions are enabled. */
    private static void toMissingHost(Runnable request) {
        try {
            request.run();
        } catch (AssertionError e) {
            // Only a refusal ending in "not available" is accepted; any other AssertionError fails
            // the test.
            assertTrue(e.getMessage().endsWith("not available"));
        }
    }

    /** An immediate request needs the host thread and its library: it fails, nothing answers it. */
    private static void failsWithoutHost(Callable<?> request) throws Exception {
        try {
            request.call();
            // Reached only if the call returned normally, which needs a host to answer.
            fail("answered without a host");
        } catch (UnsatisfiedLinkError | AssertionError expected) {
        }
    }

    // Job 1: asynchronous evals and fevals are echoed as built; with no host no reply comes.
    @Test
    public void asyncRequestsAreEchoedAndGetNoReply() {
        final Matlab matlab = new Matlab();
        toMissingHost(() -> matlab.eval("disp(1)", fObserver));
        toMissingHost(() -> matlab.feval("max", new Object[] {1, "b"}, 0, fObserver));
        toMissingHost(() -> matlab.evalConsoleOutput("x = 3", (MatlabListener) fReplies::add));
        toMissingHost(() -> matlab.fevalNoOutput("clc", null));
        toMissingHost(() -> Matlab.whenAtPrompt(() -> fReplies.add("prompt")));
        final MWMessage settings = new MWMessage(Matlab.EVAL);
        settings.put(Matlab.FLAGS_STR, Matlab.NO_BREAKPOINT);
        toMissingHost(() -> matlab.evalStreamOutput("y", fObserver, settings));
        // The stream-output bit is ORed into the caller's own message, and the NO_BREAKPOINT flag
        // already there is kept.
        assertEquals(Matlab.STREAM_OUTPUT | Matlab.NO_BREAKPOINT, settings.get(Matlab.FLAGS_STR));
        // Echoed in call order, with feval arguments joined by ", " and strings unquoted.
        // whenAtPrompt echoes nothing, and an argument-less feval shows no parentheses.
        assertEquals("eval: disp(1)\nfeval: max(1, b)\neval: x = 3\nfeval: clc\neval: y\n", log());
        assertTrue(fReplies.isEmpty());
    }

    // Job 2: a blocking eval gets no result; the immediate family fails, the licence check too.
    @Test
    public void blockingRequestsEndWithoutHost() throws Exception {
        final Matlab matlab = new Matlab();
        // With assertions off, both calls return null. With assertions on, the first one throws
        // and the second never runs.
        try {
            assertNull(matlab.eval("1+1"));
            assertNull(matlab.feval("max", new Object[] {1, 2}));
        } catch (AssertionError e) {
            assertTrue(e.getMessage().endsWith("not available"));
        }
        failsWithoutHost(() -> Matlab.mtEval("a = 1", 1));
        failsWithoutHost(() -> Matlab.mtGet(1.0, "Color"));
        failsWithoutHost(() -> MatlabMCR.mtFeval("which", new Object[] {"plot"}, 1));
        failsWithoutHost(() -> Matlab.mtSendLicenseCheck(new Object[0]));
        // Only mtEval (sent as an feval of eval) and mtFeval echo; mtGet and the licence check add
        // no line. The log is passed as the failure message.
        assertTrue(log(), log().endsWith("mtFeval: eval(a = 1)\nmtFeval: which(plot)\n"));
    }

    // Job 3: Java work for the host thread cannot be handed over without the host.
    @Test
    public void hostThreadWorkIsRefused() {
        final Runnable work = () -> fReplies.add("ran");
        try {
            Matlab.whenMatlabIdle(work);
            fail();
        } catch (UnsatisfiedLinkError expected) {
        }
        try {
            Matlab.whenMatlabReady(work);
            fail();
        } catch (UnsatisfiedLinkError expected) {
        }
        // With no host, invoke returns null without running call() or callOnEdt(); the final
        // isEmpty check shows neither ran.
        assertNull(MatlabEventQueue.invoke(new MatlabCallable<Object>() {
            public Object call() { return fReplies.add("called"); }
            public void callOnEdt(Object result, boolean completedNormally) { fReplies.add(result); }
        }));
        assertFalse(NativeMatlab.nativeIsMatlabThread());
        assertFalse(NativeMatlab.processPendingEvents());
        try {
            NativeMatlab.processSynchronousSystemEvents();
            fail();
        } catch (MatlabThreadException expected) {
        }
        assertTrue(fReplies.isEmpty());
    }

    // Job 4: interests and session controls are posted; nothing answers them here.
    @Test
    public void sessionControlsGetNoReply() {
        final Matlab matlab = new Matlab();
        // The setter returns the previous level: 0 here, then 1 back at the end. Resetting to 0
        // leaves the default for other tests.
        assertEquals(0, matlab.setThreadSafetyCheckLevel(1));
        toMissingHost(() -> matlab.registerInterest(Matlab.PATH_FAMILY, Matlab.PATH_CHANGE, fObserver));
        toMissingHost(matlab::unregisterAll);
        toMissingHost(matlab::interrupt);
        toMissingHost(() -> matlab.setWindowSize(80, 24));
        assertEquals(1, matlab.setThreadSafetyCheckLevel(0));
        assertTrue(fReplies.isEmpty());
    }
}
