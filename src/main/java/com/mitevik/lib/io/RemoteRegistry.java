package com.mitevik.lib.io;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * Interface for Registries of some domain specific keys, for objects related to the key. See {@link Registry} for more information
 * on domains and keys.<br/><br/>
 *
 * The order in which objects are put into a Registry are not necessarily fixed, but may be so depending on
 * the specific Registry implementation.<br/><br/>
 *
 * It is also not specified how <code>null</code> objects are handled.
 */
public interface RemoteRegistry extends Remote
{
    /**
     * Adds an object under <code>name</code> to a key in the domain, so it can be retrieved by {@link #get(String, String, String)}.<br/>
     *
     * Refer to the documentation of the implementations of this method for further details.
     *
     * @param domain of the Registry for <code>key</code> to add a value to.
     * @param key under which <code>object</code> is henceforth accessible by {@link #get(String, String, String)}
     * @param name of the object for which this object should be put into the key.
     * @param object to be added.
     * @throws java.rmi.RemoteException If the Remote Registry throws the exception.
     */
    public void put(String domain, String key, String name, Serializable object) throws RemoteException, ZXObjectStoreException, ZXRemoteException;


    /**
     * Retrieves a {@link Serializable} named <code>name</code> previously put into the domain
     * for <code>key</code> using {@link #put(String, String, String, java.io.Serializable)}.
     *
     * @param domain of the Registry from which the object should be retrieved.
     * @param key of the specified <code>domain</code> for which the object <code>name</code> is associated to.
     * @param name of the object to retrieve from the registry.
     * @return the object, or <code>null</code> if no such object exists.
     *
     * @throws ClassCastException if the requested type <code>T</code> was not the type of the object put into the Registry.
     * @throws java.rmi.RemoteException If the Remote Registry throws the exception.
     */
    public <T extends Serializable> T get(String domain, String key, String name) throws RemoteException,ZXObjectStoreException,ZXRemoteException;

    /**
     * Retrieves an object named <code>name</code> added to a domain of a key with {@link #put(String, String, String, java.io.Serializable)}.
     *
     * @param domain of the Registry from which the object should be retrieved.
     * @param key is the key in <code>domain</code> for which the object <code>name</code> is associated to.
     * @param name of the object to retrieve from the registry.
     * @param defaultValue returned if no such object exists.
     * @return the object associated with <code>domain</code>, <code>key</code> and <code>name</code>,
     * or <code>defaultValue</code> if no such object exists.
     * @see #get(String, String, String)
     */
    public <T extends Serializable> T get(String domain, String key, String name, T defaultValue) throws RemoteException,ZXObjectStoreException,ZXRemoteException;

    /**
     * Get the subkeys of <code>key</code> in the domain.
     *
     * @param domain of the registry for which subkeys is requested.
     * @param key of the domain for which subkeys is requested of.
     * @return a vector with the subkeys.
     */
    public Vector<String> getSubkeys(String domain, String key) throws RemoteException,ZXObjectStoreException;


    /**
     * Get the names of the {@link Serializable} objects that exist in the domain for the given key. Each of them
     * can be passed to {@link #get(String, String, String)}.<br/><br/>
     *
     * The order in which elements occur in the returned vector is depending on the Registry implementation.
     *
     * @param domain of the Registry for which the names should be returned.
     * @param key of the domain for which the names should be returned.
     * @return the names of the objects in the domain for the specified key.
     * @throws java.rmi.RemoteException If the remote registry throws the exception.
     */
    public Vector<String> getEntryNames(String domain, String key) throws RemoteException,ZXObjectStoreException;

    /**
     * Removes the object <code>name</code> from <code>key</code> in the domain <code>domain</code>.
     *
     * @param domain of the Registry from which the object should be removed.
     * @param key is the key in <code>domain</code> for which the object <code>name</code> is associated to.
     * @param name of the object to remove from the registry.
     * @throws java.rmi.RemoteException If the Registry throws the exception.
     */
    public void delete(String domain, String key, String name) throws RemoteException, ZXObjectStoreException, ZXRemoteException;


    /**
     * Removes a key and all <code>Serializable</code>s under this key from the domain.
     *
     * @param domain of the Registry for which <code>key</code> should be removed from the registry.
     * @param key to be removed.
     * @throws RemoteException If the Registry throws the exception.
     * @throws ZXRemoteException if the key can not be removed
     */
    public void delete(String domain, String key) throws RemoteException, ZXObjectStoreException, ZXRemoteException;

    /**
     * Removes an entire domain if it exists
     * @param domain of the Registry that should be removed.
     */
    void deleteDomain(String domain) throws RemoteException, ZXObjectStoreException, ZXRemoteException;

    /**
     * Checks if this Registry has the domain <code>domain</code>,
     * which has an object in key <code>key</code> named <code>name</code>.
     *
     * @param domain of the Registry for which the object should be searched for.
     * @param key of the specified <code>domain</code> for which the object <code>name</code> is searched for.
     * @param name of the object that is searched for in the registry.
     * @return <code>true</code> if an object <code>name</code> exists in the Registry for the <code>key</code> and <code>domain</code>.
     * @throws java.rmi.RemoteException If the Registry throws the exception.
     */
    boolean contains(String domain, String key, String name) throws RemoteException;
    
    /**
     * Checks if this Registry contains the specified domain and key.
     * 
     * @param domain of the Registry for which the key should be searched for.
     * @param key of the specified <code>domain</code> that is searched for.
     * @return true if <code>key</code> is contained in the Registry and false otherwise.
     */
    boolean contains(String domain, String key) throws RemoteException, ZXObjectStoreException;
    
    /**
     * Renames a key, moving it into another domain.
     *
     * @throws java.rmi.RemoteException If the Remote Registry throws the exception.
     */
    void renameKey(String name, String from, String to, String domain) throws RemoteException,ZXObjectStoreException,ZXDuplicateKeyException,ZXRemoteException;

    /**
     * Changes the key from "from" to "to" within the domain.
     *
     * @param domain of the Registry in which the key is renamed.
     * @param from the current key.
     * @param to the new key.
     * @throws RemoteException if the remote worker throws the exception.
     * @throws ZXObjectStoreException
     * @throws ZXDuplicateKeyException
     * @throws ZXRemoteException
     */
    public void renameKey(String domain, String from, String to) throws RemoteException, ZXObjectStoreException, ZXDuplicateKeyException, ZXRemoteException;
}
