package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.SingletonException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DatabaseConnectionSettings;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesJDBC;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesLDAP;
import com.mitevik.lui.model.it019.User;

import java.util.Iterator;
import java.util.Set;

/**
 * This class is a cache with all existing database-connection settings.
 * It offers the functions to manage those settings.
 */
public class DatabaseConnectionSettingsCache extends CacheBase<DatabaseConnectionSettings> {
  /**
   * Set by the first create() call and never reset, so the process can hold at most one instance
   * created through create().
   */
  private static boolean sIsCreated;

  /**
   * The constructor is protected, so outside subclasses and this package this is the way to get an
   * instance. A second call throws SingletonException.
   */
  public static DatabaseConnectionSettingsCache create() throws SingletonException {
    if(sIsCreated) {
      throw new SingletonException("DatabaseConnectionSettingsCache may be instantiated only once");
    }
    // The flag is set before construction, so if the constructor throws, later calls still fail
    // instead of retrying.
    sIsCreated = true;
    return new DatabaseConnectionSettingsCache();
  }

  protected DatabaseConnectionSettingsCache() {
    // The SeqNoSynchronizer uses the same registry key that getBaseKey returns. Entries are
    // guarded by MULTI_CONNECTION_SETTINGS_LOCK.
    super(new SeqNoSynchronizer(LUIReg.Key.USER_DATABASE_CONNECTION, LUIReg.Entry.NEXT_SEQ_NO),
            MULTI_CONNECTION_SETTINGS_LOCK, DatabaseConnectionSettings.class);
  }

  @Override
  @NotNull
  protected LUIReg.Key getBaseKey() {
    // Keep this in step with the key passed to the SeqNoSynchronizer in the constructor.
    return LUIReg.Key.USER_DATABASE_CONNECTION;
  }

  @Override
  @NotNull
  protected String getMyName() {
    return "userDatabaseConnection";
  }

  /**
   * Saves the given settings as a new entry if seqNo is the empty string, or overwrites the entry with that seq-no, if it exists.
   * @param aScope scope instance
   * @param aSeqNo seqNo of entry, or ""
   * @param aValues the new settings, stored in the entry identified by aSeqNo or in a new entry, if no such entry exists
   * @return seqNo of entry (identical to aSeqNo or newly allocated)
   * @throws InternalServerException on error
   */
  @NotNull
  public String saveSettings(@NotNull CacheScope aScope, @NotNull String aSeqNo, @NotNull DatabaseConnectionSettings.Values aValues) throws InternalServerException {
    // NOTE: The existing entry is looked up unlocked first, then checked again under its write lock
    //       to update it without acquiring the whole multi-lock.
    if(!aSeqNo.isEmpty()) { // shortcut- don't look up if we know we won't find anything
      // This lookup holds no lock, so the entry may be deleted before the write lock below is
      // taken.
      DatabaseConnectionSettings settings = getEntry(aScope, aSeqNo);
      if (settings != null) {
        // Only this entry's write lock is taken, never the multi-lock. try-with-resources releases
        // it even if store() throws.
        try (Sync.Lock lock = Sync.getWriteLock(settings)) {
          // we now have exclusive write access to that seqNo's entry- check if it still exists now that we're under lock
          if (getEntry(aScope, aSeqNo) != null) {
            settings.applySettings(aValues);
            settings.store(aScope);
            return aSeqNo; // done
          } // else- it got deleted in a race condition with another thread, so we fall through to allocating a new entry
        }
      }
    }
    // don't have a seqNo or the seqNo does not exist- create a new entry
    DatabaseConnectionSettings settings = new DatabaseConnectionSettings(aValues);
    // Reached for an empty seq-no, an unknown seq-no, or an entry deleted meanwhile. In the last
    // two cases the returned seq-no differs from aSeqNo, so callers must use the return value.
    settings.store(aScope,true);
    addEntryToCache(settings, aScope);
    // After store and addEntryToCache the entry must carry a seq-no. This is checked only when
    // assertions are enabled.
    assert settings.getSeqNo() != null;
    return settings.getSeqNo();
  }


  /**
   * Thrown to signal that the entry had been deleted and thus does not exist in the cache.
   */
  public static class ConnectionDeletedException extends Exception {
  }

  /**
   * Like the method without 'Verified' in its name, but throws a ConnectionDeletedException if aSeqNo
   * does not exist as an entry in the cache.
   * @param aScope scope to use
   * @param aSeqNo seq-no of entry
   * @return the values object stored in the entry [aScope][aSeqNo] (never null)
   * @throws InternalServerException if loading the entry fails
   * @throws ConnectionDeletedException if the entry does not exist in the cache
   */
  @NotNull
  public DatabaseConnectionSettings.Values getVerifiedConnectionValues(@NotNull CacheScope aScope, @NotNull String aSeqNo)
          throws InternalServerException, ConnectionDeletedException {
    final DatabaseConnectionSettings settings = getEntry(aScope, aSeqNo);
    if(settings == null) {
      throw new ConnectionDeletedException();
    }
    return settings.getConnectionValues();
  }

