package com.mitevik.lib.debug;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.Location;
import com.sun.jdi.LongValue;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.IllegalConnectorArgumentsException;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequestManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SystemDebugger allows debugging JVMs. It can be started with two
 * different kind of processes. When used to debug the memory behaviour of
 * another JVM, it connects to this VM and sets a JDI breakpoint to a function
 * that reports periodically the free/total memory value.
 *
 * The other option to start the SystemDebugger is to monitor the configured
 * files for configuration of DebugHooks (i.e. custom classes) in order to
 * initialize and dispose them.
 */
public class SystemDebugger extends Thread {

    /** Sleep time interval. */
    private long mInterval;
    /** path to .ini file */
    private File mIniFile;
    /** Logger. */
    private Logger mLogger;
    /** currently active classes */
    private TreeSet<String> mClassNames = new TreeSet<String>();
    /**
     * Keyed by the same class names as mClassNames and holds the live hook for each.
     */
    private Hashtable<String, DebugHook> mClasses = new Hashtable<String, DebugHook>();

    /**
     * Constructor.
     *
     * @param pInterval Time interval to sleep between two checks
     * @param pIniFile the .ini file
     * @param logger Logger to use
     */
    public SystemDebugger(long pInterval, File pIniFile, Logger logger) {
        mInterval = pInterval;
        mIniFile = pIniFile;

        // Checked only here; if the file later vanishes, run() treats that as a read error.
        if (!mIniFile.exists()) {
            throw new IllegalArgumentException("SystemDebugger ini file does not exist");
        } else if (!mIniFile.isFile()) {
            throw new IllegalArgumentException("SystemDebugger ini file is not a file");
        }

        mLogger = logger;
        mLogger.fine("SystemDebugger initialized");
    }

    /**
     * Constructor (argument as string)
     */
    public SystemDebugger(long pInterval, String pIniFile, Logger logger) {
        this(pInterval, new File(pIniFile), logger);
    }

    /**
     * This method uses the SystemDebugger in the way of housekeeping those
     * classes.
     */
    @Override
    public void run() {
        TreeSet<String> lSet = new TreeSet<String>();
        while (true) {
            // lSet collects every non-blank line of this pass and decides which active hooks
            // survive.
            lSet.clear();
            try {
                FileReader fr = new FileReader(mIniFile);
                BufferedReader br = new BufferedReader(fr);
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) {
                        continue;
                    }
                    lSet.add(line);
                    if (!mClassNames.contains(line)) {
                        // initialize new debug hook
                        try {
                            // Each line must name a class with a public no-argument constructor
                            // that implements DebugHook; a failing line is only logged and retried
                            // on the next pass.
                            DebugHook lNew = (DebugHook) Class.forName(line)
                                .newInstance();
                            lNew.initialize(mLogger);
                            // Registered only after initialize returns, so a hook whose initialize
                            // throws is never disposed.
                            mClassNames.add(line);
                            mClasses.put(line, lNew);
                            mLogger.fine("SystemDebugHook " + line
                                + " added");
                        } catch (Exception e) {
                            mLogger.fine(
                                "Error trying to init SystemDebugHook "
                                    + line + ": " + e);
                        }
                    }
                }
                br.close();
                fr.close();
            } catch (IOException e) {
                mLogger.log(Level.INFO,
                    "Error trying to read SystemDebugger file: " + e);
            }

            // terminate classes that were removed from the file
            if (!lSet.containsAll(mClassNames)) {
                Iterator<String> iter = mClassNames.iterator();
                while (iter.hasNext()) {
                    String lClass = iter.next();
                    if (!lSet.contains(lClass)) {
                        try {
                            DebugHook lHook = mClasses.remove(lClass);
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException on the TreeSet being walked.
                            iter.remove();
                            lHook.dispose(mLogger);
                            mLogger.fine("SystemDebugHook " + lClass
                                + " removed");
                        } catch (Exception e) {
                            mLogger.fine(
                                "Error trying to dispose SystemDebugHook "
                                    + lClass + ": " + e);
                        }
                    }
                }
            }

