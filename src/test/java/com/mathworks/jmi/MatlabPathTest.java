/*
 * Drives MatlabPath's path cache, the MATLAB commands it builds and its helpers that classify code
 * paths, all with no host running. The cache test registers an ActionListener before it sets the
 * initial path and waits on a latch, so the notice can arrive on another thread. The listener is
 * removed in a finally block so that later path changes reach no stale listener. The command test
 * turns eval echo on, captures System.out and System.err, and searches the captured text for each
 * command string. All MatlabPath calls are static, so the cache filled here is shared with the
 * other tests.
 */
package com.mathworks.jmi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Jobs 8-10: the path cache and its notices, path commands up to the eval boundary, and the
 * classification of code file paths.
 */
public class MatlabPathTest {

    /**
     * File.pathSeparator is ":" on Unix and ";" on Windows, so the expected paths and commands are
     * built from it rather than from a literal.
     */
    private static final String SEP = File.pathSeparator;

    // Job 8: the initial path fills the cache once, relative entries resolve against the JVM's
    // folder while no cwd is cached, and listeners hear PATH_CHANGE.
    @Test
    public void initialPathFillsCacheAndNotifies() throws Exception {
        // The test waits up to five seconds for the notice rather than assuming it arrives before
        // setInitialPath returns.
        final CountDownLatch heard = new CountDownLatch(1);
        final List<String> commands = new ArrayList<String>();
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                commands.add(e.getActionCommand());
                heard.countDown();
            }
        };
        MatlabPath.addActionListener(listener);
        try {
            // Of the three parts, only the absolute and the relative entries are expected in the
            // cache; the part that starts with CRLF is dropped.
            MatlabPath.setInitialPath("/p/one" + SEP + "rel" + SEP + "\r\nignored");
            assertTrue(heard.await(5, TimeUnit.SECONDS));
            assertEquals(Arrays.asList(MatlabPath.PATH_EVENT), commands);
        } finally {
            MatlabPath.removeActionListener(listener);
        }
        // No cwd is cached yet (getCWD gives ""), so "rel" is expected to resolve against the
        // JVM's working folder while keeping "rel" as its display value.
        String rel = new File("rel").getAbsolutePath();
        assertArrayEquals(new String[] {"/p/one", rel}, MatlabPath.getPath());
        assertEquals(Arrays.asList(new File("/p/one"), new File(rel)), MatlabPath.getPathFiles());
        assertEquals("rel", MatlabPath.getPathEntries().get(1).getDisplayValue());
        // The search path starts with the cached cwd, here empty, followed by the path entries.
        assertArrayEquals(new String[] {"", "/p/one", rel}, MatlabPath.getSearchPath());
        assertEquals("", MatlabPath.getCWD());
        assertNull(MatlabPath.getCurrentDirectory());

        // The cache is filled only once: after a second initial path it still holds the two
        // earlier entries, not "/other".
        MatlabPath.setInitialPath("/other");
        assertEquals(2, MatlabPath.getPathEntries().size());
    }

    // Job 9: each command is built and handed to eval; with the host absent, cd is not sent.
    @Test
    public void commandsReachEval() throws Exception {
        // The calls run in the echo window, so each built command appears in the log even though
        // no host runs it.
        String log = echoed(new Runnable() {
            public void run() {
                MatlabPath.setCWD("/x");
                MatlabPath.setPath(new String[] {"/a", "/b'c"}, null);
                MatlabPath.prepend(new String[] {"/a", "/b"}, null);
                MatlabPath.append(new String[] {"/a", "/b"}, null);
                MatlabPath.remove(new String[] {"/a", "/b"}, null);
                MatlabPath.clearFunction(new File("/d/f.m"));
                MatlabPath.dbclearFunction(new File("/d/f.m"));
                MatlabPath.callFSChange(new File("/d"));
                MatlabPath.callRehashToolboxIfToolboxFile(new File("/elsewhere/f.m"));
                MatlabPath.callRehashToolboxIfToolboxFile(new File(new File(Matlab.matlabRoot(), "toolbox"), "f.m"));
            }
        });
        // The cd built by setCWD is not sent, because the host is absent.
        assertFalse(log, log.contains("builtin('cd'"));
        // The quote in "/b'c" is doubled as MATLAB escapes it, and every entry, the last one
        // included, is followed by a separator.
        assertTrue(log, log.contains("builtin('matlabpath','/a" + SEP + "/b''c" + SEP + "');"));
        // Prepend tries addpath with -begin; if that fails, the catch branch puts the same entries
        // ahead of the current matlabpath. Append mirrors this with -end and puts them after it.
        assertTrue(log, log.contains("try, addpath('/a', '/b', '-begin');catch, matlabpath(['/a" + SEP + "', '/b" + SEP + "', matlabpath]);end;"));
        assertTrue(log, log.contains("try, addpath('/a', '/b', '-end');catch, matlabpath([matlabpath '" + SEP + "' '/a" + SEP + "' '/b" + SEP + "' '']);end;"));
        assertTrue(log, log.contains("rmpath('/a', '/b');"));
        assertTrue(log, log.contains("builtin('clear','/d/f.m');"));
        assertTrue(log, log.contains("internal.matlab.desktop.editor.mdbclearfunction('/d/f.m');"));
        assertTrue(log, log.contains("fschange('/d');"));
        // The first and last occurrences must be the same and the next line requires one to exist,
        // so the rehash is emitted exactly once. The file under matlabRoot's toolbox folder
        // triggers it and the file in /elsewhere does not.
        assertEquals(log, log.indexOf("rehash('toolbox');"), log.lastIndexOf("rehash('toolbox');"));
        assertTrue(log, log.contains("rehash('toolbox');"));
    }

    // Job 10: '@' class folders, '+' packages and private folders, and the names they give.
    @Test
    public void classifiesCodeFilePaths() {
        // A file in an "@" folder is an object file. Only a path that ends in the private folder
        // counts as private, not a file inside it. An "@" folder counts as a package only when it
        // sits under a "+" folder.
        assertTrue(MatlabPath.isObject("/w/@c/m.m"));
        assertFalse(MatlabPath.isObject("/w/c/m.m"));
        assertTrue(MatlabPath.isPrivate("/w/private"));
        assertFalse(MatlabPath.isPrivate("/w/private/f.m"));
        assertTrue(MatlabPath.isPackage("/w/+p"));
        assertTrue(MatlabPath.isPackage("/w/+p/@c"));
        assertFalse(MatlabPath.isPackage("/w/@c"));
        // The path is expected to be trimmed to start at its first "+" or "@" folder, and a plain
        // file is reduced to its name.
        assertEquals("+p/@c/m.m", MatlabPath.trimToMcosPath("/w/+p/@c/m.m"));
        assertEquals("f.m", MatlabPath.trimToMcosPath("/w/f.m"));
        // The "+", "@" and private folders and the file name are stripped to reach the folder that
        // would be on the path, here "/w" in both cases.
        assertEquals("/w", MatlabPath.getValidPathEntryParent("/w/+p/@c/private/m.m"));
        assertEquals("/w", MatlabPath.getValidPathEntryParent("/w/foo.m"));
        // Package and class folders are joined with dots. A file named like its class folder is
        // the constructor, so it gives just "c", while other methods get the class as qualifier. A
        // private folder adds nothing.
        assertEquals("p.c.m", MatlabPath.getQualifiedFunctionOrMethodName(new File("/w/+p/@c/m.m")));
        assertEquals("c", MatlabPath.getQualifiedFunctionOrMethodName(new File("/w/@c/c.m")));
        assertEquals("c.cfoo", MatlabPath.getQualifiedFunctionOrMethodName(new File("/w/@c/cfoo.m")));
        assertEquals("p.f", MatlabPath.getQualifiedFunctionOrMethodName(new File("/w/+p/f.m")));
        assertEquals("f", MatlabPath.getQualifiedFunctionOrMethodName(new File("/w/private/f.m")));
    }

    /** Runs the body with eval echo on and returns what it wrote to the log. */
    private static String echoed(Runnable body) {
        // The old streams and the old echo flag are saved so that the finally block can restore
        // them even if the body throws.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes sure that everything printed has reached the buffer before it is read.
        PrintStream capture = new PrintStream(buffer, true);
        boolean echo = Matlab.setEchoEval(true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            body.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
            Matlab.setEchoEval(echo);
        }
        return buffer.toString();
    }
}