  /**
   * @param aScope scope to use
   * @param aSeqNo seq-no of entry
   * @return the values object stored in the entry in [aScope][aSeqNo], or null if no such entry exists in the scope
   * @throws InternalServerException if loading the entry fails
   */
  @Nullable
  public DatabaseConnectionSettings.Values getConnectionValues(@NotNull CacheScope aScope, @NotNull String aSeqNo)
          throws InternalServerException {
    final DatabaseConnectionSettings settings = getEntry(aScope, aSeqNo);
    if(settings == null) {
      return null;
    }
    return settings.getConnectionValues();
  }

  /**
   * @see #getConnectionValues(CacheScope, String)
   */
  @NotNull
  public DatabaseConnectionValuesJDBC getJDBCConnectionValues(@NotNull CacheScope aScope, @NotNull String aSeqNo)
          throws InternalServerException, ConnectionDeletedException {
    final DatabaseConnectionSettings settings = getEntry(aScope, aSeqNo);
    // An existing entry of the other connection kind is also reported as
    // ConnectionDeletedException, so callers cannot tell the two cases apart.
    if(settings == null || !(settings.getConnectionValues() instanceof DatabaseConnectionValuesJDBC)) {
      throw new ConnectionDeletedException();
    }
    return (DatabaseConnectionValuesJDBC) settings.getConnectionValues();
  }

  /**
   * @see #getConnectionValues(CacheScope, String)
   */
  @NotNull
  public DatabaseConnectionValuesLDAP getLDAPConnectionValues(@NotNull CacheScope aScope, @NotNull String aSeqNo)
          throws InternalServerException, ConnectionDeletedException {
    final DatabaseConnectionSettings settings = getEntry(aScope, aSeqNo);
    // As for JDBC: a non-LDAP entry counts as deleted.
    if(settings == null || !(settings.getConnectionValues() instanceof DatabaseConnectionValuesLDAP)) {
      throw new ConnectionDeletedException();
    }
    return (DatabaseConnectionValuesLDAP) settings.getConnectionValues();
  }


  /**
   * Iterates over the settings in the given scope and returns the seq-no of the first one using equalsIgnorePassword().
   * @param aScope scope to search in
   * @param aValues values to search for (may have password set to null- that doesn't matter for the search)
   * @return seqNo of first equal entry, or null if no equal entry exists in the scope
   * @throws InternalServerException on error
   * @remarks NOTE THAT THE RESULT OF CALLING THIS METHOD IS ONLY RELIABLE IF A CALLER HOLDS THE MULTI LOCK!
   */
  @Nullable
  public String getSeqNoOfEqualSettingsInScope(@NotNull CacheScope aScope, @NotNull DatabaseConnectionSettings.Values aValues)
          throws InternalServerException {
    // The check runs only with assertions enabled. Without them the method runs unlocked and
    // silently.
    assert Sync.hasLock(MULTI_CONNECTION_SETTINGS_LOCK):"Must lock the multi-lock first, otherwise the result of this method it not " +
            "reliable. IMPORTANT: Even if the method is called in a locked context, the result of the method is only " +
            "reliable until the lock is released again.";
    // "First" means first in the order getEntrySeqNosOrdered yields for this scope.
    for(Iterator<String> seqNos = getEntrySeqNosOrdered(aScope); seqNos.hasNext(); ) {
      final DatabaseConnectionSettings entry = getEntry(aScope, seqNos.next());
      // An entry listed but removed before this lookup comes back null and is skipped.
      if(entry != null && entry.getConnectionValues().equalsIgnorePassword(aValues)) {
        return entry.getSeqNo();
      }
    }
    return null;
  }


  /**
   * A lock object that also supports scoped entries for the database-connection settings.
   */
  public static final MultiDatabaseConnectionSettingsLock MULTI_CONNECTION_SETTINGS_LOCK = new MultiDatabaseConnectionSettingsLock();

  /**
   * Lock order: take this lock before any DatabaseConnectionSettings or User lock, or any class in
   * their own LOWER_LEVEL_LOCK_CLASSES. LOWER_LEVEL_LOCK_CLASSES collects all of these.
   */
  public static class MultiDatabaseConnectionSettingsLock extends ScopeAwareMultiLock
  {
    @Override
    public void detectPossibleDeadlock(Sync.LockedObjectList aLockedObjects, boolean aForWrite)
    {
      // Runs only when assertions are enabled, and then checks the held locks against
      // LOWER_LEVEL_LOCK_CLASSES.
      assert Sync.checkNoLowerLevelLockWarnings("DatabaseConnectionSettingsCache.MULTI_CONNECTION_SETTINGS_LOCK",
          aLockedObjects, LOWER_LEVEL_LOCK_CLASSES, LUIMain.sLogger);
    }    public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES; static { LOWER_LEVEL_LOCK_CLASSES = Util.asHashSet(DatabaseConnectionSettings.class, User.class); LOWER_LEVEL_LOCK_CLASSES.addAll(DatabaseConnectionSettings.LOWER_LEVEL_LOCK_CLASSES); LOWER_LEVEL_LOCK_CLASSES.addAll(User.LOWER_LEVEL_LOCK_CLASSES); }

  }
}
