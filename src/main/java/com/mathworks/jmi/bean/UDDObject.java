/*
 * Wraps a native UDD object pointer so Java code can read and write its properties, call its
 * methods, send events, create instances, walk its parent, sibling and child links, and listen for
 * property changes and object events. Nearly every native operation follows one pattern. On the
 * MATLAB thread the native method is called directly. Any other thread first runs
 * checkThreadSafety, queues a small Runnable with Matlab.whenMatlabReady, and blocks on that
 * Runnable's monitor until its executed flag is set. Most natives return a two-slot array holding
 * the value in slot 0 and an error message in slot 1, which is rethrown as a RuntimeException. The
 * listener maps are guarded by listenersLock, while reference counting and the child cache use the
 * object's own monitor.
 */
package com.mathworks.jmi.bean;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.NativeMatlab;
import com.mathworks.jmi.bean.MatlabObjectEvent.EventType;
import com.mathworks.jmi.util.MLCommands;
import com.mathworks.services.Browseable;
import com.mathworks.services.BrowseableListener;
import com.mathworks.util.DebugUtils;
import com.mathworks.util.Pair;
import com.mathworks.util.Result;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrBuilder;

/**
 * Java version of a UDDObject
 */
public class UDDObject implements TreeObject, Browseable, MTObject, DynamicProperties
{
    /**
     * Codes passed to directGetRelatedObjectFromMatlab to pick which neighbour to fetch. up, left,
     * right, firstDown and lastDown use them, and so do the Browseable parent, sibling and child
     * methods.
     */
    public static final int RELATION_UP = 0;
    public static final int RELATION_LEFT = 1;
    public static final int RELATION_RIGHT = 2;
    public static final int RELATION_FIRST_DOWN = 3;
    public static final int RELATION_LAST_DOWN = 4;
    
    //
    // Fields
    //
    protected volatile long fUDInterfacePointer;
    /**
     * Raised by acquireReference and by getNewInstance, and lowered by releaseReference. An
     * on-thread dispose releases this many native references and leaves the field at zero.
     */
    private   volatile int fRefCount; // locking is implemented by using the UDDObject monitor (synchronizing on 'this')
    /**
     * This object's position among its parent's children, written only by updateIndex. It is 0 for
     * a root and -1 when getIndexOfChild fails or is interrupted.
     */
    private   transient int fIndex = 0;
    /**
     * Set by setDirtyFlag and cleared by updateCache once it has refreshed the child count and
     * every child's index. getChildCount reads it to decide whether to query MATLAB again.
     */
    private   transient boolean fCacheIsDirty = false;
    /**
     * Cursor for browseableChild. It keeps the child returned last so that the next request can
     * walk from there, usually one sibling step, instead of starting again from the first child.
     */
    private UDDObject fLastReturnedChild;
    /**
     * Index that goes with fLastReturnedChild. It is only meaningful once fLastReturnedChild has
     * been set from the first child.
     */
    private int fLastReturnedChildIndex;
    /**
     * Cached child count, filled by updateChildCount in the constructor and again by updateCache
     * when dirty. browseableChildCount and the child-array methods read it without asking MATLAB,
     * so it can lag behind the live tree.
     */
    private int fNumChildren;

    //
    // Constructors
    //

    /**
     * UDDObject constructor.
     * @param aUDInterfacePointer pointer to a native UDD object.
     */
    public UDDObject( long aUDInterfacePointer )
    {
        // The pointer must be stored first because both calls below pass it to natives. Off the
        // MATLAB thread, construction therefore blocks on up to four queued round trips: the child
        // count, the parent, and the parent's index of this object.
        fUDInterfacePointer = aUDInterfacePointer;

        updateChildCount();
        updateIndex();
    }

    /**
     * Returns a hash code value for this UDDObject. This method is supported for the benefit
     * of hashtables such as those provided by java.util.HashMap.
     *
     * @return a hash code value for this object.
     * 
     */
    public int hashCode()
    {
        // Folds the 64-bit pointer into 32 bits. For example, pointer 0x0000000100000002 shifted
        // right by 32 gives 1, and the XOR gives 0x0000000100000003, which casts to 3. Equal
        // pointers always give equal hashes, which matches equals.
        return (int)(fUDInterfacePointer ^ (fUDInterfacePointer >> 32));
    }
    
    /**
     * Returns whether this UDDObject has a valid MATLAB handle object, i.e. a non-zero
     * interface pointer.
     */
    public boolean isValid()
    {
        // A zero pointer means no native object. The listener-registration methods use this to
        // skip creating native UDD listeners.
        return (fUDInterfacePointer != 0);
    }

    /**
     * Compares this object with the specified object for order.
     *
     * @param obj the Object to be compared.
     * @return a negative integer, zero, or a positive integer as this object is less than,
     *              equal to, or greater than the specified object.
     * @throws ClassCastException - if the specified object's type prevents it from being compared to 
     *             this Object.
     */
    public int compareTo( Object obj )
    {
        // Casting means a non-UDDObject argument throws ClassCastException. A null argument
        // reaches the typed overload and fails when it reads the other object's pointer.
        return compareTo((UDDObject) obj);
    }
    
    /**
     * Compares this object with the specified object for order.
     *
     * @param other the object to be compared.
     * @return a negative integer, zero, or a positive integer as this object is less than,
     *              equal to, or greater than the specified object.
     */
    public int compareTo( UDDObject other )
    {
        final long otherPtr = other.fUDInterfacePointer;
        // Pointers are compared as signed longs. A pointer with its top bit set is negative and so
        // sorts before every pointer without it. Zero is returned exactly when equals would return
        // true.
        return fUDInterfacePointer < otherPtr ? -1 : (fUDInterfacePointer == otherPtr ? 0 : 1);
    }
    
    /**
     * Determine if this UDDObject is the same as the specified object.
     *
     * @param obj the object to compare with.
     * @return boolean <code>true</code> if the objects are the same. Two <code>UDD, obj</code>
     *              are the same if they represent the same MATLAB object.
     */
    public boolean equals( Object obj )
    {
        // Identity is checked first as a shortcut. Otherwise two distinct Java wrappers around the
        // same native pointer are equal, and any other type is unequal.
        if( this == obj )
            return true;
        else if( obj instanceof UDDObject )
        {
            UDDObject other = (UDDObject) obj;
            return fUDInterfacePointer == other.fUDInterfacePointer;
        }
        else
            return false;
    }

    /**
     * Listen for property change events for a specific property on this MATLAB handle object.
     *
     * @param propertyName the name of the property this listener is listening on
     * @param listener the listener to add to the list.
    */
    public void addObjectPropertyChangeListener( String propertyName, PropertyChangeListener listener )
    {
        // A null listener or a blank property name is ignored without error, so callers cannot
        // tell whether anything was registered.
        if( listener == null || StringUtils.isBlank( propertyName ))
            return;

        // The map update and the creation of the native listener happen under one lock. Two
        // threads adding the first listener for the same name therefore cannot both see exists as
        // false and create two native listeners.
        synchronized( listenersLock )
        {
            // Records whether the name was already in the map before this call. Only a newly seen
            // name gets a native UDD listener.
            boolean exists = false;

            // The map is created lazily on first use. The field is volatile because
            // removeObjectPropertyChangeListener checks it for null before taking the lock.
            if( propChangeListeners == null )
            {
                propChangeListeners = new HashMap<String, Set<PropertyChangeListener>>();
            }
            else
            {
                // A name stays in the map even after all its listeners are removed, so re-adding a
                // listener later finds exists true and does not create a second native listener.
                exists = propChangeListeners.containsKey( propertyName );
            }
            // If the object is invalid when a name is first added, the name is still recorded
            // here. Later adds for that name then skip the native hookup as well.
            if( !exists )
            {
                // A new object property has been added to the map.             
                propChangeListeners.put( propertyName, new HashSet<PropertyChangeListener>() );
            }

            // Add the listener.
            propChangeListeners.get( propertyName ).add( listener );

            // Add a UDD listener if this is a new object property.
            if( !exists && isValid())
            {
                // We need to add a new UDD property listener for this specific property. A single UDD listener
                // will be added for the specific property (i.e., we don't listen to all the object's properties).
                new UDDPropertyChangeListener( this, propertyName ) 
                {
                    // Called back with native property changes for this name. The listener object
                    // itself is not kept in any field of this class.
                    public void propertyChange( PropertyChangeEvent pce )
                    {
                        // Each event is fanned out to whatever Java listeners are registered for
                        // the event's property name at the moment it fires.
                        firePropertyChangeListeners( pce );
                    }
                };
            }
        }
    }

    /**
     * Remove a property change listener for a specific property on this MATLAB handle object.
     *
     * @param propertyName the name of the property this listener is listening on
     * @param listener the listener to remove from the list.
     * @return Returns <b>true</b> if the listener has successfully been removed, 
     *         or false otherwise.
     * @see #addObjectPropertyChangeListener
     */
    public boolean removeObjectPropertyChangeListener( String propertyName, PropertyChangeListener listener )
    {
        // The null check on the volatile map is made before locking. A call made before any
        // listener was ever added returns false without synchronizing.
        if( propChangeListeners == null || listener == null || StringUtils.isBlank( propertyName ))
            return false;

        synchronized( listenersLock )
        {
            // Only the Java set is changed. The native UDD listener created for this name and the
            // name's map entry both stay in place.
            Set<PropertyChangeListener> listeners = propChangeListeners.get( propertyName );
            if( listeners != null )
                return listeners.remove( listener );
        }         
        // Reached only when no listener was ever registered for this property name.
        return false;
    }

