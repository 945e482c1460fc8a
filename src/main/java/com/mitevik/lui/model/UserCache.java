/*
 * Keeps one in-memory and object-store record per account sequence number, and is exported over
 * RMI as the listener that the account hub calls when accounts, groups or identities change.
 * updateUserdataFromRegistry reconciles the stored entries with the account registry, and only
 * after it has run do accountHasChanged and deleteOrResetUser take effect. Entries are created
 * lazily by getUser, which reads the store first and then falls back to scanning the registry's
 * user and administrator lists. Deletion runs a fixed sequence: objects owned by the account, then
 * objects owned by its scope, then settings, and finally the cache and store entry. Every step
 * runs under the static update lock and, when entered from outside, the global gatekeeper.
 */
package com.mitevik.lui.model;

import com.mitevik.hub.AccountChangeListener;
import com.mitevik.hub.AccountValidatorClient;
import com.mitevik.hub.OwnerlessObjects;
import com.mitevik.hub.adminui.AdministratorAccount;
import com.mitevik.hub.adminui.DeleteUserDetails;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.FileObjectStore;
import com.mitevik.lib.io.RMINamedClientSocketFactory;
import com.mitevik.lib.io.RMINamedServerSocketFactory;
import com.mitevik.lib.io.SSLFactoryProvider;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Filter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.ProcessingIterator;
import com.mitevik.lib.util.SingletonException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.SynchronizedMemoryCache;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.action.ExternallyTriggeredAction;
import com.mitevik.lui.actions2.CustomDesignUtil;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.db.tables.ReportRightsTable;
import com.mitevik.lui.hosted.model.SuppressionList;
import com.mitevik.lui.hosted.model.SuppressionListCache;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaSharingApplication;
import com.mitevik.lui.hubplugin.it019.model.SocialSharingBase;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.Administrator;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.JobFilterType;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TriggerableAction;
import com.mitevik.lui.model.it019.TriggerableJobExport;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingSettings;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.preferences.PreferencesScope;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.ReportCache;
import com.mitevik.lui.templates.model.DesignStationeryCache;
import com.mitevik.lui.templates.model.TemplateCache;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Extends UnicastRemoteObject, so the instance is exported as a remote object as soon as the
 * superclass constructor runs. Exactly one instance is intended, and createUserCache enforces
 * this.
 */
public class UserCache extends UnicastRemoteObject implements AccountChangeListener, AccountValidatorClient
{
  /**
   * Set by createUserCache before construction is attempted. A failed construction therefore still
   * makes any later call throw SingletonException.
   */
  private static boolean sIsCreated = false;

  /**
   * Memory-side copies of User entries keyed by account sequence number. The persistent copy lives
   * in the object store under STORE_KEY_USER_PREFIX plus the sequence number, for example
   * "UserCache.User.42" for sequence number 42.
   */
  private final SynchronizedMemoryCache<Integer,User> mUsers = new SynchronizedMemoryCache<>(User.class);

  /**
   * Set at the start of the first updateUserdataFromRegistry run and never cleared. Until it is
   * set, accountHasChanged and deleteOrResetUser do nothing.
   */
  private boolean mUpdateFromRegistryComplete;
  private final int mRMIPort;

  /**
   * Store key prefix for user entries. Code throughout this class recovers the sequence number by
   * stripping its 15 characters from the front of a key.
   */
  public static final String STORE_KEY_USER_PREFIX = "UserCache.User.";

  public static final String USER_CACHE_EXPORT_NAME = "UserCache.ExportName";

  /**
   * Static monitor that serializes registry reconciliation, user data updates and user deletion.
   * The private helpers assert that the calling thread already holds it.
   */
  private static final Object UPDATE_USER_DATA_SYNC = new Object();

  /**
   * Factory for the single instance; the constructor is private. Remote-export or binding failures
   * are rethrown as InternalServerException, so callers handle one exception type.
   */
  public static UserCache createUserCache(int rmiPort, SSLFactoryProvider sslFactoryProvider) throws SingletonException, InternalServerException
  {
    if (sIsCreated)
    {
      throw new SingletonException("UserCache may be instantiated only once");
    }

    sIsCreated = true;

    try
    {
      return new UserCache(rmiPort, sslFactoryProvider);
    }
    catch (RemoteException | AlreadyBoundException e)
    {
      throw new InternalServerException(e);
    }
  }

  /**
   * Exports the object on rmiPort and binds it in a local registry on that same port under
   * USER_CACHE_EXPORT_NAME. Both socket factories switch to SSL exactly when a factory provider is
   * passed.
   */
  private UserCache(int rmiPort, SSLFactoryProvider sslFactoryProvider) throws RemoteException, AlreadyBoundException
  {
    // The export name is handed to the client and server socket factories as well as used for the
    // registry binding, so export and lookup share one identifier.
    super(rmiPort,
        new RMINamedClientSocketFactory(USER_CACHE_EXPORT_NAME, sslFactoryProvider != null),
        new RMINamedServerSocketFactory(USER_CACHE_EXPORT_NAME, sslFactoryProvider != null));

    LUIMain.sLogger.log("Creating registry for user cache at RMI port " + rmiPort);

    // Binding can throw AlreadyBoundException if the name is already taken in that registry. The
    // factory turns this into InternalServerException.
    NetUtil.createLocalRMIRegistryWithNamedSockets(rmiPort, sslFactoryProvider).bind(USER_CACHE_EXPORT_NAME, this);

    mRMIPort = rmiPort;
  }

  public int getmRMIPort()
  {
    return mRMIPort;
  }

