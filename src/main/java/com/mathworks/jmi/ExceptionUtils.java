/*
 * Decides whether a throwable should be suppressed. ThreadDeath always is; on Windows, an
 * ArrayIndexOutOfBoundsException whose top stack frame is the AWT default-screen-device lookup is
 * also suppressed. Everything else returns false.
 */
package com.mathworks.jmi;

import com.mathworks.util.PlatformInfo;

public class ExceptionUtils {
    
    public static boolean shouldFilterException(Throwable throwable) {
        // Filter out ThreadDeath
        if(throwable instanceof ThreadDeath) {
            return true;
        }else if (PlatformInfo.isWindows()) {
            
            // Filter out the ArrayIndexOutOfBoundsException thrown from
            // sun.awt.Win32GraphicsEnvironment.getDefaultScreenDevice
             
            StackTraceElement[] elementArr = throwable.getStackTrace();
            
            // Only the topmost frame is checked, and an empty stack trace fails the length guard.
            if( (throwable instanceof ArrayIndexOutOfBoundsException) &&
                (elementArr.length >= 1) &&
                (elementArr[0].toString().contains("sun.awt.Win32GraphicsEnvironment.getDefaultScreenDevice"))) {
                
                return true;
            }
        }
        
        return false;
    
    }

}
