/*
 * Caches per-job tracking rate summaries for a set of mailings so they can be compared. It exports
 * the jobs currently selected in the session's JobList either as a zipped CSV file with a readme
 * or as spreadsheet sheets. refresh keeps the cache in step with TrackingDataImporter: when its
 * event commit count has grown, it drops everything; otherwise it drops jobs no longer requested.
 * It then fetches the missing jobs through DashboardAction and keeps only those that pass
 * isRelevantForResult. isUpToDate lets a caller skip refresh when nothing relevant is missing, and
 * the time of the last refresh is shown in the readme, the info sheet and getExecutedAt.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.io.LinebreakFilterOutputStream;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.DashboardAction;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.actions2.JobOverviewReportAction;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.JobListRows;
import com.mitevik.lui.model.SpreadsheetDocumentWriter;
import com.mitevik.lui.model.SpreadsheetExportableReportResult;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingInfo;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.report.TrackingDataImporter;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Data object for retrieving information of JobTrackingData objects for a list
 * of mailings.
 */
public class TrackingEventComparisonReportResult implements SpreadsheetExportableReportResult {
    /**
     * Built from Class.toString(), which yields "class " followed by the fully qualified class
     * name.
     */
    public static final String          SESSION_KEY = TrackingEventComparisonReportResult.class.toString();

    public static final int             RATE_BAR_WIDTH    = 20;
    public static final int             SPACER_WIDTH      = 10;
    public static final int             SPACER_ROW_HEIGHT = 10;

    /**
     * Job ID to rate summary. Only entries that passed isRelevantForResult(ZJobTrackingData) are
     * stored, so a job that failed the filter is absent and is fetched again on every refresh that
     * requests it.
     */
    private final Hashtable<String, JobOverviewReportAction.ZJobTrackingData>
                                        mEventRates = new Hashtable<>();
    /**
     * The importer's commit count recorded when the cache was last cleared. It starts at 0 and
     * changes only when refresh sees a larger count, so a smaller count never triggers a clear.
     */
    private       int                   mEventCommitCountAtLastRefresh;
    /**
     * Epoch milliseconds taken at the start of the latest refresh; it stays 0 until refresh has
     * run once.
     */
    private       long                  mRefreshTimestamp;

    /**
     * Passed to DashboardAction when the data of missing jobs is fetched.
     */
    private final User mCurrentUser;
    public TrackingEventComparisonReportResult(User currentUser) {
        super();
        mCurrentUser = currentUser;
    }

    /**
     * @return a previously collected JobTrackingData object, can be <code>null</code> if not yet collected
     */
    public JobOverviewReportAction.ZJobTrackingData getRateInfo(String jobID) {
        // Returns null both for jobs never fetched and for jobs that refresh fetched but dropped
        // as not relevant.
        return mEventRates.get(jobID);
    }

    /**
     * Read by the CSV readme, the info sheet and getExecutedAt as the point in time the shown
     * events reach up to.
     */
    public long getmRefreshTimestamp() {
        return mRefreshTimestamp;
    }

    /**
     * @param  jobIDs  jobs requested for display, may be more or fewer than are currently
     *                 cached in the result
     * @return <code>true</code> if all required rate information is already present
     *         in this object, <code>false</code> otherwise
     */
    public boolean isUpToDate(Collection<String> jobIDs)
    throws InternalServerException {
        // Re-import since last refresh?
        if (mEventCommitCountAtLastRefresh < TrackingDataImporter.getEventCommitCount()) {
            // A newer import may have changed or deleted tracking data, so every cached entry
            // counts as stale.
            return false;
        }

        // Is data missing for any requested job that is relevant for the result?
        for (String jobID : jobIDs) {
            // Cached jobs that are not in jobIDs do not make the result stale here; only missing
            // jobs are checked.
            if (!mEventRates.containsKey(jobID)) {
                // A missing job forces a refresh only if the job cache knows it, it is in state
                // HANDLED_OK and it passes the MailJob form of the relevance test. Jobs failing
                // any of these are ignored, since refresh would not keep data for a job the test
                // rejects.
                MailJob job = LUIMain.getJobCache().getJob(jobID);
                if (job != null && job.getmState() ==  StateType.HANDLED_OK && isRelevantForResult(job)) {
                    return false;
                }
            }
        }

        // Also reached when jobIDs is empty.
        return true;
    }

