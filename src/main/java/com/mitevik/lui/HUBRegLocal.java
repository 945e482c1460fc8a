package com.mitevik.lui;

import com.mitevik.lib.io.RemoteRegistry;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;

import java.io.Serializable;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * A local version of a HUBReg.
 */
public class HUBRegLocal extends HUBReg {

    /**
     * Builds the HUBRegistryProxy and hands it to HUBReg; any exception raised while creating the
     * proxy passes through unchanged.
     */
    public HUBRegLocal(String pRegistryHubHost,
            int pRegistryHubPort,
            RemoteRegistry pScope,
            String pRegistryProxyExportName)
            throws
            AlreadyBoundException,
            RemoteException,
            ZXObjectStoreException,
            ZXRemoteException {
        super(new HUBRegistryProxy(
                pRegistryHubHost,
                pRegistryHubPort,
                pScope,
                pRegistryProxyExportName));
    }

    /**
     * Returns a reference to the wrapped registry proxy.
     */
    public HUBRegistryProxy getWrappedRegistryProxy() {
        // The cast holds because the constructor stores a HUBRegistryProxy as the wrapped
        // registry.
        return (HUBRegistryProxy) mRegistry;
    }

    /**
     * Returns the entry described by the entry description given by
     * <b>pEntry</b> within this group, failing if anything goes wrong.
     *
     * @see HUBReg#get(com.mitevik.lui.HUBReg.Key, com.mitevik.lui.HUBReg.Entry)
     */
    @Override
    public synchronized <T extends Serializable> T get(
            Key pKey,
            Entry pEntry) {
        try {
            return super.get(pKey, pEntry);
        } catch (ZXObjectStoreException | ZXRemoteException e) {
			// Checked registry failures are rethrown as Error, so callers need no handler, and a
			// catch of Exception will not stop them.
			throw new Error(e);
        }
    }

    /**
     * Returns the entry described by the entry description given by
     * <b>pEntry</b> within this group, failing on exceptions and using
     * <b>pDefaultValue</b> if no entry could be found.
     *
     * @see HUBReg#get(com.mitevik.lui.HUBReg.Key,
    com.mitevik.lui.HUBReg.Entry, java.io.Serializable)
     */
    @Override
    public synchronized <T extends Serializable> T get(
            Key pKey,
            Entry pEntry,
            T pDefaultValue) {
        try {
            return super.get(pKey, pEntry, pDefaultValue);
        } catch (ZXObjectStoreException | ZXRemoteException e) {
			throw new Error(e);
        }
    }

    /**
     * Returns whether the data exists in this registry, failing on
     * exceptions.
     *
     * @see HUBReg#contains(com.mitevik.lui.HUBReg.Key,
    com.mitevik.lui.HUBReg.Entry)
     */
    @Override
    public synchronized boolean contains(
            Key pKey,
            Entry pEntry) {
        try {
            return super.contains(pKey, pEntry);
        } catch (ZXRemoteException e) {
			// Here only ZXRemoteException is wrapped; all overrides are synchronized, so calls on
			// one instance run one at a time.
			throw new Error(e);
        }
    }

    /**
     * Fails on exceptions. Returns all entries under the given key.
     *
     * @see HUBReg#getEntries(com.mitevik.lui.HUBReg.Key)
     */
    @Override
    public synchronized Vector<Entry> getEntries(Key pKey) {
        try {
            return super.getEntries(pKey);
        } catch (ZXRemoteException | ZXObjectStoreException e) {
			throw new Error(e);
        }
    }

    /**
     * Fails on exceptions. Returns all subkeys of the given key.
     *
     * @see HUBReg#getSubkeys(com.mitevik.lui.HUBReg.Key)
     */
    @Override
    public synchronized Vector<Key> getSubkeys(Key pKey) {
        try {
            return super.getSubkeys(pKey);
        } catch (ZXRemoteException | ZXObjectStoreException e) {
			throw new Error(e);
        }
    }
}
