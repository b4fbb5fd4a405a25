package com.mathworks.jmi;

import com.mathworks.mvm.eventmgr.prompt.InputRequester;
import com.mathworks.services.Prefs;
import com.mathworks.services.message.MWMessage;
import com.mathworks.util.ClassLoaderBridge;
import com.mathworks.util.ClassLoaderSupplier;
import com.mathworks.util.FactoryUtilAdapter;
import com.mathworks.util.FactoryUtils;
import com.mathworks.util.Log;
import com.mathworks.util.MatlabThreadException;
import com.mathworks.util.NativeJavaSwitch;
import com.mathworks.util.event.EventListenerInvocationException;
import com.mathworks.util.event.GlobalEventListener;
import com.mathworks.util.event.GlobalEventManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.JOptionPane;

/** This class provides access to MATLAB evaluation and related
 * functionality. It allows the evaluation of MATLAB commands and functions
 * and the retrieval of the resulting data.
 */
public class Matlab {
   /**
    * Message type of an eval.
    */
   public static final int EVAL = -1;

   /**
    * Output goes to the MATLAB command window.
    */
   public static final int CONSOLE_OUTPUT = 0;

   /**
    * Output is captured for the observer.
    */
   public static final int CAPTURE_OUTPUT = 1;

   /**
    * Output is streamed to the observer.
    */
   public static final int STREAM_OUTPUT = 2;

   /**
    * Output is suppressed.
    */
   public static final int NO_OUTPUT = 4;

   /**
    * Eval flag bits are powers of two, so they combine by addition or OR without overlapping.
    */
   public static final int CELL_EVAL = 256;

   public static final int BEEPLESS_EVAL = 512;

   public static final int DEBUG_EVAL = 1024;

   public static final int SIM_DEBUG_EVAL = 2048;

   /**
    * Execute MATLAB code without stopping at breakpoints.
    */
   public static final int NO_BREAKPOINT = 4096;

   public static final int RESULT = -2;

   /**
    * Message type of an feval.
    */
   public static final int FEVAL = -3;

   // outbound data
   public static final int STD_OUT = -4;

   public static final int STD_ERR = -5;

   /**
    * Message type of a command sent to MATLAB
    */
   public static final int SEND = -6;

   /**
    * Interrupt MATLAB.
    */
   public static final int INTERRUPT = -7;

   /**
    * Register an interest in an event
    */
   public static final int REGISTER_INTEREST = -8;

   /**
    * Unregister an event
    */
   public static final int UNREGISTER_INTEREST = -9;

   /**
    * An interest event occurred.
    */
   public static final int INTEREST_REPLY = -10;

   static final int POST_KEY = -13;

   /**
    * Set the window size of matlab
    */
   static final int SET_WINDOW_SIZE = -14;

   /**
    * Get Matlab's current directory
    */
   static final int GET_CWD  = -17;

   static final int MAX_TAB_COMPLETIONS = -18;

   /**
    * Asks MATLAB whether a Java feature can be used
    */
   static final int JAVA_SUPPORT_QUERY = -19;

   /**
    * Message posted by the keep-alive timer
    */
   static final int KEEP_ALIVE = -20;

   /**
    * Message type ids are negative so they stay apart from other message types.
    */
   private static final int LAST_MESSAGE_ID = -21;


   /**
    * The interval between keep-alive messages, in minutes.
    */
   private static final long KEEP_ALIVE_PERIOD = 5;


   /**
    * Debugger family ID.
    */
   public static final int DEBUG_FAMILY = 1;

   /**
    * Debug event ids are single high bits, so several events combine into one mask.
    * DEBUG_ALL_EVENTS reuses the family id value 1.
    */
   public static final int DEBUG_BP_ADD = 0x80000000;

   public static final int DEBUG_BP_CLEAR = 0x40000000;

   public static final int DEBUG_BP_DELETE = 0x20000000;

   public static final int DEBUG_EXIT = 0x10000000;

   public static final int DEBUG_GO = 0x08000000;

   public static final int DEBUG_STOP = 0x04000000;

   public static final int DEBUG_STOPIF = 0x02000000;

   public static final int DEBUG_UPDOWN = 0x01000000;

   public static final int DEBUG_ALL_EVENTS = DEBUG_FAMILY;

   /**
    * Path family ID.
    */
   public static final int PATH_FAMILY = 2;

   public static final int PATH_CHANGE = 0x80000000;

   public static final int PATH_CWD_CHANGE = 0x40000000;

   public static final int PATH_ALL_EVENTS = 1;

   /**
    * Workspace family ID.
    */
   public static final int WORKSPACE_FAMILY = 3;

   public static final int WS_SCOPE = 0x80000000;

   public static final int WS_ADD = 0x40000000;

   public static final int WS_CLEAR = 0x20000000;

   public static final int WS_DELETE = 0x10000000;

   public static final int WS_ARRAY_CHANGE = 0x08000000;

   public static final int WS_ARRAY_ALL = 1;

   /**
    * General family ID.
    */
   public static final int GENERAL_FAMILY = 5;

   public static final int GEN_CMD_TEXT = 0;

   public static final int GEN_CMD_CLC = -1;

   public static final int GEN_CMD_HOME = -2;

   public static final int GEN_CMD_PROMPT = -3;

   public static final int GEN_CMD_STATUS_TEXT = -4;

   /**
    * Stop-if conditions are distinct bits and can be combined.
    */
   public static final int DEBUG_STOPIF_ERROR = 1;

   public static final int DEBUG_STOPIF_WARNING = 2;

   public static final int DEBUG_STOPIF_CATCH = 4;

   public static final int DEBUG_STOPIF_NANINF = 8;

   public static final int DEBUG_STOPIF_ALLERROR = 16;

   public static final String STRING_STR = "string";

   public static final String FLAGS_STR = "flags";

   public static final String RESULT_STR = "result";

   public static final String STATUS_STR = "status";

   public static final String ARGUMENTS_STR = "arguments";

   public static final String NLHS_STR = "nlhs";

   public static final String VALUE_STR = "value";

   public static final String ANONYMOUS_STR = "anonymous";

   public static final String HANDLE_STR = "handle";

   public static final String FAMILYID_STR = "familyid";

