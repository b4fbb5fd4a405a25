/*
 * Property editor for MLArrayRef values. setValue sorts each new value into one of three cases: an
 * MCOS object (decided with MATLAB's isobject and class), a 1x1 scalar whose data is cached, or
 * anything else. getAsText renders its text from that cached state. Scalar data is fetched with
 * getData, and when that returns null the fetch is retried through whenMatlabIdle, guarded so a
 * newer value wins. setAsText evaluates the typed string on the MATLAB thread and passes the
 * resulting reference back into setValue, with an error dialog for a MATLAB error. A single custom
 * editor panel is created or retargeted by getCustomEditor, and apply reads the reference back
 * from it once any edit in progress finishes.
 */
package com.mathworks.jmi.types;

import com.mathworks.beans.editors.MWPropertyEditorSupport;
import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.MatlabException;
import com.mathworks.jmi.NativeMatlab;
import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.util.ResLoader;

import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nullable;

public class MLArrayRefEditor extends MWPropertyEditorSupport
{
    /**
     * Loaded on first getIcon and shared by every editor instance.
     */
    private static Image sIcon = null;
    private MLArrayRefEditorPanel fPanel = null;
    /**
     * Volatile because the deferred Runnable writes it while getAsText reads it; it holds either
     * the pending MLArrayRef itself or the data array fetched from it.
     */
    private volatile Object fobjScalar = null;
    /**
     * Non-null only when isobject reported true for the current value; it makes getAsText show
     * class and size instead of data.
     */
    private MCOSObject fMCOSObject;


    public Image getIcon()
    {
        if (sIcon == null)
            sIcon = new ResLoader(getClass()).loadImage("resources/mlarrayref.gif");
        return sIcon;
    }

    public void setValue(Object value)
    {
        super.setValue(value);
        // Values that are not an MLArrayRef leave the previously cached scalar and object info
        // untouched.
        if (value instanceof MLArrayRef) {
            MLArrayRef ref = (MLArrayRef) value;
            int[] dims = ref.getDimensions();
            // Any exception, including a failed MATLAB call, is treated as "not an object" and
            // falls through to the scalar check.
            try {
                // Use isobject to determine if the variable is a MCOS object
                boolean[] result =
                        (boolean[]) Matlab.mtFeval("isobject",
                                        new Object[] {ref}, 1);
                if (result[0]) {
                    setCachedMCOSObject(ref);
                    setCachedScalar(null);
                    return;
                } else {
                    setCachedMCOSObject(null);
                }
            } catch (Exception e) {
                setCachedMCOSObject(null);
            }

            // Only exactly two-dimensional 1x1 arrays have their data cached; everything else is
            // shown through toString.
            if ((dims != null) && (dims.length == 2) &&
                (dims[0] == 1) && (dims[1] == 1)) {
                setCachedScalar(ref);
                setCachedMCOSObject(null);
            } else {
                setCachedScalar(null);
            }
        }
    }

