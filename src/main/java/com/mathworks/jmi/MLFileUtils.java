package com.mathworks.jmi;

import com.mathworks.cfbutils.NativeCfb;
import com.mathworks.services.mlx.MlxFileUtils;
import com.mathworks.util.FileUtils;
import com.mathworks.util.Log;
import com.mathworks.util.PlatformInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

@Deprecated
public final class MLFileUtils{
    
    // Prevent instantiation
    private MLFileUtils() {}

    /**
     * Both are read once at class load, so changes in Support after that are not seen.
     */
    private static final String[] ALL_MEX_EXTENSIONS = Support.allMexExtensions();
    private static final String MEXEXT = Support.mexExtension();
    
    public static boolean isMexFile(final String fileName) {
        boolean isMex = false;
        for (final String mExtension : ALL_MEX_EXTENSIONS) {
            // The test is case-sensitive, unlike most checks in this class.
            if (fileName.endsWith(mExtension)) {
                isMex = true;
                break;
            }
        }
        
        return isMex;
    }
    
    /**
     * Checks against the extension of the current platform's MEX files.
     */
    @Deprecated
    public static boolean isNativeMexFile(final String fileName) {
        // The name must match one of the known MEX extensions and also end with the current
        // platform's extension.
        return isMexFile(fileName) && fileName.endsWith(MEXEXT);
    }
    
    // Returns true if the argument is a MATLAB code file (M-file or MLX).
    @Deprecated
    public static boolean isMatlabCodeFile(final String fileName) {
        return isMFile(fileName) || MlxFileUtils.isMlxFile(fileName);
    }

    private static final String NEWLINE = Character.toString('\n');
    private static final Character QUOTE = '"';
    private static final String QUOTESTRING = QUOTE.toString();
    /**
     * The bundle is loaded during class initialization. If it is missing, the class fails to load.
     */
    private static ResourceBundle sRes = ResourceBundle.getBundle("com.mathworks.jmi.resources.RES_JMI");

    private static final String DOT_M = ".m";
    private static final String DOT_P = ".p";

    private static final int SIMULINK_VALID_VERSION = 6;

    private static final String M_FILE_EXTENSION = "m";
    private static final String P_FILE_EXTENSION = "p";
    private static final String MLAPP_FILE_EXTENSION = "mlapp";

    /**
     * Example: "foo_1.m" matches. "1foo.m" and "a.b.m" do not, and neither does a name with no
     * dot.
     */
    private static final Pattern MATLAB_IDENTIFIER_PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*\\.[^.]*$");

    private static final String kUnknownFileType = "????";
    
    // Returns true if the file name is a valid MATLAB identifier followed by a single extension
    @Deprecated
    public static boolean isFileValidMatlabIdentifier(final String fileName) {
        return MATLAB_IDENTIFIER_PATTERN.matcher(fileName).find();
    }
    
    @Deprecated
    public static boolean isMFile(final String fileName) {
        // The extension is compared case-insensitively, so f.m and f.M both match,
        // while things like f.MM are not considered M-files.
        return FilenameUtils.getExtension(fileName).toLowerCase().equals(M_FILE_EXTENSION);
    }
    
    @Deprecated
    public static boolean isMlappFile(final String fileName) {
        return FilenameUtils.getExtension(fileName).toLowerCase().equals(MLAPP_FILE_EXTENSION);
    }
    
    @Deprecated
    public static boolean isMatFile(final String fileName) {
        // This is a suffix match with no dot-aware parsing, unlike isMFile and isPFile.
        return fileName.toLowerCase().endsWith(".mat");
    }
    
    @Deprecated
    public static boolean isPFile(final String fileName) {
        return FilenameUtils.getExtension(fileName).toLowerCase().equals(P_FILE_EXTENSION);
    }
    
    @Deprecated
    public static boolean isMdlFile(final String fileName) {
        final String name = fileName.toLowerCase();
        return (name.endsWith(".mdl") || name.endsWith(".slx"));
    }
    