    /**
     * Notify interested listeners that a property change event has occurred for this Java object.
     */
    private void firePropertyChangeListeners( final PropertyChangeEvent event )
    {
        // Both assertions run only when the JVM is started with assertions enabled. Without them,
        // a call on another thread proceeds anyway.
        assert NativeMatlab.nativeIsMatlabThread() : "This method should be called on the MATLAB thread only.";
        assert propChangeListeners != null;

        // copy the set of listeners while on the current thread
        Set<PropertyChangeListener> eventListeners;
        // The listeners are snapshotted under the lock and called outside it. A listener can
        // therefore add or remove listeners during dispatch without a
        // ConcurrentModificationException, and no callback runs while the lock is held.
        synchronized( listenersLock )
        {
            final Set<PropertyChangeListener> registeredListeners = propChangeListeners.get( event.getPropertyName());
            // No set for this name means nothing to notify, for example when the name has never
            // been registered.
            if( registeredListeners == null )
                return;

            // The copy is a HashSet, so the order in which listeners are notified is unspecified.
            eventListeners = new HashSet<PropertyChangeListener>( registeredListeners );
        }

        for( PropertyChangeListener listener : eventListeners )
        {
            assert listener != null;

            // Each listener runs in its own try block. A RuntimeException from one listener is
            // reported and the loop goes on to the rest. An Error still propagates.
            try
            {
                listener.propertyChange( event );
            }
            catch( RuntimeException e )
            {
                DebugUtils.outputException( e );
            }
        }
    }

    /**
     * Builds a listener that records that it has fired and, if outputMessage is non-null, prints
     * one line per event to standard output. hasFired is declared only on the anonymous class, so
     * a caller holding the PropertyChangeListener type cannot call it without reflection.
     */
    public static PropertyChangeListener createNullPropertyChangeListener( final String outputMessage, final boolean showEventInfo )
    {
        return new PropertyChangeListener()
        {
            // Volatile so that a flag set on the thread delivering the event is seen by another
            // thread that polls hasFired.
            private volatile boolean hasFired = false;

            public final boolean hasFired()
            {
                return hasFired;
            }

            public void propertyChange( final PropertyChangeEvent event )
            {
                // The flag is set before the message check, so a listener created with a null
                // message still records that it fired.
                hasFired = true;

                if( outputMessage == null )
                    return;

                final StrBuilder builder = new StrBuilder();               
                // StrBuilder appends nothing for a null object unless null text is set. This makes
                // a null old or new value show as null in the output.
                builder.setNullText( "null" );
                builder.append( outputMessage );

                if( showEventInfo )
                {
                    // For message m, property Width, old value 1 and new value 2, this prints "m:
                    // [property name=Width, old value=1, new value=2]". The output has two spaces
                    // after the colon because ": " is followed by " [".
                    builder.append( ": " )
                           .append( " [property name=" ).append( event.getPropertyName()).append( ", " )
                           .append( "old value=" ).append( event.getOldValue()).append( ", " )
                           .append( "new value=" ).append( event.getNewValue()).append( "]" );
                }
                System.out.println( builder.toString());
            }
        };
    }

    /**
     * Listen for specific MATLAB object events. The PropertyAdded event type is only
     * supported if this object is a dynamicprops; unsupported event types are ignored.
     * @param listener the listener to add.
     * @param eventType the event type to listen for.
     * @throws IllegalArgumentException event type is null.
     */
    public void addMatlabObjectListener( final IMatlabObjectListener listener, final EventType eventType )
    {
        // eventType is checked before listener, so passing two nulls throws instead of returning
        // quietly.
        if( eventType == null ) throw new IllegalArgumentException( "Argument eventType must not be null" );
        if( listener == null )  return;

        // For PropertyAdded this asks MATLAB whether the object is a dynamicprops. That round trip
        // happens before listenersLock is taken.
        final Pair<Boolean, String> result = isEventTypeSupported( eventType );
        if( !result.getFirst())
        {
            // The warning is inside an assert, so it is logged only with assertions enabled. The
            // method always returns here for unsupported types, whether or not anything is logged.
            assert DebugUtils.warning( result.getSecond());
            return;
        } 

        // Mirrors addObjectPropertyChangeListener, keyed by event type instead of property name.
        // At most one native UDD listener is created per event type for the life of the map entry.
        synchronized( listenersLock )
        {
            // Records whether this event type was already in the map. Only a newly seen type gets
            // a native UDD listener.
            boolean exists = false;

            // The map is created lazily. The field is volatile because removeMatlabObjectListener
            // checks it before locking.
            if( matlabObjectListeners == null )
            {
                matlabObjectListeners = new HashMap<EventType, Set<IMatlabObjectListener>>();
            }
            else
            {
                exists = matlabObjectListeners.containsKey( eventType );
            }
            if( !exists )
            {
                // A new object event type has been added to the map.             
                matlabObjectListeners.put( eventType, new HashSet<IMatlabObjectListener>() );
            }

            // Add the listener.
            matlabObjectListeners.get( eventType ).add( listener );

            // Add a UDD listener if this is a new object type.
            if( !exists && isValid())
            {
                // We need to add a new UDD listener for this specific event. A single UDD listener
                // will be added for the specific event (i.e., we don't listen to all object events).
                new UDDListener( this, eventType.getSpecification())
                {
                    // Wraps the native source and event-data objects together with the event type
                    // captured from the enclosing call, then dispatches them to the Java listeners
                    // for that type.
                    public void execute( UDDObject src, UDDObject evd )
                    {
                        fireMatlabObjectListeners( new MatlabObjectEvent( src, evd, eventType ));
                    }
                };
            }
        }
    }

    /**
     * Remove a MATLAB object listener for a specific event type on this MATLAB handle object.
     *
     * @param listener the listener to remove from the list.
     * @param eventType the event type to remove the listener for. If <b>null</b>, the listener
     *                  is removed for all the associated event types.
     * @return Returns <b>true</b> if the listener has successfully been removed, 
     *         or false otherwise.
     * @see #addMatlabObjectListener
     */
    public boolean removeMatlabObjectListener( final IMatlabObjectListener listener, final EventType eventType )
    {
        // A null map means no listener was ever added, so there is nothing to remove.
        if( matlabObjectListeners == null || listener == null )
            return false;

        synchronized( listenersLock )
        {
            // With a type given, only that type's set is changed. Its native UDD listener and map
            // entry stay in place.
            if( eventType != null )
            {
                final Set<IMatlabObjectListener> listeners = matlabObjectListeners.get( eventType );
                if( listeners != null )
                    return listeners.remove( listener );
            }
            else
            {
                // With a null type, the listener is taken out of every set. The result is true if
                // it was removed from at least one, for example when it was registered under two
                // of three types.
                boolean successfullyRemoved = false;
                for( final Set<IMatlabObjectListener> listeners : matlabObjectListeners.values())
                {
                    assert listeners != null;
                    if( listeners.remove( listener ))
                        successfullyRemoved = true;
                }
                return successfullyRemoved;
            }
        }         
        // Reached only when a non-null event type has no set in the map.
        return false;
    }
    
    /**
     * Notify interested listeners that a specific MATLAB object event has occurred. 
     */
    private void fireMatlabObjectListeners( final MatlabObjectEvent event )
    {
        // The assertions are active only with assertions enabled. The map must exist because a
        // native listener is only created after an entry has been added to it.
        assert NativeMatlab.nativeIsMatlabThread() : "This method should be called on the MATLAB thread only.";
        assert event != null;
        assert matlabObjectListeners != null;

        // copy the set of listeners while on the current thread
        Set<IMatlabObjectListener> eventListeners;
        // The snapshot is taken under the lock and dispatch happens outside it, as with property
        // listeners, so handlers may change registrations while being called.
        synchronized( listenersLock )
        {
            final Set<IMatlabObjectListener> registeredListeners = matlabObjectListeners.get( event.getType());
            if( registeredListeners == null )
                return;

            eventListeners = new HashSet<IMatlabObjectListener>( registeredListeners );
        }

        for( IMatlabObjectListener listener : eventListeners )
        {
            assert listener != null;

            // A RuntimeException thrown by a handler is reported and the remaining handlers still
            // run.
            try
            {
                listener.handleEvent( event );
            }
            catch( RuntimeException e )
            {
                DebugUtils.outputException( e );
            }
        }
    }

    /**
     * Builds an object-event listener that records that it has fired and optionally prints a line.
     * With showEventInfo set, both the event source and the event data are cast to UDDObject and
     * asked for their class names, so each must be a non-null UDDObject.
     */
    public static IMatlabObjectListener createNullMatlabObjectListener( final String outputMessage, final boolean showEventInfo )
    {
        return new IMatlabObjectListener()
        {
            // Volatile so that another thread polling hasFired sees a flag set on the dispatching
            // thread.
            private volatile boolean hasFired = false;

            public final boolean hasFired()
            {
                return hasFired;
            }

            public void handleEvent( final MatlabObjectEvent event )
            {
                // The flag is set before the null-message early return, so even a silent listener
                // records that it fired.
                hasFired = true;

                if( outputMessage == null )
                    return;

                assert event != null;
                final StrBuilder builder = new StrBuilder();               
                builder.setNullText( "null" );
                builder.append( outputMessage );

                if( showEventInfo )
                {
                    final UDDObject source = (UDDObject) event.getSource();
                    final UDDObject evd = (UDDObject) event.getEventData();

                    // Produces a line of the form "m:  [Event Type=spec,Source=cls,Event
                    // Data=cls,]", with a comma before the closing bracket. Either class name can
                    // print as null, because getClassName returns null when the field is missing.
                    builder.append( ": " )
                           .append( " [Event Type=" ).append( event.getType().getSpecification()).append( "," )
                           .append( "Source=" ).append( source.getClassName()).append( "," )
                           .append( "Event Data=" ).append( evd.getClassName()).append( "," )
                           .append( "]" );
                }
                System.out.println( builder.toString());
            }
        };
    }

