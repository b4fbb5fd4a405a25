package com.mathworks.jmi.types;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.mdt.MatlabCallable;
import com.mathworks.jmi.mdt.MatlabEventQueue;
import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.mwt.MWLabel;
import com.mathworks.mwt.MWPanel;
import com.mathworks.mwt.MWTextField;
import com.mathworks.mwt.MWToolbar;
import com.mathworks.util.Log;
import com.mathworks.util.ResolutionUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ResourceBundle;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/*
 * A GUI to edit an MLArrayRef value.
 *
 */
public class MLArrayRefEditorPanel extends MWPanel {

    static ResourceBundle fRes = ResourceBundle.getBundle("com.mathworks.jmi.types.resources.RES_Types");
    
    /**
     * True only while evaluateExpression is running, so that isEditing reports an edit in
     * progress.
     */
    private boolean fEvaluatingExpression = false;

    // Status of variable ref
    private static final int STATUS_OK = 1;
    private static final int STATUS_TOO_LARGE = 4;
    private static final int STATUS_EMPTY = 7;

    // Reflective references to ArrayView class
    private static final String ARRAYVIEW = "com.mathworks.ide.arrayeditor.ArrayView";
    private static final String SETREF = "setVariableRef";
    private static final String GETREF = "getVariableRef";
    private static final String SETWIDTH = "setVarWidth";
    private static final String GETWIDTH = "getVarWidth";
    private static final String SETHEIGHT = "setVarHeight";
    private static final String GETHEIGHT = "getVarHeight";
    private static final String ADDLISTENER = "addArrayViewListener";
    private static final String ADDEDITINGLISTENER = "addArrayViewEditingListener";
    private static final String REMOVEEDITINGLISTENER = "removeArrayViewEditingListener";
    private static final String SETTABLESIZE = "setPreferredTableSize";
    private static final String GETSTATUS = "getStatus";
    private static final String ISEDITING = "isEditing";
    
    /**
     * These must match the ArrayView method signatures exactly for getMethod to find them.
     * Primitive int parameters are declared as int.class, and invoke unboxes the Integer
     * arguments.
     */
    private static final Class[] LISTENARG = {ActionListener.class};
    private static final Class[] NOARGS = new Class[0];
    private static final Class[] REFARG = {MLArrayRef.class};
    private static final Class[] INT1ARG = {int.class};
    private static final Class[] INT2ARGS = {int.class, int.class};
    
    // Gui state
    private Component fArrayView;
    private Class fArrayViewClass;
    private MWTextField fHeightField, fWidthField, fExpressionField;
    
    MLArrayRefEditorPanel(MLArrayRef ref) {
        setLayout(new BorderLayout());

        // Create ArrayView child
        fArrayView = newArrayView(ref);

        // Have a nice little toolbar across the top of array view
        MWToolbar bar = new MWToolbar();

        ExpressionHandler expressionHandler = new ExpressionHandler();
        MWPanel expressionPanel = new MWPanel(new FlowLayout());

        // Font size scaled for the screen resolution
        Font font = getFont();
        int fsOriginal = font.getSize();
        int fsScaled = ResolutionUtils.scaleSize(fsOriginal);
        Font smallerFont = font.deriveFont((float) fsScaled);

        // Expression text field
        fExpressionField = new MWTextField(12);
        fExpressionField.addActionListener(expressionHandler);
        fExpressionField.addFocusListener(expressionHandler);
        fExpressionField.setFont(smallerFont);
        expressionPanel.add(new MWLabel(fRes.getString("label.enter_expression")));
        expressionPanel.add(fExpressionField);
        
        // Height field
        MWPanel sizePanel = new MWPanel(new FlowLayout());
        sizePanel.add(new MWLabel(fRes.getString("label.size")));
        fHeightField = new MWTextField(6);
        fHeightField.setFont(smallerFont);
        EventHandler eventHandler = new EventHandler();
        fHeightField.addActionListener(eventHandler);
        fHeightField.addFocusListener(eventHandler);
        sizePanel.add(fHeightField);
        sizePanel.add(new MWLabel(fRes.getString("label.by")));
    
        // Width field
        fWidthField = new MWTextField(6);
        // Each size field gets its own handler, so each field has its own reentry guard.
        eventHandler = new EventHandler();
        fWidthField.addActionListener(eventHandler);
        fWidthField.addFocusListener(eventHandler);
        sizePanel.add(fWidthField);
        fWidthField.setFont(smallerFont);

        // Add components to parent panel
        bar.addComponent(expressionPanel);
        bar.addSpacer();
        bar.addComponent(sizePanel);

        // Display panel
        add(fArrayView, BorderLayout.CENTER);
        add(bar, BorderLayout.NORTH);
    }

