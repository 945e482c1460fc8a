package com.mitevik.lib.logging;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The interface of the RMI object that returns a thread dump on demand, protected by a remote admin password.
 */
public interface ThreadDumper extends Remote {
    /**
     * Returns a thread dump as a string, or <code>null</code> if the remote admin password is not valid.
     */
    public String getThreadDump(String pRemoteAdminPassword) throws RemoteException;
}
