// Stand-in for the host application's com.mathworks.mwt package: a toolbar (a Swing JToolBar here)
// that lays components out in a row, with spacers between them.
package com.mathworks.mwt;

import javax.swing.JToolBar;
import java.awt.Component;

public class MWToolbar extends JToolBar {
    public MWToolbar() {
        setFloatable(false);
    }

    public void addComponent(Component component) {
        add(component);
    }

    public void addSpacer() {
        addSeparator();
    }
}
