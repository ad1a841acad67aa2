/*
 * The constructor only creates the worker thread; start() runs it. construct()'s value is stored
 * in a volatile field, and finished() is then queued on the event thread. get() joins the worker,
 * so calling it on the event thread blocks that thread until construct returns.
 */
package com.sun.vda.client.util;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a thread of its own, so the event thread stays free while it blocks, and
 * then finished() on the event thread. Each instance runs once.
 */
public abstract class SwingWorker {

    private Thread mThread;
    private volatile Object mValue;

    public SwingWorker() {
        mThread = new Thread(new Runnable() {
            public void run() {
                // volatile, together with the happens-before of join, makes this value visible to
                // get() and to finished().
                mValue = construct();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        finished();
                    }
                });
            }
        });
    }

    /**
     * Does the work, off the event thread. The value it returns is what get() gives.
     */
    public abstract Object construct();

    /**
     * Called on the event thread once construct() has returned.
     */
    public void finished() {
    }

    /**
     * Waits for construct() to return and gives its value. An interrupt of the waiting thread
     * ends the wait with null and keeps the thread's interrupt flag set.
     */
    public Object get() {
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return mValue;
    }

    public void start() {
        // A second call throws IllegalThreadStateException, as for any Thread.
        mThread.start();
    }

    /**
     * Interrupts the thread that runs construct().
     */
    public void interrupt() {
        mThread.interrupt();
    }
}
