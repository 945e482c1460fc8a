package com.mitevik.lib.acme;

import com.mitevik.lib.io.ZXObjectStoreException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface through which ACME clients are registered.
 */
public interface AcmeMaster extends Remote {

    /**
     * Register the client represented by {@code clientGroup} and {@code clientId}
     *
     * @param clientGroup
     * 		the group to which the client belongs
     * @param clientId
     * 		the unique ID of the client within the group
     *
     * @throws RemoteException
     * 		on error
     * @throws ZXObjectStoreException
     * 		error accessing the backing store
     */
    void registerClient(AcmeClientGroup clientGroup, String clientId) throws RemoteException, ZXObjectStoreException;

}