  /**
   * Reconciles the store with the account registry. It collects every sequence number that has a
   * stored user entry, removes each number still present among user or administrator accounts
   * while refreshing that user's name and group, and finally deletes the users left over. Sequence
   * number -2 is the exception and keeps its entry. An object-store or remote failure aborts the
   * whole run with InternalServerException.
   */
  public void updateUserdataFromRegistry() throws InternalServerException
  {
    synchronized (UPDATE_USER_DATA_SYNC)
    {
      LUIMain.sLogger.log("Getting user information from account registry");
      // Set before any work is done because deleteOrResetUser, which is called near the end of
      // this method, returns without acting while the flag is false.
      mUpdateFromRegistryComplete = true;

      try
      {
        // build list of references in object store
        final TreeSet<Integer> tSeqNosInObjectStore = new TreeSet<>();

        // For each store key with the user prefix, the callback loads the user through getUser and
        // records its reference. The callback returns whether a user was found.
        LUIMain.getStore().performOnKeysLike(STORE_KEY_USER_PREFIX,
            key -> {
              // Example: the key "UserCache.User.17" gives the substring "17", which parses to
              // sequence number 17. A key whose suffix is not a number makes Integer.valueOf throw
              // NumberFormatException.
              final User user = getUser(Integer.valueOf(key.substring(STORE_KEY_USER_PREFIX.length())));
              final boolean keyMatches = user != null;
              if (keyMatches)
              {
                tSeqNosInObjectStore.add(user.getmRef());
              }
              return keyMatches;
            });

        // iterate over all registry seq nos; the account registry may change while this is happening

        final Iterator<UserAccount> userAccounts = LUIMain.getAccounts();
        // Both iterators are obtained before either is walked. The registry may change during the
        // loops, so an account added in the meantime may or may not be seen.
        final Iterator<AdministratorAccount> administratorAccounts = LUIMain.getAdministrators();

        // handle all user accounts
        while (userAccounts.hasNext())
        {
          final UserAccount account = userAccounts.next();

          //remove the seq no from the list of seq nos in the object store, because it is still in the account registry
          tSeqNosInObjectStore.remove(account.getmSeqNo());

          try
          {
            // Refreshes the stored name and group from the registry account. A null result means
            // getUser could not load or create the entry, and the suppression-list step is then
            // skipped.
            User user = updateUserData(account.getmSeqNo(),
                                       account.getmUserName(),
                                       account.getmGroupName(),
                                       account.getmIdentitySeqNo());

              if(user != null)
              {
                // Each existing user that was reconciled gets a suppression list created for its
                // existing account, whether or not its data changed.
                LUIMain.getSuppressionListCache().createSuppressionListForExistingAccount(user);
              }
          }
          catch (ZXObjectStoreException | ZXRemoteException e)
          {
            throw new InternalServerException("Unable to change user data", e);
          }
        }

        while(administratorAccounts.hasNext())
        {
          final AdministratorAccount account = administratorAccounts.next();

          //remove the seq no from the list of seq nos in the object store, because it is still in the account registry
          tSeqNosInObjectStore.remove(account.getmSeqNo());

          try
          {
            // Administrators are updated with a null group and -1 as the address reference. A null
            // group makes a user without group scope count as unchanged in group, and -1 skips the
            // address-mapping cleanup.
            User user = updateUserData(account.getmSeqNo(),
                                       account.getmUserName(),
                                       null,
                                       -1);

            if(user != null)
            {
              LUIMain.getSuppressionListCache().createSuppressionListForExistingAccount(user);
            }
          }
          catch (ZXObjectStoreException | ZXRemoteException e)
          {
            throw new InternalServerException("Unable to change user data", e);
          }
        }

        // for all seq nos in object store that were not in the account registry
        for (final Integer addressInObjectStoreNotInRegistry : tSeqNosInObjectStore)
        {
          // the virtual administrator's sequence no is skipped
          if (addressInObjectStoreNotInRegistry.intValue() == -2)
          {
            // that one keeps its existing entry
            continue;
          }
          // otherwise delete the user
          final User user = getUser(addressInObjectStoreNotInRegistry);

          // A group-scope user is deleted with group details. When no group name is recorded, the
          // group-and-last-user variant is chosen; otherwise only the group user is removed. Data
          // is kept in both cases.
          if(user.isGroupScope())
          {
            // The final false for keepUserPrefs makes deleteOrResetUser also remove the entry from
            // mUsers and from the store.
            deleteOrResetUser(addressInObjectStoreNotInRegistry,
                              user.getmGroup(),
                              user.getGroupNameOfGroupScope()==null ? DeleteUserDetails.GROUP_AND_LAST_USER__KEEP_DATA : DeleteUserDetails.GROUP_USER__KEEP_DATA,
                              false,
                              false); // do not keep entries in user cache
          }
          else
          {
            deleteOrResetUser(addressInObjectStoreNotInRegistry,
                              null,
                              DeleteUserDetails.SINGLE_USER__KEEP_DATA,
                              false,
                              false); // do not keep entries in user cache
          }
        }
      }
      catch (ZXObjectStoreException | ZXRemoteException e)
      {
        throw new InternalServerException("Could not retrieve account information from account registry", e);
      }
      LUIMain.sLogger.log("User information from account registry updated");
    }
  }

  /**
   * Answers from the memory cache if possible. The supplier checks the object store for the
   * prefixed key as a fallback, without loading or creating a User.
   */
  public boolean existsUser(Integer userSeqNo)
  {
    return mUsers.existsEntry(userSeqNo,
                              () -> LUIMain.getStore().contains(STORE_KEY_USER_PREFIX+userSeqNo));
  }

  /**
   * Returns a fresh snapshot iterator over the store's user keys; see UserIterator for how entries
   * are resolved.
   */
  public UserIterator getUsers() throws ZXObjectStoreException
  {
    return new UserIterator();
  }

  /**
   * Walks the store keys with the user prefix until the callback first returns true. A null
   * filter, or a key whose user cannot be loaded, never matches, and the method then returns null.
   */
  public User findFirstUserWith(final Filter<User> filter) throws ZXObjectStoreException
  {
    // A one-element array lets the lambda hand the match back, because captured locals must be
    // effectively final.
    final User[] user = {null};
    LUIMain.getStore().performOnFirstKeyLike(STORE_KEY_USER_PREFIX,
        key -> {
          final User userFound =
            getUser(Integer.valueOf(key.substring(STORE_KEY_USER_PREFIX.length())));
          final boolean keyMatches =
            userFound != null && filter != null && filter.isAllowed(userFound);
          if (keyMatches)
          {
            user[0] = userFound;
          }
          return keyMatches;
        });
    return user[0];
  }

  /**
   * Removes the entry for sequence number -2 from both the store and the memory cache. The next
   * getUser(-2) then rebuilds it: the user-account scan is skipped for -2, so only the
   * administrator scan can supply it.
   */
  public void convertOldStyleAdministrator() throws ZXObjectStoreException
  {
    LUIMain.getStore().delete(STORE_KEY_USER_PREFIX + -2);
    mUsers.remove(-2);
  }

