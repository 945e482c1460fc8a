package com.mitevik.lib.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * Key/value storage of Serializable objects.
 */
public interface ObjectStore {
    /**
     * Puts an object into the store. If an object with the given key already exists, it will be replaced.
     */
    void put(String aKey, Serializable aObject) throws ZXObjectStoreException;

    /**
     * Retrieves an object from the store. Returns null when the key does not exist.
     * Throws an exception when the object is corrupted.
     */
    Serializable get(String aKey) throws ZXObjectStoreException;

    /**
     * Opens an InputStream for a stored object.
     * @param aKey The key of the object
     * @return The InputStream
     */
    InputStream getInputStream(String aKey) throws ZXObjectStoreException;
    
    /**
     * Opens an OutputStream pointing to a stored object. If the object already exists, is may be overwritten
     * or appended to (aAppend=true).
     * @param aKey The object key
     * @param aAppend Whether to overwrite or append an existing object
     * @return The OutputStream
     */
    OutputStream getOutputStream(String aKey, boolean aAppend) throws ZXObjectStoreException;

    /**
     * Enumerates over the keys of an object store and returns a prefix filtered list.
     * @param aPrefix The key prefix to filter on. If null or empty, all keys will be listed.
     * @return A Vector with keys that have the specified prefix. The Vector may be empty but is never null.
     */
    Vector<String> getKeys(String aPrefix) throws ZXObjectStoreException;
    
    /**
     * Renames the key of a stored object. If the key aOldKey does not exist,
     * nothing happens and no exception is thrown. If the key aNewKey does 
     * already exist, an ZXDuplicateKeyException is thrown.
     * @param aOldKey The key to be renamed
     * @param aNewKey The new key the object shall be associated with
     */
    void renameKey(String aOldKey, String aNewKey) throws ZXObjectStoreException, ZXDuplicateKeyException;

    /**
     * Deletes an object from the store. If no object with the given key exists, nothing happens.
     */
    void delete(String aKey) throws ZXObjectStoreException;

    /**
     * Deletes all objects whose key begins with the given prefix. Nothing happens if no object
     * with a according key exists.
     * @param aKeyPrefix The key prefix. May be empty but not null. If empty, all objects will be deleted.
     */
    void deleteAll(String aKeyPrefix) throws ZXObjectStoreException;

    /**
     * Checks for an object existence in the store. 
     */
    boolean contains(String aKey);

    /**
     * Checks for an object that is contained. The object key is given pattern-like, whereby
     * specific key parts may be substituted by "*".
     */
    boolean containsLike(String aKey) throws ZXObjectStoreException;
}
