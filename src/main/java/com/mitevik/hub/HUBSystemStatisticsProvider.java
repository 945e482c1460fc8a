package com.mitevik.hub;

import com.mitevik.lib.io.ZXObjectStoreException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI interface to HUBSystemStatisticsProviderImpl
 * 
 *
 */
public interface HUBSystemStatisticsProvider extends Remote {

	/**
	 * Name under which the implementation is bound in the RMI registry. The same name is given to
	 * its named socket factories.
	 */
	public static final String EXPORT_NAME = "HUBSystemStatisticsProvider";

	/**
	 * Get system statistics (disk space) together with the request statistics of the
	 * current request period. Period request statistics are then reset.
	 * 
	 * @return HUB system statistics including the statistics of the current request period.
	 */
	public ZHUBSystemStatistics getAndResetSystemStatistics() throws RemoteException, ZXObjectStoreException;
	
}