    /**
     * Returns a flag and a reason. Every non-null type is supported except PropertyAdded, which
     * also requires the object to be a dynamicprops.
     */
    private final Pair<Boolean, String> isEventTypeSupported( final EventType type )
    {
        // null event type is unsupported.
        if( type == null )
            return new Pair<Boolean, String>( false, "Null event types are not supported." );

        if( type == EventType.PropertyAdded )
        {
            // A failed isa call counts the same as a false answer, so an object whose class cannot
            // be checked also rejects PropertyAdded.
            final Result<Boolean> result = MLCommands.isa( this, "dynamicprops" );
            if( !result.isOk() || !result.get())
                return new Pair<Boolean, String>( false, "Event " + type + " is not supported because the object doesn't subclass dynamicprops" );
        }
        return new Pair<Boolean, String>( true, null );
    }

    /**
     * Returns the MATLAB class name of the underlying object.
     */
    public String getClassName()
    {
        // Reads a public field named sUDDClassName from the runtime class by reflection. If the
        // field is missing or unreadable, the exception is printed to standard error and null is
        // returned. toString relies on this, so toString can return null.
        String className = null;
        Class<? extends Object> clazz = this.getClass();
        try
        {
            // getField finds only public fields, searching superclasses as well. If the field is
            // static, the argument passed to get is ignored.
            java.lang.reflect.Field field = clazz.getField( "sUDDClassName" );
            className = (String) field.get( this );
        }
        catch( NoSuchFieldException nsfe )
        {
            System.err.println( nsfe );
        }
        catch( SecurityException se )
        {
            System.err.println( se );
        }
        catch( IllegalAccessException iae )
        {
            System.err.println( iae );
        }
        return className;
    }

    //
    // PRIVATE, PROTECTED, PACKAGE, FINAL
    // 
    //
    // Overridden Methods
    //

    /**
     * Guts of get property value wrapper
     */
    public final Object getPropertyValue( String propertyName )
    {
        // The property handle comes from the per-class map in UDDBeanClass. A missing map or an
        // unknown name returns null without contacting MATLAB, so null is also what a failed or
        // absent read looks like.
        Class<?> clazz = this.getClass();
        Object value = null;
        
        Hashtable<String,Long> propMap = UDDBeanClass.getPropertyMap( clazz );
        Long property;
        if( propMap != null )
            if( (property = propMap.get( propertyName )) != null )
                value = get_from_Matlab( property.longValue() );
        
        return value;
    }

    /**
     * Guts of set property value wrapper
     */
    public final void setPropertyValue( String propertyName, Object value )
    {
        // An unknown name or a missing map makes this a silent no-op. A MATLAB-side failure on a
        // known name is rethrown as a RuntimeException by set_in_Matlab.
        Hashtable<String,Long> propMap = UDDBeanClass.getPropertyMap( this.getClass() );
        if( propMap != null )
        {
            Long property = propMap.get( propertyName );
            if( property != null )
                set_in_Matlab( property.longValue(), value );
        }
    }
    
    /**
     * Returns the UDD parent object as a UDDObject.  Implements the TreeObject interface
     */
    public final TreeObject up()
    {        
        // Like the other navigation methods, this is a blocking MATLAB round trip off the MATLAB
        // thread. It returns null when there is no such relative or the call fails.
        return get_related_object( RELATION_UP );
    }

    /**
     * Returns the UDD previous sibling as a UDDObject.  Implements the TreeObject interface
     */
    public final TreeObject left()
    {
        // Previous sibling, or null at the start of the sibling list.
        return get_related_object( RELATION_LEFT );
    }

    /**
     * Returns the UDD next sibling as a UDDObject.  Implements the TreeObject interface
     */
    public final TreeObject right()
    {
        // Next sibling, or null at the end of the sibling list.
        return get_related_object( RELATION_RIGHT );
    }

    /**
     * Returns the UDD firstDown as a UDDObject.  Implements the TreeObject interface
     * This is the first child of the node you are querying.
     */
    public final TreeObject firstDown()
    {
        // First child, or null when the node has no children.
        return get_related_object( RELATION_FIRST_DOWN );
    }

    /**
     * Returns the UDD lastDown as a UDDObject.  Implements the TreeObject interface
     * This is the last child of the node you are querying.
     */
    public final TreeObject lastDown()
    {
        // Last child, or null when the node has no children.
        return get_related_object( RELATION_LAST_DOWN );
    }

    /**
     * Does nothing.
     */
    public final void addBelow( TreeObject obj )
    {
    }

    /**
     * Does nothing.
     */
    public final void addFirstBelow( TreeObject obj )
    {
    }

    /**
     * Does nothing.
     */
    public final void addRight( TreeObject obj )
    {

    }

    /**
     * Does nothing.
     */
    public final void addLeft( TreeObject obj )
    {

    }

    //
    // Native methods and their MATLAB-thread wrappers
    //

    // get property value
    private static native Object[] directGetPropertyFromMatlab( long pUDDObject, long prop );
    /**
     * Carries one property read to the MATLAB thread. The waiting thread checks executed while
     * holding this object's monitor, so a run that finishes before the waiter arrives is still
     * seen and no notification is lost.
     */
    private static class RunMatlabGet implements Runnable
    {
        private UDDObject fUDDObject;
        private long fPropPtr;
        
        /**
         * Read by get_from_Matlab only after executed has been seen true under this object's
         * monitor.
         */
        public Object[] result;
        public boolean executed = false;
        public Exception error;
        
        public RunMatlabGet( UDDObject aUDDobject, long propPtr )
        {
            fUDDObject = aUDDobject;
            fPropPtr = propPtr;
        }
                
        public final void run()
        {
            try 
            { 
                // Any Exception is stored in error instead of escaping into the MATLAB queue, so
                // the waiter is still released.
                result = directGetPropertyFromMatlab( fUDDObject.fUDInterfacePointer, fPropPtr ); 
            }
            catch( Exception e ) 
            {
                error = e;
            }
            // Set before the notifying block, so a waiter woken by notifyAll, or one arriving
            // later, sees true on its next check.
            executed = true;
            synchronized( this )
            {
                notifyAll();
            }
        }
    }
    /**
     * Reads one property by handle. On the MATLAB thread it calls the native directly. Elsewhere
     * it queues RunMatlabGet and waits. A stored error, an exception on the MATLAB thread, or an
     * interrupted wait all return null. Only an error string from the native in slot 1 becomes an
     * exception.
     */
    private final Object get_from_Matlab( long propPtr )
    {
        Object[] result = null;
        
        // Off the MATLAB thread the call has to be queued, because the natives are only invoked on
        // that thread.
        if( !NativeMatlab.nativeIsMatlabThread() )
        {
            // On the Swing event thread this prints a stack trace or throws, depending on
            // sThreadSafetyCheckLevel.
            checkThreadSafety();
            
            RunMatlabGet action = new RunMatlabGet( this, propPtr );
            Matlab.whenMatlabReady( action );
            
            synchronized( action )
            {
                // The loop guards against spurious wakeups. Waiting releases the action's monitor
                // so that run can enter its notifying block.
                while( !action.executed )
                {                
                    try 
                    { 
                        action.wait();
                    }
                    catch( Exception e ) 
                    {
                        // An interrupt abandons the wait and returns null, but the queued action
                        // still runs later on the MATLAB thread.
                        return null;
                    }
                }
                
                if( action.error == null )
                    result = action.result;
            }
            
        }
        else
        {
            try 
            { 
                result = directGetPropertyFromMatlab( fUDInterfacePointer, propPtr ); 
            }
            catch( Exception e ) { }
        }

        // Slot 0 holds the value and slot 1 holds an error message. A non-null message always wins
        // over the value.
        if( result != null )
        {
            // result (position 1) could contain an exception. In this case we want to wrap
            // it in a runtime exception and throw that.
            if ( result[1] != null )
            {
                throw new RuntimeException((String) result[1] );
            }
            
            // no exception just return result.
            return result[0];
        }
        else
        {
            return null;
        }
    }
    
    // set property value
    private static native Object[] directSetPropertyInMatlab( long pUDDObject, long prop, Object o );
    /**
     * Carries one property write to the MATLAB thread, with the same executed and notify handshake
     * as RunMatlabGet.
     */
    private static class RunMatlabSet implements Runnable
    {
        private UDDObject fUDDObject;
        private long fPropPtr;
        private Object fValue;
        
        public Exception error;
        public Object[] result;
        public boolean executed = false;
        
        public RunMatlabSet( UDDObject aUDDobject, long propPtr, Object value )
        {
            fUDDObject = aUDDobject;
            fPropPtr = propPtr;
            fValue = value;
        }
        
        public final void run()
        {
            try 
            { 
                // The value is passed to the native as given, with primitives already boxed by the
                // set_value overloads.
                result = directSetPropertyInMatlab( fUDDObject.fUDInterfacePointer, fPropPtr, fValue ); 
            }
            catch( Exception e ) 
            {
                error = e;
            }
            executed = true;
            synchronized( this )
            {
                notifyAll();
            }            
        }
    }        
    /**
     * Writes one property by handle. Native exceptions and interrupted waits end quietly. Only an
     * error string from MATLAB in slot 1 is rethrown, so a successful return does not prove the
     * value was stored.
     */
    private final void set_in_Matlab( long propPtr, Object value )
    {
        Object result[] = null;
        if( ! NativeMatlab.nativeIsMatlabThread() )
        {    
            checkThreadSafety();

            RunMatlabSet action = new RunMatlabSet( this, propPtr, value );
            Matlab.whenMatlabReady( action );

            synchronized( action )
            {
                while( !action.executed )
                {                
                    try 
                    { 
                        action.wait();
                    }
                    catch( Exception e ) 
                    {
                        // An interrupt returns without a result while the queued write still runs
                        // later.
                        return;
                    }
                }
                
                if( action.error == null )
                    result = action.result;
            }            
        }
        else 
        {
            try 
            { 
                result = directSetPropertyInMatlab( fUDInterfacePointer, propPtr, value ); 
            }
            catch( Exception e ) { }
        }
        
        // result (position 1) could contain an exception. In this case we want to wrap
        // it in a runtime exception and throw that.
        if ( result != null && result[1] != null )
        {
            // The MATLAB error text becomes the message of the RuntimeException.
            throw new RuntimeException((String) result[1] );
        }
    }

