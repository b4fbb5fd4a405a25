package com.mathworks.jmi;

import com.mathworks.cfbutils.NativeCfb;
import com.mathworks.common.icons.FileTypeIcon;
import com.mathworks.common.icons.FolderIcon;
import com.mathworks.mwswing.IconUtils;
import com.mathworks.services.Prefs;
import com.mathworks.util.FileUtils;
import com.mathworks.util.PlatformInfo;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.FilenameUtils;

/**
 * 
 * A class to render file and folder icons in various places within MATLAB.
 */

@Deprecated
public final class MLFileIconUtils {
    /**
     * Bulk builds run under this account name never ask the platform for native icons, which keeps
     * native icon calls out of headless runs.
     */
    private static final boolean IS_BATSERVE = "batserve".equals(System.getProperties().getProperty("user.name"));

    /**
     * Sized 13 to match the largest index constant below, MATLAB_PROJECT = 12. Adding a constant
     * means growing this array.
     */
    private static final ImageIcon[] FILE_TYPE_ICONS = new ImageIcon[13];

    /**
     * Extension-keyed icon cache, keyed by the upper-cased extension. Concurrent because
     * getFileIcon may run off the Swing thread. Directory icons and "exe" are never stored here.
     */
    private static final Map<String, Icon> sFileIconLookupTable = new ConcurrentHashMap<String, Icon>();

    private static final int FOLDER_PIC = 0;
    private static final int M_PIC = 1;
    private static final int MAT_PIC = 2;
    private static final int P_PIC = 3;
    private static final int MDL_PIC = 4;
    private static final int RTW_PIC = 5;
    private static final int HTML_PIC = 6;
    private static final int MEX_PIC = 7;
    private static final int PDF_PIC = 8;
    private static final int DATA_PIC = 9;
    private static final int DOC_PIC = 10;
    private static final int MATLAB_PIC = 11;
    private static final int MATLAB_PROJECT = 12;

    //
    // Fill the icon table, indexed by the *_PIC constants above.
    //
    static {
        FILE_TYPE_ICONS[FOLDER_PIC] = FolderIcon.CLOSED.getIcon();
        FILE_TYPE_ICONS[M_PIC] = FileTypeIcon.M.getIcon();
        FILE_TYPE_ICONS[MAT_PIC] = FileTypeIcon.MAT.getIcon();
        FILE_TYPE_ICONS[P_PIC] = FileTypeIcon.P.getIcon();
        FILE_TYPE_ICONS[MDL_PIC] = FileTypeIcon.MDL.getIcon();
        // RTW-related files share the model icon, and MEX files use the generic icon.
        FILE_TYPE_ICONS[RTW_PIC] = FileTypeIcon.MDL.getIcon();
        FILE_TYPE_ICONS[HTML_PIC] = FileTypeIcon.HTML.getIcon();
        FILE_TYPE_ICONS[MEX_PIC] = FileTypeIcon.GENERIC.getIcon();
        FILE_TYPE_ICONS[PDF_PIC] = FileTypeIcon.PDF.getIcon();
        FILE_TYPE_ICONS[DATA_PIC] = FileTypeIcon.DATA.getIcon();
        FILE_TYPE_ICONS[DOC_PIC] = FileTypeIcon.DOCUMENT.getIcon();
        FILE_TYPE_ICONS[MATLAB_PIC] = FileTypeIcon.FIG.getIcon();
        FILE_TYPE_ICONS[MATLAB_PROJECT] = FileTypeIcon.MATLAB_PROJECT.getIcon();
    }

    /**
     * Cache of native icons keyed by the index from the system image list, so each image is taken
     * from the OS only once. It is capped at 1024 entries in getFastNativeIcon.
     */
    private static final Map<Long, Icon> SYSTEM_IMAGE_LIST = Collections.synchronizedMap(new HashMap<Long, Icon>());

    private MLFileIconUtils() {}

    /**
     * Gets the system specific icon for a given file.
     * @param theFile the file.
     * @param isDirectory a flag indicating whether the file is a directory.
     * @return the icon for the file.
     */
    @Deprecated
    public static Icon getFileIcon(final File theFile,
                                   final boolean isDirectory) {
        // On XWindows, directories always get the generic folder icon.

        if (isDirectory && PlatformInfo.isXWindows()) {
            // Checked before any lookup, so directories on X never reach the native or
            // extension-based paths.
            return getGenericFolderIcon();
        }

        Icon icon = null;
        final String fileName = theFile.getName();
        // Only non-directories get a MATLAB file type icon
        if (!isDirectory) {
            // The MATLAB type test goes first so that MATLAB files keep MATLAB icons even when the
            // OS has its own icon for the extension.
            icon = getMatlabFileIcon(fileName);
        }
        if (icon == null) {
            icon = getNativeFileIcon(theFile, isDirectory);
        }
        if (icon == null) {
            // Last fallback. It never returns null, since it always ends with a folder, data or
            // document icon.
            icon = getNonMatlabFileIcon(fileName,
                                        isDirectory);
        }
        return icon;
    }

