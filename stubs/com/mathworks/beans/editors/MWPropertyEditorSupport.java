// Stand-in for the host application's com.mathworks.beans.editors package: the JDK's property
// editor support plus an icon and in-place editing with an explicit apply step. By default an
// editor has no icon, no in-place editing and nothing to apply.
package com.mathworks.beans.editors;

import java.awt.Image;
import java.beans.PropertyEditorSupport;

public class MWPropertyEditorSupport extends PropertyEditorSupport {
    public Image getIcon() {
        return null;
    }

    public boolean supportsInPlaceEditing() {
        return false;
    }

    public boolean canApply() {
        return false;
    }

    public void apply() {
    }
}