    /**
     * Sends the named event with the UDD handle of the supplied object as
     * data. The necesssary threading and coercion will occur.
     * @param eventName
     * @param eventData
     * @throws RuntimeException
     */
    // send event
    private static native Object[] directSendEvent( long pUDDObject, String event, long data );
    /**
     * Carries one event send to the MATLAB thread. The event data arrives here already reduced to
     * a raw pointer.
     */
    private static class RunMatlabSend implements Runnable
    {
        private UDDObject fUDDObject;
        private long fEventData;
        private String fEventName;

        public Exception error;
        public Object[] result;
        public boolean executed = false;

        public RunMatlabSend( final UDDObject aUDDobject, final String aEventName, final long eventData )
        {
            fUDDObject = aUDDobject;
            fEventData = eventData;
            fEventName = aEventName;
        }

        public final void run()
        {
            try 
            { 
                result = directSendEvent( fUDDObject.fUDInterfacePointer, fEventName, fEventData ); 
            }
            catch( Exception e ) 
            {
                error = e;
            }
            executed = true;
            synchronized( this )
            {
                notifyAll();
            }
        }
    }
    /**
     * Sends the named event on this object. A null eventData is sent as pointer 0. An error string
     * from MATLAB is rethrown, while native exceptions and interrupts end silently.
     */
    protected final void sendEvent( final String eventName, final UDDObject eventData )
    {
        Object[] result = null;
        if( !NativeMatlab.nativeIsMatlabThread() )
        {
            checkThreadSafety();

            // The data pointer is read here on the calling thread, not inside run, so it is the
            // value at the time of the call.
            final RunMatlabSend action = new RunMatlabSend( this, eventName, eventData == null ? 0 : eventData.fUDInterfacePointer );
            Matlab.whenMatlabReady( action );
            
            synchronized( action )
            {
                while( !action.executed )
                {                
                    try 
                    { 
                        action.wait();
                    }
                    catch( Exception e ) 
                    {
                        return;
                    }
                }                
                if( action.error == null )
                    result = action.result;
            }
        }
        else 
        {
            try 
            { 
                result = directSendEvent( fUDInterfacePointer, eventName, eventData == null ? 0 : eventData.fUDInterfacePointer ); 
            }
            catch( Exception e ) { }
        }
        
        // result (position 1) could contain an exception. In this case we want to wrap
        // it in a runtime exception and throw that.
        if ( result != null && result[1] != null )
        {
            throw new RuntimeException((String) result[1] );
        }
    }

    /**
     * Invoke the method specified by the UDD signature handle with the 
     * given arguments. The necessary coercion and threading will occur.
     * @param methodHandle UDD method handle.
     * @param signatureHandle UDD signature handle.
     * @param args Object. 
     * @param return_type MATLAB type string
     */
    private static native Object[] directInvokeInMatlab( long pObject, long methodHandle, long signatureHandle, Object[] args, String return_type );
    /**
     * Carries one method invocation to the MATLAB thread. error is private but still readable from
     * the enclosing class, because Java grants an outer class access to its nested classes'
     * private members.
     */
    private static class RunMatlabInvoke implements Runnable
    {
        private UDDObject fUDDObject;
        private long fMethodPtr;
        private long fSigPtr;
        private Object[] fArgs;
        private String fRetSig;
        
        private Exception error;
        public boolean executed = false;
        
        public Object[] result = null;
        
        /**
         * The argument array is stored as given and read later on the MATLAB thread, so the caller
         * should not change it while the call is pending.
         */
        public RunMatlabInvoke( UDDObject obj, long methodPtr, long sigPtr, Object[] args, String retSig )
        {
            fUDDObject = obj;
            fMethodPtr = methodPtr;
            fSigPtr = sigPtr;
            fArgs = args;
            fRetSig = retSig;
        }
        
        public final void run()
        {
            try
            {
                result = directInvokeInMatlab( fUDDObject.fUDInterfacePointer, fMethodPtr, fSigPtr, fArgs, fRetSig ); 
            }
            catch( Exception e )
            {
                error = e;
            }
            
            executed = true;
            synchronized( this )
            {
                notifyAll();
            }
        }
    }    
    /**
     * Calls a UDD method through its method and signature handles, passing return_type to the
     * native to describe the result. Returns slot 0, or null after a native exception or an
     * interrupted wait. An error string in slot 1 is thrown.
     */
    protected final Object invokeMethod( long methodHandle, long signatureHandle, Object[] args, String return_type )
    {
        Object[] result = null;
        if( ! NativeMatlab.nativeIsMatlabThread() )
        {    
            checkThreadSafety();
            
            RunMatlabInvoke action = new RunMatlabInvoke( this, methodHandle, signatureHandle, args, return_type );
            Matlab.whenMatlabReady( action );
            
            synchronized( action )
            {
                while( !action.executed )
                {                
                    try 
                    { 
                        action.wait();
                    }
                    catch( Exception e ) 
                    {
                        // At this point result is still null, so an interrupt returns null, the
                        // same as a failed call.
                        return result;
                    }
                }
                if( action.error == null )
                    result = action.result;
            }
        }
        else 
        {
            try 
            { 
                result = directInvokeInMatlab( fUDInterfacePointer, methodHandle, signatureHandle, args, return_type ); 
            }
            catch( Exception e ) {}
        }
        
        if( result != null )
        {
            // result (position 1) could contain an exception. In this case we want to wrap
            // it in a runtime exception and throw that.
            if ( result[1] != null )
            {
                throw new RuntimeException((String)result[1] );
            }

            return result[0]; // return normal result
        }
        return null;
    }
    
    // get related UDDObject
    private static native Object[] directGetRelatedObjectFromMatlab( long pUDDObject, int relation );
    /**
     * run is a synchronized method that also takes the same monitor again before notifying. Java
     * monitors are reentrant, so the inner block is harmless, and the waiter cannot read the
     * fields halfway through a run.
     */
    private static class RunMatlabGetRelatedObject implements Runnable
    {
        private UDDObject fUDDObject;
        private int fRelation;
        
        private Exception error;
        public Object[] result;
        public boolean executed = false;

        public RunMatlabGetRelatedObject( UDDObject aUDDobject, int relation )
        {
            fUDDObject = aUDDobject;
            fRelation = relation;
        }
        
        public final synchronized void run()
        {
            try 
            { 
                result = directGetRelatedObjectFromMatlab( fUDDObject.fUDInterfacePointer, fRelation ); 
            }
            catch( Exception e ) 
            {
            	error = e;
            }
            executed = true;
            synchronized( this )
            {
                notifyAll();
            }
        }
    }   
    /**
     * Fetches the neighbour chosen by one of the RELATION codes. Slot 0 must hold a UDDObject or
     * null. A non-null slot 1 is thrown, and every other failure returns null, so callers cannot
     * tell an absent relative from a failed call.
     */
    private final UDDObject get_related_object( int relation )
    {
        Object[] result = null;
        if( !NativeMatlab.nativeIsMatlabThread() )
        {
            checkThreadSafety();

            RunMatlabGetRelatedObject action = new RunMatlabGetRelatedObject( this, relation );
            Matlab.whenMatlabReady( action );
            
            synchronized( action )
            {
                while( !action.executed )
                {                
                    try 
                    { 
                        action.wait();
                    }
                    catch( Exception e ) 
                    {
                        return null;
                    }
                }
                if( action.error == null )
                    result = action.result;
            }
        }
        else 
        {
            try 
            { 
                result = directGetRelatedObjectFromMatlab( fUDInterfacePointer, relation ); 
            }
            catch( Exception e ) 
            {
            }
        }
        
        if( result != null )
        {
            // result (position 1) could contain an exception. In this case we want to wrap
            // it in a runtime exception and throw that.
            if ( result[1] != null )
            {
                throw new RuntimeException((String) result[1] );
            }
            // A null slot 0 means there is no such relative, for example asking a root for its
            // parent.
            return (UDDObject) result[0];
        }
        return null;
    }
    
    /**
     * Returns the value of the reflected class-name field, which may be null.
     */
    public String toString()
    {
        return getClassName();
    }
    
    // get DisplayName
    private static native String directGetDisplayNameFromMatlab( long pUDDObject );
    /**
     * Fetches the display name. Unlike most natives here, this one returns a plain String with no
     * error slot, so every failure becomes null.
     */
    private static class RunMatlabGetDisplayName implements Runnable
    {
        private UDDObject fUDDObject;
        
        private Exception error;
        public String result;
        public boolean executed = false;

        public RunMatlabGetDisplayName( UDDObject aUDDobject )
        {
            fUDDObject = aUDDobject;
        }
        
