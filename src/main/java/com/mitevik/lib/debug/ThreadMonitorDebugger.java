package com.mitevik.lib.debug;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.IllegalConnectorArgumentsException;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.request.MethodEntryRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The ThreadMonitorDebugger provides an easy way to debug the behaviour of the
 * JVM. It can be configured to print diagnostics info for a certain instance
 * and the threads currently changing its state.
 *
 * Note: To be able to remotely attach to the JVM, pass in the following
 * to the VM on startup:
 * <code>
 * -Xdebug -Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=8000
 * </code>
 *
 * This implementation uses <code>com.sun.jdi.SocketAttach</code> on the local
 * host, port 8000. Attaching via sockets or shared memory can be
 * configured using the <code>SystemDebugger</code>.
 */
public class ThreadMonitorDebugger extends Thread {

    /**
     * Main method.
     *
     * @param args Program arguments
     */
    public static void main(String[] args) {
        try {
            debug();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Monitors the JVM.
     */
    private static void debug() {
        VirtualMachine vm;
        // true until the first instance has been picked up
        boolean gotInstance = true;
        try {
            vm = attachToVirtualMachine();
            if (!vm.canGetOwnedMonitorInfo() || !vm.canGetMonitorInfo()) {
                System.out.println("Unable to get monitor info, exiting!");
                return;
            }
            // addInstanceFilter below fails without this capability.
            if (!vm.canUseInstanceFilters()) {
                System.out.println("Can't use instance filters, exiting!");
                return;
            }
            MethodEntryRequest methentreq = vm.eventRequestManager()
                .createMethodEntryRequest();
            // This first request stays enabled, so method entries from every instance of this
            // class keep being reported.
            methentreq.addClassFilter(
                "com.mitevik.lui.hosted.model.it030.ListContainer");
            methentreq.enable();
        } catch (Exception e) {
            System.out.println("Exception during connection to VM: ");
            e.printStackTrace();
            System.out.println("Not connected!");
            return;
        }
        try {
            while (true) {
                EventSet eventSet;
                try {
                    // Blocks until the target reports an event.
                    eventSet = vm.eventQueue().remove();
                } catch (InterruptedException e) {
                    System.out.println("Interrupted");
                    break;
                }
                EventIterator ei = eventSet.eventIterator();
                while (ei.hasNext()) {
                    Object evt = ei.next();
                    if (evt instanceof MethodEntryEvent) {
                        // Static and native methods have no this object, so their entries are
                        // skipped and cannot supply the tracked instance.
                        ObjectReference oRef = ((MethodEntryEvent) evt)
                            .thread().frame(0).thisObject();
                        if (oRef == null) {
                            continue;
                        }

                        // Only the first non-null instance gets a second request, limited to
                        // methods of com.mitevik classes invoked on that object.
                        if (gotInstance) {
                            gotInstance = false;
                            MethodEntryRequest methentreq = vm
                                .eventRequestManager()
                                .createMethodEntryRequest();
                            methentreq.addClassFilter("com.mitevik.*");
                            methentreq.addInstanceFilter(oRef);
                            methentreq.enable();
                            System.out.println("added " + oRef);
                        }

                        String me = ((MethodEntryEvent) evt)
                            .location().declaringType().name() + "."
                                + ((MethodEntryEvent) evt)
                                    .method().name();

                        System.out.println("method entry: " + me);
                        // entryCount is how many times the owning thread has entered this object's
                        // monitor.
                        System.out.println(oRef.entryCount());
                    }
                }
                // Method entry requests suspend all threads by default, so the target stays halted
                // until this resume.
                eventSet.resume();
            }
        } catch (IncompatibleThreadStateException e) {
            // A thread-state failure ends the whole monitoring loop, not only the current event.
            e.printStackTrace();
        }
    }

    /**
     * Attaches to the VM via JDI.
     *
     * @return the attached VirtualMachine
     * @throws IOException if an attach error occured
     * @throws IllegalConnectorArgumentsException if the arguments of the attach
     * connector were set up wrong
     */
    private static VirtualMachine attachToVirtualMachine() throws IOException,
            IllegalConnectorArgumentsException {
        List<AttachingConnector> connectors = Bootstrap.virtualMachineManager()
            .attachingConnectors();
        AttachingConnector connector = null;
        for (AttachingConnector ac : connectors) {
            connector = ac; // choose the attaching type
            // The target must listen for sockets on localhost port 8000, as in the class comment.
            if ("com.sun.jdi.SocketAttach".equals(connector.name())) {
                break;
            }
        }
        Map<String, Connector.Argument> connarg = connector
            .defaultArguments();
        connarg.get("hostname").setValue("localhost");
        connarg.get("port").setValue("8000");

        VirtualMachine vm = connector.attach(connarg);
        System.out.println("Connected to VM");
        return vm;
    }

}
