/*
 * Keeps a Java-side cache of MATLAB's current directory and search path, and turns Java calls into
 * MATLAB commands that change them. The static initializer registers two PathCallback instances
 * for directory and path notifications. Each notification either re-queries MATLAB with disp(cd)
 * or disp(matlabpath), or applies the string it carries. Results land in sCwdPath and sPath, and
 * the single listener chain is told through DeferredActionEvent on the queue thread. Setters such
 * as setCWD, setPath, prepend and remove only eval commands; the cache changes when the resulting
 * notification comes back. The class also builds a default path from .phl files under the toolbox
 * folder, and classifies '@', '+' and private folders to derive qualified function names.
 */
package com.mathworks.jmi;

import com.mathworks.services.Prefs;
import com.mathworks.services.message.MWMessage;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.QueueEvent;
import com.mathworks.util.StringUtils;

import java.awt.AWTEventMulticaster;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * All members are static and the private constructor blocks instances, so the class lock guards
 * the shared cache fields.
 */
@Deprecated
public final class MatlabPath
{
    /**
     * Command strings of the ActionEvents sent to listeners, so a listener tells path and
     * directory changes apart by getActionCommand.
     */
    @Deprecated
    public static final String PATH_EVENT = "PATH_CHANGE";
    @Deprecated
    public static final String CWD_EVENT  = "CWD_CHANGE";

    /**
     * Codes given to PathCallback to pick its branch in completed: 203 and 204 mark registered
     * notifications, 201 and 202 mark replies to evals the callback issues itself, and 200 falls
     * through with no action.
     */
    private static final int    SAVE_PATH_REPLY = 200;
    private static final int    NEW_PATH_REPLY = 201;
    private static final int    NEW_CWD_REPLY = 202;
    private static final int    CWD_REGISTER = 203;
    private static final int    PATH_REGISTER = 204;

    /**
     * Group ids that order .phl files; getNewGroup sets one when a folder with a matching name
     * sits below an UNKNOWN ancestor, and subfolders inherit it.
     */
    private static final int UNKNOWN_GROUP = 0;
    private static final int MATLAB_GROUP = 1;
    private static final int SIMULINK_GROUP = 2;
    private static final int STATEFLOW_GROUP = 3;
    private static final int RTW_GROUP = 4;


    private static final String MATLAB = "matlab";
    private static final String SIMULINK = "simulink";
    private static final String STATEFLOW = "stateflow";
    private static final String RTW = "rtw";

    /**
     * Folder-name markers: '+' starts a package folder and '@' a class folder; isPackage and
     * isObject test for them and getQualifiedFunctionOrMethodName strips them.
     */
    private static final String PACKAGE_PREFIX = "+";
    private static final String OBJECT_PREFIX = "@";
    private static final String QUALIFYING_SEPARATOR = ".";
    private static final String PRIVATE_DIRECTORY = "private";

    /**
     * Shared Matlab instance used for every eval, and also the source object of each ActionEvent
     * delivered to listeners.
     */
    private static final Matlab MATLAB_OBJECT = new Matlab();
    private static final File TOOLBOX_DIR = new File(Matlab.matlabRoot(), "toolbox");
    /**
     * toolbox/local/path under the MATLAB root; when it exists, getPhlBasedPath scans only this
     * folder instead of walking TOOLBOX_DIR.
     */
    private static final File PATH_DIR = new File(new File(TOOLBOX_DIR, "local"), "path");

    /**
     * Null until the first directory update, so getCWD returns "" and addActionListener skips its
     * replay before then.
     */
    private static File sCwdPath = null;
    /**
     * Never mutated; updatePathArray swaps in a new unmodifiable list, so a caller holding an
     * older list keeps a stable snapshot.
     */
    private static List<PathEntry> sPath = Collections.unmodifiableList(new ArrayList<PathEntry>());
    /**
     * Chain built by AWTEventMulticaster; null when no listener is registered.
     */
    private static ActionListener sListener = null;


    static
    {
        // Registers only when MATLAB is present and not standalone; otherwise no callback exists,
        // so sCwdPath stays null and sPath can only be filled by setInitialPath.
        if (Matlab.isMatlabAvailable() && !Matlab.isStandaloneMode()) {
            MATLAB_OBJECT.registerInterest(Matlab.PATH_FAMILY, Matlab.PATH_CWD_CHANGE, new PathCallback(CWD_REGISTER, MATLAB_OBJECT));
            MATLAB_OBJECT.registerInterest(Matlab.PATH_FAMILY, Matlab.PATH_CHANGE, new PathCallback(PATH_REGISTER, MATLAB_OBJECT));
        }
    }

    private MatlabPath()
    {
    }

    /**
     * Performs the logic necessary to update the cached CWD path when an indication CWD change has been received.
     */
    private static class CwdChangeWhenAtPrompt
    {
        /**
         * Directory waiting to be applied; it is non-null only while a whenAtPrompt runnable is
         * scheduled and has not run yet, and it is guarded by iLock.
         */
        private File iNewCwd;
        private final Object iLock = new Object();


