/*
 * Fixed-size array of event callbacks, all null until filled.
 */
package com.mathworks.jmi.bean;

class CallbackInfo {

    public EventCallback[] callbacks;

    public CallbackInfo(final int numberOfCallbacks) {
        callbacks = new EventCallback[numberOfCallbacks];
    }

}