        public final synchronized void run()
        {
            try
            {
                result = directGetDisplayNameFromMatlab( fUDDObject.fUDInterfacePointer );
            }
            catch( Exception e )
            {
                error = e;
            }
            executed = true;
            synchronized( this )
            {
                notifyAll();
            }
        }
    }   
    /**
     * Backs browseableDisplayObject. A native exception, a stored error or an interrupted wait all
     * yield null.
     */
    private final String get_display_name()
    {
        String displayName = null;
        if( !NativeMatlab.nativeIsMatlabThread() )
        {
            checkThreadSafety();

            RunMatlabGetDisplayName action = new RunMatlabGetDisplayName( this );
            Matlab.whenMatlabReady( action );
            
            synchronized( action )
            {
                while( !action.executed )
                {                
                    try 
                    { 
                        action.wait();
                    }
                    catch( Exception e ) 
                    {
                        return null;
                    }
                }
                if( action.error == null )
                    displayName = action.result;
            }
        }
        else 
        {
            try 
            { 
                displayName = directGetDisplayNameFromMatlab( fUDInterfacePointer );
            }
            catch( Exception e ) { }          
        }
        return displayName;
    }
    
    private static native void directGetInterfaceReference( long pUDDObject );
    /**
     * Carries one reference acquisition to the MATLAB thread. Exceptions are swallowed, so the
     * waiter only learns that the step ran, not whether it worked.
     */
    private static class RunMatlabAcquireReference implements Runnable
    {
        private UDDObject fUDDObject;
        public boolean executed = false;

        public RunMatlabAcquireReference( UDDObject aUDDobject )
        {
            fUDDObject = aUDDobject;
        }
        
        public final synchronized void run()
        {
            try
            {
                directGetInterfaceReference( fUDDObject.fUDInterfacePointer );
            }
            catch( Exception e )
            {}
                  
            executed = true;
            synchronized( this )
            {
                notifyAll();
            }
        }
    }        
    /**
     * Synchronized on this, so fRefCount changes one at a time, but the monitor stays held for the
     * whole blocking round trip. Interrupts during the wait are ignored and the wait goes on, so
     * the count is raised only after the native step has run.
     */
    public synchronized void acquireReference()
    {
        if( NativeMatlab.nativeIsMatlabThread() )
        {
            try {
                directGetInterfaceReference( fUDInterfacePointer );
            }
            catch( Exception e )
            {
            }
        }
        else
        {
            checkThreadSafety();
            RunMatlabAcquireReference action = new RunMatlabAcquireReference( this );
            Matlab.whenMatlabReady( action );
            
            synchronized( action )
            {
                while( !action.executed )
                {
                    try {
                        action.wait();
                    }
                    catch( Exception e )
                    {
                    }
                }
                   
            }
        }
        
        // The count is raised even if the native call threw, so it tracks calls made rather than
        // references confirmed.
        fRefCount++;
    }

    // release reference
    private static native void directReleaseInterfaceReference( long pUDDObject );
    /**
     * Carries one reference release to the MATLAB thread. Exceptions are swallowed in the same way
     * as for acquisition.
     */
    private static class RunMatlabReleaseReference implements Runnable
    {
        private UDDObject fUDDObject;
        public boolean executed = false;
        
        public RunMatlabReleaseReference( UDDObject aUDDobject )
        {
            fUDDObject = aUDDobject;
        }

        public final synchronized void run()
        {
            try
            {
                directReleaseInterfaceReference( fUDDObject.fUDInterfacePointer );
            }
            catch( Exception e ) 
            {}
            
            executed = true;
            synchronized( this )
            {
                notifyAll();
            }
        }
    }  
    /**
     * Mirrors acquireReference. The count is lowered after the native release, and it is not
     * clamped at zero. An on-thread dispose only releases while the count is positive.
     */
    public synchronized void releaseReference()
    {
        if( NativeMatlab.nativeIsMatlabThread() )
        {
            try
            {
                directReleaseInterfaceReference( fUDInterfacePointer );
            }
            catch( Exception e )
            {}
        }
        else
        {
            checkThreadSafety();
            
            RunMatlabReleaseReference action = new RunMatlabReleaseReference( this );
            Matlab.whenMatlabReady( action );
            
            synchronized( action )
            {
                while( !action.executed )
                {
                    try
                    {
                        action.wait();
                    }
                    catch( Exception e )
                    {
                    }
                }
                
            }
        }
        
        this.fRefCount--;
    }
    
    // new instance
    private static native Object[] directNewInstance( String className, Object[] argsToConstructor );
    /**
     * Carries a constructor call by MATLAB class name. It is package-private, unlike the other
     * runnables.
     */
    static class RunMatlabGetNewInstance implements Runnable
    {
        private String name;
        private Object[] args;
        public Object[] result;
        public Exception error;
        public boolean executed = false;
        
        public RunMatlabGetNewInstance( String className, Object[] argsToConstructor )
        {
            name = className;
            args = argsToConstructor;
        }
        
        public final synchronized void run()
        {
            try
            { 
                result = directNewInstance( name, args );
            }
            catch( Exception e ) 
            {
                error = e;
            }
            executed = true;
            synchronized( this )
            {
                notifyAll();
            }
        }
    } 
    /**
     * Creates a new MATLAB object by class name on the MATLAB thread. On success the new wrapper's
     * fRefCount is set to 1 directly, so an on-thread dispose later releases one native reference
     * for it. Failures and interrupts return null, and an error string in slot 1 is thrown.
     */
    public static UDDObject getNewInstance( String className, Object[] argsToConstructor )
    {
        Object[] result = null;
        if( ! NativeMatlab.nativeIsMatlabThread() )
        {
            checkThreadSafety();
            RunMatlabGetNewInstance action = new RunMatlabGetNewInstance( className, argsToConstructor );
            Matlab.whenMatlabReady( action );
            synchronized( action )
            {
                while( !action.executed )
                {
                    try
                    {
                        action.wait();
                    }
                    catch( Exception e )
                    {
                        return null;
                    }
                }
                   
                if( action.error == null )
                    result = action.result;
            }
        }
        else
        {
            try
            {
                result = directNewInstance( className, argsToConstructor );
            }
            catch( Exception e ) {}
        }
        
        if( result != null )
        {
            // result (position 1) could contain an exception. In this case we want to wrap
            // it in a runtime exception and throw that.
            if ( result[1] != null )
            {
                throw new RuntimeException((String) result[1] );
            }
            else
            {
                // increment reference count
                ((UDDObject) result[0]).fRefCount++;
            }

            // Slot 0 must hold a UDDObject. A null slot 0 with no error would fail at the count
            // increment just above.
            return (UDDObject) result[0];
        }
        return null;
    }


    // find property
    private static native Object[] directFindProperty( long pUDDObject, String propName );
    static class RunMatlabFindProperty implements Runnable
    {
        private UDDObject fUDDObject;
        private String fName;
        public Object[] result;
        public Exception error;
        public boolean executed = false;
        
        public RunMatlabFindProperty( UDDObject aUDDobject, String name )
        {
            fUDDObject = aUDDobject;
            fName = name;
        }
        
        public final synchronized void run()
        {
            try
            { 
                result = directFindProperty( fUDDObject.fUDInterfacePointer, fName );
            }
            catch( Exception e ) 
            {
                error = e;
            }
            executed = true;
            synchronized( this )
            {
                notifyAll();
            }
        }
    } 
    /**
     * Looks up a property of this object by name and returns it as a UDDObject, or null when the
     * lookup fails or the wait is interrupted. An error string from MATLAB is thrown.
     */
    public UDDObject findProperty( String name )
    {
        Object[] result = null;
        if( ! NativeMatlab.nativeIsMatlabThread() )
        {
            checkThreadSafety();
            RunMatlabFindProperty action = new RunMatlabFindProperty( this, name );
            Matlab.whenMatlabReady( action );
            synchronized( action )
            {
                while( !action.executed )
                {
                    try
                    {
                        action.wait();
                    }
                    catch( Exception e )
                    {
                        return null;
                    }
                }
                   
                if( action.error == null )
                    result = action.result;
            }
        }
        else
        {
            try
            {
                result = directFindProperty( fUDInterfacePointer, name );
            }
            catch( Exception e ) {}
        }
        
        if( result != null )
        {
            // result (position 1) could contain an exception. In this case we want to wrap
            // it in a runtime exception and throw that.
            if ( result[1] != null )
            {
                throw new RuntimeException((String) result[1] );
            }

            return (UDDObject) result[0];
        }
        return null;
    }

    private static native void directDisposeOfObject( long pUDDObject );
    /**
     * Disposes the object and then releases the references counted at queue time. It works on its
     * own copy of the count, so the wrapper's fRefCount field is left unchanged. No method in this
     * class waits on it.
     */
    private static class RunDispose implements Runnable
    {
        private UDDObject fUDDObject;
        private int fRefCount;

        public RunDispose( UDDObject aUDDobject, int refCount )
        {
            fUDDObject = aUDDobject;
            fRefCount = refCount;
        }
        
        public final void run()
        {
            try
            {
                // Disposal comes before the releases, and the releases use the same pointer read
                // from the wrapper.
                directDisposeOfObject( fUDDObject.fUDInterfacePointer );
                
                // release every reference still held by this object
                while( fRefCount > 0 )
                {
                    fRefCount--;
                    directReleaseInterfaceReference( fUDDObject.fUDInterfacePointer );
                }
            }
            catch( Exception e ) {}
            
            synchronized( this )
            {
                notifyAll();
            }
        }
    }        
    /**
     * Off the MATLAB thread this only queues the work and returns at once, without
     * checkThreadSafety, because nothing blocks. On the MATLAB thread it disposes, releases
     * fRefCount references and leaves the count at zero. An exception stops the loop partway.
     */
    public synchronized void dispose()
    {
        if( NativeMatlab.nativeIsMatlabThread() )
        {
            try
            {
                // The pointer is captured once and used for every release in the loop.
                long ip = fUDInterfacePointer;
                directDisposeOfObject( fUDInterfacePointer );
                
                // release every reference still held by this object
                while( fRefCount > 0 )
                {
                    fRefCount--;
                    directReleaseInterfaceReference( ip );
                }
            }
            catch( Exception e ) {}
        }
        else
        {
            final Runnable action = new RunDispose( this, fRefCount );
            Matlab.whenMatlabReady( action );
        }
    }

