package com.mitevik.lui.model.it019;

import com.mitevik.hub.adminui.UsernameGroupnameComparator;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.HostedListservListNamesTable;
import com.mitevik.lui.db.tables.JobRightsTable;
import com.mitevik.lui.db.tables.ReportRightsTable;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ZXListNotFoundAtLISTSERVException;
import com.mitevik.lui.hosted.model.it030.ClassicListservListConversionSet;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.model.BounceHandlerRunMode;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.LoginStatusProcessor;
import com.mitevik.lui.model.StandardServerRunMode;
import com.mitevik.lui.model.UserHubSettings;
import com.mitevik.lui.model.UserLevelListservConnector;
import com.mitevik.lui.model.v06.AttachmentType;
import com.mitevik.lui.model.v06.TrackingPreset;
import com.mitevik.lui.preferences.PreferencesScope;
import com.mitevik.lui.preferences.PreferencesUser;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Represents a "member" of the system, i.e. with a login name and so.
 */
public class User extends CacheScope implements UsernameGroupnameComparator.UsernameAndGroupnameProvider, Comparable<User>
{
    /** Required for serialization */
    private static final long serialVersionUID = 7723975021025300981L;


    /** Stub user without ref or group. */
    public static final User NOBODY = new User(null, "dummy", null, null);


    /** User name, stored in lower case */
    protected volatile String mName;
    private volatile String mGroupName;

    /**
     * Status of the standard LISTSERV host, determined in determineRunMode.
     */
    transient private volatile LoginStatusProcessor.ZStandardServerStatus mStandardServerStatus;

    /**
     * Status of the LISTSERV host used for bounce handling, normally the same as {@link #mStandardServerStatus},
     * determined in determineRunMode.
     */
    transient private volatile LoginStatusProcessor.ZBounceServerStatus mBounceHandlerStatus;


    /**
     * @param ref can be <tt>null</tt>
     * @param name user name, must not be <tt>null</tt> nor empty
     * @param group group passed on to {@link CacheScope}
     * @param groupName group name, <tt>null</tt> for single user scopes
     */
    public User(
        Integer ref,
        String name,
        String group,
        String groupName
        )
    {
        // NOBODY passes a null ref and a null group here.
        super(ref, group);
        assert name != null;
        assert !name.isEmpty();
        // Only the constructor converts the name to lower case; setmName stores the value exactly
        // as passed.
        this.mName = name.toLowerCase();
        this.mGroupName = groupName;
    }


    /**
     * Creates a {@link CacheScope} object for this scope instance.
     * @return a newly created object (not cached)
     */
    public CacheScope toCacheScope()
    {
        if (isGroupScope())
        {
            // Group scopes are keyed by the group and single-user scopes by the ref. A new object
            // is created on every call.
            return new CacheScope(mGroup);
        }
        return new CacheScope(mRef);
    }


    /**
     * Provides the user name of the current scope.
     * This is an implementation of {@link UsernameGroupnameComparator.UsernameAndGroupnameProvider#getmUserName()}.
     *
     * @return user name, can be <tt>null</tt>
     */
    @Override
    public String getmUserName()
    {
        return getmName();
    }


    /**
     * @return the user rights, never <tt>null</tt>
     */
    public UserRightType getmUserRights()
    {
        try (Sync.Lock read = Sync.getReadLock(this))
        {
            // Rights come from the registry entry under this user's ref. A missing entry falls
            // back to the standard defaults, so the result is never null.
            UserRightType rights = (UserRightType) LUIMain.getHubRegistry().get(
                HUBReg.Key.USER.subkey(mRef),
                HUBReg.Entry.USER_RIGHTS
                );

            if (rights == null)
                rights = Defaults.STANDARD_USER_RIGHTS;

            return rights;
        }
    }


    /**
     * Checks, if the user has a given right.
     *
     * @param right user right to check, must not be <tt>null</tt>
     * @return <tt>true</tt>, if permission is given
     */
    public boolean hasUserRight(UserRightType right)
    {
        assert right != null;

        // Rights that can be disabled in the Hub registry
        if(right==UserRightType.CONTENT_TEMPLATES)
        {
            if (!getRegEntry(HUBReg.Entry.CREATE_TEMPLATES_ALLOWED, true))
            {
                return false;
            }
        }
        else if(right==UserRightType.ADMIN_TARGETGROUPS)
        {
            if (!getRegEntry(HUBReg.Entry.CREATE_TARGET_GROUPS_ALLOWED, true))
            {
                return false;
            }
        }
        else if(right==UserRightType.DROP_INS)
        {

            if (!getRegEntry(HUBReg.Entry.CREATE_DROP_INS_ALLOWED, true))
            {

                return false;
            }
        }
        else if (right==UserRightType.CREATE_REPORT)
        {
            // Report template creation.
            if (!getRegEntry(HUBReg.Entry.CREATE_REPORTS_ALLOWED, true))
            {
                return false;
            }
        }

        // In a single-user scope, rights flagged as always granted bypass the rights bitmask
        // entirely.
        if (right.mAlwaysGrantedToSingleUser && !isGroupScope())
           return true;

        // Retrieve current rights setting and validate against right.
        UserRightType rights = getmUserRights();

        // Every bit of the requested right must be set in the user's rights. Example: rights 6
        // (binary 110) with right 2 (010) gives 6 & 2 = 2, which is granted; with right 3 (011) it
        // gives 6 & 3 = 2, not 3, which is denied.
        return rights != null && (rights.mValue & right.mValue) == right.mValue;
    }


    /**
     * Returns the designated owner ref no for newly created jobs:
     * <ul>
     * <li>for single user scope: own ref no</li>
     * <li>for group scope, if the user owns created jobs (or nothing specified): own ref no</li>
     * <li>otherwise the designated job owner from the Hub registry, or <tt>null</tt>, if nothing
     * or the default value is specified</li>
     * </ul>
     *
     * @return job owner ref no, or <tt>null</tt>
     */
    public Integer getDesignatedJobOwnerRef()
    {
        try (Sync.Lock read = Sync.getReadLock(this))
        {
            // A null group means a single-user scope, which always owns its own jobs.
            if (mGroup == null)
                return mRef;

            Boolean userOwnsCreatedJobs = (Boolean) LUIMain.getHubRegistry().get(
                HUBReg.Key.USER.subkey(mRef),
                HUBReg.Entry.USER_OWNS_CREATED_JOBS
                );

            // A missing entry counts as true, so the creating user owns the job.
            if (userOwnsCreatedJobs == null || userOwnsCreatedJobs)
                return mRef;

            Integer userRefNo = (Integer) LUIMain.getHubRegistry().get(
                HUBReg.Key.USER.subkey(mRef),
                HUBReg.Entry.DESIGNATED_JOB_OWNER_REF_NO
                );

            // An entry equal to the default owner ref is treated like no entry, so null means "no
            // designated owner".
            if (userRefNo == null || userRefNo.equals(Defaults.DESIGNATED_JOB_OWNER_REF_NO))
                return null;

            return userRefNo;
        }
    }