    @SuppressWarnings("deprecation")
    private static Icon getGenericFolderIcon() {
        return FILE_TYPE_ICONS[FOLDER_PIC];
    }

    @SuppressWarnings("deprecation")
    private static Icon getMatlabFileIcon(final String fileName) {
        // The order matters where tests overlap. An .rpt file gets the code icon, and the MEX test
        // comes after the explicit extension checks.
        if (MLFileUtils.isMatlabCodeFile(fileName) ||
            MLFileUtils.isReportGenFile(fileName)) {
            return FILE_TYPE_ICONS[M_PIC];
        }
        else if (MLFileUtils.isMatFile(fileName)) {
            return FILE_TYPE_ICONS[MAT_PIC];
        }
        else if (MLFileUtils.isPFile(fileName)) {
            return FILE_TYPE_ICONS[P_PIC];
        }
        else if (MLFileUtils.isMdlFile(fileName)) {
            return FILE_TYPE_ICONS[MDL_PIC];
        }
        else if (fileName.toLowerCase(Locale.getDefault()).endsWith(".rtw") ||
                 fileName.toLowerCase(Locale.getDefault()).endsWith(".tmf") ||
                 fileName.toLowerCase(Locale.getDefault()).endsWith(".tlc") ||
                 fileName.toLowerCase(Locale.getDefault()).endsWith(".cgt")) {
            return FILE_TYPE_ICONS[RTW_PIC];
        }
        else if (fileName.toLowerCase(Locale.getDefault()).endsWith(".fig")) {
            return FILE_TYPE_ICONS[MATLAB_PIC];
        }
        else if (MLFileUtils.isMexFile(fileName)) {
            return FILE_TYPE_ICONS[MEX_PIC];
        }
        else if (FileUtils.isHtmlFile(fileName)) {
            return FILE_TYPE_ICONS[HTML_PIC];
        }
        else if (PlatformInfo.isXWindows() && FileUtils.isPdfFile(fileName)) {
            return FILE_TYPE_ICONS[PDF_PIC];
        }
        else
            return null;
    }

    /**
     * Get an Icon for the file from the native system image list.
     *
     * @param theFile the file for which to aquire the icon
     * @param isDir true if theFile is a directory
     * @param isOpen true if the file is an open directory
     * @return an Icon
     */
    private static synchronized Icon getFastNativeIcon(final File theFile,
                                                       final boolean isDir,
                                                       final boolean isOpen) {
        // Synchronized because it shares SYSTEM_IMAGE_LIST and native calls across threads. The
        // image is always taken as a 16x16 ARGB bitmap.
        final String path = NativeCfb.getNormalizedWindowsPath(theFile);

        final long iconIndex = NativeCfb.getFileIconIndex(path, isDir, isOpen);
        
        // An index of zero or less means the OS gave no icon, and it is never cached.
        if (iconIndex <= 0) {
            // can't figure out what icon to use
            return null;
        }
        // Don't extract image icons from the OS more than once if we have already done so
        if (SYSTEM_IMAGE_LIST.get(iconIndex) != null) {
            return SYSTEM_IMAGE_LIST.get(iconIndex);
        }
        // The native call fills one packed ARGB int per pixel, row-major, with a scan width of 16.
        final int pixels[] = new int[16*16];
        if (NativeCfb.getFileIcon(path, isDir, isOpen, pixels)) {
            final BufferedImage nativeIconImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            nativeIconImage.setRGB(0, 0, 16, 16, pixels, 0, 16);
            
            Icon icon = new ImageIcon(nativeIconImage);
            if (isOpen) {
                // Open-folder icons are shifted one pixel down.
                icon = IconUtils.move(icon, 0, 1);
            }
            // Limit the number of cached icons.
            if (SYSTEM_IMAGE_LIST.size() < 1024) {
                SYSTEM_IMAGE_LIST.put(iconIndex, icon);
            }
            return icon;
        }
        return null;
    }