   public static final String EVENTID_STR = "eventid";

   public static final String INTEREST_STR = "interest";

   public static final String LEVEL_STR = "level";

   public static final String LINENO_STR = "lineno";

   public static final String CMD_STR = "cmd";

   public static final String PROMPT_STR = "prompt";

   public static final String CLIENT_STR = "client";

   public static final String URI_STR = "uri";

   public static final int NO = 0;

   public static final int YES = 1;

   public static final int EXECUTION_SUCCESS = 0;

   public static final int COMPILE_ERROR = 1;

   public static final int RUNTIME_ERROR = 2;

   public static final int EXECUTION_DBQUIT = 3;

   public static final int EXECUTION_CTRLC = 4;

   public static final int STREAM_STATUS = 0x21;

   public static final int EXECUTION_PARK = 0x22;

   public static final int EXECUTION_UNPARK = 0x23;

   public static final int NO_PROMPT = InputRequester.NO_PROMPT.getNativeValue();

   public static final int BASE_PROMPT = InputRequester.BASE_PROMPT.getNativeValue();

   public static final int DEBUG_PROMPT = InputRequester.DEBUG_PROMPT.getNativeValue();

   public static final int INPUT_PROMPT = InputRequester.INPUT_PROMPT.getNativeValue();

   public static final int KEYBOARD_PROMPT = InputRequester.KEYBOARD_PROMPT.getNativeValue();

   public static final int PAUSE_PROMPT = InputRequester.PAUSE_PROMPT.getNativeValue();

   public static final int BANG_PROMPT = InputRequester.BANG_PROMPT.getNativeValue();

   public static final int SIMULINK_DEBUG_PROMPT = InputRequester.SIMULINK_DEBUG_PROMPT.getNativeValue();

   public static final int INCOMPLETE_BLOCK_PROMPT = InputRequester.INCOMPLETE_BLOCK_PROMPT.getNativeValue();

   public static final int MORE_PROMPT = InputRequester.MORE_PROMPT.getNativeValue();

   public static final int EMERGENCY_EXIT_PROMPT = InputRequester.EMERGENCY_EXIT_PROMPT.getNativeValue();

   public static final int SIMEVENTS_DEBUG_PROMPT = InputRequester.SIMEVENTS_DEBUG_PROMPT.getNativeValue();

   public static final int SF_EML_DEBUG_PROMPT = InputRequester.SF_EML_DEBUG_PROMPT.getNativeValue();

   public static final int COMPLETE_CODE_BLOCK = 0;

   public static final int INCOMPLETE_CODE_BLOCK = 1;

   public static final int INVALID_CODE_BLOCK = 2;


   /**
    * Handle Graphics status bits.
    */
   public static final int HG_FIGURE_CREATED = 0x1;

   public static final int HG_RENDERING = 0x2;

   public static final int HG_CALLBACK_RUNNING = 0x4;

   // masked out of the Handle Graphics status
   private static final int PROFILER_ON = 0x10;

   // Commands carried in SEND messages
   static final int MT_FEVAL = 0;

   static final int MT_GET = 1;

   static final int MT_SET = 2;

   static final int MT_FORM_TAB_COMPLETIONS = 5;

   static final int MT_LICENSE_CHECK = 6;

   static final int MT_LICENSE_CHECKOUT = 7;

   static final int MT_FIND_ALL_TAB_COMPLETIONS = 8;

   /**
    * A Vector is used so that add and remove are synchronized on the same monitor that fireEvent
    * locks.
    */
   private static final Vector<MatlabListener> MATLAB_LISTENERS = new Vector<MatlabListener>();

   // Runtime variants
   private static final int COMMERCIAL  = 1;
   
   private static final int STUDENT     = 2;
   
   private static final int STANDALONE  = 3;
   
   private static final int SCRIPT      = 4;
   
   private static final int POLYSPACE_SV = 5;
   
   private static final int POLYSPACE_DT = 6;
   
   private static final int POLYSPACE_AC = 7;

   /** Set-once State  **/

   private static boolean sMatlabAvailable = false;

   private static boolean sSimulinkAvailable = false;

   private static String sMatlabRoot = "";

   private static int sRuntimeVariant = COMMERCIAL;  // Normal situation
   

   
   private static boolean sWorkerMode = false;

   private static int sNameLengthMax = 63;

   /** Runtime State **/

   private static boolean sEchoEval = false;

   private static boolean sWeCreatedTheJVM = false;

   /** MCR dependant operations **/

   private MatlabMCR fMatlabMCR = null;

   private static MWMessage sKeepAliveMsg = null;

   private static Timer sKeepAliveTimer = null;

   /**
    * Volatile because LMKeepAlive and the timer thread both write this flag.
    */
   private static volatile boolean sItsAlive = false;

   private static MatlabLooper sDispatcher = new MatlabLooper();

   /**
    * Each list is guarded by its own monitor for registration and for the copy taken in
    * runPredicates.
    */
   private static final List<Callable<Boolean>> EXIT_PREDICATES = new LinkedList<Callable<Boolean>>();
   private static final List<Callable<Boolean>> EXIT_START_PREDICATES = new ArrayList<Callable<Boolean>>(2);
   private static final List<Callable<Boolean>> EXIT_CANCELED_PREDICATES = new ArrayList<Callable<Boolean>>(2);

   public static void registerExitPredicate(Callable<Boolean> predicate) {
       synchronized (EXIT_PREDICATES) {
           EXIT_PREDICATES.add(predicate);
       }
   }

   public static void registerExitStartPredicate(Callable<Boolean> predicate) {
       synchronized (EXIT_START_PREDICATES) {
           EXIT_START_PREDICATES.add(predicate);
       }
   }

   public static void registerExitCanceledPredicate(Callable<Boolean> predicate) {
       synchronized (EXIT_CANCELED_PREDICATES) {
           EXIT_CANCELED_PREDICATES.add(predicate);
       }
   }

   /**
    * The runnable is called on the global "shutdown" event that matlabQuitting fires.
    */
   public static void registerQuitListener(final Runnable listener) {
       GlobalEventManager.addListener("shutdown", new GlobalEventListener() {
           @Override
           public void actionPerformed(String eventName) {
               listener.run();
           }
       });
   }
   
