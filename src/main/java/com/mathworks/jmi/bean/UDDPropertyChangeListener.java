package com.mathworks.jmi.bean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Listens to one property of a host object: creating one attaches a host listener for changes of
 * that property, which passes each change to propertyChange as a PropertyChangeEvent whose source
 * is the object. The host listener holds this object, so callers need not keep it.
 */
public abstract class UDDPropertyChangeListener implements PropertyChangeListener {
    /**
     * Host event sent after a property has been set.
     */
    private static final String PROPERTY_POST_SET = "PropertyPostSet";

    private final UDDObject fSource;
    private final String fPropertyName;

    public UDDPropertyChangeListener(UDDObject source, String propertyName) {
        // Both fields are set before the host listener exists, so an event arriving just after
        // registration finds them filled.
        fSource = source;
        fPropertyName = propertyName;
        // The container is the object and the source its property, so only this property's
        // changes reach the listener. The old value is not known after the set.
        new UDDListener(source, source.findProperty(propertyName), PROPERTY_POST_SET) {
            public void execute(UDDObject container, UDDObject event) {
                // The value is read from the object when the event arrives, so it is the value
                // after the set.
                propertyChange(new PropertyChangeEvent(fSource, fPropertyName, null,
                                                       fSource.getPropertyValue(fPropertyName)));
            }
        };
    }
}