        /**
         * Triggers the cwd to be updated and the action listeners to be notified.
         * @param pNewCwd The new current working directory.
         */
        void trigger(final File pNewCwd)
        {
            // With the preference on (the default), the update waits until MATLAB is at the
            // prompt; with it off, the cache is set and listeners are told on the calling thread.
            if (Prefs.getBooleanPref("DeferCDUpdateUntilPrompt", true))
            {
                synchronized (iLock)
                {
                    // Only the first trigger on an instance schedules a runnable; a later trigger
                    // before that runnable runs just overwrites iNewCwd, so the runnable applies
                    // the latest value. Callers in this class create a fresh instance for each
                    // change.
                    boolean hadPending = iNewCwd != null;

                    iNewCwd = pNewCwd;

                    if (!hadPending)
                    {
                        Matlab.whenAtPrompt(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Reading and clearing under the same lock means a racing trigger
                                // either lands before the read and gets applied, or sees null and
                                // schedules its own runnable.
                                synchronized (iLock)
                                {
                                    // Apply the latest pending value and clear it.
                                    MatlabPath.setCwdPath(iNewCwd);
                                    // Clearing lets the next trigger see no pending value and
                                    // schedule a new runnable.
                                    iNewCwd = null;
                                }

                                // Notify the action listener of the change
                                MatlabPath.fireActionListener(MatlabPath.getActionListener(), CWD_EVENT);
                            }

                        });
                    }
                }
            }
            else
            {
                // Update the cwd path
                MatlabPath.setCwdPath(pNewCwd);

                // Notify the action listener of the change
                MatlabPath.fireActionListener(MatlabPath.getActionListener(), CWD_EVENT);
            }
        }
    }

    /**
     * Sets the cached reference to the Current Working Directory.
     * @param pCwdPath The cwd path
     */
    private static synchronized void setCwdPath(final File pCwdPath)
    {
        // Synchronized on the class like the getters, so readers on other threads see the new
        // directory.
        sCwdPath = pCwdPath;
    }

    /**
     * Gets the registered action listener, returns null if none.
     * @return the ActionListener that will be fired if the path
     * changes, or null if there is none.
     */
    private static synchronized ActionListener getActionListener()
    {
        // Read under the class lock because callbacks call this from MATLAB's threads while add
        // and remove may run elsewhere.
        return sListener;
    }

    /**
     * Add an action listener to deal with PATH_CHANGE,
     * and CWD_EVENT events.
     *
     * @param pListener the ActionListener that will be fired if
     * the path changes
     */
    @Deprecated
    public  static synchronized void addActionListener(final ActionListener pListener)
    {
        // AWTEventMulticaster.add returns pListener alone when the chain is null, and returns the
        // existing chain when pListener is null.
        sListener = AWTEventMulticaster.add(sListener, pListener);

        //If the CWD has been set, then immediately fire a CWD and PATH
        //Changed event. Only do this once a CWD has been set.
        if (sCwdPath != null)
        {
            // Replays to the new listener only, not the whole chain, so existing listeners are not
            // told twice; the CWD event is queued before the PATH event.
            fireActionListener(pListener, CWD_EVENT);
            fireActionListener(pListener, PATH_EVENT);
        }
    }

    /**
     * Remove a previously registered action listener.
     *
     * @param pListener the ActionListener that was previously
     * added to be fired when the path or curdir changes.
     */
    @Deprecated
    public static synchronized void removeActionListener(final ActionListener pListener)
    {
        // Removing a listener that is not in the chain leaves the chain as it was.
        sListener = AWTEventMulticaster.remove(sListener, pListener);
    }

    /**
     * Fires the ActionListener on the Queue Thread
     */
    private static void fireActionListener(final ActionListener pListener, final String pCommand)
    {
        // A null listener is ignored, so callers can pass getActionListener() without checking it
        // first.
        if (pListener != null)
        {
            // Delivery happens later on the queue thread, so a caller that holds the class lock
            // never runs listener code inline.
            QueueEvent.postQueueEvent(new DeferredActionEvent(pListener, pCommand));
        }
    }

    /**
     * A Queue Event that delivers the action to the listener
     */
    private static class DeferredActionEvent extends QueueEvent
    {
        /**
         * The listener may be a multicaster chain, so one dispatch reaches every registered
         * listener.
         */
        private ActionListener fListener;
        private String fCommand;

        DeferredActionEvent(final ActionListener pListener, final String pCommand)
        {
            fListener = pListener;
            fCommand = pCommand;
        }

        /**
         * Runs on the queue thread; the event source is always MATLAB_OBJECT.
         */
        public void dispatch()
        {
            fListener.actionPerformed(new ActionEvent(MATLAB_OBJECT, ActionEvent.ACTION_PERFORMED, fCommand));
        }
    }

    /**
     * Seeds the path only while sPath is empty; once a notification or an earlier call has filled
     * it, the call is ignored. For example, "/a:/b\n" on a Unix system becomes entries /a and /b.
     */
    @Deprecated
    public  static synchronized void setInitialPath(final String pPathString)
    {
        /* Only applied if the path array has not been read in from matlab already. */
        if (sPath.isEmpty())
        {
            updatePathArray(stripTrailingNewLines(pPathString));

            if (sListener != null)
            {
                // sListener is read directly because this method already holds the class lock.
                fireActionListener(sListener, PATH_EVENT);
            }
        }
        // already initialized, do nothing.
    }

    /**
     * Returns "" rather than null before any directory is known, so string callers need no null
     * check.
     */
    @Deprecated
    public  static synchronized String getCWD()
    {
        if (sCwdPath != null)
        {
            return sCwdPath.getAbsolutePath();
        }
        else
        {
            return "";
        }
    }

    /**
     * May return null before the first directory notification.
     */
    @Deprecated
    public static synchronized File getCurrentDirectory()
    {
        return sCwdPath;
    }

    @Deprecated
    public static void setCWD(final String pDir)
    {
        // A null observer makes setCWD use evalConsoleOutput instead of eval.
        setCWD(pDir, null);
    }

    @Deprecated
    public static void setCurrentDirectory(File pDir)
    {
        setCurrentDirectory(pDir, null);
    }

    @Deprecated
    public static void setCurrentDirectory(File pDir, final CompletionObserver pObserver)
    {
        // pDir must be non-null here, because getAbsolutePath runs before setCWD's null check.
        setCWD(pDir.getAbsolutePath(), pObserver);
    }

    @Deprecated
    public static void setCWD(final String pDir, final CompletionObserver pObserver)
    {
        // Does nothing when MATLAB is unavailable or pDir is null; the cache is not touched here,
        // because the new directory arrives through the CWD notification.
        if (Matlab.isMatlabAvailable() && pDir != null)
        {
            // quoteSingleQuotes doubles embedded single quotes so the path stays one MATLAB
            // literal; for example, it's becomes 'it''s'.
            final String command = "builtin('cd','" + StringUtils.quoteSingleQuotes(pDir) + "');";
            if (pObserver != null)
            {
                MATLAB_OBJECT.eval(command, pObserver);
            }
            else
            {
                MATLAB_OBJECT.evalConsoleOutput(command);
            }
        }
    }

    @Deprecated
    public static synchronized String[] getPath()
    {
        // Each entry is resolved against the cached directory at the time of the call, so relative
        // entries can resolve differently later.
        return pathEntryListToCurrentlyResolvedStrings(getPathEntries());
    }

    @Deprecated
    public static synchronized List<File> getPathFiles()
    {
        return pathEntryListToCurrentlyResolvedFileList(getPathEntries());
    }

    @Deprecated
    public static synchronized List<PathEntry> getPathEntries()
    {
        // Wrapping an already unmodifiable list still gives callers a read-only view of the
        // current snapshot.
        return Collections.unmodifiableList(sPath);
    }

    @Deprecated
    public static String[] getSearchPath()
    {
        // Important to make a copy here
        final List<PathEntry> pathAsList = new LinkedList<PathEntry>(getPathEntries());
        // One slot longer than the path, because slot 0 is kept for the current directory.
        final String[] newPathAsArray = new String[pathAsList.size() + 1];

        //Copy into a new array with MATLAB path last
        final String[] pathAsArray = MatlabPath.pathEntryListToCurrentlyResolvedStrings(pathAsList);
        // Resolved entries fill slots 1..n; for example, a cwd of /w and a path [a, b] yields [/w,
        // <resolved a>, <resolved b>].
        System.arraycopy(pathAsArray, 0, newPathAsArray, 1, pathAsList.size());

        // getCWD gives "" when no directory is known yet, so slot 0 is never null.
        newPathAsArray[0] = getCWD();
        return newPathAsArray;
    }

    @Deprecated
    public static synchronized List<File> getSearchPathFiles()
    {
        return pathEntryListToCurrentlyResolvedFileList(getSearchPathEntries());
    }

    @Deprecated
    public static List<PathEntry> getSearchPathEntries()
    {
        // Important to make a copy here
        final List<PathEntry> searchPathEntries = new LinkedList<PathEntry>(getPathEntries());
        // The current directory goes in front as a plain entry; getCurrentDirectory must be
        // non-null here because getAbsolutePath is called on it.
        searchPathEntries.add(0, new PathEntry(getCurrentDirectory().getAbsolutePath()));

        return Collections.unmodifiableList(searchPathEntries);
    }

    @Deprecated
    public static void setPath(final String[] pPaths, final CompletionObserver pObserver)
    {
        // A null array sends no command.
        if (pPaths != null)
        {
            final StringBuilder builder = new StringBuilder();

            for (String path : pPaths)
            {
                // Every entry gets a trailing separator, so ["a","b"] becomes "a:b:" on Unix
                // systems.
                builder.append(path).append(File.pathSeparator);
            }
            setPath(builder.toString(), pObserver);
        }
    }

    @Deprecated
    public static void setPath(final List<PathEntry> pEntries, final CompletionObserver pObserver)
    {
        // Display values keep relative entries relative instead of freezing them against the
        // current directory.
        setPath(pathEntryListToDisplayValueStrings(pEntries), pObserver);
    }

    @Deprecated
    public static void setPath(final String pPathString, final CompletionObserver pObserver)
    {
        // The whole joined string becomes one quoted MATLAB char literal before it is embedded in
        // the command.
        final String quotedPath = "'" + StringUtils.quoteSingleQuotes(pPathString) + "'";
        setPathNoQuotification(quotedPath, pObserver);
    }

    private static void setPathNoQuotification(final String pPathExpr, final CompletionObserver pObserver)
    {
        // pPathExpr must already be a valid MATLAB expression; restoreDefaultPath uses this to
        // pass a concatenation instead of a literal.
        final String command = "builtin('matlabpath'," + pPathExpr + ");";
        MATLAB_OBJECT.eval(command, pObserver);
    }

    @Deprecated
    public static void prepend(final String pPathString, final CompletionObserver pObserver)
    {
        prepend(new String[] {pPathString}, pObserver);
    }

    @Deprecated
    public static void prepend(final String [] pPathStrings, final CompletionObserver pObserver)
    {
        // Builds two forms of the same paths: arguments for addpath, and a matlabpath
        // concatenation that the catch branch uses when addpath fails.
        StringBuffer addPathArgs = new StringBuffer("");
        StringBuffer matlabPathArgs = new StringBuffer("");
        for (String pathString : pPathStrings)
        {
            String escPathString = StringUtils.quoteSingleQuotes(pathString);
            addPathArgs = addPathArgs.append('\'').append(escPathString).append("', ");
            matlabPathArgs = matlabPathArgs.append('\'').append(escPathString).append(File.pathSeparator).append("', ");
        }
        final String addPathStr = "addpath(" + addPathArgs + "'-begin');";
        // For one Unix path a, the command reads: try, addpath('a', '-begin');catch,
        // matlabpath(['a:', matlabpath]);end;
        final String matlabPathStr = "matlabpath([" + matlabPathArgs + "matlabpath]);";
        final String command = "try, " + addPathStr + "catch, "  + matlabPathStr + "end;";
        if (pObserver != null)
        {
            MATLAB_OBJECT.eval(command, pObserver);
        }
        else
        {
            // Without an observer the command runs with its output suppressed and no completion
            // report.
            MATLAB_OBJECT.evalNoOutput(command);
        }
    }

    @Deprecated
    public static void prepend(final List<PathEntry> pEntries, final CompletionObserver pObserver)
    {
        prepend(pathEntryListToDisplayValueStrings(pEntries), pObserver);
    }

    @Deprecated
    public static void append(final String pPathString, final CompletionObserver pObserver)
    {
        append(new String[] {pPathString}, pObserver);
    }

    @Deprecated
    public static void append(final String [] pPathStrings, final CompletionObserver pObserver)
    {
        StringBuffer addPathArgs = new StringBuffer();
        StringBuffer matlabPathArgs = new StringBuffer();
        for (String pathString : pPathStrings)
        {
            String escPathString = StringUtils.quoteSingleQuotes(pathString);
            addPathArgs = addPathArgs.append('\'').append(escPathString).append("', ");
            // Unlike prepend, the fallback parts are joined with spaces, which MATLAB also accepts
            // as horizontal concatenation.
            matlabPathArgs = matlabPathArgs.append('\'').append(escPathString).append(File.pathSeparator).append("' ");
        }
        final String addPathStr = "addpath(" + addPathArgs + "'-end');";
        // For one Unix path a, the fallback reads: matlabpath([matlabpath ':' 'a:' '']); the final
        // '' closes the list that the loop leaves open.
        final String matlabPathStr = "matlabpath([matlabpath '" + File.pathSeparator + "' " + matlabPathArgs + "'']);";
        final String command = "try, " + addPathStr + "catch, " + matlabPathStr + "end;";
        if (pObserver != null)
        {
            MATLAB_OBJECT.eval(command, pObserver);
        }
        else
        {
            MATLAB_OBJECT.evalNoOutput(command);
        }
    }

    @Deprecated
    public static void append(final List<PathEntry> pEntries, final CompletionObserver pObserver)
    {
        append(pathEntryListToDisplayValueStrings(pEntries), pObserver);
    }

    /**
     * Wraps the single path so the array form builds the rmpath call.
     */
    public static void remove(final String pPathString, final CompletionObserver pObserver)
    {
        remove(new String[] {pPathString}, pObserver);
    }

    @Deprecated
    public static void remove(final String [] pPathStrings, final CompletionObserver pObserver)
    {
        // Builds rmpath('a', 'b'): every string except the last gets a trailing comma, and the
        // last closes the call, so the array needs at least one element.
        StringBuffer strBuffer = new StringBuffer("rmpath(");
        for (int i = 0; i < pPathStrings.length - 1; ++i)
        {
            strBuffer = strBuffer.append('\'').append(StringUtils.quoteSingleQuotes(pPathStrings[i])).append("', ");
        }
        strBuffer = strBuffer.append('\'').append(StringUtils.quoteSingleQuotes(pPathStrings[pPathStrings.length - 1]));
        strBuffer = strBuffer.append('\'').append(");");
        final StringBuffer command = strBuffer;
        if (pObserver != null)
        {
            MATLAB_OBJECT.eval(command.toString(), pObserver);
        }
        else
        {
            MATLAB_OBJECT.evalNoOutput(command.toString());
        }
    }

    @Deprecated
    public static void remove(final List<PathEntry> pEntries, final CompletionObserver pObserver)
    {
        remove(pathEntryListToDisplayValueStrings(pEntries), pObserver);
    }

    /**
     * Splits a separator-joined path into entries. The 'X' prefix shifts every index by one, so
     * lastEnd can start at 0 as the position before the first real character. For example,
     * "X/a:/b:" finds ':' at 3 and yields "/a", then finds ':' at 6 and yields "/b", and the empty
     * tail is dropped. Empty text between doubled separators still becomes an entry, and empty
     * input gives an empty list.
     */
    private static synchronized void updatePathArray(final String pPathString)
    {
        final List<PathEntry> pathList = new Vector<PathEntry>(32);
        final String pathString = 'X' + pPathString;
        int lastEnd = 0;
        int pathSep;
        boolean done = false;

        while (!done)
        {
            pathSep = pathString.indexOf(File.pathSeparator, lastEnd + 1);
            if (pathSep != -1)
            {
                pathList.add(new PathEntry(pathString.substring(lastEnd + 1, pathSep)));
                lastEnd = pathSep;
            }
            else
            {
                done = true;

                final String lastPathString = pathString.substring(lastEnd + 1);
                // Allow for a trailing path separator in the
                // pathString passed in
                if (!lastPathString.isEmpty())
                {
                    pathList.add(new PathEntry(pathString.substring(lastEnd + 1)));
                }
            }
        }

        // Published as a new unmodifiable list under the class lock, so readers never see a
        // half-built path.
        sPath = Collections.unmodifiableList(pathList);
    }

    private static boolean isValidPathEntry(final File pFile)
    {
        // A directory can be a path entry only when it is not inside a class folder, not a private
        // folder and not a package folder.
        return !isObject(pFile) && !isPrivate(pFile) && !isPackage(pFile);
    }

    @Deprecated
    public static String getValidPathEntryParent(final String pEditorFileName)
    {
        // Wraps the File form; the parent found is returned as an absolute path string.
        return getValidPathEntryParent(new File(pEditorFileName)).getAbsolutePath();
    }

     @Deprecated
     public static File getValidPathEntryParent(final File pFile)
     {
         // Climbs from the parent upward. For /w/+p/@c/private/f.m, private, @c and +p are each
         // rejected, and /w is returned; the result is null if the root is passed without a match.
         File parentFile = pFile.getParentFile();
         while (parentFile != null && !isValidPathEntry(parentFile))
         {
             parentFile = parentFile.getParentFile();
         }

         return parentFile;
     }

    @Deprecated
    public static boolean isObject(final String pEditorFilename)
    {
        // Separators are normalized first, so forward-slash input works on Windows; it is true
        // when any component starts with '@', for example /a/@c/f.m.
        return pEditorFilename != null && FilenameUtils.separatorsToSystem(pEditorFilename).contains(File.separator + OBJECT_PREFIX);
    }

    @Deprecated
    public static boolean isObject(final File pFile)
    {
        // Handle null argument, return false in this case.
        return pFile != null && FilenameUtils.separatorsToSystem(pFile.getAbsolutePath()).contains(File.separator + OBJECT_PREFIX);
    }

    private static String getFileName(final String pEditorFilename)
    {
        // getPathComponents splits on the system separator, so the last element is the final name.
        final String[] results = getPathComponents(pEditorFilename);
        return results[results.length - 1];
    }

    private static String[] getPathComponents(final String pEditorFilename)
    {
        // escapeJava turns a Windows backslash into a doubled backslash, which split reads as one
        // literal backslash instead of a regex escape.
        return pEditorFilename.split(StringEscapeUtils.escapeJava(File.separator));
    }

    /**
     * True when the component before the last one starts with '@' or '+'; for example, "+pkg/foo"
     * is true, and a single component such as "foo" is false.
     */
    private static boolean fileDirectlyInClassOrPackageFolder(final String pEditorFileName, final File pFile)
    {
        // Do not return true for directories

        if (pEditorFileName != null && !pFile.isDirectory())
        {
            final String[] pathComponents = getPathComponents(pEditorFileName);

            final int length = pathComponents.length;
            if (length < 2)
            {
                return false;
            }

            final String possibleParentFolder = pathComponents[length- 2];
            return possibleParentFolder.startsWith(OBJECT_PREFIX) || possibleParentFolder.startsWith(PACKAGE_PREFIX);
        }
        else
        {
            return false;
        }
    }

    @Deprecated
    public static boolean isPrivate(final String pFileName)
    {
        String actualForm = FilenameUtils.separatorsToSystem(pFileName);
        // True only when the last component is exactly "private", with or without a trailing
        // separator; /a/private/f.m is false. separatorsToSystem returns null for null input,
        // which the null check covers.
        return actualForm != null &&
          (actualForm.endsWith(File.separator + PRIVATE_DIRECTORY + File.separator) ||
           actualForm.endsWith(File.separator + PRIVATE_DIRECTORY));
    }

    @Deprecated
     public static boolean isPrivate(final File pFile)
     {
         if (pFile == null)
         {
             return false;      //safe to assume false
         }

         // Same test as the string form, applied to the absolute path.
         String actualForm = FilenameUtils.separatorsToSystem(pFile.getAbsolutePath());
         return actualForm != null &&
           (actualForm.endsWith(File.separator + PRIVATE_DIRECTORY + File.separator) ||
            actualForm.endsWith(File.separator + PRIVATE_DIRECTORY));
     }

     @Deprecated
     public static boolean isPackage(final String pEditorFileName)
     {
         // True when the name starts with '+', or when it starts with '@' and its parent's name
         // starts with '+'. For example, /a/+p and /a/+p/@c are true, and /a/+p/f.m is false; a
         // name with no parent gives a null base name, which is why it is checked.
         if (pEditorFileName == null) return false;

         final File someFile = new File(FilenameUtils.separatorsToSystem(pEditorFileName));
         final String filename = someFile.getName();

         final String baseName = FilenameUtils.getBaseName(new File(pEditorFileName).getParent());

         return filename.startsWith(PACKAGE_PREFIX)
                || (baseName!=null && baseName.startsWith(PACKAGE_PREFIX) && (filename.startsWith(OBJECT_PREFIX)));
     }

    private static boolean isPackage(final File pFile)
    {
        if (pFile == null) return false;

        // Mirrors the string form on the absolute path, so relative Files are judged against the
        // JVM working directory.
        final File someFile = new File(FilenameUtils.separatorsToSystem(pFile.getAbsolutePath()));
        final String filename = someFile.getName();

        final String baseName = FilenameUtils.getBaseName(new File(pFile.getAbsolutePath()).getParent());

        return filename.startsWith(PACKAGE_PREFIX)
               || (baseName!=null && baseName.startsWith(PACKAGE_PREFIX) && (filename.startsWith(OBJECT_PREFIX)));
    }

    @Deprecated
    public static String trimToMcosPath(final String pFileName)
    {
        if (pFileName == null)
        {
            return null;
        }

        // Tests the folder part of the name. For /w/+p/@c/m.m, the folder "/w/+p/@c/" is named @c
        // inside +p, so it counts as a package folder.
        if (isPackage(FilenameUtils.getFullPath(pFileName)) || isObject(pFileName))
        {
            // The first '+' component is preferred over the first '@' one; for example,
            // /w/+p/@c/m.m becomes "+p/@c/m.m".
            int index = pFileName.indexOf(File.separator + PACKAGE_PREFIX);
            if (index == -1)
            {
                index = pFileName.indexOf(File.separator + OBJECT_PREFIX);
            }

            assert index != -1 : "Didn't find package directory or object despite checking earlier";

            return pFileName.substring(index + 1);
        }
        else
        {
            // Not a class or package
            return FilenameUtils.getName(pFileName);
        }
    }

    private static File trimToMcosPath(final File pFile)
    {
        // File form of the same trimming; it returns a relative File holding the tail from the
        // first '+' or '@' component.
        if (isPackage(new File(FilenameUtils.getFullPath(pFile.getAbsolutePath()))) || isObject(pFile))
        {
            int index = pFile.getAbsolutePath().indexOf(File.separator + PACKAGE_PREFIX);
            if (index == -1)
            {
                index = pFile.getAbsolutePath().indexOf(File.separator + OBJECT_PREFIX);
            }

            assert index != -1 : "Didn't find package directory or object despite checking earlier";

            return new File(pFile.getAbsolutePath().substring(index + 1));
        }
        else
        {
            // Not a class or package
            return new File(FilenameUtils.getName(pFile.getAbsolutePath()));
        }
    }

    /**
     * Returns the "simple" function or method name that would be appropriate to display to the
     * user for the given class.
     *
     * @param pProperFile The file for which we desire a simple name.  It is expected that this file
     *        should have a proper MATLAB name whether that be based on the file path or otherwise.
     *        If this file does not have such a name, the name may be incorrect and may differ from
     *        the name used by the MATLAB interpreter.
     * @return A simple name.
     */
    @Deprecated
    public static String getQualifiedFunctionOrMethodName(final File pProperFile)
    {
        // Trim to class/package path
        String editorFilename = trimToMcosPath(pProperFile).getPath();

        // Trim extension
        editorFilename = FilenameUtils.removeExtension(editorFilename);

        // An empty fileName marks a class or package member; it is set only for files not directly
        // inside a '@' or '+' folder.
        String fileName = "";
        if (!fileDirectlyInClassOrPackageFolder(editorFilename, pProperFile))
        {
            fileName = getFileName(editorFilename);
        }

        if (fileName != "")
        {
            // Not a member of a class or package, so just use the
            // file name (e.g. 'foo')
            return fileName;
        }
        else
        {
            //
            // Member of a class and/or package, so relative path components starting with '@' or
            // '+' need to be removed and path separators need to be replaced with '.'.
            //

            // Replace each file separator with a period
            editorFilename = editorFilename.replaceAll("\\Q" + File.separator  + "\\E", QUALIFYING_SEPARATOR);

            // Remove a constructor's class part (e.g. '@dir/dir' -> 'dir')
            editorFilename = editorFilename.replaceAll(OBJECT_PREFIX + "(.*?)\\" + 
                                                       QUALIFYING_SEPARATOR + "(?=\\1$)", "");
            editorFilename = editorFilename.replaceAll(OBJECT_PREFIX, "");

            // Remove + symbols (e.g. '+dir/foo' -> 'foo')
            editorFilename = editorFilename.replaceAll("\\Q" + PACKAGE_PREFIX  + "\\E", "");

            // For example, /w/+p/f.m comes out as "p.f".
            return editorFilename;
        }
    }

    /**
     * Builds a concatenation such as [userpath '/a:/b:'] when userpath is included, and hands
     * RDPCO the original observer so one retry can happen.
     */
    private static void restoreDefaultPath(final boolean pIncludeUserpath, final CompletionObserver pOriginalObserver)
    {
        final String userpathStr = pIncludeUserpath ? "userpath " : "";
        CompletionObserver rdpco = new RDPCO(pIncludeUserpath, pOriginalObserver);
        setPathNoQuotification("[" + userpathStr + getDefaultPathStringNoUserpath() + "]", rdpco);
    }

    private static class RDPCO implements CompletionObserver
    {
        /**
         * Observer passed on after the retry decision; it may be null.
         */
        private CompletionObserver iOriginalCO;
        /**
         * Records whether the attempt being observed included userpath; only then is a retry made.
         */
        private boolean iUserpathPrepended;

        RDPCO(final boolean pUserpathPrepended, final CompletionObserver pOriginalCO)
        {
            iUserpathPrepended = pUserpathPrepended;
            iOriginalCO = pOriginalCO;
        }

        public void completed(final int pExecStatus, final Object pResponse)
        {
            // The retry's own RDPCO is built with false, so a second failure goes to the original
            // observer instead of looping.
            final boolean hadError = Matlab.getExecutionStatus(pExecStatus) != Matlab.EXECUTION_SUCCESS;
            if (hadError && iUserpathPrepended)
            {
                // Retry without the userpath since it probably caused the problem.
                MatlabPath.restoreDefaultPath(false, new RDPCO(false, iOriginalCO));
            }
            else if (iOriginalCO != null)
            {
                // Either everything is alright, or we have an error and did not
                // use userpath, so there's nothing we can do about it, so
                // inform our caller.
                iOriginalCO.completed(pExecStatus, pResponse);
            }
        }
    }

    /**
     * The .phl text is a newline-separated list; removeDups turns it into a separator-terminated
     * string before it is quoted as one MATLAB literal.
     */
    private static String getDefaultPathStringNoUserpath()
    {
        String pathStr = null;
        final StringBuffer buf = getPhlBasedPath();
        if (buf != null)
        {
            pathStr = removeDups(buf).toString();
        }
        pathStr = "'" + StringUtils.quoteSingleQuotes(pathStr) + "'";
        return pathStr;
    }

    /**
     * Files are read group by group — matlab, simulink, stateflow, rtw, then other — so earlier
     * groups' directories come first in the default path; inside a group, directory-listing order
     * holds.
     */
    private static StringBuffer getPhlBasedPath()
    {
        if (!Matlab.isMatlabAvailable())
        {
            return null;
        }

        final List<File> matlabPhlFiles = new Vector<File>(25);
        final List<File> simulinkPhlFiles = new Vector<File>(10);
        final List<File> statePhlFiles = new Vector<File>(10);
        final List<File> realTimePhlFiles = new Vector<File>(10);
        final List<File> otherPhlFiles = new Vector<File>(10);

        // In the flat folder every file starts in the UNKNOWN group, so only the file-name prefix
        // decides its list.
        if (PATH_DIR.exists())
        {
            fillPhlFileLists(PATH_DIR, UNKNOWN_GROUP, matlabPhlFiles, simulinkPhlFiles, statePhlFiles, realTimePhlFiles, otherPhlFiles);

        }
        else
        {
            fillDeepPhlFileLists(TOOLBOX_DIR, UNKNOWN_GROUP, matlabPhlFiles, simulinkPhlFiles, statePhlFiles, realTimePhlFiles, otherPhlFiles);
        }

        final StringBuffer returnBuf = new StringBuffer();
        for (File file : matlabPhlFiles)
        {
            returnBuf.append(readPhlFile(file));
        }

        for (File file : simulinkPhlFiles)
        {
            returnBuf.append(readPhlFile(file));
        }

        for (File file : statePhlFiles)
        {
            returnBuf.append(readPhlFile(file));
        }

        for (File file : realTimePhlFiles)
        {
            returnBuf.append(readPhlFile(file));
        }

        for (File file : otherPhlFiles)
        {
            returnBuf.append(readPhlFile(file));
        }
        return returnBuf;
    }

    /**
     * Collects .phl files from each direct subfolder of pDir, using that folder's group, and
     * recurses only into folder names accepted by isDeepPHLDirectoryEnding. For example,
     * toolbox/simulink gets group SIMULINK, and its subfolders are scanned with that inherited
     * group.
     */
    private static void fillDeepPhlFileLists(final File pDir, final int pLastGroup, final List<File> pMatlabPhl, final List<File> pSimulinkPhl, final List<File> pStateFlowPhl, final List<File> pRealTimePhl, final List<File> pOtherPhl)
    {
        final String[] dirContents = pDir.list();
        for (String curName : dirContents)
        {
            final int newGroup = getNewGroup(pLastGroup, curName);
            final File dir = new File(pDir, curName);
            if (dir.isDirectory())
            {
                fillPhlFileLists(dir, newGroup, pMatlabPhl, pSimulinkPhl, pStateFlowPhl, pRealTimePhl, pOtherPhl);
                if (isDeepPHLDirectoryEnding(curName))
                {
                    fillDeepPhlFileLists(dir, newGroup, pMatlabPhl, pSimulinkPhl, pStateFlowPhl, pRealTimePhl, pOtherPhl);
                }
            }
        }
    }

    private static boolean isDeepPHLDirectoryEnding(final String pStr)
    {
        // Folder names whose subfolders also hold .phl files to collect.
        return (pStr.equals("physmod")
                || pStr.equals("simulink")
                || pStr.equals("symbolic")
                || pStr.equals("slvnv")
                || pStr.equals("distcomp")
                || pStr.equals("rtw") || pStr.equals("targets"));
    }

    private static int getNewGroup(final int pOldGroup, final String pCurName)
    {
        int newGroup = pOldGroup;
        // A group, once set, never changes; toolbox/simulink/rtw stays SIMULINK because only an
        // UNKNOWN group is replaced.
        if (newGroup == UNKNOWN_GROUP)
        {
            if (pCurName.equals(MATLAB))
            {
                newGroup = MATLAB_GROUP;
            }
            else if (pCurName.equals(SIMULINK))
            {
                newGroup = SIMULINK_GROUP;
            }
            else if (pCurName.equals(STATEFLOW))
            {
                newGroup = STATEFLOW_GROUP;
            }
            else if (pCurName.equals(RTW))
            {
                newGroup = RTW_GROUP;
            }
        }
        return newGroup;
    }

    /**
     * Puts all .phl files from the directory pDir into the list for their group.
     */
    private static void fillPhlFileLists(final File pDir, final int pGroupId, final List<File> pMatlabPhl, final List<File> pSimulinkPhl, final List<File> pStateflowPhl, final List<File> pRealTimePhl, final List<File> pOtherPhl)
    {
        // Only names ending in ".phl" are listed; subfolders are handled by fillDeepPhlFileLists.
        final String[] fileNames = pDir.list(new SuffixFileFilter(".phl"));
        for (String fileName : fileNames)
        {
            final File phlFile = new File(pDir, fileName);

            // Tests run in the order matlab, simulink, stateflow, rtw, each passing on a name
            // prefix or on the group, so the first match wins; for example, rtw_x.phl in a
            // SIMULINK folder goes to the simulink list.
            if (fileName.startsWith("matlab") || (pGroupId == MATLAB_GROUP))
            {
                pMatlabPhl.add(phlFile);
            }
            else if (fileName.startsWith("simulink") || (pGroupId == SIMULINK_GROUP))
            {
                pSimulinkPhl.add(phlFile);
            }
            else if (fileName.startsWith("stateflow") || (pGroupId == STATEFLOW_GROUP))
            {
                pStateflowPhl.add(phlFile);
            }
            else if (fileName.startsWith("rtw") || (pGroupId == RTW_GROUP))
            {
                pRealTimePhl.add(phlFile);
            }
            else
            {
                pOtherPhl.add(phlFile);
            }
        }

    }

    /**
     * Each line is a path relative to the MATLAB root; on Windows, '/' becomes '\'. Only lines
     * naming an existing directory are kept, each as an absolute path followed by '\n'.
     */
    private static String readPhlFile(final File pPhlFile)
    {
        final StringBuilder bufPath = new StringBuilder();

        try (BufferedReader processPhlBuffer = new BufferedReader(new FileReader(pPhlFile)))
        {
            String curLine = processPhlBuffer.readLine();
            while (curLine != null)
            {
                curLine = curLine.trim();
                if (PlatformInfo.isWindows())
                {
                    curLine = curLine.replace('/', '\\');
                }
                final File absDir = new File(Matlab.matlabRoot(), curLine);
                // The empty-line check is needed because new File(root, "") is the root itself,
                // which is a directory.
                if (absDir.isDirectory() && (!curLine.isEmpty()))
                {
                    bufPath.append(absDir.getAbsolutePath()).append('\n');
                }
                curLine = processPhlBuffer.readLine();
            }
        }
        catch (IOException ex)
        {
            // Return the path read so far
        }

        // On an IOException the lines read so far are returned; a missing file gives "" because
        // the FileReader failure is caught too.
        return bufPath.toString();
    }

    /**
     * Keeps the first of any paths that match ignoring case, in their original order, and ends
     * each with the path separator. For example, "/a\n/A\n/b\n" becomes "/a:/b:" on Unix systems;
     * text after the last '\n' is not kept.
     */
    private static StringBuffer removeDups(final StringBuffer pPath)
    {
        final StringBuffer returnStrBuf = new StringBuffer();
        final String path = pPath.toString();

        int estimatedNum;
        int curIdx;
        int prevIdx;

        estimatedNum = 1;
        curIdx = 0;

        // Counts newlines starting after index 0 and adds extra slots, so the array is never
        // smaller than the number of segments collected; unused slots stay null and are skipped.
        while (curIdx != -1)
        {
            curIdx = path.indexOf('\n', curIdx + 1);
            estimatedNum++;
        }
        final String[] readComps = new String[estimatedNum];

        curIdx = 0;
        prevIdx = path.indexOf('\n', curIdx);
        estimatedNum = 0;

        // Collects only text that ends in '\n'; for "/a\n/b\n" this stores "/a" and "/b".
        while (prevIdx != -1)
        {
            readComps[estimatedNum] = path.substring(curIdx, prevIdx);
            estimatedNum++;
            curIdx = prevIdx + 1;
            prevIdx = path.indexOf('\n', curIdx);
        }


        // Now the index of the last collected segment, or -1 when there was no newline, which
        // leaves both loops empty.
        estimatedNum--;
        int i;
        int j;

        for (i = 0; i <= estimatedNum; ++i)
        {
            if (readComps[i] != null)
            {
                for (j = i + 1; j <= estimatedNum; ++j)
                {
                    // Comparison ignores case on every platform, and nulling the later copy means
                    // the first occurrence's position wins.
                    if ((readComps[i]).equalsIgnoreCase(readComps[j]))
                    {
                        readComps[j] = null;
                    }
                }
            }
        }

        for (i = 0; i <= estimatedNum; ++i)
        {
            if (readComps[i] != null)
            {
                // Every kept segment is followed by the separator, including the last one.
                returnStrBuf.append(readComps[i]).append(File.pathSeparator);
            }
        }

        return returnStrBuf;
    }

    @Deprecated
    public static void callFSChange(final File pFile)
    {
        final String path = pFile.getAbsolutePath();
        // The absolute path is quoted as one MATLAB literal so folders containing single quotes
        // stay intact.
        final String command = "fschange('" + StringUtils.quoteSingleQuotes(path) + "');";
        MATLAB_OBJECT.evalNoOutput(command);
    }

    @Deprecated
    public static void callRehashToolboxIfToolboxFile(final File pFile)
    {
        // IOCase.SYSTEM compares without case on Windows and with case elsewhere; a toolbox rehash
        // is requested only for files whose path starts with the toolbox folder's path.
        if (IOCase.SYSTEM.checkStartsWith(pFile.getAbsolutePath(), TOOLBOX_DIR.getAbsolutePath()))
        {
            MATLAB_OBJECT.evalNoOutput("rehash('toolbox');");
        }
    }

    @Deprecated
    public static void clearFunction(final File pFile)
    {
        // builtin('clear', ...) is given the absolute file path, quoted with embedded quotes
        // doubled.
        final String command = "builtin('clear','" + StringUtils.quoteSingleQuotes(pFile.getAbsolutePath()) + "');";
        MATLAB_OBJECT.evalNoOutput(command);
    }

    @Deprecated
    public static void dbclearFunction(final File pFile)
    {
        // Passes the absolute path as one quoted MATLAB literal to the internal dbclear helper.
        final String command = "internal.matlab.desktop.editor.mdbclearfunction('" + StringUtils.quoteSingleQuotes(pFile.getAbsolutePath()) + "');";
        MATLAB_OBJECT.evalNoOutput(command);
    }

    /**
     * Handles the registered CWD and path change notifications and the
     * replies to the evals issued in response to them.
     */
    private static class PathCallback implements CompletionObserver
    {
        /**
         * Fixed at construction; it decides how completed reads pResponse — as disp output, or as
         * an MWMessage notification.
         */
        private int fReplyType;
        /**
         * Used to issue the follow-up disp evals; each reply gets a new PathCallback of the
         * matching reply type.
         */
        private final Matlab matlab;

        PathCallback(final int pReplyType, final Matlab pMatlab)
        {
            fReplyType = pReplyType;
            matlab = pMatlab;
        }


        public void completed(final int pExecStatus, final Object pResponse)
        {
            // SAVE_PATH_REPLY is never acted on; every other type is handled below.
            if (fReplyType != SAVE_PATH_REPLY)
            {
                if (fReplyType == NEW_CWD_REPLY)
                {
                    // Reply to disp(cd)
                    updateCwdPath(pExecStatus, pResponse);
                }
                else if (fReplyType == NEW_PATH_REPLY)
                {
                    // Reply to disp(matlabpath)
                    if ((Matlab.getExecutionStatus(pExecStatus) == Matlab.EXECUTION_SUCCESS) && (pResponse != null))
                    {
                        // The disp output ends with a line break, so it is cut before splitting;
                        // on failure the cache is kept, yet listeners are still sent PATH_EVENT.
                        updatePathArray(stripTrailingNewLines((String) pResponse));
                    }
                    fireActionListener(getActionListener(), PATH_EVENT);
                }
                else
                {
                    // Notification from a registered interest
                    MWMessage message = (MWMessage) pResponse;
                    // Notifications carry an MWMessage whose "eventid" field picks the branch and
                    // whose "string" field holds the new value.
                    Integer eventId = (Integer) message.get("eventid");
                    if (fReplyType == CWD_REGISTER)
                    {
                        // On eventid -8 the directory is re-queried with disp(cd); on a change
                        // event the new directory is read from the message and handed to a
                        // CwdChangeWhenAtPrompt.
                        if (eventId == -8)
                        {
                            matlab.eval("disp(cd)", new PathCallback(NEW_CWD_REPLY, matlab));
                        }
                        else if (eventId == Matlab.PATH_CWD_CHANGE)
                        {
                            File newCwdPath = new File((String) message.get("string"));
                            new CwdChangeWhenAtPrompt().trigger(newCwdPath);
                        }
                    }
                    else if (fReplyType == PATH_REGISTER)
                    {
                        // Same pattern for the path: -8 re-queries with disp(matlabpath), and a
                        // change event applies the carried string directly, without newline
                        // stripping.
                        if (eventId == -8)
                        {
                            matlab.eval("disp(matlabpath)", new PathCallback(NEW_PATH_REPLY, matlab));
                        }
                        else if (eventId == Matlab.PATH_CHANGE)
                        {
                            updatePathArray((String) message.get("string"));
                            fireActionListener(getActionListener(), PATH_EVENT);
                        }
                    }
                }
            }
            // else this is the SAVE_PATH_REPLY
        }
    }

    // This updates the cwd from a disp(cd) from Matlab.
    private static synchronized void updateCwdPath(final int pExecStatus, final Object pResponse)
    {
        // On failure, or with no response, the previous directory is kept; either way, trigger
        // then notifies listeners.
        if ((Matlab.getExecutionStatus(pExecStatus) == Matlab.EXECUTION_SUCCESS) && (pResponse != null))
        {
            // Set right away, so getCWD sees the new value even when trigger defers its own update
            // until the prompt.
            sCwdPath = new File(stripTrailingNewLines((String) pResponse));
        }
        // Passes the cached value, which may still be null if no directory was ever known.
        new CwdChangeWhenAtPrompt().trigger(sCwdPath);
    }

    private static List<File> pathEntryListToCurrentlyResolvedFileList(List<PathEntry> list)
    {
        final List<File> pathAsList = new ArrayList<File>();
        for (PathEntry pathEntry : list)
        {
            // Resolution happens per entry at call time, against the cached MATLAB directory.
            pathAsList.add(pathEntry.getCurrentlyResolvedPath());
        }

        return Collections.unmodifiableList(pathAsList);
    }

    private static String[] pathEntryListToDisplayValueStrings(final List<PathEntry> pEntries)
    {
        final String[] pathsAsStrings = new String[pEntries.size()];
        for (int i = 0; i < pEntries.size(); i++)
        {
            // Display values keep each entry as stored, relative or absolute, which suits feeding
            // them back into MATLAB commands.
            pathsAsStrings[i] = pEntries.get(i).getDisplayValue();
        }
        return pathsAsStrings;
    }

    private static String[] pathEntryListToCurrentlyResolvedStrings(final List<PathEntry> pEntries)
    {
        final String[] pathAsStrings = new String[pEntries.size()];

        for (int i = 0; i < pEntries.size(); i++)
        {
            final PathEntry pathEntry = pEntries.get(i);
            // The absolute form of the resolved File, so relative entries come back anchored to a
            // directory.
            pathAsStrings[i] = pathEntry.getCurrentlyResolvedPath().getAbsolutePath();
        }

        return pathAsStrings;
    }

    /**
     * This cuts at whichever of the first '\n' or the first '\r' comes first, and drops everything
     * after that point, not only trailing characters. For example "p1:p2\n" becomes "p1:p2". Input
     * without either character is returned unchanged; null input is not handled.
     */
    private static String stripTrailingNewLines(final String pBlob)
    {
        final int lineFeed = pBlob.indexOf('\n');
        int carriageReturn = pBlob.indexOf('\r');
        int index = lineFeed;
        // lineFeed is -1 when there is no '\n'; the '\r' index replaces it only when a '\r' exists
        // and comes first or stands alone.
        if (carriageReturn > -1 && (index == -1 || carriageReturn < index))
        {
            index = carriageReturn;
        }

        if (index > -1)
        {
            return pBlob.substring(0, index);
        }
        return pBlob;
    }


    /**
     * Wraps one path-string entry as a File; the private constructor means entries are created
     * only inside this class.
     */
    public static class PathEntry
    {
        private final File fFile;

        private PathEntry(final String pPathName)
        {
            super();
            fFile = new File(pPathName);
        }

        public String getDisplayValue()
        {
            // The path exactly as stored, with no resolution; relative entries stay relative.
            return fFile.getPath();
        }

        public File getCurrentlyResolvedPath()
        {
            // Absolute entries are returned as stored. Relative ones are resolved against MATLAB's
            // cached directory, so "sub" with a cwd of /w gives /w/sub; with no cached directory
            // they fall back to the JVM's working directory.
            if (fFile.isAbsolute())
            {
                return fFile;
            }
            else if (MatlabPath.getCurrentDirectory() != null)
            {
                return new File(MatlabPath.getCurrentDirectory(), getDisplayValue());
            }
            else
            {
                return fFile.getAbsoluteFile();
            }

        }

        public boolean equals(final Object pOther)
        {
            // Compares stored Files, so "a" and "/w/a" differ even when they resolve to the same
            // folder; File.equals applies the platform's own case rule.
            return pOther != null && pOther instanceof PathEntry && this.fFile.equals(((PathEntry) pOther).getFile());
        }

        public int hashCode()
        {
            // Derived only from fFile's hash, so entries that are equal under equals hash alike.
            return fFile.hashCode() + 2;
        }

        private File getFile()
        {
            // Private accessor that equals uses to read the other entry's File.
            return fFile;        
        }
    }
}
