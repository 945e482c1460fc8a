/*
 * A MemoryRegistry named "Preferences" that also gives direct access to the inherited mStore map
 * by raw hash key. PreferencesBase uses this access to keep the version stamp beside the domain
 * entries.
 */
package com.mitevik.lui.preferences;

import com.mitevik.lib.io.MemoryRegistry;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;

import java.io.Serializable;
import java.util.Set;

public class PreferencesRegistry extends MemoryRegistry {
	static final long serialVersionUID = -1276890252421606065L;

	/**
	 * This is the class's toString plus "-version", so it cannot collide with a plain short key
	 * name.
	 */
	public static final String REGISTRY_VERSION_KEY = PreferencesRegistry.class.toString() + "-version";

	public static PreferencesRegistry createEmpty() {
		try {
			return new PreferencesRegistry();
		} catch(ZXObjectStoreException | ZXRemoteException e) {
			// Both checked exceptions from the constructor become an Error, so callers of
			// createEmpty need not handle them.
			throw new Error(e);
		}
	}

	@Override public Object clone() {
		// The mappings are copied into a fresh registry, but the value objects are shared with the
		// original.
		final PreferencesRegistry newInstance = createEmpty();
		for(final String key : mStore.keySet()) {
			newInstance.mStore.put(key, mStore.get(key));
		}
		return newInstance;
	}

	private PreferencesRegistry() throws ZXObjectStoreException, ZXRemoteException {
		super("Preferences");
	}

	public synchronized <T extends Serializable> T getByHashKey(final String hashKey) {
		return (T)mStore.get(hashKey);
	}

	public synchronized void putByHashKey(final String hashKey, final Serializable obj) {
		mStore.put(hashKey, obj);
	}

	public synchronized void removeHashKey(final String hashKey) {
		mStore.remove(hashKey);
	}

	public synchronized Set<String> getHashKeySet() {
		return mStore.keySet();
	}
}