    /**
     * Checks, if the job is visible for the given scope. Includes cases with vs. without
     * VIEW_ALL_IN_SCOPE right.
     *
     * @param jobId must not be <tt>null</tt> nor an empty string
     * @return <tt>true</tt>, if visible
     */
    public boolean isJobVisible(String jobId)
    {
        try (Sync.Lock read = Sync.getReadLock(this))
        {
            // && binds tighter than ||. VIEW_ALL_IN_SCOPE makes every job visible only in a group
            // scope; otherwise any job-specific right row, whatever its value, makes the job
            // visible. jobId must be non-empty because getRightsForJob asserts it.
            return isGroupScope() && hasUserRight(UserRightType.VIEW_ALL_IN_SCOPE)
                || getRightsForJob(jobId) != null;
        }
    }


    /**
     * Determines the user right for given job at runtime.
     *
     * @param jobId job id (must not be <tt>null</tt>)
     * @return user right for job; can be <tt>null</tt>, if no special user right was given
     */
    public UserRightType getRightsForJob(String jobId)
    {
        assert jobId != null;
        assert !jobId.isEmpty();

        try
        {
            try (Sync.Lock read = Sync.getReadLock(this) ;

                Connection conn = LUIMain.getMainDBConnection();
                PreparedStatement stmt = conn.prepareStatement(
                    "select JOB_RIGHT from "+ JobRightsTable.name()+" where user_ref=? and job_id=?"
                    ))
            {
                stmt.setInt(1, mRef);
                stmt.setString(2, jobId);
                ResultSet rs = stmt.executeQuery();
                // Only the first matching row is used.
                if (rs.next())
                    return new UserRightType(rs.getInt("JOB_RIGHT"));
            }
        }
        catch (SQLException ex)
        {
            LUIMain.sLogger.logAndNotify(
                "Error when reading user right for user "+mName+"/"+mGroup+": " + Util.getStackTrace(ex)
            );
        }

        return null;
    }


    /**
     * Sets or deletes the user right for given job.
     *
     * @param jobId job id (must not be <tt>null</tt>)
     * @param jobUserRight job user right to set; <tt>null</tt> or value of <tt>0</tt> results in
     * deletion of existing right
     * @throws SQLException in case of database error
     */
    public void setRightsForJob(final String jobId, final UserRightType jobUserRight)
    throws SQLException
    {
        assert jobId != null;
        assert !jobId.isEmpty();

        try (Sync.Lock write = Sync.getWriteLock(this))
        {
            try (Connection conn = LUIMain.getMainDBConnection())
            {
                String query;

                // A positive value inserts or updates the row. A null right, zero or any negative
                // value deletes it.
                if (jobUserRight != null && jobUserRight.mValue > 0)
                {
                    boolean exists;
                    // The existence check and the following write both run under this user's write
                    // lock, so other writers going through this object cannot slip in between.
                    try (PreparedStatement stmt = conn.prepareStatement(
                        "select job_right from "+JobRightsTable.name()+" where user_ref=? and job_id=?"
                        ))
                    {
                        stmt.setInt(1, mRef);
                        stmt.setString(2, jobId);
                        exists = stmt.executeQuery().next();
                    }

                    if (exists)
                        query = "update "+JobRightsTable.name()+" set job_right=? where user_ref=? and job_id=?";
                    else
                        query = "insert into "+JobRightsTable.name()+" (job_right, user_ref, job_id) values (?,?,?)";
                }
                else
                    query = "delete from "+ JobRightsTable.name()+" where user_ref=? and job_id=?";

                try (PreparedStatement stmt = conn.prepareStatement(query))
                {
                    // set values
                    if (jobUserRight != null && jobUserRight.mValue > 0)
                    {
                        // Both the update and the insert list the right first, then user_ref, then
                        // the id. One binding order therefore serves both statements, and the
                        // delete binds only the last two.
                        stmt.setInt(1, jobUserRight.mValue);
                        stmt.setInt(2, mRef);
                        stmt.setString(3, jobId);
                    }
                    else
                    {
                        stmt.setInt(1, mRef);
                        stmt.setString(2, jobId);
                    }

                    stmt.executeUpdate();
                }

                // finished with this entry
                conn.commit();
            }
        }
    }


    /**
     * Checks a job specific user right for given job.
     *
     * @param jobId job id
     * @param right right to check for
     * @return <tt>true</tt>, if the job specific or global Hub user right is given
     */
    public boolean hasRightForJob(String jobId, UserRightType right)
    {
        assert right != null;

        try (Sync.Lock read = Sync.getReadLock(this))
        {
            // Only VIEW_JOB is granted through VIEW_ALL_IN_SCOPE. Every other right needs the
            // job-specific setting, and the global rights bitmask is not consulted for them.
            if (right == UserRightType.VIEW_JOB &&
                hasUserRight(UserRightType.VIEW_ALL_IN_SCOPE))
                return true;

            return checkRights(right, getRightsForJob(jobId));
        }
    }


    /**
     * Checks, if the given rights setting also includes the given right.
     *
     * @param right right to check, must not be <tt>null</tt>
     * @param rights rights setting; can be <tt>null</tt>
     * @return <tt>true</tt>, if the specific right is given
     */
    static public boolean checkRights(UserRightType right, UserRightType rights)
    {
        assert right != null;
        // Same all-bits rule as hasUserRight. A null setting is never granted.
        return rights != null && (rights.mValue & right.mValue) == right.mValue;
    }


    /**
     * Determines the user right for given report at runtime.
     *
     * @param reportRef report ID, must not be <tt>null</tt> nor a negative value
     * @return report right, can be <tt>null</tt>
     */
    public UserRightType getRightsForReport(Integer reportRef)
    {
        assert reportRef != null;
        assert reportRef >= 0;

        try
        {
            try (Sync.Lock read = Sync.getReadLock(this) ;
                Connection conn = LUIMain.getMainDBConnection();
                PreparedStatement stmt = conn.prepareStatement(
                    "select REPORT_RIGHT from "+ ReportRightsTable.name()+" where user_ref=? and report_id=?"
                    ))
            {
                stmt.setInt(1, mRef);
                stmt.setInt(2, reportRef);
                ResultSet rs = stmt.executeQuery();
                // Only the first row is used. SQL errors are logged and give null, the same as "no
                // report right".
                if (rs.next())
                    return new UserRightType(rs.getInt("REPORT_RIGHT"));
            }
        }
        catch (SQLException ex)
        {
            LUIMain.sLogger.logAndNotify(
                "Error when reading report right for user "+mName+"/"+mGroup+": " + Util.getStackTrace(ex)
            );
        }

        return null;
    }