    @Deprecated
    public static boolean isReportGenFile(final String fileName) {
        return fileName.toLowerCase(Locale.getDefault()).endsWith(".rpt");
    }

    private static String mapFile(final String filename) {
        // Perform the mapping to debug symbols (if enabled).
        final String debugSymbolPath = System.getenv("MW_DEBUG_SYMBOL_PATH");
        if (debugSymbolPath != null) {
            final String matlabRoot = Matlab.matlabRoot();
            // The prefix check and the cut are both made on the normalized path; a path that
            // cannot be normalized is not mapped.
            final String normalized = FilenameUtils.normalize(filename);
            if (normalized != null && normalized.startsWith(matlabRoot)) {
                final String rest = normalized.substring(matlabRoot.length());
                for (final String dirStr : debugSymbolPath.split(File.pathSeparator)) {
                    final File f = new File(dirStr, rest);
                    if (f.exists()) {
                        return f.getPath();
                    }
                }
            }
            // With no mapping hit, the name comes back unchanged.
            return filename;
        } else {
            return filename;
        }
    }

    
    /**
     * If filename is a P-file, then substitute filename of form ..p with ..m
     * and return the result; else return the unabridged filename.
     * If debug symbol mapping is enabled (by setting the environment variable
     * MW_DEBUG_SYMBOL_PATH) then this method will return the mapped file (when
     * it exists) instead of the real file.
     */
    @Deprecated
    public static String mapPFileToMFile(final String filename) {
        if (filename != null) {
            if (isPFile(filename)) {
                // Example: "dir/f.p" becomes "dir/f.m". An existing real file is preferred over a
                // debug-symbol copy.
                final String expectedMFile = FilenameUtils.removeExtension(filename) + DOT_M;
                if (new File(expectedMFile).exists()) {
                    return expectedMFile;
                } else {
                    return mapFile(expectedMFile);
                }
            } else {
                return filename;
            }
        } else {
            // Null is refused outright rather than passed through.
            throw new IllegalArgumentException("filename cannot be null");
        }
    }
    
    /**
     * If filename is a M-file, then substitute file name of form ..m with ..p
     * if a corresponding P-file exists. Otherwise return the given file name.
     */
    @Deprecated
    public static String mapMFileToPFileIfPFileExists(final String filename) {
        if (filename != null) {
            if (isMFile(filename)) {
                final String expectedPFile = FilenameUtils.removeExtension(filename) + DOT_P;
                if (new File(expectedPFile).exists()) {
                    return expectedPFile;
                } else {
                    return filename;
                }
            } else {
                return filename;
            }
        } else {
            throw new IllegalArgumentException("filename cannot be null");
        }
    }
    
    private static String MacFileExtensionToFileType(final String fName) {
        String fileType = kUnknownFileType;
        // This ".fig" result is overwritten if any test in the chain below matches.
        if (fName.toLowerCase(Locale.getDefault()).endsWith(".fig")) {
            fileType = "FIG0";
        }
 
        if (isMFile(fName)) {
            fileType = "MATF";
        } else if (isReportGenFile(fName)) {
            fileType = "RPT0";
        } else if (isMatFile(fName)) {
            fileType = "MATW";
        } else if (isMdlFile(fName)) {
            fileType = "MDLS";
        } else if (isMexFile(fName)) {
            fileType = "MEX0";
        } else if (isPFile(fName)) {
            fileType = "PCod";
        } else if (fName.toLowerCase(Locale.getDefault()).endsWith(".tlc")) {
            fileType = "TLC0";
        } else if (FileUtils.isPdfFile(fName)) {
            fileType = "PDF ";
        } else if (FileUtils.isHtmlFile(fName)) {
            fileType = "HTML";
        }
        return fileType;
    }
    
    @Deprecated
    public static void resetFileType(final File file) {
        String filename;

        filename = file.toString();
        resetFileType(filename);
    }
    