    /**
     * Each overload boxes its primitive before handing it to set_in_Matlab. For example,
     * set_value(p, 3) sends an Integer 3 and set_value(p, 3.0f) sends a Float.
     */
    protected final void set_value( long propPtr, boolean value )
    {
        set_in_Matlab( propPtr, value );
    }
    protected final void set_value( long propPtr, byte value )
    {
        set_in_Matlab( propPtr, value );
    }
    protected final void set_value( long propPtr, char value )
    {
        set_in_Matlab( propPtr, value );
    }
    protected final void set_value( long propPtr, short value )
    {
        set_in_Matlab( propPtr, value );
    }
    protected final void set_value( long propPtr, int value )
    {
        set_in_Matlab( propPtr, value );
    }
    
    protected final void set_value( long propPtr, long value )
    {
        set_in_Matlab( propPtr, value );
    }
    protected final void set_value( long propPtr, double value )
    {
        set_in_Matlab( propPtr, value );
    }
    protected final void set_value( long propPtr, float value )
    {
        set_in_Matlab( propPtr, value );
    }
    protected final void set_value( long propPtr, Object value )
    {
        set_in_Matlab( propPtr, value );
    }

    /**
     * The native value is cast to the wrapper type, so a value of another type throws
     * ClassCastException. A null value, including every swallowed failure, maps to the type's
     * zero, here false.
     */
    protected final boolean get_boolean_value( long propPtr )
    {
        Boolean val = (Boolean) get_from_Matlab( propPtr );
        return ( val == null ? false : val.booleanValue() );
    }
    /**
     * A null value maps to 0, and a non-Byte value throws ClassCastException.
     */
    protected final byte get_byte_value( long propPtr )
    {
        Byte val = (Byte) get_from_Matlab( propPtr );
        return ( val == null ? (byte)0 : val.byteValue() );
    }
    /**
     * A null value maps to the NUL character.
     */
    protected final char get_char_value( long propPtr )
    {
        Character val = (Character) get_from_Matlab( propPtr );
        return ( val == null ? '\0' : val.charValue() );
    }
    protected final short get_short_value( long propPtr )
    {
        Short val = (Short) get_from_Matlab( propPtr );
        return ( val == null ? (short)0 : val.shortValue() );
    }
    /**
     * A null value maps to 0, so a failed read cannot be told apart from a stored zero.
     */
    protected final int get_int_value( long propPtr )
    {
        Integer val = (Integer) get_from_Matlab( propPtr );
        return ( val == null ? 0 : val.intValue() );
    }
    protected final long get_long_value( long propPtr )
    {
        Long val = (Long) get_from_Matlab( propPtr );
        return ( val == null ? 0L : val.longValue() );
    }
    protected final double get_double_value( long propPtr )
    {
        Double val = (Double) get_from_Matlab( propPtr );
        return ( val == null ? 0.0 : val.doubleValue() );
    }
    protected final float get_float_value( long propPtr )
    {
        Float val = (Float) get_from_Matlab( propPtr );
        return ( val == null ? 0.0f : val.floatValue() );
    }
    /**
     * The value is returned as is, with null for both an absent value and a swallowed failure.
     */
    protected final Object get_Object_value( long propPtr )
    {
        return get_from_Matlab( propPtr );
    }

    /*****************************************************************************************
     * Browseable interface methods
     ******************************************************************************************/
    public final Object browseableDisplayObject()
    {
        // Returns the display-name String, or null on failure.
        return get_display_name();
    }

    /**
     * The wrapper itself serves as the data object.
     */
    public final Object browseableDataObject() 
    {
        return this;
    }
    
    public final Browseable browseableParent()
    {
        // A root yields null.
        return get_related_object( RELATION_UP );
    }

    public final boolean browseableHasChildren()
    {
        // This is a live MATLAB query, not the cached fNumChildren, so it can disagree with
        // browseableChildCount while the cache is stale.
        return ( get_related_object( RELATION_FIRST_DOWN ) != null );
    }
    
    public final boolean browseableCanHaveChildren()
    {
        // Every UDDObject reports that it may have children. isLeaf returns false for the same
        // reason.
        return true;
    }

    public final int browseableChildCount()
    {
        // Returns the cached value without checking the dirty flag. Use getChildCount to refresh
        // it first.
        return fNumChildren;
    }

    public final Browseable browseableChild( int at )
    {
        // On first use the cursor is seeded with the first child at index 0. If there is no first
        // child, a request for index 0 returns null.
        if( fLastReturnedChild == null )
        {
            fLastReturnedChild = get_related_object( RELATION_FIRST_DOWN );
            fLastReturnedChildIndex = 0;
        }
        
        // The walk goes right for a higher index and left for a lower one. For example, after
        // child 2 was returned, a request for 5 takes three right steps, and a request for 0 then
        // takes five left steps.
        int relation = RELATION_RIGHT;
        int increment = 1;
        if( fLastReturnedChildIndex > at )
        {
            relation = RELATION_LEFT;
            increment = -1;
        }
        // at must lie inside the live child range. A null sibling reached mid-walk would be
        // dereferenced on the next step.
        while( fLastReturnedChildIndex != at )
        {
            fLastReturnedChild = fLastReturnedChild.get_related_object( relation );
            fLastReturnedChildIndex += increment;
        }
        return fLastReturnedChild;
    }

    public final Browseable[] browseableChildren()
    {
        // Uses the cached count, so the array matches the tree as it stood at the last refresh.
        return browseableNChildren( 0, fNumChildren );
    }
    
    /**
     * Returns up to length children starting at start, or null when none fit. With 5 cached
     * children, start 3 and length 4 give 2 children, at indices 3 and 4.
     */
    public final Browseable[] browseableNChildren( int start, int length )
    {
        UDDObject[] childArray = null;
        
        // clamp the request to the available children
        int numRequested = length;
        // The request is clamped against the cached count. A start at or past the count, or a
        // non-positive length, leaves numRequested at 0 or below and yields null.
        if( start+length > fNumChildren )
        {
            numRequested = fNumChildren - start;            
        }
        
        // Only the first child goes through browseableChild, which moves the shared cursor. The
        // rest are fetched by stepping right from the previous element, one round trip each.
        if( numRequested > 0 )
        {
            // allocate the child array
            childArray = new UDDObject[numRequested];

            // first child
            childArray[0] = (UDDObject) browseableChild( start );
            
            // Get remaining children using right relation
            for( int i = 1; i < numRequested; i++ )
            {
                childArray[i] = childArray[i - 1].get_related_object( RELATION_RIGHT );
            }
        }
        
        return childArray;
    }

    /**
     * Delegates to the right relation.
     */
    public final Browseable browseableNextSibling()
    {
        return get_related_object( RELATION_RIGHT );
    }

    /**
     * Walks from this object in one direction, collecting up to numRequested neighbours and
     * stopping at the first null. Asking for 4 when only 2 exist returns an array of length 2.
     * Finding none, including when 0 are asked for, returns null. A negative request fails when
     * the array is allocated.
     */
    private final Browseable[] getNSiblings( int numRequested, int relation )
    {
        UDDObject[] siblingArray = new UDDObject[numRequested];
        UDDObject    sibling     = this;
        int         siblingsFound = 0;
        
        while( siblingsFound < numRequested )
        {
            sibling = sibling.get_related_object( relation );
            if( sibling == null )
                break;
            
            siblingArray[siblingsFound++] = sibling;
        }
        
        if( siblingsFound > 0 )
        {
            // if fewer found than requested resize
            if ( siblingsFound < numRequested )
            {
                UDDObject[] tempArray = new UDDObject[siblingsFound];
                System.arraycopy( siblingArray, 0, tempArray, 0, siblingsFound );
                return tempArray;
            }
        }
        else
        {
            return null;
        }
        
        return siblingArray;
    }

    public final Browseable[] browseableNextNSiblings( int howMany )
    {
        return getNSiblings( howMany, RELATION_RIGHT );
    }

    public final Browseable browseablePrevSibling()
    {
        return get_related_object( RELATION_LEFT );
    }

    public final Browseable[] browseablePrevNSiblings( int howMany )
    {
        return getNSiblings( howMany, RELATION_LEFT );
    }

    /**
     * A fixed batch size of 10 that does not depend on the object.
     */
    public final int browseableChildFetchCount()
    {
        return 10;
    }

    /**
     * Browseable listeners are accepted and dropped, so nothing is stored or notified.
     */
    public final void addBrowseableListener( BrowseableListener l )
    {
    }

    public final void removeBrowseableListener( BrowseableListener l )
    {
    }

    /**
     * Always false, matching browseableCanHaveChildren.
     */
    public boolean isLeaf()
    {
        return false;
    }
    
    // Get index of child
    private static native int directGetIndexOfChild( long pUDDObject, long pUDDChild );
    /**
     * result starts at -1, so a failed native call leaves the not-found value.
     */
    private static class RunGetIndexOfChild implements Runnable
    {
        private UDDObject fParentUDDObject;
        private UDDObject fChildUDDObject;
        
        public Exception error;
        public int result = -1;
        public boolean executed = false;

        public RunGetIndexOfChild( UDDObject parent, UDDObject child )
        {
            fParentUDDObject = parent;
            fChildUDDObject = child;
        }
        