    /**
     * Checks whether the current user is authorized to access reporting at all.
     *
     * @return <tt>true</tt>, if authorized
     */
    public boolean hasAccessToReports()
    {
        try (Sync.Lock read = Sync.getReadLock(this))
        {
            // Single-user scopes skip every rights and database check.
            if (!isGroupScope()) // single user scopes always allowed
                return true;

            return hasAccessToUserReports();
        }
    }


    /**
     * Checks whether the current user is authorized to access reporting by user rights or report rights.
     *
     * @return <tt>true</tt>, if authorized
     */
    public boolean hasAccessToUserReports()
    {
        try (Sync.Lock read = Sync.getReadLock(this))
        {
            // Cheap rights checks come before the database query, which is only needed when
            // neither right applies.
            if (hasUserRight(UserRightType.VIEW_ALL_IN_SCOPE))
                return true;

            if (hasUserRight(UserRightType.CREATE_REPORT))
                return true;

            // any report permission given to user?
            try (Connection conn = LUIMain.getMainDBConnection();
                PreparedStatement stmt = conn.prepareStatement(
                    "select 'x' from "+ ReportRightsTable.name()+" where user_ref=?"
                    ))
            {
                stmt.setInt(1, mRef);

                ResultSet rs = stmt.executeQuery();

                // A single report right row of any value is enough to grant access to reporting.
                return rs.next();
            }
            catch (SQLException ex)
            {
                LUIMain.sLogger.logAndNotify(
                        "Error when reading report rights for user " + mName + "/" + mGroup + ": " + Util.getStackTrace(ex)
                );
            }

            // Reached only after an SQL error, which therefore denies access.
            return false;
        }
    }


    /**
     * Sets or deletes the user right for given report.
     *
     * @param reportRef report ID, must not be <tt>null</tt> nor a negative value
     * @param reportRights report rights to set; <tt>null</tt> or value of <tt>0</tt> results in
     * deletion of existing right
     * @throws SQLException in case of database error
     */
    public void setRightsForReport(final Integer reportRef, final UserRightType reportRights)
    throws SQLException
    {
        assert reportRef != null;
        assert reportRef >= 0;

        try (Sync.Lock write = Sync.getWriteLock(this) ;
            Connection conn = LUIMain.getMainDBConnection())
        {
            String query;

            // Same upsert-or-delete rule as setRightsForJob, keyed by report id. Zero or a
            // negative value deletes the row.
            if (reportRights != null && reportRights.mValue > 0)
            {
                // existing entries?
                try (PreparedStatement stmt = conn.prepareStatement(
                    "select report_right from "+ ReportRightsTable.name()+" where user_ref=? and report_id=?"
                    ))
                {
                    stmt.setInt(1, mRef);
                    stmt.setInt(2, reportRef);

                    if (stmt.executeQuery().next())
                        query = "update "+ReportRightsTable.name()+" set report_right=? where user_ref=? and report_id=?";
                    else
                        query = "insert into "+ReportRightsTable.name()+" (report_right, user_ref, report_id) values (?,?,?)";
                }
            }
            else
                query = "delete from "+ ReportRightsTable.name()+" where user_ref=? and report_id=?";

            try (PreparedStatement stmt = conn.prepareStatement(query))
            {
                // set values
                if (reportRights != null && reportRights.mValue > 0)
                {
                    // Same binding order as in setRightsForJob: the right first, then user_ref and
                    // report id.
                    stmt.setInt(1, reportRights.mValue);
                    stmt.setInt(2, mRef);
                    stmt.setInt(3, reportRef);
                }
                else
                {
                    stmt.setInt(1, mRef);
                    stmt.setInt(2, reportRef);
                }

                stmt.executeUpdate();
            }

            // finished with this entry
            conn.commit();
        }
    }


    /**
     * Checks a user right for given report.
     *
     * @param report
     *            report id
     * @param rights
     *            right(s) to check for
     * @return <tt>true</tt>, if the report specific right is given
     */
    public boolean hasRightForReport(Integer report, UserRightType rights)
    {
        assert rights != null;

        try (Sync.Lock read = Sync.getReadLock(this))
        {
            // Only EXECUTE_REPORT is granted through VIEW_ALL_IN_SCOPE. Every other right needs a
            // report-specific setting.
            if (rights == UserRightType.EXECUTE_REPORT &&
                hasUserRight(UserRightType.VIEW_ALL_IN_SCOPE))
                return true;

            UserRightType rightsForReport = getRightsForReport(report);

            // The rights argument may combine several bits, and all of them must be present in the
            // report right.
            return rightsForReport != null && (rightsForReport.mValue & rights.mValue) == rights.mValue;
        }
    }


    public String getmName()
    {
        return mName;
    }

    public void setmName(String aName)
    {
        try (Sync.Lock write = Sync.getWriteLock(this))
        {
            mName = aName;
        }
    }


    /**
     * Accessor for {@link #mStandardServerStatus}.
     *
     * @return {@link LoginStatusProcessor.ZStandardServerStatus}, can be <tt>null</tt>
     */
    @Nullable
    public LoginStatusProcessor.ZStandardServerStatus getStandardServerStatus()
    {
        return mStandardServerStatus;
    }


    /**
     * Accessor for {@link #mBounceHandlerStatus}.
     *
     * @return {@link LoginStatusProcessor.ZBounceServerStatus}, can be <tt>null</tt>
     */
    @Nullable
    public LoginStatusProcessor.ZBounceServerStatus getBounceHandlerStatus()
    {
        return mBounceHandlerStatus;
    }


    /**
     * Key for user session.
     */
    public static final String SESSION_KEY = User.class.toString();


    /**
     * Returns the status for the standard server for the user in given session.
     *
     * @param session
     * @return {@link LoginStatusProcessor.ZStandardServerStatus}
     * @throws InvalidUsageException if no user found in session object
     */
    @NotNull
    public static LoginStatusProcessor.ZStandardServerStatus getStandardServerStatus(HttpSession session)
    throws InvalidUsageException
    {
        // Throws InvalidUsageException when the session holds no user, so the variable below is
        // never null.
        User user = (User) LUIMain.getFromSessionSafely(session, SESSION_KEY);

        LoginStatusProcessor.ZStandardServerStatus status = user.getStandardServerStatus();
        // Both status fields are transient and are only written by determineRunMode and
        // setServerStatusForAdmin. A user taken from the session must already have had one of
        // these run; a deserialized user has null here until then.
        assert status != null;
        return status;
    }


