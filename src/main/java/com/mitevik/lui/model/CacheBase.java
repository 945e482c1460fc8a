package com.mitevik.lui.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.CaseAwareStringComparator;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.ExceptionAwareIteratorWrapper;
import com.mitevik.lib.util.NestedExceptionAwareIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.SynchronizedMemoryCache;
import com.mitevik.lib.util.function.SupplierXA;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeSet;
import java.util.Vector;

/**
 * This class handles the synchronized access to the registry.
 * Entries are stored in the registry below a single-user subkey and a group subkey of the
 * base key, and are kept in an in-memory cache together with their scope.
 */
public abstract class CacheBase<ELEM_T extends CacheBase.CachedEntry>  {
	/**
	 * contains all entries of this cache type
	 */
	@NotNull
	private final ScopeAwareSynchronizedMemoryCache<ELEM_T> mEntries;
	@NotNull
	public final SeqNoSynchronizer mSeqNoSynchronizer;
	/**
	 * Multi-Lock for accessing this cache, lockable per scope.
	 */
	@NotNull
	private final Sync.MultiTarget<CacheScope> mMultiLockOfEntries;
	private static final CaseAwareStringComparator ATTRIBUTE_COMPARATOR = new CaseAwareStringComparator();
	/**
	 * Constructor.
	 *
	 * @param seqNoSynchronizer Object used to guard sequence numbers from multi-thread access.
	 * @param multiLockOfEntries multi-lock of the entries.
	 * @param entryClass class of the cached entries.
	 */
	protected CacheBase(
			@NotNull final SeqNoSynchronizer seqNoSynchronizer,
			@NotNull final Sync.MultiTarget<CacheScope> multiLockOfEntries,
			final Class<ELEM_T> entryClass
	) {
		mEntries = new ScopeAwareSynchronizedMemoryCache<>(entryClass);
		mSeqNoSynchronizer = seqNoSynchronizer;
		mMultiLockOfEntries = multiLockOfEntries;
	}
	/**
	 * This method removes all entries from the cache.
	 * It does not delete them.
	 * USE ONLY AS SOON AS YOU KNOW WHAT YOU ARE DOING
	 */
	public void reset() {
		// Clears both the elements and their recorded scopes. The registry is left untouched, so
		// later reads load entries again.
		mEntries.clear();
	}

	/**
	 * Checks if an entry with the given compare-attribute exists in the given scope.
	 */
	public boolean existsEntryWithCompareAttribute(@NotNull final CacheScope inScope, @NotNull final String compareAttribute)
			throws InternalServerException
	{
		return existsEntryWithCompareAttribute(inScope, compareAttribute, null);
	}

	/**
	 * Method that checks if an entry with the given compare-attribute exists.
	 *
	 * @param inScope Scope in which to check the attribute.
	 * @param compareAttribute Attribute to compare.
	 * @param excludingOldEntry The old value of entry. May be null.
	 */
	public boolean existsEntryWithCompareAttribute(@NotNull final CacheScope inScope, @NotNull final String compareAttribute, @Nullable final ELEM_T excludingOldEntry)
			throws InternalServerException
	{

		return (this.findSeqNoOfEntry(
				inScope,
				compareAttribute,
				excludingOldEntry
		) != null);
	}

	/**
	 * Search for an entry with the given compare-attribute in a given scope.
	 * Optionally accept an entry whose seqNo should not be reported.
	 * The comparison between this entry and the found entries uses the seqNo;
	 * an entry without a seqNo excludes nothing.
	 */
	public String findSeqNoOfEntry(@NotNull final CacheScope inScope, @NotNull final String compareAttribute, @Nullable final ELEM_T excludingOldEntry)
			throws InternalServerException
	{
		// The assert is only evaluated with assertions enabled. The returned seqNo can be stale as
		// soon as the lock is released.
		assert Sync.hasLock(mMultiLockOfEntries) : "Must lock the matching entry-multi-lock first, otherwise the result of this method it not reliable. IMPORTANT: Even if the method is called in a locked context, the result of the method is only reliable until the lock is released again.";

		try {
			// Walks every registry entry of the scope and loads each one through getEntry, so the
			// cost is linear in the scope size. The first match in registry order is returned.
			Vector iKeys = LUIMain.getRegistry().getEntries(
					getBaseKey().subkeyForScope(inScope));
			for(int i = 0; i < iKeys.size(); i++)
			{
				final CachedEntry iOpt =
						getEntry(inScope, ((LUIReg.Entry)iKeys.elementAt(i)).mName);
				if( iOpt != null)
				{
					// if there is an entry with the same attributename..
					if(ATTRIBUTE_COMPARATOR.compare(iOpt.getCompareAttribute(), compareAttribute) == 0)
					{
						// and if this entry is not the entry in excludingOldEntry
						if (
								excludingOldEntry == null || excludingOldEntry.getSeqNo() == null
										|| !excludingOldEntry
												.getSeqNo()
												.equals(iOpt.getSeqNo())
						)
						{
							// An entry whose seqNo equals that of excludingOldEntry is skipped. If
							// excludingOldEntry has no seqNo, nothing is skipped.
							return iOpt.getSeqNo();
						}
					}
				}
			}
		}
		catch(ZXObjectStoreException ex) {
			throw new InternalServerException(ex);
		}

		return null;
	}
	/**
	 * Returns a JUIO object from the UIO cache.
	 * The cached object will be fetched and cached if necessary.
	 *
	 * @param seqNo The sequence number of the requested object.
	 * @param forceScope The scope if it is known, otherwise <b>null</b>.
	 * @return The JUIO object, or <b>null</b> if not available or not in the given scope.
	 */
	@Nullable
	public ELEM_T getEntry(@Nullable final CacheScope forceScope, @NotNull final String seqNo)
			throws InternalServerException
	{
		try {
			// If the entry is already in memory under a different scope than forceScope,
			// ZXWrongScopeException is raised and turned into null below.
			return mEntries.get(seqNo, forceScope, () -> {

				CacheScope scope = forceScope;
				if (scope == null) {
					//try to find scope on the disk
					scope = getScopeForSeqNo(seqNo);
					if (scope == null) {
						// A null loading info means no registry read is made and the entry is
						// reported as missing.
						return null;
					}
				}

				return new ZLoadingInfo<>(
						CacheBase.this,
						getBaseKey().subkeyForScope(scope),
						LUIReg.Entry.make(seqNo),
						scope
				);
			});
		} catch (ZXWrongScopeException ex) {
			return null;
		}
	}

