/*
 * Keeps one preferences object per cache key, built from a store key and entry, loading its
 * registry from the LUIMain store on first request and upgrading it to the subclass's current
 * version. getFromCache must fill mPrefReg before any get, put or delete call uses it. Those calls
 * change only the in-memory registry until store or resetToEmpty writes it back. When the HTTP
 * session unbinds the object, storeIfOwnerIsAlive runs inside the gatekeeper. Cache membership is
 * guarded by the CACHE monitor and registry access by the instance monitor.
 */
package com.mitevik.lui.preferences;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.SoftRefHashtable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.action.LoginAction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public abstract class PreferencesBase<K extends PreferencesBase.KeyBase, E extends PreferencesBase.EntryBase>
		implements HttpSessionBindingListener {
	protected PreferencesRegistry mPrefReg;
	/**
	 * One loaded object per cache key; every read and write of this table synchronizes on CACHE
	 * itself.
	 */
	protected static final SoftRefHashtable<String, PreferencesBase<?,?>> CACHE;
	static {
		CACHE = new SoftRefHashtable<String, PreferencesBase<?,?>>();
	}

	public abstract void storeIfOwnerIsAlive() throws InternalServerException;
	protected abstract int getVersion();

	protected abstract String getDomain();
	protected abstract LUIReg.Key getStoreKey();
	protected abstract LUIReg.Entry getStoreEntry();
	protected abstract E getDefaultEntry();

	protected abstract void convertToCurrentVersion(final int oldVersion) throws InternalServerException;

	/**
	 * If an object is already cached under newObject's key, it is returned and newObject is
	 * dropped. Otherwise newObject is loaded, versioned and cached. It returns null, caching
	 * nothing, when no registry could be read and createNewIfOldCouldNotBeLoaded is false.
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends PreferencesBase<?, ?>> T getFromCache(T newObject, boolean createNewIfOldCouldNotBeLoaded) {
		synchronized(CACHE) {
			final String cacheKey = newObject.getCacheKey();
			{
				final PreferencesBase<?, ?> cachedObject = CACHE.getRefObject(cacheKey);
				if(cachedObject != null) {
					final T cachedTObject = (T)cachedObject;
					return cachedTObject;
				}
			}

			// A registry without a version key counts as version 0.
			int oldVersion = 0;
			try {
				newObject.mPrefReg = (PreferencesRegistry) LUIMain.getRegistry().get(newObject.getStoreKey(), newObject.getStoreEntry());
			} catch(final ZXObjectStoreException e) {
				LUIMain.sLogger.log("Could not read preferences for " + cacheKey + ". The preferences for this user have been reset. Original reason: " + Util.getStackTrace(e));
				// After a failed read the stored entry is removed and mPrefReg stays null, so the
				// else branch below decides whether an empty registry replaces it.
				try {
					LUIMain.getRegistry().delete(newObject.getStoreKey(), newObject.getStoreEntry());
				} catch(final ZXObjectStoreException e2) {
					LUIMain.sLogger.logAndNotify("Additional error while trying to remove the corrupted preferences file: " + Util.getStackTrace(e2));
				}
			}

			if(newObject.mPrefReg != null) {
				final Integer oldVersionInteger = (Integer) newObject.mPrefReg.getByHashKey(PreferencesRegistry.REGISTRY_VERSION_KEY);
				oldVersion = (oldVersionInteger != null) ? oldVersionInteger : 0;

				try {
					newObject.convertToCurrentVersion(oldVersion);
				} catch(final InternalServerException e) {
					// A failed upgrade still yields a usable object: it gets an empty registry,
					// which is cached and stamped with the current version.
					newObject.mPrefReg = PreferencesRegistry.createEmpty();
					LUIMain.sLogger.log("Could not read preferences for " + cacheKey + ". The preferences for this user have been reset. Original reason: " + Util.getStackTrace(e));
				}
			} else {
				if(createNewIfOldCouldNotBeLoaded == false) {
					return null;
				}
				newObject.mPrefReg = PreferencesRegistry.createEmpty();
			}

			// Stamps the current version after any upgrade. For example, stored version 2 with
			// getVersion 3 runs convertToCurrentVersion(2) and then records 3, though the store
			// sees it only on a later store().
			newObject.mPrefReg.putByHashKey(PreferencesRegistry.REGISTRY_VERSION_KEY, newObject.getVersion());

			CACHE.putRefObject(cacheKey, newObject);

			return newObject;

		}
	}

	/**
	 * Unlike put, this writes the fresh registry to the store at once.
	 */
	public synchronized void resetToEmpty() throws ZXObjectStoreException {
		mPrefReg = PreferencesRegistry.createEmpty();
		mPrefReg.putByHashKey(PreferencesRegistry.REGISTRY_VERSION_KEY, getVersion());
		LUIMain.getRegistry().put(getStoreKey(), getStoreEntry(), mPrefReg);
	}

	protected synchronized void store() throws InternalServerException {
		try {
			LUIMain.getRegistry().put(getStoreKey(), getStoreEntry(), mPrefReg);
		} catch(final ZXObjectStoreException e) {
			throw new InternalServerException("Unable to store underlying preferences registry", e);
		}
	}

	/**
	 * Locks CACHE before the instance, the same order getFromCache uses when it calls getCacheKey,
	 * so the two cannot deadlock against each other.
	 */
	public void delete() throws ZXObjectStoreException {
		synchronized(CACHE) {
			synchronized(this) {
				CACHE.remove(getCacheKey());
				LUIMain.getRegistry().delete(getStoreKey(), getStoreEntry());
			}
		}
	}

	/**
	 * Store key's full key, a slash, then the entry's string form.
	 */
	protected synchronized String getCacheKey() {
		return getStoreKey().mFullKey + '/' + getStoreEntry();
	}


	public synchronized Vector<String> getSubKeys(final String theSubKeyExpression) {
		return mPrefReg.getSubkeys(getDomain(), theSubKeyExpression);
	}

	public synchronized void writeToExport(final ObjectOutputStream objectOutputStream) throws IOException {
		objectOutputStream.writeObject(mPrefReg);
	}

	protected synchronized void readFromImport(final ObjectInputStream tObjectInputStream) throws InternalServerException {
		try {
			mPrefReg = (PreferencesRegistry) tObjectInputStream.readObject();
			// The imported registry replaces the current one and is persisted at once, without a
			// version upgrade.
			store();
		} catch (IOException | ClassNotFoundException e) {
			throw new InternalServerException("Unable to read preferences from import file", e);
		}
	}


	@Override
	public void valueBound(final HttpSessionBindingEvent event) {
	}

	/**
	 * Skipped while a user switch is in progress on the session; a failed store is only logged,
	 * because the session is already ending.
	 */
	@Override
	public void valueUnbound(final HttpSessionBindingEvent event) {
		if(LoginAction.isUserSwitchActive(event.getSession()))
			return;
		try (Gatekeeper gate = LUIMain.GATEKEEPER.enter()) {
			storeIfOwnerIsAlive();
		} catch(final InternalServerException e) {
			LUIMain.sLogger.log("Unable to store preferences after session finished: " + Util.getStackTrace(e));
		}
	}


	/**
	 * Writes storageValue under storageSubKey only when the value under testSubKey equals
	 * expectedValue. Two nulls count as equal, so expectedValue null with a missing test entry
	 * leads to the write.
	 */
	public synchronized void conditionalPut(final K testKey, final E testSubKey, final Serializable expectedValue, final E storageSubKey, final Serializable storageValue) {
		final Serializable testValue = get(testKey, testSubKey);
		if(!(testValue == null && expectedValue == null)
				&& !(testValue != null && testValue.equals(expectedValue))) {
			return;
		}
		put(testKey, storageSubKey, storageValue);
	}

	public synchronized void putDefaultEntry(final K key, final Serializable value) {
		put(key, getDefaultEntry(), value);
	}

	/**
	 * Changes only the in-memory registry, under this object's domain.
	 */
	public synchronized void put(final K key, final E subKey, final Serializable value) {
		mPrefReg.put(getDomain(), key.mName, subKey.mName, value);
	}

	@SuppressWarnings("unchecked") public synchronized <T extends Serializable> T getDefaultEntry(final K key) {
		return (T)get(key, getDefaultEntry());
	}

	@SuppressWarnings("unchecked") public synchronized <T extends Serializable> T getDefaultEntry(final K key, final T defaultValue) {
		return get(key, getDefaultEntry(), defaultValue);
	}

	@SuppressWarnings("unchecked") public synchronized <T extends Serializable> T get(final K key, final E subKey) {
		return (T)mPrefReg.get(getDomain(), key.mName, subKey.mName);
	}

	@SuppressWarnings("unchecked") public synchronized <T extends Serializable> T get(final K key, final E subKey, final T defaultValue) {
		return mPrefReg.get(getDomain(), key.mName, subKey.mName, defaultValue);
	}

	public synchronized void deleteDefaultEntry(final K key) {
		deleteEntry(key, getDefaultEntry());
	}

	public synchronized void deleteEntry(final K key, final E subKey) {
		mPrefReg.delete(getDomain(), key.mName, subKey.mName);
	}

	public synchronized void deleteKey(final K key) {
		mPrefReg.delete(getDomain(), key.mName);
	}

	public static class KeyBase {
		public final String mName;
		protected KeyBase(final String name) {mName = name;}
		@Override public String toString() {return mName;}
	}

	public static class EntryBase {
		public final String mName;
		protected EntryBase(final String name) {mName = name;}
		@Override public String toString() {return mName;}
	}
}
