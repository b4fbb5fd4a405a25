/*
 * Wraps native MATLAB entry points as Java methods, mostly as thin public or package wrappers
 * around private native methods. Each instance fixes an MCR id at construction, obtained through a
 * replaceable static MCRIDGetter. That id is the default target for posted messages, runnables and
 * timer runnables. Many wrappers first check nativeIsMatlabThread and then do nothing, return
 * false or throw when called from another thread. Several catch UnsatisfiedLinkError so that calls
 * degrade when the native library is not loaded, and the MATLAB version string is cached in a
 * static field on first request.
 */
package com.mathworks.jmi;

import com.mathworks.util.MatlabThreadException;

import java.io.File;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

public class NativeMatlab
{
    /**
     * Stays -1 until the constructor assigns it, and -1 is also what the default getter returns
     * when retrieval is not allowed or MATLAB is not in standalone mode.
     */
    private long fMCRid = -1;

    /**
     * Decides whether or not to buffer the messages between the
     * Java and MATLAB threads.
     *
     * @return always {@code false}; the old buffering behavior is not used.
     */
    private static boolean useOldBehaviorForWMR()
    {
        return false;
    }

    /**
     * Java buffering Vector for MATLAB Runnables and Timer Runnables.
     */

    private Vector<Runnable> fMrQueue = null;
    private Vector<Runnable> fMiQueue = null;

    /**
     * static Java buffering Hashtables for MATLAB Runnables and Timer Runnables.
     */

    private static final Hashtable<Long, Vector<Runnable>> sMrQueues = new Hashtable<Long, Vector<Runnable>>();
    private static final Hashtable<Long, Vector<Runnable>> sMiQueues = new Hashtable<Long, Vector<Runnable>>();

    /**
     * Cached MATLAB-version string
     */
    private static String sMatlabVersion = null;

    /**
     * The static block installs the default getter, so sMCRIDGetter is non-null before any
     * constructor or retrieveMCRID call uses it.
     */
    private static MCRIDGetter sMCRIDGetter = null;
    static {
        setMCRIDGetter(null);
    }
    protected static class MCRIDGetter {
        public long getMCRID(boolean allowRetrieve) {
            // Native code is queried only when both conditions hold; for example, getMCRID(false)
            // returns -1 without touching the native library.
            return allowRetrieve && Matlab.isStandaloneMode() ? nativeRetrieveMCRID() : -1;
        }
    }
    /**
     * A null argument restores the default getter rather than storing null, which keeps
     * retrieveMCRID from dereferencing a null getter.
     */
    protected static void setMCRIDGetter(MCRIDGetter getter) {
        if (getter == null) {
            sMCRIDGetter = new MCRIDGetter();
        } else {
            sMCRIDGetter = getter;
        }
    }
    
    /**
     * The version is cached first and the MCR id is then fixed once, because the single-argument
     * postMatlabMessage, postMatlabRunnable and postMatlabTimerRunnable all use this stored id.
     */
    protected NativeMatlab(boolean bAllowRetrieveMCRID)
    {
        //call getMatlabVersion to cache the version
        GetMatlabVersion();
        //retrieve the mcrid once
        fMCRid = retrieveMCRID(bAllowRetrieveMCRID);
        if (useOldBehaviorForWMR()) {
            //for each mcrid there will exist a unique java buffering queue
            Vector vector;
            vector = sMrQueues.get(new Long(fMCRid));
            if (vector == null) {
                vector = new Vector();
                sMrQueues.put(fMCRid, vector);
            }
            fMrQueue = vector;
            vector = sMiQueues.get(new Long(fMCRid));
            if (vector == null) {
                vector = new Vector();
                sMiQueues.put(fMCRid, vector);
            }
            fMiQueue = vector;
        }
        // process pending events on startup if the system property asks for it
        if ("true".equals(System.getProperty("mathworks.CallWSPPEUponStartup"))) {
            // Runs only when the property is exactly "true", and it still does nothing unless the
            // constructor runs on the MATLAB thread.
            processPendingEvents();
        }
    }
    
    private static native void NativeWaitForDistributorMessages();
    public static void nativeWaitForDistributorMessages()
    {
        NativeWaitForDistributorMessages();
    }
    
