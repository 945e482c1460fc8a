package com.mitevik.lui.targetGroups.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.FilteredIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.SingletonException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.ScopeAwareMultiLock;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupCSV;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;

import java.util.Iterator;
import java.util.Set;

/**
 * This is the cache for the target groups. Through this class, objects in the cache are maintained.
 */
public class TargetGroupCache extends CacheBase<TargetGroupContainer>
{
	/**
	 * Ensures that no other TargetGroupCache is instantiated.
	 */
	private static boolean sIsCreated = false;

	/**
	 * Shared lock handed to the base cache. Its deadlock check below lists which locks may be
	 * taken while it is held.
	 */
	public static final MultiTargetGroupLock MULTI_TARGET_GROUP_LOCK = new MultiTargetGroupLock();

	/**
	 * Constructor. Protected, called from {@link LUIMain}.
	 */
	protected TargetGroupCache()
	{
		super(
			new SeqNoSynchronizer(LUIReg.Key.TARGET_GROUP, LUIReg.Entry.NEXT_SEQ_NO),
			MULTI_TARGET_GROUP_LOCK,
			TargetGroupContainer.class);
	}

	/**
	 * Factory method for the target group cache. Only used once from {@link LUIMain}.
	 */
	public static TargetGroupCache createTargetGroupCache() throws SingletonException
	{
		// The flag is never reset, so any second call fails, even if the first instance is no
		// longer used.
		if (sIsCreated)
		{
			throw new SingletonException("TargetGroupCache may be instantiated only once");
		}
		sIsCreated = true;

		return new TargetGroupCache();
	}

	/**
	 * @see CacheBase#getBaseKey()
	 */
	@NotNull
	@Override
	protected LUIReg.Key getBaseKey()
	{
		return LUIReg.Key.TARGET_GROUP;
	}

	/**
	 * For logging.
	 *
	 * @see CacheBase#getMyName()
	 */
	@NotNull
	@Override
	protected String getMyName()
	{
		return "target group";
	}

	/**
	 * Releases the CSV data of CSV based target groups before deleting the entry.
	 *
	 * @see CacheBase#deleteEntry
	 */
	@Override
	public void deleteEntry(CacheScope pCacheScope, @NotNull String pSeqNo, boolean pWriteAuditLog,
		boolean pRebuildSearchIndex) throws InternalServerException
	{
		TargetGroupContainer lContainer = getEntry(pCacheScope, pSeqNo);
		// A missing entry is not an error, so deleting an already deleted entry does nothing.
		if (lContainer == null) return;

		try (Sync.Lock lCloseLock = Sync.getWriteLock(lContainer))
		{
			// Read again under the write lock, because another thread may have deleted or replaced
			// the entry between the first lookup and taking the lock.
			lContainer = getEntry(pCacheScope, pSeqNo);
			if (lContainer == null) return;

			TargetGroup lTargetGroup = lContainer.getmTargetGroup();
			// CSV based groups hold persistent references to their raw file data and recipient
			// list. They are released before the entry is removed, while the lock still excludes
			// other writers.
			if (lTargetGroup instanceof TargetGroupCSV)
			{
				CSVFile lFile = ((TargetGroupCSV)lTargetGroup).getmCSVFile();
				// Raw data may be absent. The recipients are released unconditionally.
				if (lFile.getmRawData() != null)
				{
					lFile.getmRawData().releasePersistentRef(LUIMain.sLogger);
				}
				((TargetGroupCSV)lTargetGroup).getmRecipients().releasePersistentRef();
			}

			super.deleteEntry(pCacheScope, pSeqNo, pWriteAuditLog, pRebuildSearchIndex);
		}
		catch (ZXObjectStoreException e)
		{
			throw new InternalServerException("Unable to delete entry", e);
		}
	}

	/**
	 * This returns an iterator over the sequence numbers of all the
	 * target groups in the given category.
	 * Disabled entries are not spared.
	 */
	@Deprecated
	public Iterator<String> getEntryList(final CacheScope pCacheScope, final String pCategorySeqNo)
		throws InternalServerException
	{
		// Filtering is lazy: each lookup happens as the caller iterates. A lookup error is logged
		// and that entry is dropped, so iteration continues instead of throwing.
		return new FilteredIterator(getEntrySeqNosOrdered(pCacheScope), seqNo -> {
			try {
				TargetGroupContainer entry = getEntry(pCacheScope, (String)seqNo);
				return (entry != null)
					   && (entry.getmTargetGroup().getmGeneralInfo().getmCategorySeqNo().equals(pCategorySeqNo));
			} catch (InternalServerException e) {
				LUIMain.sLogger.logAndNotify("Error when reading filtered target groups in category " +
				                             pCategorySeqNo + ": " + Util.getStackTrace(e));
				return false;
			}
		});
	}

	public Iterator<String> getEntryList(CacheScope pCacheScope)
		throws InternalServerException
	{
		return getEntryList(pCacheScope, false);
	}

	/**
	 * This returns an iterator over the sequence numbers of the target groups,
	 * restricted to enabled ones if pEnabledOnly is set.
	 */
	public Iterator<String> getEntryList(final CacheScope pCacheScope, final boolean pEnabledOnly)
		throws InternalServerException
	{
		return new FilteredIterator(getEntrySeqNosOrdered(pCacheScope), seqNo -> {
			try {
				TargetGroupContainer entry = getEntry(pCacheScope, (String)seqNo);
				// With pEnabledOnly false, every sequence number passes, even one whose entry is
				// gone. Otherwise only entries whose completion state for this scope is ENABLED
				// pass.
				return ((!pEnabledOnly) || ((entry != null) && (entry.getmTargetGroup().getCompletionState(pCacheScope) == TargetGroupCompletionStateType.ENABLED)));
			} catch (InternalServerException e) {
				LUIMain.sLogger.logAndNotify("Error when reading filtered target groups" +
				                             ": " + Util.getStackTrace(e));
				return false;
			}
		});
	}

	public static class MultiTargetGroupLock extends ScopeAwareMultiLock
	{
		@Override
		public void detectPossibleDeadlock(Sync.LockedObjectList pExistingLocks, boolean pWriteLocking)
		{
			// Evaluated only with assertions enabled. It compares the locks already held with
			// LOWER_LEVEL_LOCK_CLASSES.
			assert Sync.checkNoLowerLevelLockWarnings("TargetGroupCache.MULTI_TARGET_GROUP_LOCK", pExistingLocks,
			    LOWER_LEVEL_LOCK_CLASSES, LUIMain.sLogger);
		}

		public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES = Util.asHashSet(
			TargetGroupContainer.class, // With the multi target group lock held, a target group may also be written.
			User.class
			);
		static {
			// Runs after the initializer above, making the set transitive: anything below a target
			// group or a user is also below this lock.
			LOWER_LEVEL_LOCK_CLASSES.addAll(TargetGroupContainer.LOWER_LEVEL_LOCK_CLASSES);
			LOWER_LEVEL_LOCK_CLASSES.addAll(User.LOWER_LEVEL_LOCK_CLASSES);
		}
	}
}
