package com.mitevik.lui.model;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.SelectionListCache;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.report.model.ReportCache;
import com.mitevik.lui.targetGroups.model.TargetGroupCache;
import com.mitevik.lui.templates.model.TemplateCache;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A master read/write lock plus one lock per scope, for caches whose
 * elements belong to a specific scope.
 */
public abstract
class
ScopeAwareMultiLock
	implements Sync.MultiTarget<CacheScope>
{
	/** Admin users also lock the master lock */
	@Override
	public boolean mustLockMasterLock(CacheScope pScope)
	{
		// Admins take the master lock in addition to the scopes the interface default requires.
		// getScopeAccessLock asserts that admins never ask for a scope lock.
		return Sync.MultiTarget.super.mustLockMasterLock(pScope)||
		       (pScope instanceof User) && ((User) pScope).isAdmin();
	}

	private final
	ReentrantReadWriteLock mMasterAccessLock =
		new ReentrantReadWriteLock();

	public
	ReentrantReadWriteLock getMasterAccessLock()
	{
		return mMasterAccessLock;
	}

	// Scope access locks
	protected final
	HashMap<CacheScope, ReentrantLock> mScopeAccessLocks =
		new HashMap<CacheScope, ReentrantLock>();

	@Override
	public
	ReentrantLock getScopeAccessLock(@NotNull CacheScope pScope)
	{
		// NOBODY scopes and admins must not request a scope lock.
		assert pScope != CacheScope.NOBODY;
		assert pScope != User.NOBODY;
		assert !(pScope instanceof User) || !((User) pScope).isAdmin();
		// Returns null for a scope whose lock was never created. createLockForScope must run
		// first.
		synchronized (mScopeAccessLocks)
		{
			return mScopeAccessLocks.get(pScope);
		}
	}

	/**
	 * Creates the scope locks of all scope aware caches, unless they exist
	 * @param pScope
	 */
	static public
	void createLocksForScope(CacheScope pScope)
	{
		// The drop-in lock is the marker for every cache. All caches get their locks together
		// below. Each createLockForScope is idempotent, so concurrent calls create no duplicate
		// locks.
		synchronized (ScopeAwareMultiLock.class)
		{
			if (DropInElementCache.MULTI_DROP_IN_LOCK.mScopeAccessLocks.containsKey(pScope))
			{
				return;
			}
			DropInElementCache.MULTI_DROP_IN_LOCK.createLockForScope(pScope);
			JobCache.MULTI_JOB_LOCK.createLockForScope(pScope);
			ListContainerCache.MULTI_CONTAINER_LOCK.createLockForScope(pScope);
			ProfileCache.MULTI_PROFILE_LOCK.createLockForScope(pScope);
			ReportCache.MULTI_REPORT_LOCK.createLockForScope(pScope);
			SelectionListCache.MULTI_SELECTION_LIST_LOCK.createLockForScope(pScope);
			TargetGroupCache.MULTI_TARGET_GROUP_LOCK.createLockForScope(pScope);
			TemplateCache.MULTI_TEMPLATE_LOCK.createLockForScope(pScope);
		}
	}

	/**
	 * Creates the lock for the given scope in this instance, unless it exists
	 * @param pScope
	 */
	public
	void createLockForScope(CacheScope pScope)
	{
		// Synchronizing on the map makes the check and the put one step, so a scope never gets two
		// locks.
		synchronized (mScopeAccessLocks)
		{
			if (mScopeAccessLocks.containsKey(pScope))
			{
				return;
			}
			// Non-fair, so waiting threads are not granted the lock in arrival order.
			mScopeAccessLocks.put(pScope, new ReentrantLock(/*non-fair*/));
		}
	}
}