    /**
     * Synchronized on the editor, the same lock setCachedScalar and its deferred fetch use.
     */
    public synchronized String getAsText()
    {
        String str = "";
        MLArrayRef ref = (MLArrayRef) getValue();
        if (ref != null) {
            int[] dims = ref.getDimensions();
            // Complex scalars, non-scalars and MCOS objects all fall back to a descriptive string
            // rather than a value.
            if (ref.isComplex() ||
                    (dims == null) ||
                    (dims.length != 2) ||
                    (dims[0] != 1) ||
                    (dims[1] != 1) ||
                    (fMCOSObject != null)) {
                if (fMCOSObject != null)
                    str = fMCOSObject.toString();
                else
                    str = ref.toString();
            } else {
                // While a deferred fetch is pending this is still the MLArrayRef, so no numeric
                // instanceof test matches and the text stays empty until the data arrives.
                Object obj = getCachedScalar();
                if (obj != null) {
                    int type = ref.getType();
                    switch (type) {
                    case MLArrayRef.mxDOUBLE_CLASS:
                        if (obj instanceof double[]) {
                            double d = ((double[]) obj)[0];
                            str = Double.toString(d);
                        }
                        break;
                    case MLArrayRef.mxSINGLE_CLASS:
                        if (obj instanceof float[]) {
                            float f = ((float[]) obj)[0];
                            String s = Float.toString(f);
                            str = "single(" + s + ")";
                        }
                        break;
                    case MLArrayRef.mxINT64_CLASS:
                    case MLArrayRef.mxUINT64_CLASS:
                        if (obj instanceof long[]) {
                            long l = ((long[]) obj)[0];
                            String digits = Long.toString(l);
                            String s = "int64";
                            if (type == MLArrayRef.mxUINT64_CLASS) {
                                // no wider type exists, so print the bits as unsigned
                                digits = Long.toUnsignedString(l);
                                s = "u" + s;
                            }
                            str = s + "(" + digits + ")";
                        }
                        break;
                    case MLArrayRef.mxINT32_CLASS:
                    case MLArrayRef.mxUINT32_CLASS:
                        if (obj instanceof int[]) {
                            int si = ((int[]) obj)[0];
                            long l = si;
                            String s = "int32";
                            if (type == MLArrayRef.mxUINT32_CLASS) {
                                // The unsigned value arrives in a signed Java int, so a negative
                                // value is shifted up by 2^32: -1 becomes 4294967295.
                                if (si < 0)
                                    l = 4294967296L+si;
                                s = "u" + s;
                            }
                            str = s + "(" + Long.toString(l) + ")";
                        }
                        break;
                    case MLArrayRef.mxINT16_CLASS:
                    case MLArrayRef.mxUINT16_CLASS:
                        if (obj instanceof short[]) {
                            short sh = ((short[]) obj)[0];
                            int i = sh;
                            String s = "int16";
                            if (type == MLArrayRef.mxUINT16_CLASS) {
                                // Same unsigned correction for 16 bits: -1 becomes 65535.
                                if (sh < 0)
                                    i = 65536+sh;
                                s = "u" + s;
                            }
                            str = s + "(" + Integer.toString(i) + ")";
                        }
                        break;
                    case MLArrayRef.mxINT8_CLASS:
                    case MLArrayRef.mxUINT8_CLASS:
                        if (obj instanceof byte[]) {
                            byte b = ((byte[]) obj)[0];
                            short sh = b;
                            String s = "int8";
                            if (type == MLArrayRef.mxUINT8_CLASS) {
                                // Same correction for 8 bits: -56 becomes 200, printed as
                                // "uint8(200)".
                                if (b < 0)
                                    sh = (short) (256+b);
                                s = "u" + s;
                            }
                            str = s + "(" + Short.toString(sh) + ")";
                        }
                        break;
                    case MLArrayRef.mxLOGICAL_CLASS:
                        if (obj instanceof boolean[]) {
                            boolean bool = ((boolean[]) obj)[0];
                            // Logical scalars print as "boolean(true)" or "boolean(false)".
                            str = "boolean" + "(" + bool + ")";
                        }
                        break;
                    default:
                        str = ref.toString();
                        break;
                    }
                }
            }
        }
        return str;
    }

    /**
     * Unsynchronized read; the volatile field gives a current value.
     */
    public Object getCachedScalar()
    {
        return fobjScalar;
    }


    /**
     * The reference itself is stored first so the deferred Runnable can check by identity whether
     * it is still the current value.
     */
    private synchronized void setCachedScalar(@Nullable Object obj)
    {
        fobjScalar = obj;
        if ((obj != null) && (obj instanceof MLArrayRef)) {
            final MLArrayRef ref = (MLArrayRef) obj;
            obj = ref.getData();
            if (obj != null) {
                fobjScalar = obj;
            } else {
                // getData returns null off the MATLAB thread, so the fetch is repeated when MATLAB
                // is idle.
                Matlab.whenMatlabIdle(new Runnable() {
                    public void run() {
                        final Object data = ref.getData();
                        // A later setValue has replaced the ref: its data must not be overwritten.
                        synchronized (MLArrayRefEditor.this) {
                            if (fobjScalar == ref) {
                                fobjScalar = data;
                            }
                        }
                    }
                });
            }
        } else {
            fobjScalar = null;
        }
    }

    /**
     * A failed "class" call clears the object info instead of propagating the error.
     */
    private void setCachedMCOSObject(@Nullable MLArrayRef ref)
    {
        if (ref == null) {
            fMCOSObject = null;
        } else {
            try {
                // Use class name and array dimensions
                String className = (String)Matlab.mtFeval("class",
                                           new Object[]{ref}, 1);
                int[] dims = ref.getDimensions();
                fMCOSObject = new MCOSObject(className, dims);
            } catch (Exception e) {
                fMCOSObject = null;
            }
        }
    }


