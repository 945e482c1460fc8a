package com.mitevik.lib.logging;

import com.mitevik.lib.io.RMINamedClientSocketFactory;
import com.mitevik.lib.io.RMINamedServerSocketFactory;
import com.mitevik.lib.io.SSLFactoryProvider;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.util.Util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.MalformedURLException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.TreeSet;

/**
 * RMI based remote thread dump server that is started once, and never stopped, for logging purposes.
 * Access is protected by a remote admin password, and the connection can optionally use SSL/TLS.
 */
public class ThreadDumpServer extends UnicastRemoteObject implements ThreadDumper {
    /**
     * The set of admin passwords, or <code>null</code> if no corresponding server instance is running.
     */
    private static TreeSet<String> sAdminPasswords;

    /**
     * The name to export the RMI object with.
     */
    private static final String RMI_EXPORT_NAME = "RMIThreadDumper";

    /**
     * Initializes the server by specifying an RMI port and an SSL configuration.
     * If the method is called several times, only the admin password is used in the later calls.
     */
    public static synchronized void init(String pRemoteAdminPassword, int pRmiPort, SSLFactoryProvider pSslFactoryProvider) throws RemoteException {
        // Only the first call exports the server. Later calls ignore port and SSL and just add
        // another accepted password.
        if (sAdminPasswords == null) {
            sAdminPasswords = new TreeSet<String>();
            // sAdminPasswords is set before the export, so if the export throws, later calls do
            // not retry it.
            try {
                // The instance is bound in the registry, which keeps it reachable without a static
                // reference.
                new ThreadDumpServer(pRmiPort, pSslFactoryProvider);
            }
            catch (AlreadyBoundException exception) {
                throw new Error("Should not happen because we should get here only once", exception);
            }
        }
        sAdminPasswords.add(pRemoteAdminPassword);
    }

    /**
     * Private constructor exporting the object and binding it in a local RMI registry.
     */
    private ThreadDumpServer(int pRmiPort, SSLFactoryProvider pSslFactoryProvider) throws RemoteException, AlreadyBoundException {
        // A non-null provider switches both socket factories to SSL, and both are named with the
        // export name.
        super(pRmiPort, new RMINamedClientSocketFactory(RMI_EXPORT_NAME, pSslFactoryProvider != null), new RMINamedServerSocketFactory(RMI_EXPORT_NAME, pSslFactoryProvider != null));
        NetUtil.createLocalRMIRegistryWithNamedSockets(pRmiPort, pSslFactoryProvider).bind(RMI_EXPORT_NAME, this);
    }

    /**
     * Returns the thread dump, or <code>null</code> if the password is not valid.
     *
     * @param pRemoteAdminPassword The password for accessing the remote object.
     */
    @Override
    public String getThreadDump(String pRemoteAdminPassword) throws RemoteException {
        String threadDump = null;

        // Only allow for a call if the password is correct
        if (sAdminPasswords != null && sAdminPasswords.contains(pRemoteAdminPassword)) {
            ThreadMXBean lThreadMXBean = ManagementFactory.getThreadMXBean();
            long lDeadlockedThreadIds[] = lThreadMXBean.findDeadlockedThreads();
            // findDeadlockedThreads returns null when no thread is deadlocked, so ThreadState then
            // receives null.
            ThreadInfo lDeadlockedThreads[] = (lDeadlockedThreadIds == null) ? null : lThreadMXBean.getThreadInfo(lDeadlockedThreadIds);
            ThreadState lState = new ThreadState("V11.0-19 localhost (via RMI)", new Date().toString(), lDeadlockedThreads);
            threadDump = lState.toString();
        }
        return threadDump;
    }

    /**
     * A main() method that allows for obtaining a thread dump from a running server.
     * @param pArgs An array with the two or four arguments remoteAdminPassword and rmiPort [ sslHostname sslIniFilename ].
     */
    public static void main(String pArgs[]) {
        Exception lException = null;
        try {
            // With two arguments the client connects to localhost without SSL.
            if (pArgs.length == 2 || pArgs.length == 4) {
                SSLFactoryProvider lSslFactoryProvider = null;
                String lRemoteAdminPassword = pArgs[0];
                String lRmiPort = pArgs[1];
                String lSslHostName = "localhost";
                if (pArgs.length == 4) {
                    lSslHostName = pArgs[2];
                    lSslFactoryProvider = SSLFactoryProvider.createSSLFactoryProvider(pArgs[3], lSslHostName);
                }
                // Call the remote server, and output the result
                System.out.println();
                // The lookup URL has the form "//host:port".
                String lThreadDump = ((ThreadDumper)NetUtil.lookupRMIObjectWithNamedSockets("//" + lSslHostName + ":" + lRmiPort, RMI_EXPORT_NAME, lSslFactoryProvider)).
                                                        getThreadDump(lRemoteAdminPassword);
                // null means the server rejected the password.
                if (lThreadDump != null)
                    System.out.println(lThreadDump);
                else
                    System.out.println("Invalid remote admin password");
            }
            else {
                System.out.println("Required parameters:");
                System.out.println("remoteAdminPassword rmiPort [ sslHostname sslIniFilename ]");
            }
        }
        catch (SSLFactoryProvider.SSLFactoryException exception) {
            lException = exception;
        }
        catch (MalformedURLException exception) {
            lException = exception;
        }
        catch (NotBoundException exception) {
            lException = exception;
        }
        catch (RemoteException exception) {
            lException = exception;
        }
        // The caught checked failures are printed to stdout, not rethrown. Other exceptions still
        // propagate out of main.
        if (lException != null)
            System.out.println(Util.getStackTrace(lException));
    }
}
