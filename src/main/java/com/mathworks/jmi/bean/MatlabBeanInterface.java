package com.mathworks.jmi.bean;

import com.mathworks.jmi.Support;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Bridges one JavaBean class to MATLAB: keeps its sorted property descriptors, a flat numbering of
 * all listener methods as callbacks, and a static table of live instances keyed by bean ID.
 */
public class MatlabBeanInterface 
{
    public static final int INVALID_CALLBACK = -1;

    /* Empty HGpropertyDescriptor[] used when the bean reports no property
       descriptors. */
    public static final HGpropertyDescriptor[] H_GPROPERTY_DESCRIPTORS =
        new HGpropertyDescriptor[0];
        
    /**
     * Shared by every MatlabBeanInterface; a bean ID maps to one BeanWrapper no matter which bean
     * class created it.
     */
    private static Hashtable    sBeanInstances; //indexed by MaltabBeanID
    /**
     * Weak keys let an unreferenced bean drop out on its own; the value also gives the reverse
     * lookup from instance to bean ID.
     */
    private static WeakHashMap  sBeanFinalizers;
    private static Class sComponentClass;
    private static Class sContainerClass;
    private static Class sWindowClass;
    private static Class sObjectClass;
    private static MatlabBeanInterface classHolder;
    
    private BeanFileData fBeanFileData;
    private BeanInfo fBeanInfo;
    private String fDir;        // JAR File Directory Name
    private String fName;
    private PropertyDescriptor[] fPropDescriptors;
    private EventSetDescriptor[] fEventDescriptors;
    private MethodDescriptor[]   fMethodDescriptors;
    private HGpropertyDescriptor[] fHgPropDescriptors;
    private int fNumProps;
    private int fNumCallbacks;
    private int[]   fCallbackOffsets;
    private Class[] fListenerClasses;
    private EventServer fEventServer;

