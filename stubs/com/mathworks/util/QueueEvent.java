// Stand-in for the host application's com.mathworks.util package: an event whose dispatch() runs
// later on the AWT event dispatch thread.
package com.mathworks.util;

import java.awt.EventQueue;

public abstract class QueueEvent {
    public QueueEvent() {
    }

    public abstract void dispatch();

    public static void postQueueEvent(final QueueEvent event) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                event.dispatch();
            }
        });
    }
}
