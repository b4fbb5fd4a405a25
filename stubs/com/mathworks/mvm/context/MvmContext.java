// Stand-in for the host application's com.mathworks.mvm.context package: which MVM the current
// thread works for. No host runs here, so a thread has one only while code runs inside
// callWithContext or runWithContext.
package com.mathworks.mvm.context;

import com.mathworks.mvm.MVM;

import java.util.concurrent.Callable;

public class MvmContext {
    private static final ThreadLocal<MVM> sCurrent = new ThreadLocal<MVM>();

    /** The MVM bound to the current thread, or null when none is. */
    public static MVM get() {
        return sCurrent.get();
    }

    /** Runs the callable with mvm bound to this thread, then restores the previous binding. */
    public static <T> T callWithContext(MVM mvm, Callable<T> callable) throws Exception {
        MVM previous = sCurrent.get();
        sCurrent.set(mvm);
        try {
            return callable.call();
        } finally {
            sCurrent.set(previous);
        }
    }

    public static void runWithContext(MVM mvm, Runnable runnable) {
        MVM previous = sCurrent.get();
        sCurrent.set(mvm);
        try {
            runnable.run();
        } finally {
            sCurrent.set(previous);
        }
    }
}