    static {
        //retrieve awt classes
        try {
            sBeanInstances = new Hashtable();
            sBeanFinalizers = new WeakHashMap();
            // Without AWT the AWT class fields stay null, so the parenting and restore code must
            // not be reached in that mode.
            if (Support.useAWT()) {
                sComponentClass = Class.forName("java.awt.Component");
                sContainerClass = Class.forName("java.awt.Container");
                sWindowClass = Class.forName("java.awt.Window");
            }
            
            sObjectClass = Class.forName("java.lang.Object");
            classHolder = new MatlabBeanInterface();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private MatlabBeanInterface() { }

    /**
     * Sort the PropertyDescriptor array according to the "BeanUtils.SortKey"
     * attribute.
     */
    private void sortPropDescriptors(PropertyDescriptor[] propDescriptors) {
        // Insertion sort: a descriptor with a sort key goes before the first keyed entry whose key
        // is greater, so equal keys keep input order. Descriptors without a key are appended and
        // never move.
        Vector properties = new Vector();

        for (PropertyDescriptor propDescriptor : propDescriptors) {
            boolean added = false;
            String key1 = (String) propDescriptor.getValue("BeanUtils.SortKey");
            if (key1 != null) {
                int numProperties = properties.size();
                for (int propertyIndex = 0; propertyIndex < numProperties; propertyIndex++){
                    PropertyDescriptor pd2 = (PropertyDescriptor)
                                              properties.elementAt(propertyIndex);
                    String key2 = (String) pd2.getValue("BeanUtils.SortKey");
                    if ((key2 != null) && (key2.compareTo(key1) > 0)) {
                        properties.insertElementAt(propDescriptor, propertyIndex);
                        added = true;
                        break;
                    }
                }
            }
            if (!added) {
                properties.addElement(propDescriptor);
            }
        }

        // Writes back in place, so the caller's array, here the BeanInfo's own, comes out
        // reordered.
        int numProperties = propDescriptors.length;
        for (int pi = 0; pi < numProperties; pi++) {
            propDescriptors[pi] = (PropertyDescriptor) properties.elementAt(pi);
        }
    }

    public MatlabBeanInterface(String directory, String filename) {
        fDir = directory;
        fName = filename;
        // Throws if lookupBean returns null; a null BeanInfo instead leaves descriptors, listener
        // data and the event server unset, so later calls fail.
        fBeanFileData = BeanManager.lookupBean(directory, filename);
		fBeanInfo = fBeanFileData.getBeanInfo();

        if (fBeanInfo != null) { /* BeanInfo is valid */
            fPropDescriptors = fBeanInfo.getPropertyDescriptors();
            fEventDescriptors = fBeanInfo.getEventSetDescriptors();
            fMethodDescriptors = fBeanInfo.getMethodDescriptors();
            /* Bean might not have any property descriptors. */
            if (fPropDescriptors == null) {
                fNumProps = 0;
                fHgPropDescriptors = H_GPROPERTY_DESCRIPTORS;
            }
            else {
                // Sorting first fixes the property indices that fPropDescriptors and
                // fHgPropDescriptors share.
                sortPropDescriptors(fPropDescriptors);

                /* Note: We need to copy the array data to a list, as an array
                   is not "structurally modifiable" and therefore can't be used
                   directly when we need to remove certain property descriptors
                   when creating the record-based descriptions thereof. */
                List list = new ArrayList(Arrays.asList(fPropDescriptors));
                /* Initialize capacity of ArrayList to bean's property count to
                   avoid possible re-allocating and copying (but still allow
                   the list to be shrunk later. */
                List descList = new ArrayList(fPropDescriptors.length);

                for (Iterator iter = list.iterator(); iter.hasNext(); ) {
                    PropertyDescriptor pd = (PropertyDescriptor) iter.next();
                    HGpropertyDescriptor hgpd;
                    if (pd instanceof HGpropertyDescriptor) {
                        hgpd = (HGpropertyDescriptor) pd;
                    }
                    else {
                        try {
                            hgpd = new HGpropertyDescriptor(pd.getName(),
                                                            pd.getReadMethod(),
                                                            pd.getWriteMethod());
                        }
                        catch (IntrospectionException e) {
                            // A write method the descriptor rejects is dropped and the property
                            // kept read-only instead of losing it.
                            try {
                                hgpd = new HGpropertyDescriptor(pd.getName(),
                                                                pd.getReadMethod(),
                                                                null);
                                /* Was handled gracefully and we're good to go,
                                   but set existing WriteMethod to null. */
                                pd.setWriteMethod(null);
                            }
                            catch (IntrospectionException e1) {
                                System.out.println("IntrospectionException in "
                                  + fName + " for property \""
                                  + pd.getName() + "\": " + e1.getMessage());
                                /* Remove the problem property from the list and
                                   continue on to the next. */
                                iter.remove();
                                // Removing through the iterator keeps list in step with descList,
                                // so both keep matching indices.
                                continue;
                            }
                        }
                        // HG properties already built by the bean keep their own access and type;
                        // only converted ones get these values.
                        if (hgpd.getWriteMethod() != null) {
                            hgpd.setAccess(995);
                        }
                        else {
                            hgpd.setAccess(513);
                        }
                        // hidden properties get type 5
                        if (pd.isHidden())
                            hgpd.setType(5);
                    }
                    descList.add(hgpd);
                }
                /* If some property descriptors were removed, replace the
                   bean's descriptors with the filtered list so that both
                   arrays keep the same property indices. */
                this.fNumProps = descList.size();
                // Holds because every path either appends to descList or removes from list.
                assert this.fNumProps == list.size();
                this.fHgPropDescriptors = (HGpropertyDescriptor[])
                    descList.toArray(new HGpropertyDescriptor[this.fNumProps]);
                // Only rebuilt when something was dropped, so getPropInfos can pair entries i of
                // both arrays.
                if (this.fPropDescriptors.length != this.fNumProps) {
                    this.fPropDescriptors =
                        (PropertyDescriptor[])list.toArray(new PropertyDescriptor[this.fNumProps]);
                }
            }

            makeListenerData();

            fEventServer = new EventServer(this);
        }
    }
    
    // Create a new instance of the JavaBean with given index #
    public Object makeBeanInstance(int beanID) {
        Object beanInstance;
        beanInstance = fBeanFileData.getInstance();
        addBeanInstance(beanInstance, beanID);
        return beanInstance;
    }

    // Add an instance of the JavaBean with given index #
    // the instance object must be an instance of the MatlabBeanInterface's class
    public void addBeanInstance(Object beanInstance, int beanID) {
        // A bean ID that is already registered is left untouched, so the first instance wins and
        // the new one is not tracked.
        if (getBeanWrapper(beanID) == null) {
            // One handler slot per event set, indexed like fEventDescriptors.
            BeanWrapper beanWrapper = new BeanWrapper(beanInstance, fListenerClasses.length);
            // store in table with instance id as key
            sBeanInstances.put(new Integer(beanID), beanWrapper);
            sBeanFinalizers.put(beanInstance, new BeanFinalizeNotifier(beanID));            
        }
    }    

    // retrieve a Bean instance given the BEANID
    public static Object getBeanInstance(int beanID) {
        BeanWrapper beanWrapper;      
        Object beanInstance = null;
        beanWrapper = (BeanWrapper) sBeanInstances.get(new Integer(beanID));
        if (beanWrapper != null) {
            beanInstance = beanWrapper.getBean();
        }
        return beanInstance;
    }    
    
    public Class getBeanClass() {
        return fBeanInfo.getBeanDescriptor().getBeanClass();
    }

    // retrieve a BeanWrapper given the BEANID
    private BeanWrapper getBeanWrapper(int beanID) {        
        return (BeanWrapper) sBeanInstances.get(new Integer(beanID));
    }
    
    // retrieve bean ID for a given instance of the bean created by this class
    public static int getBeanIndex(Object beanObject) {
        // 0 means the object is not a tracked bean, so bean IDs should start at 1.
        int beanIndex = 0;
        BeanFinalizeNotifier notifier = (BeanFinalizeNotifier)sBeanFinalizers.get(beanObject);
        if (notifier != null) { beanIndex = notifier.getIndex(); }
        return beanIndex;
    }

    // remove the Bean instance with the given beanID
    // if destroyed is true, the bean is being destroyed by the application
    //    (i.e., not by matlab, or here).  Thus, we don't want to explicitly 
    //    dispose the bean here again
    // if restore is true, the bean is also hidden, detached from its parent
    //    and disposed in the AWT.
    public void removeBeanInstance(int beanID, boolean restore, boolean destroyed) {
        // remove this bean from each listener that it was registered with 
        BeanWrapper beanWrapper = getBeanWrapper(beanID);
        if (beanWrapper != null) {
        	int listenerIndex = 0;
            for(; listenerIndex < fListenerClasses.length; listenerIndex++) {
                // if handler is not null - need to remove it
                if (beanWrapper.getHandler(listenerIndex) != null) {
                    Object[] args = new Object[1];
                    args[0] = beanWrapper.getHandler(listenerIndex);
                    Method m = fEventDescriptors[listenerIndex].getRemoveListenerMethod();
                    // skip listeners without a remove-listener method
                    if (m != null) {
                        try {
                            m.invoke(beanWrapper.getBean(), args);
                            // A handler whose removal throws stays in the slot; the error is
                            // swallowed.
                            beanWrapper.setHandler(null, listenerIndex);
                        // Don't display exceptions from this
                        } catch (Exception exc) { 
                         }                        
                    }
                }
            }
            
            sBeanInstances.remove(new Integer(beanID));
            if (beanWrapper.getBean() != null) {
                sBeanFinalizers.remove(beanWrapper.getBean());
            }
            
            // dispose the bean from the AWT when in restore mode
            if (Support.useAWT() && !destroyed){
                // Hides and detaches first, then disposes if the bean is also a Window.
                if (restore && beanWrapper.getBean() != null) {
                    Object component = Beans.getInstanceOf(beanWrapper.getBean(), sComponentClass);
                    if (component instanceof Component) {
                        ((Component) component).setVisible(false);
                        Container c = ((Component) component).getParent();
                        if (c instanceof Container) {
                            c.remove((Component) component);
                        }
                    }
                    
                    Object window = Beans.getInstanceOf(beanWrapper.getBean(), sWindowClass);
                    if (window instanceof Window) {
                        ((Window) window).dispose();
                    }
                }
            }
        }
    }

    /**
     * Determines whether it is acceptable to set the given parent as the parent
     * of the given child
     */
    public boolean canChildParentRelationshipExist(Object child, Object parent) {
        
        boolean acceptableRelationship = false;
        // A null parent always passes, meaning detach.
        if (parent == null) {
            acceptableRelationship = true;
        } else if (Beans.isInstanceOf(parent, sContainerClass)
                && Beans.isInstanceOf(child, sComponentClass)) {
            
            acceptableRelationship = true;
        }
        return acceptableRelationship;
    }

    public void setBeanParent(Object child, Object aParent) {
        // child and parent are Bean instances of this class
        // so we need to find out if they are AWT components if they 
        // have a parent relationship
        Object parent = null;
        if (aParent != null)
            parent = Beans.getInstanceOf(aParent, sContainerClass);

        Object component = Beans.getInstanceOf(child, sComponentClass);
        if (component instanceof Component) {
            Container c = ((Component) component).getParent();
            // Only re-parents when the parent changes, so setting the same parent again does not
            // remove and re-add the component.
            if (c != parent) {
                if (c != null) {
                    c.remove((Component) component);
                }

                if ((parent != null) && (parent instanceof Container)) {
                    ((Container) parent).add((Component) component);
                }
            }
        }
    }
    
    public int getNumberOfCallbacks() {
        return fNumCallbacks;
    }
    
    /**
     * Callbacks are numbered flat: listener i owns indices fCallbackOffsets[i] up to
     * fCallbackOffsets[i+1]. With listeners of 2 and 3 methods, offsets are {0,2,5}, so (1,1)
     * gives 3. Negative indices are not checked.
     */
    public int getCallbackIndex(int listenerIndex, int eventIndex) {
        int callbackIndex = INVALID_CALLBACK;
        if (listenerIndex < fListenerClasses.length) {
            if (eventIndex < fCallbackOffsets[listenerIndex + 1] - fCallbackOffsets[listenerIndex]) {
                callbackIndex = fCallbackOffsets[listenerIndex] + eventIndex;
            }
        }
        return callbackIndex;        
    }
    
    /**
     * Inverse of getCallbackIndex: with offsets {0,2,5}, callback 3 gives listener 1; 5 or more
     * gives -1.
     */
    public int getListenerIndex(int callbackIndex) {
        int listenerIndex = 0;
        if (callbackIndex < 0) {
            listenerIndex = -1;
        } else {
            for(; listenerIndex < fListenerClasses.length; listenerIndex++) {
                if (callbackIndex < fCallbackOffsets[listenerIndex + 1]) { break; }
            }
            if (listenerIndex >= fListenerClasses.length) { listenerIndex = -1; }
        }
        return listenerIndex;
    }
    public void addCallback(int beanID, int callbackID, EventCallback callback) {
        fEventServer.addCallback(beanID, callbackID, callback);         
        BeanWrapper beanWrapper = getBeanWrapper(beanID);
        // Callbacks for one listener share a single handler, which is built and attached only once
        // per bean and listener.
        int listenerIndex = getListenerIndex(callbackID);
        if (beanWrapper.getHandler(listenerIndex) == null) {
            try {
                Class[] ctorArgs = new Class[4];
                ctorArgs[0] = fEventServer.getClass();
                ctorArgs[1] = sObjectClass;
                ctorArgs[2] = int.class;
                ctorArgs[3] = int.class;
                // The generated listener class must expose a public (EventServer, Object, int,
                // int) constructor.
                Constructor handlerCtor = fListenerClasses[listenerIndex].getConstructor(ctorArgs);
                Object[] invokeArgs = new Object[4];
                invokeArgs[0] = fEventServer;
                invokeArgs[1] = beanWrapper.getBean();
                invokeArgs[2] = new Integer(beanID);
                invokeArgs[3] = new Integer(listenerIndex);
                Object[] addArgs = new Object[1];
                addArgs[0] = handlerCtor.newInstance(invokeArgs);
                fEventDescriptors[listenerIndex].getAddListenerMethod().invoke(beanWrapper.getBean(), addArgs);
                beanWrapper.setHandler(addArgs[0], listenerIndex);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }
    
    public void removeCallback(int beanID, int callbackID) {
        // Negative IDs are not filtered here.
        if (callbackID < fNumCallbacks) {
            fEventServer.removeCallback(beanID, callbackID);
        }
    }
    
    public PropInfo[] getPropInfos() {
        // Returns null, not an empty array, when there are no properties.
        PropInfo[] props = null;
        if (fNumProps > 0) {
            props = new PropInfo[fNumProps];
            for (int i = 0; i < fNumProps; i++) {
                props[i] = new PropInfo(fPropDescriptors[i], fHgPropDescriptors[i]);
            }
        }
        return props;
    }
    
    public EventInfo[] getEventInfos() {
        // Sized from fNumCallbacks, so entries come in the same flat order as the callback
        // indices.
        EventInfo[] events = new EventInfo[fNumCallbacks];
        int eventIndex = 0;
        if (fEventDescriptors != null) {
            for(int listenerIndex = 0; listenerIndex < fEventDescriptors.length; listenerIndex++) {
                Method[] eventMethods = fEventDescriptors[listenerIndex].getListenerType().getMethods();
                
                for(int methodIndex = 0; methodIndex < eventMethods.length; methodIndex++) {
                    events[eventIndex++] = new EventInfo(eventMethods[methodIndex]);
                }
            }
        }
        return events;
    }

    public MethodInfo[] getMethodInfos() {
		MethodInfo[] methods = null;
		if (fMethodDescriptors != null) {
			methods = new MethodInfo[fMethodDescriptors.length];
			for (int i = 0; i < fMethodDescriptors.length; i++) {
				methods[i] = new MethodInfo(fMethodDescriptors[i]);
			}
		}
		return methods;
	}


    private void makeListenerData() {
        /* For each event set, record where its callbacks start in the flat
           callback numbering and the handler class used to listen to it. */
        fCallbackOffsets = new int[fEventDescriptors.length + 1];
        fListenerClasses = new Class[fEventDescriptors.length];
        fCallbackOffsets[0] = 0;
        fNumCallbacks = 0;

        for(int listenerIndex = 0; listenerIndex < fEventDescriptors.length; ++listenerIndex) {
            Class listenerClass = fEventDescriptors[listenerIndex].getListenerType();             
            fCallbackOffsets[listenerIndex + 1] = fCallbackOffsets[listenerIndex] + listenerClass.getMethods().length;
            fListenerClasses[listenerIndex] = ListenerClassServer.getListenerClass(listenerClass);
            fNumCallbacks += listenerClass.getMethods().length;
        }
    }
    
    /**
     * Manual test harness; the jar path and bean names must exist locally.
     */
    public static void main(String[] args)
    {
        String jarName = new String("d:\\Java\\BDK\\jars");
        String fileName = new String("FigureBean");
        MatlabBeanInterface mbi = new MatlabBeanInterface(jarName, fileName);        
        MatlabBeanInterface mbi2 = new MatlabBeanInterface(jarName, "sunw.demo.UIControl.UIControl");
        MatlabBeanInterface mbi3 = new MatlabBeanInterface(jarName, "hgPushButton");
        mbi.makeBeanInstance(1);
        
        Object parent;
        Object child;
        parent = getBeanInstance(1);
        ((Component) parent).setVisible(true);
        
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                child = mbi3.makeBeanInstance(i * 10 + j + 3);
                mbi3.setBeanParent(child, parent);
            }
        }
        
        mbi2.makeBeanInstance(2);
        Object test = getBeanInstance(2);
        ((Container) parent).add((Component) test);
    }
}