            // sleep
            try {
                // mInterval is in milliseconds; an interrupt ends the housekeeping loop without
                // disposing active hooks.
                Thread.sleep(mInterval);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Main method to initiate debugging.
     *
     * @param args Program arguments
     */
    public static void main(String[] args) {
        if (args.length > 0 && "memory".equals(args[0])) {
            debugMemory(args);
        } else {
            System.out.println(
                "Call with one of the following options as the first argument,");
            System.out.println("to initiate a specific kind of debugging:");
            System.out.println();
            System.out.println("memory");
        }
    }

    /**
     * Invoked if the first argument indicated that the SystemDebugger should
     * debug the memory usage of a JVM.
     *
     * @param args Arguments from cmdline
     */
    private static void debugMemory(String[] args) {
        File logFile;
        String connectorName;
        long threshold, stepThreshold;
        try {
            // Arguments after "memory" are logfile, socket|shmem, maxmem, stepmem; a missing one
            // throws ArrayIndexOutOfBoundsException and prints the usage text.
            logFile = new File(args[1]);
            if (logFile.exists() && !logFile.isFile()) {
                throw new Exception("Given logfile is not a file");
            }
            if ("shmem".equals(args[2])) {
                connectorName = "com.sun.jdi.SharedMemoryAttach";
            } else if ("socket".equals(args[2])) {
                connectorName = "com.sun.jdi.SocketAttach";
            } else {
                throw new Exception("Specify either 'socket' or 'shmem'");
            }
            // Megabytes to bytes: 512 gives 536870912.
            threshold = Long.parseLong(args[3]) * 1024 * 1024;
            stepThreshold = Long.parseLong(args[4]) * 1024 * 1024;
        } catch (Exception e) {
            System.out.println("Parameters:");
            System.out.println("memory logfile socket|shmem maxmem stepmem");
            System.out.println("('maxmem' and 'stepmem' given in megabytes)");
            if (e.getMessage() != null) {
                System.out.println("(" + e.getMessage() + ")");
            }
            return;
        }

        // now attach to the virtual machine and define the breakpoint request
        VirtualMachine vm;
        BreakpointRequest bpr;
        EventRequestManager erm;
        try {
            vm = attachToVirtualMachine(connectorName);
            erm = vm.eventRequestManager();
            // The breakpoint sits in MemoryDebugger.run(), so that thread must be loaded and
            // running in the target VM.
            bpr = erm.createBreakpointRequest(
                MemoryDebugger.getBreakpointLocation(vm));
        } catch (Exception e) {
            System.out.println("Exception during connection to VM: ");
            e.printStackTrace();
            System.out.println("Not connected!");
            return;
        }

        // the debugging loop starts now
        while (true) { // runs until interrupted
            try {
                Thread.sleep(60000); // once per minute
            } catch (InterruptedException e) {
                erm.deleteEventRequest(bpr);
                vm.dispose();
                System.out.println("Disconnected");
                return;
            }
            // Enabled for just one capture per cycle, so the target is halted at most about once a
            // minute.
            bpr.enable();

            // wait to receive the breakpoint event from the removed EventSet
            EventSet eventSet = null;
            try {
                // Blocks until the target's MemoryDebugger passes the breakpoint, which happens
                // once per minute of its own loop.
                eventSet = vm.eventQueue().remove();
            } catch (InterruptedException e) {
                // nothing to be done here
            }

            // if the breakpoint was hit, get some variables from the stack
            Event event = eventSet.eventIterator().next();
            if (!(event instanceof BreakpointEvent)) {
                // the target VM died or disconnected
                System.out.println("Disconnected");
                return;
            }
            ThreadReference threadRef = ((BreakpointEvent) event).thread();
            // Stays 0 if the variable can't be read, which never triggers a dump for a
            // non-negative threshold.
            long totalMem = 0;
            try {
                StackFrame stackFrame = threadRef.frame(0);
                LongValue totalMemValue = (LongValue) stackFrame.getValue(
                        stackFrame.visibleVariableByName(
                            MemoryDebugger.getVariableName()));
                totalMem = totalMemValue.value();
            } catch (IncompatibleThreadStateException
                    | AbsentInformationException e) {
            }
            System.out.println("Memory: " + totalMem + " (threshold: " +
                threshold + ")");

            // the breakpoint should remain active only whilst the memory stack
            // is being inspected
            bpr.disable();

            // with huge memory usage, dump thread stacks
            if (totalMem > threshold) {
                // The target is still suspended by the breakpoint event here; eventSet.resume()
                // after this block releases it.
                dumpThreadStacks(vm, logFile);

                // Raises the trigger so the next dump needs another stepmem of growth: maxmem 512
                // and stepmem 128 dump above 512 MB, then above 640 MB.
                threshold += stepThreshold;
            }

            // resume all threads (it was suspended when the breakpoint was
            // hit)
            eventSet.resume();
        }
    }

    /**
     * Attaches to the VM via JDI.
     *
     * @param connectorName type of connector to attach
     * @return the attached VirtualMachine
     * @throws IOException if an attach error occured
     * @throws IllegalConnectorArgumentsException if the arguments of the attach
     * connector were set up wrong
     */
    private static VirtualMachine attachToVirtualMachine(String connectorName)
            throws IOException, IllegalConnectorArgumentsException {
        List<AttachingConnector> connectors = Bootstrap.virtualMachineManager()
            .attachingConnectors();
        Iterator<AttachingConnector> iter = connectors.iterator();
        AttachingConnector connector = null;
        while (iter.hasNext()) { // choose the attaching type
            AttachingConnector candidate = iter.next();
            if (candidate.name().equals(connectorName)) {
                connector = candidate;
                break;
            }
        }
        if (connector == null) {
            throw new IOException("Connector " + connectorName + " not available");
        }
        Map<String, Connector.Argument> arguments = connector
            .defaultArguments();
        // The target must listen on the shared-memory name javadebug, or on localhost port 8000
        // for sockets.
        if ("com.sun.jdi.SharedMemoryAttach".equals(connectorName)) {
            arguments.get("name").setValue("javadebug");
        } else {
            arguments.get("hostname").setValue("localhost");
            arguments.get("port").setValue("8000");
        }
        VirtualMachine vm = connector.attach(arguments);
        System.out.println("Connected to VM");
        return vm;
    }

    /**
     * Appends the stack traces of all threads to the log file, called on a
     * memory event.
     *
     * @param vm VirtualMachine to create log from
     * @param logFile file the stack traces are appended to
     */
    private static void dumpThreadStacks(VirtualMachine vm, File logFile) {
        // initialize log output
        PrintWriter pw;
        try {
            // append to existing log file
            pw = new PrintWriter(new FileOutputStream(logFile, true));
        } catch (FileNotFoundException e1) {
            System.out.println(
                "Could not open log-file, no thread stack dump written...");
            return;
        }
        pw.println(
            "#########################################################");
        pw.println(new Date().toString());
        pw.println();

        // JDI counts suspensions: this adds to the breakpoint's suspension, and vm.resume() below
        // undoes only this call.
        vm.suspend(); // suspend all threads
        System.out.println("VM suspended");
        pw.println("VM suspended");
        List<ThreadReference> rtList = vm.allThreads();
        pw.println(rtList.size() + " threads");
        // println after "\r\n" leaves an extra blank line below the separator.
        pw.println("---------------------------------------\r\n");
        Iterator<ThreadReference> tIter = rtList.iterator();
        while (tIter.hasNext()) { // list all relevant system-infos about each
                                  // thread
            ThreadReference trRef = tIter.next();
            pw.println(trRef.name() + ":");
            // Statuses not listed here print no status line.
            switch (trRef.status()) {
                case ThreadReference.THREAD_STATUS_MONITOR:
                    pw.println("Status: Wait for Monitor (Sync)");
                    break;
                case ThreadReference.THREAD_STATUS_NOT_STARTED:
                    pw.println("Status: Not Started");
                    break;
                case ThreadReference.THREAD_STATUS_RUNNING:
                    pw.println("Status: Running");
                    break;
                case ThreadReference.THREAD_STATUS_SLEEPING:
                    pw.println("Status: Sleeping");
                    break;
                case ThreadReference.THREAD_STATUS_UNKNOWN:
                    pw.println("Status: Unknown");
                    break;
                case ThreadReference.THREAD_STATUS_WAIT:
                    pw.println("Status: Wait for Monitor (Wait)");
                    break;
                case ThreadReference.THREAD_STATUS_ZOMBIE:
                    pw.println("Status: Zombie");
                    break;
            }
            pw.println("Stack Trace:");
            try {
                // frames() needs the thread suspended; otherwise it throws and the trace is marked
                // not available.
                List<StackFrame> sfList = trRef.frames();
                Iterator<StackFrame> sfIter = sfList.iterator();
                while (sfIter.hasNext()) {
                    StackFrame sf = sfIter.next();
                    Location loc = sf.location();
                    pw.println(
                        loc.method() + ":" + loc.lineNumber());
                }
            } catch (IncompatibleThreadStateException e) {
                pw.println("<not available>");
            }
            pw.println("---------------------------------------\r\n");
        }
        vm.resume(); // resume
        System.out.println("VM resumed");
        pw.println("VM resumed");
        pw.close();
    }
}
