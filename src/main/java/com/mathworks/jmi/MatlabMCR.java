package com.mathworks.jmi;

import com.mathworks.services.message.MWMessage;
import com.mathworks.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * The front end a Matlab object talks through: builds the request messages, echoes evals through
 * Matlab.debugEcho and hands the messages to its MatlabLooper. Replies go to the CompletionObserver
 * or MatlabListener given with a request; blocking requests read the reply from the message.
 */
public class MatlabMCR
{
    /**
     * Each MatlabMCR has its own looper, built with the MCR id setting it was given.
     */
    private final MatlabLooper fLooper;

    /**
     * Handles of the interests this object registered, for unregisterAll.
     */
    private final List<Object> fInterests = new ArrayList<Object>();

    /**
     * Volatile so a level set on one thread is seen by blocking requests made on another.
     */
    private volatile int fThreadSafetyCheckLevel = 0;

    public MatlabMCR()
    {
        this(true);
    }

    MatlabMCR(boolean bAllowRetrieveMCRID)
    {
        fLooper = new MatlabLooper(bAllowRetrieveMCRID);
    }

    /**
     * A level above 0 warns of blocking requests made on the event dispatch thread.
     *
     * @return the previous level
     */
    public int setThreadSafetyCheckLevel(int pLevel)
    {
        int previous = fThreadSafetyCheckLevel;
        fThreadSafetyCheckLevel = pLevel;
        return previous;
    }

    // Evals

    public void evalConsoleOutput(String pExpression)
    {
        // With no observer the reply is written into the message, which nothing here reads.
        post(evalMessage(pExpression, Matlab.CONSOLE_OUTPUT), null);
    }

    public void evalConsoleOutput(String pExpression, CompletionObserver pObserver)
    {
        post(evalMessage(pExpression, Matlab.CONSOLE_OUTPUT), pObserver);
    }

    public void evalConsoleOutput(String pExpression, MatlabListener pListener)
    {
        post(evalMessage(pExpression, Matlab.CONSOLE_OUTPUT), toObserver(pListener));
    }

    public void evalConsoleOutput(String pExpression, CompletionObserver pObserver, int pFlags)
    {
        // Flags are ORed onto the output mode, so they can add bits but never clear
        // CONSOLE_OUTPUT.
        post(evalMessage(pExpression, Matlab.CONSOLE_OUTPUT | pFlags), pObserver);
    }

    public void evalNoOutput(String pExpression)
    {
        post(evalMessage(pExpression, Matlab.NO_OUTPUT), null);
    }

    public void evalNoOutput(String pExpression, CompletionObserver pObserver)
    {
        post(evalMessage(pExpression, Matlab.NO_OUTPUT), pObserver);
    }

    public void evalNoOutput(String pExpression, int pFlags)
    {
        post(evalMessage(pExpression, Matlab.NO_OUTPUT | pFlags), null);
    }

    public void evalStreamOutput(String pExpression, CompletionObserver pObserver)
    {
        post(evalMessage(pExpression, Matlab.STREAM_OUTPUT), pObserver);
    }

    public void evalStreamOutput(String pExpression, CompletionObserver pObserver, int pFlags)
    {
        post(evalMessage(pExpression, Matlab.STREAM_OUTPUT | pFlags), pObserver);
    }

    /**
     * pMessage carries further settings and is itself sent as the eval request.
     */
    public void evalStreamOutput(String pExpression, CompletionObserver pObserver, MWMessage pMessage)
    {
        // The caller's message is changed in place: the expression replaces any earlier one.
        pMessage.put(Matlab.STRING_STR, pExpression);
        Object flags = pMessage.get(Matlab.FLAGS_STR);
        // STREAM_OUTPUT is ORed into any flags already present, so existing bits survive. A
        // FLAGS_STR value that is not an Integer throws ClassCastException.
        pMessage.put(Matlab.FLAGS_STR, flags == null ? Matlab.STREAM_OUTPUT : Matlab.STREAM_OUTPUT | (Integer) flags);
        post(pMessage, pObserver);
    }

    /**
     * Passes one key to the host, as if typed.
     */
    public void eval(char c)
    {
        // A key press is a POST_KEY message, not an eval.
        MWMessage msg = new MWMessage(Matlab.POST_KEY);
        msg.put(Matlab.STRING_STR, String.valueOf(c));
        post(msg, null);
    }

    /**
     * Output is captured: the observer receives it as the result.
     */
    public void eval(String pExpression, CompletionObserver pObserver)
    {
        post(evalMessage(pExpression, Matlab.CAPTURE_OUTPUT), pObserver);
    }

    public void eval(String pExpression, MatlabListener pListener)
    {
        post(evalMessage(pExpression, Matlab.CAPTURE_OUTPUT), toObserver(pListener));
    }

