/*
 * Builds a details report that lists, per recipient profile, how many tracked events fell in the
 * report period. The constructor resolves the period and turns each event data source's selected
 * job refs into ResultInfo entries, each carrying an SQL from-clause over the events table,
 * optionally joined to a profile table. determineTopResults then fills three parallel maps (top
 * counts, top profile values, row counts), keyed by data source ID and then by result key. It
 * copies them from a DetailsReportResultBuffer when every entry is present there, and otherwise
 * queries the database and returns a new or updated buffer. writeDownloadableResult and
 * createDataSpreadsheet rerun the full select of each ResultInfo to stream every row into zipped
 * CSV files or a spreadsheet, while the per-result getters expect determineTopResults to have run
 * first.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.io.LinebreakFilterOutputStream;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.db.tables.JobCatalogTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.db.tables.TablesCatalogTable;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.MailJobSummary;
import com.mitevik.lui.model.SpreadsheetDocumentWriter;
import com.mitevik.lui.model.SpreadsheetExportableReportResult;
import com.mitevik.lui.model.it019.DetailsReportResultBuffer;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.preferences.form.ReportPreferencesForm;
import com.mitevik.lui.recipients.model.it019.ABSplitJobVariantRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitTargetGroupRecipients;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.ListservListRecipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.TargetGroupRecipients;
import com.mitevik.lui.report.model.it012.Report;
import com.mitevik.lui.report.model.it012.ReportDataSource;
import com.mitevik.lui.report.model.it012.ReportEventDataSource;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.report.model.it012.ReportType;
import com.mitevik.lui.report.model.it012.ResultInfo;
import com.mitevik.lui.report.model.it012.UserReportPeriodSettings;
import com.mitevik.lui.report.model.it012.ZSocialMediaRefs;
import com.mitevik.lui.report.model.v08.DetailsReportOrderBy;
import com.mitevik.lui.report.model.v08.DetailsReportOrderByEntry;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.TimeZoneUtil;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDatasetMembers;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupHostedRecipientList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupListservList;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventType;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DetailsReportResult
    extends ReportResult
    implements SpreadsheetExportableReportResult {
    
    /**
     * Groups, per profile table (named "LUI_" plus the catalog table index), every selected job
     * ref and job ID that shares that table, together with the table's column metadata, so each
     * table yields one ResultInfo instead of one per job.
     */
    private static class ZTableInfo {
        private ZTableInfo(
            final String aJobRefs, 
            final String aJobID, 
            final String aUserNames, 
            final String aDBNames, 
            final String aHeader,
            final boolean aAnonymousProfile
        ) {
            // The ref list starts with the first ref found for this table; the constructor's table
            // loop appends further refs with a leading comma, so the string can be dropped
            // straight into an SQL "in (...)" list.
            this.mJobRefs = aJobRefs;
            this.mJobs = new TreeSet<String>();
            this.mJobs.add(aJobID);
            this.mUserNames = aUserNames;
            this.mDBNames = aDBNames;
            this.mRecipIDColumnHeader = aHeader;
            this.mAnonymousProfile = aAnonymousProfile;
        }

        /**
         * Comma-separated job refs, for example "11,12" when refs 11 and 12 both use the same
         * table; inserted verbatim into the from-clause.
         */
        public String mJobRefs;
        
        public TreeSet<String> mJobs; //all jobs found for the job refs
        
        /**
         * Semicolon-separated column names of the profile table; the constructor splits them on
         * ';' to collect the columns the report can show.
         */
        public String mUserNames;
        
        public String mDBNames;
        
        /**
         * Name of the profile table column that the from-clause joins against e.profile_id; the
         * constructor always passes "LUI_PR_ID".
         */
        public String mRecipIDColumnHeader;
        
        /**
         * Set to the negation of the catalog's personal-profile flag and passed to ResultInfo as
         * its anonymous-profile argument.
         */
        public boolean mAnonymousProfile;
    }

    /**
     * Column name used by getReportColumns when no profile table supplied any column names, so the
     * report always has at least one profile column.
     */
    public static final String CLASSIC_LISTSERV_LIST_EMAIL_COLUMN_NAME = "EMAIL";

    /**
     * Maps the data source ID to a hash map which itself maps the
     * result key to results vectors
     */
    private final HashMap<String, HashMap<Integer, ResultInfo>> mResults;
    
    /**
     * Data source ID to result key to total row count, filled by determineTopResults from either
     * the buffer or the row-count query; the same values are summed into mRowCount.
     */
    private final HashMap<String, HashMap<Integer, Integer>> mRowCounts = new HashMap<String, HashMap<Integer,Integer>>();
    
    /**
     * Data source ID to result key to an array of TOP_COUNT + 1 counts; index i holds the count of
     * result row i, and -1 marks the end when fewer than TOP_COUNT + 1 rows came back.
     */
    private final HashMap<String, HashMap<Integer, int[]>> mTopCounts = new HashMap<String, HashMap<Integer,int[]>>();
    
    /**
     * Parallel to mTopCounts: entry i holds the profile column values of result row i in
     * getReportColumns order, and null after the last row.
     */
    private final HashMap<String, HashMap<Integer, String[][]>> mTopProfileValues = new HashMap<String, HashMap<Integer,String[][]>>();
    
    /**
     * Largest event count seen in any result of the shown data sources; reset to 0 at the start of
     * determineTopResults and again when the buffer cannot be used.
     */
    private int mMaxCount;
    
    /**
     * Sum of the total row counts of every result of the shown data sources, rebuilt on each
     * determineTopResults run.
     */
    private int mRowCount;
    
    /**
     * Union of the column names of all profile tables, kept sorted by the TreeSet; stays null when
     * the constructor returns early because the period could not be resolved.
     */
    private TreeSet<String> mAllAvailableReportColumns;
    
    /**
     * Every job ID that contributes to some ResultInfo; isSingleJobReport checks its size.
     */
    private TreeSet<String> mAllJobsInReport;
    
    /**
     * Data source IDs in the report's order, including sources with forward levels that get no
     * results; getDataSourceIds falls back to this order.
     */
    private final Vector<String> mDataSourceIdsInReportSequence = new Vector<String>();
    
    /**
     * Result arrays get TOP_COUNT + 1 slots, so a filled last slot tells readers that more rows
     * exist than are shown.
     */
    public static final int TOP_COUNT = 100;
    
    /**
     * Placeholder header prepended as the first column of downloads and spreadsheets, holding the
     * per-profile event count.
     */
    public static final String COUNT_COLUMN_NAME = "{COUNT}";

    /**
     * Set to true in the constructor whenever it gets past the data source check.
     */
    private final boolean mHasEventSources;

    /**
     * Resolves the report period and builds the ResultInfo entries for every data source without
     * forward levels. Job refs with a job catalog entry are grouped by profile table in the second
     * loop. Personally tracked refs without a catalog entry are handled in the first loop without
     * a profile join. Throws NoDataSourcesDefinedException before any query when the report has no
     * data sources.
     */
    public DetailsReportResult(
        final Report aReport,
        final DetailsResultDisplaySettings aDisplaySettings,
        final HttpSession aSession
    )
    throws 
    SQLException, 
    InternalServerException,
    ReportResult.NoDataSourcesDefinedException{
        super(aReport.getReportTitle(), aDisplaySettings);
        mDisplaySettings = aDisplaySettings;
        
        JobCache jobCache = LUIMain.getJobCache();
        PreparedStatement stmt = null;
        // The connection is closed by try-with-resources; the single stmt variable is reused for
        // every query, and the finally block closes whichever statement is still open after an
        // exception.
        try(Connection connection = LUIMain.getMainDBConnection();) {
            if (aReport.getDataSourceCount() == 0) throw new NoDataSourcesDefinedException();
            
            mHasEventSources = true;
            mResults = new HashMap<String, HashMap<Integer, ResultInfo>>();
            // Display info is registered for every source here, including sources with forward
            // levels, so names and colors can be looked up even for sources without results.
            this.mEventDataSources = new HashMap<String, ZDataSourceDisplayInfo>();
            Vector dataSources = aReport.getmEventDataSources();
            for (int j = 0; j < dataSources.size(); j++) {
                ReportEventDataSource source = (ReportEventDataSource) dataSources.elementAt(j);
                this.mEventDataSources.put(source.getmID(), new ZDataSourceDisplayInfo(source.getmName(), source.getmColor()));
            }
        
            
            TimeZone timeZone = TimeZoneUtil.getPreferredTimeZone(aSession);
            PreferencesUser prefUser = PreferencesUser.getFromSession(aSession);
            // Fills mResultPeriod, which every query below and every later download binds as its
            // event_time bounds.
            calculateFromAndTo(aReport, timeZone, prefUser, LoginAction.getLocale(aSession), connection);
            
            // With no resolvable period the object is left with an empty mResults and null column
            // and job sets; callers reach the "no jobs" error in determineTopResults.
            if (this.mResultPeriod.mZonedFrom == null) return; //no data available
    
            this.mAllJobsInReport = new TreeSet<String>();
            this.mAllAvailableReportColumns = new TreeSet<String>();
            for (int j = 0; j < dataSources.size(); j++) {
                ReportEventDataSource source = (ReportEventDataSource) dataSources.elementAt(j);
                
                mDataSourceIdsInReportSequence.add(source.getmID());
                
                // Sources with forward levels get no ResultInfo at all; determineTopResults later
                // rejects them explicitly.
                if (source.ismIncludeAllForwardLevels()) {
                    //do not add results for this data source now!
                    continue;
                }
                
                int[] jobRefs = source.getSelectedJobRefs();
                //determine which of the job refs have an entry in the job catalog:
                final String jobRefInClause = ReportDataSource.convertRefsToString(jobRefs);
                // Finds which selected refs have a job catalog entry, meaning they have a profile
                // table; these are marked as handled here and processed by the second loop.
                final String selectJobID = 
                    "select jobs.ref from " + JobsTable.name() + " jobs, " + JobCatalogTable.name() + " jobCat where jobs.ref in (" + jobRefInClause + ") and jobs.job_id=jobCat.job_id";
                stmt = connection.prepareStatement(selectJobID);
                ResultSet includedJobRefsRS = stmt.executeQuery();
                Vector includedJobRefs = new Vector();
                while (includedJobRefsRS.next()) {
                    includedJobRefs.add(includedJobRefsRS.getInt(1));
                }
                stmt.close(); //we can do this only at this point of the logic because we MUST have loaded all job IDs, before we call another statement
                // Marks further refs as handled: refs whose full job ID starts with "TEST-", refs
                // whose job is not in the cache, and refs whose cached job is not personally
                // tracked. Whatever stays unmarked is a personally tracked job without a catalog
                // entry, or a ref with no row in the jobs table.
                final String selectJobIDs = "select ref, job_id, full_job_id from " + JobsTable.name() + " where ref in (" + jobRefInClause + ")";
                stmt = connection.prepareStatement(selectJobIDs);
                ResultSet jobIDsRS = stmt.executeQuery();
                final String testPrefix = "TEST-";
                while (jobIDsRS.next()) {
                    Integer ref = jobIDsRS.getInt(1);
                    String jobID = jobIDsRS.getString(2);
                    String fullJobID = jobIDsRS.getString(3);
                    if (!includedJobRefs.contains(ref)) {
                        if (fullJobID.startsWith(testPrefix)) {
                            includedJobRefs.add(ref);
                            continue;
                        }
                        MailJob theJob = jobCache.getJob(jobID);
                        if (theJob != null && theJob.getmTrackingInfo().getmType() == TrackingType.PERSONAL) {
                            //Do not add type personal jobs here: they are added to the second section below
                            continue;
                        }
                        includedJobRefs.add(ref);
                    }
                }
                stmt.close();
                
                // Example: selected refs {5, 6, 7}, where 5 has a catalog entry, 6 is a TEST- job
                // and 7 is a personally tracked job without a catalog entry, give missing refs
                // {7}.
                TreeSet missingJobRefs = new TreeSet<Integer>();
                for (int k = 0; k < jobRefs.length; k++) {
                    if (!includedJobRefs.contains(jobRefs[k])) {
                        missingJobRefs.add(jobRefs[k]);
                    }
                }
                
                if (!missingJobRefs.isEmpty()) {
                    final TreeSet programBasedPermissionPersonalJobIDs = new TreeSet<String>();
                    final TreeSet programBasedPermissionPersonalRefs = new TreeSet<Integer>();
                    final TreeSet remainingJobIDs = new TreeSet<String>();
                    final TreeSet missingRefs = new TreeSet<Integer>();
                    
                    // Splits the missing refs in two. Refs whose cached job is personally tracked,
                    // sent to an old-style or standard-post HLL list, and permission based at send
                    // time go to the program-based group; all others go to the remaining group. A
                    // missing ref with no jobs row returns nothing here and ends up in neither
                    // group.
                    String fetchJobIDs = 
                        "select jobs.job_id, jobs.ref from " + JobsTable.name() + " jobs where jobs.ref in (" + ReportDataSource.convertRefsToString(missingJobRefs) + ")";
                    stmt = connection.prepareStatement(fetchJobIDs);
                    ResultSet rs = stmt.executeQuery();
                    while (rs.next()) {
                        String id = rs.getString(1);
                        int ref = rs.getInt(2);
                        MailJob mj  = jobCache.getJob(id);
                        
                        //check any LL or Hosted list for personal and program based
                        final boolean personalAndProgramBasedPermission = 
                             mj != null && 
                             mj.getmTrackingInfo().getmType() == TrackingType.PERSONAL &&
                             isOldStyleHLLOrSimpleSendStandardPostToHLL(mj.getmOuterRecipients()) && 
                             mj.getmTrackingInfo().ismPermissionBasedAtSendtime();
                                                
                        if (personalAndProgramBasedPermission) {
                            programBasedPermissionPersonalJobIDs.add(id);
                            programBasedPermissionPersonalRefs.add(ref);
                        } else {
                            remainingJobIDs.add(id);
                            missingRefs.add(ref);
                        }
                    }
                    stmt.close();
                    
                    // The fragment holds one ? per enabled event type; these are bound after the
                    // two event_time bounds, starting at parameter 3.
                    String eventTypesLogic = determineEventsFilterFragment(source);

                    // The map is only created when one of the two groups is non-empty; the second
                    // loop later creates an empty map for any source still missing one.
                    HashMap resultsForDataSource = this.mResults.get(source.getmID());
                    if (resultsForDataSource == null && (!remainingJobIDs.isEmpty() || !programBasedPermissionPersonalJobIDs.isEmpty())) {
                        resultsForDataSource = new HashMap<Integer, ResultInfo>();
                        this.mResults.put(source.getmID(), resultsForDataSource);
                    }

                    
                    //Handle job IDs that were found now in the job tracking history (and not permission based!):
                    if (!remainingJobIDs.isEmpty()) {
                        this.mAllJobsInReport.addAll(remainingJobIDs);
                        
                        // No profile table is joined, so the ResultInfo gets a null table name;
                        // e.forward_level is null limits the rows to events that were not
                        // forwarded.
                        String fromClause = " from " + EventsTable.name() + " e where job_ref in (";
                        fromClause += ReportDataSource.convertRefsToString(missingRefs);
                        fromClause += ") and e.event_time>=? and e.event_time<? and (" + eventTypesLogic + ") and e.forward_level is null";

                        // Using the current size as key numbers the results of a source 0, 1, 2
                        // and so on, in the order they are added.
                        resultsForDataSource.put(
                            resultsForDataSource.size(),
                            new ResultInfo(
                                null,
                                remainingJobIDs, 
                                null, 
                                null, 
                                fromClause,
                                source.ismUseOpenUpEvents(),
                                source.ismUseClickEvents(),
                                source.ismUseForwardToFriendEvents(),
                                source.ismUseShareIconClickEvents(),
                                source.ismUseSubscribeEvents(),
                                source.ismUseUnsubscribeEvents(),
                                source.ismUseActionEvents(),
                                false,
                                source.getmDevicesToInclude(),
                                false,
                                false
                            )
                        );
                    }
                    
                    //Handle job IDs that were found now in the job tracking history and are permissions based!:
                    if (!programBasedPermissionPersonalJobIDs.isEmpty()) {
                        // Same from-clause shape as the remaining group, but restricted to the
                        // program-based refs.
                        this.mAllJobsInReport.addAll(programBasedPermissionPersonalJobIDs);
                        
                        String fromClause = " from " + EventsTable.name() + " e where job_ref in (";
                        fromClause += ReportDataSource.convertRefsToString(programBasedPermissionPersonalRefs);
                        fromClause += ") and e.event_time>=? and e.event_time<? and (" + eventTypesLogic + ") and e.forward_level is null";

                        // The final true flag makes every reader of this result cut profile values
                        // at the first '*'.
                        resultsForDataSource.put(
                            resultsForDataSource.size(),
                            new ResultInfo(
                                null,
                                programBasedPermissionPersonalJobIDs, 
                                null, 
                                null, 
                                fromClause,
                                source.ismUseOpenUpEvents(),
                                source.ismUseClickEvents(),
                                source.ismUseForwardToFriendEvents(),
                                source.ismUseShareIconClickEvents(),
                                source.ismUseSubscribeEvents(),
                                source.ismUseUnsubscribeEvents(),
                                source.ismUseActionEvents(),
                                false,
                                source.getmDevicesToInclude(),
                                false,
                                true //permissions based personal!!!
                            )
                        );
                    }
                   
                }
            }

            //now determine all profile tables and add to results - if a data source should be included (forward levels must not be included)
            for (int j = 0; j < dataSources.size(); j++) {
                ReportEventDataSource source = (ReportEventDataSource) dataSources.elementAt(j);
                // Guarantees that every source, including forward-level ones, has a map in
                // mResults, so later lookups by data source ID never return null.
                Object objToUse = this.mResults.computeIfAbsent(source.getmID(), (key) -> new HashMap<Integer, ResultInfo>());
                HashMap resultsForDataSource = (HashMap) objToUse;
                
                if (source.ismIncludeAllForwardLevels()) {
                    //do not add results for this data source now!
                    continue;
                }
                
                this.mEventDataSources.put(source.getmID(), new ZDataSourceDisplayInfo(source.getmName(), source.getmColor()));
                
                int[] jobRefs = source.getSelectedJobRefs();
                // Table name to ZTableInfo, rebuilt per data source, so a table shared by two
                // sources yields one ResultInfo in each.
                Hashtable tables = new Hashtable(); //contains ZTableInfo values for tablenames                
                
                for (int k = 0; k < jobRefs.length; k++) {
                    int jobRef = jobRefs[k];
                    //now determine all used tables (they contain profile_ids) - exclude TEST-Mails
                    String getTables = 
                        "select jobCat.table_index, jobs.job_id, tabCat." + TablesCatalogTable.Col.USER_NAMES +
                        ", tabCat." + TablesCatalogTable.Col.DB_NAMES + ", tabCat." + TablesCatalogTable.Col.PERSONAL_PROFILE + " from " +
                        JobCatalogTable.name() + " jobCat, " + 
                        TablesCatalogTable.name() + " tabCat, " +
                        JobsTable.name() + " jobs where jobs.ref=? and jobs.full_job_id not like " + LUIMain.getMainDBPlugin().getStartsWithLikeForPreparedStatement() +
                        " and jobs.job_id=jobCat.job_id and jobCat.table_index=tabCat." + TablesCatalogTable.Col.TABLE_INDEX;
                    
                    stmt = connection.prepareStatement(getTables);
                    
                    stmt.setInt(1, jobRef);
                    // The pattern is bound to "TEST-", so test mails never contribute a profile
                    // table.
                    stmt.setString(2, "TEST-"); //prefix excluded by the not-like clause
                    
                    
                    ResultSet rs = stmt.executeQuery();
                    
                    while (rs.next()) {
                        String tableName = "LUI_" + rs.getInt(1);
                        String jobID = rs.getString(2);
                        String userNames = rs.getString(3);
                        String dbNames = rs.getString(4);
                        boolean personalProfile = rs.getBoolean(5);
                        
                        // The first job found for a table creates its entry; later jobs on the
                        // same table append their ref and add their job ID. Example: refs 11 and
                        // 12 in table index 4 give "LUI_4" with refs "11,12".
                        ZTableInfo ti = (ZTableInfo) tables.get(tableName);
                        if (ti == null) {
                            tables.put(tableName, new ZTableInfo(Integer.toString(jobRef), jobID, userNames, dbNames, "LUI_PR_ID", !personalProfile));
                        } else {
                            ti.mJobRefs += ("," + jobRef);
                            ti.mJobs.add(jobID);
                        }
                    }
                    stmt.close();
                }
                
                String eventTypesLogic = determineEventsFilterFragment(source);
                
                // Hashtable enumeration order is unspecified, so the result keys of profile tables
                // follow no particular table order; they come after any keys the first loop added
                // for this source.
                Enumeration keys = tables.keys();
                while (keys.hasMoreElements()) {
                    String table = (String) keys.nextElement();
                    ZTableInfo ti = (ZTableInfo) tables.get(table);
                    boolean isHostedRecipientList = false;
                    // The table counts as a hosted recipient list if any of its jobs went to a
                    // hosted recipient list or dataset members target group, either directly or
                    // through the parent recipients of an A/B split variant; one match ends the
                    // scan.
                    Iterator iter = ti.mJobs.iterator();
                    while (iter.hasNext()) {
                        String jobID = (String) iter.next();
                        // Expects every job ID from the catalog query to be present in the job
                        // cache.
                        RecipientsBase rb = jobCache.getJob(jobID).getmOuterRecipients();
                        if ((rb instanceof TargetGroupRecipients && 
                             (
                              ((TargetGroupRecipients)rb).getmTargetGroup() instanceof TargetGroupHostedRecipientList ||
                              ((TargetGroupRecipients)rb).getmTargetGroup() instanceof TargetGroupDatasetMembers
                             )
                            ) || 
                            (rb instanceof ABSplitJobVariantRecipients &&
                             ((ABSplitJobVariantRecipients)rb).getmParentRecipients() instanceof ABSplitTargetGroupRecipients &&
                             (
                              ((ABSplitTargetGroupRecipients)((ABSplitJobVariantRecipients)rb).getmParentRecipients()).getmTargetGroup() instanceof TargetGroupHostedRecipientList ||
                              ((ABSplitTargetGroupRecipients)((ABSplitJobVariantRecipients)rb).getmParentRecipients()).getmTargetGroup() instanceof TargetGroupDatasetMembers
                             )
                            )) {
                            isHostedRecipientList = true;
                            break;
                        }
                    }
                    // Only the semicolon-separated user names become report columns; the DB names
                    // are passed on to ResultInfo unchanged.
                    Vector columns = Util.tokensToVector(new StringTokenizer(ti.mUserNames, ";"));
                    this.mAllAvailableReportColumns.addAll(columns);
                    this.mAllJobsInReport.addAll(ti.mJobs);
                    
                    // Joins the profile table p on its recipient column; the first two ? are the
                    // period bounds, followed by the event-type placeholders.
                    String fromClause = " from " + table + " p, " + EventsTable.name() + " e where e.event_time>=? and e.event_time<? and e.profile_id=p." + ti.mRecipIDColumnHeader + " and e.job_ref in (" + ti.mJobRefs + ") and (" + 
                        eventTypesLogic + 
                    ") and e.forward_level is null";
    
                    resultsForDataSource.put(
                        resultsForDataSource.size(),
                        new ResultInfo(
                            table,
                            ti.mJobs, 
                            ti.mUserNames, 
                            ti.mDBNames, 
                            fromClause,
                            source.ismUseOpenUpEvents(),
                            source.ismUseClickEvents(),
                            source.ismUseForwardToFriendEvents(),
                            source.ismUseShareIconClickEvents(),
                            source.ismUseSubscribeEvents(),
                            source.ismUseUnsubscribeEvents(),
                            source.ismUseActionEvents(),
                            ti.mAnonymousProfile,
                            source.getmDevicesToInclude(),
                            isHostedRecipientList,
                            false
                        )
                    );
                }
            }
        } finally {
            // Catches only the statement left open by an exception; on the normal path each
            // statement has already been closed after its loop.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ex2) {
                }
            }
        }
    }
    
    /**
     * Returns true for a target group of an old-style listserv list, for a hosted recipient list
     * whose source is HLL based and a standard post, or for direct listserv list recipients that
     * are old-style HLL. Any other recipients type, including null, returns false.
     */
    private static final boolean isOldStyleHLLOrSimpleSendStandardPostToHLL(RecipientsBase rb) 
    {
        if (rb instanceof TargetGroupRecipients) {
            TargetGroup tg = ((TargetGroupRecipients)rb).getmTargetGroup();
            if (tg instanceof TargetGroupListservList)  {
                return ((TargetGroupListservList)tg).isOldStyleHLL();
            } else if (tg instanceof TargetGroupHostedRecipientList) {
                HostedRecipientListSource source = (HostedRecipientListSource)tg.getSource();
                return source.isHLLBased() && source.isStandardPost();
            } 
        } else if (rb instanceof ListservListRecipients) {
            return ((ListservListRecipients)rb).isOldStyleHLL();
        }
        return false;
    }

    /**
     * Builds an SQL condition that ORs one alternative per enabled event type, in the order open,
     * click, forward, action, share icon, subscribe, unsubscribe, each with one ? for its event
     * type. Example: opens plus clicks on URL refs {3, 4} give "e.EVENT_TYPE=? or
     * e.EVENT_TYPE=?<link fragment> and e.URL_REF in (3,4)". Because SQL "and" binds tighter than
     * "or", each alternative stays self-contained.
     */
    private String determineEventsFilterFragment(ReportEventDataSource source) {
        Vector eventTypesLogic = new Vector();
        if (source.ismUseOpenUpEvents()) {
            eventTypesLogic.add("e." + EventsTable.Col.EVENT_TYPE.name() + "=?");
        }
        if (source.ismUseClickEvents()) {
            // The link location adds a further condition on the e. alias, appended right after the
            // event type test of the click alternative.
            TrackedLinkLocationType tllt = source.getmLinkLocation();
            int[] refs = source.getmURLRefs();
            // A missing or empty ref array means all URLs, so no URL_REF restriction is added.
            if (refs != null && refs.length != 0) {
                eventTypesLogic.add(
                    "e." + EventsTable.Col.EVENT_TYPE.name() + "=?" + getQueryFragmentFromLinkLocation(tllt, "e.") + 
                    " and e." + EventsTable.Col.URL_REF.name() + " in (" + ReportDataSource.convertRefsToString(refs) + ")"
                );
            } else {
                eventTypesLogic.add(
                    "e." + EventsTable.Col.EVENT_TYPE.name() + "=?" + getQueryFragmentFromLinkLocation(tllt, "e.")
                );
            }
        }
        if (source.ismUseForwardToFriendEvents()) {
            eventTypesLogic.add(
                "e." + EventsTable.Col.EVENT_TYPE.name() + "=?"
            );
        }
        if (source.ismUseActionEvents()) {
            // Action IDs are matched against the same URL_REF column as links.
            int[] refs = source.getmActionIDs();
            if (refs != null && refs.length != 0) {
                eventTypesLogic.add(
                    "e." + EventsTable.Col.EVENT_TYPE.name() + "=?" + 
                    " and e." + EventsTable.Col.URL_REF.name() + " in (" + ReportDataSource.convertRefsToString(refs) + ")"
                );
            } else {
                eventTypesLogic.add(
                    "e." + EventsTable.Col.EVENT_TYPE.name() + "=?"
                );
            }
        }
        if (source.ismUseShareIconClickEvents()) {
            int[] refs = source.getmShareIconClickMediaRefs();
            if (refs != null && refs.length != 0) {
                eventTypesLogic.add(
                    "e." + EventsTable.Col.EVENT_TYPE.name() + "=?" + 
                    " and e." + EventsTable.Col.URL_REF.name() + " in (" + ReportDataSource.convertRefsToString(refs) + ")"
                );
            } else {
                eventTypesLogic.add(
                    "e." + EventsTable.Col.EVENT_TYPE.name() + "=?"
                );
            }
        }
        if (source.ismUseSubscribeEvents()) {
            // Subscribe refs are ZSocialMediaRefs objects, converted to an in-list by the same
            // helper as the int refs.
            ZSocialMediaRefs[] refs = source.getmSubscribeMediaRefs();
            if (refs != null && refs.length != 0) {
                eventTypesLogic.add(
                    "e." + EventsTable.Col.EVENT_TYPE.name() + "=?" + 
                    " and e." + EventsTable.Col.URL_REF.name() + " in (" + ReportDataSource.convertRefsToString(refs) + ")"
                );
            } else {
                eventTypesLogic.add(
                    "e." + EventsTable.Col.EVENT_TYPE.name() + "=?"
                );
            }
        }
        if (source.ismUseUnsubscribeEvents()) {
            eventTypesLogic.add(
                "e." + EventsTable.Col.EVENT_TYPE.name() + "=?"
            );
        }
        
        // Empty when no event type is enabled; the callers still wrap the result in parentheses.
        String result = Util.collectionToSeparatedList(eventTypesLogic, " or ");
        EventDeviceType devicesToInclude = source.getmDevicesToInclude();
        // With a device filter and at least one event type, the alternatives are parenthesised and
        // the device byte code is written inline. Without any event type, the device test gets a ?
        // instead.
        if (devicesToInclude != EventDeviceType.IGNORE) {
            if (!result.isEmpty()) {
                result = "(" + result + ") and e." + EventsTable.Col.DEVICE_TYPE.name() + "=" + devicesToInclude.mByteCode + " ";
            } else {
                result = "e." + EventsTable.Col.DEVICE_TYPE.name() + "=? ";
            }
        }
        return result;
    }
    
    /**
     * Cloning is rejected with an UnsupportedOperationException.
     */
    @Override
    public DetailsReportResult clone() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean hasEventDataSources() {
        return this.mHasEventSources;
    }
    
    /**
     * Fills mResultPeriod in one of three ways. A fixed from/to preset is copied. ALL_EVENTS is
     * derived from the events of the selected jobs. Any other preset is delegated to the period
     * settings, whose no-data exception is rethrown as InternalServerException.
     */
    private void calculateFromAndTo(
        final Report aReport,
        final TimeZone aTimeZone,
        final PreferencesUser aPrefs,
        final Locale aLocale,
        final Connection aConnection
    ) 
    throws 
    SQLException,
    InternalServerException{
        UserReportPeriodSettings period = aReport.getPeriodSettings();
        UserReportPeriodSettings.UserReportPresetType presetType = period.getPresetType();
        if (presetType == UserReportPeriodSettings.UserReportPresetType.FIXED_FROM_TO) {
            ReportResultPeriod rp = period.getReportResultPeriod();
            this.mResultPeriod.mZonedFrom = rp.mZonedFrom;
            this.mResultPeriod.mZonedTo = rp.mZonedTo;
        } else {
            //Check for ALL_EVENTS
            if (presetType == UserReportPeriodSettings.UserReportPresetType.ALL_EVENTS) {
                TreeSet tmpAll = new TreeSet();
                Vector dataSources = aReport.getEventDataSources();
                
                Vector col = new Vector();
                //see above in this class where this is executed
                for (int m = 0; m < dataSources.size(); m++) {
                    ReportEventDataSource source = (ReportEventDataSource) dataSources.elementAt(m);
                    
                    int[] jobRefs = source.getSelectedJobRefs();
                    //determine the job refs whose events are not to be considered for the period:
                    TreeSet includedJobRefs = new TreeSet();

                    final String selectJobIDs = "select ref, job_id, full_job_id from " + JobsTable.name() + " where ref in (" + ReportDataSource.convertRefsToString(jobRefs) + ")";
                    // The statement is closed by try-with-resources, which also closes its result
                    // set under JDBC rules.
                    try(PreparedStatement stmt = aConnection.prepareStatement(selectJobIDs);) {
                        ResultSet jobIDsRS = stmt.executeQuery();
                        while (jobIDsRS.next()) {
                            Integer ref = jobIDsRS.getInt(1);
                            if (!includedJobRefs.contains(ref)) {
                                String fullJobID = jobIDsRS.getString(3);
                                if (fullJobID.startsWith("TEST-")) {
                                    includedJobRefs.add(ref);
                                    continue;
                                }
                                String jobID = jobIDsRS.getString(2);
                                MailJob theJob = LUIMain.getJobCache().getJob(jobID);
                                if (theJob == null || theJob.getmTrackingInfo().getmType() == TrackingType.BLIND || theJob.getmTrackingInfo().getmType() == TrackingType.UNIQUE) {
                                    includedJobRefs.add(ref);
                                }
                            }
                        }
                    }
                    
                    TreeSet tmpMissingJobRefs = new TreeSet();
                    for (int k = 0; k < jobRefs.length; k++) {
                        if (!includedJobRefs.contains(jobRefs[k])) {
                            tmpMissingJobRefs.add(jobRefs[k]);
                        }
                    }
                    if (!tmpMissingJobRefs.isEmpty()) {
                        // Collects every event type this source is set to use, so the period only
                        // follows events that the report would count.
                        EnumSet set = EnumSet.noneOf(EventType.class);
                        for (EventType t : EventType.values()) {
                            if (source.isUseEventsOfType(t)) {
                                set.add(t);
                            }
                        }
                        tmpAll.addAll(tmpMissingJobRefs);
                        col.add(new ReportResultPeriod.ZEventTypeAndSourceInfo(tmpMissingJobRefs, set, source.getmDevicesToInclude()));
                    }
                }
                // Both ends start at the current time in the user's zone; when no source has
                // qualifying refs, the period is just now to now.
                ZoneId targetZone = ZoneId.of(aTimeZone.getID());
                ZonedDateTime zonedFromDate = ZonedDateTime.now(targetZone);
                ZonedDateTime zonedToDate = ZonedDateTime.now(targetZone);
                if (!col.isEmpty()) {
                    // Widens the from/to pair to cover the events of the collected refs, starting
                    // from the current time for both ends.
                    Pair<ZonedDateTime, ZonedDateTime> tmpTimes = ReportResultPeriod.adjustFromAndToFromJobRefs(aConnection, col, zonedFromDate.toInstant().toEpochMilli(), zonedToDate.toInstant().toEpochMilli(), targetZone);
                    zonedFromDate = tmpTimes.mFirst;
                    zonedToDate = tmpTimes.mSecond;
                }
                
                if (!tmpAll.isEmpty()) {
                    //move the from time back to the earliest send time of these jobs before it
                    zonedFromDate = ReportResultPeriod.getEarliestSendTimeBeforeFrom(
                        aConnection,
                        tmpAll,
                        zonedFromDate.toInstant().toEpochMilli(),
                        targetZone
                    );
                }
                
                this.mResultPeriod.mZonedFrom = zonedFromDate;
                this.mResultPeriod.mZonedTo = zonedToDate;
            } else {
                try {
                    this.mResultPeriod = period.getFromAndTo(aReport, aPrefs, aLocale, aConnection, null);
                } catch (NoDataAvailableForAutomaticReportPeriodException ex) {
                    throw new InternalServerException(ex);
                }
            }
        }
    }

    /**
     * May be null if the constructor returned early without a period.
     */
    public TreeSet<String> getAllAvailableReportColumns() {
        return this.mAllAvailableReportColumns;
    }
    
    /**
     * True only when exactly one distinct job ID contributes to the results.
     */
    public boolean isSingleJobReport() {
        return this.mAllJobsInReport != null && this.mAllJobsInReport.size() == 1;
    }
    
    /**
     * Signals that the buffered result cannot be used
     */
    private static class UnableToUseBufferedResultException
    extends Exception {
    }

    /**
     * Determines the top results, from the given buffer if possible, otherwise from the database
     */
    private DetailsReportResultBuffer determineTopResults(
        final HttpSession aSession, 
        final Vector<ReportEventDataSource> aDataSources,
        DetailsReportResultBuffer aBuffer
    ) 
    throws 
    SQLException,
    ReportResultCreationException{
        // Top results come from the buffer only if every result of every shown source is found
        // there under the current order fingerprint; otherwise all counts are recomputed from the
        // database.
        ResourceBundle bundle = LUIMain.getBundle(aSession);
        // An empty result map means the constructor found no period.
        if (this.mResults.isEmpty()) throw new ReportResultCreationException(bundle, "reports/reportDetails.err.noJobsWithProfiles");

        // Either the single data source chosen in the display settings, or every source in report
        // order.
        Vector<String> dsIDs = this.getDataSourceIds();
        for (String dsID : dsIDs) {
            Iterator<ReportEventDataSource> iter = aDataSources.iterator();
            while (iter.hasNext()) {
                ReportEventDataSource s = iter.next();
                // Sources including all forward levels have no complete event set, so neither a
                // buffer nor fresh results can be produced for them.
                if (Util.areObjectsEqual(s.getmID(), dsID) && s.ismIncludeAllForwardLevels()) {
                    //if one of the jobs in the selected data sources has "includeAllForwardLevels flag set, we cannot create data buffers because we do not know
                    //all the events included
                    throw new ReportResultCreationException(bundle, "reports/reportDetails.err.includeAllForwardLevels");
                }
            }
        }
        String countColumnName = bundle.getString("reports/reportDetails.msg.countColumnName");
        Vector columns = getReportColumns();
        DetailsReportOrderBy orderBy = getmDetailsResultDisplaySettings().getOrderBy();
        // The fingerprint ties buffered entries to the current column list and ordering; a
        // different column or order selection finds no entries and forces a database run.
        String orderByFingerPrint = orderBy.getFingerPrint(columns, countColumnName);
        // Buffer phase: copies counts and profiles into fresh arrays. Any result missing from the
        // buffer throws UnableToUseBufferedResultException, and the catch below discards the
        // partial copies.
        try {
            this.mMaxCount = 0;
            this.mRowCount = 0;
             
            for (String dsID : dsIDs) {
                DetailsReportResultBuffer.DetailsReportDataSourceResultBuffer recipientDetailsReportDataSourceResultBuffer = aBuffer == null ? null : aBuffer.getBuffer(dsID);
                HashMap<Integer, ResultInfo> resultsForDataSource = this.mResults.get(dsID);
                Iterator<Integer> idResultKeys = resultsForDataSource.keySet().iterator();
                while (idResultKeys.hasNext()) {
                    Integer resultKey = idResultKeys.next();
                    
                    HashMap topCountsForDataSource = this.mTopCounts.computeIfAbsent(dsID, (key) -> new HashMap());
                    HashMap rowCountsForDataSource = this.mRowCounts.computeIfAbsent(dsID, (key) -> new HashMap());
                    HashMap topProfilesForDataSource = this.mTopProfileValues.computeIfAbsent(dsID, (key) -> new HashMap()); 
                    
                    int[] countBufferValue = recipientDetailsReportDataSourceResultBuffer == null ? null : recipientDetailsReportDataSourceResultBuffer.getTop100Counts(resultKey, orderByFingerPrint);
                    String[][] profileBufferValue = recipientDetailsReportDataSourceResultBuffer == null ? null : recipientDetailsReportDataSourceResultBuffer.getTop100Profiles(resultKey, orderByFingerPrint);
                    
                    int[] tops = new int[TOP_COUNT + 1];
                    String[][] profileTops = new String[TOP_COUNT + 1][];
                    // With a null source buffer both lookups are null, so this throw also
                    // guarantees that the source buffer is non-null where getTotalRowCount is
                    // called.
                    if (countBufferValue == null && profileBufferValue == null) {
                        throw new UnableToUseBufferedResultException();
                    }
                    if (countBufferValue != null) {
                        // Copies into a fresh array of TOP_COUNT + 1 slots; a shorter buffered
                        // array leaves the trailing slots at 0.
                        System.arraycopy(countBufferValue, 0, tops, 0, countBufferValue.length);
                    }
                    
                    for (int count : tops) {
                        this.mMaxCount = Math.max(this.mMaxCount, count);
                    }
                    
                    int totalRowCount = recipientDetailsReportDataSourceResultBuffer.getTotalRowCount(resultKey, orderByFingerPrint);
                    this.mRowCount += totalRowCount;
                    
                    if (profileBufferValue != null) {
                        for (int j = 0; j < profileBufferValue.length; j++) {
                            if (profileBufferValue[j] == null) continue;
                            profileTops[j] = new String[profileBufferValue[j].length];
                            System.arraycopy(profileBufferValue[j], 0, profileTops[j], 0, profileBufferValue[j].length);
                        }
                    }
                    
                    rowCountsForDataSource.put(resultKey, totalRowCount);
                    topCountsForDataSource.put(resultKey, tops);
                    topProfilesForDataSource.put(resultKey, profileTops);
                }
            }
            // Logged before the null check, so this message also appears when aBuffer is null and
            // the database path follows.
            LUIMain.sLogger.logSessionActivity(aSession, this, "Refreshing report result, using buffered result");
            //no exception thrown - use the buffered result
            if (aBuffer == null) {
                throw new UnableToUseBufferedResultException();
            } else {
                return aBuffer;
            }
        } catch (UnableToUseBufferedResultException e) {
            //something went wrong - proceed
            this.mTopCounts.clear();
            this.mTopProfileValues.clear();
            this.mMaxCount = 0;
            this.mRowCount = 0;
        }
        
        LUIMain.sLogger.logSessionActivity(aSession, this, "Refreshing report result, not using buffered result (this may take some time)");
        try(Connection connection = LUIMain.getMainDBConnection();) {
            // Prepares the connection for streaming before all queries of this pass run on it.
            LUIMain.getMainDBPlugin().prepareConnectionForStreamingAccess(connection);
             
            for (String dsID : dsIDs) {
                HashMap resultsForDataSource = this.mResults.get(dsID);
                Iterator idResultKeys = resultsForDataSource.keySet().iterator();
                while (idResultKeys.hasNext()) {
                    Integer resultKey = (Integer) idResultKeys.next();
                    
                    HashMap topCountsForDataSource = this.mTopCounts.computeIfAbsent(dsID, (key) -> new HashMap());
                    HashMap rowCountsForDataSource = this.mRowCounts.computeIfAbsent(dsID, (key) -> new HashMap());
                    HashMap topProfilesForDataSource = this.mTopProfileValues.computeIfAbsent(dsID, (key) -> new HashMap()); 
                    
                    ResultInfo ri = (ResultInfo) resultsForDataSource.get(resultKey);
                    
                    
                    int rows = 0;
                    int[] tops = new int[TOP_COUNT + 1];
                    String[][] profileTops = new String[TOP_COUNT + 1][];
                    PreparedStatement stmt = null;
                    ResultSet rs = null;
                    try {
                        // Fetches at most TOP_COUNT + 1 rows in the chosen order. The upper bound
                        // adds 60000 ms because the clause is event_time < ?; a period ending at
                        // 12:00:00.000 therefore binds 12:01:00.000 and keeps events from the last
                        // minute.
                        String selectOptimized = 
                            LUIMain.getMainDBPlugin().optimizeSQLForLimitedResultRows(
                                ri.getSelectStatement(columns, "p", orderBy, connection),
                                TOP_COUNT + 1
                            );
                        stmt = connection.prepareStatement(selectOptimized);
                        stmt.setLong(1, this.mResultPeriod.mZonedFrom.toInstant().toEpochMilli());
                        stmt.setLong(2, this.mResultPeriod.mZonedTo.toInstant().toEpochMilli() + 60000L);
                        ri.setEventTypesIntoStatement(stmt, 3);

                        rs = stmt.executeQuery();
                        
                        // Column 1 of each row is the count; columns 2 onward are the profile
                        // values in the order of the column list.
                        for (; rs.next() && rows < tops.length; rows++) {
                            int k = 0;
                            profileTops[rows] = new String[columns.size()];
                            for (; k < columns.size() + 1; k++) {
                                if (k == 0) {
                                    tops[rows] = rs.getInt(k + 1);
                                    this.mMaxCount = Math.max(mMaxCount, tops[rows]);
                                } else { //profile column
                                    String colValue = rs.getString(k + 1);
                                    // SQL NULL becomes an empty string, so the '*' check below
                                    // never sees null.
                                    if (rs.wasNull()) colValue = "";
                                    
                                    //Personal tracking hack
                                    final int atSignPos;
                                    // For permission-based personal results, the value is cut at
                                    // the first '*', for example "abc*xyz" becomes "abc".
                                    if (ri.ismPermissionBasedPersonalTrackingForHLL() && (atSignPos = colValue.indexOf('*')) > -1) {
                                        colValue = colValue.substring(0, atSignPos);
                                    }
                                    
                                    
                                    profileTops[rows][k - 1] = colValue;
                                }
                            }
                        }
                    } finally {
                        if (rs != null) {
                            try {
                                rs.close();
                            } catch (Exception e) {
                            }
                        }
                        if (stmt != null) {
                            try {
                                stmt.close();
                            } catch (Exception e) {
                            }
                        }
                        rs = null;
                        stmt = null;
                    }
                                        
                    // With fewer than 101 rows, -1 and null mark the end, for example tops[40] =
                    // -1 after 40 rows; exactly 101 rows leave no marker, which tells readers that
                    // more rows exist.
                    if (rows <= TOP_COUNT) {
                        tops[rows] = -1;
                        profileTops[rows] = null;
                    } else { //we need at least two runs anyway - determine MAX count. Highest TOP_COUNT is not necessarily the max count (see count by descending order!)
                        // Only reached when more than TOP_COUNT rows exist. If getEntry(null)
                        // yields a descending entry that is the first order, no extra query runs,
                        // and mMaxCount comes only from the fetched rows.
                        DetailsReportOrderByEntry entry = orderBy.getEntry(null);
                        // The extra query asks for the single highest count by ordering on
                        // COUNT_DESCENDING, with the same parameters as the main query.
                        if (entry == null || entry.isAscending() || entry != orderBy.getFirstOrderBy()) {
                            try {
                                String selectOptimized = 
                                    LUIMain.getMainDBPlugin().optimizeSQLForLimitedResultRows(
                                        ri.getSelectStatement(columns, "p", DetailsReportOrderBy.COUNT_DESCENDING, connection),
                                        1
                                    );
                                stmt = connection.prepareStatement(selectOptimized);
                                int k = 1;
                                stmt.setLong(k++, this.mResultPeriod.mZonedFrom.toInstant().toEpochMilli());
                                stmt.setLong(k++, this.mResultPeriod.mZonedTo.toInstant().toEpochMilli() + 60000L);
                                ri.setEventTypesIntoStatement(stmt, k);

                                rs = stmt.executeQuery();
                                if (rs.next()) {
                                    this.mMaxCount = Math.max(this.mMaxCount, rs.getInt(1));
                                }
                            } finally {
                                if (rs != null) {
                                    try {
                                        rs.close();
                                    } catch (Exception e) {
                                    }
                                }
                                if (stmt != null) {
                                    try {
                                        stmt.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }
                    
                    
                    //get the result row count
                    int totalRowsInResult = 0;
                    try {
                        // The row count query uses the same parameter layout: from, to plus one
                        // minute, then the event types from index 3.
                        stmt = connection.prepareStatement(ri.getRowCountSelectStatement(columns, "p", connection));
                        
                        stmt.setLong(1, this.mResultPeriod.mZonedFrom.toInstant().toEpochMilli());
                        stmt.setLong(2, this.mResultPeriod.mZonedTo.toInstant().toEpochMilli() + 60000L);
                        ri.setEventTypesIntoStatement(stmt, 3);

                        rs = stmt.executeQuery();
                        
                        if (rs.next()) {
                            totalRowsInResult = rs.getInt(1);
                        }
                    } finally {
                        if (rs != null) {
                            try {
                                rs.close();
                            } catch (Exception e) {
                            }
                        }
                        if (stmt != null) {
                            try {
                                stmt.close();
                            } catch (Exception e) {
                            }
                        }
                        rs = null;
                        stmt = null;
                    }
                    
                    this.mRowCount += totalRowsInResult;
                    
                    
                    // Stores the values under the same key, so the getters and the buffer use
                    // matching indexes.
                    rowCountsForDataSource.put(resultKey, totalRowsInResult);
                    topCountsForDataSource.put(resultKey, tops);
                    topProfilesForDataSource.put(resultKey, profileTops);
                    
                    // The first computed result creates the buffer on this connection; every later
                    // result updates it for its data source and key.
                    ResultID rid = new ResultID(dsID, resultKey);
                    if (aBuffer == null) {
                        aBuffer = new DetailsReportResultBuffer(
                            connection,
                            aDataSources, 
                            rid, 
                            orderByFingerPrint, 
                            totalRowsInResult, 
                            tops,
                            profileTops,
                            this.mResultPeriod.mZonedFrom.toInstant().toEpochMilli(),
                            this.mResultPeriod.mZonedTo.toInstant().toEpochMilli(),
                            getmExecutionDate()
                        );
                    } else {
                        aBuffer.updateBufferForDataSource(rid, orderByFingerPrint, totalRowsInResult, tops, profileTops);
                    }
                    
                    
                }
            }
            // With no results at all, a buffer is still created so the report can carry one; the
            // result-specific arguments are placeholders.
            if (aBuffer == null) { //no result was buffered at all
                aBuffer = new DetailsReportResultBuffer(
                    connection,
                    aDataSources,
                    null, 
                    orderByFingerPrint, 
                    -1,  //illegal value - discarded anyway
                    null, //illegal value - discarded anyway
                    null, //illegal value - discarded anyway
                    this.mResultPeriod.mZonedFrom.toInstant().toEpochMilli(),
                    this.mResultPeriod.mZonedTo.toInstant().toEpochMilli(),
                    getmExecutionDate()
                );
            }
            return aBuffer;
        }
    }

    /**
     * Keeps the preferred columns that some profile table actually provides, in preference order.
     * With none left, it uses all available columns in sorted order, or the EMAIL fallback when no
     * table named any. Example: preferred ["ZIP", "EMAIL"] and available {EMAIL, NAME} give
     * ["EMAIL"]. A new Vector is returned on each call.
     */
    public Vector<String> getReportColumns() {
        Vector result = new Vector();
        Vector<String> preferredColumns = this.getmDetailsResultDisplaySettings().getPreferredColumns();
        if (preferredColumns != null) {
            for (String prefCol : preferredColumns) {
                if (this.mAllAvailableReportColumns.contains(prefCol)) {
                    result.add(prefCol);
                }
            }
        }
        if (result.isEmpty()) {
            if (mAllAvailableReportColumns.isEmpty()) {
                result.add(CLASSIC_LISTSERV_LIST_EMAIL_COLUMN_NAME);
            } else {
                result.addAll(mAllAvailableReportColumns);
            }
        }
            
        return result;
    }

    /**
     * A non-empty single data source ID from the display settings restricts every output to that
     * source; otherwise all sources in report order are used.
     */
    public Vector<String> getDataSourceIds() {
        Vector dsIDs = new Vector();
        String singleDataSourceID = this.getmDetailsResultDisplaySettings().getDataSourceId();
        if (singleDataSourceID != null && !singleDataSourceID.isEmpty()) {
            dsIDs.add(singleDataSourceID);
        } else {
            Iterator iterDS = this.getDataSourceIdsInReportSequence();
            while (iterDS.hasNext()) {
                dsIDs.add((String) iterDS.next());
            }
        }
        return dsIDs;
    }

    public int getRowCount() {
        return this.mRowCount;
    }

    /**
     * Writes one CSV entry and one job readme per result, under a folder named after the data
     * source, then a readme for the whole download at the zip root. Example: source "Spring" with
     * two results gives "Spring/0/…" and "Spring/1/…", while a single result is written directly
     * under "Spring/".
     */
    @Override
    public void writeDownloadableResult(
        final ZipOutputStream aOutStream, 
        final HttpServletRequest aClientRequest, //used to determine the session and the client linebreak
        final boolean aFinishStream // false, if other parts of this report should be added; true, if this is the only part of the stream
    ) 
    throws IOException{
        final HttpSession session = aClientRequest.getSession();
        final ResourceBundle bundle = LUIMain.getBundle(LoginAction.getLocale(session));
        final Vector<String> dsIDs = this.getDataSourceIds();
        // The same name is printed into the root readme, so the stated encoding matches the CSV
        // writers.
        String encoding = "UTF-8";
        // Count column first, then the profile columns, matching the column order of the select.
        final Vector columnsIncluded = this.getColumnsInReportDownload();
        final ZonedDateTime from = this.mResultPeriod.mZonedFrom; 
        Date executedAt = new Date(this.getmExecutionDate());
        for (String dsID : dsIDs) {
            HashMap resultsForDataSource = this.mResults.get(dsID);
            int resultCount = resultsForDataSource.size();
            Iterator idResultKeys = resultsForDataSource.keySet().iterator();
            while (idResultKeys.hasNext()) {
                Integer resultKey = (Integer) idResultKeys.next();
                ZDataSourceDisplayInfo dsI = this.getDataSourceDisplayInfo(dsID);
                ResultInfo ri = (ResultInfo) resultsForDataSource.get(resultKey);
                
                // A new writer is made for each entry; it is flushed, not closed, before
                // closeEntry, so buffered characters end up in the right entry and the zip stream
                // stays open.
                PrintWriter lWriter = new PrintWriter(
                    new OutputStreamWriter(
                        new LinebreakFilterOutputStream(
                            aOutStream, 
                            ServletUtil.determineClientLinebreak(aClientRequest)
                        ),
                        encoding
                    )
                );
                
                ZipEntry entry = null;
                if (resultCount == 1) {
                    entry = new ZipEntry(Util.sanitizeZipEntryName(dsI.mName) + "/" + bundle.getString("reports/reportDetails.msg.downloadInnerFilename"));
                } else {
                    entry = new ZipEntry(Util.sanitizeZipEntryName(dsI.mName) + "/" + resultKey + "/" + bundle.getString("reports/reportDetails.msg.downloadInnerFilename"));
                }
                aOutStream.putNextEntry(entry);
                
                try(Connection connection = LUIMain.getMainDBConnection();) {
                    // True for results joined to a profile table; only results without a table get
                    // the '*' cut below.
                    final boolean opensUpResultInTable = ri.mTableName != null;
                    // Header row with every column name in double quotes, count column included.
                    lWriter.println(Util.collectionToSeparatedList(
                        columnsIncluded,
                        (column, index) -> {
                            return "\"" + (String)column + "\"";
                        },
                        ","
                    ));
                    
                    LUIMain.getMainDBPlugin().prepareConnectionForStreamingAccess(connection);
                                        
                    try(PreparedStatement stmt = connection.prepareStatement(
                        ri.getSelectStatement(
                            opensUpResultInTable ? new Vector(columnsIncluded.subList(1, columnsIncluded.size())) : columnsIncluded, 
                            "p", 
                            this.getmDetailsResultDisplaySettings().getOrderBy(), 
                            connection
                        )
                    );) {
                        // Same binding as the top query: period start, period end plus one minute,
                        // then event types from parameter 3.
                        stmt.setLong(1, from.toInstant().toEpochMilli());
                        stmt.setLong(2, this.mResultPeriod.mZonedTo.toInstant().toEpochMilli() + 60000L);
                        ri.setEventTypesIntoStatement(stmt, 3);

                        try(ResultSet rs = stmt.executeQuery();) {
                            while (rs.next()) {
                                lWriter.println(
                                    Util.collectionToSeparatedList(
                                        columnsIncluded, 
                                        (column, index) -> {
                                            try {
                                                // Index 0 is the count from column 1; index i reads
                                                // column i + 1.
                                                if (index == 0) {
                                                    return String.valueOf(rs.getInt(1));
                                                } else {
                                                    String colValue = rs.getString(index + 1);
    
                                                    //Personal tracking hack
                                                    final int atSignPos;
                                                    if (!opensUpResultInTable && 
                                                        ri.ismPermissionBasedPersonalTrackingForHLL() && 
                                                        colValue != null &&
                                                        (atSignPos = colValue.indexOf('*')) > -1) {
                                                        colValue = colValue.substring(0, atSignPos);
                                                    }
                                                    
                                                    // Each value is quoted with embedded quotes escaped;
                                                    // null is written as an empty quoted field.
                                                    return "\"" +
                                                        (colValue != null ? Util.escapeCSVQuote(colValue, '"') : "") +
                                                        "\"";
                                                }
                                            } catch (SQLException ex) {
                                                // Wrapped so that a read error inside the formatter
                                                // reaches the InternalServerException handler below.
                                                throw new InternalServerException("Error reading from database", ex);
                                            }
                                        },
                                        ","
                                    )
                                );
                            }
                        }
                    }
                } catch (SQLException ex) {
                    // On a database error the current CSV entry is ended with a localized error
                    // line and the method returns, so later results and the root readme are not
                    // written; the stream is finished only when this report owns it.
                    LUIMain.sLogger.logAndNotify(ExceptionAwareAction.getLoggingAwareObject(session), "Error creating downloaded details report: " + Util.getStackTrace(ex), (ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));
                    lWriter.println();
                    lWriter.println(bundle.getString("reports/reportDetails.err.errorCreatingDownload"));
                    lWriter.flush();
                    aOutStream.closeEntry();
                    if (aFinishStream) aOutStream.finish();
                    return;
                } catch (InternalServerException ex) {
                    // Same handling for failures raised while formatting a row.
                    LUIMain.sLogger.logAndNotify(ExceptionAwareAction.getLoggingAwareObject(session), "Error creating downloaded details report: " + Util.getStackTrace(ex), (ActivityBacklog)session.getAttribute(SessionActivityBacklog.SESSION_KEY));
                    lWriter.println();
                    lWriter.println(bundle.getString("reports/reportDetails.err.errorCreatingDownload"));
                    lWriter.flush();
                    aOutStream.closeEntry();
                    if (aFinishStream) aOutStream.finish();
                    return;
                }
                lWriter.flush();
                aOutStream.closeEntry();
                
                //add readme with job reference
                if (resultCount == 1) {
                    // The readme lives next to its CSV, using the same one-result or per-key
                    // folder rule.
                    entry = new ZipEntry(Util.sanitizeZipEntryName(dsI.mName) + "/" + bundle.getString("reports/reportDetails.msg.downloadReadmeFilename"));
                } else {
                    entry = new ZipEntry(Util.sanitizeZipEntryName(dsI.mName) + "/" + resultKey + "/" + bundle.getString("reports/reportDetails.msg.downloadReadmeFilename"));
                }
                aOutStream.putNextEntry(entry);
                // The readme encoding comes from the resource bundle, not from the fixed UTF-8 of
                // the CSV.
                lWriter = new PrintWriter(
                    new OutputStreamWriter(
                        new LinebreakFilterOutputStream(
                            aOutStream, 
                            ServletUtil.determineClientLinebreak(aClientRequest)
                        ),
                        bundle.getString("reports/reportDetails.msg.downloadReadmeEncoding")
                    )
                );
                
                // Singular or plural label, depending on how many jobs the result covers.
                if (ri.mJobs.size() == 1) {
                    lWriter.println(bundle.getString("reports/reportDetails.label.job"));
                } else {
                    lWriter.println(bundle.getString("reports/reportDetails.label.jobs"));
                }
                Iterator iter = ri.mJobs.iterator();
                while (iter.hasNext()) {
                    String jobID = (String) iter.next();
                    MailJobSummary mjs = LUIMain.getJobCache().getJobSummary(jobID, DummyConnection.GET_INTERNAL_CONNECTION);
                    // Jobs without a summary in the cache are left out of the list.
                    if (mjs == null) continue;
                    lWriter.println(mjs.getmFullJobID() + " - " + mjs.getmTitle());
                }
                lWriter.flush();
                aOutStream.closeEntry();
                
            }
        }
        
        //finally, we also add the readme file for the whole download
        aOutStream.putNextEntry(new ZipEntry(bundle.getString("reports/reportDetails.msg.downloadReadmeFilename")));
        // Root readme with title, execution time, period, time zone details, encoding and CSV
        // notes.
        PrintWriter lWriter = new PrintWriter(
            new OutputStreamWriter(
                new LinebreakFilterOutputStream(
                    aOutStream, 
                    ServletUtil.determineClientLinebreak(aClientRequest)
                ),
                bundle.getString("reports/reportDetails.msg.downloadReadmeEncoding")
            )
        );
        lWriter.print(bundle.getString("reports/reportDetails.title.report"));
        lWriter.print(" ");
        lWriter.println(this.getmReportTitle());
        // Dates are formatted in the zone of the period start, resolved for this session.
        SimpleDateFormat f = new SimpleDateFormat(bundle.getString("reports.msg.downloadDateFormat"));
        f.setTimeZone(TimeZoneUtil.getZoneForID(from.getZone().getId(), session));
        lWriter.print(bundle.getString("reports/reportDetails.label.executed"));
        lWriter.print(" ");
        lWriter.println(f.format(executedAt));
        lWriter.print(bundle.getString("reports/reportDetails.title.reportType"));
        lWriter.print(": ");
        lWriter.println(bundle.getString("reports/reportDetails.msg.type"));
        lWriter.print(bundle.getString("reports/reportDetails.title.timePeriod"));
        lWriter.print(": ");
        lWriter.print(bundle.getString("reports/reportDetails.label.periodFrom"));
        lWriter.print(" ");
        lWriter.print(f.format(Date.from(from.toInstant())));
        lWriter.print(" - ");
        lWriter.print(bundle.getString("reports/reportDetails.label.periodTo"));
        lWriter.print(" ");
        lWriter.println(f.format(Date.from(this.mResultPeriod.mZonedTo.toInstant())));
        
        //write the timezone information for the execution time and for start and end of the period
        String tzMsg = bundle.getString("reports/reportDetails.msg.downloadUserTimezoneInfo");
        lWriter.print(bundle.getString("reports/reportDetails.label.executed") + " ");
        // Time zone lines for the execution time and the period start both use the start's zone;
        // the period end uses its own zone.
        writeTimeZoneInfoForDate(
            TimeZone.getTimeZone(from.getZone().getId()),
            session, bundle, lWriter
        );
        lWriter.print(bundle.getString("reports/reportDetails.label.periodFrom") + " ");
        writeTimeZoneInfoForDate(
            TimeZone.getTimeZone(from.getZone().getId()), 
            session, bundle, lWriter
        );
        lWriter.print(bundle.getString("reports/reportDetails.label.periodTo") + " ");
        writeTimeZoneInfoForDate(
            TimeZone.getTimeZone(this.mResultPeriod.mZonedTo.getZone().getId()), 
            session, bundle, lWriter
        );
        
        lWriter.print(bundle.getString("reports/reportDetails.label.downloadEncoding"));
        lWriter.print(" ");
        lWriter.println(encoding);
        lWriter.println(bundle.getString("reports/reportDetails.msg.downloadCSVProperties"));
        lWriter.flush();
        aOutStream.closeEntry();
        // With aFinishStream false the zip stays open so the caller can add further parts.
        if (aFinishStream) aOutStream.finish();
    }

    @NotNull
    private Vector<String> getColumnsInReportDownload() {
        Vector result = this.getReportColumns();
        result.add(0, COUNT_COLUMN_NAME);
        return result;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.DETAILS;
    }

    /**
     * read only!
     */
    public HashMap<String, HashMap<Integer, ResultInfo>> getmResults() {
        // Returns the live internal map, not a copy.
        return this.mResults;
    }
    
    /**
     * Forward-level sources and sources without matching jobs hold empty maps and do not count.
     */
    public boolean hasDataForAtLeastOneDataSource() {
        //true if any data source has results
        Iterator iter = this.mResults.keySet().iterator();
        while (iter.hasNext()) {
            if (!this.mResults.get((String) iter.next()).isEmpty()) {
                return true;
            }
        }
        return false;
    }
    
    public int getMaxCount() {
        return this.mMaxCount;
    }
    
    public Iterator<String> getDataSourceIdsInReportSequence() {
        return this.mDataSourceIdsInReportSequence.iterator();
    }
    
    /**
     * Keys run 0 to n-1 per source, as assigned in the constructor.
     */
    public Iterator<Integer> getResultKeys(String aDataSourceID) {
        HashMap resultsForDataSource = this.mResults.get(aDataSourceID);
        return resultsForDataSource.keySet().iterator();
    }
    
    /**
     * The three per-result getters only work after determineTopResults has filled the maps for
     * this source and key.
     */
    public int[] getTopCounts(String aDataSourceID, Integer aResultKey) {
        return (int[]) ((HashMap) this.mTopCounts.get(aDataSourceID)).get(aResultKey);
    }
    
    public int getRowCount(String aDataSourceID, Integer aResultKey) {
        return ((Integer) ((HashMap) this.mRowCounts.get(aDataSourceID)).get(aResultKey)).intValue();
    }
    
    public String[][] getTopProfileValues(String aDataSourceID, Integer aResultKey) {
        return (String[][]) ((HashMap) this.mTopProfileValues.get(aDataSourceID)).get(aResultKey);
    }

    
    public DetailsResultDisplaySettings getmDetailsResultDisplaySettings() {
        return (DetailsResultDisplaySettings) this.mDisplaySettings;
    }
    
    /**
     * Computes the top results under the application gatekeeper, marks the result complete, and
     * stores the returned buffer on the report for the next refresh. Any Throwable, including a
     * ReportResultCreationException, marks the result failed instead of propagating.
     */
    public void determineTopResults(
        final Report aReport,
        final HttpSession aSession
    ) {
        // try-with-resources releases the gatekeeper on every exit path.
        try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
            DetailsReportResultBuffer recipientDetailsResultDataBuffer = aReport.getRecipientDetailsResultDataBuffer();
            DetailsReportResultBuffer resultDataBuffer = determineTopResults(aSession, aReport.getmEventDataSources(), recipientDetailsResultDataBuffer);
            // Marked successful before the buffer is stored; a failure while storing is still
            // caught and marks the result failed.
            this.markCompleteAndSuccessfull();

            if (resultDataBuffer != null) {
                aReport.setReportResultDataBuffer(resultDataBuffer);
            } else {
                aReport.discardReportResultBuffer(ReportType.DETAILS);
            }
            
        } catch (Throwable th) {
            markCompleteAndFailed("Error determining details report top100", th);
        }
    }
    
    /**
     * Writes every result of the shown sources into one sheet: a data source row, the included job
     * rows, a header row, then one row per profile with the count as a number. Database errors
     * surface as InternalServerException.
     */
    @Override
    public void createDataSpreadsheet(
        SpreadsheetDocumentWriter aXLS, 
        final HttpSession aSession,
        final LUIResources aRes
    ) 
    throws
    SpreadsheetDocumentWriter.CellIndexOutOfBoundsException,
    InternalServerException {
        int row = 0;
        Vector columns = getColumnsInReportDownload();
        Vector<String> dsIDs = this.getDataSourceIds();
        final int colCount = columns.size();
        // Returns the first free row after the sheet's standard heading.
        row = aXLS.createDataSpreadsheet(
            this,
            "reports/reportDetails.xls.msg.sheetName",
            "reports/reportDetails.xls.msg.reportType",
            colCount
        );
        boolean first = true;
        for (String dsID : dsIDs) {
            HashMap resultsForDataSource = this.mResults.get(dsID);
            ZDataSourceDisplayInfo dsI = this.getDataSourceDisplayInfo(dsID);
            // Leaves two empty rows between data sources.
            if (!first) {
                row += 2;
            }
            aXLS.writeInfoRow(row++, "reports/reportDetails.xls.label.selectedDataSource", dsI.mName, colCount);
            Iterator idResultKeys = resultsForDataSource.keySet().iterator();
            while (idResultKeys.hasNext()) {
                Integer resultKey = (Integer) idResultKeys.next();
                ResultInfo ri = (ResultInfo) resultsForDataSource.get(resultKey);
                
                //Get jobs
                Vector jobIDs = new Vector();
                Iterator iter = ri.mJobs.iterator();
                while (iter.hasNext()) {
                    String jobID = (String) iter.next();
                    MailJobSummary mjs = LUIMain.getJobCache().getJobSummary(jobID, DummyConnection.GET_INTERNAL_CONNECTION);
                    if (mjs == null) continue;
                    jobIDs.add(mjs.getmFullJobID() + " - " + mjs.getmTitle());
                }
                //write job(s) info
                if (!jobIDs.isEmpty()) {
                    // The label is shown only on the first job row; the following job rows pass a
                    // null key.
                    String includedJobMessageKey = 
                        jobIDs.size() == 1 ? 
                        "reports/reportDetails.xls.label.includedJob" :
                        "reports/reportDetails.xls.label.includedJobs";
                    Iterator jobs = jobIDs.iterator();
                    while (jobs.hasNext()) {
                        String jobID = (String) jobs.next();
                        aXLS.writeInfoRow(row++, includedJobMessageKey, jobID, colCount);
                        includedJobMessageKey = null;
                    }
                }
                //write column names
                row++;
                int col = -1;
                Iterator colIter = columns.iterator();
                while (colIter.hasNext()) {
                    String colName = (String) colIter.next();
                    col++;
                    aXLS.writeHeaderValue(row, col, colName, 20);
                }
                //and write all data values
                try(Connection connection = LUIMain.getMainDBConnection();) {
                    LUIMain.getMainDBPlugin().prepareConnectionForStreamingAccess(connection);
                    
                    // The count column is removed from the column list, as for profile table
                    // results in the CSV download.
                    try(PreparedStatement stmt = connection.prepareStatement(
                        ri.getSelectStatement(
                            new Vector(columns.subList(1, columns.size())), 
                            "p", 
                            this.getmDetailsResultDisplaySettings().getOrderBy(), 
                            connection
                        )
                    );) {
                        stmt.setLong(1, this.mResultPeriod.mZonedFrom.toInstant().toEpochMilli());
                        stmt.setLong(2, this.mResultPeriod.mZonedTo.toInstant().toEpochMilli() + 60000L);
                        ri.setEventTypesIntoStatement(stmt, 3);

                        try(ResultSet rs = stmt.executeQuery();) {
                            // Caps the data rows at 2500 / colCount using integer division, for
                            // example 5 columns allow 500 rows and 3 columns allow 833. One more
                            // row throws CellIndexOutOfBoundsException.
                            final int maxRow = row + 2500 / colCount;
                            while (rs.next()) {
                                if (++row > maxRow) {
                                    throw new SpreadsheetDocumentWriter.CellIndexOutOfBoundsException();
                                }
                                for (int k = 0; k < columns.size(); k++) {
                                    if (k == 0) {
                                        aXLS.writeNumberValue(row, k, rs.getInt(k + 1));
                                    } else { //profile column
                                        String colValue = rs.getString(k + 1);
                                        // Null becomes an empty cell; values from profile table
                                        // results are written unchanged; all other values are cut
                                        // at the first '*' when the result is permission-based
                                        // personal.
                                        if (colValue == null) {
                                            aXLS.writeStringValue(row, k, "");
                                        } else if (ri.mTableName != null) {
                                            //do not use personal tracking hack
                                            aXLS.writeStringValue(row, k, colValue);
                                        } else {
                                            //Personal tracking hack
                                            final int atSignPos;
                                            if (ri.ismPermissionBasedPersonalTrackingForHLL() && (atSignPos = colValue.indexOf('*')) > -1) {
                                                colValue = colValue.substring(0, atSignPos);
                                            }
                                            aXLS.writeStringValue(row, k, colValue);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (SQLException ex) {
                    throw new InternalServerException("Error creating downloaded details report", ex);
                }
                first = false;
            }
        }
    }
    
    @Override
    public void createInfoSpreadsheet(SpreadsheetDocumentWriter aXLS, HttpSession aSession) {
        // Lists the count column first, then the user's preferred detail columns from the session
        // preferences, or all available columns when no preferences exist.
        Iterable<String> preferredCols = ReportPreferencesForm.getPreferredDetailsReportColumns(PreferencesUser.getFromSession(aSession));
        int row = aXLS.createInfoSpreadsheet(this);
        aXLS.writeInfoRow(row++, "reports/reportDetails.xls.label.includedValues", "reports/reportDetails.msg.countColumnName", "reports/reportDetails.xls.msg.additionalCountColumn");
        Iterator iter = (preferredCols != null ? preferredCols : this.mAllAvailableReportColumns).iterator();
        while (iter.hasNext()) {
            String value = (String) iter.next();
            aXLS.writeInfoRow(row++, null, value);
        }
    }
    
    @Override
    public String getReportTitle(final ResourceBundle aBundle) {
        return this.getmReportTitle();
    }
    
    @Override
    public String getReportTitleForInfoSheet(final ResourceBundle aBundle) {
        return this.getmReportTitle();
    }

    @Override
    public ZonedDateTime getExecutedAt(final TimeZone aTimeZone) {
        // Builds the execution time from the stored execution millis, using the period start as
        // the reference.
        return CalendarUtil.createZonedDateTime(getmExecutionDate(), this.getPeriodFrom());
    }

    @Override
    public ZonedDateTime getPeriodFrom() {
        return this.getFrom();
    }

    @Override
    public ZonedDateTime getPeriodTo() {
        return this.getTo();
    }
}
