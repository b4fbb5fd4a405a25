/*
 * Checks MLFileUtils' file-name predicates, its P-file to M-file path mapping and its model
 * description reader, plus MLFileIconUtils' icon choice on Linux, using files created in a
 * temporary folder for each test. Each test creates the files it needs through the write helper,
 * so the expected paths are built from that folder's root. Tests tied to one platform are skipped
 * through Assume rather than failed. In the first test the file-type reset check sits after every
 * name assertion, so on the Mac only that check is skipped.
 */
package com.mathworks.jmi;

import com.mathworks.common.icons.FileTypeIcon;
import com.mathworks.common.icons.FolderIcon;
import com.mathworks.util.PlatformInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ResourceBundle;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

@SuppressWarnings("deprecation")
public class MLFileUtilsTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so names such as f.m can
     * be reused in different tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * TemporaryFolder.newFile throws if the name already exists, so each name can be written only
     * once per test; the text is stored as UTF-8 bytes.
     */
    private File write(String name, String text) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void classifiesFileNames() throws Exception {
        // "dir/f.M" passes and "f.mm" fails, so isMFile is expected to ignore case and to match
        // the whole extension, not a prefix.
        assertTrue(MLFileUtils.isMFile("dir/f.M"));
        assertFalse(MLFileUtils.isMFile("f.mm"));
        assertTrue(MLFileUtils.isPFile("f.p"));
        assertTrue(MLFileUtils.isMatFile("data.MAT"));
        assertTrue(MLFileUtils.isMdlFile("model.slx"));
        assertTrue(MLFileUtils.isMlappFile("app.mlapp"));
        assertTrue(MLFileUtils.isReportGenFile("r.RPT"));
        assertTrue(MLFileUtils.isMatlabCodeFile("live.mlx"));
        assertFalse(MLFileUtils.isMatlabCodeFile("f.txt"));
        // Support.mexExtension gives the current platform's MEX extension, so this name counts as
        // both MEX and native. "f.mexw32" is MEX on every platform, while the name chosen for
        // another platform below is not native.
        String mex = "f." + Support.mexExtension();
        assertTrue(MLFileUtils.isMexFile(mex));
        assertTrue(MLFileUtils.isNativeMexFile(mex));
        assertTrue(MLFileUtils.isMexFile("f.mexw32"));
        assertFalse(MLFileUtils.isNativeMexFile(PlatformInfo.isWindows() ? "f.mexa64" : "f.mexw32"));
        // Unlike the M-file check, the MEX check is expected to be case-sensitive.
        assertFalse(MLFileUtils.isMexFile("f.MEXA64"));
        assertTrue(MLFileUtils.isFileValidMatlabIdentifier("foo_1.m"));
        assertFalse(MLFileUtils.isFileValidMatlabIdentifier("1foo.m"));
        assertFalse(MLFileUtils.isFileValidMatlabIdentifier("a.b.m"));

        // off the Mac, resetting the file type leaves the file alone
        Assume.assumeFalse(PlatformInfo.isMacintosh());
        // Resetting the type through a File and then through its path must change neither the
        // modification time nor the content.
        File m = write("g.m", "x = 1;");
        long modified = m.lastModified();
        MLFileUtils.resetFileType(m);
        MLFileUtils.resetFileType(m.getPath());
        assertEquals(modified, m.lastModified());
        assertEquals("x = 1;", new String(Files.readAllBytes(m.toPath()), "UTF-8"));
    }

    @Test
    public void mapsPFilesAndMFiles() throws Exception {
        // Only f.m and f.p exist; g.m and g.p are never created. The P to M mapping is expected to
        // return the .m path whether or not it exists. The reverse mapping returns the .p path
        // only when that file exists and otherwise returns its input. A name that is not a .p file
        // passes through unchanged, and null is refused.
        String f = write("f.m", "").getPath();
        String fp = write("f.p", "").getPath();
        String g = new File(tmp.getRoot(), "g.m").getPath();
        assertEquals(f, MLFileUtils.mapPFileToMFile(fp));
        assertEquals(g, MLFileUtils.mapPFileToMFile(new File(tmp.getRoot(), "g.p").getPath()));
        assertEquals(fp, MLFileUtils.mapMFileToPFileIfPFileExists(f));
        assertEquals(g, MLFileUtils.mapMFileToPFileIfPFileExists(g));
        assertEquals("a.txt", MLFileUtils.mapPFileToMFile("a.txt"));
        try {
            MLFileUtils.mapPFileToMFile(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void readsModelDescriptions() throws Exception {
        // The Description line is indented more deeply than Version and is followed by a line that
        // holds only a quoted string.
        String model = write("m.mdl",
            "Model {\n"
            + "  Name \"m\"\n"
            + "  Version 7.1\n"
            + "    Description \"First line\\nSecond \\\"quoted\\\" line\"\n"
            + "  \"continued\"\n"
            + "  System {\n").getPath();
        // With false the result stops at the first escaped \n. With true the \n and \" escapes are
        // decoded and the continuation string is appended with no separator.
        assertEquals("First line", MLFileUtils.getMdlDesc(model, false));
        assertEquals("First line\nSecond \"quoted\" linecontinued", MLFileUtils.getMdlDesc(model, true));
        // The continuation is joined before the cut at \n, so "Alpha " plus "beta" gives "Alpha
        // beta".
        String split = write("split.mdl", "Model {\n  Version 7.1\n  Description \"Alpha \"\n  \"beta\\nrest\"\n}\n").getPath();
        assertEquals("Alpha beta", MLFileUtils.getMdlDesc(split, false));

        // For a Version 5.0 model the resource text "olddescription" is expected instead of the
        // file's own description. The three-argument form names the file's encoding, and a missing
        // file gives "".
        String old = write("old.mdl", "Model {\n  Version 5.0\n  Description \"Old\"\n}\n").getPath();
        assertEquals(ResourceBundle.getBundle("com.mathworks.jmi.resources.RES_JMI").getString("olddescription"),
                     MLFileUtils.getMdlDesc(old, false, "UTF-8"));
        assertEquals("", MLFileUtils.getMdlDesc(new File(tmp.getRoot(), "none.mdl").getPath(), false));
    }

    @Test
    public void iconsOnLinux() throws Exception {
        Assume.assumeTrue(PlatformInfo.isLinux());
        // The folder is named like an M file but is expected to get the closed folder icon, so the
        // directory flag takes priority over the extension.
        File dir = tmp.newFolder("d.m");
        assertSame(FolderIcon.CLOSED.getIcon(), MLFileIconUtils.getFileIcon(dir, true));
        // None of these files exists. The icons are expected to be chosen by extension: .rpt
        // shares the M icon, .tlc shares the model icon and a MEX name gets the generic icon.
        assertSame(FileTypeIcon.M.getIcon(), MLFileIconUtils.getFileIcon(new File("r.rpt"), false));
        assertSame(FileTypeIcon.P.getIcon(), MLFileIconUtils.getFileIcon(new File("f.p"), false));
        assertSame(FileTypeIcon.MDL.getIcon(), MLFileIconUtils.getFileIcon(new File("f.tlc"), false));
        assertSame(FileTypeIcon.FIG.getIcon(), MLFileIconUtils.getFileIcon(new File("f.fig"), false));
        assertSame(FileTypeIcon.GENERIC.getIcon(), MLFileIconUtils.getFileIcon(new File("f.mexa64"), false));
        assertSame(FileTypeIcon.PDF.getIcon(), MLFileIconUtils.getFileIcon(new File("f.pdf"), false));
        // not a code file: no native icon on Linux, so the extension decides
        assertSame(FileTypeIcon.DATA.getIcon(), MLFileIconUtils.getFileIcon(new File("p.PNG"), false));
        // A name with no extension is expected to get the document icon.
        assertSame(FileTypeIcon.DOCUMENT.getIcon(), MLFileIconUtils.getFileIcon(new File("README"), false));
    }
}
