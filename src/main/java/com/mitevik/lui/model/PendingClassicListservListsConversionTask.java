/*
 * Keeps a per-scope cache of ClassicListservListConversionSet objects backed by the registry, and
 * as a TaskPerformerThread task restarts pending conversions. Each map access happens inside a
 * lock on CONVERSION_SETS, and registry writes and deletes happen inside that same lock, so cache
 * and registry change together. perform first loads the set of every single-account scope and
 * every group, then starts each cached set outside the lock.
 */
package com.mitevik.lui.model;

import com.mitevik.hub.RecoveringRemoteAccountValidatorWrapper;
import com.mitevik.hub.adminui.GroupInfoBase;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.TaskPerformerThread;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.hosted.model.it030.ClassicListservListConversionSet;
import com.mitevik.lui.model.it019.CacheScope;

import java.util.HashMap;
import java.util.Vector;

public class PendingClassicListservListsConversionTask implements TaskPerformerThread.Task {

	private static PendingClassicListservListsConversionTask sSingleton;

	/**
	 * Keyed by CacheScope, so lookups rely on that class's equals and hashCode.
	 */
	private static final HashMap<CacheScope, ClassicListservListConversionSet> CONVERSION_SETS =
		new HashMap<CacheScope, ClassicListservListConversionSet>();

	private PendingClassicListservListsConversionTask() {
		//only for singleton
	}

	public static PendingClassicListservListsConversionTask getInstance() {
		if (sSingleton == null) {
			sSingleton = new PendingClassicListservListsConversionTask();
		}
		return sSingleton;
	}

	/**
	 * returns the set of lists to be converted of the scope, loading it from the registry if not cached
	 */
	public ClassicListservListConversionSet getConversionSetForScope(CacheScope scope) 
	throws InternalServerException {
		synchronized (CONVERSION_SETS) {
			ClassicListservListConversionSet conversion_set = CONVERSION_SETS.get(scope);
			// A scope with no registry entry is not remembered as absent, so the registry is
			// queried again on each call for it.
			if (conversion_set == null) {
				try {
					conversion_set = (ClassicListservListConversionSet)LUIMain.getRegistry().get(
							LUIReg.Key.CLASSIC_LISTS_TO_CONVERT.subkeyForSingleOrGroup(scope), 
							LUIReg.Entry.make(scope));
				} catch (ZXObjectStoreException e) {
					throw new InternalServerException(e);
				}
				if (conversion_set != null) {
					CONVERSION_SETS.put(scope, conversion_set);
				}
			}
			return conversion_set;
		}
	}

	public void registerConversionSetForScope(CacheScope scope, ClassicListservListConversionSet set)
	throws InternalServerException {
		synchronized (CONVERSION_SETS) {
			// The map is updated before the registry write, so if the write fails the set still
			// stays cached.
			CONVERSION_SETS.put(scope, set);
			try {
				LUIMain.getRegistry().put(
						LUIReg.Key.CLASSIC_LISTS_TO_CONVERT.subkeyForSingleOrGroup(scope),
						LUIReg.Entry.make(scope),
						set);
			} catch(ZXObjectStoreException e) {
				throw new InternalServerException(e);
			}
		}
	}

	public void deleteConversionSetOfScope(CacheScope scope)
	throws ZXObjectStoreException {
		synchronized(CONVERSION_SETS) {
			CONVERSION_SETS.remove(scope);
			LUIMain.getRegistry().delete(
					LUIReg.Key.CLASSIC_LISTS_TO_CONVERT.subkeyForSingleOrGroup(scope),
					LUIReg.Entry.make(scope));
		}
			
	}
	
	@Override
	public long perform() {
		// try-with-resources releases the gatekeeper when perform ends, also after an error.
		try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
			//initialize conversion sets of all scopes
			RecoveringRemoteAccountValidatorWrapper account_validator = LUIMain.getAccountValidator();
			// Each account's sequence number becomes a single scope; loading its set caches it for
			// the start loop below.
			for (UserAccount ua : account_validator.getAccountsInGroup(null)) {
				getConversionSetForScope(new CacheScope(Integer.valueOf(ua.getmSeqNo())));
			}
			for (GroupInfoBase g_info : account_validator.getGroups()) {
				getConversionSetForScope(new CacheScope(g_info));
			}

			// Copying the values lets startConversions run without holding the lock, so other
			// callers of the cache are not blocked meanwhile.
			Vector<ClassicListservListConversionSet> to_start;
			synchronized (CONVERSION_SETS) {
				to_start =
					new Vector<ClassicListservListConversionSet>(CONVERSION_SETS.values());
			}
			for (ClassicListservListConversionSet conversion_set : to_start) {
				conversion_set.startConversions(null);
			}
		}
		catch (Throwable t) {
			LUIMain.sLogger.logAndNotify(
					"Error during restart of pending classic listserv list conversions: " + Util.getStackTrace(t));
		}
		return -1L;
	}



}