   /**
    * Creates a Matlab object with a new MatlabMCR.
    * @see com.mathworks.jmi.MatlabMCR
    */
   public Matlab() {
      fMatlabMCR = new MatlabMCR();
   }
   
   /** Creates a Matlab object that uses the given MatlabMCR.
    */
   public Matlab(MatlabMCR pMatlabMCR) {
      fMatlabMCR = pMatlabMCR;
   }
   
   public int setThreadSafetyCheckLevel(int pLevel) {
      return fMatlabMCR.setThreadSafetyCheckLevel(pLevel);
   }
   
   private static void initMatlab() {
      // Initialization happens only when MATLAB is available, so sMatlabAvailable must already be
      // set before this is called.
      if (Matlab.isMatlabAvailable()) {
         Matlab.addListener(new MatlabQuitListener());

         // Set the directory seed to be the absolute path of Matlab's current directory
         FactoryUtils.setDirectorySeed(new MatlabDirSeed());

         FactoryUtils.setProcessPendingEvents(new ProcessPendingEvents());

         FactoryUtils.setProcessExposeEvents(new ProcessExposeEvents());

         FactoryUtils.setProcessSynchronousSystemEvents(new ProcessSynchronousSystemEvents());

         FactoryUtils.setIsMatlabThread(new IsMatlabThread());

         FactoryUtils.setInvokeAndWait(new InvokeAndWait());
         
         ClassLoaderBridge.setSupplier(
             new ClassLoaderSupplier() {
                 public Class<?> findClass(String name) throws ClassNotFoundException {
                     return ClassLoaderManager.findClass(name);
                 }
             });
          

         // If the native library fails to load, the user is shown a dialog and initialization
         // continues without rethrowing.
         if (NativeJavaSwitch.isLoadingEnabled()) {
             try {
                 System.loadLibrary("nativejmi");
             }
             catch (UnsatisfiedLinkError exc) {
                 JOptionPane.showMessageDialog(null,
                                               "Failed to load nativejmi: unsatisfied link",
                                               "ERROR",
                                               JOptionPane.ERROR_MESSAGE);
             }
             catch (Exception e) {
                 JOptionPane.showMessageDialog(null,
                                               "Failed to load nativejmi",
                                               "ERROR",
                                               JOptionPane.ERROR_MESSAGE);
                 Log.logException(e);
             }
         }

         // The keep-alive timer runs only in commercial or student variants, and never in DML
         // worker mode.
         if ((isCommercialMode() || isStudentVersion()) && !isDMLWorkerMode()) {
             startKeepAliveTimer();
         }
      }
   }

   private static void startKeepAliveTimer()
   {
      sKeepAliveMsg = new MWMessage(KEEP_ALIVE);
      // This is a daemon timer, so it never keeps the JVM alive on its own.
      sKeepAliveTimer = new Timer("MatlabKeepAlive Timer", true);

      // Every five minutes, post a keep-alive message if LMKeepAlive was
      // called since the last one
      sKeepAliveTimer.schedule(new TimerTask() { public void run() {
          // The message is posted only if LMKeepAlive was called since the previous tick. Clearing
          // the flag afterward means one keep-alive is sent per active period at most.
          if(sItsAlive) {
              sDispatcher.postMatlabMessage(sKeepAliveMsg, null);
              sItsAlive = false;
          }
      }}, KEEP_ALIVE_PERIOD * 60 * 1000, KEEP_ALIVE_PERIOD * 60 * 1000);

      GlobalEventManager.addListener("shutdown", new GlobalEventListener() {
          @Override
          public void actionPerformed(String eventName) {
              // The timer is cancelled on shutdown so no keep-alive is posted while MATLAB is
              // quitting.
              sKeepAliveTimer.cancel();
          }
      });
   }