    /**
     * jobIDs must be modifiable: the IDs still to be fetched are computed by removing the cached
     * ones from it in place, so the caller sees the reduced collection afterwards. A null jobIDs
     * empties the cache and fetches nothing.
     */
    public synchronized void refresh(HttpSession       session,
                                     @Nullable Collection<String> jobIDs)
    throws InternalServerException {
        // Taken before any data is fetched, so it marks the start of the refresh rather than its
        // end.
        mRefreshTimestamp = System.currentTimeMillis();

        // Re-import since last refresh?
        int eventCommitCount = TrackingDataImporter.getEventCommitCount();
        // Strictly greater. An unchanged count keeps the cache, and so does a smaller one.
        boolean reimportOccured = (eventCommitCount > mEventCommitCountAtLastRefresh);
        if (reimportOccured) {
            // Discard all data, it is possible that it is no longer valid (delete, etc.)
            mEventRates.clear();
            // Recorded only here, so isUpToDate compares against the count at the last clear.
            mEventCommitCountAtLastRefresh = eventCommitCount;
        }
        else {
            // Discard information of jobs that are not included in the list of jobs on which
            // this report result should rely.
            Collection<String> excessiveJobs = mEventRates
                .keySet()
                .stream()
                .filter(jobID -> jobIDs == null || !jobIDs.contains(jobID))
                .collect(Collectors.toCollection(Vector::new));
            // The keys to drop are first copied into a Vector, because removing entries while
            // still streaming over the Hashtable's key set would break the iteration.
            for (String excessiveJobID : excessiveJobs) {
                mEventRates.remove(excessiveJobID);
            }
        }

        // Add missing job statistics
        if (jobIDs != null) {
            // Leaves only IDs that are not cached. Example: requested {A, B, C} with A cached
            // gives {B, C} to fetch.
            jobIDs.removeAll(mEventRates.keySet());
            try {
                // Fetched results that fail the relevance filter are discarded, not cached.
                DashboardAction.
                    getTrackingDataForListOfJobs(mCurrentUser, session, jobIDs).
                    stream().
                    filter(TrackingEventComparisonReportResult::isRelevantForResult).
                    forEach(result -> {
                        mEventRates.put(result.getJobID(), result);
                    });
            }
            catch (SQLException e) {
                // The database failure is wrapped so callers only handle InternalServerException.
                // Entries already dropped above stay dropped.
                throw new InternalServerException("Unable to refresh comparison report result", e);
            }
        }
    }

    /**
     * Relevance test on the job itself, used by isUpToDate. It needs a nonzero sent count,
     * tracking switched on, unique event counting supported for the send date, and either open
     * tracking or at least one tracked link.
     */
    private static boolean isRelevantForResult(MailJob job) {
        TrackingInfo trackingInfo = job.getmTrackingInfo();
        return job.getmSentRecipientsCount() != 0 &&
               trackingInfo.isTrackingOn() &&
               trackingInfo.getmType().isUniqueEventCountSupported(job.getmSendDate().getTime()) &&
               (trackingInfo.ismOpenUpTracking() || job.getContentVariants().hasTrackedLinks(null));
    }

    /**
     * The same test expressed on fetched tracking data, used by refresh to filter
     * DashboardAction's results.
     */
    private static boolean isRelevantForResult(JobOverviewReportAction.ZJobTrackingData data) {
        return data.getRecipientsCount() != 0 &&
               data.isTrackingPossible() &&
               data.isUniqueCountingPossible() &&
               (data.isOpenUpEventsPossible() || data.isClickTypeEventsPossible());
    }

    /**
     * @return top of the y-axis of the graph comparing open and click rates.
     */
    public double getMaxRate(Vector<JobOverviewReportAction.ZJobTrackingData> jobInfos) {

        // Search for highest click/open rate.
        double     rate = 0.0;
        // Takes the highest open or click rate over all jobs; an empty vector leaves 0.0.
        for (JobOverviewReportAction.ZJobTrackingData jobInfo : jobInfos) {
            rate = Math.max(rate, jobInfo.getClickRate());
            rate = Math.max(rate, jobInfo.getOpenRate());
        }

        // Select the top of the y axis divisible by 4 (if rate > 12) and divisible by 2
        // (if rate <= 12)
        if (rate > 12) {
            // Rounds up to the next multiple of 4. Example: rate 13.2 gives ceil 14, then (14 - 1)
            // / 4 = 3, so 4 * 4 = 16. A rate of exactly 16 stays 16.
            return 4 * (1 + (((int)Math.ceil(rate)) -1) / 4);
        }
        else {
            // Rounds up to the next multiple of 2. Example: 5.3 gives ceil 6, (6 - 1) / 2 = 2, so
            // 6. For rate 0, (0 - 1) / 2 truncates to 0 in Java, so the top is 2 and never 0.
            return 2 * (1 + (((int)Math.ceil(rate)) -1) / 2);
        }
    }