	/**
	 * This method is called between actually reading the entry from the registry and placing
	 * it into the cache.
	 */
	@NotNull
	protected ELEM_T doAfterCacheGetFromDisk(@NotNull ELEM_T entry) throws InternalServerException {
		// By default the element read from the registry is cached unchanged.
		return entry;
	}

	/**
	 * Adds the UIO instance to the cache.
	 *
	 * REQUIRES THE LOCK!
	 *
	 */
	public void addEntryToCache(@NotNull final ELEM_T entry, @NotNull final CacheScope scope) {
		// The seqNo is the cache key, so it must be set before caching.
		assert (entry.getSeqNo() != null);

		mEntries.put(entry.getSeqNo(), entry, scope);
	}
	/**
	 * Deletes a JUIO object with a given sequence number.
	 *
	 * <b>REQUIRED locking:</b>
	 * <br>Owner-lock
	 * <br>Write(entry)
	 *
	 * @param scope The scope of the entry or <b>null</b> if unknown. The scope will then be fetched internally just for calculating the file name.
	 * @param seqNo The sequence number of the object.
	 * @param force If set to true, entries are deleted even if referenced by other entries (-> use with care).
	 * @param skipRegistryLocks Currently not used.
	 */
	public void deleteEntry(@Nullable final CacheScope scope, @NotNull final String seqNo, final boolean force, final boolean skipRegistryLocks)
			throws InternalServerException
	{
		final CachedEntry entry = getEntry(scope, seqNo);

		// Check if entry exists.
		if( entry == null) {
			return;
		}
		// The first lookup happens without the lock. The entry is looked up again under its write
		// lock because another thread may have deleted it in between.
		try (Sync.Lock entryWriteLock = Sync.getWriteLock(entry)) {
			//reload
			final CachedEntry reentry = getEntry(scope, seqNo);

			// Check if entry is already deleted (by another thread).
			if( reentry == null) {
				return;
			}

			// delete the entry
			reentry.delete(force);
			// delete the entry reference from the registry
			{
				// The registry key is built from the scope recorded in the memory cache, not from
				// the parameter. The registry reference is removed only when that scope is known.
				final CacheScope cacheScope = mEntries.getScopeOfEntry(seqNo);
				if (cacheScope != null) {
					LUIMain.getRegistry().delete(
							getBaseKey().subkeyForScope(cacheScope),
							LUIReg.Entry.make(seqNo));
				}
			}
			// delete the entry from the cache
			mEntries.remove(seqNo);
		}
		catch (ZXObjectStoreException ex) {
			// Unable to access requested UIO.
			throw new InternalServerException("Error when trying to delete " + getMyName() + " " + seqNo, ex);
		}
	}

	/**
	 * Method checking if an entry has been deleted, i.e. if it is no longer the entry held in memory
	 * for its seqNo in the given scope.
	 * The caller must hold a lock on the entry.
	 */
	public boolean isEntryDeleted(@Nullable CacheScope inScope, @NotNull ELEM_T entry)
	{
		assert Sync.hasLock(entry);

		try
		{
			// Compares by identity, so an entry that was removed, or replaced by another instance
			// for the same seqNo, counts as deleted. An entry not held in memory also counts as
			// deleted.
			return !(mEntries.getIfInMemory(entry.getSeqNo(), inScope) == entry);
		} catch (ZXWrongScopeException ex)
		{
			return true;
		}

	}

	/**
	 * Delete all entries in a given scope.
	 *
	 * <b>REQUIRED locking:</b>
	 * <br>Owner-lock
	 * <br>Write(entry)
	 *
	 * @param inScope The scope of the entry
	 * @param force If set to true, entries are deleted even if referenced by other entries (-> use with care).
	 */
	public void deleteEntries(@NotNull final CacheScope inScope, final boolean force)
			throws InternalServerException
	{
		// Loop through all entries in the scope and delete them.
		try
		{
			final Vector scopeKeys = LUIMain.getRegistry().getEntries(getBaseKey().subkeyForScope(inScope));
			for(int i = 0; i < scopeKeys.size(); i++)
			{
				String seqNo = ((LUIReg.Entry)scopeKeys.elementAt(i)).mName;
				// Each entry is deleted through deleteEntry, which again looks it up and takes its
				// write lock.
				deleteEntry(inScope, seqNo, force, false);
			}
		}
		// Unable to access registry.
		catch(ZXObjectStoreException ex) {
			throw new InternalServerException(ex);
		}
	}

	/**
	 * Renames a entry.
	 * <p>
	 * Not allowed if new name exists, or if the new name is empty.
	 * <p>
	 *
	 * @param seqNo The sequnce number of the entry to rename
	 * @param scope The scope of the entry to rename
	 * @param newName The new name of the entry
	 * @return The renamed entry or null if it does not exist
	 * @throws EntryNameAlreadyExistsException If the new name already exists
	 * @throws InternalServerException If something went wrong
	 */
	@Nullable
	public ELEM_T renameEntry(@NotNull final String seqNo, @NotNull final String newName, @NotNull final CacheScope scope)
			throws EntryNameAlreadyExistsException, InternalServerException, InvalidEmptyEntryNameException
	{
		if (newName.isEmpty()) {
			throw new InvalidEmptyEntryNameException();
		}

		// An unknown seqNo skips the uniqueness check and returns null.
		final CachedEntry entry = getEntry(scope, seqNo);

		if (entry != null) {
			// Passes the entry itself as the excluded one, so renaming an entry to its current
			// name is not a conflict.
			verifyNewEntryNameIsUnique(scope, (ELEM_T) entry, newName);

			entry.renameCompareAttribute(newName, scope);
		}

		return (ELEM_T) entry;
	}