        public final void run()
        {
            try 
            { 
                result = directGetIndexOfChild( fParentUDDObject.fUDInterfacePointer, fChildUDDObject.fUDInterfacePointer );
            }
            catch( Exception e ) 
            {
                error = e;
            }
            executed = true;
            synchronized( this )
            {
                notifyAll();
            }
        }
    }   
    /**
     * Returns the index of the specified child of this UDDObject.
     */
    public int getIndexOfChild( final UDDObject obj )
    {
        // Returns the 0-based index of obj among this object's children, or -1. A null obj also
        // gives -1. On the MATLAB thread, reading its pointer throws inside the try and is caught.
        // Off that thread, the same exception is stored as the action's error.
        int childIdx = -1; // returned indices are 0 based
        if( !NativeMatlab.nativeIsMatlabThread() )
        {
            checkThreadSafety();

            final RunGetIndexOfChild action = new RunGetIndexOfChild( this, obj );
            Matlab.whenMatlabReady( action );
            
            synchronized( action )
            {
                while( !action.executed )
                {                
                    try 
                    { 
                        action.wait();
                    }
                    catch( Exception e ) 
                    {
                        // An interrupt returns -1 while the queued query still runs later.
                        return childIdx;
                    }
                }
                if( action.error == null )
                    childIdx = action.result;
            }
        }
        else
        {
            try 
            { 
                childIdx = directGetIndexOfChild( fUDInterfacePointer, obj.fUDInterfacePointer );
            }
            catch( Exception e ) { }          
        }
        return childIdx;
    }    
    
    // get child at index
    private static native Object directGetChildAt( long pUDDObject, int index );
    /**
     * Carries one child-by-index lookup. result stays null when the native fails.
     */
    private static class RunGetChildAt implements Runnable
    {
        private UDDObject fParentUDDObject;
        private int fIdx;
        
        public Exception error;
        public Object result = null;
        public boolean executed = false;

        public RunGetChildAt( UDDObject parent, int idx )
        {
            fParentUDDObject = parent;
            fIdx = idx;
        }
        
        public final void run()
        {
            try 
            { 
                result = directGetChildAt( fParentUDDObject.fUDInterfacePointer, fIdx );
            }
            catch( Exception e ) 
            {
                error = e;
            }
            executed = true;
            synchronized( this )
            {
                notifyAll();
            }
        }
    }    
    /**
     * Returns the child UDDObject at index childIndex.
     * @param childIndex index of the child
     */
    public UDDObject getChildAt( int childIndex )
    {
        // Returns the child at childIndex. Any null from MATLAB, whether an empty slot, an
        // out-of-range index or a swallowed error, becomes an ArrayIndexOutOfBoundsException. An
        // interrupted wait returns null instead of throwing.
        Object retObj = null;
        if( !NativeMatlab.nativeIsMatlabThread() )
        {
            checkThreadSafety();

            RunGetChildAt action = new RunGetChildAt( this, childIndex );
            Matlab.whenMatlabReady( action );
            
            synchronized( action )
            {
                while( !action.executed )
                {                
                    try 
                    { 
                        action.wait();
                    }
                    catch( Exception e ) 
                    {
                        return null;
                    }
                }
                if( action.error == null )
                    retObj = action.result;
            }
        }
        else
        {
            try 
            { 
                retObj = directGetChildAt( fUDInterfacePointer, childIndex );
            }
            catch( Exception e ) {}
        }
        if( retObj != null )
        {
            return (UDDObject) retObj;
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException("node has no children");
        }
    }
    
    /**
     * Costs two MATLAB round trips when there is a parent: one to fetch the parent and one to ask
     * it for this object's index. Without a parent, the index is 0.
     */
    public void updateIndex()
    {
        UDDObject parent = get_related_object( RELATION_UP );
        if( parent == null )
        {
            fIndex = 0;  // root is always 0;
        }
        else
        {
            // If the parent cannot find this object, the stored index becomes -1.
            fIndex = parent.getIndexOfChild( this );
        }
    }
    
    /**
     * Returns the cached index without contacting MATLAB. It only changes through updateIndex,
     * which updateCache calls for every child of a dirty parent.
     */
    public int getIndex()
    {
        return fIndex;
    }

    // get number of children
    private static native int directGetNumChildren( long pUDDObject );
    /**
     * result starts at 0, so a failed native call counts as having no children.
     */
    private static class RunGetNumChildren implements Runnable
    {
        private UDDObject fParentUDDObject;
        
        public int result = 0;
        public boolean executed = false;
        public Exception error;

        public RunGetNumChildren( UDDObject parent )
        {
            fParentUDDObject = parent;
        }
        
        public final void run()
        {
            try 
            { 
                result = directGetNumChildren( fParentUDDObject.fUDInterfacePointer );
            }
            catch( Exception e ) 
            {
                error = e;
            }
            executed = true;
            synchronized( this )
            {
                notifyAll();
            }
        }
    }   
    /**
     * Refreshes fNumChildren from MATLAB. Failures leave 0. Interrupts are ignored and the wait
     * continues, so the count is always written after the queued query has run.
     */
    public void updateChildCount()
    {
        int numChildren = 0;
        if( NativeMatlab.nativeIsMatlabThread() )
        {
            try 
            { 
                numChildren = directGetNumChildren( fUDInterfacePointer );
            }
            catch( Exception e ) { }
        }
        else
        {
            checkThreadSafety();

            RunGetNumChildren action = new RunGetNumChildren( this );
            Matlab.whenMatlabReady( action );
            
            synchronized( action )
            {
                while( !action.executed )
                {                
                    try 
                    { 
                        action.wait();
                    }
                    catch( Exception e ) {}
                }
                if( action.error == null )
                    numChildren = action.result;
            }
        }
        
        fNumChildren = numChildren;
    }    

    /**
     * Refreshes this object's cache if it is dirty, then returns the count.
     */
    public int getChildCount()
    {
        return getChildCount( this );
    }
    
    /**
     * parent must be a non-null UDDObject. A null passes through updateCache and then fails on the
     * field read, and any other type throws ClassCastException.
     */
    public int getChildCount( Object parent )
    {
        UDDObject uddobj = (UDDObject) parent;
        updateCache( uddobj );
        return uddobj.fNumChildren;
    }
    
    /**
     * Uses the same monitor that updateCache holds on this object, so a flag set during a refresh
     * waits until the refresh has finished.
     */
    public void setDirtyFlag()
    {
        synchronized( this )
        {
            fCacheIsDirty = true;
        }
    }
    
    /**
     * Called by updateCache while it already holds this monitor. Reentrancy lets it lock again.
     */
    public void clearDirtyFlag()
    {
        synchronized( this )
        {
            fCacheIsDirty = false;
        }
    }
    
    public boolean isDirty()
    {
        synchronized( this )
        {
            return fCacheIsDirty;
        }
    }
    
    /**
     * While holding the parent's monitor, this refreshes the parent's child count and each child's
     * index, then clears the flag. That costs 1 + 3n MATLAB round trips for n children, so 13 for
     * 4 children. If getChildAt throws, the flag stays set. Children's own counts are not
     * refreshed.
     */
    public void updateCache( Object parent )
    {
        if( parent != null )
        {
            final UDDObject uddobj = (UDDObject) parent;
            
            synchronized( uddobj )
            {            
                // A clean cache returns at once without any MATLAB call.
                if( uddobj.isDirty() )
                {
                    // Update child count
                    uddobj.updateChildCount();
                    
                    // The loop bound is the count just refreshed, so it follows the live tree
                    // rather than the old cached value.
                    for( int i = 0; i < uddobj.fNumChildren; i++ )
                    {
                        UDDObject child = uddobj.getChildAt( i );
                        
                        // Each child's monitor is taken while the parent's is still held, nesting
                        // parent before child.
                        synchronized( child )
                        {
                            // Update child index
                            child.updateIndex();
                        }
                    }
                    
                    uddobj.clearDirtyFlag(); // Update is complete
                }
            }
        }
    }
    
    // Thread safety checking variables
    private static int sThreadSafetyCheckLevel = 2;
    
    /**
     * 0 or below disables the check, 1 makes it throw, and 2 or above makes it print and continue.
     */
    public static void setThreadSafetyCheckLevel( int level )
    {
        sThreadSafetyCheckLevel = level;
    }
    
    /**
     * Acts only on the Swing event dispatch thread. With the default level 2, the check is enabled
     * because 2 > 0, and it prints a stack trace and returns because 2 is not <= 1. With level 1,
     * the same call throws the Error, so the queued MATLAB work is never started.
     */
    public static void checkThreadSafety()
    {
        if( sThreadSafetyCheckLevel > 0 && SwingUtilities.isEventDispatchThread() )
        {
            Error error = 
                new Error( "Unsafe synchronous call to MATLAB from the Event Dispatch Thread" );
            
            if( sThreadSafetyCheckLevel <= 1 )
            {
                // Throw error
                throw error;
            }

            // Print error stack trace and continue
            error.printStackTrace();
        }
    }

    ///////////////////////////
    // DynamicProperties
    ///////////////////////////

    //
    // Fields
    //
    private volatile Map<String, Set<PropertyChangeListener>> propChangeListeners;
    /**
     * Keyed by event type, with at most one native UDD listener behind each key.
     */
    private volatile Map<EventType, Set<IMatlabObjectListener>> matlabObjectListeners;
    /**
     * A private lock guards both listener maps. It is separate from the object's own monitor,
     * which reference counting and the child cache use.
     */
    private final Object listenersLock = new Object();