    /**
     * Writes a CSV entry and then a readme entry into zipOut and finishes the archive. When no
     * selected job has cached data it returns before touching zipOut, leaving the stream
     * unfinished for the caller.
     */
    public void writeDownloadableResult(ZipOutputStream zipOut, HttpServletRequest req)
    throws IOException {

        // Prepare localization
        HttpSession session = req.getSession();
        // Locale and bundle drive the entry names, the readme text, its encoding and the time zone
        // labels.
        Locale locale = LoginAction.getLocale(session);
        ResourceBundle bundle = LUIMain.getBundle(locale);

        // Prepare data
        Vector<JobOverviewReportAction.ZJobTrackingData> sortedJobInfos;
        try {
            // Keeps the session job list's row order, limited to selected jobs that have cached
            // data.
            sortedJobInfos = getSortedJobInfos(
               (JobList)LUIMain.getFromSessionSafely(session, JobList.SESSION_KEY));
            if (sortedJobInfos.isEmpty()) {
                return;
            }
        }
        catch(InvalidUsageException e) {
            // Both checked exceptions are wrapped so the method only declares IOException.
            throw new IOException(e);
        }
        catch(InternalServerException e) {
            // Same wrapping as above; the cause is kept.
            throw new IOException(e);
        }

        // The readme uses a localized pattern, while the CSV uses a fixed sortable pattern. Both
        // are set to the user's preferred zone below.
        SimpleDateFormat readmeTimestampFormat = new SimpleDateFormat(bundle.getString("reports.msg.downloadDateFormat"));
        SimpleDateFormat entryTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        TimeZone preferredTimeZone = TimeZoneUtil.getPreferredTimeZone(session);
        readmeTimestampFormat.setTimeZone(preferredTimeZone);
        entryTimestampFormat.setTimeZone(preferredTimeZone);

        //=========
        // CSV File

        // Prepare inner CSV file entry
        String csvDownloadFilename =
            bundle.getString("explorer/eventComparisonStatistics.msg.downloadInnerFilename");
        ZipEntry csvEntry = new ZipEntry(csvDownloadFilename);
        // Everything the writer below produces lands in this entry until closeEntry.
        zipOut.putNextEntry(csvEntry);

        // Only its maximum fraction digits are used, so CSV rates are rounded to the same
        // precision the session formats percentages with.
        NumberFormat percentFormat = LUIMain.getPercentFormatter(session);

        // Prepare transcoding
        PrintWriter writer = new PrintWriter( new OutputStreamWriter( 
            new LinebreakFilterOutputStream(
                zipOut,  ServletUtil.determineClientLinebreak(req)),"ISO8859_1"));

        // Create header line
        writer.println("\"Job ID\",\"Recipient Count\",\"Bounce Count\",\"Bounce Rate\","
                      +"\"Open Count\",\"Open Rate\",\"Click Count\",\"Click Rate\","
                      +"\"Job Title\",\"Send Time\",\"GMT Offset\"");

        // Fill lines
        for (Object element : sortedJobInfos) {
            // The CSV is written in ISO8859_1; OutputStreamWriter replaces characters outside that
            // charset, such as in titles, instead of failing.
            JobOverviewReportAction.ZJobTrackingData jobInfo = (JobOverviewReportAction.ZJobTrackingData) element;
            writer.print('"');
            writer.print(jobInfo.getJobID());                                                 // Job ID
            writer.print("\",\"");
            writer.print(jobInfo.getRecipientsCount());                                       // Recipient Count
            writer.print("\",\"");
            writer.print(jobInfo.getBounceCount());                                           // Bounce Count
            writer.print("\",\"");
            writer.print( Util.round(
                jobInfo.getBounceRate(),
                percentFormat.getMaximumFractionDigits()));                                   // Bounce Rate
            writer.print("\",\"");
            if (jobInfo.isOpenUpEventsPossible()) {
               writer.print(jobInfo.getOpenUpCount());                                        // Open Count
            }
            writer.print("\",\"");
            if (jobInfo.isOpenUpEventsPossible()) {
               writer.print(Util.round(
                  jobInfo.getOpenRate(),
                  percentFormat.getMaximumFractionDigits()));                                 // Open Rate
            }
            writer.print("\",\"");
            if (jobInfo.isClickTypeEventsPossible()) {
               writer.print(jobInfo.getClickCount());                                         // Click Count
            }
            writer.print("\",\"");
            if (jobInfo.isClickTypeEventsPossible()) {
               writer.print(Util.round(
                  jobInfo.getClickRate(),
                  percentFormat.getMaximumFractionDigits()));                                 // Click Rate
            }
            writer.print("\",\"");
            // Only text fields go through escapeCSVQuote, since numbers cannot contain a quote.
            writer.print(Util.escapeCSVQuote(jobInfo.getTitle(),'"'));                        // Job Title
            writer.print("\",\"");
            Date sendTime = new Date(jobInfo.getSendTimeStamp());
            // Formatted in the preferred zone by entryTimestampFormat.
            writer.print(Util.escapeCSVQuote(entryTimestampFormat.format(sendTime),'"'));     // Send Time
            writer.print("\",\"");
            // Chooses the daylight or standard short name of the zone by whether the send time
            // itself falls in daylight time, so jobs sent in different seasons can show different
            // labels.
            writer.print(Util.escapeCSVQuote(
                preferredTimeZone.getDisplayName(
                   preferredTimeZone.inDaylightTime(sendTime), TimeZone.SHORT, locale),'"')); // GMT Offset
            writer.println('"');
        }

        // Flushed instead of closed, because closing the writer would close zipOut and prevent the
        // readme entry.
        writer.flush();
        zipOut.closeEntry();

        //==============
        // Readme-File

        // Prepare readme entry
        String readmeDownloadFilename =
            bundle.getString("explorer/eventComparisonStatistics.msg.downloadReadmeFilename");
        ZipEntry readmeEntry = new ZipEntry(readmeDownloadFilename);
        // The readme encoding comes from the bundle, so it may differ from the CSV's ISO8859_1.
        zipOut.putNextEntry(readmeEntry);

        // Prepare transcoding
        writer = new PrintWriter(
            new OutputStreamWriter(
              new LinebreakFilterOutputStream(
                zipOut,  ServletUtil.determineClientLinebreak(req)),
              bundle.getString("explorer/eventComparisonStatistics.msg.downloadReadmeEncoding")));

        // Fill readme file
        writer.println(bundle.getString("explorer/eventComparisonStatistics.msg.downloadTitle"));
        writer.print(bundle.getString("explorer/eventComparisonStatistics.msg.downloadIncludingEvents"));
        writer.print(" ");
        // Reports the refresh time, with a zone label chosen for daylight time at that instant.
        Date refreshDate = new Date(mRefreshTimestamp);
        writer.print(readmeTimestampFormat.format(refreshDate));
        writer.print(" (");
        writer.print(
          preferredTimeZone.getDisplayName( 
            preferredTimeZone.inDaylightTime(refreshDate), TimeZone.SHORT, locale));
        writer.println(')');
        writer.println(bundle.getString("explorer/eventComparisonStatistics.msg.downloadEncoding"));
        writer.println(bundle.getString("explorer/eventComparisonStatistics.msg.downloadCSVProperties"));

        writer.flush();
        // After the second entry is closed, finish completes the archive without closing zipOut.
        zipOut.closeEntry();

        // Finish zip file
        zipOut.finish();
    }

