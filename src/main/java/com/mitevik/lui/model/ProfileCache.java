/*
 * Caches sender profiles on top of CacheBase, drawing sequence numbers from the sender profile
 * registry key and guarding all profiles with one shared lock.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.SingletonException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.model.it019.SenderProfile;
import com.mitevik.lui.model.it019.User;

import java.util.Set;

public class ProfileCache extends CacheBase<SenderProfile>
{
	private static boolean sIsCreated;

	/**
	 * Only the first call succeeds, and any later call throws SingletonException.
	 */
	public static ProfileCache createProfileCache() throws SingletonException
	{
		if (sIsCreated)
			throw new SingletonException("Profile List may be instantiated only once");
		sIsCreated = true;

		return new ProfileCache();
	}

	public ProfileCache()
	{
		super(
			new SeqNoSynchronizer(LUIReg.Key.SENDER_PROFILE, LUIReg.Entry.NEXT_SEQ_NO),
			MULTI_PROFILE_LOCK,
			SenderProfile.class);
	}

	@NotNull
	@Override
	protected LUIReg.Key getBaseKey()
	{
		return LUIReg.Key.SENDER_PROFILE;
	}

	@NotNull
	@Override
	protected String getMyName()
	{
		return "sender profile";
	}

	// Scope aware lock shared by all sender profile instances
	public static class MultiProfileLock extends ScopeAwareMultiLock
	{
		/**
		 * Runs the lock-order check only when assertions are enabled, and warns if a listed
		 * lower-level lock is already held.
		 */
		public void detectPossibleDeadlock(Sync.LockedObjectList lockedObjs, boolean hasWriteLock)
		{
			assert Sync.checkNoLowerLevelLockWarnings("ProfileCache.MULTI_PROFILE_LOCK", lockedObjs, LOWER_LEVEL_LOCK_CLASSES, LUIMain.sLogger);
		}

		public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES
			= Util.asHashSet(SenderProfile.class, User.class);

		/**
		 * Adds the lower-level classes that SenderProfile and User declare themselves, so the
		 * check covers those classes as well.
		 */
		static
		{
			LOWER_LEVEL_LOCK_CLASSES.addAll(SenderProfile.LOWER_LEVEL_LOCK_CLASSES);
			LOWER_LEVEL_LOCK_CLASSES.addAll(User.LOWER_LEVEL_LOCK_CLASSES);
		}
	}
	/**
	 * Created once and passed to every ProfileCache constructor call.
	 */
	public static final MultiProfileLock MULTI_PROFILE_LOCK = new MultiProfileLock();
}