    private static void MacResetFileType(final String filename) {
        if (PlatformInfo.isMacintosh()) {
            final String fileType = MacFileExtensionToFileType(filename);
            if (!fileType.equals(kUnknownFileType)) {
                try {
                    final Class ft = Class.forName("com.apple.eio.FileManager");
                    final Method set = ft.getDeclaredMethod("setFileTypeAndCreator", String.class, int.class, int.class);
                    // Reflection is used so this class loads without the Mac-only FileManager
                    // class. Any failure is printed and otherwise ignored.
                    final Object[] args = new Object[] { filename, MacCharCodeToInt(fileType), MacCharCodeToInt(MacMatlabAppSignature()) };
                    set.invoke(null, args);
                    
                } catch(Exception e) {
                    System.out.println(e);
                }
            }
        }
    }
    
    // If running on Mac, then finds the appropriate HFS+ resource fork file type
    // and sets the file's resource fork to reflect that type.
    @Deprecated
    public static void resetFileType(final String filename) {
        if (PlatformInfo.isMacintosh()) {
            MacResetFileType(filename);
        }
    }
    
    ////////////////////////////////
    // Utility methods
    
    private static String MacMatlabAppSignature() {
        return "MATL";
    }
    
    private static int MacCharCodeToInt(final String charCode) {
        int result = 0;
        try {
            final byte[] bytes = charCode.getBytes("MacRoman");
            // Packs four MacRoman bytes big-endian into an OSType int, first character in the high
            // byte. The code must be at least 4 bytes long, or the indexing throws. A byte above
            // 0x7F sign-extends and would overwrite the higher bytes.
            result = (bytes[0] << 24) | (bytes[1] << 16) | (bytes[2] << 8) | (bytes[3]);
        }
        catch(UnsupportedEncodingException e) {
            System.out.println(e);
        }
        return result;
    }
    
    
    ////////////////////////////////////////////////////////////////////////////
    // MDL-specific methods
    
    /**
     * Get the Simulink model help summary line (H1 line) or full description
     * 
     * This method will default to the platform default character encoding when
     * decoding the input strings.
     * 
     * @param fname model filename
     * @param fullDescriptionFlag if false return H1 only else return full description
     * @return the model description (H1 line or full description)
     */
    @Deprecated
    public static String getMdlDesc(final String fname, final boolean fullDescriptionFlag) {
        return getMdlDesc(fname, fullDescriptionFlag, null);
    }
    
    /**
     * Opens a file without a locking read/write handle (WIN32 only)
     * @param mdlFile The file to read from
     * @return A FileInputStream 
     * @throws FileNotFoundException 
     */
    private static InputStream getNonLockingInputStream(final File mdlFile) throws FileNotFoundException {
        if (!PlatformInfo.isWindows()) {
            return new FileInputStream(mdlFile);
        } else {
            final FileDescriptor descript = new FileDescriptor();
            // On Windows a native handle is opened so that reading does not lock the model file
            // against other writers.
            if (!NativeCfb.getNonLockingInputHandle(NativeCfb.getNormalizedWindowsPath(mdlFile), descript)) {
                throw new FileNotFoundException("Failed to get non-locking handle to \"" + mdlFile + "\"");
            }
            return new FileInputStream(descript);
        }
    }
    
