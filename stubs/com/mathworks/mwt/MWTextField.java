// Stand-in for the host application's com.mathworks.mwt package: a one-line text field (a Swing
// JTextField here).
package com.mathworks.mwt;

import javax.swing.JTextField;

public class MWTextField extends JTextField {
    public MWTextField(int columns) {
        super(columns);
    }
}