    /**
     * Returns the status for the bounce server for the user in given session.
     *
     * @param session
     * @return {@link LoginStatusProcessor.ZBounceServerStatus}
     * @throws InvalidUsageException if no user found in session object
     */
    @NotNull
    public static LoginStatusProcessor.ZBounceServerStatus getBounceHandlerStatus(HttpSession session)
    throws InvalidUsageException
    {
        User user = (User) LUIMain.getFromSessionSafely(session, SESSION_KEY);

        LoginStatusProcessor.ZBounceServerStatus status = user.getBounceHandlerStatus();
        assert status != null;
        return status;
    }


    /**
     * Sets a fixed server status for local admins without checking the run mode.
     */
    public void setServerStatusForAdmin()
    {
        // isAdmin is always false for User itself, so only subclasses that override it may call
        // this. The statuses are set directly, without contacting LISTSERV.
        assert isAdmin();
        mStandardServerStatus = LoginStatusProcessor.ZStandardServerStatus.noSender();
        mBounceHandlerStatus = LoginStatusProcessor.ZBounceServerStatus.noHandler();
    }


    /**
     * Determines the run mode in a background thread.
     */
    public void determineRunModeInBackground()
    {
        // A null error list is what makes determineRunMode start its own thread.
        determineRunMode(null);
    }


    /**
     * Refreshes the run mode of the user of the given scope, if the current status is not OK for delivery.
     *
     * @param scope
     *            CacheScope of current user, <tt>null</tt> if unknown (then nothing happens)
     * @throws InternalServerException
     */
    public static void determineRunModeIfNecessary(@Nullable CacheScope scope)
            throws InternalServerException
    {
        try
        {
            if (scope != null)
            {
                // A scope with no cached user is silently ignored. Only object store failures
                // surface, wrapped as InternalServerException.
                User user = LUIMain.getUserCache().getUserForScope(scope);
                if (user != null)
                    user.getRefreshStandardServerStatusForDelivery();
                // else: user not found, nothing to do
            }
        }
        catch (ZXObjectStoreException e1)
        {
            throw new InternalServerException(e1);
        }
    }


    /**
     * Checks if run mode is OK for delivery, and if not, calls determineRunMode synchronously.
     * Notice that the run mode check enters the gatekeeper.
     *
     * @return {@link LoginStatusProcessor.ZStandardServerStatus}
     */
    public LoginStatusProcessor.ZStandardServerStatus getRefreshStandardServerStatusForDelivery()
    {
        // A check runs only when no status exists yet or the current one is not OK for delivery.
        // It is synchronous, so this blocks the caller for the whole LISTSERV query.
        if (mStandardServerStatus == null || !(mStandardServerStatus.mRunMode
            .mOKForDelivery))
            determineRunMode();

        return mStandardServerStatus;
    }


    /**
     * Determines the run mode synchronously.
     *
     * @return the collected errors, or <tt>null</tt>, if there are none
     */
    @Nullable
    public ActionErrors determineRunMode()
    {
        ActionErrors errors = new ActionErrors();
        determineRunMode(errors);
        // An empty error list is reported as null, so callers test for null rather than emptiness.
        return errors.empty() ? null : errors;
    }


