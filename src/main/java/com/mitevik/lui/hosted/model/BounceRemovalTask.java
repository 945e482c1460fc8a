package com.mitevik.lui.hosted.model;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.BatchProcessor;
import com.mitevik.lib.jdbc.ResultSetBatchProcessor;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.TaskPerformerThread;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.tables.BounceCandidateJobsTable;
import com.mitevik.lui.db.tables.BounceStatisticsTable;
import com.mitevik.lui.db.tables.ListGuardTable;
import com.mitevik.lui.model.BounceProcessor;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class BounceRemovalTask implements TaskPerformerThread.Task {

    /**
     * Number of milliseconds needed for 1 hour
     */
    public static final long HOURS_TO_MILLIS_FACTOR = 3600 * 1000;

    /**
     * Number of milliseconds needed for 1 day
     */
    public static final long DAYS_TO_MILLIS_FACTOR = 24 * HOURS_TO_MILLIS_FACTOR;

    /**
     * Contains (job ID, current second) entries. It is used to remember, for
     * each specific job, from which second on the bounced addresses should be
     * retrieved the next time.
     */
    private static final HashMap<String, String> PREVIOUS_CURRENT_SECONDS
            = new HashMap<String, String>();

    /**
     * Should be called occasionally. Will collect the hard bounced addresses
     * for all candidate mail jobs that have been sent successfully, register
     * them with the bounce remover and clean up outdated bounce data.
     *
     * @throws SQLException If the database runs into trouble.
     * @throws com.mitevik.lib.io.ZXObjectStoreException
     *                      if the jobs cannot be retrieved from the cache.
     * @throws InternalServerException
     *                      if the bounce processing fails.
     */
    public static void collectAndCleanUpBounces()
            throws InternalServerException, SQLException, ZXObjectStoreException
    {
        // Group the candidate jobs (job ID, send time) per scope
        HashMap<CacheScope, Vector<Pair<String, Long>>> scopesToCandidateJobs
                = new HashMap<CacheScope, Vector<Pair<String, Long>>>();
        try (Connection connection = LUIMain.getMainDBConnection()) {
            try (Statement statement = connection.createStatement()) {
                ResultSet resultSet = statement.executeQuery(
                        "select lui_id, lui_id_type, job_id, send_time from  " +
                        BounceCandidateJobsTable.name()
                        + " order by lui_id, lui_id_type");
                //The result set fetched is ordered by LUI ID and LUI ID type,
                //so we can simply iterate over it to group the jobs
                CacheScope oldScope = null;
                CacheScope currentScope = null;
                Vector<Pair<String, Long>> jobsForScope
                        = new Vector<Pair<String, Long>>();
                while (resultSet.next()) {
                    currentScope = DBUtil.getScopeFromLuiID(resultSet, 1, 2 );
                    // The query's ordering by lui_id and lui_id_type is what makes this grouping
                    // correct. A scope's rows must be contiguous, otherwise a later group would
                    // replace the earlier one in the map.
                    if(oldScope != null && !oldScope.isSameScope(currentScope))
                    {
                        //We just finished fetching all jobs for an item, start
                        //a new collection for the next one
                        scopesToCandidateJobs.put(oldScope, jobsForScope);
                        jobsForScope
                                = new Vector<Pair<String, Long>>();
                    }
                    String agent = resultSet.getString(3);
                    long sendTime = resultSet.getLong(4);
                    jobsForScope.add(new Pair<String, Long>(agent, sendTime));
                    oldScope = currentScope;
                }
                // Stores the last group, which the loop never reaches. currentScope stays null
                // only when the table returned no rows, so nothing is stored then.
                if(currentScope != null) {
                    //It's possible to have an empty result set, so we need to
                    //take this scenario into account
                    scopesToCandidateJobs.put(oldScope, jobsForScope);
                }
            }
        }
        // Now check for all candidate jobs if they are still in the cache and if
        // they are still registered as having been successfully sent
        JobCache cache = LUIMain.getJobCache();
        // The configured value is an int in days, multiplied by a long, so no int overflow occurs.
        // With the default of 14: now - 14 * 86,400,000 = now - 1,209,600,000 ms.
        long oldestSendTime = System.currentTimeMillis()
                - (LUIMain.sIniValues.getIniInteger(LUIIni.Entry.BOUNCES_MAX_DAYS_TO_WAIT, 14)
                * DAYS_TO_MILLIS_FACTOR);
        //only keep jobs sent at most the configured number of days (by default
        //2 weeks) ago as bounce candidates
        try (BouncedAddressRemover remover = new BouncedAddressRemover())
        {
            Hashtable<CacheScope, Exception>
                    listservErrors = null;
            // Listserv problems are kept per scope and parse problems per job, so the final report
            // can list both groupings.
            Hashtable<String, Pair<CacheScope, BounceProcessor.UnableToParseBounceDataException>>
                    jobParsingErrors = null;
            //keep separate hash tables: one groups the problems per
            //account/group, the other per job
            int totalAddressesRemoved = 0;
            for (CacheScope scope : scopesToCandidateJobs.keySet()) {
                // Any listserv exception skips the rest of this scope's jobs and its registration
                // step. The remaining scopes are still processed.
                try {
                    Vector<Pair<String, Long>> jobSendTimes
                            = scopesToCandidateJobs.get(scope);
                    // Keyed by job ID, so jobs are passed to the remover in job ID order.
                    TreeMap jobsToBouncedUIDs
                            = new TreeMap();
                    //a tree map keeps the jobs sorted by job ID
                    // The fetched seconds are remembered only once the scope's bounces are
                    // registered, so a failed scope fetches them again next time.
                    HashMap<String, String> newCurrentSeconds
                            = new HashMap<String, String>();
                    for (Pair<String, Long> pair : jobSendTimes) {
                        String agent = pair.mFirst;
                        MailJob job = cache.getJob(agent);
                        // Bounces are only read for jobs still in the cache, marked HANDLED_OK and
                        // having an owner. The age check below runs for every job regardless.
                        if (job != null && job.getmState() == StateType.HANDLED_OK) {
                            if(job.getmOwner() != null) {
                                try {
                                    // The remembered second is kept only in memory. A job seen for
                                    // the first time, or after a restart, is read from the fixed
                                    // initial second.
                                    String currentSecond
                                            = PREVIOUS_CURRENT_SECONDS
                                                  .get(agent);
                                    if (currentSecond == null) {
                                        currentSecond = "20020101000000";
                                    }
                                    BounceProcessor.ZBouncedAddressesResult result
                                            = job.getHardBouncedAddressesSince(currentSecond);
                                    // With a null result nothing is stored, so the next run asks
                                    // again from the same second.
                                    if(result != null) {
                                        jobsToBouncedUIDs.put(agent, result.mBouncedAddresses);
                                        // Remembering the returned second makes the next run fetch
                                        // only bounces after it, so none is registered twice.
                                        newCurrentSeconds.put(agent, result.mCurrentSecond);
                                    }
                                }
                                catch (BounceProcessor.UnableToParseBounceDataException ex) {
                                    if (jobParsingErrors == null) {
                                        jobParsingErrors = new Hashtable<String, Pair<CacheScope, BounceProcessor.UnableToParseBounceDataException>>();
                                    }
                                    // A parse failure is recorded but does not stop the other jobs
                                    // of the scope.
                                    jobParsingErrors.put(agent, new Pair<CacheScope, BounceProcessor.UnableToParseBounceDataException>(scope, ex));
                                }
                                catch (BounceProcessor.NoBouncesFoundException ne) {}// No bounces present, no problem
                            }
                        }

                        // Time for some cleaning...
                        if(pair.mSecond < oldestSendTime) {
                            try (Connection conn = LUIMain.getMainDBConnection()) {
                                removeJobFromCandidatesTable(agent, conn);
                            }

                            LUIMain.sLogger.log("Job " + agent + " ignored " +
                                    "in future bounce statistics because send time is " +
                                    "too far in the past");
                        }
                    }
                    // Now, register the bounced UIDs and remove them where needed
                    int addressesRemoved
                            = remover.registerNewBouncesAndCleanupOldBounces(
                                scope,
                                jobsToBouncedUIDs,
                                BouncedAddressRemover.readBounceSettingsFromRegistry(
                                    scope
                                ));
                    PREVIOUS_CURRENT_SECONDS.putAll(newCurrentSeconds);
                    if (addressesRemoved > 0) {
                        LUIMain.sLogger.log(scope, "Automatic bounce removal has successfully removed " + addressesRemoved + " address(es) from the warehouse");
                        totalAddressesRemoved += addressesRemoved;
                    }
                }
                catch (ListservConnection.NoListservDefinedException ne) {
                    if (listservErrors == null) {
                        listservErrors = new Hashtable<CacheScope, Exception>();
                    }
                    // Only the first listserv exception per scope is kept.
                    if (!listservErrors.containsKey(scope)) {
                        listservErrors.put(scope, ne);
                    }
                }
                catch (ListservConnection.ListservIOException ie) {
                    if (listservErrors == null) {
                        listservErrors = new Hashtable<CacheScope, Exception>();
                    }
                    if (!listservErrors.containsKey(scope)) {
                        listservErrors.put(scope, ie);
                    }
                }
            }
            if (totalAddressesRemoved == 0) {
                LUIMain.sLogger.log("Automatic bounce removal completed successfully. No addresses removed from the warehouse.");
            }
            // Runs once for all scopes after the loop, even if some scopes failed.
            int totalRecordsRemoved = remover.cleanupAncientBounces();
            if(totalRecordsRemoved > 0) {
                LUIMain.sLogger.log("Automatic bounce removal has successfully removed " + totalRecordsRemoved + " outdated bounce records from the bounce statistics");
            }
            StringBuilder logMessage = new StringBuilder();
            // The header is written only when at least one error section follows.
            if (listservErrors != null || jobParsingErrors != null) {
                logMessage.append("Automatic bounce removal caused the following severe problems:\r\n");
            }
            if (listservErrors != null) {
                logMessage.append("Problems for accounts and/or groups:\r\n");
                for(CacheScope scope : listservErrors.keySet())
                {
                    scope.appendLogMessagePart(logMessage);
                    logMessage.append(":\r\n").append(Util.getStackTrace( listservErrors.get(scope)));
                }
            }
            if (jobParsingErrors != null) {
                // The blank lines separate the two sections only when both are present.
                if (listservErrors != null) {
                    logMessage.append("\r\n\r\n");
                }
                logMessage.append("Problems for mail jobs:\r\n");
                for(String job : jobParsingErrors.keySet())
                {
                    Pair<CacheScope, BounceProcessor.UnableToParseBounceDataException> p
                            = jobParsingErrors.get(job);
                    p.mFirst.appendLogMessagePart(logMessage);
                    logMessage.append(", job " ).append( job);
                    logMessage.append(":\r\n").append(Util.getStackTrace(p.mSecond));
                }
            }
            // Notification happens only when errors were collected; plain results are just logged.
            if (logMessage.length() > 0) {
                LUIMain.sLogger.logAndNotify(logMessage.toString());
            }
        }
    }

    /**
     * Adds a new entry to the table of mail jobs for which we will attempt to
     * collect bounce info at a later date. The scope need not have the
     * "remove bounces" feature enabled right now; the bounce settings are read
     * from the registry when the bounces are collected.
     *
     * @param scope The scope for which we want to know whether we have to scan
     *              for bounces or not.
     * @param job   The mail job that just came out of the queue, on which our
     *              subsequent interest for bounces depends.
     * @throws SQLException if an error occurs while accessing the database
     */
    public static void addJob(CacheScope scope, MailJob job)
            throws SQLException
    {
        try (Connection conn = LUIMain.getMainDBConnection()) {
            try (PreparedStatement pStmt = conn.prepareStatement(
                    "insert into " +
                    BounceCandidateJobsTable.name() + " values (?,?,?,?)"))
            {
                // The values follow the column order lui_id, lui_id_type, job_id, send_time that
                // collectAndCleanUpBounces reads back.
                DBUtil.setLuiIDFromScope(scope, pStmt, 1, 2);
                pStmt.setString(3, job.getmID());
                // Stored as epoch milliseconds so it can be compared directly with the cutoff
                // computed in collectAndCleanUpBounces.
                pStmt.setLong(4, job.getmSendDate().getTime());
                pStmt.executeUpdate();
                conn.commit();
            }
        }
    }

    /**
     * Cleans up all bounce statistics, bounce candidate jobs and bounced
     * addresses of the given scope, e.g. after the user has disabled the
     * bounce removal feature.
     *
     * @param scope The scope whose statistics we need to clean up.
     * @throws InternalServerException if the cleanup fails halfway through
     */
    public static void removeBounceStatisticsForScope(CacheScope scope)
            throws InternalServerException
    {
        try {
            try (Connection connection = LUIMain.getMainDBConnection()) {
                try (PreparedStatement selectStatement = connection.prepareStatement(
                        "select distinct send_time from " +
                        BounceStatisticsTable.name() +
                        " where lui_id = ? and lui_id_type = ?"))
                {
                    try (PreparedStatement deleteStatement = connection.prepareStatement(
                            "delete from " +
                            BounceStatisticsTable.name() +
                            " where lui_id = ? and lui_id_type = ? and send_time = ?"))
                    {
                        try (PreparedStatement deleteCandidatesStatement = connection.prepareStatement(
                                "delete from " +
                                BounceCandidateJobsTable.name() +
                                " where lui_id = ? and lui_id_type = ?"))
                        {
                            DBUtil.setLuiIDFromScope(scope, selectStatement, 1, 2);
                            // Parameters 1 and 2 stay fixed for every batched delete. Only the
                            // send_time in parameter 3 is set per selected row.
                            DBUtil.setLuiIDFromScope(scope, deleteStatement, 1, 2);

                            ResultSetBatchProcessor batchProcessor = new ResultSetBatchProcessor(connection);
                            // Deletes the scope's statistics one distinct send_time at a time,
                            // using the batch processor, instead of in a single statement.
                            batchProcessor.setupForNewBatch(
                                    selectStatement,
                                    resultSet -> deleteStatement.setLong(3, resultSet.getLong(1)),
                                    () -> LUIMain.sLogger.log(scope, "Batch set of bounce statistics deleted"),
                                    () -> LUIMain.sLogger.log(scope, "All bounce statistics deleted"),
                                    100, 1000,
                                    new PreparedStatement[]{deleteStatement});
                            batchProcessor.process();

                            DBUtil.setLuiIDFromScope(scope, deleteCandidatesStatement, 1, 2);
                            deleteCandidatesStatement.executeUpdate();
                            ListGuardTable.deleteAllBouncedAddressesForScope(scope, connection);

                            // Commits the candidate and bounced-address deletes made after the
                            // batch run.
                            connection.commit();
                        }
                    }
                }
            }
        }
        catch (SQLException | BatchProcessor.WorkerException e) {
            throw new InternalServerException(
                    "Unable to cleanup bounce statistics after " +
                    "user has switched off bounce removal", e);
        }
    }

    /**
     * Removes the job from the bounce candidates and deletes all of its bounce
     * statistics.
     *
     * @param jobID Identifies the job whose bounce data is to be removed.
     * @throws SQLException if an error occurs whilst interacting with the
     *                      database.
     */
    public static void removeAllBounceDataForJob(
            @NotNull String jobID
    ) throws SQLException {
        try (Connection connection = LUIMain.getMainDBConnection()) {
            removeAllBounceDataForJob(jobID, connection);
        }
    }

    /**
     * Commits twice: the candidate removal is already committed before the statistics delete runs.
     * The return value counts only deleted statistics rows.
     */
    public static int removeAllBounceDataForJob(
            @NotNull String jobID,
            @NotNull Connection connection
    ) throws SQLException {
        removeJobFromCandidatesTable(jobID, connection);
        try (PreparedStatement statement = connection.prepareStatement(
                "delete from " + BounceStatisticsTable.name() + " where job_id = ?"))
        {
            statement.setString(1, jobID);
            int numberOfRowsDeleted = statement.executeUpdate();
            connection.commit();
            return numberOfRowsDeleted;
        }
    }

    private static void removeJobFromCandidatesTable(
            @NotNull String jobID,
            @NotNull Connection connection
    ) throws SQLException {
        // The remembered second is dropped before the delete. If the delete fails, the job is
        // scanned again from the initial second on the next run.
        PREVIOUS_CURRENT_SECONDS.remove(jobID);
        try (PreparedStatement statement = connection.prepareStatement(
                "delete from " + BounceCandidateJobsTable.name() + " where job_id = ?"))
        {
            statement.setString(1, jobID);
            statement.executeUpdate();
            connection.commit();
        }
    }

    @Override
    public long perform() {
        // The Gatekeeper is held for the whole collection and released by try-with-resources, even
        // on failure. Sandbox systems skip collection entirely.
        try (Gatekeeper ignored = LUIMain.GATEKEEPER.enter()) {
            if (!RegistryHub.isSandBoxSystem()) {
                collectAndCleanUpBounces();
            }
        }
        catch (InternalServerException | SQLException | ZXObjectStoreException e) {
            LUIMain.sLogger.logAndNotify(
                    "Unable to perform automatic bounce address removal. " +
                    "Problem was: " + Util.getStackTrace(e));
        }
        // Computed even after a failure, so the task is always rescheduled. The default of 1 hour
        // gives 3,600,000 ms.
        long period = LUIMain.sIniValues.getIniLong(
                LUIIni.Entry.BOUNCE_REMOVE_WAKEUP_INTERVAL, 1L) * HOURS_TO_MILLIS_FACTOR;
        long nextWakeup = System.currentTimeMillis() + period;
        LUIMain.sLogger.log("Next bounce remove wakeup: " + new Date(nextWakeup));
        // Returns an absolute wakeup time, not a delay.
        return nextWakeup;
    }
}
