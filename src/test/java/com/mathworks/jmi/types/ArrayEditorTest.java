/*
 * Checks the array-reference and editor classes with no host library loaded. Each reference is
 * built through the private host factory, so its dimensions, class and flags are set but its data
 * stays on the host side. Editor tests let setValue run until its host call fails, then read the
 * stored value, or plant scalar data by reflection to test formatting. The panel test walks the
 * component tree to find labels and text fields in layout order.
 */
package com.mathworks.jmi.types;

import com.mathworks.mwt.MWPanel;
import com.mathworks.mwt.MWTextField;
import com.mathworks.mwt.MWToolbar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JLabel;

import org.junit.Test;

import static com.mathworks.jmi.types.MLArrayRef.*;
import static org.junit.Assert.*;

public class ArrayEditorTest {

    /** An array reference as the host hands it over. */
    private static MLArrayRef hostRef(int[] dims, int type, int attributes) throws Exception {
        // Reaches the private factory by reflection and passes a fixed handle of 42 with the given
        // dimensions, class and attribute flags.
        Method create = MLArrayRef.class.getDeclaredMethod("createMLArrayRef", long.class, int[].class, int.class, int.class);
        create.setAccessible(true);
        return (MLArrayRef) create.invoke(null, 42L, dims, type, attributes);
    }

    /** setValue asks the host whether the value is an object; with no host that feval ends at the absent library. */
    private static void setValueUpToHost(MLArrayRefEditor editor, MLArrayRef ref) {
        // The editor stores the reference before its host call, so the value survives the expected
        // LinkageError or AssertionError; any other throwable still fails the test.
        try {
            editor.setValue(ref);
        } catch (LinkageError | AssertionError hostMissing) {
        }
    }

    /** The text for a scalar once its data has come in (stored where the editor's idle callback puts it). */
    private static String scalarText(int type, Object data) throws Exception {
        MLArrayRefEditor editor = new MLArrayRefEditor();
        setValueUpToHost(editor, hostRef(new int[] {1, 1}, type, 0));
        // Writes the private scalar field directly, standing in for the idle callback that would
        // fill it from the host; the reference must be a 1x1 of the given class for getAsText to
        // use it.
        Field scalar = MLArrayRefEditor.class.getDeclaredField("fobjScalar");
        scalar.setAccessible(true);
        scalar.set(editor, data);
        return editor.getAsText();
    }

    @Test
    public void arrayRefDescribesItselfWithoutTheHost() throws Exception {
        MLArrayRef ref = hostRef(new int[] {2, 3, 4}, mxDOUBLE_CLASS, COMPLEX | SPARSE);
        assertEquals("[2x3x4  double array (sparse complex)]", ref.toString());
        // getN multiplies every dimension after the first, so 2x3x4 gives 3*4 = 12.
        assertEquals(12, ref.getN());
        ref.getDimensions()[0] = 9;
        // Changing the returned array does not touch the reference, so getDimensions hands out a
        // copy.
        assertEquals(2, ref.getM());
        assertTrue(hostRef(new int[] {0, 3}, mxDOUBLE_CLASS, 0).isEmpty());
        // With four or more dimensions the text gives only the count, so 1x1x1x2 prints as 4D.
        assertEquals("[4D  int8 array]", hostRef(new int[] {1, 1, 1, 2}, mxINT8_CLASS, 0).toString());
        assertEquals("[1x1  object array (complex)]", hostRef(new int[] {1, 1}, mxOBJECT_CLASS, COMPLEX).toString());

        // off the host thread, data, cells and fields stay on the host side
        assertNull(ref.getData());
        assertNull(hostRef(new int[] {1, 2}, mxCELL_CLASS, 0).cellAt(0));
        assertNull(hostRef(new int[] {1, 1}, mxSTRUCT_CLASS, 0).fieldAt("a", 0));

        // A reference built from a class alone is an empty 0x0 of that class; dispose turns it
        // into the unknown class, which prints as [invalid].
        MLArrayRef placeholder = new MLArrayRef(mxCHAR_CLASS);
        assertTrue(placeholder.isChar() && placeholder.isEmpty());
        assertEquals("[0x0  char array]", placeholder.toString());
        placeholder.dispose();
        assertTrue(placeholder.isUnknown());
        assertEquals("[invalid]", placeholder.toString());
        assertEquals("[invalid]", new MLArrayRef(mxUNKNOWN_CLASS).toString());
    }

