/*
 * Fetches tab completions from MATLAB away from the calling thread. Each getCompletions call
 * submits a task to a single-thread executor, and that task hands the real work to MATLAB's idle
 * callback and blocks on a latch until it has run, so requests are served one at a time in
 * submission order. The work pages through batches of matches, ends early with a too-many-matches
 * result once the running total passes the warning threshold, and turns any exception into an
 * error result. The batch size is read once, when the class loads.
 */
package com.mathworks.jmi.tabcompletion;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.MatlabMCR;
import com.mathworks.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class TabCompletionImpl implements TabCompletion
{
    // ----------------------------------------------------------------
    // Constants
    private static final int MAX_TAB_COMPLETIONS;

    /**
     * MAX_TAB_COMPLETIONS is fixed at class load: the engine's batch size when MATLAB is
     * available, otherwise 0.
     */
    static 
    {
        if (Matlab.isMatlabAvailable())
        {
            MAX_TAB_COMPLETIONS = new MatlabMCR().maxTabCompletions();
        }
        else
        {
            MAX_TAB_COMPLETIONS = 0;
        }
    }


    /** 
     * Makes calls to the MATLAB engine. */
    private final MatlabMCR fMatlab;
    
    /**
     * Thread that engine calls take place on
     */
    private final ExecutorService fExecutor;
    
    /** Max number of results returned from tab completion call before a warning
     * is displayed. */
    private int fMaxResultsBeforeWarning;

    // ----------------------------------------------------------------
    // Constructor
    public TabCompletionImpl()
    {
        fMatlab = new MatlabMCR();

        fExecutor = Executors.newSingleThreadExecutor();
        // On quit, shutdownNow interrupts a task still waiting on its latch, and later submissions
        // to fExecutor are rejected.
        Matlab.registerQuitListener(new Runnable()
        {
            public void run()
            {
                fExecutor.shutdownNow();
            }
        });
        
        assert MAX_TAB_COMPLETIONS >= 0;
        // The threshold starts equal to the batch size, so with a batch size of 50 a first full
        // batch of 50 is not over it, but any match in the next batch gives 51 and a too-many
        // result.
        fMaxResultsBeforeWarning = MAX_TAB_COMPLETIONS;
    }
    
    // ----------------------------------------------------------------
    // Interface methods
    public void setMaxResultsBeforeWarning(int maxResultsBeforeWarning)
    {
         fMaxResultsBeforeWarning = maxResultsBeforeWarning;
    }

    public Future<TabCompletionResults> getCompletions(String string)
    {
        // The caret defaults to the end of the text; a null string throws NullPointerException
        // here.
        return getCompletions(string, string.length());
    }
    
    public Future<TabCompletionResults> getCompletions(final String string, final int caretPosition)
    {
        Callable<TabCompletionResults> callable = new Callable<TabCompletionResults>()
        {
            // Need to declare as an instance variable so it can be 
            // accessed from different Runnable.run() methods
            private TabCompletionResults result;
            public TabCompletionResults call() throws Exception
            {
                final CountDownLatch latch = new CountDownLatch(1);
                // The executor has one thread, so this name stays on it for every later task as
                // well.
                Thread.currentThread().setName("Tab Completion Callable");
                
                // Actual call that will run on separate thread:
                fMatlab.whenMatlabIdle(new Runnable()
                {
                    public void run()
                    {
                        result = 
                            getCompletionsFromMatlab(string, caretPosition);
                        latch.countDown();
                    }
                });
                
                // Holds the executor thread until the idle runnable has stored result, so a newer
                // request waits behind this one.
                latch.await();
                return result;
            }
        };
        
        return fExecutor.submit(callable);
    }

    // ----------------------------------------------------------------
    /**
     * Does the actual work of fetching tab completions from
     * MATLAB and interpreting the results.
     */
    private TabCompletionResults getCompletionsFromMatlab(String string,
            int caretPosition)
    {
        TabCompletionResults result = null;
        List strings = new ArrayList(256);
        
        try
        {
            String[] values;
            do
            {
                // Get the next batch of completions from MATLAB;
                // a full batch means more may follow
                values =
                    fMatlab.mtFindAllTabCompletions(string,
                            caretPosition,
                            strings.size());
                assert values.length <= MAX_TAB_COMPLETIONS;
                strings.addAll(Arrays.asList(values));
    
                // The check runs after each batch is added, so the total can overshoot the
                // threshold by up to one batch before stopping.
                if (strings.size() > fMaxResultsBeforeWarning)
                {
                    result = TabCompletionResults.createTooManyMatchesResult();
                    break;
                }
            }
            while (values.length == MAX_TAB_COMPLETIONS);
        }
        catch (Exception ex)
        {
            Log.logException(ex);
            // Any matches collected before the failure are discarded in favour of the error
            // result.
            result = TabCompletionResults.createErrorResult();
        }
        
        // A null result means the loop ended on a short batch without passing the threshold, so
        // every collected match is returned.
        return (result != null) ? result 
                : TabCompletionResults.createSuccessfulResult(strings);
    }
}
