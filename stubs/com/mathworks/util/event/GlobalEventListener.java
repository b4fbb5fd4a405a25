// Stand-in for the host application's com.mathworks.util.event package: told when a named global
// event is fired.
package com.mathworks.util.event;

public interface GlobalEventListener {
    void actionPerformed(String eventName);
}
