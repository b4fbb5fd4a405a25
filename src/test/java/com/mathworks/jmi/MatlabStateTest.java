package com.mathworks.jmi;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Jobs 5-7: status words, the runtime state with no host, and quit coordination.
 */
public class MatlabStateTest {

    // Job 5: one status word carries the graphics bits, execution status, prompt and code block.
    @Test
    public void statusWordDecodes() {
        // Each of the four getters reads its own field of this one word.
        final int word = 0x13020201;
        assertEquals(Matlab.HG_FIGURE_CREATED | Matlab.HG_RENDERING, Matlab.getHGStatus(word));
        assertEquals(Matlab.RUNTIME_ERROR, Matlab.getExecutionStatus(word));
        assertEquals(Matlab.INPUT_PROMPT, Matlab.getInputRequester(word));
        assertEquals(Matlab.INCOMPLETE_CODE_BLOCK, Matlab.getCodeBlockStatus(word));
        assertEquals(Matlab.NO_PROMPT, Matlab.getInputRequester(0xFF00));
        assertEquals(Matlab.EXECUTION_SUCCESS, Matlab.getExecutionStatus(0xff00ffff));
    }

    // Job 6: without a host the set-once state keeps its defaults and Java features count as usable.
    @Test
    public void runtimeStateWithoutHost() throws Exception {
        assertFalse(Matlab.isMatlabAvailable());
        assertEquals("", Matlab.matlabRoot());
        assertTrue(Matlab.isCommercialMode());
        assertFalse(Matlab.isStudentVersion() || Matlab.isStandaloneMode() || Matlab.isDMLWorkerMode());
        // With no host, the default maximum name length is 63.
        assertEquals(63, Matlab.getNameLengthMax());
        assertTrue(Matlab.useJava("swing"));
        assertEquals("<unknown>", NativeMatlab.GetMatlabVersion());
        assertEquals(2.5, Matlab.getAsNumber(Arrays.asList("a", 2.5), 1));
        // Index 0 holds a String, not a number, so the result is null.
        assertNull(Matlab.getAsNumber(Arrays.asList("a", 2.5), 0));
        // A non-list object is read by property name; Point's x is 7.
        assertEquals(7, Matlab.getAsNumber(new java.awt.Point(7, 1), "x"));
    }

    // Job 7: exit predicates veto (AND, stop at the first refusal or exception) or all run; quitting
    // reaches quit listeners and MatlabListeners.
    @Test
    public void quitCoordination() throws Exception {
        final AtomicBoolean allow = new AtomicBoolean(true);
        final AtomicBoolean explode = new AtomicBoolean(false);
        final List<String> calls = new ArrayList<String>();
        Matlab.registerExitPredicate(() -> { calls.add("first"); return allow.get(); });
        Matlab.registerExitPredicate(() -> { calls.add("second"); if (explode.get()) throw new IllegalStateException(); return true; });
        assertTrue(Matlab.isOkToExit());
        allow.set(false);
        assertFalse(Matlab.isOkToExit());
        allow.set(true);
        explode.set(true);
        assertFalse(Matlab.isOkToExit());
        // The second call stops at the first refusal. The third passes the first predicate, then
        // stops when the second throws, giving false.
        assertEquals(Arrays.asList("first", "second", "first", "first", "second"), calls);

        calls.clear();
        Matlab.registerExitStartPredicate(() -> { calls.add("start1"); return false; });
        Matlab.registerExitStartPredicate(() -> { calls.add("start2"); return true; });
        Matlab.registerExitCanceledPredicate(() -> { calls.add("canceled"); throw new IllegalStateException(); });
        // Start predicates all run even after one refuses; the result is false if any refused.
        assertFalse(Matlab.shouldExitStart());
        // A canceled predicate's exception does not reach the caller.
        Matlab.exitCanceled();
        assertEquals(Arrays.asList("start1", "start2", "canceled"), calls);

        calls.clear();
        final MatlabListener listener = event -> calls.add("event " + event.getEventType());
        Matlab.registerQuitListener(() -> calls.add("quit"));
        Matlab.addListener(listener);
        // The host calls this as it quits.
        final Method quitting = Matlab.class.getDeclaredMethod("matlabQuitting");
        quitting.setAccessible(true);
        quitting.invoke(null);
        Matlab.removeListener(listener);
        // The listener is already removed, so this event is not recorded. "event 1" came from
        // matlabQuitting, after the quit listener.
        Matlab.fireEvent(new MatlabEvent(1));
        assertEquals(Arrays.asList("quit", "event 1"), calls);
    }
}