    /**
     * Get an array of PropertyDescriptor beans built at runtime for each of the dynamic properties
     * of this object.
     */
    public final PropertyDescriptor[] getDynamicProperties()
    {
        // Asks MATLAB for this object's dynamic property descriptions and turns each into a bean
        // PropertyDescriptor. Failures and interrupts return null, and an error string in slot 1
        // is thrown.
        Object[] result = null;
        if( ! NativeMatlab.nativeIsMatlabThread() )
        {
            checkThreadSafety();
            RunMatlabGetDynamicProperties action = new RunMatlabGetDynamicProperties( this );
            Matlab.whenMatlabReady( action );
            synchronized( action )
            {
                while( !action.executed )
                {
                    try
                    {
                        action.wait();
                    }
                    catch( Exception e )
                    {
                        return null;
                    }
                }
                
                if( action.error == null )
                    result = action.result;
            }
        }
        else
        {
            try
            {
                result = directGetDynamicProperties( fUDInterfacePointer );
            }
            catch( Exception e ) {}
        }

        if( result != null )
        {
            // result (position 1) could contain an exception. In this case we want to wrap
            // it in a runtime exception and throw that.
            if ( result[1] != null )
            {
                throw new RuntimeException((String) result[1] );
            }
            
            // Slot 0 must hold a UDDPropertyDescription array.
            UDDPropertyDescription[] propertyDescriptions = (UDDPropertyDescription[]) result[0];
            
            // The output array has one slot per description, in the same order as the
            // descriptions.
            PropertyDescriptor[] propertyBeans = new PropertyDescriptor[propertyDescriptions.length];

            for( int i = 0; i < propertyDescriptions.length; i++ )
            {
                // A description that fails introspection is printed and leaves a null in its slot.
                // With three descriptions where the second fails, the result is [pd0, null, pd2].
                try
                {
                    propertyBeans[i] = UDDBeanInfoUtil.createDynamicPropertyDescriptor( propertyDescriptions[i] );
                }
                catch( IntrospectionException exc )
                {
                    exc.printStackTrace();
                }
            }

            return propertyBeans;
        }
        else
        {
            return null;
        }
    }

    /**
     * Gets the current value for a dynamic property.
     * @param propName
     */
    public final Object getDynamicPropertyValue( String propName )
    {
        // Reads a dynamic property by name. A native exception, a stored error or an interrupted
        // wait gives null, and an error string from MATLAB is thrown.
        Object[] result = null;
        if( ! NativeMatlab.nativeIsMatlabThread() )
        {
            checkThreadSafety();
            RunMatlabGetDynamicProperty action = new RunMatlabGetDynamicProperty( this, propName );
            Matlab.whenMatlabReady( action );
            synchronized( action )
            {
                while( !action.executed )
                {
                    try
                    {
                        action.wait();
                    }
                    catch( Exception e )
                    {
                        return null;
                    }
                }

                if( action.error == null )
                    result = action.result;
            }
        }
        else
        {
            try
            {
                result = directGetDynamicPropertyValue( fUDInterfacePointer, propName );
            }
            catch( Exception e ) {}
        }

        if( result != null )
        {
            // result (position 1) could contain an exception. In this case we want to wrap
            // it in a runtime exception and throw that.
            if ( result[1] != null )
            {
                throw new RuntimeException((String) result[1] );
            }

            // Slot 0 can legitimately be null, so null also covers a stored empty value.
            return result[0];
        }
        else
        {
            return null;
        }
    }

    /**
     * Sets the current value for a dynamic property.
     * @param propName
     */
    public final void setDynamicPropertyValue( String propName, Object newVal )
    {
        // Writes a dynamic property by name. Native exceptions and interrupts end silently, and
        // only an error string from MATLAB in slot 1 is rethrown.
        Object[] result = null;
        if( ! NativeMatlab.nativeIsMatlabThread() )
        {
            checkThreadSafety();
            RunMatlabSetDynamicPropertyValue action = new RunMatlabSetDynamicPropertyValue( this, propName, newVal );
            Matlab.whenMatlabReady( action );
            synchronized( action )
            {
                while( !action.executed )
                {
                    try
                    {
                        action.wait();
                    }
                    catch( Exception e )
                    {
                        return;
                    }
                }

                if( action.error == null )
                    result = action.result;
            }
        }
        else
        {
            try
            {
                result = directSetDynamicPropertyValue( fUDInterfacePointer, propName, newVal );
            }
            catch( Exception e ) {}
        }

        if( result != null )
        {
            // result (position 1) could contain an exception. In this case we want to wrap
            // it in a runtime exception and throw that.
            if ( result[1] != null )
            {
                throw new RuntimeException((String) result[1] );
            }
        }
    }

    // native methods for Dynamic Properties
    private static native Object[] directGetDynamicProperties( long pUDDObject );
    /**
     * Like the other dynamic-property natives, returns the two-slot value-and-error array.
     */
    private static native Object[] directGetDynamicPropertyValue( long pUDDObject, String propName );
    private static native Object[] directSetDynamicPropertyValue( long pUDDObject, String propName, Object newVal );
    /**
     * Answers whether a property fires change events. isObservable expects a Boolean in slot 0.
     */
    private static native Object[] directIsObservable( long pUDDObject, String propName );

    //    
    // Private classes for multithreading native method calls
    //
    private static class RunMatlabGetDynamicProperties implements Runnable
    {
        /**
         * Carries the dynamic-property listing call, with the same executed flag and notify
         * handshake as the other runnables.
         */
        private UDDObject fUDDObject;
        
        public Object[] result;
        public boolean executed = false;
        public Exception error;
        
        public RunMatlabGetDynamicProperties( UDDObject aUDDobject )
        {
            fUDDObject = aUDDobject;
        }
                
        public final void run()
        {
            try 
            {
                result = directGetDynamicProperties( fUDDObject.fUDInterfacePointer );
            }
            catch( Exception e ) 
            {
                error = e;
            }
            executed = true;
            synchronized( this )
            {
                notifyAll();
            }
        }
    }    
    /**
     * Carries one dynamic-property read by name.
     */
    private static class RunMatlabGetDynamicProperty implements Runnable
    {
        private UDDObject fUDDObject;
        private String fPropName;
        
        public Object[] result;
        public boolean executed = false;
        public Exception error;
        
        public RunMatlabGetDynamicProperty( UDDObject aUDDobject, String propName )
        {
            fUDDObject = aUDDobject;
            fPropName = propName;
        }
                
        public final void run()
        {
            try 
            {
                result = directGetDynamicPropertyValue( fUDDObject.fUDInterfacePointer, fPropName );
            }
            catch( Exception e ) 
            {
                error = e;
            }
            executed = true;
            synchronized( this )
            {
                notifyAll();
            }
        }
    }

    /**
     * Carries one dynamic-property write by name, holding the value until run.
     */
    private static class RunMatlabSetDynamicPropertyValue implements Runnable
    {
        private UDDObject fUDDObject;
        private String fPropName;
        private Object fValue;
        
        public Object[] result;
        public Exception error;
        public boolean executed = false;
        
        public RunMatlabSetDynamicPropertyValue( UDDObject aUDDobject, String propName, Object value )
        {
            fUDDObject = aUDDobject;
            fPropName = propName;
            fValue = value;
        }
        
        public final void run()
        {
            try
            {
                result = directSetDynamicPropertyValue( fUDDObject.fUDInterfacePointer, fPropName, fValue );
            }
            catch( Exception e )
            {
                error = e;
            }
            executed = true;
            synchronized( this )
            {
                notifyAll();
            }
        }
    }

    /**
     * Returns true if the specified property will fire a PropertyChangeEvent, otherwise
     * returns false.
     */
    public final boolean isObservable( String propName )
    {
        // Unlike the other wrappers, this never falls back to a default. A null result from a
        // swallowed exception or a stored error throws a RuntimeException with a fixed message.
        // Interrupts are ignored and the wait continues.
        Object[] result = null;
        if( NativeMatlab.nativeIsMatlabThread() )
        {
            try
            {
                result = directIsObservable( fUDInterfacePointer, propName );
            }
            catch( Exception e ) {}
        }
        else
        {
            checkThreadSafety();
            RunMatlabIsObservable action = new RunMatlabIsObservable( this, propName );
            Matlab.whenMatlabReady( action );
            synchronized( action )
            {
                while( !action.executed )
                {
                    try
                    {
                        action.wait();
                    }
                    catch( Exception e )
                    {
                    }
                }

                if( action.error == null )
                    result = action.result;
            }
        }

        if( result != null )
        {
            // result (position 1) could contain an exception. In this case we want to wrap
            // it in a runtime exception and throw that.
            if( result[1] != null )
            {
                throw new RuntimeException((String) result[1] );
            }
            else
            {
                // Slot 0 must be a non-null Boolean. Anything else fails with ClassCastException
                // or NullPointerException.
                return ((Boolean) result[0]).booleanValue();
            }
        }
        // Reached only when no result array came back, so the MATLAB error text is not available
        // here.
        throw new RuntimeException( "error calling isObservable" );
    }
    
    /**
     * Carries one isObservable query to the MATLAB thread for a single property name.
     */
    private static class RunMatlabIsObservable implements Runnable
    {
        private UDDObject fUDDObject;
        private String fPropName;
        
        public Object[] result;
        public boolean executed = false;
        public Exception error;
        
        public RunMatlabIsObservable( UDDObject aUDDobject, String propName )
        {
            fUDDObject = aUDDobject;
            fPropName = propName;
        }
                
        public final void run()
        {
            try 
            {
                result = directIsObservable( fUDDObject.fUDInterfacePointer, fPropName );
            }
            catch( Exception e ) 
            {
                error = e;
            }
            executed = true;
            synchronized( this )
            {
                notifyAll();
            }
        }
    }
}
