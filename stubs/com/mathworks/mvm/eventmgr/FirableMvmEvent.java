// Stand-in for the host application's com.mathworks.mvm.eventmgr package: marks an event that can
// be fired through the host's event manager.
package com.mathworks.mvm.eventmgr;

public interface FirableMvmEvent {
}
