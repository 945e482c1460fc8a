package com.mitevik.lib.util;

/**
 * A thread whose start() returns only once the new thread has called notifyEnter() (e.g. after
 * it has entered a gate or taken a lock), or has ended without calling it.
 */
public class SyncedThread extends Thread {

    /** Set by notifyEnter(); start() waits for it. */
    private boolean mEntered;

    public SyncedThread(String pName) {
        super(pName);
    }

    @Override
    public synchronized void start() {
        mEntered = false;
        super.start();
        boolean lInterrupted = false;
        // isAlive() covers a run() that ends (or fails) before it calls notifyEnter()
        while (!mEntered && isAlive()) {
            try {
                wait(100);
            }
            catch (InterruptedException e) {
                lInterrupted = true;
            }
        }
        if (lInterrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Called by the new thread to let start() return.
     */
    protected synchronized void notifyEnter() {
        mEntered = true;
        notifyAll();
    }
}
