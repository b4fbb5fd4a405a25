// Stand-in for the host application's com.mathworks.mwt package: a text label (a Swing JLabel here).
package com.mathworks.mwt;

import javax.swing.JLabel;

public class MWLabel extends JLabel {
    public MWLabel(String text) {
        super(text);
    }
}
