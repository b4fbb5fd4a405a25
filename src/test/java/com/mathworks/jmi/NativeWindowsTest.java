package com.mathworks.jmi;

import com.mathworks.util.PlatformInfo;

import org.junit.Assume;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Job 14: the native window helpers off Windows answer without native code.
 */
public class NativeWindowsTest {

    @Test
    public void nonWindowsAnswers() {
        // Off Windows, fixed answers are returned whatever handle is passed.
        Assume.assumeFalse(PlatformInfo.isWindows());
        assertEquals(0L, NativeWindows.createWindow());
        assertEquals(1, NativeWindows.destroyWindow(42L));
        assertFalse(NativeWindows.windows7Initialize(42L));
    }
}