	public void verifyNewEntryNameIsUnique(@NotNull final CacheScope scope, ELEM_T entry, @NotNull final String newName) throws InternalServerException, EntryNameAlreadyExistsException {

		final String conflictingSeqNo = findSeqNoOfEntry(
				scope, newName, entry
		);

		if (conflictingSeqNo != null) {

			final CachedEntry reEntry = getEntry(
					scope, conflictingSeqNo
			);

			// If the conflicting entry has vanished or is cached under another scope, no exception
			// is thrown.
			if (reEntry != null) {
				throw new EntryNameAlreadyExistsException(reEntry);
			}
		}
	}

	/**
	 * Converts a cache scope ID (string) to a cache scope.
	 *
	 * @param cacheScopeID The scope ID.
	 * @return The cache scope.
	 * @throws InvalidUsageException Thrown if the string is not a valid scope ID.
	 */
	@NotNull
	static public CacheScope getCacheScopeByID(@NotNull String cacheScopeID)
			throws InvalidUsageException {
		if (cacheScopeID.isEmpty()) {
			throw new InvalidUsageException();
		}

		// "N" followed by a decimal user ref, for example "N42", gives user scope 42. A
		// non-numeric or out-of-range tail, for example "N99999999999", falls through to
		// InvalidUsageException.
		if (cacheScopeID.charAt(0) == "N".charAt(0)) {
			try {
				return new CacheScope(Integer.valueOf(Integer.parseInt(cacheScopeID.substring(1))));
			}
			catch (NumberFormatException e) {
				// Not a valid integer.
			}
		}
		else if (cacheScopeID.charAt(0) == "G".charAt(0)) {
			// "G" followed by the group id, for example "Gabc", gives group scope "abc".
			return new CacheScope(cacheScopeID.substring(1));
		}

		// Invalid cache scope ID.
		throw new InvalidUsageException();
	}

	/**
	 * Change the scope of an entry.
	 *
	 * <b>REQUIRED locking:</b>
	 * <br>Owner-lock (for moving to avoid interleaved concurrent scope change)
	 * <br>Old-scope-lock (for deleting)
	 * <br>New-scope-lock (for adding)
	 * <br>WRITE(entry)
	 *
	 * @param entry The entry to move.
	 * @param oldScope Current scope of the entry.
	 * @param newScope New scope of the entry.
	 */
	public void doChangeEntryScope(@NotNull final ELEM_T entry, @NotNull CacheScope oldScope, @NotNull CacheScope newScope)
			throws InternalServerException, ScopeDisabledException
	{
		assert (entry.getSeqNo() != null);

		// Scope not changed?
		if(newScope.isSameScope(oldScope)) {
			return;
		}

		// Takes the new-scope lock and then the entry write lock. The owner lock and old-scope
		// lock must already be held by the caller.
		try (
				Sync.Lock newScopeLock = Sync.getLock(mMultiLockOfEntries, newScope);
				Sync.Lock entryWriteLock = Sync.getWriteLock(entry)
		) {

			//recheck the scopes
			verifyScopeNotDisabled(oldScope);
			// Both scopes are checked again under the locks, because either may have been disabled
			// since the caller checked.
			verifyScopeNotDisabled(newScope);

			// The entry is moved before it leaves the old scope's cache and registry key. It is
			// re-added to the cache and stored only after its name is made unique.
			entry.moveToNewScope(oldScope, newScope);

			// Delete entry from cache in old scope.
			try
			{
				// The entry is dropped from the cache before its registry reference in the old
				// scope is deleted.
				mEntries.remove(entry.getSeqNo());

				// Delete entry from registry in old scope.
				LUIMain.getRegistry().delete(
						getBaseKey().subkeyForScope(oldScope),
						LUIReg.Entry.make(entry.getSeqNo()));
			}
			catch (ZXObjectStoreException ex){
				// Unable to access requested UIO.
				throw new InternalServerException("Error when trying to delete " + getMyName() + " " + entry.getSeqNo(), ex);
			}

			// The original name is captured once, so every suffix is applied to it and not to the
			// previous attempt. The suffix starts at 1 and grows by one per retry.
			String potentialNewName = entry.getCompareAttribute();

			// append an increasing suffix until the name is unique in the new scope
			int suffix = 1;
			// The loop ends only when no entry in the new scope has the entry's current name.
			// findSeqNoOfEntry asserts a lock on the multi-lock, which newScopeLock provides here.
			while (existsEntryWithCompareAttribute(newScope, entry.getCompareAttribute())) {
				try {
					entry.makeUniqueCompareAttribute(
							potentialNewName, String.valueOf(suffix++)
					);
				} catch (Exception ex) {
					throw new InternalServerException("Unable to change entry scope", ex);
				}
			}

			// add entry to cache in new scope
			addEntryToCache(entry, newScope);

			// save the entry
			entry.store(
					newScope
			);
		}
	}

	/**
	 * This is the actual implementation of the scope change function.
	 *
	 * @param oldScope Old scope.
	 * @param newScope New scope.
	 */
	public void doChangeScope(@NotNull final CacheScope oldScope,
							  @NotNull final CacheScope newScope)
			throws InternalServerException, ScopeDisabledException
	{
		verifyScopeNotDisabled(oldScope);
		verifyScopeNotDisabled(newScope);

		final LUIReg.Key scopeKey = getBaseKey().subkeyForScope(oldScope);

		try
		{
			for (LUIReg.Entry entryKey : LUIMain.getRegistry().getEntries(scopeKey))
			{
				final CachedEntry entry = getEntry(oldScope, entryKey.mName);

				if (entry != null)
				{
					// Entries that cannot be loaded or are cached under another scope are skipped.
					doChangeEntryScope((ELEM_T) entry, oldScope, newScope);
				}
			}
		}
		catch(ZXObjectStoreException ex)
		{
			throw new InternalServerException(ex);
		}
	}