    public void eval(String pExpression, CompletionObserver pObserver, int pFlags)
    {
        post(evalMessage(pExpression, Matlab.CAPTURE_OUTPUT | pFlags), pObserver);
    }

    public void eval(String pExpression, MatlabListener pListener, int pFlags)
    {
        post(evalMessage(pExpression, Matlab.CAPTURE_OUTPUT | pFlags), toObserver(pListener));
    }

    // Fevals

    public void fevalNoOutput(String pName, Object[] pArguments)
    {
        // nlhs is 0 where output goes to the console or nowhere, and 1 where the function's value
        // is captured.
        post(fevalMessage(pName, pArguments, 0, Matlab.NO_OUTPUT), null);
    }

    /**
     * The observer receives the function's value.
     */
    public void feval(String pName, Object[] pArguments, CompletionObserver pObserver)
    {
        post(fevalMessage(pName, pArguments, 1, Matlab.CAPTURE_OUTPUT), pObserver);
    }

    public void feval(String pName, Object[] pArguments, int pFlags, CompletionObserver pObserver)
    {
        post(fevalMessage(pName, pArguments, 1, Matlab.CAPTURE_OUTPUT | pFlags), pObserver);
    }

    public void feval(String pName, Object[] pArguments, int pFlags, MatlabListener pListener)
    {
        post(fevalMessage(pName, pArguments, 1, Matlab.CAPTURE_OUTPUT | pFlags), toObserver(pListener));
    }

    public void fevalConsoleOutput(String pName, Object[] pArguments, int pFlags, CompletionObserver pObserver)
    {
        post(fevalMessage(pName, pArguments, 0, Matlab.CONSOLE_OUTPUT | pFlags), pObserver);
    }

    public void fevalConsoleOutput(String pName, Object[] pArguments, int pFlags, MatlabListener pListener)
    {
        post(fevalMessage(pName, pArguments, 0, Matlab.CONSOLE_OUTPUT | pFlags), toObserver(pListener));
    }

    public void fevalConsoleOutput(String pName, Object[] pArguments)
    {
        post(fevalMessage(pName, pArguments, 0, Matlab.CONSOLE_OUTPUT), null);
    }

    // Blocking requests

    /**
     * @return the captured output, or null if no host answered
     */
    public String eval(String pExpression) throws InterruptedException, MatlabException
    {
        // Casting a null reply is fine, so no host gives null rather than an error.
        return (String) postAndWait(evalMessage(pExpression, Matlab.CAPTURE_OUTPUT));
    }

    public Object feval(String pName, Object[] pArguments) throws InterruptedException, MatlabException
    {
        // No extra flags.
        return feval(pName, pArguments, 0);
    }

    /**
     * @return the function's value, or null if no host answered
     */
    public Object feval(String pName, Object[] pArguments, int pFlags) throws InterruptedException, MatlabException
    {
        return postAndWait(fevalMessage(pName, pArguments, 1, Matlab.CAPTURE_OUTPUT | pFlags));
    }

    public static Object mtFeval(String pFcnStr, Object[] pArgs, int pNlhs) throws Exception
    {
        return Matlab.mtFeval(pFcnStr, pArgs, pNlhs);
    }

    // Events and session

    /**
     * The observer receives each event as an MWMessage holding "eventid" and "string".
     *
     * @return the handle for unregisterInterest
     */
    public Object registerInterest(int pFamilyID, int pEventID, CompletionObserver pObserver)
    {
        MWMessage msg = new MWMessage(Matlab.REGISTER_INTEREST);
        // The family and event ids are autoboxed into the message.
        msg.put(Matlab.FAMILYID_STR, pFamilyID);
        msg.put(Matlab.EVENTID_STR, pEventID);
        synchronized (fInterests) {
            // Listed before posting, so the handle is already known to unregisterAll by the time
            // any event can reach the observer.
            fInterests.add(msg);
        }
        post(msg, pObserver);
        // The request message itself serves as the handle.
        return msg;
    }

    public void unregisterInterest(Object pHandle)
    {
        synchronized (fInterests) {
            // An unknown handle is still sent to the host; removing it here then changes nothing.
            fInterests.remove(pHandle);
        }
        MWMessage msg = new MWMessage(Matlab.UNREGISTER_INTEREST);
        msg.put(Matlab.HANDLE_STR, pHandle);
        post(msg, null);
    }

    public void unregisterAll()
    {
        List<Object> handles;
        synchronized (fInterests) {
            // A copy is iterated because unregisterInterest removes from fInterests. Iterating the
            // list itself would throw ConcurrentModificationException, and the lock is not held
            // during the posts.
            handles = new ArrayList<Object>(fInterests);
        }
        for (Object handle : handles) {
            unregisterInterest(handle);
        }
    }