    @Test
    public void editorFormatsValuesAsText() throws Exception {
        MLArrayRefEditor editor = new MLArrayRefEditor();
        assertEquals("", editor.getAsText());
        assertNotNull(editor.getIcon());
        MLArrayRef matrix = hostRef(new int[] {2, 2}, mxINT16_CLASS, 0);
        setValueUpToHost(editor, matrix);
        assertSame(matrix, editor.getValue());
        assertEquals("[2x2  int16 array]", editor.getAsText());

        assertEquals("2.5", scalarText(mxDOUBLE_CLASS, new double[] {2.5}));
        assertEquals("single(1.5)", scalarText(mxSINGLE_CLASS, new float[] {1.5f}));
        assertEquals("int32(-1)", scalarText(mxINT32_CLASS, new int[] {-1}));
        // Unsigned classes read the signed Java value as unsigned: byte -1 is 255, short -1 is
        // 65535, int -1 is 4294967295 and long -1 is 2^64-1.
        assertEquals("uint8(255)", scalarText(mxUINT8_CLASS, new byte[] {-1}));
        assertEquals("uint16(65535)", scalarText(mxUINT16_CLASS, new short[] {-1}));
        assertEquals("uint32(4294967295)", scalarText(mxUINT32_CLASS, new int[] {-1}));
        assertEquals("uint64(18446744073709551615)", scalarText(mxUINT64_CLASS, new long[] {-1}));
        assertEquals("boolean(true)", scalarText(mxLOGICAL_CLASS, new boolean[] {true}));
        // Data whose Java type does not match the array class gives empty text rather than an
        // exception.
        assertEquals("", scalarText(mxDOUBLE_CLASS, new int[] {1}));

        // Dimensions are joined with x ahead of the class name, and a 1x1 object shows the class
        // name alone.
        assertEquals("2x3 Foo", new MLArrayRefEditor.MCOSObject("Foo", new int[] {2, 3}).toString());
        assertEquals("1x1x2 Foo", new MLArrayRefEditor.MCOSObject("Foo", new int[] {1, 1, 2}).toString());
        assertEquals("Foo", new MLArrayRefEditor.MCOSObject("Foo", new int[] {1, 1}).toString());

        // the custom editor is one panel; with no array view, apply takes its (absent) reference
        Component panel = editor.getCustomEditor();
        assertTrue(panel instanceof MLArrayRefEditorPanel);
        // The same panel comes back on each call.
        assertSame(panel, editor.getCustomEditor());
        // With only the placeholder view, apply sets the editor's value to null, and the text
        // becomes empty again.
        editor.apply();
        assertNull(editor.getValue());
        assertEquals("", editor.getAsText());
    }

    @Test
    public void panelOpensWithToolbarAndPlaceholderView() throws Exception {
        MLArrayRefEditorPanel panel = new MLArrayRefEditorPanel(new MLArrayRef(mxDOUBLE_CLASS));
        BorderLayout layout = (BorderLayout) panel.getLayout();
        Component bar = layout.getLayoutComponent(BorderLayout.NORTH);
        Component view = layout.getLayoutComponent(BorderLayout.CENTER);
        assertTrue(bar instanceof MWToolbar);
        assertTrue(view instanceof MWPanel);

        ResourceBundle res = ResourceBundle.getBundle("com.mathworks.jmi.types.resources.RES_Types");
        List<Component> fields = new ArrayList<Component>();
        List<String> barLabels = labels((Container) bar, fields);
        assertEquals(3, barLabels.size());
        assertEquals(res.getString("label.enter_expression"), barLabels.get(0));
        assertEquals(res.getString("label.size"), barLabels.get(1));
        assertEquals(res.getString("label.by"), barLabels.get(2));
        assertEquals(res.getString("label.array_view_not_available"), labels((Container) view, fields).get(0));
        assertNull(panel.getRef());
        assertFalse(panel.isEditing());

        // a size entry that is not a number falls back to the view's size, 0 with no view
        MWTextField height = (MWTextField) fields.get(1);
        height.setText("tall");
        height.postActionEvent();
        assertEquals("0", height.getText());
    }

    /**
     * Walks the tree depth-first and returns label texts in layout order. MWTextField is checked
     * before the Container case, so a text field is collected into fields and not searched
     * further.
     */
    private static List<String> labels(Container container, List<Component> fields) {
        List<String> result = new ArrayList<String>();
        for (Component child : container.getComponents()) {
            if (child instanceof JLabel) {
                result.add(((JLabel) child).getText());
            } else if (child instanceof MWTextField) {
                fields.add(child);
            } else if (child instanceof Container) {
                result.addAll(labels((Container) child, fields));
            }
        }
        return result;
    }
}