    /**
     * Get the Simulink model help summary line (H1 line) or full description
     * 
     * @param fname model filename
     * @param fullDescriptionFlag if false return H1 only else return full description
     * @param encoding the character encoding to use when decoding the input strings; if unknown,
     * this parameter will be null and default platform encoding will be defaulted to
     * @return the model description (H1 line or full description)
     */
    @Deprecated
    public static String getMdlDesc(final String fname, final boolean fullDescriptionFlag, final String encoding) {
       
        final File mdlFile = new File(fname);
        String description = "";
        InputStream mdlStream = null;
        try {
            mdlStream = getNonLockingInputStream(mdlFile);
            // A missing or unopenable file yields "" rather than an exception.
            description = getMdlDesc(mdlStream, fullDescriptionFlag, encoding);
        } catch (FileNotFoundException ex) {
            // just return blank description if file not found
        } finally
        {
            try {
                if (mdlStream != null) {
                    mdlStream.close();
                }
            } catch (IOException ignored) {
            }
        }

        return description;
    }
    
    
    /**
     * Get the H1 line or full description from a Simulink model
     * 
     * @param mdlStream the input stream of a simulink model
     * @param fullDescriptionFlag if true then return full description; else, return only H1 line
     * @param encoding the character encoding to use when decoding the input strings
     * @return the model description (H1 line or full description)
     */
    private static String getMdlDesc(final InputStream mdlStream, final boolean fullDescriptionFlag, final String encoding) {
        String description = "";
        InputStreamReader is = null;
        BufferedReader inputStream = null;
        try {
            try {
                is = (encoding != null) ? new InputStreamReader(mdlStream, encoding) : null;
            }
            catch (UnsupportedEncodingException ignored) {
                is = null;
            }

            if (is == null) {
                    is = new InputStreamReader(mdlStream);
                }
            
            inputStream = new BufferedReader(is);
            boolean stopReading = false;
            boolean foundVersion = false;
            String inputLine = null;
            int line_count = 0;
            if (inputStream != null) {
                // Reading stops at end of stream, at the first empty line, or after 1500 lines, so
                // large models are never fully scanned.
                while (
                    (!stopReading)
                    && line_count < 1500
                    && (inputLine = inputStream.readLine()) != null
                    && inputLine.length() != 0
                ) {
                    line_count++;
                    final int[] startSystem = findPattern("\\A\\s*\\bSystem\\b\\s*\\{", 0, inputLine);
                    final int[] startConfigSet = findPattern("\\A\\s*\\bSimulink.ConfigSet\\b\\s*\\{", 0, inputLine);

                    // The description is in the header before the first System or ConfigSet block.
                    // Once either block is reached, it is no longer searched for.
                    if ((startSystem[0] != -1) || (startConfigSet[0] != -1)) {
                        stopReading = true;
                    } else if (!foundVersion) {
                        final int[] startVersion = findPattern("\\A\\s*\\bVersion\\b\\s*", 0, inputLine);
                        if (startVersion[0] != -1) {
                            foundVersion = true;
                            // A model older than version 6 yields the localized "old" text instead
                            // of a description.
                            if (determineIfOldMdlFile(inputLine.substring(startVersion[1], inputLine.length()))) {
                                stopReading = true;
                                description = sRes.getString("olddescription");
                            }
                        }
                    }

                    if (!stopReading) {
                        final int[] startDescriptionLine = findPattern("\\A\\s*\\bDescription\\b\\s*\"", 0, inputLine);
                        if (startDescriptionLine[0] != -1) {
                            stopReading = true;
                            if (fullDescriptionFlag) {
                                description = getFullMdlDesc(description, startDescriptionLine[1], inputLine, inputStream);
                            } else {
                                description = getH1MdlDesc(description, findPattern("\\A\\s*\\bDescription\\b\\s*\"", 0, inputLine.trim())[1], inputLine, inputStream);
                            }
                        }
                    }
                }
            }
        }
        catch (IOException ignored) {
        }

        // The result is trimmed, so a description of only whitespace comes back empty.
        return description.trim();
    }

    /**
     * helper method to determine if the simulink model file is an older version
     * 
     */
    private static boolean determineIfOldMdlFile(final String str) {
        boolean isOldModel = false;
        int versionNumber = getVersionNumber(str); 

        if (versionNumber < SIMULINK_VALID_VERSION) {
            // An old version
            isOldModel = true;
        }
        return isOldModel;
    }


    /**
     * helper method to get the version number from the version string
     * 
     */
    private static int getVersionNumber(final String s) {
        int versionNumber = 0;
        try {
            // Uses a fixed locale, so the dot is the decimal point, and takes the integer part, so
            // "6.1" gives 6. Unparseable text gives 0 and counts as old.
            versionNumber = NumberFormat.getInstance(Locale.ROOT).parse(s).intValue();
        } catch (Exception pe) {
            // s is not a number, so the version is 0
        }
        return versionNumber;
    }