    /**
     * Determines the run mode of the standard LISTSERV host and of the bounce handler host
     * of this user and stores the results in {@link #mStandardServerStatus} and
     * {@link #mBounceHandlerStatus}. Must be called outside of all locks.
     * 
     * @param errors
     *            <tt>null</tt> to run in a background thread; otherwise the check runs
     *            synchronously and the list will be filled with action errors. The error
     *            messages may contain some HTML markup that should not be encoded again when
     *            displayed.
     */
    private void determineRunMode(@Nullable ActionErrors errors)
    {
        // Callers must hold no Sync locks here. The synchronous path queries LISTSERV inside the
        // gatekeeper and can block for many seconds, and the result is written under this user's
        // write lock. If a caller is already inside locks, the assertion message says to call
        // determineRunModeIfNecessary just before the outermost lock is taken.
        assert Sync.getLockedObjects() == null || Sync.getLockedObjects().isEmpty() : "If this assertion fails during development, try changing the code so that the call to determineRunMode happens outside of all locks. If that is not possible, then find the outermost lock (depending on the caller hierarchy there may be several locations where an outermost lock is obtained) and put a call to User.determineRunModeIfNecessary immediately before it.";

        // Obtain processor and hub settings.
        LoginStatusProcessor processor = new LoginStatusProcessor(this,
                -1L);
        // The settings are read once, before the runnable exists. Hosts, ports and client
        // addresses in the messages all come from this snapshot, even when the check runs later in
        // another thread.
        UserHubSettings settings = processor.getmUserHubSettings();

        // Determine if standard and bounce servers are the same.
        String standardHost = settings.getSendConnection().mHost;
        String bounceHost = settings.getmBounceConnectionInfo().mHost;
        // Only the host names are compared, ignoring case. Two null hosts count as the same host.
        // Ports and client addresses are not compared, so two endpoints on one host share a single
        // query and a single status.
        boolean sameStandardAndBounceHost =
            standardHost == null ?
                bounceHost == null :
                standardHost.equalsIgnoreCase(bounceHost);

        // Mark the run mode as currently being determined, the result is set in the runnable.
        try (Sync.Lock write = Sync.getWriteLock(this))
        {
            // Both statuses are reset to their initial values before the check starts. Readers
            // then see "being determined" rather than the previous result. In background mode they
            // stay at these values until the thread finishes and replaces them.
            mStandardServerStatus = LoginStatusProcessor.ZStandardServerStatus.initial();
            mBounceHandlerStatus = LoginStatusProcessor.ZBounceServerStatus.initial();
        }

        // Prepare code to run synchronously or in background, depending on mode.
        Runnable runnable = () ->
        {
            LUIMain.sLogger.log(this,
                "Checking run mode " + (errors == null ? "in background, user login proceeds in parallel" : "synchronously, blocking caller"));
            try (Gatekeeper gk = LUIMain.GATEKEEPER.enter())
            {
                long timeRunModeCheckStarted = System.currentTimeMillis();

                // Log into standard server and check run mode, prepare errors that may need to be thrown to GUI.
                String standardTitleKey = null, standardMessageKey = null;
                LoginStatusProcessor.ZStandardServerStatus status;
                Exception standardServerQueryException = null;
                try
                {
                    status = processor.queryStandardServer();
                }
                catch (Exception ex)
                {
                    LUIMain.sLogger.log(this,
                        "Could not connect to LISTSERV to determine run-mode: " + Util.getStackTrace(ex));
                    // Any failure of the standard query is turned into a NO_SENDER status. The
                    // NO_SENDER branch below therefore covers both a real missing sender right and
                    // a failed connection, and the caught exception's type selects the message.
                    status = LoginStatusProcessor.ZStandardServerStatus.noSender();
                    standardServerQueryException = ex;
                }
                // Stays empty unless the command was rejected. It is still passed as the fourth
                // message argument so every key gets the same argument list.
                String listservResponse = "";
                if (status.mRunMode == StandardServerRunMode.NO_SENDER)
                {
                    if (standardServerQueryException instanceof ListservConnection.ListservPasswordException)
                    {
                        // Invalid password.
                        if (sameStandardAndBounceHost)
                        {
                            standardTitleKey = "runmode.title.defaultOrBounceInvalidPassword";
                            standardMessageKey = "runmode.msg.defaultOrBounceInvalidPassword";
                        }
                        else
                        {
                            standardTitleKey = "runmode.title.defaultInvalidPassword";
                            standardMessageKey = "runmode.msg.defaultInvalidPassword";
                        }
                    }
                    else if (standardServerQueryException instanceof ListservConnection.BadListservCommandException)
                    {
                        // Command rejected by LISTSERV.
                        listservResponse = ((ListservConnection.BadListservCommandException) standardServerQueryException).mResponse;
                        if (sameStandardAndBounceHost)
                        {
                            standardTitleKey = "runmode.title.defaultOrBounceBadCommand";
                            standardMessageKey = "runmode.msg.defaultOrBounceBadCommand";
                        }
                        else
                        {
                            standardTitleKey = "runmode.title.defaultBadCommand";
                            standardMessageKey = "runmode.msg.defaultBadCommand";
                        }
                    }
                    else
                    {
                        // No sender rights, standard error message.
                        if (sameStandardAndBounceHost)
                        {
                            standardTitleKey = "runmode.title.defaultOrBounceNoSender";
                            standardMessageKey = "runmode.msg.defaultOrBounceNoSender";
                        }
                        else
                        {
                            standardTitleKey = "runmode.title.defaultNoSender";
                            standardMessageKey = "runmode.msg.defaultNoSender";
                        }
                    }
                }
                else if (status.mRunMode == StandardServerRunMode.WRONG_LISTSERV)
                {
                    if (sameStandardAndBounceHost)
                    {
                        standardTitleKey = "runmode.title.defaultOrBounceWrongListserv";
                        standardMessageKey = "runmode.msg.defaultOrBounceWrongListserv";
                    }
                    else
                    {
                        standardTitleKey = "runmode.title.defaultWrongListserv";
                        standardMessageKey = "runmode.msg.defaultWrongListserv";
                    }
                }
                else if (status.mRunMode == StandardServerRunMode.NO_DISTRIBUTE)
                {
                    if (sameStandardAndBounceHost)
                    {
                        standardTitleKey = "runmode.title.defaultOrBounceNoDistribute";
                        standardMessageKey = "runmode.msg.defaultOrBounceNoDistribute";
                    }
                    else
                    {
                        standardTitleKey = "runmode.title.defaultNoDistribute";
                        standardMessageKey = "runmode.msg.defaultNoDistribute";
                    }
                }
                else if (status.mRunMode == StandardServerRunMode.DEMO)
                {
                    standardTitleKey = "runmode.title.defaultDemo";
                    standardMessageKey = "runmode.msg.defaultDemo";
                }
                // Messages are only collected in synchronous mode. In background mode (errors ==
                // null) the keys are still worked out, but only the log and the stored status are
                // kept.
                if (errors != null && standardTitleKey != null)
                {
                    errors.add(
                        "titleStandardServer",
                        new ActionError(standardTitleKey));
                    errors.add(
                        "messageStandardServer",
                        new ActionError(standardMessageKey,
                            Util.encodeHTMLString(mName +  (mGroup != null ? ", "+mGroup : "")),
                            standardHost+":"+settings.getSendConnection().mTCPGUIPort,
                            settings.getSendConnection().mClientAddress,
                            Util.encodeHTMLString(listservResponse)));
                }

                long timeRuntime = System.currentTimeMillis()
                    - timeRunModeCheckStarted;
                // The threshold is 30 * 1000 ms = 30 s. A slower check triggers a notification,
                // not only a log entry.
                if (timeRuntime > 30 * 1000L)
                {
                    LUIMain.sLogger.logAndNotify(
                        this,
                        "Run-mode check at LISTSERV took " + (int)(timeRuntime / 1000L)
                            + " seconds! Please check availability and response performance for LISTSERV host/port "
                            + standardHost + ":"
                                + settings.getSendConnection().mTCPGUIPort);
                }

                LUIMain.sLogger.log(this,
                    "Run-mode is: " + status.mRunMode);

                // Check run mode of bounce handler, either using the same status as the standard server, or querying the bounce server via dedicated connection.
                LoginStatusProcessor.ZBounceServerStatus bhStatus;
                if (!sameStandardAndBounceHost)
                {
                    long timeRunModeCheckStartedBH = System
                        .currentTimeMillis();

                    // Open connection to bounce server, check run mode, report issues that may have prevented the bounce server status from being determined.
                    String bounceTitleKey = null, bounceMessageKey = null;
                    Exception bounceHandlerQueryException = null;
                    try
                    {
                        bhStatus = processor.queryBounceServer();
                    }
                    catch (Exception ex)
                    {
                        bounceHandlerQueryException = ex;
                        LUIMain.sLogger.log(this,
                            "Could not connect to bounce handler to determine status: " + Util.getStackTrace(ex));
                        bhStatus = LoginStatusProcessor.ZBounceServerStatus.noHandler();
                    }
                    String bounceResponse = "";
                    if (bhStatus.mRunMode == BounceHandlerRunMode.NO_HANDLER)
                    {
                        if (bounceHandlerQueryException instanceof ListservConnection.BadListservPasswordException ||
                            bounceHandlerQueryException instanceof ListservConnection.MissingListservPasswordException)
                        {
                            // Invalid or missing password.
                            bounceTitleKey = "runmode.title.bounceInvalidPassword";
                            bounceMessageKey = "runmode.msg.bounceInvalidPassword";
                        }
                        else if (bounceHandlerQueryException instanceof ListservConnection.BadListservCommandException)
                        {
                            // Command rejected by LISTSERV.
                            bounceResponse = ((ListservConnection.BadListservCommandException) bounceHandlerQueryException).mResponse;

                            bounceTitleKey = "runmode.title.bounceBadCommand";
                            bounceMessageKey = "runmode.msg.bounceBadCommand";
                        }
                        else
                        {
                            // Other errors, no handler.
                            bounceTitleKey = "runmode.title.bounceNoHandler";
                            bounceMessageKey = "runmode.msg.bounceNoHandler";
                        }
                    }
                    else if (bhStatus.mRunMode == BounceHandlerRunMode.WRONG_LISTSERV)
                    {
                        bounceTitleKey = "runmode.title.bounceWrongListserv";
                        bounceMessageKey = "runmode.msg.bounceWrongListserv";
                    }
                    else if (bhStatus.mRunMode == BounceHandlerRunMode.NO_DISTRIBUTE)
                    {
                        bounceTitleKey = "runmode.title.bounceNoDistribute";
                        bounceMessageKey = "runmode.msg.bounceNoDistribute";
                    }
                    if (errors != null && bounceTitleKey != null)
                    {
                        errors.add(
                            "titleBounceServer",
                            new ActionError(bounceTitleKey));
                        errors.add(
                            "messageBounceServer",
                            new ActionError(bounceMessageKey,
                                Util.encodeHTMLString(mName + (mGroup != null ? ", "+mGroup : "")),
                                bounceHost+":"+settings.getmBounceConnectionInfo().mTCPGUIPort,
                                settings.getmBounceConnectionInfo().mClientAddress,
                                Util.encodeHTMLString(bounceResponse)));
                    }

                    long timeRuntimeBH = System.currentTimeMillis()
                        - timeRunModeCheckStartedBH;
                    if (timeRuntimeBH > 30 * 1000L)
                    {
                        LUIMain.sLogger.logAndNotify(
                            this,
                            "Bounce handler status check at LISTSERV took "
                                + (int)(timeRuntimeBH / 1000L)
                                    + " seconds! Please check availability and response performance for LISTSERV host/port "
                                    + bounceHost + ":"
                                        + settings.getmBounceConnectionInfo().mTCPGUIPort);
                    }
                }
                else
                {
                    // With a shared host, the bounce status is built from the standard server's
                    // run mode and no second connection is opened. This is why the standard
                    // messages use the "defaultOrBounce" keys in that case.
                    bhStatus = new LoginStatusProcessor.ZBounceServerStatus(status.mRunMode);
                }

                LUIMain.sLogger.log(this,
                    "Bounce handler status is: " + bhStatus.mRunMode);

                // Update the run mode (or modes) of this user.
                try (Sync.Lock write = Sync.getWriteLock(this))
                {
                    mStandardServerStatus = status;
                    mBounceHandlerStatus = bhStatus;
                }

            }
        };

        // Run code either inline, or in the background, as requested by caller.
        if (errors == null)
        {
            // Run in the background.
            new Thread(
                runnable,
                "RunModeCheckFor " + getUserInfoTextForLogging())
            .start();
        }
        else
        {
            // Run inline, filling the given error list.
            runnable.run();
        }
    }


