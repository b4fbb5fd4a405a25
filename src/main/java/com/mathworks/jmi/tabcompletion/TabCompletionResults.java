/*
 * Each result comes from one of three factories, and each sets exactly one outcome: a completions
 * list with both flags false, or a null list with only the too-many-matches flag set or only the
 * error flag set.
 */
package com.mathworks.jmi.tabcompletion;

import java.util.List;

/**
 * Immutable outcome of a tab completion request: the completions found, or too many matches, or
 * an error.
 */
public class TabCompletionResults
{
    private final List fCompletions;
    private final boolean fTooManyMatches;
    private final boolean fError;

    /**
     * Private, so only the three factories below create results.
     */
    private TabCompletionResults(List completions, boolean tooManyMatches, boolean error)
    {
        fCompletions = completions;
        fTooManyMatches = tooManyMatches;
        fError = error;
    }

    public static TabCompletionResults createSuccessfulResult(List completions)
    {
        return new TabCompletionResults(completions, false, false);
    }

    public static TabCompletionResults createTooManyMatchesResult()
    {
        return new TabCompletionResults(null, true, false);
    }

    public static TabCompletionResults createErrorResult()
    {
        return new TabCompletionResults(null, false, true);
    }
}
