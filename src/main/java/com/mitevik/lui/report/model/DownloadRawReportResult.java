/*
 * Collects raw tracking events for a set of mail jobs and turns them into a zip download with a
 * CSV data entry and a readme entry. The constructor works out the report period and builds a SQL
 * query over events joined to jobs. The query is filtered by time window, job refs, forward level,
 * device and the selected event types. It stores that query and the full job IDs in a ZResultInfo
 * but does not run it. writeDownloadableResult later streams the query and writes one quoted CSV
 * row per event, translating codes into text and refs into URLs, application names, action tags or
 * plain recipient IDs through two per-instance lookup caches. It then writes a readme describing
 * the title, period, jobs, time zones and encoding.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.io.LinebreakFilterOutputStream;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Null;
import com.mitevik.lib.util.OneElementIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.db.tables.JobCatalogTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.db.tables.TablesCatalogTable;
import com.mitevik.lui.db.tables.URLTable;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.MailJobSummary;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.ZRecipientID;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackingInfo;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZURLInfo;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingSettings;
import com.mitevik.lui.report.model.it012.ActionTrackingSettings;
import com.mitevik.lui.report.model.it012.ActionTrackingTag;
import com.mitevik.lui.report.model.it012.ReportDataSource;
import com.mitevik.lui.report.model.it012.ReportEventDataSource;
import com.mitevik.lui.report.model.it012.ReportType;
import com.mitevik.lui.report.model.it012.UserReportPeriodSettings;
import com.mitevik.lui.report.model.it012.ZSocialMediaRefs;
import com.mitevik.lui.servlet.TimeZoneUtil;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventType;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * A report result containing all the individual tracking data.
 */
public class DownloadRawReportResult extends ReportResult {
    /** Body types names for download */
    public static final String[] BODY_TYPES = {"","plain","alt","html","xaol"};

    /**
     * Hands query state from the constructor to writeDownloadableResult. The flag tells the writer
     * both whether a FORWARD_LEVEL column exists and whether the unwanted-recipient placeholders
     * need binding.
     */
    private static class ZResultInfo {
        public final String mStatement;
        public final TreeSet<String> mJobs;
        public final boolean mIncludeAllForwardLevels;

        private ZResultInfo(String aStatement, TreeSet<String> aJobs, boolean aIncludeAllForwardLevels) {
            mStatement = aStatement;
            mJobs = aJobs;
            mIncludeAllForwardLevels = aIncludeAllForwardLevels;
        }
    }

    /**
     * Stays null when the data source is null or the automatic period has no data; the download
     * then has an empty data entry and only the readme.
     */
    private ZResultInfo mResultInfo;
    /**
     * Keyed by URL ref; only refs found in the URL table are stored, so an unknown ref is queried
     * again each time it appears.
     */
    private final Hashtable<Integer, ZURLInfo> mURLs = new Hashtable<>();
    /**
     * Keyed by job ID; a resolved entry is a String array whose element 0 is the column and
     * element 1 the table, the order getRecipientID's select reads them in.
     */
    private final Hashtable<String, Object> mProfileTables = new Hashtable<>(); //table name and db field name ("TC" values), or <code>Null.NULL</code> if not found