    private static String getFullMdlDesc(final String desc, final int descStart, final String line, final BufferedReader inputStream) {
        String tempDesc = desc;
        String inputLine;
        
        tempDesc = appendMDLDescription(tempDesc, descStart, line);
        try {
            do {
                inputLine = inputStream.readLine();
                if (inputLine != null) {
                    inputLine = inputLine.trim();
                    final int len = inputLine.length();
                    // Continuation lines are the ones that start with a quote. Input stops being
                    // added once the text reaches 120000 characters.
                    if (len > 0 && inputLine.charAt(0) == QUOTE && len + tempDesc.length() < 120000) {
                        tempDesc = appendMDLDescription(tempDesc, 1, inputLine);
                    }
                }
            } while (inputLine != null && inputLine.length() > 0 && inputLine.charAt(0) == QUOTE && tempDesc.length() < 120000);
        } catch (IOException ignored) { }
        return tempDesc;
    }

    private static String getH1MdlDesc(final String desc, final int descStart, final String line, final BufferedReader inputStream) {
        int eolPos;
        String inputLine = line;
        String tempDesc = desc;
        boolean first_time = true;
        do {
            if (inputLine != null) {
                inputLine = inputLine.trim();
            }
            // This searches, from index 1, for the two-character escape backslash-n that is not
            // itself part of an escaped backslash; it marks the end of the first line.
            final int[] eol = findPattern("(?<!\\\\)(?:\\\\\\\\)*\\\\n", 1, inputLine);
            eolPos = (eol[1] < 0) ? -1 : eol[1] - 2;
            if (eolPos != -1) {
                if (first_time) {
                    // Keeping eolPos + 1 leaves one character that appendMDLDescription removes as
                    // the closing character.
                    tempDesc = appendMDLDescription(tempDesc, 0, inputLine.substring(descStart, eolPos + 1));
                    first_time = false;
                } else {
                    tempDesc = appendMDLDescription(tempDesc, 0, inputLine.substring(1, eolPos + 1));
                }
            } else {
                if (first_time) {
                    tempDesc = appendMDLDescription(tempDesc, 0, inputLine.substring(descStart, inputLine.length()));
                    first_time = false;
                } else {
                    tempDesc = appendMDLDescription(tempDesc, 0, inputLine.substring(1, inputLine.length()));
                }
            }
            if (eolPos == -1) {
                try {
                    inputLine = inputStream.readLine();
                } catch (IOException ignored) {
                    inputLine = null;
                }
            }
        } while (inputLine != null && eolPos == -1 && inputLine.trim().startsWith(QUOTESTRING) && tempDesc.length() < 120);

        return tempDesc;
    }

    private static String appendMDLDescription(final String desc, final int start, final String line) {
        // An empty line or an out-of-range start leaves desc unchanged.
        if ((start < 0) || (line.length() < 1) || (start >= line.length())) {
            return desc;
        }
        // Escapes \n, \" and \\ are undone in one pass, so an escaped backslash before an n stays a
        // backslash. The last character, taken to be the closing quote, is then dropped.
        String tempDesc = Pattern.compile("\\\\([n\"\\\\])").matcher(line.substring(start)).replaceAll(
            escape -> escape.group(1).equals("n") ? NEWLINE : Matcher.quoteReplacement(escape.group(1)));
        return desc.concat(tempDesc.substring(0, tempDesc.length() - 1));
    }

    private static int[] findPattern(final String expr, final int start, final CharSequence s) {
        int matchStart = -1;
        int matchEnd = -1;
        try {
            // The expression is compiled on every call. Any failure gives {-1, -1}, the same
            // result as no match.
            final Pattern pattern = Pattern.compile(expr);
            final Matcher matcher = pattern.matcher(s);

            if (matcher.find(start)) {
                matchStart = matcher.start();
                matchEnd = matcher.end();
            }
        } catch (IndexOutOfBoundsException ioobe) {
            Log.printLn("Illegal starting index: " + start);
            Log.logException(ioobe);
        } catch (Exception e) {
            Log.logException(e);
        }
        return new int[]{matchStart, matchEnd};
    }
}