  /**
   * gets a user from cache or store; a missing entry is created from the account registry
   */
  public User getUser(final Integer seqNo)
  {
    try
    {
      // The loader runs when the memory cache needs the entry. Its order is: the stored object
      // first, then the user accounts, then the administrator accounts. Any
      // InternalServerException raised inside is logged, and getUser returns null.
      return mUsers.get(seqNo, key -> {

        // check object store and cache if user entry existing
        User user = null;
        try
        {
          user = (User) LUIMain.getStore().get(STORE_KEY_USER_PREFIX + seqNo);
        }
        catch(ZXObjectStoreException e)
        {
          throw new InternalServerException("Error reading user from store", e);
        }

        if (user != null)
        {
          // adjust retained entries during
          // migration if necessary (same as with new user entries)
          if(user.getmGroup() != null && ! user.getmGroup().isEmpty()  && user.getmGroupName() == null)
          {
            user.setmGroupName(user.getmGroup());
          }
          return user;
        }

        try
        {
          // when user is one of registered accounts
          if(seqNo.intValue() != -2)
          {
            Iterator<UserAccount> accounts = LUIMain.getAccounts();
            while(accounts.hasNext())
            {
              final UserAccount account = accounts.next();
              if(seqNo.intValue() == account.getmSeqNo())
              {
                // The first user account with a matching sequence number wins, and the scan stops
                // there.
                user = new User(seqNo, account.getmUserName(), account.getmGroup(), account.getmGroupName());
                break;
              }
            }
          }

          // when user is administrator who has not yet registered
          if(user == null)
          {
            // Reached when no user account matched, or for -2. A match here creates an
            // Administrator, which is stored and cached like any other User.
            Iterator<AdministratorAccount> administrators = LUIMain.getAdministrators();
            while(administrators.hasNext())
            {
              final AdministratorAccount account = administrators.next();
              if(seqNo.intValue() == account.getmSeqNo())
              {
                user = new Administrator(seqNo, account.getmUserName());
                break;
              }
            }
          }
        }
        catch (ZXObjectStoreException | ZXRemoteException e)
        {
          throw new InternalServerException("Could not retrieve account information from account registry", e);
        }

        // A newly built entry is persisted right away. A store failure is only logged and
        // notified; the user is still returned and cached, so the next start may rebuild it.
        if(user != null)
        {
          try
          {
            LUIMain.getStore().put(STORE_KEY_USER_PREFIX + seqNo, user);
          }
          catch (ZXObjectStoreException e)
          {
            LUIMain.sLogger.logAndNotify("Error storing user:\r\n" + Util.getStackTrace(e));
          }
        }
        return user;

      });
    }
    catch (InternalServerException e)
    {
      // All lookup failures end here, so callers of getUser must handle a null result rather than
      // an exception.
      e.logException(LUIMain.sLogger, "Error getting user " + seqNo);
      return null;
    }
  }

  /**
   * Collects the IDs of all jobs whose summary row lists userRef as owner, then clears the owner
   * of each job through the job cache. Jobs that the cache cannot find are skipped.
   */
  private void deleteAllJobRightsAndOwnerships(int userRef) throws InternalServerException
  {
    assert Thread.holdsLock(UPDATE_USER_DATA_SYNC);

    // collect the job IDs first, the jobs are changed afterwards
    final Vector<String> jobIDs = new Vector<>();

    // The select runs inside try-with-resources, so the statement and connection are closed before
    // any job is changed. changeOwner therefore runs with no open result set from this query.
    try(final Connection connection = LUIMain.getMainDBConnection();
        final PreparedStatement selectStatement = connection.prepareStatement("select job_id from " +
                                                                           JobSummariesTable.name() +
                                                                           " where owner_ref = ?"))
    {
      selectStatement.setInt(1, userRef);
      final ResultSet resultSet = selectStatement.executeQuery();

      while(resultSet.next())
      {
        jobIDs.add(resultSet.getString(1));
      }
    }
    catch(SQLException e)
    {
      throw new InternalServerException("Unable to delete all job rights", e);
    }

    // now we update each job: change its owner to null

    final JobCache jobCache = LUIMain.getJobCache();

    // One changeOwner call per collected ID; a failure in getJob propagates and stops the
    // remaining jobs.
    for(String currentJobID : jobIDs)
    {
      final MailJob currentJob = jobCache.getJob(currentJobID);
      if(currentJob != null)
      {
        currentJob.changeOwner(null);
      }
    }
  }

  /**
   * Deletes every report-rights row for the user and commits on the same connection before it
   * closes. An SQLException propagates to deleteOrResetUser, which wraps it.
   */
  private void deleteAllReportRights(int userRef) throws SQLException
  {
    assert Thread.holdsLock(UPDATE_USER_DATA_SYNC);
    try(final Connection connection = LUIMain.getMainDBConnection();
        final PreparedStatement statement = connection.prepareStatement("delete from " +
                                                                     ReportRightsTable.name() +
                                                                     " where user_ref=?"))
    {
      statement.setInt(1, userRef);
      statement.executeUpdate();

      connection.commit();
    }
  }

  /**
   * Puts jobs of a re-enabled scope back into the send queue when they were handled successfully
   * and their extended delivery stop date is still in the future. Jobs that fail to load, have no
   * owner, or whose schedule refuses another send are logged and skipped, one by one.
   */
  public void scheduleJobsAfterReEnablingScope(CacheScope cacheScope) throws InternalServerException
  {
    final JobCache jobCache = LUIMain.getJobCache();

    final StringBuilder jobIdQuerySQLStringBuilder = new StringBuilder();
    jobIdQuerySQLStringBuilder
        .append("select ")
        .append(JobSummariesTable.Col.JOB_ID)
        .append(" from ")
        .append(JobSummariesTable.name())
        .append(" where ")
        .append(JobSummariesTable.Col.STATE)
        .append("=?")
        .append(" and ")
        .append(JobSummariesTable.Col.EXTENDED_DLV_STOP_DATE)
        .append(" is not null")
        .append(" and ")
        .append(JobSummariesTable.Col.EXTENDED_DLV_STOP_DATE)
        .append(">?");

    final String baseJobIdQuerySQL = jobIdQuerySQLStringBuilder.toString();

    // The owner column depends on the scope. Example for a group scope: "... where STATE=? and
    // EXTENDED_DLV_STOP_DATE is not null and EXTENDED_DLV_STOP_DATE>? and owner_group = ?", with
    // the group name bound as the third parameter; a user scope binds its reference to owner_ref
    // instead.
    String jobIdQuerySQL = baseJobIdQuerySQL
            + (cacheScope.isGroupScope()
               ? " and owner_group = ?"
               : " and owner_ref = ?");

    try(final Connection connection = LUIMain.getMainDBConnection();
        final PreparedStatement jobIdQueryStatement = connection.prepareStatement(jobIdQuerySQL))
    {
      // The stop date is compared against the current time in milliseconds, so the column must
      // hold epoch-millisecond values for the filter to select ongoing deliveries.
      final long nowMS = System.currentTimeMillis();
      jobIdQueryStatement.setString(1, StateType.HANDLED_OK.toString());
      jobIdQueryStatement.setLong(2, nowMS);

      if(cacheScope.isGroupScope())
      {
        jobIdQueryStatement.setString(3, cacheScope.getmGroup());
      }
      else
      {
        jobIdQueryStatement.setInt(3, cacheScope.getmRef());
      }

      final ResultSet jobIdResultSet = jobIdQueryStatement.executeQuery();

      while(jobIdResultSet.next())
      {
        final String jobId = jobIdResultSet.getString(1);
        LUIMain.sLogger.log("Found handled job ID with ongoing extended delivery: " + jobId);

        MailJob currentMailJob;

        try
        {
          currentMailJob = jobCache.getJob(jobId);
        }
        catch(InternalServerException isex)
        {
          LUIMain.sLogger.logAndNotify("Unable to load job " + jobId
                                     + ". Skipping job. Reason:\r\n"
                                     + Util.getStackTrace(isex));
          continue;
        }

        // A job without an owner is skipped along with a missing one, because it cannot be
        // scheduled for any account.
        if(currentMailJob == null || currentMailJob.getmOwner() == null)
        {
          LUIMain.sLogger.log("While scheduling extended delivery jobs: Could not load job with ID " + jobId);
          continue;
        }

        try
        {
          // calc new send time
          currentMailJob.getmScheduleInfo().prepareNextSendTimeForExtendedDelivery();

          // The next send time is prepared before queuing. If either schedule exception is thrown,
          // addJob is never reached for that job.
          LUIMain.getSendQueue().addJob(currentMailJob, false);
        }
        catch (ScheduleInfo.ScheduledTimeExceedsExtendedPeriodException e)
        {
          LUIMain.sLogger.log(currentMailJob,"Extended delivery period ended, do not add to queue");
          continue;
        }
        catch (ScheduleInfo.TriggeredExtendedDeliveryEncounteredException e)
        {
          LUIMain.sLogger.log(currentMailJob,"Job with triggered extended delivery, don't add to queue");
          continue;
        }
      }
    }
    catch (SQLException e)
    {
      throw new InternalServerException(e);
    }
  }