    /**
     * @see ReportResult#ReportResult(String, ResultDisplaySettings)
     */
    public DownloadRawReportResult(ReportEventDataSource aDataSource, ResultDisplaySettings aDisplaySettings, TimeZone aClientTimezone, TreeSet<Integer> aAutomaticReportJobRefs,
                                   String aName, UserReportPeriodSettings aUserPeriodSettings, Locale aClientLocale) throws SQLException {
        // The finally block below marks the result complete even after an early return or when an
        // SQLException propagates.
        super(aName, aDisplaySettings);
        Connection aConnection = null;
        PreparedStatement aStatement = null;

        try {
            // Returns before taking a connection; the finally block still runs, and any exception
            // from releasing or closing is swallowed there.
            if (aDataSource == null) return;
            aConnection = LUIMain.getMainDBConnection();

            //get the optional global time settings for this automatic report
            try {
                // Works out the report period from the single data source, wrapped in a
                // one-element iterator, using the client's time zone, user period settings and
                // locale.
                calculateFromAndToFromEventDataSources(new OneElementIterator<>(aDataSource), aClientTimezone, aConnection, aUserPeriodSettings,
                        aDisplaySettings.getPreferences(), aClientLocale);
            }
            catch(NoDataAvailableForAutomaticReportPeriodException nds) {
                // Leaves mResultInfo null, which writeDownloadableResult treats as "no rows".
                return; //create an empty result
            }

            //get all the job refs
            final TreeSet<Integer> aRefs = new TreeSet<>();
            // Explicit automatic-report refs take precedence over the data source's selection,
            // even when the given set is empty.
            if (aAutomaticReportJobRefs != null) {
                aRefs.addAll(aAutomaticReportJobRefs);
            }
            else {
                for(int r : aDataSource.getSelectedJobRefs()) {
                    aRefs.add(r);
                }
            }
            // The same ref list string feeds both the event query and the full job ID lookup
            // below, so both cover the same jobs.
            final String aRefStr = ReportDataSource.convertRefsToString(aRefs);

            final long aTimestampMin = mResultPeriod.mZonedFrom.toInstant().toEpochMilli();
            // The lower bound is inclusive and the upper bound exclusive (see the where clause),
            // with 60,000 ms added. A period ending at 10:00:00 therefore takes events up to but
            // excluding 10:01:00.
            final long aTimestampMax = mResultPeriod.mZonedTo.toInstant().toEpochMilli()+60*1000L;

            //build the query
            final StringBuilder aQueryBuffer = new StringBuilder();

            //select
            aQueryBuffer.append("select ");
            // The column order matters to the row writer. JOB_ID comes before RECIPIENT_ID and
            // EVENT_TYPE comes before BODY_TYPE and URL_REF, because the writer remembers the job
            // ID and event type as it walks left to right and uses them for the later columns of
            // the same row.
            aQueryBuffer.append("jobs.").append(JobsTable.Col.JOB_ID);
            aQueryBuffer.append(", events.").append(EventsTable.Col.EVENT_TIME);
            aQueryBuffer.append(", events.").append(EventsTable.Col.RECIPIENT_ID);
            aQueryBuffer.append(", events.").append(EventsTable.Col.CLIENT_ADDRESS);
            aQueryBuffer.append(", events.").append(EventsTable.Col.EVENT_TYPE);
            aQueryBuffer.append(", events.").append(EventsTable.Col.BODY_TYPE);
            aQueryBuffer.append(", events.").append(EventsTable.Col.DEVICE_TYPE);
            aQueryBuffer.append(", events.").append(EventsTable.Col.URL_REF);
            // FORWARD_LEVEL is selected only when all forward levels are wanted; otherwise the
            // where clause limits rows to a null forward level.
            if (aDataSource.ismIncludeAllForwardLevels()) {
                aQueryBuffer.append(", events.").append(EventsTable.Col.FORWARD_LEVEL);
            }
            // FULL_JOB_ID is always the last column, so the writer ends each CSV line after it.
            aQueryBuffer.append(", jobs.").append(JobsTable.Col.FULL_JOB_ID);

            //from
            aQueryBuffer.append(" from ").append(EventsTable.name()).append(" events").append(", ").append(JobsTable.name()).append(" jobs");

            aQueryBuffer.append(" where ");
            // Joins each event to its job through the job ref.
            aQueryBuffer.append("events.job_ref = jobs.ref");

            //timestamps
            aQueryBuffer.append(" and events.event_time>=").append(aTimestampMin);
            aQueryBuffer.append(" and events.event_time<").append(aTimestampMax);

            //selected jobs
            aQueryBuffer.append(" and jobs.ref in (").append(aRefStr).append(')');

            //untracked recipient IDs
            if (!aDataSource.ismIncludeAllForwardLevels()) {
                // The question marks are bound in writeDownloadableResult, in order, only when
                // mIncludeAllForwardLevels is false. The condition here and the binding there must
                // agree, or the statement has unbound or extra parameters.
                aQueryBuffer.append(" and forward_level is null and recipient_id not in (").append(IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_TOTAL).append(')');
            }

            final EventDeviceType mDevicesToInclude = aDataSource.getmDevicesToInclude();
            // IGNORE means no device filter; any other value inlines its byte code as an equality
            // test.
            if (mDevicesToInclude != EventDeviceType.IGNORE) {
                aQueryBuffer.append(" and ").append(EventsTable.Col.DEVICE_TYPE.name()).append("=").append(mDevicesToInclude.mByteCode).append(" ");
            }

            //event types
            aQueryBuffer.append(" and").append(" (");

            // aNeedOR records whether an earlier event-type term was written, so " or " goes only
            // between terms. Since SQL "and" binds tighter than "or", each "event_type=X and
            // url_ref in (...)" restriction stays tied to its own event type. An example is
            // "(event_type=A and url_ref in (1,2) or event_type=B)".
            boolean aNeedOR = false;
            if (aDataSource.ismUseOpenUpEvents()) {
                aQueryBuffer.append("event_type=").append(EventType.OPEN_UP.mCode);
                aNeedOR = true;

                //if media types are specified, only those open up events are included
                final ZSocialMediaRefs[] aOpenUpMediaRefs = aDataSource.getmOpenUpMediaRefs();
                // A null media ref array means every open-up event qualifies.
                if (aOpenUpMediaRefs != null) {
                    aQueryBuffer.append(" and url_ref in (").append(ReportDataSource.convertRefsToString(aOpenUpMediaRefs)).append(')');
                }
            }

            // Clicks take the link-location fragment and an optional URL ref list; a null list
            // keeps all clicks.
            if (aDataSource.ismUseClickEvents()) {
                if (aNeedOR) aQueryBuffer.append(" or ");
                aQueryBuffer.append("event_type=").append(EventType.CLICK.mCode);

                //link location
                aQueryBuffer.append(getQueryFragmentFromLinkLocation(aDataSource.getmLinkLocation(), ""));

                final int[] aClickURLRefs = aDataSource.getmURLRefs();
                if (aClickURLRefs != null) {
                    aQueryBuffer.append(" and url_ref in (").append(ReportDataSource.convertRefsToString(aClickURLRefs)).append(')');
                }

                aNeedOR = true;
            }

            if (aDataSource.ismUseForwardToFriendEvents()) {
                if (aNeedOR) aQueryBuffer.append(" or ");
                aQueryBuffer.append("event_type=").append(EventType.EMAIL_FORWARD.mCode);
                aNeedOR = true;
            }

            // Share icon clicks reuse the same link-location filter as clicks and may be limited
            // to chosen media refs.
            if (aDataSource.ismUseShareIconClickEvents()) {
                if (aNeedOR) aQueryBuffer.append(" or ");
                aQueryBuffer.append("event_type=").append(EventType.SOCIAL_SHARE.mCode);

                //link location
                aQueryBuffer.append(getQueryFragmentFromLinkLocation(aDataSource.getmLinkLocation(), ""));

                final int[] aShareIconClickMediaRefs = aDataSource.getmShareIconClickMediaRefs();
                if (aShareIconClickMediaRefs != null) {
                    aQueryBuffer.append(" and url_ref in (").append(ReportDataSource.convertRefsToString(aShareIconClickMediaRefs)).append(')');
                }

                aNeedOR = true;
            }

            // Subscribe events may be restricted to the data source's subscribe media refs, which
            // this block reads despite the variable name.
            if (aDataSource.ismUseSubscribeEvents()) {
                if (aNeedOR) aQueryBuffer.append(" or ");
                aQueryBuffer.append("event_type=").append(EventType.SOCIAL_SUBSCRIBE.mCode);

                //link location
                aQueryBuffer.append(getQueryFragmentFromLinkLocation(aDataSource.getmLinkLocation(), ""));

                final ZSocialMediaRefs[] aOpenUpMediaRefs = aDataSource.getmSubscribeMediaRefs();
                if (aOpenUpMediaRefs != null) {
                    aQueryBuffer.append(" and url_ref in (").append(ReportDataSource.convertRefsToString(aOpenUpMediaRefs)).append(')');
                }

                aNeedOR = true;
            }

            if (aDataSource.ismUseUnsubscribeEvents()) {
                if (aNeedOR) aQueryBuffer.append(" or ");
                aQueryBuffer.append("event_type=").append(EventType.UNSUBSCRIBE.mCode);
                aNeedOR = true;
            }

            // The last possible term, so aNeedOR is not updated afterwards; action IDs are matched
            // against url_ref.
            if (aDataSource.ismUseActionEvents()) {
                if (aNeedOR) aQueryBuffer.append(" or ");
                aQueryBuffer.append("event_type=").append(EventType.ACTION.mCode);

                final int[] aActionIDs = aDataSource.getmActionIDs();
                if (aActionIDs != null) {
                    aQueryBuffer.append(" and url_ref in (").append(ReportDataSource.convertRefsToString(aActionIDs)).append(')');
                }
            }

            // Closes the parenthesised OR group so it combines as one condition with the earlier
            // "and" filters.
            aQueryBuffer.append(')');

            //order
            aQueryBuffer.append(" order by events.event_time");

            //collect the full job IDs
            final TreeSet<String> aJobSet = new TreeSet<>();
            // The TreeSet keeps the full job IDs sorted, so the readme lists them in string order.
            aStatement = aConnection.prepareStatement("select jobs.full_job_id from " + JobsTable.name() + " jobs where jobs.ref in (" + aRefStr + ")");
            ResultSet aResult = aStatement.executeQuery();
            while (aResult.next()) {
                aJobSet.add(aResult.getString(1));
            }
            // Closed here after reading and again in finally; the second close's exception is
            // ignored.
            aStatement.close();

            // Stores only the SQL text; it is executed later in writeDownloadableResult on a fresh
            // connection.
            mResultInfo = new ZResultInfo(aQueryBuffer.toString(), aJobSet, aDataSource.ismIncludeAllForwardLevels());
        }
        finally {
            if (aStatement != null) try {
                aStatement.close();
            } catch (Exception e) {}
            try {
                LUIMain.releaseMainDBConnection(aConnection);
            } catch (Exception e) {}

            // Runs on every exit path, including the early returns above.
            markCompleteAndSuccessfull();
        }
    }