    public void interrupt()
    {
        post(new MWMessage(Matlab.INTERRUPT), null);
    }

    public void setWindowSize(int x, int y)
    {
        MWMessage msg = new MWMessage(Matlab.SET_WINDOW_SIZE);
        msg.put(Matlab.ARGUMENTS_STR, new Object[] {x, y});
        post(msg, null);
    }

    /**
     * An idle runnable waits for the prompt and so runs in step with the user's own commands:
     * the native side calls that user synchronous. A ready runnable may also run while code is
     * executing.
     */
    public void whenMatlabIdle(Runnable pRunnable)
    {
        // true requests the idle queue, false the ready queue.
        fLooper.postMatlabRunnable(pRunnable, true);
    }

    public void whenMatlabReady(Runnable pRunnable)
    {
        fLooper.postMatlabRunnable(pRunnable, false);
    }

    // Tab completion

    /**
     * @return the largest number of completions one mtFindAllTabCompletions call returns
     */
    public int maxTabCompletions()
    {
        MWMessage msg = new MWMessage(Matlab.MAX_TAB_COMPLETIONS);
        post(msg, null);
        // Reads the answer the host wrote into the message. With no host nothing is written, and
        // unboxing the null throws NullPointerException.
        return (Integer) msg.get(Matlab.RESULT_STR);
    }

    /**
     * @return the next batch of completions of text at the caret, beginning with match number start
     */
    public String[] mtFindAllTabCompletions(String text, int caret, int start) throws Exception
    {
        MWMessage msg = new MWMessage(Matlab.SEND);
        msg.put(Matlab.CMD_STR, Matlab.MT_FIND_ALL_TAB_COMPLETIONS);
        msg.put(Matlab.STRING_STR, text);
        msg.put(Matlab.ARGUMENTS_STR, new Object[] {caret, start});
        // Sent at once on the host thread rather than queued. Any failure of the send is thrown to
        // the caller.
        return (String[]) MatlabLooper.sendMatlabMessage(msg);
    }

    // Support

    private static MWMessage evalMessage(String pExpression, int pFlags)
    {
        MWMessage msg = new MWMessage(Matlab.EVAL);
        msg.put(Matlab.STRING_STR, pExpression);
        // Stored as an Integer, which evalStreamOutput reads back with a cast.
        msg.put(Matlab.FLAGS_STR, pFlags);
        return msg;
    }

    private static MWMessage fevalMessage(String pName, Object[] pArguments, int pNlhs, int pFlags)
    {
        MWMessage msg = new MWMessage(Matlab.FEVAL);
        msg.put(Matlab.STRING_STR, pName);
        msg.put(Matlab.NLHS_STR, pNlhs);
        msg.put(Matlab.FLAGS_STR, pFlags);
        // Null arguments leave ARGUMENTS_STR out of the message altogether.
        if (pArguments != null) {
            msg.put(Matlab.ARGUMENTS_STR, pArguments);
        }
        return msg;
    }

    private void post(MWMessage pMessage, CompletionObserver pObserver)
    {
        // Echoed before posting, so echoes appear in posting order.
        Matlab.debugEcho(pMessage);
        fLooper.postMatlabMessage(pMessage, pObserver);
    }

    /**
     * Posts without a client, so the reply is in the message when the post returns.
     */
    private Object postAndWait(MWMessage pMessage) throws MatlabException
    {
        // Only a warning; the blocking request is still made.
        if (fThreadSafetyCheckLevel > 0 && SwingUtilities.isEventDispatchThread()) {
            DebugUtils.warning("Blocking request on the event dispatch thread: " + pMessage.get(Matlab.STRING_STR));
        }
        post(pMessage, null);
        // A null status means no host answered. The result, normally null, is then returned
        // without an exception.
        Integer status = (Integer) pMessage.get(Matlab.STATUS_STR);
        Object result = pMessage.get(Matlab.RESULT_STR);
        // Any execution status other than success becomes an exception carrying the reply text.
        if (status != null && Matlab.getExecutionStatus(status) != Matlab.EXECUTION_SUCCESS) {
            throw new MatlabException(String.valueOf(result));
        }
        return result;
    }

    /**
     * A listener hears of a reply as a MatlabEvent of type Matlab.RESULT.
     */
    private static CompletionObserver toObserver(final MatlabListener pListener)
    {
        if (pListener == null) {
            // A null listener posts without a client, so the reply stays in the message.
            return null;
        }
        return new CompletionObserver() {
            public void completed(int status, Object result) {
                // Status and result are dropped; the listener learns only that a reply arrived.
                pListener.matlabEvent(new MatlabEvent(Matlab.RESULT));
            }
        };
    }
}
