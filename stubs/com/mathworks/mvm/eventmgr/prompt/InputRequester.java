// Stand-in for the host application's com.mathworks.mvm.eventmgr.prompt package: the kind of
// prompt the host is waiting at, with the number the host uses for it.
package com.mathworks.mvm.eventmgr.prompt;

public enum InputRequester {
    NO_PROMPT(-1),
    BASE_PROMPT(0),
    DEBUG_PROMPT(1),
    INPUT_PROMPT(2),
    KEYBOARD_PROMPT(3),
    PAUSE_PROMPT(4),
    BANG_PROMPT(5),
    SIMULINK_DEBUG_PROMPT(6),
    INCOMPLETE_BLOCK_PROMPT(7),
    MORE_PROMPT(8),
    EMERGENCY_EXIT_PROMPT(9),
    SIMEVENTS_DEBUG_PROMPT(10),
    SF_EML_DEBUG_PROMPT(11);

    private final int fNativeValue;

    InputRequester(int nativeValue) {
        fNativeValue = nativeValue;
    }

    public int getNativeValue() {
        return fNativeValue;
    }
}
