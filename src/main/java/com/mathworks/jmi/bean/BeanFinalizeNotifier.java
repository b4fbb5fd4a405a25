/*
 * Sends an event carrying the bean index and the creating context's handle when garbage collection
 * finalizes this object.
 */
package com.mathworks.jmi.bean;

import com.mathworks.mvm.context.MvmContext;

class BeanFinalizeNotifier
{
    private static final int BEAN_FINALIZE_EVENT = 0;
    private int fBeanIndex;
    private long fMvmID;

    BeanFinalizeNotifier(final int beanIndex)
    {
        fBeanIndex = beanIndex;
        // Captured at construction, not looked up in finalize.
        fMvmID = MvmContext.get().getHandle();
    }

    int getIndex() {
        return fBeanIndex;
    }

    protected void finalize() throws Throwable {
        MatlabCallbackInterface.createMatlabEvent(BEAN_FINALIZE_EVENT, new CallbackData(null, fBeanIndex, 0, null), fMvmID);
    }
}