    private static Icon getNativeFileIcon(final File theFile,
                                          final boolean isDir) {
        // On Linux, under the batch account, or when the preference is set, the native path is
        // skipped entirely and the caller falls back to extension icons.
        if ((PlatformInfo.isLinux() || IS_BATSERVE ||
             Prefs.getBooleanPref("DocumentsNoNativeIcons"))){
            return null;
        }
        else {
            Icon icon = null;

            // Look up a cached icon by extension for non-directories.

            final String extension = FilenameUtils.getExtension(theFile.getName()).toUpperCase(Locale.getDefault());
            // Names without an extension give an empty key and always skip the cache, so each such
            // file is looked up fresh.
            if (!isDir && sFileIconLookupTable.containsKey(extension)
                && !extension.isEmpty()
               ) {
                icon = sFileIconLookupTable.get(extension);
            }

            // The Windows image-list path is tried before the slower platform fallbacks below.
            // Only a null result goes on to them.
            if (icon == null && PlatformInfo.isWindows()) {
                icon = getScaledIcon(getFastNativeIcon(theFile, isDir, false));
                cacheIcon(isDir, icon, extension);
            }

            // If we have not yet built a suitable icon, ask the platform for one
            if (icon == null) {
                try {
                    // Don't try to get the icon if the file does not actually exist
                    if (!NativeCfb.fileExists(theFile.getPath())) {
                        return null;
                    }

                    if (PlatformInfo.isMacintosh()) {
                        final AtomicReference<Icon> nativeIcon =
                            new AtomicReference<Icon>(null);

                        final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    final JFileChooser fc = new JFileChooser();
                                    nativeIcon.set(fc.getIcon(theFile));
                                }
                            };
                        // JFileChooser is a Swing component, so it is built on the EDT.
                        // invokeAndWait blocks until the icon is set. Calling it from the EDT
                        // itself would throw, hence the direct run there.
                        if (SwingUtilities.isEventDispatchThread()) {
                            runnable.run();
                        } else {
                            SwingUtilities.invokeAndWait(runnable);
                        }

                        icon = nativeIcon.get();
                        icon = getScaledIcon(icon);
                        cacheIcon(isDir, icon, extension);
                    }
                    else{ // Windows, Motif, Other Java L&F

                        // At DPIs above 96 the extension-based Java icon is used instead of the
                        // FileSystemView icon.
                        if (shouldUseDefaultIconForHighResolution()){
                            icon = getNonMatlabFileIcon(theFile.getName(), isDir);
                            cacheIcon(isDir, icon, extension);
                        }
                        else{
                            icon = FileSystemView.getFileSystemView().getSystemIcon(theFile);
                            icon = getScaledIcon(icon);
                            cacheIcon(isDir, icon, extension);
                        }
                    }
                }
                catch(Exception e) {

                }
            }
            return icon;
        }
    }

    /**
     * Indicate whether we should use our default Java representation instead of the
     * FileSystemView icon. Only true on Windows with a screen resolution above 96 dpi.
     */
    private static boolean shouldUseDefaultIconForHighResolution() {
        // 96 dpi is the Windows baseline, so only scaled displays return true.
        return PlatformInfo.isWindows() &&
                Toolkit.getDefaultToolkit().getScreenResolution() > 96 ;
    }

    private static void cacheIcon(final boolean isDir,
                                  final Icon icon,
                                  final String extension){
        // Executables are not cached by extension, because each .exe can have its own icon.
        if (icon != null && !isDir && !extension.equalsIgnoreCase("exe")) {
            sFileIconLookupTable.put(extension, icon);
        }
    }


    /**
     * A null icon passes through, so callers can scale whatever they receive without checking
     * first.
     */
    private static Icon getScaledIcon(final Icon icon){
        Icon scaledIcon = icon;
        if (scaledIcon != null) {
            scaledIcon = com.mathworks.util.IconUtils.scaleForDPI(scaledIcon);
        }
        return scaledIcon;
    }

    /**
     * Get extension-sensitive icons for non-MATLAB files.
     * 
     * @param isDir
     *            If the file is a directory, return a generic directory icon.
     */
    @SuppressWarnings("deprecation")
    private static Icon getNonMatlabFileIcon(final String fileName,
                                             final boolean isDir) {
        if (isDir) {
            return getGenericFolderIcon();
        }

        // The extension match is done on a lower-cased name, so these entries must stay
        // lower-case.
        final List<String> dataFileExtensions = Arrays.asList(new String[] { "gif",
                    "cur",
                    "hdf",
                    "ico",
                    "jpg",
                    "jpeg",
                    "mat",
                    "avi",
                    "png",
                    "au",
                    "snd",
                    "wav",
                    "csv",
                    "xls",
                    "xlsx",
                    "wk1",
                    "tif",
                    "tiff",
                    "dat",
                    "dlm",
                    "tab",
                    "bmp",
                    "pcx" });

        // A name with no extension matches nothing here and gets the document icon.
        if (FilenameUtils.isExtension(fileName.toLowerCase(Locale.getDefault()), dataFileExtensions)) {
            return FILE_TYPE_ICONS[DATA_PIC];
        }

        return FILE_TYPE_ICONS[DOC_PIC];
    }
}