	public static void verifyScopeNotDisabled(@NotNull CacheScope scope)
			throws ScopeDisabledException
	{
		if (scope.isScopeDisabled())
		{
			if (!scope.isGroupScope())
			{ //then the scope will include the user
				// For a disabled user scope, the scope is replaced by the one the user cache
				// returns for that ref, so the exception reports that user.
				scope = LUIMain.getUserCache().getUser(
								scope.getmRef()
				);
			}
			throw new ScopeDisabledException(scope);
		}
	}

	public static class ScopeDisabledException
			extends Exception
	{

		public final String mScopeName;
		public final boolean mGroupScope;

		public ScopeDisabledException(@NotNull CacheScope scope)
		{
			super(getMessage(scope));
			mGroupScope = scope.isGroupScope();
			mScopeName = mGroupScope ? scope.getGroupNameOfGroupScope() : scope.getUserNameOfSingleUserScope();
		}

		@NotNull
		private static String getMessage(@NotNull CacheScope scope)
		{
			if (scope.isGroupScope())
			{
				return "Group '" + scope.getGroupNameOfGroupScope() + "' is currently disabled";
			} else
			{
				return "User '" + scope.getUserNameOfSingleUserScope() + "' is currently disabled";
			}
		}
	}

	/**
	 * Returns the number of single-user and group scope keys of this cache.
	 */
	public int getTotalCount() throws InternalServerException
	{
		try
		{
			return LUIMain.getRegistry().getSubkeys(getBaseKey().subkeyForSingle()).size() +
					LUIMain.getRegistry().getSubkeys(getBaseKey().subkeyForGroup()).size();
		} catch (ZXObjectStoreException ex)
		{
			throw new InternalServerException(ex);
		}
	}

	/**
	 * Returns an iterator over all entries.
	 * The iteration is unordered.
	 */
	@NotNull
	public ExceptionAwareIterator<EntryInfo<ELEM_T>> getEntryList() {
		// The outer iterator yields exactly two inner iterators, single-user owners first and then
		// groups.
		return NestedExceptionAwareIterator.getSimpleInstance(
				new ExceptionAwareIterator<ExceptionAwareIterator<EntryInfo<ELEM_T>>>() {

					private int mCount;

					private boolean mHasNext = true;

					@Override
					public boolean hasNext() {
						return mHasNext;
					}

					@Override
					public ExceptionAwareIterator<EntryInfo<ELEM_T>> next() throws IteratorException {
						if (mHasNext) {
							// mCount tells the first call (single-user key) from the second (group
							// key). A third call throws NoSuchElementException.
							if (mCount == 0) {
								mCount++;

								return new NestedExceptionAwareIterator<>(
										new EntryIteratorProducerForBaseKey(
												CacheBase.this.getBaseKey().subkeyForSingle()
										)
								);
							}

							mHasNext = false;

							return new NestedExceptionAwareIterator<>(
									new EntryIteratorProducerForBaseKey(
											CacheBase.this.getBaseKey().subkeyForGroup()
									)
							);
						} else {
							throw new NoSuchElementException("No more elements");
						}
					}
				}
		);
	}

	/**
	 * Returns a sorted collection of all entry seq-nos.
	 * The sort order is defined by the entry's compare string.
	 *
	 * @return A sorted collection of all entry seq-nos.
	 */
	@NotNull
	public Iterator<Pair<String, ComparableCacheScope>> getEntrySeqNosOrdered() throws InternalServerException
	{
		try
		{
			// Orders by compare attribute first. On equal names, a null scope sorts before a
			// non-null one, and two non-null scopes are compared. The comparator never returns 0,
			// even for equal names and equal scopes, so the TreeSet keeps every entry instead of
			// dropping ones with the same name.
			final TreeSet<Pair<String,Pair<String, ComparableCacheScope>>> set = new TreeSet<>((p1,p2) -> {

				int i = ATTRIBUTE_COMPARATOR.compare(p1.mFirst, p2.mFirst);
				if (i != 0)
				{
					return i;
				}
				else
				{
					final boolean p1Ok = (p1.mSecond.mSecond != null);
					final boolean p2Ok = (p2.mSecond.mSecond != null);

					if (p1Ok && p2Ok)
					{
						i = p1.mSecond.mSecond.compareTo(p2.mSecond.mSecond);
						if (i != 0)
						{
							return i;
						}
						else
						{
							return -1;
						}
					}
					else
					{
						if (p1.mSecond.mSecond == null)
						{
							return -1;
						}
						else
						{
							return 1;
						}
					}
				}
			}
			);

			// This overload returns every entry, and the scope is only used for ordering.
			final UserCache userCache = LUIMain.getUserCache();

			final Vector usrScopeKeys = LUIMain.getRegistry().getSubkeys(getBaseKey().subkeyForSingle());
			for (int j=0; j < usrScopeKeys.size(); j++)
			{
				final LUIReg.Key usrScopeKey = (LUIReg.Key)usrScopeKeys.elementAt(j);

				final Integer userRef = getSingleUserRefFromKey(usrScopeKey);
				final CacheScope cacheScope = new CacheScope(userRef);

				final Vector scopeKeys = LUIMain.getRegistry().getEntries(usrScopeKey);

				for(int i = 0; i < scopeKeys.size(); i++)
				{
					final LUIReg.Entry entryKey =
							(LUIReg.Entry)scopeKeys.elementAt(i);

					// Called without a scope, so an entry already in memory is returned even if
					// its recorded scope differs from this key.
					final CachedEntry entryOpt = this.mEntries.get(
							entryKey.mName,
							() -> new ZLoadingInfo<>(
									CacheBase.this,
									usrScopeKey,
									entryKey,
									cacheScope
							)
					);

					if (entryOpt != null)
					{

						ComparableCacheScope comparableCacheScope = null;

						// A user unknown to the user cache gets a null scope, which sorts before
						// known owners with the same name.
						if (userCache.getUser(userRef) != null)
						{
							comparableCacheScope = new ComparableCacheScope(cacheScope);
						}

						set.add(
								new Pair<>(
										entryOpt.getCompareAttribute(),
										new Pair<>(entryKey.mName, comparableCacheScope)
								)
						);
					}
				}
			}

			// Caches the member count per group id, so the group lookup runs at most once per
			// group.
			final Hashtable<String, Integer> groupIdsOfUnprotectedGroups = new Hashtable<>();

			final Vector grpScopeKeys = LUIMain.getRegistry().getSubkeys(getBaseKey().subkeyForGroup());
			for (int j=0; j < grpScopeKeys.size(); j++)
			{
				final LUIReg.Key grpScopeKey = (LUIReg.Key)grpScopeKeys.elementAt(j);

				final String groupId = getGroupUniqueIdFromKey(grpScopeKey);

				final CacheScope cacheScope = new CacheScope(groupId);

				final Vector scopeKeys = LUIMain.getRegistry().getEntries(grpScopeKey);

				for(int i = 0; i < scopeKeys.size(); i++)
				{

					final LUIReg.Entry entryKey =
							(LUIReg.Entry)scopeKeys.elementAt(i);

					final CachedEntry entryOpt = this.mEntries.get(
							entryKey.mName,
							() -> new ZLoadingInfo<>(
									CacheBase.this,
									grpScopeKey,
									entryKey,
									cacheScope
							)
					);

					if (entryOpt != null)
					{

						Integer groupMemberCount = groupIdsOfUnprotectedGroups.get(groupId);
						if (groupMemberCount == null)
						{
							groupMemberCount = LUIMain.getGroupMembers(() -> groupId).size();
							groupIdsOfUnprotectedGroups.put(groupId, groupMemberCount);
						}


						ComparableCacheScope comparableCacheScope = null;

						// A group with no members gets a null scope, ordered like an unknown user.
						if (groupMemberCount > 0)
						{
							comparableCacheScope = new ComparableCacheScope(cacheScope);
						}

						set.add(
								new Pair<>(
										entryOpt.getCompareAttribute(),
										new Pair<>(
												entryKey.mName,
												comparableCacheScope
										)
								)
						);
					}
				}
			}

			return new SeqNoIterator<>(set.iterator());
		}
		catch (final ZXObjectStoreException | ZXRemoteException ex)
		{
			throw new InternalServerException("Could not access registry to get " + getMyName() + " list", ex);
		}
	}