    @Override
    public String getUserInfoTextForLogging()
    {
        if (mGroupName != null)
            return "User '" + mName + "'/'" + mGroupName + "'/'" + mRef + "'";
        else
            return "User '" + mName + "'/'" + mRef + "'";
    }


    public String getUserInfoText()
    {
        if (mGroupName != null)
            return mName+ "/" +mGroupName;
        else
            return mName;
    }


    @Override
    public String getUserInfoTextForDisplay(ResourceBundle aMessages)
    {
        // Only the user name is shown; the group is not.
        return Util.format(aMessages, "app.msg.user", new Object[]{mName});
    }


    @Override
    public String getUserNameOfSingleUserScope()
    {
        // Group scopes get an empty string, not null.
        return mGroup == null ? mName : "";
    }


    /**
     * Checks, if this user is an LUI admin or not.
     *
     * @return <tt>true</tt>, if this is an admin; always <tt>false</tt> for <tt>User</tt> instances
     */
    public boolean isAdmin()
    {
        // Subclasses representing admins override this.
        return false;
    }


    /**
     * Returns the "unsubscribe_URL_drop_in_optional" setting from hub registry.
     *
     * @return "unsubscribe_URL_drop_in_optional" setting from hub registry
     */
    public boolean isUnsubscribeURLRefOptional()
    {
        // Unlike most switches here, this one defaults to false.
        return getRegEntry(HUBReg.Entry.UNSUBSCRIBE_URL_DROP_IN_OPTIONAL, false);
    }


    /**
     * Returns the "create_subscriber_list" setting from hub registry.
     *
     * @return "create_subscriber_list" setting from hub registry
     */
    public boolean isCreateSubscriberListsEnabledForScope()
    {
        return getRegEntry(HUBReg.Entry.CREATE_SUBSCRIBER_LIST, true);
    }


    /**
     * Returns the "create_multi_list_datasets" setting from hub registry, default is true.
     *
     * @return
     *   True or False, value of the registry key
     */
    public boolean isCreateOfMultiListDatasetsAllowed()
    {
        return getRegEntry(HUBReg.Entry.CREATE_MULTI_LIST_DATASETS, true);
    }


    /**
     * Returns the "SWITCH_SUBSCRIBER_LIST_TO_ADVANCED" setting from hub registry.
     * Returns <tt>false</tt>, if no listname suffix was specified for the user.
     * 
     * @param hasAdvancedListsImport
     *            if <tt>true</tt>, also requires the advanced subscriber list types to be shown
     * @return "SWITCH_SUBSCRIBER_LIST_TO_ADVANCED" setting from hub registry
     * @throws InternalServerException
     */
    public boolean isSwitchListsToAdvancedModeEnabledForScope(boolean hasAdvancedListsImport)
    throws InternalServerException
    {
        // The preference check runs first. With hasAdvancedListsImport false it is skipped
        // entirely.
        PreferencesUser prefs = PreferencesUser.getPreferences(this);
        if (hasAdvancedListsImport &&
            !prefs.getDefaultEntry(PreferencesUser.Key.HIDDEN__ADVANCED_SUBSCRIBER_LIST_TYPES_SHOWN, false))
            return false;

        // listname suffix specified?
        try
        {
            // Called only to find out whether a suffix exists; the returned value is not used.
            HostedListservList.getListnameSuffixForUser(this);
        }
        catch (HostedListservList.ListnameSuffixMissingException ex)
        {
            return false;
        }

        return getRegEntry(HUBReg.Entry.SWITCH_SUBSCRIBER_LIST_TO_ADVANCED, false);
    }