    private static native long NativeRetrieveMCRID();
    private static long nativeRetrieveMCRID() {
        return NativeRetrieveMCRID();
    }
	
    static long retrieveMCRID() {
        return retrieveMCRID(true);
    }
    /**
     * The no-argument overload above passes true, so retrieval is attempted whenever the current
     * getter allows it.
     */
    static long retrieveMCRID(boolean bAllowRetrieve) {
        return sMCRIDGetter.getMCRID(bAllowRetrieve);
    }
	
    private native void PostMatlabMessage(
            Object message,
            long mcrid);
    void postMatlabMessage(
            Object message,
            long mcrid)
    {
        // If the native method is not linked, the post is dropped; with assertions enabled this
        // surfaces as an AssertionError instead.
        try {
            PostMatlabMessage(message, mcrid);
        } catch(UnsatisfiedLinkError e) {
            assert false:"MATLAB not available";
        }
    }

    void postMatlabMessage(
            Object message)
    {
        postMatlabMessage(message,fMCRid);
    }
    
    private native Object SendMatlabMessage(Object message)
    throws Exception;
    Object sendMatlabMessage(Object message)
    throws Exception
    {
        // Unlike postMatlabMessage, this returns the native result and can throw; the thread check
        // applies only when assertions are enabled.
        assert(nativeIsMatlabThread());
        return SendMatlabMessage(message);
    }
    
    private static native boolean NativeIsMatlabThread();
    public static boolean nativeIsMatlabThread()
    {
        boolean returnValue = false;
        // A missing native library counts as "not the MATLAB thread", so the guarded wrappers
        // below become no-ops instead of failing.
        try {
            returnValue = NativeIsMatlabThread();
        } catch (UnsatisfiedLinkError e) {
        }
        return returnValue;
    }

    private static native void NativeLabCmdWinSetup(Writer out, Writer err);
    public static void nativeLabCmdWinSetup(Writer out, Writer err)
    {
        if (nativeIsMatlabThread()) {
            NativeLabCmdWinSetup(out, err);
        }
    }

    private static native void NativeLabCmdWinRemove();
    public static void nativeLabCmdWinRemove()
    {
        if (nativeIsMatlabThread()) {
            NativeLabCmdWinRemove();
        }
    }

    private static native void SetMTRequestsDisabled();
    public static void setMTRequestsDisabled(){
        // The availability check applies only with assertions enabled; otherwise the native call
        // is made directly.
        assert(Matlab.isMatlabAvailable());
        SetMTRequestsDisabled();
    }

    private static native void SetMTRequestsEnabled();
    public static void setMTRequestsEnabled(){
        assert(Matlab.isMatlabAvailable());
        SetMTRequestsEnabled();
    }

    private static void dispatchMTRequests(boolean mtrequestsEnabled) {}
	
    private native void PostMatlabRunnable(
            long mcrId,
            boolean userSynchronous, // whether the call was made from a user synchronous doCall or not
            Runnable runnable);
    void postMatlabRunnable(
            Runnable runnable,
            boolean userSynchronous)  // whether the call was made from a user synchronous doCall or not
    {
        PostMatlabRunnable(fMCRid, userSynchronous, runnable);
    }
    
    private native void PostMatlabTimerRunnable(
            long mcrId,
            Runnable runnable);
    void postMatlabTimerRunnable(
            Runnable runnable)
    {
        PostMatlabTimerRunnable(fMCRid, runnable);
    }
    
    public static boolean processExposeEvents()
    {
        boolean returnValue = false;
        // Off the MATLAB thread, this returns false without making the native call.
        if (nativeIsMatlabThread()) {
            returnValue = ProcessExposeEvents();
        }
        return returnValue;
    }
    
    /**
     * Process all pending Matlab callbacks now--if any. Returns true if
     * any were processed, false otherwise. Must be called from Matlab
     * thread
     */
    public static boolean processPendingEvents()
    {
        boolean returnValue = false;
        if (nativeIsMatlabThread()) {
            returnValue = ProcessPendingEvents();
        }
        return returnValue;
    }