	/**
	 * Returns a sorted collection of entry seq-nos.
	 * The sort order is defined by the entry's compare string.
	 * Without a scope, only entries of non-existing users and of groups without members are returned.
	 *
	 * @return A sorted collection of entry seq-nos.
	 */
	@NotNull
	public Iterator<String> getEntrySeqNosOrdered(@Nullable final CacheScope inScope)
			throws InternalServerException
	{
		try
		{
			final TreeSet<Pair<String,String>> set =
					new TreeSet<>(
							(p1,p2) -> {

								int i = ATTRIBUTE_COMPARATOR.compare(p1.mFirst, p2.mFirst);
								if (i != 0)
								{
									return i;
								}
								else
								{
									// Never returns 0, so entries sharing a compare attribute are
									// all kept in the set rather than treated as duplicates.
									return -1;
								}
							}
					);

			if (inScope != null)
			{
				final LUIReg.Key currScopeKey =
						getBaseKey().subkeyForScope(inScope);

				Vector scopeKeys = LUIMain.getRegistry().getEntries(currScopeKey);

				for(int i = 0; i < scopeKeys.size(); i++)
				{
					final LUIReg.Entry entryKey =
							(LUIReg.Entry)scopeKeys.elementAt(i);

					try {
						final CachedEntry entryOpt = this.mEntries.get(
								entryKey.mName,
								inScope,
								() -> new ZLoadingInfo<>(
										CacheBase.this, currScopeKey, entryKey,
										inScope
								)
						);

						if (entryOpt != null) {
							set.add(
									new Pair<>(
											entryOpt.getCompareAttribute(),
											entryKey.mName
									)
							);
						}
					} catch (ZXWrongScopeException ignored) {
						//entry belongs to another scope, skip it
					}
				}
			}
			else
			{
				final UserCache userCache = LUIMain.getUserCache();

				final Vector usrScopeKeys = LUIMain.getRegistry().getSubkeys(getBaseKey().subkeyForSingle());
				for (int j=0; j < usrScopeKeys.size(); j++)
				{
					final LUIReg.Key usrScopeKey = (LUIReg.Key)usrScopeKeys.elementAt(j);

					final Integer userRef = getSingleUserRefFromKey(usrScopeKey);

					// Only entries of users no longer known to the user cache are listed.
					if (userCache.getUser(userRef) == null)
					{
						final Vector scopeKeys = LUIMain.getRegistry().getEntries(usrScopeKey);

						for(int i = 0; i < scopeKeys.size(); i++)
						{

							final LUIReg.Entry entryKey =
									(LUIReg.Entry)scopeKeys.elementAt(i);

							final CachedEntry entryOpt = this.mEntries.get(
									entryKey.mName,
									() -> new ZLoadingInfo<>(
											CacheBase.this,
											usrScopeKey,
											entryKey,
											new CacheScope(userRef)
									)
							);

							if (entryOpt != null) {
								set.add(
										new Pair<>(
												entryOpt.getCompareAttribute(),
												entryKey.mName
										)
								);
							}
						}
					}
				}

				final Hashtable<String, Integer> groupIdsOfUnprotectedGroups = new Hashtable<>();

				final Vector grpScopeKeys = LUIMain.getRegistry().getSubkeys(getBaseKey().subkeyForGroup());
				for (int j=0; j < grpScopeKeys.size(); j++)
				{

					final LUIReg.Key grpScopeKey = (LUIReg.Key)grpScopeKeys.elementAt(j);

					final String groupId = getGroupUniqueIdFromKey(grpScopeKey);

					Integer groupMemberCount = groupIdsOfUnprotectedGroups.get(groupId);
					if (groupMemberCount == null) {
						groupMemberCount = LUIMain.getGroupMembers(() -> groupId).size();
						groupIdsOfUnprotectedGroups.put(groupId, groupMemberCount);
					}

					// Only groups with no members are listed.
					if (groupMemberCount == 0)
					{

						final Vector scopeKeys = LUIMain.getRegistry().getEntries(grpScopeKey);

						for(int i = 0; i < scopeKeys.size(); i++)
						{

							final LUIReg.Entry entryKey =
									(LUIReg.Entry)scopeKeys.elementAt(i);

							final CachedEntry entryOpt = this.mEntries.get(
									entryKey.mName,
									() -> new ZLoadingInfo<>(
											CacheBase.this,
											grpScopeKey,
											entryKey,
											new CacheScope(groupId)
									)
							);

							if (entryOpt != null)
							{
								set.add(
										new Pair<>(
												entryOpt.getCompareAttribute(),
												entryKey.mName
										)
								);
							}
						}
					}
				}
			}

			return new SeqNoIterator<>(set.iterator());
		}
		catch (final ZXObjectStoreException | ZXRemoteException ex)
		{
			throw new InternalServerException("Could not access registry to get " + getMyName() + " list", ex);
		}
	}