    /**
     * Cloning is not supported for this result type.
     */
    @Override
    public ReportResult clone() {throw new UnsupportedOperationException();}

    /**
     * This type writes its data only through writeDownloadableResult; the multi-source raw events
     * variant is not supported.
     */
    @Override
    public void writeRawEventsDownloadableResult(ZipOutputStream aDownloadArchive, HttpServletRequest aRequest, Vector<ReportEventDataSource> aDataSources, String aSeparator){throw new UnsupportedOperationException();}

    @Override
    public boolean hasEventDataSources() {return true;}

    private ZURLInfo getURLInfo(int aURLRef, Connection aConnection) throws SQLException {
        ZURLInfo aRet = mURLs.get(aURLRef);

        if (aRet == null) {
            try (PreparedStatement aStatement = aConnection.prepareStatement("select url, url_alias from " + URLTable.name() + " where ref=?")) {
                aStatement.setInt(1, aURLRef);
                ResultSet aResult = aStatement.executeQuery();
                if (aResult.next()) {
                    aRet = new ZURLInfo(aURLRef, aResult.getString(1), aResult.getString(2));
                    mURLs.put(aURLRef, aRet);
                } else
                    aRet = new ZURLInfo(-1, "<none>", "<none>");
            }
        }

        return aRet;
    }

