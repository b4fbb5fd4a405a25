// Stand-in for the host application's com.mathworks.util package: a hook the embedding code
// installs through FactoryUtils; subclasses override the methods they provide.
package com.mathworks.util;

public class FactoryUtilAdapter {
    public FactoryUtilAdapter() {
    }

    public Object getValue() {
        return null;
    }

    public boolean callBooleanMethod(final Object target) {
        return false;
    }

    public void callVoidMethod(final Object target) {
    }
}
