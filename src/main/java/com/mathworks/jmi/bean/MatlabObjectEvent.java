package com.mathworks.jmi.bean;

import java.util.EventObject;

/**
 * An event of a host object: the object it happened to, the host's event data object and its type.
 */
public class MatlabObjectEvent extends EventObject
{
    /**
     * Event types a listener can register for; each carries the host's name for the event.
     */
    public enum EventType
    {
        PropertyAdded( "PropertyAdded" );

        private final String fSpecification;

        private EventType( final String specification )
        {
            fSpecification = specification;
        }

        /**
         * The host's event name, as given to a UDDListener.
         */
        public String getSpecification()
        {
            return fSpecification;
        }
    }

    /**
     * Transient like EventObject's own source, so a serialized event keeps only its type.
     */
    private final transient UDDObject fEventData;
    private final EventType fType;

    public MatlabObjectEvent( final UDDObject source, final UDDObject eventData, final EventType type )
    {
        // EventObject rejects a null source with IllegalArgumentException.
        super( source );
        fEventData = eventData;
        fType = type;
    }

    public UDDObject getEventData()
    {
        return fEventData;
    }

    public EventType getType()
    {
        return fType;
    }
}