    /**
     * Maps a recipient ID of a job to the value stored in that job's profile table, or returns
     * null. The per-job table and column are resolved once and cached in mProfileTables. A null
     * result covers a job missing from the job cache, tracking off, non-personal tracking, no
     * catalog row or no matching profile row.
     */
    private String getRecipientID(String aRecipientID, String aJobID, Connection aConnection) throws SQLException, InternalServerException {
        Object aProfileTable = mProfileTables.get(aJobID);
        // A null entry means not resolved yet; Null.NULL is stored on failure so unresolvable jobs
        // are not looked up again.
        if (aProfileTable == null) {
            aProfileTable = Null.NULL;

            //lui profile DB?
            MailJob aJobTemplate = LUIMain.getJobCache().getJob(aJobID);
            if (aJobTemplate != null) {
                TrackingInfo aTrackingInfo = aJobTemplate.getmTrackingInfo();
                if (aTrackingInfo.isTrackingOn()) {
                    if (aTrackingInfo.getmType() == TrackingType.PERSONAL) {
                        // Joins the job catalog to the tables catalog on the table index to get
                        // the index and the semicolon-separated user-facing and database column
                        // names.
                        try (PreparedStatement aSelectStatement = aConnection.prepareStatement("select tc." + TablesCatalogTable.Col.TABLE_INDEX + " ,tc." + TablesCatalogTable.Col.USER_NAMES + " ,tc." + TablesCatalogTable.Col.DB_NAMES + " from " + JobCatalogTable.name() + " jc, " + TablesCatalogTable.name() + " tc where jc." + JobCatalogTable.Col.JOB_ID + "=? and jc." + JobCatalogTable.Col.TABLE_INDEX + "=tc." + TablesCatalogTable.Col.TABLE_INDEX)) {
                            aSelectStatement.setString(1, aJobID);
                            ResultSet aResult = aSelectStatement.executeQuery();
                            if (aResult.next()) {
                                // The two lists are parallel. The upper-cased e-mail header's
                                // position in the user names picks the database column. For
                                // example, user names "EMAIL;NAME" and db names "C1;C2" with
                                // header "email" give column "C1" in table "LUI_" plus the index.
                                Vector aUserNames = Util.tokensToVector(new StringTokenizer(aResult.getString(2), ";"));
                                Vector aDBNames = Util.tokensToVector(new StringTokenizer(aResult.getString(3), ";"));
                                String aMailHeader = aJobTemplate.getRecipientsHeaders().getmEMailHeader().toUpperCase();
                                aProfileTable = new String[]{(String) aDBNames.get(aUserNames.indexOf(aMailHeader)), "LUI_" + aResult.getInt(1)};
                            }
                        }
                    }
                }
            }

            // Caches success and failure alike, keyed by job ID.
            mProfileTables.put(aJobID, aProfileTable);
        }

        //get the ID from the profile DB table, if known
        if (aProfileTable.equals(Null.NULL)) return null;

        // Table and column come from the catalog and are inlined; only the profile ID is bound.
        // The first matching row's value is returned.
        try (PreparedStatement aSelectStatement = aConnection.prepareStatement("select " + ((String[]) aProfileTable)[0] + " from " + ((String[]) aProfileTable)[1] + " where LUI_PR_ID=?")) {
            aSelectStatement.setString(1, aRecipientID);
            ResultSet aResult = aSelectStatement.executeQuery();
            if (aResult.next()) return aResult.getString(1);
        }

        return null;
    }