   // Reserve memory, released when an uncaught exception occurs
   static StringBuffer guard = new StringBuffer(500);
   // Sets the startup state of this class
   private static void setMatlabAvailable(boolean pAwtEnabled,
                                          boolean pThrowsRuntime,
                                          boolean pIsAvailable,
                                          int pRuntimeVariant,
                                          boolean pIsWorker,
                                          int pNameLengthMax,
                                          String pMatlabRoot) {
      // The set-once fields are assigned before initMatlab, because that method reads
      // availability, the variant and worker mode.
      sMatlabAvailable = pIsAvailable;
      sRuntimeVariant = pRuntimeVariant;
      sWorkerMode = pIsWorker;
      sNameLengthMax = pNameLengthMax;
      // A null root keeps the previous value, which starts out as the empty string.
      if (pMatlabRoot != null)
         sMatlabRoot = pMatlabRoot;

      
      
      initMatlab();


      // This relies on sMatlabRoot already being set above. Simulink counts as available only if
      // this file exists.
      final String versionFile = Matlab.matlabRoot() + "/toolbox/simulink/simulink/Contents.m";
      File f = new File(versionFile);
      sSimulinkAvailable = f.exists();

      // The handler is installed only when runtime exceptions are enabled and AWT is in use.
      if(pThrowsRuntime && pAwtEnabled && Support.useAWT()) {
        final StringWriter sw = new StringWriter(1000);
        final PrintWriter pw = new PrintWriter(sw);
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // Dropping the reserve buffer frees about 500 chars, so there is headroom to
                // report an out-of-memory error.
                guard = null;  // release the reserve memory
                if("1".equals(nativeGetEnv("MATLAB_UNATTENDED_TEST_ENVIRONMENT"))) {
                    pw.print("Exception in thread \"" + thread.getName() + "\" ");
                    e.printStackTrace(pw);
                    if(e instanceof OutOfMemoryError) {
                        // Only for an OutOfMemoryError, and only when the variable equals "1", the
                        // process is terminated with the stack trace that was captured.
                        nativeFlDiagTerminate("Java out of memory error kills process because the MATLAB_UNATTENDED_TEST_ENVIRONMENT environment variable is set to \"1\".\n" + sw.toString());
                    }                    
                }
                try {
                    // The reserve is reallocated for the next failure. If that allocation fails,
                    // the attempt is silently skipped.
                    guard = new StringBuffer(500); // reallocate the reserve memory
                }  
                catch(Exception e2) {
                }
                // The previous default handler takes precedence over this class's own printing.
                // Filtered exceptions are not printed when there is no previous handler.
                if(oldHandler != null) {
                    oldHandler.uncaughtException(thread, e);
                } else if(!ExceptionUtils.shouldFilterException(e)) {
                    System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                    e.printStackTrace(System.err);
                }
            }
        });
      }
   }

   public static boolean isMatlabAvailable() {
      return sMatlabAvailable;
   }

   public static boolean isSimulinkAvailable() {
      return sSimulinkAvailable;
   }

   public static boolean isStudentVersion() {
      return sRuntimeVariant == STUDENT;
   }
   
   public static boolean isStandaloneMode() {
      return sRuntimeVariant == STANDALONE;
   }
   
   public static boolean isCommercialMode() {
      return (sRuntimeVariant == COMMERCIAL ||
              sRuntimeVariant == POLYSPACE_SV ||
              sRuntimeVariant == POLYSPACE_DT ||
              sRuntimeVariant == POLYSPACE_AC);
   }
   
   public static boolean isDMLWorkerMode() {
      return sWorkerMode;
   }
   
   public static int getNameLengthMax() {
      return sNameLengthMax;
   }
   
   public static String matlabRoot() {
      return sMatlabRoot;
   }
 
      /**
    * Adds a new MatlabListener
    *
    * @param listenerIn MatlabListener to be added
    */
   public static void addListener(MatlabListener listenerIn) {
      MATLAB_LISTENERS.addElement(listenerIn);
   }

   /**
    * Removes an existing MatlabListener
    *
    * @param listenerIn MatlabListener to be removed
    */
   public static void removeListener(MatlabListener listenerIn) {
      MATLAB_LISTENERS.removeElement(listenerIn);
   }

   /**
    * Fires the specified MatlabEvent
    *
    * @param eventIn to be fired
    */
   public static void fireEvent(MatlabEvent eventIn) {
      // Listeners are fired while holding the Vector's own monitor, which is the same lock add and
      // remove use. Because of this, a listener that removes itself on another thread blocks until
      // firing ends.
      synchronized (MATLAB_LISTENERS) {
         for (int ii = 0; ii < MATLAB_LISTENERS.size(); ii++) {
            // Iteration is by index, so a listener added on this same thread during firing is also
            // notified in this pass.
            MATLAB_LISTENERS.elementAt(ii).matlabEvent(eventIn);
         }
      }
   }

   /**
    * Enables or disables evaluation echoing. This is used to see what JMI is
    * currently running in MATLAB.
    *
    * @param echoIn true to enable echoing, false to disable
    * @return the previous setting
    */
   public static boolean setEchoEval(boolean echoIn) {
      boolean retval = sEchoEval;
      sEchoEval = echoIn;
      return retval;
   }

   /**
    * Checks with each registered exit predicate if a MATLAB quit should continue
    *
    * @return boolean describing if the MATLAB quit should continue
    */
   public static boolean isOkToExit() {
       // Uses AND semantics, so quitting stops at the first predicate that refuses or throws.
       return runPredicates(EXIT_PREDICATES, true);
   }

   public static boolean shouldExitStart() {
       // Every start predicate runs, even after one of them returns false.
       return runPredicates(EXIT_START_PREDICATES, false);
   }

   public static void exitCanceled() {
       // Every canceled predicate runs, and the combined result is discarded.
       runPredicates(EXIT_CANCELED_PREDICATES, false);
   }

   // Returns false if any predicate returns false. With andSemantics the first
   // false result or exception stops the run; otherwise all predicates run and
   // exceptions are only logged.
   private static boolean runPredicates(List<Callable<Boolean>> predicates, boolean andSemantics) {
       // The list is copied under its lock and the predicates run outside it, so a predicate that
       // registers another predicate cannot deadlock or hit a ConcurrentModificationException.
       List<Callable<Boolean>> predicateCopy;
       synchronized (predicates) {
           predicateCopy = new ArrayList<Callable<Boolean>>(predicates);
       }
       boolean anyFalse = false;
       for (Callable<Boolean> predicate : predicateCopy) {
           try {
               // A predicate returning null makes unboxing throw a NullPointerException, which the
               // catch below treats like any other exception.
               if (!predicate.call()) {
                   if (andSemantics) {
                       // With AND semantics the first veto stops the run, and later predicates are
                       // not called.
                       return false;
                   }
                   anyFalse = true;
               }
           } catch (Exception ex) {
               Log.logException(ex);
               if (andSemantics) {
                   // With AND semantics an exception counts as a veto. Otherwise it is only logged
                   // and does not change the result.
                   return false;
               }
           }
       }
       // Without AND semantics every predicate runs, and a single false makes the overall answer
       // false.
       return !anyFalse;
   }

   /**
    * Terminates the process with the given diagnostic message.
    */
   public static native void nativeFlDiagTerminate(String msg);

   public static native void nativeFastExit(String msg);

   public static native String nativeGetEnv(String key);

   public static native long nativeGetMemOpt(String key);

   /**
    * Notifies shutdown listeners and MatlabListeners that MATLAB is quitting.
    */
   private static void matlabQuitting() {
       try {
           // Shutdown listeners, such as the keep-alive timer cancel, run before MatlabListeners.
           // A listener failure is logged and does not stop the quit.
           GlobalEventManager.fireEvent("shutdown");
       } catch (EventListenerInvocationException e) {
           Log.logException(e);
       }
       Log.exiting();
       // Event type 1 marks quitting. MatlabQuitListener saves preferences when it receives this
       // type.
       fireEvent(new MatlabEvent(1));
   }

   /**
    * Gets the Handle Graphics status bits from a status word
    *
    * @param inStatus status word
    */
   public static int getHGStatus(final int inStatus) {
       // Takes bits 24-30 of the status word and clears the profiler bit, so callers never see
       // PROFILER_ON. Example: 0x13000000 gives 0x13, then masking 0x10 leaves 0x03 (figure
       // created and rendering).
       return ((inStatus >>> 24) & 0x7f) & ~PROFILER_ON;
   }

   public static int getExecutionStatus(final int inStatus) {
      // Execution status sits in bits 16-22. Example: 0x00020000 gives 2, which equals
      // RUNTIME_ERROR.
      return ((inStatus >>> 16) & 0x7f);
   }

   public static int getInputRequester(final int inStatus) {
       // The input requester occupies bits 8-15. An all-ones byte (255) is mapped to -1, so a
       // caller sees -1 rather than 255 in that case.
       int value = ((inStatus >>> 8) & 0xFF);
       if (value == 255) {
           return -1;
       } else {
           return value;
       }
   }

   public static int getCodeBlockStatus(final int inStatus) {
      // The code block status is the low byte, matching COMPLETE_CODE_BLOCK, INCOMPLETE_CODE_BLOCK
      // or INVALID_CODE_BLOCK.
      return inStatus & 0xFF;
   }

   /**
    * Performs a <code>eval</code> in MATLAB. The results return to the MATLAB
    * command window.
    *
    * @param inExpression String expression to evaluate
    */
   public void evalConsoleOutput(String inExpression) {
      fMatlabMCR.evalConsoleOutput(inExpression);
   }


   public void evalConsoleOutput(String inExpression, CompletionObserver inCompletionObserver) {
      fMatlabMCR.evalConsoleOutput(inExpression, inCompletionObserver);
   }

   /**
    * Performs a <code>eval</code> in MATLAB. The results return to the MATLAB
    * command window.
    *
    * @param inExpression String expression to evaluate
    * @param listener MatlabListener to use
    */
   public void evalConsoleOutput(String inExpression, MatlabListener listener) {
      fMatlabMCR.evalConsoleOutput(inExpression, listener);
   }

   /**
    * Performs a <code>eval</code> in MATLAB. The results return to the MATLAB
    * command window.
    *
    * @param inExpression  String expression to evaluate
    * @param inCompletionObserver The observer to use
    * @param inFlags An additional set of flags
    */
   public void evalConsoleOutput(String inExpression, CompletionObserver inCompletionObserver, int inFlags) {
      fMatlabMCR.evalConsoleOutput(inExpression, inCompletionObserver, inFlags);
   }

   /**
    * Performs a <code>eval</code> in MATLAB without output.
    *
    * @param inExpression String expression to evaluate
    */
   public void evalNoOutput(String inExpression) {
      fMatlabMCR.evalNoOutput(inExpression);
   }

   /**
    * Performs a <code>eval</code> in MATLAB without output.
    *
    * @see com.mathworks.jmi.Matlab#evalNoOutput(String)
    * @param inExpression String expression to evaluate
    * @param inCompletionObserver The observer to notify
    */
   public void evalNoOutput(String inExpression, CompletionObserver inCompletionObserver) {
      fMatlabMCR.evalNoOutput(inExpression, inCompletionObserver);
   }

   /**
    * Performs a <code>eval</code> in MATLAB without output.
    *
    * @see com.mathworks.jmi.Matlab#evalNoOutput(String)
    * @param inExpression  String expression to evaluate
    * @param inFlags An additional set of flags
    */
   public void evalNoOutput(String inExpression, int inFlags) {
      fMatlabMCR.evalNoOutput(inExpression, inFlags);
   }

   /**
    * Performs a <code>eval</code> in MATLAB with streamed output.
    *
    * @param inExpression String expression to evaluate
    * @param inCompletionObserver The observer to use
    */
   public void evalStreamOutput(String inExpression, CompletionObserver inCompletionObserver) {
      fMatlabMCR.evalStreamOutput(inExpression, inCompletionObserver);
   }
   
   /**
    * Performs a <code>eval</code> in MATLAB with streamed output.
    *
    * @param inExpression String expression to evaluate
    * @param inCompletionObserver The observer to use
    * @param inFlags An additional set of flags
    */
   public void evalStreamOutput(String inExpression, CompletionObserver inCompletionObserver, int inFlags) {
      fMatlabMCR.evalStreamOutput(inExpression, inCompletionObserver, inFlags);
   }

   /**
    * Performs a <code>eval</code> in MATLAB with streamed output.
    *
    * @param inExpression String expression to evaluate
    * @param inCompletionObserver The observer to use
    * @param pMessage A message with further settings
    */
   public void evalStreamOutput(String inExpression, CompletionObserver inCompletionObserver, MWMessage pMessage) {
      fMatlabMCR.evalStreamOutput(inExpression, inCompletionObserver, pMessage);
   }

   public void eval(char c) {
      fMatlabMCR.eval(c);
   }

   /**
    * Performs a <code>eval</code> in MATLAB. The results go to the supplied observer.
    * @see CompletionObserver
    * @param inExpression String expression to evaluate
    * @param inCompletionObserver The observer to use
    */
   public void eval(String inExpression, CompletionObserver inCompletionObserver) {
      fMatlabMCR.eval(inExpression, inCompletionObserver);
   }

   /**
    * Performs a <code>eval</code> in MATLAB. The results go to the supplied listener.
    * @see MatlabListener
    * @param inExpression String expression to evaluate
    * @param inListener The listener to use
    */
   public void eval(String inExpression, MatlabListener inListener) {
      fMatlabMCR.eval(inExpression, inListener);
   }

   /**
    * Performs a <code>eval</code> in MATLAB. The results go to the supplied observer.
    * @see CompletionObserver
    * @param inExpression String expression to evaluate
    * @param inCompletionObserver The observer to use
    * @param inFlags An additional set of flags
    */
   public void eval(String inExpression, CompletionObserver inCompletionObserver, int inFlags) {
      fMatlabMCR.eval(inExpression, inCompletionObserver, inFlags);
   }
   
   /**
    * Performs a <code>eval</code> in MATLAB. The results go to the supplied listener.
    * @see MatlabListener
    * @param pStatement String expression to evaluate
    * @param pListener The listener to use
    * @param pFlags An additional set of flags
    */
   public void eval(String pStatement, MatlabListener pListener, int pFlags) {
      fMatlabMCR.eval(pStatement, pListener, pFlags);
   }

   /**
    * Performs a <code>feval</code> in MATLAB without output.
    *
    * @param inName String function name to evaluate
    * @param inArguments Object[] arguments to pass to the MATLAB function
    */
   public void fevalNoOutput(String inName, Object[] inArguments) {
      fMatlabMCR.fevalNoOutput(inName, inArguments);
   }

   /**
    * Evaluates a function in matlab
    * @param inName
    * @param inArguments
    * @param inCompletionObserver
    */
   public void feval(String inName, Object[] inArguments, CompletionObserver inCompletionObserver) {
      fMatlabMCR.feval(inName, inArguments, inCompletionObserver);
   }

   /**
    * Performs a <code>feval</code> in MATLAB. The result is sent to the given observer.
    *
    * @param inName String function name to evaluate
    * @param inArguments Object[] arguments to pass to the MATLAB function
    * @param inFlags additional flags.
    * @param inCompletionObserver
    */
   public void feval(String inName, Object[] inArguments, int inFlags, CompletionObserver inCompletionObserver) {
      fMatlabMCR.feval(inName, inArguments, inFlags, inCompletionObserver);
   }

   /**
    * Evaluates a function in matlab
    * @param inName
    * @param inArguments
    * @param inFlags
    * @param inListener
    */
   public void feval(String inName, Object[] inArguments, int inFlags, MatlabListener inListener) {
      fMatlabMCR.feval(inName, inArguments, inFlags, inListener);
   }

   public void fevalConsoleOutput(String inName, Object[] inArguments, int inFlags, CompletionObserver inCompletionObserver) {
      fMatlabMCR.fevalConsoleOutput(inName, inArguments, inFlags, inCompletionObserver);
   }

   public void fevalConsoleOutput(String inName, Object[] inArguments, int inFlags, MatlabListener inListener) {
      fMatlabMCR.fevalConsoleOutput(inName, inArguments, inFlags, inListener);
   }

   public void fevalConsoleOutput(String inName, Object[] inArguments) {
      fMatlabMCR.fevalConsoleOutput(inName, inArguments);
   }

   /**
    * Performs a <code>eval</code> in MATLAB and waits for the result.
    *
    * @param inExpression String to evaluate
    *
    * @return String result of the eval
    */
   @Deprecated
   public String eval(String inExpression) throws InterruptedException, MatlabException  {
      return fMatlabMCR.eval(inExpression);
   }

   /**
    * Performs a <code>feval</code> in MATLAB and waits for the result.
    *
    * @param inName function name to evaluate
    * @param inArguments arguments to pass to the MATLAB function
    *
    * @return Object result of the feval
    */
   @Deprecated
   public Object feval(String inName, Object[] inArguments) throws InterruptedException, MatlabException{
      return fMatlabMCR.feval(inName, inArguments);
   }

   /**
    * Performs a <code>feval</code> in MATLAB and waits for the result.
    *
    * @param inName String function name to evaluate
    * @param inArguments Object[] arguments to pass to the MATLAB function
    * @param inFlags additional flags for MATLAB eval method.
    *
    * @return Object result from MATLAB evaluation
    */
   @Deprecated
   public Object feval(String inName, Object[] inArguments, int inFlags)  throws InterruptedException, MatlabException{
      return fMatlabMCR.feval(inName, inArguments, inFlags);
   }

   /** Registers for a given MATLAB event; the observer will be notified
    * 
    * @param inFamilyID The family to register for
    * @param inEventID The event to register for
    * @param inCompletionObserver The Observer to notify
    * @return A handle used to unregister
    */
   public Object registerInterest(int inFamilyID, int inEventID, CompletionObserver inCompletionObserver) {
      return fMatlabMCR.registerInterest(inFamilyID, inEventID, inCompletionObserver);
   }

   /**
    * Removes an interest previously registered for
    * 
    * @see com.mathworks.jmi.Matlab#registerInterest(int, int, CompletionObserver)
    * @param pHandle
    */
   public void unregisterInterest(Object pHandle) {
      fMatlabMCR.unregisterInterest(pHandle);
   }
   /**
    * Remove all interests previously added by this object
    */
   public void unregisterAll() {
      fMatlabMCR.unregisterAll();
   }
   /**
    * Interrupt MATLAB
    */
   public void interrupt() {
      fMatlabMCR.interrupt();
   }

   
   /**
    * Sets the size of the MATLAB window
    *
    * @param x x-dimension
    * @param y y-dimension
    */
   public void setWindowSize(int x, int y) {
      fMatlabMCR.setWindowSize(x, y);
   }

   public static void LMKeepAlive() {
       sItsAlive = true;
   }

   public static void whenAtPrompt(final Runnable target) {
       // Evaluating an empty string with no output queues a no-op. Its completion callback runs
       // target once MATLAB has processed the request.
       new Matlab().evalNoOutput("", new CompletionObserver() {
           @Override
           public void completed(int pID, Object pObj) {
               target.run();
           }
       });
   }

   /**
    * Posts a Runnable to the Matlab dispatcher to run when MATLAB is idle.
    * Returns immediately.
    *
    * @param pRunnable A runnable with no return value and no input parameters.
    */
   @Deprecated
   public static void whenMatlabIdle(Runnable pRunnable) {
      sDispatcher.postMatlabRunnable(pRunnable, true);
   }

   /**
    * Posts a Runnable to the Matlab dispatcher to run when MATLAB is ready.
    * Returns immediately
    *
    * @param pRunnable A runnable with no return value and no input parameters.
    */
   @Deprecated
   public static void whenMatlabReady(Runnable pRunnable) {
      sDispatcher.postMatlabRunnable(pRunnable, false);
   }

   /**
    * Immediately runs an eval on the MatlabLooper thread and waits for completion
    * @param pScript - MATLAB eval string
    * @throws Exception if the eval failed.
    */
   public static void mtEval(final String pScript) throws Exception {
      mtEval(pScript, 0);
   }

   /**
    * Immediately runs an eval on the MatlabLooper thread and waits for completion (and optionally the result)
    * @param pScript - MATLAB eval string
    * @param pNlhs - number of results to request
    * @return the result, or an empty string if there is none
    * @throws Exception if the eval failed.
    */
   public static Object mtEval(final String pScript, int pNlhs) throws Exception {
      // The script is passed to MATLAB's eval function. A null result becomes "", so callers never
      // receive null.
      Object result = mtFeval("eval", new Object[] {pScript}, pNlhs);
      if(result == null)
          result = "";
      return result;
   }

   /**
    * Immediately runs an eval on the MatlabLooper thread and waits for completion - will not stop at breakpoints
    * @param pScript - MATLAB eval string
    * @param pNlhs - number of results to request
    * @throws Exception if the eval failed.
    */
   public static Object mtEvalNoBreakpoints(final String pScript, int pNlhs) throws Exception {
      Object result = mtFevalNoBreakpoints("eval", new Object[] {pScript}, pNlhs);
      if(result == null)
          result = "";
      return result;
   }

    public static Object mtFeval(String pFcnStr, Object[] pArgs, int pNlhs) throws Exception {
        MWMessage msg = new MWMessage(SEND);
        msg.put(CMD_STR, MT_FEVAL);
        msg.put(STRING_STR, pFcnStr);
        msg.put(NLHS_STR, pNlhs);
        // Output is suppressed and the evaluation is beepless. The flags are added, which works
        // because each is a distinct bit: 4 + 512 = 516.
        msg.put(FLAGS_STR, NO_OUTPUT + BEEPLESS_EVAL);
        if (pArgs != null) {
            msg.put(ARGUMENTS_STR, pArgs);
        }
        debugEcho(pFcnStr, pArgs);
        return MatlabLooper.sendMatlabMessage(msg);
    }

    /**
     * Add in the no breakpoints flag to the command
     */
    public static Object mtFevalNoBreakpoints(String pFcnStr, Object[] pArgs, int pNlhs) throws Exception {
        MWMessage msg = new MWMessage(SEND);
        msg.put(CMD_STR, MT_FEVAL);
        msg.put(STRING_STR, pFcnStr);
        msg.put(NLHS_STR, pNlhs);
        msg.put(FLAGS_STR,
                NO_OUTPUT + BEEPLESS_EVAL + NO_BREAKPOINT);
        if (pArgs != null) {
            msg.put(ARGUMENTS_STR, pArgs);
        }
        debugEcho(pFcnStr, pArgs);
        return MatlabLooper.sendMatlabMessage(msg);
    }

    public static Object mtFevalForDebug(String pFcnStr, Object[] pArgs, int pNlhs) throws Exception {
        MWMessage msg = new MWMessage(SEND);
        msg.put(CMD_STR, MT_FEVAL);
        msg.put(STRING_STR, pFcnStr);
        msg.put(NLHS_STR, pNlhs);
        msg.put(FLAGS_STR,
                NO_OUTPUT + BEEPLESS_EVAL + DEBUG_EVAL + NO_BREAKPOINT);
        if (pArgs != null) {
            msg.put(ARGUMENTS_STR, pArgs);
        }
        debugEcho(pFcnStr, pArgs);
        return MatlabLooper.sendMatlabMessage(msg);
    }

   /**
    * Immediately runs an feval on the MatlabLooper thread with console output and waits for completion.
    * @param pFcnStr - name of function to call
    * @param pArgs - arguments, Object[] or null
    * @param pNlhs - number of results to request
    * @throws Exception if the feval failed.
    */
   public static Object mtFevalConsoleOutput(String pFcnStr, Object[] pArgs, int pNlhs) throws Exception {
      MWMessage msg = new MWMessage(SEND);
      msg.put(CMD_STR, MT_FEVAL);
      msg.put(STRING_STR, pFcnStr);
      // No FLAGS_STR is set, which is what lets output reach the console, unlike the other mt
      // feval variants.
      msg.put(NLHS_STR, pNlhs);
      if (pArgs != null) {
         msg.put(ARGUMENTS_STR, pArgs);
      }
      debugEcho(pFcnStr, pArgs);
      return MatlabLooper.sendMatlabMessage(msg);
   }

   /**
    *
    * Immediately executes a Unified get in MATLAB on the MatlabLooper thread.
    *
    * @param handle the handle to perform the get on
    * @param properties an array of property names
    * @return the values of the given properties.
    */
   public static Object mtGet(final double handle, final String[] properties) throws Exception
   {
      MWMessage msg = new MWMessage(SEND);
      final Object [] arguments;
      // A null property list sends only the handle, so get is called with a single argument.
      if (properties == null) {
          arguments = new Object[1];
      } else {
          arguments = new Object[2];
          arguments[1] = properties;
      }
      // The handle is autoboxed to a Double and always goes in the first argument.
      arguments[0] = handle;
      msg.put(CMD_STR, MT_GET);
      msg.put(STRING_STR, "get");
      msg.put(ARGUMENTS_STR, arguments);
      msg.put(NLHS_STR, 1);
      return MatlabLooper.sendMatlabMessage(msg);
   }

   /**
    *
    * Immediately executes a Unified get in MATLAB on the MatlabLooper thread.
    *
    * @param handle the handle to perform the get on
    * @param property the property to get
    * @return the result of the get
    */
   public static Object mtGet(final double handle, final String property) throws Exception
   {
       final String [] properties;
       if (property != null) {
           properties = new String[1];
           properties[0] = property;
       } else {
           // A null property is passed on, leading to a one-argument get.
           properties = null;
       }
       return mtGet(handle, properties);
   }

   /**
    *
    * Immediately executes a Unified set in MATLAB on the MatlabLooper thread.
    *
    * @param handle the handle to perform the set on
    * @param properties an array of property names
    * @param values an array of the new values
    */
   public static void mtSet(final double handle, final String[] properties, final Object[]values) throws Exception
   {
       mtFeval("set", new Object[] {handle, properties, values}, 0);
   }

   /**
    *
    * Immediately executes a Unified set in MATLAB on the MatlabLooper thread.
    *
    * @param handle the handle to perform the set on
    * @param property the property to set
    * @param value the new value
    */
   public static void mtSet(final double handle, final String property, final Object value) throws Exception
   {
       mtSet(handle, new String[] {property}, new Object[] {value});
   }
   public static Object mtSendLicenseCheck(Object[] pFods) throws Exception {
      MWMessage msg = new MWMessage(SEND);
      msg.put(CMD_STR, MT_LICENSE_CHECK);
      msg.put(ARGUMENTS_STR, pFods);
      return MatlabLooper.sendMatlabMessage(msg);
   }

   // -----------------------------------------------------------------------------------
   /**
    * Asks MATLAB whether the given Java feature can be used. Returns true
    * when MATLAB is not available.
    */
   public static boolean useJava(String inCode) {
       // When MATLAB is absent every feature is reported as usable and no message is posted.
       if (!isMatlabAvailable())
           return true;
       MWMessage msg = new MWMessage(JAVA_SUPPORT_QUERY);
       msg.put(STRING_STR, inCode);
       sDispatcher.postMatlabMessage(msg, null);
       // This reads the reply from the same message object after posting. Unboxing throws a
       // NullPointerException if no result was stored.
       return (Boolean) msg.get(RESULT_STR);
   }

   // The following debugging functions log the evals passed to MATLAB when echoing is enabled
   static void debugEcho(String evalString) {
      // Empty strings and a single newline are not logged.
      if (sEchoEval && evalString != null && evalString.length() != 0 && !evalString.equals("\n")) {
         // Save the current logging state and unconditionally enable logging
         boolean isLogging = Log.isLogging();
         // Logging is forced on for the echo and then restored, leaving the global logging state
         // unchanged.
         Log.setLogging(true);
         Log.printLn("eval: " + evalString);
         Log.setLogging(isLogging);
      }
   }

   static void debugEcho(final MWMessage messageObject) {
      if (sEchoEval && messageObject != null) {
         // Save the current logging state and unconditionally enable logging
         boolean isLogging = Log.isLogging();
         Log.setLogging(true);

         // Only eval and feval messages are echoed. Other types only toggle logging on and back.
         if (messageObject.getType() == EVAL || messageObject.getType() == FEVAL) {
            final String evalString = (String) messageObject.get(STRING_STR);
            if (evalString != null && evalString.length() != 0 && !evalString.equals("\n")) {
               if (messageObject.getType() == EVAL) {
                  Log.log("eval: " + evalString);
               } else {
                  Log.log("feval: " + evalString);
               }
               final Object argument = messageObject.get(ARGUMENTS_STR);
               if (argument != null && (argument instanceof Object[])) {
                  logArgs((Object[]) argument);
               }
               Log.printLn("");
            }
         }

         // Restore the logging state
         Log.setLogging(isLogging);
      }
   }

   static void debugEcho(final String out, final Object [] args) {
       if (sEchoEval) {
           // Save the current logging state and unconditionally enable logging
           boolean isLogging = Log.isLogging();
           Log.setLogging(true);

           Log.log("mtFeval: " + out);
           logArgs(args);
           Log.printLn("");
           // Restore the logging state
           Log.setLogging(isLogging);
       }
   }

   private static void logArgs(Object[] args) {
       // A null argument array counts as empty, and nothing is logged for it.
       int length = args == null ? 0 : args.length;
       if (length > 0) {
           Log.log("(");
           for (int ii = 0; ii < length; ii++) {
               assert args != null;
               if (args[ii] == null) {
                   Log.log("(null)");
               } else {
                   Log.log(args[ii].toString());
               }
               // The separator goes only between elements. Example: three arguments log as "(a, b,
               // c)".
               if (ii < length - 1) {
                   Log.log(", ");
               }
           }
           Log.log(")");
       }
   }

   private static volatile boolean sHGUsingMATLABClasses = false;
   
   public static boolean isHGUsingMATLABClasses() {
      return sHGUsingMATLABClasses;
   }
   
   private static void setHGUsingMATLABClasses(boolean pHGUsingMATLABClasses) {
      sHGUsingMATLABClasses = pHGUsingMATLABClasses;
   }
   
   // Classes
   
   private static class MatlabDirSeed extends FactoryUtilAdapter {
      public Object getValue() {
         final File currentDirectory = MatlabPath.getCurrentDirectory();
         // Returns null when MATLAB reports no current directory.
         return (currentDirectory == null) ? null : currentDirectory.getAbsolutePath();
      }
   }

   private static class MatlabQuitListener implements MatlabListener {

      public void matlabEvent(MatlabEvent inEvent) {
         // Type 1 is the quitting event fired by matlabQuitting.
         if (inEvent.getEventType() == 1) {
            Prefs.save();
         }
      }
   }

   private static class ProcessPendingEvents extends FactoryUtilAdapter {
      public boolean callBooleanMethod(Object target) {
         return NativeMatlab.processPendingEvents();
      }
   }

   private static class ProcessExposeEvents extends FactoryUtilAdapter {
      public boolean callBooleanMethod(Object target) {
         return NativeMatlab.processExposeEvents();
      }
   }

   private static class ProcessSynchronousSystemEvents extends FactoryUtilAdapter {
      private String iMsg;

      public Object getValue() {
          return iMsg;
      }

      public boolean callBooleanMethod(Object target) {
         // The message is reset on every call, so getValue reflects only the last call: it holds
         // the exception text after a failure and null after a success.
         iMsg = null;
         boolean result;
         try {
             result = NativeMatlab.processSynchronousSystemEvents();
         } catch (MatlabThreadException t) {
             iMsg = t.getMessage();
             result = false;
         }
         return result;
      }
   }

   private static class IsMatlabThread extends FactoryUtilAdapter {
      public boolean callBooleanMethod(Object target) {
         return NativeMatlab.nativeIsMatlabThread();
      }
   }

   private static class InvokeAndWait extends FactoryUtilAdapter {
      public void callVoidMethod(Object target) {
         // A failure reaches the caller, and an interruption stays set on this thread.
         try {
            AWTUtilities.invokeAndWait((Runnable) target);
         } catch (Throwable t) {
            if (t instanceof InterruptedException) {
               Thread.currentThread().interrupt();
            }
            throw new RuntimeException(t);
         }
      }
   }
   
   public static Number getAsNumber(final List<?> target, final int index) {
      final Object value = target.get(index);
      // A value that is not a Number, or is null, yields null. An index out of range throws.
      return (value instanceof Number) ? (Number) value : null;
   }
   
   public static Number getAsNumber(final Object target, final String fieldName) throws NoSuchFieldException,
      IllegalAccessException {
      // Only public fields are found through getField, and a missing field throws
      // NoSuchFieldException.
      final Object value = target.getClass().getField(fieldName).get(target);
      return (value instanceof Number) ? (Number) value : null;
   }
}
