package com.mathworks.jmi.tabcompletion;

/**
 * Immutable value. Neither argument is checked, so the completion may be null and the offset any
 * int.
 */
public class CompletionResult
{
    private final String fCompletion;
    private final int fStartOffset;
    
    /**
     * @param completion the completion string, with a start offset of 0
     */
    public CompletionResult(String completion)
    {
        this(completion, 0);
    }
    
    /**
     * @param completion the completion string
     * @param startOffset the start offset
     */
    public CompletionResult(String completion, int startOffset)
    {
        fCompletion = completion;
        fStartOffset = startOffset;
    }
    
    /**
     * @return the completion string
     */
    public String getCompletion()
    {
        return fCompletion;
    }
    
    /**
     * @return the start offset
     */
    public int getStartOffset()
    {
        return fStartOffset;
    }
}
