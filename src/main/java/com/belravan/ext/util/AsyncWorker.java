/*
 * Runs a subclass's doInBackground on a new thread and then hands completion to done. When a
 * PenletContext was given, done is posted through its invokeLater; when it is null, done is called
 * directly on the worker thread. A small synchronized integer holds the lifecycle state, and run
 * only proceeds when it moves from IDLE to WORKING, so the body runs at most once per instance.
 * Whichever of set or setException first moves the state to DONE stores the outcome, clears the
 * worker thread reference, releases the latch and schedules done; later calls return without
 * effect.
 */
package com.belravan.ext.util;

import com.belravan.penlet.PenletContext;

import java.util.Hashtable;

/**
 * This class is similar to Swing's SwingWorker. The caller overrides
 * the doInBackground and done methods to provide the routine to be executed in
 * the background and also the handler to run on the event dispatch thread.
 */
public abstract class AsyncWorker implements Runnable
{
    /**
     * Integer cell whose get and compareAndSet both lock the same monitor, so a check-and-update
     * can never interleave with another thread's.
     */
    private static final class AtomicInt
    {
        private int value;

        public AtomicInt(int init)
        {
            value = init;
        }

        public synchronized int get()
        {
            return value;
        }

        /**
         * Changes the value only when it currently equals from; with value 1, compareAndSet(1, 2)
         * sets 2 and returns true, and repeating it then returns false.
         */
        public synchronized boolean compareAndSet(int from, int to)
        {
            if (from != value)
            {
                return false;
            }

            value = to;
            return true;
        }
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_WORKING = 1;
    private static final int STATE_DONE = 2;
    private static final int INTERRUPTED = 3;

    /**
     * The state starts at IDLE and no shown path ever returns it there, which is what limits each
     * worker to one run.
     */
    private AtomicInt state = new AtomicInt(STATE_IDLE);

    private Object result;
    private Throwable exception;
    /**
     * Opened once the outcome is stored or the run is abandoned.
     */
    private final Latch latch = new Latch();

    private Thread workerThread;
    private PenletContext context;

    private final Hashtable props = new Hashtable();

    public AsyncWorker(PenletContext context)
    {
        this.context = context;
    }

    public void execute()
    {
        new Thread(this).start();
    }

    /**
     * Override this method to do background processing
     * 
     * @return the result of the background processing
     * @throws Exception
     */
    protected abstract Object doInBackground() throws Exception;

    /**
     * Sub class should override this method to do processing on the event
     * dispatch thread.
     */
    protected void done()
    {
    }

    /**
     * With a null context, done runs synchronously on whatever thread finished the work; otherwise
     * it is queued and runs later on the context's thread.
     */
    private void callDoneOnEDT()
    {
        if (null == context)
        {
            done();
        }
        else
        {
            Runnable r = new Runnable()
            {
                public void run()
                {
                    done();
                };
            };
            context.invokeLater(r);
        }
    }

    /**
     * Drops the worker thread reference, then opens the latch; Latch ignores repeat calls, so this
     * may run more than once.
     */
    private void releaseShared()
    {
        workerThread = null;
        latch.setLatch();
    }

    public final void run()
    {
        // A second execute or a direct call to run finds the state no longer IDLE and returns
        // immediately.
        if (!state.compareAndSet(STATE_IDLE, STATE_WORKING))
        {
            return;
        }

        workerThread = Thread.currentThread();
        try
        {
            // The state was just set to WORKING, so the else branch only releases the latch
            // without storing an outcome or calling done.
            if (state.get() == STATE_WORKING)
            {
                set(doInBackground());
            }
            else
            {
                releaseShared();
            }
        }
        catch (Throwable e)
        {
            // Catching Throwable turns Errors as well as exceptions into the stored failure
            // instead of letting them end the thread unreported.
            setException(e);
        }
    }

    /**
     * Loops because another thread may change the state between get and compareAndSet; only the
     * call whose compareAndSet succeeds stores the result and triggers done.
     */
    public void set(Object result)
    {
        for (;;)
        {
            int s = state.get();
            if (STATE_DONE == s)
            {
                return;
            }
            if (INTERRUPTED == s)
            {
                releaseShared();
                return;
            }
            if (state.compareAndSet(s, STATE_DONE))
            {
                this.result = result;
                releaseShared();
                // done is scheduled after the latch opens.
                callDoneOnEDT();
                return;
            }
        }
    }

    /**
     * Mirrors set, but records the failure instead of a value.
     */
    private void setException(Throwable throwable)
    {
        for (;;)
        {
            int s = state.get();
            if (STATE_DONE == s)
            {
                return;
            }
            if (INTERRUPTED == s)
            {
                releaseShared();
                return;
            }
            if (state.compareAndSet(s, STATE_DONE))
            {
                this.exception = throwable;
                // The result is nulled so a failed run never leaves a value behind.
                this.result = null;
                releaseShared();
                callDoneOnEDT();
                return;
            }
        }
    }

    public String toString()
    {
        return "AsyncWorker[" + "thread=" + workerThread + " props=" + props
                + "]";
    }
}
