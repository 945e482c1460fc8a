package com.mitevik.lib.debug;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassType;
import com.sun.jdi.Location;
import com.sun.jdi.VirtualMachine;

import java.util.logging.Logger;

/**
 * The MemoryDebugger debugs the memory usage of the JVM. It can be configured
 * as a DebugHook in a SystemDebugger, but is also executed standalone by the
 * SystemDebugger to initiate memory debugging. Logs the free memory every 60
 * seconds. Writes thread stacks in a logfile if the memory usage exceeds the
 * configured threshold.
 * Note: To be able to remotely attach to the JVM, pass in the following
 * to the VM on startup:
 * <code>
 * -Xdebug -Xrunjdwp:transport=dt_shmem,server=y,suspend=n
 * </code>
 */
public class MemoryDebugger extends Thread implements DebugHook {

    private boolean mStop;

    @Override
    public void initialize(Logger logger) {
        // A Thread can be started only once, so each instance supports a single initialize call;
        // SystemDebugger creates a fresh instance for each hook it adds.
        start();
    }

    @Override
    public synchronized void dispose(Logger logger) {
        // run() releases this monitor while waiting, so the caller can enter here, and notifyAll
        // ends the current wait at once so run() sees mStop.
        mStop = true;
        this.notifyAll();
    }

    @Override
    public synchronized void run() {
        Runtime lRun = Runtime.getRuntime();
        while (true) {
            try {
                this.wait(60000); // wakes up once a minute or on dispose
            } catch (InterruptedException e) {
                return;
            }
            if (mStop) {
                return;
            }
            // SystemDebugger reads this local by name at a breakpoint, so its name must stay equal
            // to getVariableName() and its type must stay long.
            long totalMemory = lRun.totalMemory();
            System.out.println("Total memory: " + totalMemory);
            System.out.println("Of this free: " + lRun.freeMemory());
        }
    }

    /**
     * Returns the <code>String</code> of the name of the local
     * variable whose content represents the current total memory.
     * This lets the SystemDebugger know what to get from the thread's
     * stack frame.
     *
     * @return The name of the local variable to inspect
     */
    public static String getVariableName() {
        // Must equal the name of the local in run(); reading it by name also needs local variable
        // debug info in the class file.
        return "totalMemory";
    }

    /**
     * Returns the <code>Location</code> in <code>run()</code>
     * where the above local variable is available.
     * This is to let the SystemDebugger know where a breakpoint for
     * memory debugging can be placed.
     *
     * @param vm The <code>VirtualMachine</code> to look for the class
     * @return The <code>Location</code> for a breakpoint
     * @throws AbsentInformationException if no breakpoint location could
     *         be found
     */
    public static Location getBreakpointLocation(VirtualMachine vm)
            throws AbsentInformationException {
        // The class must already be loaded in the target VM and the line must hold code in run();
        // otherwise a get(0) call throws.
        try {
            return ((ClassType) vm.classesByName(
                        MemoryDebugger.class.getName()).get(0))
                .methodsByName("run").get(0).locationsOfLine(57).get(0);
        } finally {
        }
    }


}
