package com.mitevik.lib.acme;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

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

    /**
     * Creates an account at Let's Encrypt for {@code email} and keeps its key pair and location.
     */
    AcmeHandler registerLetsEncrypt(String email) throws RemoteException, InternalServerException;

    /**
     * Revokes and deletes all certificates of all clients and removes the account.
     */
    void unregisterLetsEncrypt(AcmeHandler acmeHandler) throws RemoteException, InternalServerException;

    Iterator<ZCertificateInfo> getCertificates(AcmeClientGroup group) throws RemoteException;

    ZCertificateInfo getCertificate(AcmeClientGroup group, String alias) throws RemoteException;

    /**
     * Adds a certificate for the given host names to {@code group} and sends the list to its client.
     */
    void createCertificate(
            AcmeClientGroup group,
            String mainHostName, List<String> additionalHostNames,
            String organization, String organizationalUnit,
            String locality, String state, String country)
            throws RemoteException, ZXObjectStoreException, ZXRemoteException;

    void revokeCertificate(String alias) throws RemoteException, InternalServerException;

    void retryCertificate(String alias) throws RemoteException, InternalServerException;

    /**
     * @return true when all expected clients have registered and are reachable
     */
    boolean isReady() throws RemoteException;

    HashMap<String, AcmeClient.ZCertificateStateInfo> getCertificateStates(AcmeClientGroup group) throws RemoteException, ZXRemoteException;

}
