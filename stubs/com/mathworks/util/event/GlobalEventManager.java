// Stand-in for the host application's com.mathworks.util.event package: listeners registered by
// event name, called when that event is fired.
package com.mathworks.util.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalEventManager {
    private static final Map<String, List<GlobalEventListener>> sListeners = new HashMap<String, List<GlobalEventListener>>();

    public static void addListener(final String eventName, final GlobalEventListener listener) {
        synchronized (sListeners) {
            List<GlobalEventListener> listeners = sListeners.get(eventName);
            if (listeners == null) {
                listeners = new ArrayList<GlobalEventListener>();
                sListeners.put(eventName, listeners);
            }
            listeners.add(listener);
        }
    }

    /**
     * Calls every listener of the event in the order added. A listener that throws does not stop
     * the others; the failures are reported together once all have run.
     */
    public static void fireEvent(final String eventName) throws EventListenerInvocationException {
        final List<GlobalEventListener> listeners;
        synchronized (sListeners) {
            final List<GlobalEventListener> registered = sListeners.get(eventName);
            if (registered == null) {
                return;
            }
            listeners = new ArrayList<GlobalEventListener>(registered);
        }
        EventListenerInvocationException failure = null;
        for (final GlobalEventListener listener : listeners) {
            try {
                listener.actionPerformed(eventName);
            } catch (RuntimeException e) {
                if (failure == null) {
                    failure = new EventListenerInvocationException("A listener of \"" + eventName + "\" failed", e);
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