  // =========================================================
  // AccountChangeListener implementation START
  // =========================================================

  /**
   * update user name and group when the corresponding account changes
   */
  public void accountHasChanged(int seqNo, String newName, String newGroup, int waAddress)
      throws ZXObjectStoreException, ZXRemoteException
  {
    // Enters the gatekeeper before the update lock. Changes that arrive before the first registry
    // reconciliation are dropped; that run picks up current names and groups anyway.
    try(final Gatekeeper aGatekeeper = LUIMain.GATEKEEPER.enter())
    {
      synchronized (UPDATE_USER_DATA_SYNC)
      {
        if(mUpdateFromRegistryComplete)
        {
          updateUserData(seqNo, newName, newGroup, waAddress);
        }
      }
    }
  }

  @Override
  public void socialMediaApplicationWasAdded(String key, Integer applicationSeqNo)
      throws ZXObjectStoreException
  {
    // Both overloads turn the key into a CacheScope, a group name or an account reference, and
    // share one implementation.
    addNewSocialMediaApplication(applicationSeqNo, new CacheScope(key));
  }

  @Override
  public void socialMediaApplicationWasAdded(Integer key, Integer applicationSeqNo)
      throws ZXObjectStoreException
  {
    addNewSocialMediaApplication(applicationSeqNo, new CacheScope(key));
  }

  @Override
  public void socialMediaApplicationWasChanged(SocialMediaSharingApplication rollOut)
  {
    // Passes the changed application straight to the social media settings cache; no user data is
    // touched.
    LUIMain.getSocialMediaSettingsCache().socialMediaApplicationWasChanged(rollOut);
  }

  /**
   * Adds default settings for a newly created sharing application to one scope's existing sharing
   * settings. Scopes without an entry are left alone, and an application that already has settings
   * is not overwritten.
   */
  private void addNewSocialMediaApplication(Integer applicationSeqNo, CacheScope cacheScope)
      throws ZXObjectStoreException
  {
    try(final Gatekeeper aGatekeeper = LUIMain.GATEKEEPER.enter())
    {
      final SocialMediaSharingSettingsCache cache = LUIMain.getSocialMediaSettingsCache();
      // Locks the settings cache object, so the read, modification and write-back of the entry
      // cannot interleave with other code synchronized on the same cache.
      synchronized (cache)
      {
        // get all application-specific settings for this key
        if(cache.isExistingEntry(cacheScope))
        {
          // Settings are modified in place on the object returned by getEntry and then passed to
          // updateEntry. updateEntry runs for every existing entry, even when nothing was added.
          final SocialMediaSharingSettings sharingSettings
            = cache.getEntry(cacheScope);

          // only when there are no settings for this application yet
          if(sharingSettings.getSettingsBySharingApplicationRef(applicationSeqNo) == null)
          {
            final SocialSharingBase rollOut
              = SocialMediaSharingSettingsCache.getSocialMediaSharingApplication(applicationSeqNo);

            // A null lookup means the application is not known, and nothing is added for it.
            if(rollOut != null)
            {
              final SocialMediaSharingApplicationSettings newSettings
                = new SocialMediaSharingApplicationSettings(rollOut);
              // update the social media sharing setting object with a new
              // application setting
              sharingSettings.addApplicationSettings(newSettings);
            }
          }
          // update the social media sharing setting cache with the change
          cache.updateEntry(cacheScope, sharingSettings);
        }
      }
    }
  }

  /**
   * Only creates the cache and store entry through getUser. A null result, on lookup failure, is
   * not reported back to the caller.
   */
  public void accountWasCreated(int seqNo)
  {
    try(final Gatekeeper aGatekeeper = LUIMain.GATEKEEPER.enter())
    {
      getUser(seqNo); // create user entry for new user in the cache
    }
  }

  // =========================================================
  // AccountChangeListener implementation END
  // =========================================================

  /**
   * copy user registry settings from sourceSeqNo to destSeqNo (clone user)
   */
  public void accountWasCopied(int sourceSeqNo, int destSeqNo) throws ZXObjectStoreException, ZXRemoteException
  {
    // Copies to the new account only those default HUB registry entries marked for inclusion in
    // copies, and only where the source has a non-null value. It then creates the new account's
    // user entry.
    try(final Gatekeeper aGatekeeper = LUIMain.GATEKEEPER.enter())
    {
      final HUBRegLocal hubReg = LUIMain.getHubRegistry();
      final HUBReg.Key sourceHubKey = HUBReg.Key.USER.subkey(sourceSeqNo);
      final HUBReg.Key  destHubKey = HUBReg.Key.USER.subkey(destSeqNo);

      // Entries that are missing at the source are not cleared at the destination, so pre-existing
      // destination values survive.
      for(final HUBReg.Entry entry:HUBReg.Entry.defaultEntries())
      {
        if(entry.mIncludeInCopy == HUBReg.Entry.IncludeInCopy.YES)
        {
          final Serializable val = hubReg.get(sourceHubKey, entry);
          if(val != null)
          {
            hubReg.put(destHubKey, entry, val);
          }
        }
      }

      getUser(destSeqNo); // create user entry for new user in the cache
    }
  }