    /**
     * The result order follows jobList.getRows(), not the cache. A row is kept only if it is
     * selected and has cached data; a null selection yields an empty vector.
     */
    public Vector<JobOverviewReportAction.ZJobTrackingData> getSortedJobInfos(JobList jobList)
    throws InternalServerException {
        Vector<JobOverviewReportAction.ZJobTrackingData> vResult = new Vector<>();
        for (JobListRows.Row row : jobList.getRows()) {
            // Read again on each row; a null selection excludes every row.
            Collection selected = jobList.getSelectedJobs();
            if (selected != null && selected.contains(row.mID)) {
                JobOverviewReportAction.ZJobTrackingData rateInfo = getRateInfo(row.mID);
                if (rateInfo != null) {
                    vResult.add(rateInfo);
                }
            }
        }
        return vResult;
    }

    /**
     * Retrieve data information from the JobTrackingData objects delivered by
     * this report result and pass the information to the supplied spreadsheet document.
     * 
     * @param  docWriter document writer for spreadsheet document.
     * @exception  InvalidUsageException  thrown if selected jobs metadata
     *             could not be retrieved from session
     * @exception  InternalServerException  thrown if selected jobs metadata
     *                  could not be retrieved
     */
    @Override
    public void createDataSpreadsheet(SpreadsheetDocumentWriter docWriter,
                                      HttpSession session,
                                      LUIResources resources)
    throws InvalidUsageException,
           InternalServerException,
           SpreadsheetDocumentWriter.CellIndexOutOfBoundsException {

        Vector<JobOverviewReportAction.ZJobTrackingData> orderedJobInfos;
        // Same selection and order as the CSV export.
        orderedJobInfos = getSortedJobInfos((JobList)LUIMain.getFromSessionSafely(session, JobList.SESSION_KEY));

        // Do not create empty sheet, just skip data creation
        if (orderedJobInfos.isEmpty()){
            // No sheet is created at all when nothing is selected and cached.
            return;
        }

        // Start sheet
        int iRow = docWriter.createDataSpreadsheet(this,
            "explorer/eventComparisonStatistics.xls.msg.sheetNameEventComparison",
            "explorer/eventComparisonStatistics.xls.msg.reportTypeEventComparison",
            11);

        // Write header
        int iColumn = -1;
        // iColumn starts at -1 and is pre-incremented before each write, so the first column is 0.
        // The title column is three times the default width.
        int iDefaultWidthInPixels = 20;
        iColumn++; docWriter.writeHeaderKey(iRow,iColumn,
            "explorer/eventComparisonStatistics.xls.msg.headerJobId",
            iDefaultWidthInPixels);
        iColumn++; docWriter.writeHeaderKey(iRow,iColumn,
            "explorer/eventComparisonStatistics.xls.msg.headerRecipientCount",
            iDefaultWidthInPixels);
        iColumn++; docWriter.writeHeaderKey(iRow,iColumn,
            "explorer/eventComparisonStatistics.xls.msg.headerBounceCount",
            iDefaultWidthInPixels);
        iColumn++; docWriter.writeHeaderKey(iRow,iColumn,
            "explorer/eventComparisonStatistics.xls.msg.headerBounceRate",
            iDefaultWidthInPixels);
        iColumn++; docWriter.writeHeaderKey(iRow,iColumn,
            "explorer/eventComparisonStatistics.xls.msg.headerViewCount",
            iDefaultWidthInPixels);
        iColumn++; docWriter.writeHeaderKey(iRow,iColumn,
            "explorer/eventComparisonStatistics.xls.msg.headerViewRate",
            iDefaultWidthInPixels);
        iColumn++; docWriter.writeHeaderKey(iRow,iColumn,
            "explorer/eventComparisonStatistics.xls.msg.headerClickCount",
            iDefaultWidthInPixels);
        iColumn++; docWriter.writeHeaderKey(iRow,iColumn,
            "explorer/eventComparisonStatistics.xls.msg.headerClickRate",
            iDefaultWidthInPixels);
        iColumn++; docWriter.writeHeaderKey(iRow,iColumn,
            "explorer/eventComparisonStatistics.xls.msg.headerJobTitle",
            3*iDefaultWidthInPixels);
        iColumn++; docWriter.writeHeaderKey(iRow,iColumn,
            "explorer/eventComparisonStatistics.xls.msg.headerSendTime",
            iDefaultWidthInPixels);
        iColumn++; docWriter.writeHeaderKey(iRow,iColumn,
            "explorer/eventComparisonStatistics.xls.msg.headerTimeZoneOffset",
            iDefaultWidthInPixels);

        // Fill lines
        for (Object element : orderedJobInfos) {
            JobOverviewReportAction.ZJobTrackingData jobInfo = (JobOverviewReportAction.ZJobTrackingData) element;
            ZonedDateTime sendTime = docWriter.createCalendar( jobInfo.getSendTimeStamp());

            // Each job goes on a new row below the header row returned by createDataSpreadsheet,
            // and the column counter restarts.
            iRow++; iColumn = -1;
            iColumn++; docWriter.writeStringValue( iRow, iColumn, jobInfo.getJobID());                       // Job ID
            iColumn++; docWriter.writeNumberValue( iRow, iColumn, jobInfo.getRecipientsCount());             // Recipient Count
            iColumn++; docWriter.writeNumberValue( iRow, iColumn, jobInfo.getBounceCount());                 // Bounce Count
            iColumn++; docWriter.writePercentageValue( iRow, iColumn, jobInfo.getBounceRate());              // Bounce Rate
            // Empty strings fill the open and click cells when the event type is not possible, so
            // the following columns stay under their headers.
            if (jobInfo.isOpenUpEventsPossible()) {
                iColumn++; docWriter.writeNumberValue( iRow, iColumn, jobInfo.getOpenUpCount());             // Open Count
                iColumn++; docWriter.writePercentageValue( iRow, iColumn, jobInfo.getOpenRate());            // Open Rate
            }
            else {
                iColumn++; docWriter.writeStringValue( iRow, iColumn, "");                                   // Open Count
                iColumn++; docWriter.writeStringValue( iRow, iColumn, "");                                   // Open Rate
            }
            if (jobInfo.isClickTypeEventsPossible()) {
                iColumn++; docWriter.writeNumberValue( iRow, iColumn, jobInfo.getClickCount());              // Click Count
                iColumn++; docWriter.writePercentageValue( iRow, iColumn, jobInfo.getClickRate());           // Click Rate
            }
            else {
                iColumn++; docWriter.writeStringValue( iRow, iColumn, "");                                   // Click Count
                iColumn++; docWriter.writeStringValue( iRow, iColumn, "");                                   // Click Rate
            }
            iColumn++; docWriter.writeStringValue( iRow, iColumn, jobInfo.getTitle());                       // Job Title
            iColumn++; docWriter.writeTimestampValue( iRow, iColumn, sendTime, 1);                           // Send Time
            // Derived from the same send time as the previous cell, so the zone value matches that
            // moment.
            iColumn++; docWriter.writeTimeZoneValue( iRow, iColumn, sendTime);                               // GMT Offset
        }
    }

