package com.mathworks.jmi.bean;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.NativeMatlab;

/** An abstract class which must be extended for specific usage.
 * <p>
 * The execute method is called when a listened-to event occurs.
 *
 * <p>
 * Listeners are not serializable.
 *
 */
public abstract class UDDListener  {
    /**
     * Native listener handle, 0 when no listener exists; volatile because it may be written on the
     * MATLAB thread and read on others.
     */
    private volatile long fJListenerPointer;

    /**
     * Runs the native construction on the MATLAB thread when the constructor was called from
     * another thread.
     */
    private static class ListenerConstructorInMatlab implements Runnable {
         private UDDListener      fListener;
         private final UDDObject[]        fContainers;
         private final UDDObject[]        fSources;
         private final String             fEventType;
         private final boolean            fAutoDestroy;

         /**
          * executed and error are set after the call and waiters are woken through notifyAll on
          * this object; both fields are plain, not volatile.
          */
         public boolean executed = false;
         public Exception error;

         public ListenerConstructorInMatlab(UDDListener listener,
                                            UDDObject[] containers,
                                            UDDObject[] sources,
                                            String eventType,
                                            boolean autoDestroy) {
             this.fListener    = listener;
             this.fContainers  = containers;
             this.fSources     = sources;
             this.fEventType   = eventType;
             this.fAutoDestroy = autoDestroy;
         }

         /**
          * Any exception from the native call is stored in error instead of propagating, so
          * executed is always set afterwards.
          */
         public final void run() {
             try {
                 this.fListener.directConstructListener(this.fContainers,this.fSources,this.fEventType,this.fAutoDestroy);
             } catch (Exception e) {
                 this.error = e;
             }
             this.executed = true;
             synchronized(this) {
                 this.notifyAll();
             }
         }
    }

    /**
     * The native methods must run on the MATLAB thread; the public methods route calls there when
     * needed.
     */
    private native void directConstructListener(UDDObject[] containers,
                                                UDDObject[] sources,
                                                String eventType,
                                                boolean autoDestroy);
    private native void    directDisposeListener(long jJPointer);
    private native void    directEnableListener(long jJPointer,boolean enable);
    private native boolean directIsListenerEnabled(long jJPointer);

    /**
     * Validates the arguments, then builds the native listener directly on the MATLAB thread or
     * queues the work to run there.
     */
    private void constructListener(UDDObject[] containers,
                                   UDDObject[] sources,
                                   String eventType,
                                   boolean autoDestroy) {

        // A null array throws NullPointerException at .length; a null element is rejected
        // explicitly before anything native is done.
        for (int i=0; i < containers.length;i++)
            if (containers[i] == null)
                throw new NullPointerException();

        for (int i=0; i < sources.length;i++)
            if (sources[i] == null)
                throw new NullPointerException();

        if (eventType == null)
            throw new NullPointerException();

        if (NativeMatlab.nativeIsMatlabThread()) {
            this.directConstructListener(containers,sources,eventType,autoDestroy);
        } else {
            // Queued work runs later, so the constructor can return before the listener exists and
            // isValid may still be false.
            com.mathworks.jmi.Matlab.whenMatlabReady(new ListenerConstructorInMatlab(this,containers,sources,eventType,autoDestroy));
        }
    }

    /** Create the listener to respond to events of the sources within the containers.
     *
     * @param containers UDDObjects that must be the source of all events.
     * @param sources    UDDObjects that must be part of event.
     * @param eventType Event type string.
     * @param autoDestroy Automatically destroy this listener when one of the containers dies.
     */
    public UDDListener(UDDObject[] containers, UDDObject[] sources,
                       String eventType, boolean autoDestroy) {
        // Calls the private method from the constructor; a subclass's fields are not yet
        // initialised when construction runs on this thread.
        this.constructListener(containers,sources,eventType,autoDestroy);
    }

    /** Create the listener to respond to "source" being changed by "container".
     *
     * @param container A UDDObject that must be the source of all events.
     * @param sources   UDDObjects that must be part of event.
     * @param eventType Event type string.
     * @param autoDestroy Automatically destroy this listener when one of the containers dies.
     */
    public UDDListener(UDDObject container, UDDObject[] sources,
                       String eventType, boolean autoDestroy) {
        this.constructListener(new UDDObject[] {container},sources,eventType,autoDestroy);
    }

    /** Create the listener to respond to events of the sources within the containers,
     * and to automatically remove itself from the list of listeners when a container
     * is destroyed or cleared.
     *
     * @param containers UDDObjects that must be the source of all events.
     * @param sources    UDDObjects that must be part of event.
     * @param eventType Event type string.
     */
    public UDDListener(UDDObject[] containers, UDDObject[] sources, String eventType) {
        this.constructListener(containers,sources,eventType,true);
    }

    /** Create the listener to respond to "source" being changed by "container",
     * and to automatically remove itself from the list of listeners when "container"
     * is destroyed or cleared.
     *
     * @param container A UDDObject that must be the source of all events.
     * @param sources   UDDObjects that must be part of event.
     * @param eventType Event type string.
     */
    public UDDListener(UDDObject container, UDDObject[] sources, String eventType) {
        this.constructListener(new UDDObject[] {container},sources,eventType,true);
    }