	/**
	 * Returns an iterator over all owner scopes of entries.
	 * The iteration is unordered.
	 */
	@NotNull
	public Iterator<CacheScope> getOwnerList()
			throws ZXObjectStoreException
	{
		final Vector<CacheScope> result = new Vector<>();

		Vector usrScopeKeys = LUIMain.getRegistry().getSubkeys(getBaseKey().subkeyForSingle());

		for(int i=0; i<usrScopeKeys.size(); i++)
		{
			LUIReg.Key scopeKey = (LUIReg.Key)usrScopeKeys.elementAt(i);

			// One scope is added per owner subkey, whether or not the owner has entries.
			result.add(
					new CacheScope(
					getSingleUserRefFromKey(scopeKey))
			);
		}

		Vector grpScopeKeys = LUIMain.getRegistry().getSubkeys(getBaseKey().subkeyForGroup());

		for(int i=0; i<grpScopeKeys.size(); i++)
		{
			LUIReg.Key scopeKey = (LUIReg.Key)grpScopeKeys.elementAt(i);

			result.add(
					new CacheScope(
					getGroupUniqueIdFromKey(scopeKey))
			);
		}

		return result.iterator();
	}

	/**
	 * Searches for an entry scope.
	 * The search is linear in the number of entries of all scopes.
	 *
	 * @param seqNo The sequence number of the UIO object.
	 * @return The scope or <b>null</b> if not found.
	 */
	@Nullable
	public CacheScope getScopeForSeqNo(@NotNull final String seqNo)
			throws InternalServerException
	{
		try
		{
			Vector usrScopeKeys = LUIMain.getRegistry().getSubkeys(getBaseKey().subkeyForSingle());
			for (int j=0; j < usrScopeKeys.size(); j++)
			{
				LUIReg.Key scopeKey = (LUIReg.Key)usrScopeKeys.elementAt(j);

				Vector scopeKeys = LUIMain.getRegistry().getEntries(scopeKey);
				for(int i = 0; i < scopeKeys.size(); i++)
				{
					LUIReg.Entry entryKey = (LUIReg.Entry)scopeKeys.elementAt(i);

					if(seqNo.equals(entryKey.mName))
					{
						return new CacheScope(
								getSingleUserRefFromKey(scopeKey)
						);
					}
				}
			}

			Vector grpScopeKeys = LUIMain.getRegistry().getSubkeys(getBaseKey().subkeyForGroup());
			for (int j=0; j < grpScopeKeys.size(); j++)
			{
				LUIReg.Key scopeKey = (LUIReg.Key)grpScopeKeys.elementAt(j);

				Vector scopeKeys = LUIMain.getRegistry().getEntries(scopeKey);
				for(int i = 0; i < scopeKeys.size(); i++)
				{
					LUIReg.Entry entryKey = (LUIReg.Entry)scopeKeys.elementAt(i);

					if(seqNo.equals(entryKey.mName))
					{
						return new CacheScope(
								getGroupUniqueIdFromKey(scopeKey)
						);
					}

				}
			}

			// User scopes are searched before group scopes, so if a seqNo appears under both, the
			// user scope is returned.
			return null;
		}
		catch(ZXObjectStoreException ex) {
			throw new InternalServerException(ex);
		}
	}

	/**
	 * This method extracts only the unique id of a group from a given key.
	 */
	@NotNull
	private String getGroupUniqueIdFromKey(@NotNull final LUIReg.Key groupKey)
	{
		return groupKey.getLastSubkey();
	}

	/**
	 * This method extracts a user-ref from a key, which points to a single-user-level entry.
	 */
	@NotNull
	private Integer getSingleUserRefFromKey(@NotNull final LUIReg.Key userScopeKey)
	{
		// The last subkey of a single-user key must be a decimal integer, otherwise
		// Integer.valueOf throws NumberFormatException.
		return Integer.valueOf(userScopeKey.getLastSubkey());
	}

	/**
	 * Returns the base registry-key of this cache.
	 * The entries are stored below its single-user and group subkeys, whose last subkey
	 * identifies the user or the group.
	 */
	@NotNull
	protected abstract LUIReg.Key getBaseKey();
	/**
	 * Returns the name of the entry used for logging and debugging.
	 */
	@NotNull
	protected abstract String getMyName();

	/**
	 * Exception thrown if an entry with the requested name already exists in the scope.
	 */
	public static class EntryNameAlreadyExistsException extends Exception
	{
		public final CachedEntry mConflictingEntry;

		public EntryNameAlreadyExistsException(CachedEntry conflictingEntry) {
			this.mConflictingEntry = conflictingEntry;
		}
	}

	/**
	 * Thrown if the new name of an entry is empty
	 */
	public static class InvalidEmptyEntryNameException extends Exception {

	}

	/**
	 * Thrown if the new name of an entry exceeds the maximal allowed length
	 */
	public static class InvalidTooLongEntryNameException extends Exception {
		public final int mMaxLength;

		public InvalidTooLongEntryNameException(final int maxLength) {
			mMaxLength = maxLength;
		}

	}