    /* (non-Javadoc)
     * @see com.mitevik.lui.model.SpreadsheetExportableReportResult#createInfoSpreadsheet(com.mitevik.lui.model.SpreadsheetDocumentWriter, javax.servlet.http.HttpSession)
     */
    @Override
    public void createInfoSpreadsheet(SpreadsheetDocumentWriter docWriter,
                                      HttpSession session) {
        // Writes a single info row holding the refresh time.
        int iRow;

        // Create info sheet
        iRow = docWriter.createInfoSpreadsheet(this);

        // Fill information
        docWriter.writeInfoRow( iRow,
                                "reports/infoSpreadsheet.xls.label.includingEvents",
                                docWriter.createCalendar( getmRefreshTimestamp()));
    }

    /* (non-Javadoc)
     * @see com.mitevik.lui.model.SpreadsheetExportableReportResult#getExecutedAt(java.util.TimeZone)
     */
    @Override
    public ZonedDateTime getExecutedAt(TimeZone effectiveTimeZone) {
        // Uses the refresh start time, not the time of export.
        return CalendarUtil.createZonedDateTime(getmRefreshTimestamp(), effectiveTimeZone);
    }

    /**
     * No time period applies, so null is returned.
     */
    @Override
    public ZonedDateTime getPeriodFrom() {
        // No period needed for this report
        return null;
    }

