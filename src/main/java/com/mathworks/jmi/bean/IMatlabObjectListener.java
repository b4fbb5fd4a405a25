package com.mathworks.jmi.bean;

/**
 * Receives the host object events it was registered for with UDDObject.addMatlabObjectListener.
 */
public interface IMatlabObjectListener
{
    void handleEvent( MatlabObjectEvent event );
}
