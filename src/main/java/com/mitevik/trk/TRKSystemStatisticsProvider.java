/*
 * Declares the remote interface, bound under EXPORT_NAME, that fetches tracker statistics and
 * resets them in one call.
 */
package com.mitevik.trk;

import com.mitevik.lib.io.ZXObjectStoreException;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface TRKSystemStatisticsProvider extends Remote {
    public final static String EXPORT_NAME = "TRKSystemStatisticsProvider";

    public ZTRKSystemStatistics getAndResetSystemStatistics() throws RemoteException, ZXObjectStoreException;
}
