// Stand-in for the host application's com.mathworks.beans.editors package: a property editor that
// may name a key under which the property descriptor holds data for it.
package com.mathworks.beans.editors;

import java.beans.PropertyEditor;

public interface EnhancedPropertyEditor extends PropertyEditor {
    boolean hasAttachedData();

    String getDataKey();
}
