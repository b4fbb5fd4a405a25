// Stand-in for the host application's com.mathworks.util package: holds the hooks the embedding
// code installs, and answers isMatlabThread through the installed hook.
package com.mathworks.util;

public class FactoryUtils {
    private static volatile FactoryUtilAdapter sDirectorySeed;
    private static volatile FactoryUtilAdapter sProcessPendingEvents;
    private static volatile FactoryUtilAdapter sProcessExposeEvents;
    private static volatile FactoryUtilAdapter sProcessSynchronousSystemEvents;
    private static volatile FactoryUtilAdapter sIsMatlabThread;
    private static volatile FactoryUtilAdapter sInvokeAndWait;

    public static void setDirectorySeed(final FactoryUtilAdapter adapter) {
        sDirectorySeed = adapter;
    }

    public static void setProcessPendingEvents(final FactoryUtilAdapter adapter) {
        sProcessPendingEvents = adapter;
    }

    public static void setProcessExposeEvents(final FactoryUtilAdapter adapter) {
        sProcessExposeEvents = adapter;
    }

    public static void setProcessSynchronousSystemEvents(final FactoryUtilAdapter adapter) {
        sProcessSynchronousSystemEvents = adapter;
    }

    public static void setIsMatlabThread(final FactoryUtilAdapter adapter) {
        sIsMatlabThread = adapter;
    }

    public static void setInvokeAndWait(final FactoryUtilAdapter adapter) {
        sInvokeAndWait = adapter;
    }

    /** False until a hook is installed with setIsMatlabThread. */
    public static boolean isMatlabThread() {
        final FactoryUtilAdapter adapter = sIsMatlabThread;
        return adapter != null && adapter.callBooleanMethod(null);
    }
}