    /**
     * Retrieves number of classic listserv lists owned by user, excluding hosted listserv lists.
     *
     * @param session
     * @return number of classic listserv lists, <tt>0</tt> on LISTSERV errors
     * @throws InternalServerException
     */
    public int getCountOfClassicLISTSERVLists(HttpSession session)
    throws InternalServerException
    {
        // The LISTSERV exceptions caught below can only come from reading the owned lists, before
        // the loop starts, so the count is 0 in those cases. Database errors are rethrown instead.
        int cntClassicListlistLists = 0;

        // Connect to LISTSERV as users, determine all available lists.
        UserLevelListservConnector ulListservConnection =
            UserLevelListservConnector.getConnector(this);
        try
        {
            TreeSet<String> hostedListNamesSet =
                HostedListservListNamesTable.get().getHostedListNames(
                    this);

            // Get Listserv lists
            TreeSet<ZListservListNameAndTitle> listservListNamesAndTitlesSet =
                ulListservConnection.getNamesAndTitlesOfOwnedListservLists();

            // Count lists that are not hosted listserv lists.
            for (ZListservListNameAndTitle listNameAndTitle : listservListNamesAndTitlesSet)
            {
                if (!hostedListNamesSet.contains(listNameAndTitle.mName))
                    cntClassicListlistLists++;
            }
        }
        catch (ListservConnection.NoListservDefinedException | ListservConnection.MissingListservPasswordException
            | ListservConnection.BadListservPasswordException | ListservConnection.ListservIOException ex)
        {
            // The session must not be null, because its activity backlog receives the
            // notification.
            LUIMain.sLogger.logAndNotify(
                this,
                "Error while working on migration of LISTSERV list: "
                    + Util.getStackTrace(ex),
                (ActivityBacklog) session
                    .getAttribute(SessionActivityBacklog.SESSION_KEY));
        }
        catch (SQLException ex)
        {
            throw new InternalServerException(ex);
        }

        return cntClassicListlistLists;
    }


    /**
     * Retrieves the classic LISTSERV lists owned by user and suitable for importing.
     *
     * @param session
     * @return a {@link TreeSet} of the list definitions, or <tt>null</tt>, if the conversion is
     * hidden or a LISTSERV error occurred before the lists were read
     * @throws InternalServerException only if unexpected exception occurs
     */
    public TreeSet<ZListservListNameAndTitle> getClassicListsAvailableForImport(
        HttpSession session)
    throws InternalServerException
    {
        try (Sync.Lock read = Sync.getReadLock(this))
        {
            // Skip action, if not allowed.
            if (isClassicListservListConversionHidden(session))
                return null;

            // Stays null when LISTSERV fails before the lists are read. If a header query fails
            // part-way through the loop, the set already holds the lists found so far and is
            // returned as is.
            TreeSet<ZListservListNameAndTitle> convertibleListsSet = null;

            // Connect to LISTSERV as users, determine all available lists.
            try
            {
                UserLevelListservConnector ulListservConnection =
                    UserLevelListservConnector.getConnector(this);
                TreeSet<ZListservListNameAndTitle> listservListNamesAndTitlesSet =
                    ulListservConnection
                        .getNamesAndTitlesOfOwnedListservLists();

                // Hosted listserv lists are skipped.
                TreeSet<String> hostedListNamesSet =
                    HostedListservListNamesTable.get().getHostedListNames(
                        this);

                convertibleListsSet =
                    new TreeSet<ZListservListNameAndTitle>();
                for (ZListservListNameAndTitle listNameAndTitle : listservListNamesAndTitlesSet)
                {
                    if (!hostedListNamesSet.contains(listNameAndTitle.mName))
                    { // ignore Hosted lists

                        // Identify suitable lists for conversion.
                        try
                        {
                            // Each remaining list costs one header query at the admin LISTSERV.
                            if (ulListservConnection.
                                    getListHeaderFromAdminListserv(
                                        listNameAndTitle.mName).isSuitableForImport())
                            {
                                // Only add suitable lists.
                                convertibleListsSet.add(listNameAndTitle);
                            }
                        }
                        catch (ZXListNotFoundAtLISTSERVException ex)
                        {
                            // Ignore lists not found at LISTSERV.
                        }
                    }
                }
            }
            // Log other errors into audit trail.
            catch (ListservConnection.NoListservDefinedException | ListservConnection.MissingListservPasswordException
                | ListservConnection.BadListservPasswordException | ListservConnection.ListservIOException
                | ListservConnection.BadListservCommandException ex)
            {
                LUIMain.sLogger.logAndNotify(
                    this,
                    "Error while working on migration of LISTSERV list: "
                        + Util.getStackTrace(ex),
                    (ActivityBacklog) session
                        .getAttribute(SessionActivityBacklog.SESSION_KEY));
            }
            catch (SQLException ex)
            {
                throw new InternalServerException(ex);
            }

            return convertibleListsSet;
        }
    }


    /**
     * Determines whether the listserv lists conversion function should be hidden or not.
     * Notice that this may connect to LISTSERV to count the classic lists.
     * 
     * @param session   used to access session objects
     * @return          true if the GUI for the conversion should be hidden otherwise false
     */
    public boolean isClassicListservListConversionHidden(HttpSession session)
    throws InternalServerException
    {
        try (Sync.Lock read = Sync.getReadLock(this))
        {
            // Cases where switch would not apply
            if (
                // only dataset admins
                !(HostedUtil.isDatasetAdmin(this)) ||

                !this.isCreateSubscriberListsEnabledForScope() ||

                !(this.isSwitchListsToAdvancedModeEnabledForScope(false)) ||

                // conversion set already in session
                session.getAttribute(ClassicListservListConversionSet.SESSION_KEY) != null
                )
            {
                return true;
            }

            // Hidden by user preference
            Boolean hidden = (PreferencesUser.getFromSession(
                session)).getDefaultEntry(
                PreferencesUser.Key.HIDDEN__INFO_ABOUT_IMPORTABLE_CLASSIC_LISTS_HIDDEN, false);
            // A null preference value counts as not hidden.
            if (hidden != null && hidden)
            {
                return true;
            }

            // Hidden if there are no classic lists; connects to LISTSERV
            int numberOfClassicLISTSERVLists = getCountOfClassicLISTSERVLists(session);

            return numberOfClassicLISTSERVLists == 0;
        }
    }


