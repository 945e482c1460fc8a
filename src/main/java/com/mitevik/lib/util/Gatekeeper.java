package com.mitevik.lib.util;

import java.util.Date;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Checks for semaphore problems in concurrent programming
 */

public class Gatekeeper implements AutoCloseable{

    public interface DeadlockDetector {

        boolean checkForPossibleDeadlock();

    }

    private final Hashtable<Thread, Vector<String>> mThreadTable = new Hashtable<Thread, Vector<String>>();
    private boolean                                 mGateClosed;

    public Gatekeeper.DeadlockDetector mDeadlockDetector;

    private static final String IN_GATE_NAME_PREFIX = "MitevikGTK-";

    public Gatekeeper() {
    }

    /**
     * Call this to check whether gate has been passed
     * The returned Gatekeeper is only a convenience for use of try-with-resources
     *
     * Watch out:
     * Usually this method locks the calling thread at this point if the gate is closed.
     *
     * If you have not all locks available at this moment and the gatekeeper
     * is already closed (as of another thread wants to close the gate)
     * think an attempt to reopen later.
     */
    public synchronized Gatekeeper enter() {
        String lEnterStackTrace = "Entered at: "+new java.util.Date()+"\r\n" + Util.getStackTrace();
        Thread lThread = Thread.currentThread();
        lThread.setName(IN_GATE_NAME_PREFIX + lThread.getName());
        Vector lStackTraces = mThreadTable.get(lThread);

        if (lStackTraces != null) {
            lStackTraces.add(lEnterStackTrace);
        } else {
            assert (DevelopmentUtilLib.checkGatekeeperDeadlockDetector(mDeadlockDetector));
            boolean lInterrupted = false;
            while (mGateClosed) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    lInterrupted = true;
                }
            }
            if (lInterrupted) {
                lThread.interrupt();
            }
            lStackTraces = new Vector();
            lStackTraces.add(lEnterStackTrace);

