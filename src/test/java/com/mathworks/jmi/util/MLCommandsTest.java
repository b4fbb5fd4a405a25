package com.mathworks.jmi.util;

import com.mathworks.jmi.Matlab;
import com.mathworks.util.Result;
import com.mathworks.util.TimeInterval;

import java.lang.reflect.Field;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Job 11: which and isa with no host, and with blank arguments (answered here, once the host is
 * marked available).
 */
public class MLCommandsTest {

    @Test
    public void noHostAndBlankAnswers() throws Exception {
        // With no host, both calls give a result that is not ok instead of throwing.
        assertFalse(MLCommands.which("plot", TimeInterval.THREE_SEC).isOk());
        assertFalse(MLCommands.isa(1.0, "double").isOk());

        // The host sets this flag as it starts; blank arguments are then answered without it.
        final Field available = Matlab.class.getDeclaredField("sMatlabAvailable");
        available.setAccessible(true);
        // The flag is static, so the finally clears it for later tests in the same VM.
        available.set(null, true);
        try {
            final Result<String> which = MLCommands.which(" ", null);
            assertTrue(which.isOk());
            assertEquals("", which.get());
            final Result<Boolean> isa = MLCommands.isa(1.0, "");
            assertTrue(isa.isOk());
            assertFalse(isa.get());
        } finally {
            available.set(null, false);
        }
    }
}
