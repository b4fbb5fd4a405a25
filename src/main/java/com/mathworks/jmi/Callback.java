package com.mathworks.jmi;

import java.util.EventListener;

import javax.swing.event.EventListenerList;

public class Callback
{
    private EventListenerList listenerList;

    public Callback() {
        listenerList = new EventListenerList();
    }

    public int getListenerCount() { return listenerList.getListenerCount(); }

    public interface DelayedListener extends EventListener {
        public void delayed(Object arg);
    }

    public synchronized void addDelayedListener(DelayedListener listener) {
        listenerList.add(Callback.DelayedListener.class, listener);
    }

    public synchronized void removeDelayedListener(DelayedListener listener) {
        listenerList.remove(Callback.DelayedListener.class, listener);
    }

    /**
     * The caller supplies no arguments to the delayed listeners
     */
    public void postCallback() {
        // The one-element array holding null is unwrapped by postCallback, so listeners receive
        // null.
        postCallback(new Object[] { null });
    }

    /**
     * The caller supplies a key and variable number of additional arguments to the
     * delayed listeners
     */
    public void postCallback(Enum key, Object... args) {
        if (args == null) {
            args = new Object[0];
        }
        Object[] newArgs = new Object[args.length + 1];
        // The key always comes first. With no further arguments the array has one element, so
        // listeners get the key alone, not an array.
        newArgs[0] = key;
        System.arraycopy(args, 0, newArgs, 1, args.length);
        postCallback(newArgs);
    }

    /**
     * The caller supplies a variable number of arguments to the delayed listeners
     */
    public void postCallback(Object... args) {
        // getListeners returns a new array, so listeners added or removed during dispatch do not
        // affect this round.
        EventListener[] delayedListeners = listenerList
                .getListeners(Callback.DelayedListener.class);
        Object newArgs;
        // Listeners must handle three shapes: null for no arguments, the bare object for one, and
        // the whole array for two or more.
        if ((args == null) || (args.length == 0)) {
            newArgs = null;
        } else if (args.length == 1) {
            // A single argument is passed on directly, not wrapped in an array
            newArgs = args[0];
        } else {
            newArgs = args;
        }
        for (EventListener listener : delayedListeners) {
            ((DelayedListener) listener).delayed(newArgs);
        }
    }
}