  /**
   * Same copy rule as accountWasCopied, applied to group keys. No user entry is created, because
   * groups have none.
   */
  public void groupWasCopied(final String s, final String d) throws ZXObjectStoreException, ZXRemoteException
  {
    try(final Gatekeeper aGatekeeper = LUIMain.GATEKEEPER.enter())
    {
      final HUBRegLocal hubReg = LUIMain.getHubRegistry();
      final HUBReg.Key sourceHubKey = HUBReg.Key.GROUP.subkey(s);
      final HUBReg.Key  destHubKey = HUBReg.Key.GROUP.subkey(d);

      for(final HUBReg.Entry entry:HUBReg.Entry.defaultEntries())
      {
        if(entry.mIncludeInCopy == HUBReg.Entry.IncludeInCopy.YES)
        {
          final Serializable val = hubReg.get(sourceHubKey, entry);
          if(val != null)
          {
            hubReg.put(destHubKey, entry, val);
          }
        }
      }
    }
  }

  /**
   * Removes the group's whole HUB registry key in one call. User entries of former members are not
   * changed here.
   */
  public void groupWasDeleted(String g) throws ZXObjectStoreException, ZXRemoteException
  {
    try(final Gatekeeper aGatekeeper = LUIMain.GATEKEEPER.enter())
    {
      final HUBRegLocal hubReg = LUIMain.getHubRegistry();
      final HUBReg.Key toDelete = HUBReg.Key.GROUP.subkey(g);

      hubReg.delete(toDelete);
    }
  }

  @Override
  @NotNull
  public OwnerlessObjects getOwnerlessGroupObjects(@NotNull String group) throws InternalServerException
  {
    // Only wraps the group name; what counts as ownerless and how it is removed is decided by the
    // OwnerlessGroupObjects class.
    return new OwnerlessGroupObjects(group);
  }

  @Override
  public void deleteOwnerlessGroupObjects(@NotNull OwnerlessObjects ownerlessObjects,
                                          boolean includeOwnerlessData) throws InternalServerException
  {
    // Deletion runs inside the gatekeeper but without the update lock, unlike deleteOrResetUser.
    try(final Gatekeeper aGatekeeper = LUIMain.GATEKEEPER.enter())
    {
      ownerlessObjects.delete(includeOwnerlessData);
    }
  }

  // =========================================================
  // AccountValidatorClient implementation START
  // =========================================================

  @Override
  public void deletingAccount(int userRef, String userGroup, DeleteUserDetails details, boolean keepData)
      throws ZXObjectStoreException
  {
    try
    {
      // Adapts the deletion to this interface: user preferences are never kept here, and
      // InternalServerException is rewrapped as ZXObjectStoreException.
      deleteOrResetUser(userRef, userGroup, details, keepData, false);
    }
    catch (InternalServerException isex)
    {
      throw new ZXObjectStoreException("Error deleting account", isex);
    }
  }

  /**
   * Empties the preferences of an existing user without deleting the user. A sequence number that
   * getUser cannot resolve is silently ignored.
   */
  @Override
  public void resetPreferencesForAccount(final int seqNo) throws RemoteException, ZXObjectStoreException
  {
    try(final Gatekeeper aGatekeeper = LUIMain.GATEKEEPER.enter())
    {
      final User user = getUser(seqNo);
      if(user != null)
      {
        final PreferencesUser p = PreferencesUser.getPreferences(user);
        p.resetToEmpty();
      }
    }
  }

  /**
   * Deletes a user or resets it. keepContactData is passed to the per-scope cache deletions.
   * keepUserPrefs keeps the cache entry, the store entry and the HUB user key, while still
   * deleting account settings. Which object groups are deleted is decided by the three flags in
   * details.
   */
  public void deleteOrResetUser(final int userRef, String userGroup, DeleteUserDetails details, boolean keepContactData, boolean keepUserPrefs)
      throws InternalServerException
  {
    try
    {
      try (final Gatekeeper aGatekeeper = LUIMain.GATEKEEPER.enter())
      {
        synchronized (UPDATE_USER_DATA_SYNC)
        {
          // Before the first registry reconciliation this method does nothing, which also covers
          // deletions triggered remotely during startup.
          if (mUpdateFromRegistryComplete)
          {
            // Order matters: owned reports and jobs go first, then scope-owned objects, then
            // settings. deleteSettingsOfScope expects job ownership to be gone already.
            if(details.mDeleteObjectsOwnedByAccount)
            {
              deleteObjectsOwnedByAccount(userRef);
            }

            if(details.mDeleteObjectsOwnedByScope)
            {
              deleteObjectsOwnedByScope(userRef, userGroup, keepContactData);
            }

            // the contact data cache is locked while the settings are deleted
            try(final Sync.Lock aLock = Sync.getLock(LUIMain.getContactDataCache()))
            {
              // delete account records
              deleteSettingsOfAccount(userRef, userGroup, keepUserPrefs);

              // Scope settings are deleted while the contact data cache lock is still held,
              // because deleteSettingsOfScope removes that scope's contact data record.
              if(details.mDeleteSettingsOfScope)
              {
                // delete scope records
                deleteSettingsOfScope(userRef, userGroup);
              }
            }

            // With keepUserPrefs false, the memory entry is removed before the store entry.
            // getUser could otherwise reload it from the store in between.
            if(!keepUserPrefs)
            {
              // remove from user cache
              mUsers.remove(userRef);
              LUIMain.getStore().delete(STORE_KEY_USER_PREFIX + userRef);
              LUIMain.sLogger.log("User " + userRef + '/' + userGroup + " has been deleted");
            }
          }
        }
      }
    }
    catch(MailJobUtil.IncorrectJobStateException | SQLException | ZXObjectStoreException | ExceptionAwareIterator.IteratorException | ZXRemoteException ex)
    {
      throw new InternalServerException("Could not delete user " + userRef, ex);
    }
  }

  /**
   * Deletes every report on which the account holds creator rights, then every job and A/B split
   * job it owns. Variant jobs are left to their A/B split job's deletion.
   */
  @SuppressWarnings("unchecked")
  private void deleteObjectsOwnedByAccount(int accountRef)
      throws InternalServerException, ExceptionAwareIterator.IteratorException,
             ZXObjectStoreException, SQLException, MailJobUtil.IncorrectJobStateException
  {
    assert Thread.holdsLock(UPDATE_USER_DATA_SYNC);

    // delete reports created by the account
    final ExceptionAwareIterator<Integer> reportRefs
        = new ReportCache.ReportIterator(new CacheScope(Integer.valueOf(accountRef)), ReportCache.FilterType.USER_HAS_CREATOR_RIGHT);

    // Report references come from the iterator built just above, and each is deleted by reference
    // through the report cache.
    final ReportCache reportCache = LUIMain.getReportCache();
    while (reportRefs.hasNext())
    {
      reportCache.deleteReport(reportRefs.next());
    }

    // then delete jobs owned by the user
    {
      final JobCache js = LUIMain.getJobCache();

      // The -1L arguments are passed as time bounds, and the nulls leave the other filters unset.
      // Only the owner filter for accountRef narrows the result.
      Iterator<String> simpleJobs =
          JobCache.getJobs(null,
                           null,
                           new ZCacheScopeFilterSettings(accountRef,
                                                         JobFilterType.USER_IS_OWNER),
                           null,
                           null,
                           -1L,
                           -1L);

      while (simpleJobs.hasNext())
      {
        final String currentJobID = simpleJobs.next();
        // variant jobs are deleted with their A/B split job
        if(!ABSplitJob.isVariantJobID(currentJobID))
        {
          js.deleteJob(currentJobID, true, null);
        }
      }

      // A/B split jobs are fetched and deleted in a second pass after the simple jobs, using the
      // same owner filter.
      final ExceptionAwareIterator<String> abSplitJobs
          = JobCache.getABSplitJobs(null, false,
                           new ZCacheScopeFilterSettings(accountRef, JobFilterType.USER_IS_OWNER));
      while(abSplitJobs.hasNext())
      {
        js.deleteABSplitJob(abSplitJobs.next(), true, null);
      }
    }
  }