	/**
	 * Basis interface of all cached entries
	 */
	public interface CachedEntry extends Serializable, Sync.ReadWriteTarget
	{
		void moveToNewScope(@NotNull CacheScope oldScope, @NotNull CacheScope newScope)
				throws InternalServerException, ScopeDisabledException;
		void delete(boolean force)
				throws InternalServerException;

		@NotNull
		String getCompareAttribute()
				throws InternalServerException;

		void makeUniqueCompareAttribute(@NotNull String initialNameToChange, @NotNull String suffix);

		void renameCompareAttribute(@NotNull String newName, @NotNull CacheScope scope)
				throws InternalServerException;

		@Nullable
		String getSeqNo();

		CachedEntry store(@NotNull CacheScope requestedScope)
				throws InternalServerException;
	}

	/**
	 * Class used to guard sequence numbers from multi-thread access.
	 */
	static public class SeqNoSynchronizer
	{
		@NotNull
		private final LUIReg.Key mBaseKey;
		@NotNull
		private final LUIReg.Entry mNextSeqNoEntryName;

		public SeqNoSynchronizer(@NotNull final LUIReg.Key baseKey, @NotNull final LUIReg.Entry nextSeqNoEntryName)
		{
			mBaseKey = baseKey;
			mNextSeqNoEntryName = nextSeqNoEntryName;
		}

		@NotNull
		public synchronized String getNextSeqNo()
				throws ZXObjectStoreException
		{
			LUIReg reg = LUIMain.getRegistry();
			// A missing counter counts as 0. The current value is returned and value+1 is stored,
			// so the first call yields "0". The synchronized keyword only serializes callers of
			// this instance.
			Integer value = (Integer)reg.get(mBaseKey, mNextSeqNoEntryName);
			if (value == null)
			{
				value = 0;
			}
			reg.put(mBaseKey, mNextSeqNoEntryName, value+1);
			return value.toString();
		}

		/**
		 * Method that increases the next-available-seqno to a greater value.
		 * The maximum of the registered counter and the given max-value plus one is then put into the
		 * next-available-seqno.
		 *
		 * @param maxValue The max seqNo that should be registered.
		 */
		public synchronized void registerMaxSeqNoAfterImport(int maxValue)
				throws ZXObjectStoreException
		{
			final LUIReg reg = LUIMain.getRegistry();

			Integer value = (Integer)reg.get(mBaseKey, mNextSeqNoEntryName);
			if (value == null)
			{
				value = 0;
			}
			// The result is the larger of counter and maxValue, plus one. For example, counter 5
			// with maxValue 9 stores 10, and counter 12 with maxValue 9 stores 13.
			reg.put(
					mBaseKey, mNextSeqNoEntryName, Math.max(value, maxValue)+1
			);
		}
	}

	/**
	 * Tells the loader which registry key and entry to read, and which scope to record for the
	 * loaded element.
	 */
	private static class ZLoadingInfo<CACHE_ELEM_T extends CachedEntry> {

		@NotNull
		private final CacheBase<CACHE_ELEM_T> mCache;

		@NotNull
		private final LUIReg.Key mRegistryKey;

		@NotNull
		private final LUIReg.Entry mRegistryEntry;

		@NotNull
		private final CacheScope mCacheScope;

		private ZLoadingInfo(
				@NotNull CacheBase<CACHE_ELEM_T> cache,
				@NotNull LUIReg.Key registryKey,
				@NotNull LUIReg.Entry registryEntry,
				@NotNull CacheScope cacheScope
		) {
			mCache = cache;
			mRegistryKey = registryKey;
			mRegistryEntry = registryEntry;
			mCacheScope = cacheScope;
		}
	}

	/**
	 * Signals that a cached element belongs to a different scope than the one requested.
	 */
	private static class ZXWrongScopeException extends Exception {
	}

	public static class EntryInfo<ENTRY_T> {
		@NotNull
		public final ENTRY_T mEntry;
		@NotNull
		public final CacheScope mOwner;

		public EntryInfo(@NotNull final ENTRY_T mEntry, @NotNull final CacheScope owner) {
			this.mEntry = mEntry;
			mOwner = owner;
		}
	}

	/**
	 * Wraps a memory cache keyed by seqNo and records, per seqNo, the scope the element was read
	 * or put under.
	 */
	public static class ScopeAwareSynchronizedMemoryCache<SCOPEELEM_T extends CachedEntry> {

		@NotNull
		private final SynchronizedMemoryCache<String, SCOPEELEM_T> mWrappedCache;
		@NotNull
		private final Map<String, CacheScope> mScopeMap;

		public ScopeAwareSynchronizedMemoryCache(Class<SCOPEELEM_T> elementClass) {
			mScopeMap = Collections.synchronizedMap(new HashMap<>());
			mWrappedCache = new SynchronizedMemoryCache<>(elementClass);
		}

		public void put(
				@SuppressWarnings("NullableProblems")
				@NotNull final String seqNo,
				@SuppressWarnings("NullableProblems")
				@NotNull SCOPEELEM_T element,
				@SuppressWarnings("NullableProblems")
				@NotNull CacheScope scope
		) {
			// The element and its scope are kept in two maps. put, remove and clear always update
			// both, so they stay in step.
			mWrappedCache.put(seqNo, element);
			mScopeMap.put(seqNo, scope);
		}

		@Nullable
		public SCOPEELEM_T get(
				@NotNull final String seqNo,
				@Nullable final CacheScope scope,
				@NotNull final SupplierXA<ZLoadingInfo<SCOPEELEM_T>> loadingInfoSupplier
		) throws ZXWrongScopeException, InternalServerException {
			final SCOPEELEM_T result = get(seqNo, loadingInfoSupplier);

			if (result == null) {
				return null;
			} else if (scope != null && !scope.isSameScope(mScopeMap.get(seqNo))) {
				throw new ZXWrongScopeException();
			}

			return result;
		}