    /**
     * Writes a data entry and then a readme entry into the archive. If doCloseStream is set, it
     * finishes the archive. On an SQLException or InternalServerException during streaming, it
     * appends an error message to the data entry, closes it and returns without a readme.
     */
    @Override
    public void writeDownloadableResult(ZipOutputStream aDownloadArchive, HttpServletRequest aRequest, boolean doCloseStream) throws IOException, InternalServerException, ZXObjectStoreException {
        // Locale and resource bundle come from the session, so headings, labels and the date
        // pattern follow the client's language.
        final Locale aClientLocale = LoginAction.getLocale(aRequest.getSession());
        final ResourceBundle aBundle = LUIMain.getBundle(aClientLocale);

        //session user and social media settings
        User aSessionUser;
        SocialMediaSharingSettings aSocialMediaSharingSettings;
        // An InvalidUsageException is passed on as an IOException carrying only its text.
        try {
            aSessionUser = (User) LUIMain.getFromSessionSafely(aRequest.getSession(), User.SESSION_KEY);
            aSocialMediaSharingSettings = LUIMain.getSocialMediaSettingsCache().getEntry(aSessionUser);
        } catch (InvalidUsageException e) {
            throw new IOException(e.toString());
        }

        //write the download
        final SimpleDateFormat aDateFormat = new SimpleDateFormat(aBundle.getString("reports.msg.downloadDateFormatRaw"));
        if (mResultPeriod.mZonedFrom != null)
            aDateFormat.setTimeZone(TimeZoneUtil.getZoneForID(mResultPeriod.mZonedFrom.getZone().getId(), aRequest.getSession()));
        // Opens the CSV data entry; it stays open until the flush and closeEntry after the rows.
        aDownloadArchive.putNextEntry(new ZipEntry(aBundle.getString("reports/reportRaw.msg.downloadInnerFilename")));
        // The writer is only flushed, never closed. Closing a PrintWriter closes the wrapped
        // streams down to the archive, which must stay open for the readme entry.
        final PrintWriter aDownloadWriter = new PrintWriter(new OutputStreamWriter(new LinebreakFilterOutputStream(aDownloadArchive, ServletUtil.determineClientLinebreak(aRequest)), StandardCharsets.UTF_8));

        //streamed db access
        if (mResultInfo != null) {
            // Two connections are taken. One streams the main query, while the other runs the URL
            // and recipient lookups so they don't share the connection holding the open result
            // set.
            try (Connection aConnection = LUIMain.getMainDBConnection(); Connection aTransformConnection = LUIMain.getMainDBConnection(); PreparedStatement aStatement = aConnection.prepareStatement(mResultInfo.mStatement)) {
                // The main connection is prepared for streaming before the query executes, so rows
                // are read as the CSV is written.
                LUIMain.getMainDBPlugin().prepareConnectionForStreamingAccess(aConnection);

                // Parameter indexes start at 1 and follow the order of
                // UNWANTED_RECIPIENT_IDS_FOR_TOTAL, matching the placeholders the constructor
                // added when forward levels are limited.
                int aSII = 1;
                if (!mResultInfo.mIncludeAllForwardLevels)
                    for (int i = 0; i < UNWANTED_RECIPIENT_IDS_FOR_TOTAL.size(); i++) {
                        aStatement.setString(aSII++, UNWANTED_RECIPIENT_IDS_FOR_TOTAL.elementAt(i));
                    }

                //generate heading
                ResultSet aResultSet = aStatement.executeQuery();
                // Builds the heading from the result's column names in upper case. JOB_ID is
                // skipped and URL_REF becomes two headings, giving for example
                // "EVENT_TIME",...,"URL_OR_ID","ALIAS_OR_NAME",...,"FULL_JOB_ID".
                final ResultSetMetaData aMetaData = aResultSet.getMetaData();
                final int aColumnCount = aMetaData.getColumnCount();
                for (int i = 0; i < aColumnCount; i++) {
                    String aColumnName = aMetaData.getColumnName(i + 1).toUpperCase();
                    if (!JobsTable.Col.JOB_ID.name().equals(aColumnName)) {
                        aDownloadWriter.print('"');

                        if (EventsTable.Col.URL_REF.name().equals(aColumnName)) {
                            aDownloadWriter.print("URL_OR_ID\"");
                            aDownloadWriter.print(',');
                            aDownloadWriter.print("\"ALIAS_OR_NAME");
                        } else if (!EventsTable.Col.FORWARD_LEVEL.name().equals(aColumnName) || mResultInfo.mIncludeAllForwardLevels) {
                            aDownloadWriter.print(aColumnName);
                        }

                        // Fields are joined by quote-comma and the last one ends with a quote and
                        // newline. JOB_ID is the first column, so skipping it never drops the line
                        // end.
                        if (i < aColumnCount - 1) {
                            aDownloadWriter.print("\",");
                        } else {
                            aDownloadWriter.println('"');
                        }
                    }
                }

                // Looked up once per download and used to name action tags in ACTION rows.
                final ActionTrackingSettings aActionTrackingSettings = ActionTrackingSettings.get(aSessionUser);

                //the rows
                while (aResultSet.next()) {
                    EventType aEventType = null;
                    String aJobID = null;

                    for (int i = 0; i < aColumnCount; i++) {
                        final String aColumnName = aMetaData.getColumnName(i + 1).toUpperCase();

                        // The job ID is kept for recipient and action lookups but is not written
                        // to the CSV.
                        if (JobsTable.Col.JOB_ID.name().equals(aColumnName)) {
                            aJobID = aResultSet.getString(i + 1);
                        } else {
                            aDownloadWriter.print("\"");

                            int aURLRef;
                            switch (aColumnName) {
                                // URL_REF always fills two fields to match its two headings: URL
                                // and alias for clicks, ref and application name for social
                                // events, and tag ID and tag name for actions. It leaves both
                                // empty for other event types.
                                case "URL_REF":
                                    if (aEventType == EventType.CLICK) {
                                        aURLRef = aResultSet.getInt(i + 1);
                                        ZURLInfo aURLInfo = getURLInfo(aURLRef, aTransformConnection);

                                        aDownloadWriter.print(Util.escapeCSVQuote(aURLInfo.mURL, '"'));
                                        aDownloadWriter.print("\",\"");
                                        if (aURLInfo.mURLAlias != null) {
                                            aDownloadWriter.print(Util.escapeCSVQuote(aURLInfo.mURLAlias, '"'));
                                        }
                                    } else if (aEventType == EventType.SOCIAL_SHARE || aEventType == EventType.SOCIAL_SUBSCRIBE) {
                                        aURLRef = aResultSet.getInt(i + 1);
                                        aDownloadWriter.print(aURLRef);
                                        aDownloadWriter.print("\",\"");

                                        // The EMAIL ref gets the bundle's e-mail label instead of
                                        // a display name. A null name falls back to a formatted
                                        // "unknown or deleted" message containing the ref.
                                        SocialMediaSharingApplicationSettings aSharingApplication = aSocialMediaSharingSettings.getSettingsBySharingApplicationRef(aURLRef);
                                        String mName = aURLRef == SocialMediaApplicationType.EMAIL.mRef ? aBundle.getString("explorer/jobDetails.option.type.EMAIL") : aSharingApplication.getDisplayName();
                                        if (mName == null)
                                            mName = MessageFormat.format(aBundle.getString("reports/socialSharingReport.msg.appUnkownOrDeleted"), aURLRef);
                                        aDownloadWriter.print(mName);
                                    } else if (aEventType == EventType.ACTION) {
                                        final MailJob aJob = LUIMain.getJobCache().getJob(aJobID);
                                        aURLRef = aResultSet.getInt(i + 1);

                                        // The tag ID is written for any tag info, while its name
                                        // is written only when the tag type is not UNKNOWN.
                                        final ActionTrackingSettings.ZActionTrackingTagInfo aTagInfo = aActionTrackingSettings.getTagById(aURLRef, aJob);
                                        aDownloadWriter.print(ActionTrackingTag.getIDAsText(aTagInfo.mTag.getmID()));
                                        aDownloadWriter.print("\",\"");
                                        if (aTagInfo.mType != ActionTrackingSettings.TagType.UNKNOWN) {
                                            aDownloadWriter.print(Util.escapeCSVQuote(aTagInfo.mTag.getmName(), '"'));
                                        }
                                    } else {
                                        // Other event types get two empty fields so the row stays
                                        // aligned with the heading.
                                        aDownloadWriter.print("\",\"");
                                    }
                                    break;

                                // Only clicks and share icon clicks show a body type; the stored
                                // byte indexes BODY_TYPES, so 3 prints "html". Other events leave
                                // the field empty.
                                case "BODY_TYPE":
                                    if (aEventType == EventType.CLICK || aEventType == EventType.SOCIAL_SHARE) {
                                        aDownloadWriter.print(BODY_TYPES[aResultSet.getByte(i + 1)]);
                                    }
                                    break;

                                // The stored value is epoch milliseconds, formatted with the
                                // readme's pattern and zone.
                                case "EVENT_TIME":
                                    aDownloadWriter.print(aDateFormat.format(new Date(aResultSet.getLong(i + 1))));
                                    break;

                                // Writes the device type for the stored code, as that type's text
                                // form.
                                case "DEVICE_TYPE":
                                    aDownloadWriter.print(EventDeviceType.fromCode(aResultSet.getByte(i + 1)));
                                    break;

                                // Prints the plain recipient ID when the job's profile table
                                // yields one. Otherwise it prints the stored ID with each
                                // PROFILE_ID_SEPARATOR replaced by "-".
                                case "RECIPIENT_ID":
                                    String aRecipientID = aResultSet.getString(i + 1);

                                    //try to de-obfuscate: get plain text recipient ID
                                    String aPlainRecipientID = getRecipientID(aRecipientID, aJobID, aTransformConnection);
                                    if (aPlainRecipientID != null) {
                                        aDownloadWriter.print(Util.escapeCSVQuote(aPlainRecipientID, '"'));
                                    } else {
                                        aDownloadWriter.print(Util.escapeCSVQuote(aRecipientID.replace(ZRecipientID.PROFILE_ID_SEPARATOR, "-"), '"'));
                                    }
                                    break;
                                case "EVENT_TYPE":
                                    // Sets aEventType for the BODY_TYPE and URL_REF columns later
                                    // in the row and writes a fixed English label for each known
                                    // type.
                                    aEventType = EventType.fromCode(aResultSet.getByte(i + 1));
                                    assert aEventType != null;
                                    switch (aEventType) {
                                        case OPEN_UP:
                                            aDownloadWriter.print("openup");
                                            break;
                                        case CLICK:
                                            aDownloadWriter.print("click");
                                            break;
                                        case EMAIL_FORWARD:
                                            aDownloadWriter.print("forward to friend");
                                            break;
                                        case SOCIAL_SHARE:
                                            aDownloadWriter.print("share icon click");
                                            break;
                                        case SOCIAL_SUBSCRIBE:
                                            aDownloadWriter.print("subscribe");
                                            break;
                                        case UNSUBSCRIBE:
                                            aDownloadWriter.print("unsubscribe");
                                            break;
                                        case ACTION:
                                            aDownloadWriter.print("action");
                                            break;
                                    }
                                    break;

                                default:
                                    // Covers CLIENT_ADDRESS, FORWARD_LEVEL and FULL_JOB_ID as
                                    // escaped text; SQL null becomes an empty quoted field.
                                    String aValue = aResultSet.getString(i + 1);
                                    if (aValue != null) {
                                        aDownloadWriter.print(Util.escapeCSVQuote(aValue, '"'));
                                    } else {
                                        aDownloadWriter.print("");
                                    }
                            }

                            // Same separator rule as the heading.
                            if (i < aColumnCount - 1) {
                                aDownloadWriter.print("\",");
                            } else {
                                aDownloadWriter.println("\"");
                            }
                        }
                    }
                }

            } catch (SQLException e) {
                // Logs and notifies with the stack trace, then appends the error text after a
                // blank line. The data entry is closed and, if requested, the archive finished.
                // The readme is skipped.
                LUIMain.sLogger.logAndNotify(ExceptionAwareAction.getLoggingAwareObject(aRequest.getSession()), "Error creating downloaded raw tracking data report: " + Util.getStackTrace(e), (ActivityBacklog) aRequest.getSession().getAttribute(SessionActivityBacklog.SESSION_KEY));
                aDownloadWriter.println();
                aDownloadWriter.println(aBundle.getString("reports/reportRaw.err.errorCreatingDownload"));
                aDownloadWriter.flush();
                aDownloadArchive.closeEntry();
                if (doCloseStream) {
                    aDownloadArchive.finish();
                }
                return;
            } catch (InternalServerException e) {
                // Raised by getRecipientID during streaming; handled like the SQL error, with the
                // exception logging itself.
                e.logException(LUIMain.sLogger, ExceptionAwareAction.getLoggingAwareObject(aRequest.getSession()), (ActivityBacklog) aRequest.getSession().getAttribute(SessionActivityBacklog.SESSION_KEY), "Error creating downloaded raw tracking data report");
                aDownloadWriter.println();
                aDownloadWriter.println(aBundle.getString("reports/reportRaw.err.errorCreatingDownload"));
                aDownloadWriter.flush();
                aDownloadArchive.closeEntry();
                if (doCloseStream) {
                    aDownloadArchive.finish();
                }
                return;
            }
        }

        //finish the data, write a readme...
        aDownloadWriter.flush();
        // Flushes first so all buffered CSV text lands in the data entry before it is closed.
        aDownloadArchive.closeEntry();
        // The readme is a separate entry written after the data entry is complete.
        aDownloadArchive.putNextEntry(new ZipEntry(aBundle.getString("reports/reportRaw.msg.downloadReadmeFilename")));

        // Unlike the UTF-8 data entry, the readme's encoding comes from the bundle.
        final PrintWriter aReadmeWriter = new PrintWriter(new OutputStreamWriter(new LinebreakFilterOutputStream(aDownloadArchive, ServletUtil.determineClientLinebreak(aRequest)), aBundle.getString("reports/reportRaw.msg.downloadReadmeEncoding")));

        aReadmeWriter.print(aBundle.getString("reports/reportRaw.title.report"));
        aReadmeWriter.print(" ");
        aReadmeWriter.println(getmReportTitle());

        aReadmeWriter.print(aBundle.getString("reports/reportRaw.label.executed"));
        aReadmeWriter.print(" ");
        // The execution date uses the same formatter and zone as the event times.
        aReadmeWriter.println(aDateFormat.format(new Date(getmExecutionDate())));

        aReadmeWriter.print(aBundle.getString("reports/reportRaw.title.reportType"));
        aReadmeWriter.print(": ");
        aReadmeWriter.println(aBundle.getString("reports/reportRaw.msg.type"));

        // The period line appears only when both ends are known.
        if (mResultPeriod.mZonedFrom != null && mResultPeriod.mZonedTo != null) {
            aReadmeWriter.print(aBundle.getString("reports/reportRaw.title.timePeriod"));
            aReadmeWriter.print(": ");
            aReadmeWriter.print(aBundle.getString("reports/reportRaw.label.periodFrom"));
            aReadmeWriter.print(" ");
            aReadmeWriter.print(aDateFormat.format(Date.from(mResultPeriod.mZonedFrom.toInstant())));
            aReadmeWriter.print(" - ");
            aReadmeWriter.print(aBundle.getString("reports/reportRaw.label.periodTo"));
            aReadmeWriter.print(" ");
            aReadmeWriter.println(aDateFormat.format(Date.from(mResultPeriod.mZonedTo.toInstant())));
        }

        if (mResultInfo != null) {
            // Chooses the singular or plural label by the number of full job IDs.
            if (mResultInfo.mJobs.size() == 1) {
                aReadmeWriter.println(aBundle.getString("reports/reportRaw.label.job"));
            } else {
                aReadmeWriter.println(aBundle.getString("reports/reportRaw.label.jobs"));
            }
            for (String aFullID : mResultInfo.mJobs) {
                // Each full ID is reduced to a job ID for the summary lookup; jobs without a
                // summary are left out of the list.
                String aID = MailJobUtil.getJobIDFromFullJobID(aFullID);
                final MailJobSummary aJobSummary = LUIMain.getJobCache().getJobSummary(aID, DummyConnection.GET_INTERNAL_CONNECTION);

                if (aJobSummary != null) {
                    aReadmeWriter.println(aFullID + " - " + aJobSummary.getmTitle());
                }
            }
        }

        //time zone info paragraph
        if (mResultPeriod.mZonedFrom != null && mResultPeriod.mZonedTo != null) {
            // The execution time and period start are both named in the period start's zone, and
            // the period end in its own zone. The daylight flag is evaluated at each date, so
            // summer and winter instants can show different zone names.
            aReadmeWriter.println(aBundle.getString("reports/reportRaw.msg.downloadTimezoneInfo"));

            aReadmeWriter.print(aBundle.getString("reports/reportRaw.label.executed") + " ");
            final TimeZone aExecuteTimeZone = TimeZone.getTimeZone(mResultPeriod.mZonedFrom.getZone().getId());
            final TimeZone aToTimeZone = TimeZone.getTimeZone(mResultPeriod.mZonedTo.getZone().getId());
            aReadmeWriter.println(aExecuteTimeZone.getDisplayName(aExecuteTimeZone.inDaylightTime(new Date(getmExecutionDate())), TimeZone.LONG, aClientLocale));
            aReadmeWriter.print(aBundle.getString("reports/reportRaw.label.periodFrom") + " ");
            aReadmeWriter.println(aExecuteTimeZone.getDisplayName(aExecuteTimeZone.inDaylightTime(Date.from(mResultPeriod.mZonedFrom.toInstant())), TimeZone.LONG, aClientLocale));
            aReadmeWriter.print(aBundle.getString("reports/reportRaw.label.periodTo") + " ");
            aReadmeWriter.println(aToTimeZone.getDisplayName(aToTimeZone.inDaylightTime(Date.from(mResultPeriod.mZonedTo.toInstant())), TimeZone.LONG, aClientLocale));
        }

        // States the data entry's encoding, which matches the UTF-8 writer used for the CSV.
        aReadmeWriter.print(aBundle.getString("reports/reportRaw.label.downloadEncoding"));
        aReadmeWriter.print(" ");
        aReadmeWriter.println("UTF-8");

        aReadmeWriter.println(aBundle.getString("reports/reportRaw.msg.downloadCSVProperties"));

        // Flush, then close the readme entry; the archive is finished only when doCloseStream is
        // set, so a caller can add more entries otherwise.
        aReadmeWriter.flush();
        aDownloadArchive.closeEntry();
        if (doCloseStream) {
            aDownloadArchive.finish();
        }
    }

    /**
     * Identifies this result as the raw report type.
     */
    @Override
    public ReportType getReportType() {return ReportType.RAW;}
}