  /**
   * Deletes what belongs to the scope as a whole: ownerless jobs and A/B split jobs whose owning
   * scope is the removed one, all entries of the listed per-scope caches, and the scope's
   * suppression list if one is assigned. The scope is the group if a group is given, otherwise the
   * account itself.
   */
  @SuppressWarnings("unchecked")
  private void deleteObjectsOwnedByScope(final int userRef, String userGroup, boolean keepContactData)
      throws InternalServerException, SQLException, ExceptionAwareIterator.IteratorException,
             MailJobUtil.IncorrectJobStateException, ZXObjectStoreException, ZXRemoteException
  {
    assert Thread.holdsLock(UPDATE_USER_DATA_SYNC);

    // Example: userRef 42 with userGroup "sales" removes the group scope "sales"; with a null
    // group it removes the account scope 42.
    final CacheScope removedScope = userGroup != null ? new CacheScope(userGroup) : new CacheScope(Integer.valueOf(userRef));

    // delete all jobs not having an owner -- these jobs are owned by the scope
    final JobCache js = LUIMain.getJobCache();

    // Every job without a known owner is listed, and the owning scope is checked job by job.
    // Ownerless jobs of other scopes are kept.
    final Iterator<String> simpleJobs
        = JobCache.getJobs(null,
                           null,
                           new ZCacheScopeFilterSettings(JobFilterType.OWNER_UNKNOWN),
                           null,
                           null,
                           -1L,
                           -1L);

    while (simpleJobs.hasNext())
    {
      final String currentJobID = simpleJobs.next();
      // variant jobs are deleted with their A/B split job
      if(!ABSplitJob.isVariantJobID(currentJobID))
      {
        // A null owning scope never matches, so such jobs survive.
        final CacheScope cacheScope = MailJobUtil.getOwningScope(currentJobID);
        if(cacheScope != null && cacheScope.isSameScope(removedScope))
        {
          js.deleteJob(currentJobID, true, null);
        }
      }
    }

    final ExceptionAwareIterator<String> abSplitJobs =
        JobCache.getABSplitJobs(null, false,
                                new ZCacheScopeFilterSettings(JobFilterType.OWNER_UNKNOWN));
    while(abSplitJobs.hasNext())
    {
      final String jobID = abSplitJobs.next();
      // The owning scope of an A/B split job is taken from its first variant job.
      final ABSplitJob abSplitJob = js.getABSplitJob(jobID);

      final MailJob firstVariantJob = abSplitJob.getFirstVariantJob();
      // This call passes the variant job object, while the loop above passes a job ID string.
      final CacheScope cacheScope = MailJobUtil.getOwningScope(firstVariantJob);

      if(cacheScope != null && cacheScope.isSameScope(removedScope))
      {
        js.deleteABSplitJob(jobID, true, null);
      }
    }

    // delete all cache entries belonging to user's account
    deleteAllEntriesForScope(LUIMain.getDropInCache(), removedScope, keepContactData);
    deleteAllEntriesForScope(LUIMain.getProfileCache(), removedScope, keepContactData);
    deleteAllEntriesForScope(TemplateCache.getInstance(), removedScope, keepContactData);
    deleteAllEntriesForScope(DesignStationeryCache.getInstance(), removedScope, keepContactData);
    deleteAllEntriesForScope(LUIMain.getTargetGroupCache(), removedScope, keepContactData);
    deleteAllEntriesForScope(LUIMain.getListContainerCache(), removedScope, keepContactData);
    deleteAllEntriesForScope(LUIMain.getSelectionListCache(), removedScope, keepContactData);
    deleteAllEntriesForScope(LUIMain.getDatabaseConnectionSettingsCache(), removedScope, keepContactData);

    // release suppression lists
    final SuppressionListCache cache = LUIMain.getSuppressionListCache();
    final SuppressionList list = cache.getListForScope(removedScope);

    // A list with sequence number -1 is not released. For any other list, the scope's HUB registry
    // reference is removed before the list itself is deleted.
    if(list != null && list.getmSeqNo() != -1)
    {
      final HUBReg.Key key;

      // Group scopes keep their suppression list reference under the group key, account scopes
      // under the user key.
      if(removedScope.isGroupScope())
      {
        key = HUBReg.Key.GROUP.subkey(removedScope.getmGroup());
      }
      else
      {
        key = HUBReg.Key.USER.subkey(removedScope.getmRef());
      }

      final HUBRegLocal hubReg = LUIMain.getHubRegistry();

      // The HUB reference is removed even when the list deletion below is refused because other
      // scopes still use the list.
      hubReg.delete(key, HUBReg.Entry.SUPPRESSION_LIST_SEQNO);

      try(final Connection con = LUIMain.getMainDBConnection())
      {
        // The deletion is committed only if deleteList succeeds; after
        // ListIllegallyUsedByScopesException, nothing is committed, and closing the connection
        // follows the driver's rules for uncommitted work.
        cache.deleteList(list.getmSeqNo(), con);
        con.commit();
      }
      catch(SuppressionListCache.ListIllegallyUsedByScopesException lubsex)
      {
        // the list is still used by other scopes and is not deleted
      }
    }
  }