    // Listens to the expression text field and evaluates the entered expression.
    private class ExpressionHandler extends FocusAdapter implements ActionListener {
        private boolean fDealingWithIt = false;
        // This is used to register a request to evaluate an expression defined in the text field.
        public void actionPerformed(ActionEvent e) {
            evaluate(fExpressionField.getText());
        }
        // This is used to register a request to evaluate an expression defined in the text field
        // when the focus leaves the text field.
        public void focusLost(FocusEvent e) {
            evaluate(fExpressionField.getText());
        }
        /**
         * Enter and focus loss both evaluate the field. The flag stops a nested call, such as a
         * focus loss caused by the error dialog, from evaluating the same text again.
         */
        private void evaluate(String expression) {
            if (!fDealingWithIt) {
                fDealingWithIt = true;
                if (expression != null && expression.length() > 0) {
                    evaluateExpression(expression,MLArrayRefEditorPanel.this);
                }
                fDealingWithIt = false;
            }
        }
    }

    private class EventHandler extends FocusAdapter implements ActionListener {
        private boolean fDealingWithIt = false;
        // Fired by the height/width text fields and whenever ArrayView sends an ActionEvent
        // (regardless of status)
        public void actionPerformed(ActionEvent e) {
            // Any other source is the ArrayView itself, via the listener registered in
            // newArrayView. That event resyncs both fields from the view.
            if (e.getSource() instanceof MWTextField) {
                updateViaTextField((MWTextField)e.getSource());
            } else {
                fHeightField.setText(Integer.toString(getVarHeight()));
                fWidthField.setText(Integer.toString(getVarWidth()));
                // Enable/disable the width and height after an event
                int status = getStatus();
                // getStatus returns 0 when the view is unavailable or the call fails. That matches
                // none of these codes, so the fields are disabled.
                if (status != STATUS_OK && status != STATUS_TOO_LARGE && status != STATUS_EMPTY) {
                    fHeightField.setEnabled(false);
                    fWidthField.setEnabled(false);
                } else {
                    fHeightField.setEnabled(true);
                    fWidthField.setEnabled(true);
                }
                fArrayView.repaint();
            }
        }
        // This is used to register a modification in the size of the array. Specifically, when a
        // request is made to modify the ArrayView height/width via text fields.
        public void focusLost(FocusEvent e) {
            updateViaTextField((MWTextField)e.getSource());
        }
        /**
         * Accepts any integer of zero or more. Unparsable, negative or overflowing text is
         * replaced with the view's current size. A value equal to the current size is not sent
         * again.
         */
        private void updateViaTextField(MWTextField src) {
            if (!fDealingWithIt) {
                fDealingWithIt = true;
                String text = src.getText();
                // Stays -1 when parsing fails, which sends the input down the reset branch.
                int value = -1;
                try {
                    value = Integer.parseInt(text);
                } catch (Exception e) {
                }
                int defaultValue;
                if (src == fWidthField) {
                    defaultValue = getVarWidth();
                } else {
                    defaultValue = getVarHeight();
                }
                if (value >= 0) {
                    if (value != defaultValue) {
                        if (src == fWidthField) {
                            setVarWidth(value);
                        } else {
                            setVarHeight(value);
                        }
                    }
                } else {
                    src.setText(Integer.toString(defaultValue));
                }
                fDealingWithIt = false;
            }
        }
    }

