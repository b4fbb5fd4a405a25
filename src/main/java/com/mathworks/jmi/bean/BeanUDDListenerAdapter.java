/*
 * Binds an event server to one bean, bean index and event index, so a callback needs only the
 * event data and a callback index.
 */
package com.mathworks.jmi.bean;

import com.mathworks.mvm.context.MvmContext;

public class BeanUDDListenerAdapter {
    private EventServer fEventServer;
    private Object fBean;
    private int fBeanIndex;
    private int fEventIndex;
    private long fMvmId;

    public BeanUDDListenerAdapter(final EventServer eventServer, final Object bean, final int beanIndex, final int eventIndex) {
        fEventServer = eventServer;
        fBean = bean;
        fBeanIndex = beanIndex;
        fEventIndex = eventIndex;
        // Handle of the creating context, passed along with every callback.
        fMvmId = MvmContext.get().getHandle();
    }

    public final void executeCallback(final Object eventData, final int callbackIndex) {
        fEventServer.executeCallback( fBean, fBeanIndex, fEventIndex, callbackIndex, eventData, fMvmId );
    }
}