  /**
   * Deletes per-account data: job ownerships and rights, report rights, group collaborations,
   * notification settings and user preferences. HUB user keys and the account-to-address mapping
   * are deleted only when keepUserPrefs is false.
   */
  private void deleteSettingsOfAccount(final int userRef, String userGroup, boolean keepUserPrefs) throws InternalServerException, SQLException, ZXObjectStoreException, ZXRemoteException
  {
    assert Thread.holdsLock(UPDATE_USER_DATA_SYNC);

    // account part

    deleteAllJobRightsAndOwnerships(userRef);

    // delete all report rights of the user
    deleteAllReportRights(userRef);

    // must be called after deleting all job rights
    if(userGroup != null)
    {
      // remove the user from all collaboration records in the given group
      LUIMain.getListContainerCache().deleteFromAllContainerTeamCollaborations(userRef, userGroup);

      // remove the user from the collaborations in the preferences of all group members
      // use the passed group here: the list of users may already have changed
      for(UserAccount account: LUIMain.getGroupMembers(() -> userGroup))
      {
        // NOTE: here the account seq no plays the role of the scope reference:
        // the references in question are group members
        PreferencesUser.deleteUserFromAllCollaborationsInPreferences(account.getmSeqNo(), userRef);
      }
    }

    // The LUI registry entry is built from the account reference and removed from the notification
    // key.
    final LUIReg reg = LUIMain.getRegistry();

    LUIReg.Entry entry = LUIReg.Entry.make(Integer.valueOf(userRef));

    // delete user's notification information
    reg.delete(LUIReg.Key.NOTIFICATION, entry);

    // User preferences are deleted even when keepUserPrefs is true; that flag only governs the HUB
    // keys below and the cache entry in deleteOrResetUser.
    PreferencesUser userPrefs = PreferencesUser.getPreferences(userRef);
    userPrefs.delete();

    // when the user will remain in the system, do not delete HUB keys, they may still
    // be in use.

    final HUBRegLocal hubReg = LUIMain.getHubRegistry();
    final HUBReg.Key hubKey = HUBReg.Key.USER.subkey(userRef);

    // Removes the account-to-address mapping entry keyed by the account reference, then the whole
    // HUB user key.
    if(!keepUserPrefs)
    {
      // delete mapping from user account seq no. to wa address seq no.
      final HUBReg.Key wasenderKey = HUBReg.Key.ACCOUNT_TO_WA_ADDRESS_MAPPINGS;
      final HUBReg.Entry wasenderEntry = HUBReg.Entry.make(Integer.valueOf(userRef));
      hubReg.delete(wasenderKey, wasenderEntry);

      hubReg.delete(hubKey);
    }
  }

  /**
   * Deletes the settings attached to a scope: scope preferences, social sharing settings,
   * shared-tree references, the contact data record, custom logo and colors, and the bounce,
   * action-tracking and mail-delivery registry subkeys.
   */
  private void deleteSettingsOfScope(final int userRef, final String userGroup) throws ZXObjectStoreException, InternalServerException
  {
    assert Thread.holdsLock(UPDATE_USER_DATA_SYNC);

    // The scope is chosen as in deleteObjectsOwnedByScope: the group if one is given, otherwise
    // the account reference.
    final CacheScope removedScope = userGroup != null ? new CacheScope(userGroup) : new CacheScope(Integer.valueOf(userRef));

    // scope part (done after job ownership is removed)
    final PreferencesScope scopePrefs = PreferencesScope.getPreferences(removedScope);
    scopePrefs.delete();

    // remove social media sharing base settings and settings for the application
    LUIMain.getSocialMediaSettingsCache().deleteEntry(removedScope);

    // remove all references to this scope from the tree sharing records to clean up
    ScopeSharedTreeType.deleteAllForScope(removedScope);

    // remove the contact data record of the scope
    LUIMain.getContactDataCache().deleteEntry(removedScope);

    CustomDesignUtil.deleteCustomLogo(removedScope);
    CustomDesignUtil.deleteCustomColors(removedScope);

    final LUIReg reg = LUIMain.getRegistry();

    // Each of the three registry keys is deleted as a scope-specific subkey, so other scopes'
    // settings under the same key remain.
    reg.delete(LUIReg.Key.BOUNCE_SETTINGS.subkeyForScope(removedScope));
    reg.delete(LUIReg.Key.ACTION_TRACKING.subkeyForScope(removedScope));
    reg.delete(LUIReg.Key.MAIL_DELIVERIES.subkeyForScope(removedScope));
  }

  /**
   * Deletes every entry one cache holds for the scope, iterating over the entry sequence numbers
   * in the order the cache returns them.
   */
  private void deleteAllEntriesForScope(CacheBase cache, CacheScope removedScope, boolean keepContactData) throws InternalServerException
  {
    assert Thread.holdsLock(UPDATE_USER_DATA_SYNC);
    final Iterator<String> seqNos = cache.getEntrySeqNosOrdered(removedScope);
    while(seqNos.hasNext())
    {
      // The true argument is passed for every entry, and keepContactData is forwarded as given.
      cache.deleteEntry(removedScope, seqNos.next(), true, keepContactData);
    }
  }

  /**
   * Removes only the identity mapping entry for the sequence number; users referring to that
   * identity are not changed.
   */
  @Override
  public void identityWasDeleted(int seqNo) throws ZXObjectStoreException, ZXRemoteException
  {
    try(final Gatekeeper aGatekeeper = LUIMain.GATEKEEPER.enter())
    {
      final HUBRegLocal reg= LUIMain.getHubRegistry();

      final HUBReg.Key igKey = HUBReg.Key.IDENTITY_MAPPINGS;
      final HUBReg.Entry igEntry = HUBReg.Entry.make(Integer.valueOf(seqNo));

      reg.delete(igKey, igEntry);
    }
  }

  /**
   * Enables or disables a job data export action that can be triggered from outside, and returns
   * the token to reach it, or null when disabled. The token is stored in the scope's HUB registry
   * entry.
   */
  @Override
  public String setJobDataExportState(final Integer accountSeqNo, final String userGroup, boolean enable) throws InternalServerException
  {
    // A non-null group selects the group scope; otherwise the account sequence number is used.
    final CacheScope accountCacheScope = userGroup != null ? new CacheScope(userGroup) : new CacheScope(accountSeqNo);
    final HUBReg.Key hubKey = LUIMain.getHubRegKey(accountCacheScope);
    try
    {
      String actionToken;

      //noinspection VariableNotUsedInsideIf
      try(final Gatekeeper gk = LUIMain.GATEKEEPER.enter())
      {
        final HUBRegLocal hr = LUIMain.getHubRegistry();

        // The stored locator is the token of the last registration. It is read inside the
        // gatekeeper so that the read and the write that follows form one step.
        String actionLocator = (String) hr.get(hubKey, HUBReg.Entry.JOB_DATA_EXPORT_ACTION_TOKEN);
        if(enable)
        {
          TriggerableAction triggerableAction = null;
          if(actionLocator != null)
          {
            // An existing action is unregistered and then registered again below. The previous
            // token stops working, and the same action object gets a new token.
            triggerableAction = ExternallyTriggeredAction.getAction(actionLocator);
            if(triggerableAction != null)
            {
              // the old action is registered again under a new token
              // this way, all references to the old one become invalid
              ExternallyTriggeredAction.unRegisterAction(actionLocator);
            }
          }

          if(triggerableAction == null)
          {
            triggerableAction = new TriggerableJobExport(accountCacheScope);
          }

          // Example: enabling twice in a row returns two different tokens, and only the second one
          // is stored.
          actionToken = ExternallyTriggeredAction.registerAction(triggerableAction, null);
          hr.put(hubKey, HUBReg.Entry.JOB_DATA_EXPORT_ACTION_TOKEN, actionToken);
        }
        else
        {
          // Disabling unregisters whatever locator was stored, including null when none was, and
          // clears the HUB entry.
          ExternallyTriggeredAction.unRegisterAction(actionLocator);
          actionToken = null;
          hr.delete(hubKey, HUBReg.Entry.JOB_DATA_EXPORT_ACTION_TOKEN);
        }
      }

      return actionToken;
    }
    catch (ZXObjectStoreException | ZXRemoteException e)
    {
      StringBuilder sb = new StringBuilder();
      if(enable)
      {
        sb.append("Could not register job data export action for ");
      }
      else
      {

        sb.append("Could not unregister job data export action for ");
      }
      // The log message names the operation attempted and the scope through the scope's own
      // message formatting.
      throw new InternalServerException(accountCacheScope.appendLogMessagePart(sb).toString(), e);
    }
  }

