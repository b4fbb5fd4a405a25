package com.mathworks.jmi.tabcompletion;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Job 12: a completion request is handed to the host thread when idle; with no host that hand-over
 * fails and the future reports it.
 */
public class TabCompletionImplTest {

    @Test
    public void completionRequestEndsAtMissingHost() throws Exception {
        final TabCompletion completion = new TabCompletionImpl();
        try {
            // The missing native library surfaces as UnsatisfiedLinkError inside the future; the
            // timeout makes a hang fail instead of blocking.
            completion.getCompletions("plo").get(10, TimeUnit.SECONDS);
            fail("completed without a host");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof UnsatisfiedLinkError);
        }
    }
}