    /** Create the listener to respond to "source" being changed by "container".
     *
     * @param container A UDDObject that must be the source of all events.
     * @param source    A UDDObject that must be part of event.
     * @param eventType Event type string.
     * @param autoDestroy Automatically destroy this listener when one of the containers dies.
     */
    public UDDListener(UDDObject container, UDDObject source, String eventType,
                       boolean autoDestroy) {
        this.constructListener(new UDDObject[] {container},new UDDObject[] {source},eventType,autoDestroy);
    }

    /** Create the listener to respond to "source" being changed by "container",
     * and to automatically remove itself from the list of listeners when "container"
     * is destroyed or cleared.
     *
     * @param container A UDDObject that must be the source of all events.
     * @param source    A UDDObject that must be part of event.
     * @param eventType Event type string.
     */
    public UDDListener(UDDObject container, UDDObject source, String eventType) {
        this.constructListener(new UDDObject[] {container},new UDDObject[] {source},eventType,true);
    }

    /**
     * Runs disposal of the native listener on the MATLAB thread.
     */
    private static class ListenerDispose implements Runnable {
         private UDDListener      fListener;
         public boolean executed = false;
         public Exception error;

         public ListenerDispose(UDDListener listener) {
             this.fListener    = listener;
         }

         public final void run() {
             try {
                 // Reads the pointer at run time, not at queue time, so it sees any value set by a
                 // construction that completed earlier.
                 this.fListener.directDisposeListener(this.fListener.fJListenerPointer);
             } catch (Exception e) {
                 this.error = e;
             }
             this.executed = true;
             synchronized(this) {
                 this.notifyAll();
             }
         }
    }

    /** Single object listener; the object is used as both container and source.
     */

    public UDDListener(UDDObject object, String eventType) {
        // The same one-element array is passed as both containers and sources, and the listener
        // destroys itself automatically.
        UDDObject[] objects = new UDDObject[] { object };
        this.constructListener(objects,objects,eventType,true);
    }

    /**
     * Called for each event the listener receives while enabled.
     */
    public abstract void execute(UDDObject container, UDDObject event);

    /** Check if the listener is valid.
     * @return true if valid otherwise false.
     */
    public final boolean isValid() {
        // Turns true only once native construction has set the pointer, which may be after the
        // constructor returns.
        return this.fJListenerPointer != 0;
    }

    /** Enable-disable listener.
     */
    private static class ListenerSetEnabled implements Runnable {
         private UDDListener      fListener;
         private boolean          fEnabled;

         public boolean executed = false;
         public Exception error;

         public ListenerSetEnabled(UDDListener listener,boolean enable) {
             this.fListener    = listener;
             this.fEnabled     = enable;
         }

         public final void run() {
             try {
                 this.fListener.directEnableListener(this.fListener.fJListenerPointer,this.fEnabled);
             } catch (Exception e) {
                 this.error = e;
             }
             this.executed = true;
             synchronized(this) {
                 this.notifyAll();
             }
         }
    }

    /** Set the enablement of the listener.  If enabled, the listener can respond
     * to events.  The execute(.) method will be called.  When the listener is
     * disabled the execute method is not called when events occur.
     * @param enabled set true for allowing execute method to run, false otherwise.
     */
    public final void setEnabled(boolean enabled) {
        // From another thread this change is queued, so isEnabled may still return the old value
        // right after this call.
        if (NativeMatlab.nativeIsMatlabThread()) {
            this.directEnableListener(fJListenerPointer,enabled);
        } else {
            com.mathworks.jmi.Matlab.whenMatlabReady(new ListenerSetEnabled(this,enabled));
        }
    }

    /** Check the enablement of the listener.  If enabled, the listener can respond
     * to events.  The execute(.) method will be called.  When the listener is
     * disabled the execute method is not called when events occur.
     * @return true => enabled, false => disabled.
     */
    public final boolean isEnabled() {
        if (NativeMatlab.nativeIsMatlabThread()) {
            return this.directIsListenerEnabled(this.fJListenerPointer);
        }
        // From another thread the query runs on the MATLAB thread, and this thread waits for it.
        ListenerIsEnabled query = new ListenerIsEnabled(this);
        com.mathworks.jmi.Matlab.whenMatlabReady(query);
        boolean interrupted = false;
        synchronized(query) {
            while (!query.executed) {
                try {
                    query.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (query.error != null) {
            throw new RuntimeException(query.error);
        }
        return query.fEnabled;
    }

    /** Query the enablement of the listener on the MATLAB thread.
     */
    private static class ListenerIsEnabled implements Runnable {
         private UDDListener      fListener;
         private boolean          fEnabled;

         public boolean executed = false;
         public Exception error;

         public ListenerIsEnabled(UDDListener listener) {
             this.fListener    = listener;
         }

         public final void run() {
             try {
                 this.fEnabled = this.fListener.directIsListenerEnabled(this.fListener.fJListenerPointer);
             } catch (Exception e) {
                 this.error = e;
             }
             synchronized(this) {
                 this.executed = true;
                 this.notifyAll();
             }
         }
    }

    /**
     * From a thread other than MATLAB's, disposal is queued and happens later.
     */
    public final void dispose() {
        if (NativeMatlab.nativeIsMatlabThread()) {
            this.directDisposeListener(this.fJListenerPointer);
        }  else {
            com.mathworks.jmi.Matlab.whenMatlabReady(new ListenerDispose(this));
        }
    }
}