    /**
     * No time period applies, so null is returned.
     */
    @Override
    public ZonedDateTime getPeriodTo() {
        // No period needed for this report
        return null;
    }

    @Override
    public String getReportTitle(ResourceBundle bundle) {
        return bundle.getString("explorer/eventComparisonStatistics.xls.title.report");
    }

    /* (non-Javadoc)
     * @see com.mitevik.lui.model.SpreadsheetExportableReportResult#getReportTitleForInfoSheet(java.util.ResourceBundle)
     */
    @Override
    public String getReportTitleForInfoSheet(ResourceBundle bundle) {
        // The info sheet shows the same title as the data sheet.
        return getReportTitle(bundle);
    }


    /**
     * Builds HTML height attribute fragments for a bar showing rate as a percentage of max.
     * Exactly one of the two fields carries a height; the other is empty.
     */
    public static class EventRateBar {
        public final String mRemainingHeight;
        public final String mEventRateHeight;

        public EventRateBar(double rate, double max) {
            // Example: rate 3 with max 12 gives 25, so mRemainingHeight is height="75.0%". Rate 9
            // gives 75, so mEventRateHeight is height="75.0%". With max 0 the division yields an
            // infinite or NaN height.
            double height = ((100 * rate) / max);
            if (height <= 50.0) {
                mRemainingHeight = " height=\"" + (100.0 - height) + "%\"";
                mEventRateHeight = "";
            }
            else {
                mRemainingHeight = "";
                mEventRateHeight = " height=\"" + height + "%\"";
            }
        }
    }
}