    /**
     * Returns the requested value from the Hub registry. The user scope is
     * considered first, then the application scope. If no value was found, the given
     * default value is returned.
     */
    public <T extends Serializable> T getRegEntry(
        HUBReg.Entry aEntry,
        T aDefaultValue
        )
    {
        HUBRegLocal reg = LUIMain.getHubRegistry();

        // The cast is unchecked, so a stored value of another type only fails where the caller
        // uses it. The Boolean getters rely on these entries holding Booleans. The user's own key
        // wins over the application key, and the default applies only when neither holds a value.
        T result = (T) reg.get(LUIMain.getHubRegKey(this), aEntry);

        if (result != null)
        {
            return result;
        }

        result = (T) reg.get(HUBReg.Key.APPLICATION, aEntry);

        if (result != null)
        {
            return result;
        }

        return aDefaultValue;
    }


    public String getmGroupName()
    {
        return mGroupName;
    }


    public void setmGroupName(String aGroupName)
    {
        try (Sync.Lock write = Sync.getWriteLock(this))
        {
            mGroupName = aGroupName;
        }
    }


    @Override
    public String toString()
    {
        // Gives the same text as the logging form, including the ref.
        return getUserInfoTextForLogging();
    }


    @Override
    public int compareTo(@NotNull User aUser)
    {
        return UsernameGroupnameComparator.compare(this, aUser);
    }


    public String getNotificationMailAddress(boolean aAllowFallbackToGroup)
    throws InternalServerException
    {
        try
        {
            try (Sync.Lock read = Sync.getReadLock(this))
            {
                Vector v = null;
                String addressesStr = LUIMain.getAccountValidator().getUserNotificationAddresses(
                    mRef);
                // Addresses are separated by any mix of CR and LF, and StringTokenizer drops empty
                // tokens. Example: "a@x\r\n\r\nb@y" gives [a@x, b@y], and a@x is returned.
                if (addressesStr != null && !addressesStr.isEmpty())
                    v = Util.tokensToVector(new StringTokenizer(addressesStr,
                        "\r\n"));

                if (v == null || v.isEmpty())
                {
                    // The group addresses are used only in a group scope, and only when the caller
                    // allows the fallback.
                    if (isGroupScope() && aAllowFallbackToGroup)
                    {
                        addressesStr = LUIMain.getAccountValidator().getGroupNotificationAddresses(
                            mGroup);
                        if (addressesStr != null && !addressesStr.isEmpty())
                            v = Util.tokensToVector(new StringTokenizer(
                                addressesStr, "\r\n"));
                    }
                    // Returns an empty string, never null, when no address is found.
                    if (v == null || v.isEmpty())
                        return "";
                }

                // return first address in list
                return (String)v.get(0);
            }
        }
        catch (ZXObjectStoreException | ZXRemoteException ex)
        {
            // Both lookup failures are wrapped into one InternalServerException.
            throw new InternalServerException("Error reading account e-mail address", ex);
        }
    }


    public boolean isGroupAdmin()
    {
        // Group admin status exists only in group scopes.
        return isGroupScope() && hasUserRight(UserRightType.GROUP_ADMIN);
    }


    private AttachmentType.Restriction getAttachmentTypeRestriction()
    {
        // Without a registry value, the restriction from Defaults applies.
        return getRegEntry(HUBReg.Entry.ATTACHMENT_TYPE_RESTRICTION, Defaults.ATTACHMENT_TYPE_RESTRICTION);
    }


    public boolean isMailAttachmentsAllowed()
    {
        return getAttachmentTypeRestriction().isAllowed(AttachmentType.MAIL_ATTACHMENT);
    }


    public boolean isHostedAttachmentsAllowed()
    {
        return getAttachmentTypeRestriction().isAllowed(AttachmentType.HOSTED_ATTACHMENT);
    }

    public boolean isABSplitJobsAllowed()
    {
        return getRegEntry(HUBReg.Entry.AB_SPLIT_JOBS_ALLOWED, true);
    }
    public boolean isAutoRepeatJobsAllowed()
    {
        return getRegEntry(HUBReg.Entry.AUTO_REPEAT_JOBS_ALLOWED, true);
    }

    public boolean isTriggeredDeliveryAllowed()
    {
        return getRegEntry(HUBReg.Entry.TRIGGERED_DELIVERY_ALLOWED, true);
    }

    public boolean isAdvancedSchedulingAllowed()
    {
        return getRegEntry(HUBReg.Entry.ADVANCED_SCHEDULING_ALLOWED, true);
    }
    public boolean isOpenRateMetricAllowed()
    {
        return getRegEntry(HUBReg.Entry.OPEN_RATE_METRIC_ALLOWED, true);
    }
    public boolean isOpenRateTrackingAllowed()
    {
        return getRegEntry(HUBReg.Entry.OPEN_RATE_TRACKING_ALLOWED, true);
    }

    public boolean isOpenRateMetricEnabled()
    {
        // Needs both the registry permission and no disabling flag in the scope preferences.
        return isOpenRateMetricAllowed() && !PreferencesScope.getPreferences(this)
            .getDefaultEntry(PreferencesScope.Key.HIDDEN__OPEN_RATE_METRIC_DISABLED, false);
    }

    public boolean isOpenRateTrackingEnabled()
    {
        // Same rule as the metric: the registry must allow tracking and the scope preferences must
        // not disable it.
        return isOpenRateTrackingAllowed() && !PreferencesScope.getPreferences(this)
            .getDefaultEntry(PreferencesScope.Key.HIDDEN__OPEN_RATE_TRACKING_DISABLED, false);
    }

    /**
     * Returns the tracking preset from the Hub registry, falling back to the system default of the entry.
     * @return
     *  The tracking preset or null.
     */
    @Nullable
    public TrackingPreset getTrackingPreset()
    {
        // The fallback is the entry's own system default, which may be null.
        return getRegEntry(HUBReg.Entry.TRACKING_PRESET, (TrackingPreset) HUBReg.Entry.TRACKING_PRESET.mSystemDefault);
    }


    @Override
    public void detectPossibleDeadlock(
        Sync.LockedObjectList aLockedObjects,
        boolean aRequiresOutermostLock
        )
    {
        // &= does not short-circuit, so both checks always run and log their warnings. The
        // assertion fails if either check found a problem.
        boolean r =
        // lower level lock support
        Sync.checkNoLowerLevelLockWarnings(
            "User",
            aLockedObjects,
            LOWER_LEVEL_LOCK_CLASSES,
            LUIMain.sLogger);

        // two Users must not be locked at the same time
        r &= Sync.checkNoSameLevelLockWarnings(
            aLockedObjects,
            User.class,
            null,
            LUIMain.sLogger);

        assert r;
    }


    /**
     * Lower level lock classes checked in {@link #detectPossibleDeadlock(Sync.LockedObjectList, boolean)}; none.
     */
    public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES = Collections.emptySet();
}
