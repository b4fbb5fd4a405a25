// Stand-in for the host application's com.mathworks.mvm package: one instance of the host's
// virtual machine, known by its native handle.
package com.mathworks.mvm;

public interface MVM {
    long getHandle();
}
