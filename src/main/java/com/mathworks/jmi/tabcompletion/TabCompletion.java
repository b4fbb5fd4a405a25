/*
 * Asynchronous tab completion: each request takes text and a caret position and returns a Future
 * of results, and a settable count caps the matches allowed before a warning.
 */
package com.mathworks.jmi.tabcompletion;

import java.util.concurrent.Future;

public interface TabCompletion
{
    // ----------------------------------------------------------------
    // Public interface

    public void setMaxResultsBeforeWarning(int maxResultsBeforeWarning);
    public Future<TabCompletionResults> getCompletions(String string);
    public Future<TabCompletionResults> getCompletions(String string, 
                                                       int caretPosition);
}