    /**
     * Returns null if the view is unavailable or the reflective call fails.
     */
    MLArrayRef getRef() {
        MLArrayRef ref = null;
        if (fArrayViewClass != null) {
            try {
                Object[] args = new Object[0];
                ref = (MLArrayRef)fArrayViewClass.getMethod(GETREF,NOARGS)
                    .invoke(fArrayView,args);
            } catch (Exception e) {
                ref = null;
            }
        }
        return ref;
    }

    /**
     * Failures are swallowed. The view simply keeps its previous reference.
     */
    void setRef(MLArrayRef ref) {
        if (fArrayViewClass != null) {
            try {
                Object[] args = new Object[1];
                args[0] = ref;
                fArrayViewClass.getMethod(SETREF,REFARG)
                    .invoke(fArrayView,args);
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Clears the field whether or not evaluation succeeded. A null argument only beeps and leaves
     * the current reference displayed.
     */
    void expressionEvaluated(MLArrayRef expression) {
        fExpressionField.setText("");
        if (expression != null) {
            setRef(expression);
        } else {
            // Small message to user that expression has failed
            Toolkit.getDefaultToolkit().beep();
        }
    }

    private int getStatus() {
        int status = 0;
        if (fArrayViewClass != null) {
            try {
                Object[] args = new Object[0];
                Integer result = (Integer)fArrayViewClass.getMethod(GETSTATUS,NOARGS)
                    .invoke(fArrayView,args);
                status = result.intValue();
            } catch (Exception e) {
                status = 0;
            }
        }
        return status;        
    }

    /**
     * An expression being evaluated counts as editing, even when the view itself is idle.
     */
    public boolean isEditing() {
        if (fEvaluatingExpression) {
            return true;
        }
        boolean isEditing = false;
        if (fArrayViewClass != null) {
            try {
                Object[] args = new Object[0];
                Boolean result = (Boolean)fArrayViewClass.getMethod(ISEDITING,NOARGS)
                    .invoke(fArrayView,args);
                isEditing = result.booleanValue();
            } catch (Exception e) {
                isEditing = false;
            }
        }
        return isEditing;        
    }
    
    private int getVarWidth() {
        int width = 0;
        if (fArrayViewClass != null) {
            try {
                Object[] args = new Object[0];
                Integer result = (Integer)fArrayViewClass.getMethod(GETWIDTH,NOARGS)
                    .invoke(fArrayView,args);
                width = result.intValue();
            } catch (Exception e) {
                width = 0;
            }
        }
        return width;        
    } 
  
    private void setVarWidth(int width) {
        if (fArrayViewClass != null) {
            try {
                Object[] args = new Object[1];
                args[0] = new Integer(width);    
                fArrayViewClass.getMethod(SETWIDTH,INT1ARG)
                    .invoke(fArrayView,args);
            } catch (Exception e) {
            }
        } 
    }
    
    private int getVarHeight() {
        int height = 0;
        if (fArrayViewClass != null) {
            try {
                Object[] args = new Object[0];
                Integer result = (Integer)fArrayViewClass.getMethod(GETHEIGHT,NOARGS)
                    .invoke(fArrayView,args);
                height = result.intValue();
            } catch (Exception e) {
                height = 0;
            }
        }
        return height;        
    } 

    private void setVarHeight(int height) {
        if (fArrayViewClass != null) {
            try {
                Object[] args = new Object[1];
                args[0] = new Integer(height);
                fArrayViewClass.getMethod(SETHEIGHT,INT1ARG)
                    .invoke(fArrayView,args);
            } catch (Exception e) {
            }
        }
    }

    public void addArrayViewEditingListener(ActionListener listener) {
        if (fArrayViewClass != null) {
            try {
                fArrayViewClass.getMethod(ADDEDITINGLISTENER,LISTENARG)
                        .invoke(fArrayView,new Object[]{listener});
            } catch (Exception e) {
                // Reflection failures are only logged, using the listener's text. The listener is
                // not registered.
                Log.log(listener.toString());
            }
        }
    }
    
    public void removeArrayViewEditingListener(ActionListener listener) {
        if (fArrayViewClass != null) {
            try {
                fArrayViewClass.getMethod(REMOVEEDITINGLISTENER,LISTENARG)
                        .invoke(fArrayView,new Object[]{listener});
            } catch (Exception e) {
                Log.log(listener.toString());
            }
        }
    }
    
    private Component newArrayView(MLArrayRef ref) {
        Component arrayView = null;
        try {
            // Assigned before construction so the calls below can use it. It is reset to null at
            // the end if any step fails.
            fArrayViewClass = Class.forName(ARRAYVIEW);
            Object[] refArgs = new Object[1];
            refArgs[0] = ref;
            arrayView = (Component)fArrayViewClass.getConstructor(REFARG)
                .newInstance(refArgs);

            Object[] tableSizeArgs = new Object[2];
            tableSizeArgs[0] = new Integer(10);
            tableSizeArgs[1] = new Integer(6);
            fArrayViewClass.getMethod(SETTABLESIZE,INT2ARGS)
                .invoke(arrayView,tableSizeArgs);
            Object[] listenArgs = new Object[1];
            listenArgs[0] = new EventHandler();
            fArrayViewClass.getMethod(ADDLISTENER,LISTENARG)
                .invoke(arrayView,listenArgs);
        } catch (Exception e) {
            arrayView = null;
        }
        // From here on a null class means the view is unavailable. Every reflective accessor then
        // does nothing and returns 0, false or null.
        if (arrayView == null) {
            MWPanel msgPanel = new MWPanel();
            msgPanel.add(new MWLabel(fRes.getString("label.array_view_not_available")));
            // The placeholder panel takes the view's place in the layout, so the constructor
            // always has a component to add.
            arrayView = msgPanel;
            fArrayViewClass = null;
        }
        return arrayView;
    }

    /**
     * Runs the expression on the MATLAB thread and blocks the caller for up to 5000 ms. If it
     * times out or the wait is interrupted, the result stays null. In that case no dialog is
     * shown, and the field keeps its text.
     */
    void evaluateExpression(final String expression, final MLArrayRefEditorPanel pane) {

        // Flag the pane as editing, but only for the duration of the evaluation.
        fEvaluatingExpression = true;

        // Create the string to eval: the expression wrapped in system_dependent(45, ...).
        final String cmd = "system_dependent(45,"
            + expression 
            + ")";

        // Execute a command on the MATLAB Main Thread. In this case, we attempt to do the
        // evaluation of the expression. In this case, a user may enter an invalid expression.
        // The command returns either the evaluated result or the exception that was thrown.
        Future<Object> task = MatlabEventQueue.invoke(new MatlabCallable<Object>() {
            public void callOnEdt(Object result, boolean completedNormally) {
                // Success is handled here on the event dispatch thread, which owns the field and
                // the array view.
                if (result instanceof MLArrayRef) {
                    expressionEvaluated((MLArrayRef)result);
                }
            }
            public Object call() {
                Object result = null;
                try {
                    // An exception is returned rather than thrown, so the waiting caller can tell
                    // it apart from a value and report it.
                    result = Matlab.mtFeval("eval",new Object[] {cmd},1);
                } catch (Exception x) {
                    return x;
                }
                return result;
            }
        });

        // Now, wait for evaluation to complete
        Object result = null;
        try {
            // A timeout does not cancel the task. A late successful result can still reach
            // expressionEvaluated on the event dispatch thread after this method has returned.
            result = task.get(5000,TimeUnit.MILLISECONDS);
        } catch (Exception e) {
        }

        // If MATLAB returns an exception, an expression could not be evaluated.
        // Show nice little pop-up describing what went wrong.        
        if (result instanceof Exception) {
            MJOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(MLArrayRefEditorPanel.this)
                .getOwner(),((Exception)result).getLocalizedMessage(),"",JOptionPane.ERROR_MESSAGE);
            // Passing null clears the field and beeps, so a later focus loss finds the field empty
            // and does not re-evaluate it.
            expressionEvaluated(null);
        }
        // This must run after the wait so that isEditing reports true for the whole evaluation.
        fEvaluatingExpression = false;
    }
}