    /**
     * Returns at once; parsing happens later on the MATLAB thread, and any new value arrives
     * through setValue.
     */
    public void setAsText(final String str)
    {
        Matlab.whenMatlabReady(new Runnable() {
                public void run() {
                    setAsText_MatlabThread(str);
                }
            });
    }


    private void setAsText_MatlabThread(final String str)
    {
        // Null or empty input is ignored entirely, without a beep.
        if ((str != null) && (str.length() > 0) && (str != "")) {
            MLArrayRef ref = null;
            try {
                // The typed text becomes the second argument of the system_dependent call and is
                // evaluated by MATLAB, so it can be any expression.
                ref = (MLArrayRef) Matlab.mtFeval("eval",
                                        new Object[] {
                                            "system_dependent(45," +
                                            str + ")"}, 1);
            } catch (final MatlabException e) {
                // After showing the error, setValue(getValue()) re-applies the current value on
                // the MATLAB thread to rebuild the cached state.
                Runnable r = new Runnable() {
                    public void run() {
                        MJOptionPane.showMessageDialog(fPanel,
                                                      e.getLocalizedMessage(),
                                                      "", MJOptionPane.ERROR_MESSAGE);
                        Matlab.whenMatlabReady(new Runnable() {
                            public void run() {
                                setValue(getValue());
                            }
                            });
                    }
                };
                // On the MATLAB thread the dialog is handed to the Swing event thread; otherwise
                // it is shown directly on the calling thread.
                if (NativeMatlab.nativeIsMatlabThread()) {
                    SwingUtilities.invokeLater(r);
                } else {
                    r.run();
                }
            } catch (Exception e) {
            }
            // Beeps whenever no reference came back, including after a MatlabException, so an
            // error produces both the dialog and the beep.
            if (ref != null) {
                setValue(ref);
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        }
    }


    public boolean supportsInPlaceEditing()
    {
        return true;
    }

    public boolean supportsCustomEditor()
    {
        return true;
    }

    public Component getCustomEditor()
    {
        MLArrayRef ref = (MLArrayRef) getValue();
        // One panel is kept per editor; later calls retarget it with setRef instead of building a
        // new one.
        if (fPanel == null) {
            fPanel = new MLArrayRefEditorPanel(ref);
        } else {
            fPanel.setRef(ref);
        }
        return fPanel;
    }

    public void setPanel(MLArrayRefEditorPanel panel)
    {
        fPanel = panel;
    }

    public boolean canApply()
    {
        return true;
    }

    public void apply()
    {
        // Needs fPanel set; while an edit is in progress the value is taken when that edit ends,
        // and the listener removes itself so it fires only once.
        if (fPanel.isEditing()) {
            fPanel.addArrayViewEditingListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setValue((fPanel != null) ? fPanel.getRef() : null);
                    fPanel.removeArrayViewEditingListener(this);
                }
                });
        } else {
            setValue((fPanel != null) ? fPanel.getRef() : null);
        }
    }


    /**
     * Holds only a class name and dimensions, enough for getAsText to describe an object without
     * fetching its data.
     */
    public static class MCOSObject {
        private int[] iDimensions;
        private String iClassName;

        public MCOSObject(String className, int[] dims) {
            // Checked only when assertions are enabled; toString indexes dims[0] and dims[1]
            // unconditionally.
            assert ((dims != null) && dims.length >= 2);
            this.iDimensions = dims;
            this.iClassName = className;
        }

        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            // A 1x1 object prints its class name alone, a 2x3 one prints "2x3 Foo", and any 3-D
            // size such as 1x1x2 prints all dimensions.
            if (iDimensions.length >= 3 || iDimensions[0] != 1 || iDimensions[1] != 1)
            {
                sb.append(Integer.toString(iDimensions[0]));
                for (int ii = 1; ii < iDimensions.length; ii++)
                {
                    sb.append("x");
                    sb.append(Integer.toString(iDimensions[ii]));
                }
                sb.append(" ");
            }
            sb.append(iClassName);
            return sb.toString();
        }
    }

}
