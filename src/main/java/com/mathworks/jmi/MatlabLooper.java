package com.mathworks.jmi;

import com.mathworks.services.message.MWMessage;

/**
 * Hands messages and runnables to the host's looper through NativeMatlab, for the MCR it was
 * created in. When the host library is missing, jobs end the way NativeMatlab ends them.
 */
public class MatlabLooper extends NativeMatlab
{
    /**
     * Serves the static forms below.
     */
    private static final MatlabLooper sLooper = new MatlabLooper();

    MatlabLooper()
    {
        // By default the MCR id may be asked of the host.
        this(true);
    }

    MatlabLooper(boolean bAllowRetrieveMCRID)
    {
        super(bAllowRetrieveMCRID);
    }

    /**
     * Posts the message and returns once the host has handled it. A message without a client is
     * answered in the message itself (STATUS_STR, RESULT_STR); otherwise the client, stored under
     * CLIENT_STR, gets the reply, and for a registered interest every later event until the
     * interest is unregistered. With no host library the post does nothing, so no reply comes.
     */
    void postMatlabMessage(MWMessage message, CompletionObserver client)
    {
        if (client != null) {
            // Stored before posting so the looper finds the client when the reply comes.
            message.put(Matlab.CLIENT_STR, client);
        }
        // The cast picks the inherited Object form. Without it the call resolves to the static
        // MWMessage overload below, which calls back here and recurses.
        postMatlabMessage((Object) message);
    }

    /**
     * Sends the message at once on the host thread and returns its answer.
     */
    static Object sendMatlabMessage(MWMessage message) throws Exception
    {
        // The cast picks the inherited Object form rather than this static method.
        return sLooper.sendMatlabMessage((Object) message);
    }

    /**
     * Posts a message without a client: it returns once the host has answered in the message.
     */
    public static void postMatlabMessage(MWMessage message)
    {
        // Uses the shared looper, not the one belonging to any MatlabMCR.
        sLooper.postMatlabMessage(message, null);
    }
}