    public static boolean processSynchronousSystemEvents()
    throws MatlabThreadException
    {
        // Unlike processExposeEvents and processPendingEvents, which return false off the MATLAB
        // thread, this throws MatlabThreadException.
        if (nativeIsMatlabThread()) {
            return ProcessSynchronousSystemEvents();
        }
        throw new MatlabThreadException("Must call processSynchronousSystemEvents from MATLAB thread.");
    }
    
    private native static boolean ProcessExposeEvents();
    private native static boolean ProcessPendingEvents();
    private native static boolean ProcessSynchronousSystemEvents();
 
    /**
     * As a synchronized static method, this locks on NativeMatlab.class, the same lock used by
     * DesktopRequestedAtStartup and GetMatlabVersion, so these calls run one at a time.
     */
    private synchronized native static boolean UseJava(int platformIndex);
    static boolean useJava(int platformIndex)
    {
        return UseJava(platformIndex);
    }

    private synchronized native static boolean DesktopRequestedAtStartup();
    public static boolean desktopRequestedAtStartup() {
         return DesktopRequestedAtStartup();
    }
    
    /**
     * @return PlatformIndex given an mcrId
     */
    private native static int PlatformIndex(long mcrId);
    
    /**
     * @return PlatformIndex given an mcrId
     */
    static int platformIndex(long mcrId)
    {
        return PlatformIndex(mcrId);
    }
    
    private static native String GetMatlabVersion_();
    /**
     * @return MATLAB's version 
     */
    public synchronized static String GetMatlabVersion()
    {
    	// Check to see if we actually have a MATLAB version
    	if ( NativeMatlab.sMatlabVersion == null ){
    		// If the native lookup fails, "<unknown>" is cached and returned by every later call,
    		// since the null check no longer passes; class-level synchronization ensures that
    		// concurrent first calls query only once.
    		try {
        		NativeMatlab.sMatlabVersion = GetMatlabVersion_();
            	
            	// If we're here, MATLAB HAD better be here
            	assert(NativeMatlab.sMatlabVersion!=null);
    		} catch(UnsatisfiedLinkError e){
    			// MATLAB is not here yet!
    			NativeMatlab.sMatlabVersion = "<unknown>";
    		}
    	}
    	return NativeMatlab.sMatlabVersion;
    }

    private static native void NativeDisplayAboutBox(long mcrid);
    public static void nativeDisplayAboutBox(long mcrid)
    {
        if (nativeIsMatlabThread()) {
            NativeDisplayAboutBox(mcrid);
        }
    }

    private native  static void PostUserEventToMatlab(long mcrid,
                                                      int eventid,
                                                      long data);
    public static void postUserEventToMatlab(long mcrid, int eventid, long data)
    {
        // If the native library is absent, the event is silently discarded.
        try {
            PostUserEventToMatlab(mcrid, eventid, data);
        } catch(UnsatisfiedLinkError e) {
        }
    }

    private native static void NativeReleaseDeletedDirFromPath(String dir);
    public static void nativeReleaseDeletedDirFromPath(final File dir)
    {
        try {
            // If we are not in the MATLAB thread,
            // let's go there temporarily to do the job
            if (!nativeIsMatlabThread()) {
                // The runnable re-enters this same method, so the thread check runs again when
                // Matlab.whenMatlabReady executes it.
                Matlab.whenMatlabReady(new Runnable() {
                    @Override
                    public void run() {
                        NativeMatlab.nativeReleaseDeletedDirFromPath(dir);
                    }
                });
            } else {
                // MatlabPath is notified of the change before the native path entry is released
                // for the directory's absolute path.
                MatlabPath.callFSChange(dir);
                NativeReleaseDeletedDirFromPath(dir.getAbsolutePath());
            }
        } catch(UnsatisfiedLinkError e) {
        }
    }

    /**
     * This and the tic/toc wrappers below have no thread check or error handling, so a missing
     * native library propagates UnsatisfiedLinkError to the caller.
     */
    private static native void NativeHideSplashScreen();
    public static void nativeHideSplashScreen() {
        NativeHideSplashScreen();
    }

    private static native void NativeTic();
    public static void nativeTic() {
        NativeTic();
    }

    private static native void NativeToc(String initMsg);
    public static void nativeToc(String initMsg) {
        NativeToc(initMsg);
    }
}
