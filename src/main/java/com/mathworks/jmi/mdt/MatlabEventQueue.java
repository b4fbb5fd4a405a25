package com.mathworks.jmi.mdt;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.MatlabMCR;
import com.mathworks.jmi.NativeMatlab;
import com.mathworks.util.DebugUtils;
import com.mathworks.util.ThreadUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/**
 * This class provides a convenient way to execute a MatlabCallable from the Swing Event Queue. Internally each
 * MatlabCallable runs in the Matlab Event Queue.
 */

public final class MatlabEventQueue<V>
{
    static {
        // Gives the executor a graceful shutdown at JVM exit. Exceptions are swallowed so they
        // cannot block the exit.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    MatlabEventQueue.shutdown();
                } catch (Exception e) {}
            }
        });
    }

    /** This class can not be instantiated. Use static invoke */
    private MatlabEventQueue() {}

    /**
     * Submit a MatlabCallable for execution.
     * Generally executed method is: <code>callback.callOnEdt(result, completedNormally)</code>.
     * 
     * @param callback    the task to be executed.
     * 
     * @return the future of the task, or <code>null</code> if MATLAB is not available or the task could not be
     *         submitted.
     */
    public static <V> Future<V> invoke(final MatlabCallable<V> callback) {
        // Returns null without running the task, and this check comes before the null check on
        // callback.
        if (!Matlab.isMatlabAvailable()) {
            assert DebugUtils.warning("MATLAB is not running");
            return null;
        }
        assert callback != null : "Precondition violated: argument \"task\" must not be null.";

        // On the MATLAB thread the task runs at once on the calling thread. The returned Future is
        // already done, and callOnEdt is still posted to the EDT.
        if (isMatlabThread())
        {
            return new Present<V>(callback);
        }
        
        // Returns null after shutdown. The catch below covers a shutdown that happens between this
        // check and submit.
        if (executorWrapper.exec.isShutdown()) {
            return null;
        }
 
        Future<V> future = null;

        // execute task:
        try {
            FutureTaskProxy<V> result = new FutureTaskProxy<V>(new CallableProxy<V>(callback));
            // The proxy is what gets returned, not the Future from submit, so cancel goes through
            // FutureTaskProxy and reaches the task.
            executorWrapper.exec.submit(result);            
            future = result;
        } catch (RejectedExecutionException e) { // Ignore if exec is shutdown
            return null;
        }
        
        return future;
    }
 
    /** Returns <code>true</code> if running on the Matlab thread; <code>false</code> otherwise */
    public static boolean isMatlabThread()
    {  
      return NativeMatlab.nativeIsMatlabThread();
    }

    /* Wrapper object instantiated when MatlabEventQueue is first used. */
    private static final ExecutorServiceWrapper executorWrapper = new ExecutorServiceWrapper();

    /**
     * Graceful shutdown-- allow previously submitted tasks to complete. However, unless you're sure the only calling
     * thread will be the one in this ExecutorService then make sure to guard against submissions after shutdown.
     */
    public static void shutdown()
    {
        executorWrapper.shutdown();
    }

    /**
     * Wraps the static ExecutorService used to run the submitted tasks.
     */
    private static final class ExecutorServiceWrapper {
        /**
         * One daemon thread runs tasks one at a time in submission order and does not keep the JVM
         * alive.
         */
        private final ExecutorService exec = ThreadUtils
                .newSingleDaemonThreadExecutor("MatlabEventQueue ExecutorService");

        /** Clean Shutdown. Wait up to 60 seconds for threads to complete before sending interrupts. */
        private void shutdown()
        {
            // Repeated calls, for example from the shutdown hook after an explicit shutdown,
            // return at once.
            if ( exec.isShutdown() ) {
                return;
            }
            exec.shutdown(); // Let currently running tasks finish
            try
            {
                // Waits up to 60 seconds for a graceful finish, then interrupts and waits up to 60
                // more. The worst case is 120 seconds.
                if( !exec.awaitTermination(60, TimeUnit.SECONDS) ) {
                    exec.shutdownNow();
                    if ( !exec.awaitTermination(60, TimeUnit.SECONDS) ) {
                        assert DebugUtils.warning("MatlabEventQueue executor service did not terminate");
                    }
                }
            } catch (InterruptedException e)
            {
                exec.shutdownNow();
                // Restores the interrupt status that awaitTermination cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs on the executor thread. It hands the task to MATLAB when idle, blocks until the task
     * finishes, then reports the outcome to the EDT.
     */
    private static final class CallableProxy<V> implements Callable<V> {
       private final MatlabCallable<V> task;
       private volatile boolean isCanceled;
       private volatile V result;
       private volatile boolean isRunning;
       private volatile Exception exception;

       private CallableProxy (final MatlabCallable<V> task) {
          assert task != null;
          this.task = task;
          this.isCanceled = false;
       }

       public boolean isRunning() {
          return isRunning;
       }

       public void cancel() {
          // Only the first cancel posts callOnEdt(null, false). Repeated calls do nothing.
          if (isCanceled) {
             return;
          }
          isCanceled = true;
          SwingUtilities.invokeLater(new Runnable() {
             public void run() {
                task.callOnEdt(null, false);
             }
          });
       }

       public V call() throws Exception{
          // Cancelled before starting: the EDT is notified and the FutureTask completes as
          // cancelled.
          if (isCanceled) {
             SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                   task.callOnEdt(null, false);
                }
             });
             throw new CancellationException();
          }

          final CountDownLatch doneSignal = new CountDownLatch(1);
          final AtomicBoolean completedNormally = new AtomicBoolean(false);

          Matlab.whenMatlabIdle(new Runnable () {
             public void run() {
                isRunning = true;
                try {
                   // Cancelled while queued for MATLAB: the task is skipped and result stays null.
                   if (isCanceled) {
                      return;
                   }

                   result = task.call();
                   completedNormally.set(true);
                } catch (Exception e) {
                   exception = e;
                   // InterruptedException and CancellationException are expected. Other exceptions
                   // are printed only when assertions are enabled.
                   assert (e instanceof InterruptedException
                           || e instanceof CancellationException
                           || DebugUtils.outputException(e));
                } catch (Error e) {
                   assert DebugUtils.warning(e.getMessage());
                   throw e;
                } finally {
                   // Counted down in finally so the executor thread is released even when an Error
                   // escapes.
                   doneSignal.countDown();
                   isRunning = false;
                }
             }
          });


          // Blocks the single executor thread, so later tasks wait until MATLAB has run this one.
          doneSignal.await();

          SwingUtilities.invokeLater(new Runnable() {
             public void run() {
                task.callOnEdt(result, completedNormally.get());
             }
          });

          if (exception != null) {
             // Rethrown so the FutureTask completes exceptionally.
             throw exception;
          }
          return result;
       }
    }

    /**
     * cancel also notifies the EDT through CallableProxy and interrupts MATLAB if the task is
     * already running there.
     */
    private static final class FutureTaskProxy<V> extends FutureTask<V> {
       private final CallableProxy<V> callable;
       private static final MatlabMCR matlab = new MatlabMCR();

       private FutureTaskProxy (CallableProxy<V> callable) {
          super(callable);
          assert callable != null : "Precondition violated";

          this.callable = callable;
       }

       public boolean cancel (boolean mayInterruptIfRunning) {
          // An already cancelled task returns false and is not notified a second time.
          if (isCancelled()) {
             return false;
          }

          if (mayInterruptIfRunning) {
             callable.cancel();
             // MATLAB is interrupted only while the task is in progress. Otherwise cancelling the
             // FutureTask is enough.
             if (callable.isRunning()) {
                matlab.interrupt();
             }
          }
          return super.cancel(mayInterruptIfRunning);
       }
       
       /**
        * Disallow calls to get on the FutureTaskProxy since the Future is used on the edt thread.
        * The edt thread should not be blocked; listen to an event instead.
        *
        * {@inheritDoc}
        */
       public V get() {
          throw new UnsupportedOperationException("This call will block EDT and is not allowed.");           
       }
    }

    /**
     * A Future that is already complete, used when the task ran directly on the MATLAB thread. The
     * constructor itself runs the task.
     */
    private static final class Present<V> implements Future<V> {

      private final AtomicReference<V> result = new AtomicReference<V>();
      private final AtomicReference<Exception> exception = new AtomicReference<Exception>();
      private final MatlabCallable<V> task;
      private volatile boolean isDone;
      
         private Present(final MatlabCallable<V> _task) {
            assert _task != null : "Precondition violated";
            this.task = _task;
            this.isDone = false;

            final AtomicBoolean completedNormally = new AtomicBoolean(false);

            try {
               result.set(task.call());
               completedNormally.set(true);

            } catch (Exception e) {
               exception.set(e);
               assert (e instanceof InterruptedException
                       || e instanceof CancellationException
                       || DebugUtils.outputException(e));
            } catch (Error e) {
               assert DebugUtils.warning(e.getMessage());
               throw e;
            } finally {
               // Runs even when the task threw, so the EDT callback is always posted.
               // completedNormally stays false on failure.
               this.isDone = true;
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     task.callOnEdt(result.get(), completedNormally.get());
                  }
               });
            }
         }

         public boolean cancel(boolean mayInterruptIfRunning) {
            throw new UnsupportedOperationException();
         }

         public V get () throws InterruptedException, ExecutionException {
            // InterruptedException (wrapped) and ExecutionException are rethrown; any other
            // stored exception is wrapped in an ExecutionException.
            if (exception.get() != null) {
               if (exception.get() instanceof InterruptedException) {
                  InterruptedException ie = new InterruptedException();
                  ie.initCause(exception.get());
                  throw ie;
               }
               if (exception.get() instanceof ExecutionException) {
                  throw (ExecutionException)exception.get();
               }
               throw new ExecutionException(exception.get());
            }
            return result.get();
         }

         public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            // The result is already computed, so the timeout is ignored.
            return get();
         }

         public boolean isCancelled() {
            // Never true, because cancel is unsupported.
            return false;
         }

         public boolean isDone() {
            return isDone;
         }
   }
}