  /**
   * Maps a scope back to a user. For a group, the first stored user whose group equals the scope's
   * group is returned, in store iteration order. For an account scope, the user with that
   * reference is returned. Either path can return null.
   */
  public User getUserForScope(@NotNull final CacheScope accountCacheScope)
      throws ZXObjectStoreException
  {
    if(accountCacheScope.isGroupScope())
    {
      // first user found in the group
      return findFirstUserWith(
        given -> Util.areObjectsEqual(given.getmGroup(), accountCacheScope.getmGroup()));
    }
    else
    {
      return getUser(accountCacheScope.getmRef());
    }
  }

  /**
   * update user name and group name based on the passed arguments
   */
  private User updateUserData(final Integer seqNo, String newName, String newGroup,
                              int waAddressRef) throws ZXObjectStoreException, ZXRemoteException
  {
    // Loads the user through getUser, which may create it, and then compares name and group
    // case-insensitively. The store is written only when something differs.
    assert Thread.holdsLock(UPDATE_USER_DATA_SYNC);

    final User u = getUser(seqNo);
    if(u == null)
    {
      return null;
    }

    final HUBRegLocal r = LUIMain.getHubRegistry();

    // An address reference of -1 or less, as passed for administrators, skips this step. Otherwise
    // a mapping entry keyed by the account sequence number is removed if present.
    if (waAddressRef > -1)
    {
    	final String waAddressRefString = String.valueOf(seqNo);

    	if (r.contains(HUBReg.Key.ACCOUNT_TO_WA_ADDRESS_MAPPINGS,
          HUBReg.Entry.make(waAddressRefString)))
      {
        r.delete(HUBReg.Key.ACCOUNT_TO_WA_ADDRESS_MAPPINGS,
            HUBReg.Entry.make(waAddressRefString));
      }
    }

    // For a group-scope user, the group counts as unchanged when its group name matches newGroup
    // ignoring case. For any other user, it counts as unchanged only when newGroup is null.
    final boolean sameGroup = u.isGroupScope()
      ? u.getmGroupName().equalsIgnoreCase(newGroup)
      : newGroup == null;

    // Example: stored name "Ann" and newName "ann" count as the same, so a change only in case is
    // not written.
    final boolean sameUser = u.getmName().equalsIgnoreCase(newName);

    if (!(sameGroup && sameUser))
    {
      // Log before changing user: info is logged *from* these values.
      LUIMain.sLogger.log("Updating user information: " + u.getmName() + '/' + u.getmGroup() + '/' +
                          u.getmGroupName() + " is being updated to " + newName + '/' + u.getmGroup() +
                          '/' + newGroup);
      if (!sameUser)
      {
        u.setmName(newName);
      }

      if (!sameGroup)
      {
        u.setmGroupName(newGroup);
      }

      // One store write covers both a name change and a group change.
      LUIMain.getStore().put(STORE_KEY_USER_PREFIX + seqNo, u);
    }

    // The returned user is the cached instance that was possibly modified, not a copy.
    return u;
  }
  // =========================================================
  // AccountValidatorClient implementation END
  // =========================================================

  /**
   * iteration over a list from the object store. Will read the complete list of all user references
   * in the datastore and iterate over these. Iteration goes via the user cache to ensure only
   * correct (and, in fact) only existing entries end at the user.
   */
  public class UserIterator implements Iterator<User>
  {
    /**
     * Snapshot of the store keys taken at construction; users added to or removed from the store
     * afterwards do not affect the iteration.
     */
    private final Iterator<String> mKeys;

    /**
     * Sequence number text already taken from mKeys but not yet returned by next. hasNext fills
     * it, and next clears it.
     */
    private String mNextUser;

    /**
     * Reads every file in the store directory whose name matches the user prefix and decodes each
     * file name back into its store key. I/O failures become ZXObjectStoreException.
     */
    public UserIterator() throws ZXObjectStoreException
    {
      final Vector<String> keys = new Vector<>();

      // Caution: do not iterate over all entries in the cache, instead iterate over the full
      // list of account references in the object store. Operations on the store may cause the
      // cache to contain more (or less) items than are present in the store and vice versa.
      try(final DirectoryStream<Path> paths
                = LUIMain.getStore().getDirectoryStreamForFilesLike(UserCache.STORE_KEY_USER_PREFIX))
      {
        // Only the last path element, the file name, is decoded; the directory part is ignored.
        final ProcessingIterator<Path,String> relativeFN =
            new ProcessingIterator<>(paths.iterator(),
            path -> FileObjectStore.decodeFilenameToKey(path.getName(path.getNameCount()-1).toString()));

        while (relativeFN.hasNext())
        {
          keys.add(relativeFN.next());
        }
      }
      catch (IOException e)
      {
        throw new ZXObjectStoreException(e);
      }

      // The directory stream is already closed at this point, which is why the keys are copied
      // into a list first.
      mKeys = keys.iterator();
    }

    @Override
    public boolean hasNext()
    {
      // Repeated calls to hasNext consume no further keys while one is still pending.
      if(mNextUser != null)
      {
        return true;
      }

      if(mKeys.hasNext())
      {
        final String key = mKeys.next();
        // Strips the prefix the same way as elsewhere; for example "UserCache.User.8" becomes "8".
        mNextUser = key.substring(STORE_KEY_USER_PREFIX.length());
      }

      return mNextUser != null;
    }

    @Override
    public User next()
    {
      // Calls hasNext so that next works without a prior hasNext call.
      if(hasNext())
      {
        final String res = mNextUser;
        mNextUser = null;
        // Resolution goes through getUser. A key whose user cannot be loaded makes next return
        // null rather than skip it.
        return UserCache.this.getUser(Integer.valueOf(res));
      }

      throw new NoSuchElementException();
    }

    @Override
    public void remove()
    {
      // Users are removed only through deleteOrResetUser, never through the iterator.
      throw new UnsupportedOperationException();
    }
  }
}
