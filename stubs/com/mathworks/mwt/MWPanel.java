// Stand-in for the host application's com.mathworks.mwt package: a panel (a Swing JPanel here,
// which has its look-and-feel font before it is shown).
package com.mathworks.mwt;

import javax.swing.JPanel;
import java.awt.LayoutManager;

public class MWPanel extends JPanel {
    public MWPanel() {
    }

    public MWPanel(LayoutManager layout) {
        super(layout);
    }
}