            mThreadTable.put(lThread, lStackTraces);
        }

        return this;
    }

    /**
     * Enters the gate without waiting, even if the gate is closed.
     * Must only be called while other threads are inside the gate.
     */
    public synchronized Gatekeeper enterByForce() {
        assert (!mThreadTable.isEmpty()) : "Must not enter gate by force if gate is currently empty!";
        String lEnterStackTrace = Util.getStackTrace();
        Thread lThread = Thread.currentThread();
        lThread.setName(IN_GATE_NAME_PREFIX + lThread.getName());
        Vector lStackTraces = mThreadTable.get(lThread);

        if (lStackTraces != null) {
            lStackTraces.add(lEnterStackTrace);
        } else {
            assert (DevelopmentUtilLib.checkGatekeeperDeadlockDetector(mDeadlockDetector));
            lStackTraces = new Vector();
            lStackTraces.add(lEnterStackTrace);

            mThreadTable.put(lThread, lStackTraces);
        }

        return this;
    }

    /**
     * Exit the gate. Tell the Gatekeeper, that this resource is the last you want to use
     */
    public synchronized void exit() {
        Thread lThread = Thread.currentThread();
        try {
            lThread.setName(lThread.getName().substring(IN_GATE_NAME_PREFIX.length()));
        } catch (java.lang.Throwable ex) {
        }
        Vector lStackTraces = mThreadTable.get(lThread);
        assert (lStackTraces != null) : "Exit called without previous Enter";
        lStackTraces.removeElementAt(lStackTraces.size() - 1);

        if (lStackTraces.isEmpty()) {
            mThreadTable.remove(lThread);
            this.notifyAll();
        }
    }

    /**
     * One way of using a Gatekeeper is that you close it, do some tasks and reopen it.
     * Closes the gate and waits until all threads have left it.
     */
    public synchronized void closeGate() {
        if (!mGateClosed) {
            mGateClosed = true;
            while (!mThreadTable.isEmpty()) {
                // Another thread or this one is in gate
                try {
                    this.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Closes the gate and waits at most the given time for all threads to leave it.
     * If threads are still inside after the timeout, the gate is reopened and a
     * GateNotEmptyException is thrown. A timeout of zero or less waits without limit.
     */
    public synchronized void closeGate(long pTimeOut) throws GateNotEmptyException {
        if (pTimeOut <= 0) {
            closeGate();
        } else if (!mGateClosed) {
            mGateClosed = true;
            while (!mThreadTable.isEmpty()) {
                // Another thread or this one is in gate

                if (pTimeOut <= 0) {
                    openGate();
                    // Another thread or this one is still in gate
                    throw new GateNotEmptyException(mThreadTable);
                }

                long lT1 = System.currentTimeMillis();
                try {
                    this.wait(pTimeOut);
                } catch (InterruptedException e) {
                }
                long lT2 = System.currentTimeMillis();
                pTimeOut -= lT2 - lT1;
            }
        }
    }

    /**
     * Call this to open the gate
     */
    public synchronized void openGate() {
        if (mGateClosed) {
            mGateClosed = false;
            this.notifyAll();
        }
    }

    /**
     * Finds out, whether the given thread is within the gate (true), or not.
     * A thread in gate must have invoked enter without subsequently invoking exit.
     */
    public synchronized boolean isInside(Thread thread) {
        return mThreadTable.get(thread) != null;
    }

    /**
     * Is the gate closed
     */
    public synchronized boolean isClosed() {
        return mGateClosed;
    }

    /**
     * For debugging purpose only.
     * Returns a list of the StackTraces of all Threads which are currently in the gate.
     * If there are no Threads in the gate, returns null instead.
     */
    public synchronized TreeSet<String> peek() {
        if (this.mThreadTable.isEmpty()) {
            return null;
        }

        return peek(mThreadTable);
    }

    private static TreeSet<String> peek(Hashtable<Thread, Vector<String>> pThreadRegister) {
        TreeSet<String> lThreadTraces = new TreeSet();
        for (Thread lThread : pThreadRegister.keySet()) {
            StringBuilder lStringBuilder = new StringBuilder();
            lStringBuilder.append(lThread.getName());
            lStringBuilder.append(" (");
            lStringBuilder.append(lThread.hashCode());
            lStringBuilder.append(") entered gate as follows:\r\n");

            Vector<String> lTraceEntries = pThreadRegister.get(lThread);
            for (String lTraceEntry : lTraceEntries) {
                lStringBuilder.append(lTraceEntry);
            }
            try {
                lStringBuilder.append("\r\n");
                lStringBuilder.append(lThread.getName());
                lStringBuilder.append(" (");
                lStringBuilder.append(lThread.getState());
                lStringBuilder.append(") current execution point:\r\n");
                lStringBuilder.append(Util.getStackTrace(lThread.getStackTrace()));
            } catch (java.lang.Throwable ex) {
                lStringBuilder.append("\r\nCurrent execution point not available");
            }

            lThreadTraces.add(lStringBuilder.toString());
        }

        return lThreadTraces;
    }

    public static class GateNotEmptyException extends Exception {

        private final TreeSet<String> mThreadsInGate;

        public GateNotEmptyException(Hashtable<Thread, Vector<String>> pThreadTable) {
            super();
            this.mThreadsInGate = Gatekeeper.peek(pThreadTable);
        }

        @Override
        public String getMessage() {
            StringBuilder lBuilder = new StringBuilder();
            lBuilder.append("Gatekeeper-Exception: Gate not empty, ");
            lBuilder.append(this.mThreadsInGate.size());
            lBuilder.append(" threads are still in the gate\r\n");
            lBuilder.append("Stack traces of threads in gate follow:\r\n");
            int lC = 1;
            for (String lT : this.mThreadsInGate) {
                lBuilder.append("\r\n");
                lBuilder.append("--- Thread in gate #").append(lC++).append(": ---\r\n");
                lBuilder.append(lT).append("\r\n");
            }
            lBuilder.append("----- End of Gatekeeper-Exception stack traces -----");

            return lBuilder.toString();
        }
    }

    /**
     * Implementation of <code>AutoCloseable.close()</code>.
     * Calls this.exit()
     */
    @Override
    public void close() {
        this.exit();
    }

}