		@Nullable
		public SCOPEELEM_T get(
				@NotNull final String seqNo,
				@NotNull final SupplierXA<ZLoadingInfo<SCOPEELEM_T>> loadingInfoSupplier
		) throws InternalServerException {

			return mWrappedCache.get(
					seqNo,
					(loadingEntry) -> {
						final ZLoadingInfo<SCOPEELEM_T> loadingInfo = loadingInfoSupplier.get();

						if (loadingInfo == null) {
							return null;
						}

						try {
							//read from disk
							@Nullable
							final SCOPEELEM_T element =
									(SCOPEELEM_T) LUIMain.getRegistry().get(
											loadingInfo.mRegistryKey,
											loadingInfo.mRegistryEntry
									);

							if (element != null) {

								// The subclass hook runs before the element is handed back to the
								// memory cache.
								final SCOPEELEM_T postProcessedElement =
										loadingInfo.mCache.doAfterCacheGetFromDisk(element);

								// The scope map is written only when an element is actually read
								// from the registry. It records the scope of the key it was read
								// from, so a later scoped get can detect a mismatch.
								mScopeMap.put(seqNo, loadingInfo.mCacheScope);

								return postProcessedElement;
							} else {

								return null;
							}
						} catch (ZXObjectStoreException ex) {
							throw new InternalServerException("Error when trying to get " + loadingInfo.mCache.getMyName() + " " + loadingInfo.mRegistryEntry, ex);
						}
					}
			);
		}

		@Nullable
		public SCOPEELEM_T getIfInMemory(
				@Nullable final String seqNo,
				@Nullable final CacheScope scope
		) throws ZXWrongScopeException {

			final SCOPEELEM_T result = mWrappedCache.getIfInMemory(seqNo);

			if (result == null) {

				return null;
			}

			if (scope != null && !scope.isSameScope(mScopeMap.get(seqNo))) {

				throw new ZXWrongScopeException();
			}

			return result;
		}

		@Nullable
		public CacheScope getScopeOfEntry(
				@NotNull final String seqNo
		) {
			return mScopeMap.get(seqNo);
		}

		public void clear() {

			mWrappedCache.clear();
			mScopeMap.clear();
		}

		public void remove(
				@NotNull final String seqNo
		) {
			mWrappedCache.remove(seqNo);
			mScopeMap.remove(seqNo);
		}

		public int getValuesInMemoryCount() {

			return mWrappedCache.getValuesInMemoryCount();
		}
	}

	/**
	 * An iterator returning only second part of pairs.
	 * This can be used for just dropping the explicit sort values used for sorting the lists according to case insensitivity etc.!
	 */
	public static class SeqNoIterator<T1,T2> implements Iterator<T2> {

		@NotNull
		private final Iterator<Pair<T1, T2>> mInnerIterator;

		public SeqNoIterator(@NotNull Iterator<Pair<T1, T2>> innerIterator) {

			mInnerIterator = innerIterator;
		}

		@Override
		public boolean hasNext() {

			return mInnerIterator.hasNext();
		}

		@Override
		public T2 next() {

			// Returns only the seqNo part, dropping the sort key.
			return mInnerIterator.next().mSecond;
		}

		@Override
		public void remove() {

			// The iterator is read-only.
			throw new UnsupportedOperationException();
		}
	}

	private class EntryIteratorProducerForBaseKey
			implements NestedExceptionAwareIterator.Producer<LUIReg.Key, LUIReg.Entry, EntryInfo<ELEM_T>> {

		@NotNull
		private final LUIReg.Key mBaseKey;

		@Nullable
		private LUIReg.Key mCurrentSubKey;

		@Nullable
		private CacheScope mCurrentCacheScope;

		private final boolean mIsSingleScopes;

		private EntryIteratorProducerForBaseKey(
				@NotNull final LUIReg.Key baseKey
		) {

			// the base key must be either the single-user or the group subkey
			assert (
					CacheBase.this.getBaseKey().subkeyForSingle().equals(baseKey)
			) || (
					CacheBase.this.getBaseKey().subkeyForGroup().equals(baseKey)
			);

			mBaseKey = baseKey;
			// Decides whether the last subkey of each owner key is read as a user ref or as a
			// group id.
			mIsSingleScopes = CacheBase.this.getBaseKey().subkeyForSingle().equals(baseKey);
		}

		@NotNull
		public ExceptionAwareIterator<LUIReg.Key> produceMainIterator() throws Exception {

			return new ExceptionAwareIteratorWrapper<>(
					LUIMain.getRegistry().getSubkeys(mBaseKey).iterator()
			);
		}

		@Override
		@NotNull
		public ExceptionAwareIterator<LUIReg.Entry> produceNextInnerIterator(LUIReg.Key subKey) throws Exception {

			// The current subkey and scope are kept in fields for produceValue. Values of one
			// owner must therefore be produced before the next inner iterator is requested.
			mCurrentSubKey = subKey;

			if (mIsSingleScopes) {
				//read out the single-ref!!!
				mCurrentCacheScope = new CacheScope(
						getSingleUserRefFromKey(mCurrentSubKey)
				);
			} else {
				mCurrentCacheScope = new CacheScope(
						getGroupUniqueIdFromKey(mCurrentSubKey)
				);
			}



			return new ExceptionAwareIteratorWrapper<>(
					LUIMain.getRegistry().getEntries(mCurrentSubKey).iterator()
			);
		}

		@Override
		@Nullable
		public EntryInfo<ELEM_T> produceValue(@NotNull LUIReg.Entry entryKey) throws Exception {

			assert (mCurrentSubKey != null);
			assert (mCurrentCacheScope != null);

			final LUIReg.Key finalOwner = mCurrentSubKey;
			final LUIReg.Entry finalEntryKey = entryKey;
			final CacheScope usingCacheScope = mCurrentCacheScope;

			// A null result means the registry entry could not be read, and no EntryInfo is
			// produced for it.
			ELEM_T result = mEntries.get(
					entryKey.mName,
					() -> new ZLoadingInfo<>(
							CacheBase.this,
							finalOwner,
							finalEntryKey,
							usingCacheScope
					)
			);

			if (result == null) {
				return null;
			} else {
				return new EntryInfo<>(result, usingCacheScope);
			}
		}
	}

}
