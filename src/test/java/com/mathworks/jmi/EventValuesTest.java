/*
 * Checks that idle/busy status events and suggestion events behave as values. The copy
 * constructors keep every field, and equals compares field by field and rejects null and objects
 * of other types.
 */
package com.mathworks.jmi;

import com.mathworks.jmi.correction.SuggestionEvent;
import com.mathworks.jmi.idlebusy.MatlabIdleBusyStatusEvent;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Job 13: idle/busy and suggestion events as values.
 */
public class EventValuesTest {

    @Test
    public void eventsCompareByValueAndCopy() {
        final MatlabIdleBusyStatusEvent busy = new MatlabIdleBusyStatusEvent(true);
        assertTrue(new MatlabIdleBusyStatusEvent(busy).isMatlabBusy());
        assertEquals(busy, new MatlabIdleBusyStatusEvent(busy));
        assertNotEquals(busy, new MatlabIdleBusyStatusEvent(false));
        assertFalse(busy.equals((MatlabIdleBusyStatusEvent) null));

        final SuggestionEvent suggestion = new SuggestionEvent("plot(x)", true);
        final SuggestionEvent copy = new SuggestionEvent(suggestion);
        assertEquals("plot(x)", copy.getSuggestion());
        assertTrue(copy.isSuppressCommandLineOutputEnabled());
        assertEquals(suggestion, copy);
        // The one-argument constructor leaves output suppression off. The same text with
        // suppression on is therefore not equal, so the flag takes part in equality.
        assertNotEquals(suggestion, new SuggestionEvent("plot(x)"));
        assertNotEquals(suggestion, new SuggestionEvent("plot(y)", true));
        // A plain string with the same text is not equal to the event.
        assertFalse(suggestion.equals((Object) "plot(x)"));
    }
}
