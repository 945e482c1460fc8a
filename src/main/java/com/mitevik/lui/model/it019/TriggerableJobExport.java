/*
 * Serves an HTTP-triggered export of handled mail jobs as an XML document, written straight to the
 * servlet response either as plain XML or as a single entry in a zip archive. The request is first
 * resolved into a type, an optional period and a list of job IDs; parameter problems produce a
 * lone error element instead of an export. Each job is rendered into a temporary file while the
 * gatekeeper is held, and copied to the response only if the job is still a handled, undeleted
 * job. For personal tracking, bounced addresses can go into a temporary database table that the
 * tracking query joins to flag bounced profiles. That table is dropped after each job. Tracking
 * rows are streamed in profile order and grouped into profile elements.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.db.tables.JobCatalogTable;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.db.tables.TablesCatalogTable;
import com.mitevik.lui.db.tables.URLTable;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.BounceProcessor;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.JobListOrderBy;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.MailJobSummary;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.TriggeredActionResult;
import com.mitevik.lui.model.ZRecipientID;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingSettings;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.MailJobVariant;
import com.mitevik.lui.model.v06.MailJobVariantCollection;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.report.model.DownloadRawReportResult;
import com.mitevik.lui.report.model.QuickReport;
import com.mitevik.lui.report.model.it012.ActionTrackingTag;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventType;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Triggered action exporting handled jobs with their delivery, bounce and tracking data as XML.<br>
 * Depending on the type request parameter, different parameters must be passed:
 * <ul>
 * <li>single, absplit: the ID of the job / AB split job to export in the jobid request parameter.</li>
 * <li>multiple: a comma separated list of job or AB split job IDs in the jobids request parameter.</li>
 * <li>period: the send period, either with the from and to request parameters in the format
 * yyyy-MM-dd-HH-mm (to is inclusive to the minute), or with the recentdays request parameter.
 * </li>
 * <li>folder: the folder path (with optional quotes around folder names) in the folder request parameter,
 * and the true / false value of the recursive request parameter, indicating whether subfolders are included.
 * Optionally the period can be also restricted as with the period type.
 * </li>
 * <li>chain: the ID of any of the jobs in the autorepeat chain that should be exported
 * in the jobid request parameter. The optional period filtering can be also applied
 * as with the period type.
 * </li>
 * </ul>
 * <br> By default, the plain XML is sent as the response. Optionally,
 * if the zip request parameter is non-null, then an export.zip file will be sent as output.
 */
public class TriggerableJobExport extends TriggerableAction {
    private static final long serialVersionUID = -3521319340971535964L;

    /**
     * Only the presence of this parameter matters: any value, even an empty one, switches the
     * output to a zip archive.
     */
    private static final String ZIP_DOWNLOAD = "zip";
    /**
     * These parameter names are also reused as attribute names on the export element, so the
     * output echoes the request it answers.
     */
    private static final String TYPE_PARAM = "type";
    private static final String JOB_ID_PARAM = "jobid";
    private static final String JOB_IDS_PARAM = "jobids";
    private static final String FOLDER_PARAM = "folder";
    private static final String RECURSIVE_PARAM = "recursive";
    private static final String FROM_PARAM = "from";
    private static final String TO_PARAM = "to";
    private static final String RECENT_DAYS_PARAM = "recentdays";

    /**
     * One flag per bounce reason, all set to true by the static block below; the array is passed
     * unchanged to writeBouncedAddressesToConsumer for every job.
     */
    private static final boolean[] BOUNCE_REASONS = new boolean[BounceInfo.BounceReason.values().length];

    static {
        Arrays.fill(BOUNCE_REASONS, true);
    }

    /**
     * Column name referenced when the bounce temp table is joined and selected in the tracking
     * query.
     */
    private static final String TEMP_TABLE_BOUNCE_ADDRESS_COLUMN = "ADDRESS";

    //Result set index of the profile ID column, which follows the event columns.
    private static final int PROFILE_ID_RESULT_SET_INDEX = EventsTableColumns.values().length + 1;

    /**
     * Comma-joined event and URL column names in enum order, so the n-th name is read back at
     * result-set index n, matching mResultSetIndex. With the eleven enum constants, the first
     * column appended after this list sits at index 12, which is PROFILE_ID_RESULT_SET_INDEX.
     */
    private static final String EVENT_COLUMNS_TO_SELECT;

    static {
        StringBuilder cols = new StringBuilder();
        for (EventsTableColumns column : EventsTableColumns.values()) {
            // A comma goes only between names, so the list has neither a leading nor a trailing
            // separator.
            if (!cols.isEmpty()) {
                cols.append(',');
            }
            cols.append(column.mColumnName);
        }
        EVENT_COLUMNS_TO_SELECT = cols.toString();
    }

    /**
     * Sharing settings of the action's own scope, loaded on first use by
     * getSocialMediaSharingSettings and then kept for the life of this action object.
     */
    private SocialMediaSharingSettings mSharingSettings;

    /**
     * The constant names are what the type parameter is resolved against and what is printed back
     * as the type attribute of the export element.
     */
    private enum ExportType {
        single,
        multiple,
        period,
        chain,
        absplit,
        folder         
    }

    /**
     * Each constant becomes the whole response as an error element with its code and message when
     * the request cannot be turned into a job list.
     */
    private enum Error {
        WRONG_TYPE(1, "Incorrect or missing export type"),
        MISSING_JOB_ID(2, "Missing job ID"),
        INVALID_RECENT_DAYS(3, "Invalid value for recent days"),
        INVALID_PERIOD(4, "Missing, invalid or incomplete period"),
        MISSING_FOLDER(5, "Missing, invalid or incomplete folder path");

        public final int mCode;
        public final String mMessage;

        Error(int code, String message) {
            mCode = code;
            mMessage = message;
        }
    }

    /**
     * The order of the constants fixes both the select list and each column's result-set position.
     * Adding a constant moves PROFILE_ID_RESULT_SET_INDEX and with it every profile and bounce
     * column index used by exportTrackingEvents.
     */
    private enum EventsTableColumns {
        RECIPIENT_ID("e." + EventsTable.Col.RECIPIENT_ID),
        PROFILE_ID("e." + EventsTable.Col.PROFILE_ID),
        EVENT_TYPE("e." + EventsTable.Col.EVENT_TYPE),
        EVENT_TIME("e." + EventsTable.Col.EVENT_TIME),
        FORWARD_LEVEL("e." + EventsTable.Col.FORWARD_LEVEL),
        BODY_TYPE("e." + EventsTable.Col.BODY_TYPE),
        URL_REF("e." + EventsTable.Col.URL_REF),
        CLIENT_ADDRESS("e." + EventsTable.Col.CLIENT_ADDRESS),
        DEVICE_TYPE("e." + EventsTable.Col.DEVICE_TYPE),
        URL("u." + URLTable.Col.URL),
        URL_ALIAS("u." + URLTable.Col.URL_ALIAS);

        public final String mColumnName;
        //1-based index in the result set
        public final int mResultSetIndex;

        /**
         * The index is derived from the ordinal, so it always matches the position in
         * EVENT_COLUMNS_TO_SELECT; for example URL_ALIAS, ordinal 10, is read at index 11.
         */
        EventsTableColumns(String columnName) {
            mColumnName = columnName;
            mResultSetIndex = ordinal() + 1;
        }
    }

    public TriggerableJobExport(@NotNull CacheScope owner) {
        super(owner);
    }

    /**
     * The owner scope appends its own description to the fixed prefix.
     */
    @NotNull
    @Override
    public String getLogMessage() {
        StringBuilder sb = new StringBuilder("Triggerable job export for ");
        mOwner.appendLogMessagePart(sb);
        return sb.toString();
    }

    /**
     * The export writes its output directly to the HttpServletResponse, which is why the overload
     * without a response simply throws.
     */
    @Override
    public boolean isResponseNeededToPerformAction() {
        return true;
    }

    @Override
    public TriggeredActionResult perform(HttpServletRequest request, String data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TriggeredActionResult perform(HttpServletRequest request, HttpServletResponse response, String data) {
        try {
            // The zip check is made again in the catch block, so both paths agree on whether text
            // may be appended to the raw stream.
            if (request.getParameter(ZIP_DOWNLOAD) != null) {
                response.setHeader("content-type", "application/x-zip-compressed");
                response.setHeader("content-encoding", "binary");
                response.setHeader("content-disposition", "attachment; filename=export.zip");

                // The archive holds a single export.xml entry. The UTF-8 writer wraps the zip
                // stream, so the text has to be flushed by writeDownloadableResult before
                // closeEntry, otherwise buffered characters would not reach the entry.
                ZipOutputStream  zipOS = new ZipOutputStream(response.getOutputStream());
                zipOS.putNextEntry(new ZipEntry("export.xml"));
                PrintWriter zipPW = new PrintWriter(new OutputStreamWriter(zipOS, StandardCharsets.UTF_8));
                writeDownloadableResult(zipPW, request);
                zipOS.closeEntry();
                // finish writes the archive's trailing directory without closing the servlet
                // output stream.
                zipOS.finish();
            }
            else {
                // The plain variant is still sent as an attachment, only without compression.
                response.setHeader("content-type", "text/xml");
                response.setHeader("content-disposition", "attachment; filename=export.xml");
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8));
                writeDownloadableResult(pw, request);
            }

            return TriggeredActionResult.OK;
        }
        catch (IOException | SQLException | InternalServerException e) {
            LUIMain.sLogger.log("Error during job export: " + Util.getStackTrace(e));
            if (request.getParameter(ZIP_DOWNLOAD) == null) {
                //Try to signal the problem in the output.
                try {
                    ServletOutputStream os = response.getOutputStream();
                    os.println();
                    os.println("#####################################################");
                    os.println("XML writing aborted after error");
                    os.println("#####################################################");
                }
                catch (IOException e2) {
                    //Nothing more can be done here.
                }
            }
            return TriggeredActionResult.FAILED;
        }
    }

    /**
     * Validates the type first, then derives the period and the job list; an ExportException at
     * either step yields an error document and nothing else. Only after that is the export element
     * opened, after which problems can no longer be reported as an error element and surface
     * through perform's catch instead.
     */
    private void writeDownloadableResult(@NotNull PrintWriter pw, @NotNull HttpServletRequest request) throws InternalServerException, SQLException {
        String exportTypeString = request.getParameter(TYPE_PARAM);
        ExportType exportType = Util.safeValueOf(ExportType.class, exportTypeString);
        if (exportType == null) {
            writeErrorResult(pw, Error.WRONG_TYPE);
            return;
        }

        String jobIDParam = request.getParameter(JOB_ID_PARAM);
        String jobIDsParam = request.getParameter(JOB_IDS_PARAM);
        String folderParam = request.getParameter(FOLDER_PARAM);
        String recursiveParam = request.getParameter(RECURSIVE_PARAM);
        // Boolean.parseBoolean gives false for a null parameter and for anything other than "true"
        // in any case, so a missing recursive flag means no subfolders.
        boolean recursive = Boolean.parseBoolean(recursiveParam);

        Pair<Long, Long> period;
        Vector<String> jobIDs;
        // getPeriod runs for every type, so a malformed from, to or recentdays parameter rejects
        // even single, multiple and absplit exports that ignore the period.
        try {
            period = getPeriod(request);
            jobIDs = getJobsInReport(exportType, jobIDParam, jobIDsParam, folderParam, recursive, period);
        }
        catch (ExportException e) {
            writeErrorResult(pw, e.mError);
            return;
        }

        pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        pw.print("<export");
        printAttribute(pw, TYPE_PARAM, exportType.toString());
        printAttribute(pw, "time", System.currentTimeMillis());
        // For period exports the from and to attributes carry the computed milliseconds, with the
        // end already moved one minute past the requested minute to make it exclusive.
        switch (exportType) {
            case single:
            case absplit:
                assert jobIDParam != null;
                printAttribute(pw, JOB_ID_PARAM, jobIDParam);
                break;
            case multiple:
                assert jobIDsParam != null;
                printAttribute(pw, JOB_IDS_PARAM, jobIDsParam);
                break;
            case period:
                assert period != null;
                printAttribute(pw, FROM_PARAM, period.mFirst);
                printAttribute(pw, TO_PARAM, period.mSecond);
                break;
            case folder:
                assert folderParam != null;
                printAttribute(pw, FOLDER_PARAM, folderParam);
                printAttribute(pw, RECURSIVE_PARAM, Util.encodeXMLString(String.valueOf(recursive)));
                if (period != null) {
                    printAttribute(pw, FROM_PARAM, period.mFirst);
                    printAttribute(pw, TO_PARAM, period.mSecond);
                }
                break;
            case chain:
                assert jobIDParam != null;
                printAttribute(pw, JOB_ID_PARAM, jobIDParam);
                if (period != null) {
                    printAttribute(pw, FROM_PARAM, period.mFirst);
                    printAttribute(pw, TO_PARAM, period.mSecond);
                }
                break;
        }
        pw.println('>');

        // Names of temp tables created by exportBounces for the job in progress; cleanupTempTables
        // drops them and empties the vector after every job.
        Vector<String> tempTables = new Vector<>();

        JobCache jobCache = LUIMain.getJobCache();

        Path tempFile;
        try {
            // One temp file serves all jobs: FileWriter without append truncates it for each job.
            // Writer and reader both use the platform default charset, so what is read back is
            // what was written.
            tempFile = Files.createTempFile("jobExport", null);
        }
        catch (IOException e) {
            LUIMain.sLogger.logAndNotify("Error during export: " + Util.getStackTrace(e));
            return;
        }

        //A try-finish block to delete in every case the temporary file.
        try {
            // IDs the cache no longer knows are skipped without any output for them.
            for (String jobID : jobIDs) {
                MailJob job = jobCache.getJob(jobID);
                if (job != null) {
                    // The summary is fetched before entering the gatekeeper and later handed to
                    // exportBounces for the bounce update.
                    MailJobSummary sum = LUIMain.getJobCache().getJobSummary(job.getmID(), DummyConnection.GET_INTERNAL_CONNECTION);

                    try {
                        // The matching exit is in the outer finally, so it also runs when a job is
                        // skipped with continue or an exception leaves the loop.
                        LUIMain.GATEKEEPER.enter();
                        try {
                            // A job skipped here gets no job element at all, because the opening
                            // tag has not been printed yet; continue still runs the cleanup and
                            // the gatekeeper exit.
                            if (job.getmState().mMatchingJobList != JobListType.HANDLED
                                || job.isDeleted() || job.isVisibleToDisabledScope()) {
                                //The job may have changed state or been deleted meanwhile, skip it.
                                continue;
                            }

                            // -1 means the job catalog has no row for the job, i.e. no profile
                            // table: bounces then stay out of a temp table and tracking reads the
                            // events alone.
                            int profileTableIndex = getProfileTableIndex(jobID);

                            LUIMain.sLogger.log("Starting to export job " + jobID + " to XML download file");

                            // The same variant reference drives the subject, the share URLs and
                            // the variant filter of the tracking query, so all sections describe
                            // one content variant.
                            int contentVariantRef = job.getMostRecentContentVariantRef();


                            // The opening tag goes out first so that, if the job vanished during
                            // rendering, the errorInfo element still lands inside a job element.
                            pw.println("\t<job>");
                            //Do not write to pw yet, possibly the job does not exist anymore
                            //and we have to write an error.
                            try (PrintWriter pwTemp = new PrintWriter(new FileWriter(tempFile.toFile()))) {
                                exportMainJobInfo(pwTemp, job, contentVariantRef);

                                exportSenderInfo(pwTemp, job);

                                exportXHeaders(pwTemp, job);

                                exportPublicViewURLInfo(pwTemp, job, contentVariantRef);

                                // Bounces must be rendered before tracking, because the returned
                                // temp table name is joined into the tracking query; the table is
                                // dropped only after tracking, in the finally below.
                                String bounceTempTableName = exportBounces(pwTemp, job, profileTableIndex != -1, tempTables, sum);
                                exportTracking(pwTemp, job, profileTableIndex, bounceTempTableName, contentVariantRef);
                            }

                            // The state is checked again because rendering can take long; if the
                            // job changed meanwhile, the buffered content is discarded and only a
                            // note is written.
                            if (job.getmState().mMatchingJobList != JobListType.HANDLED
                                || job.isDeleted() || job.isVisibleToDisabledScope()) {
                                //The job may have changed state or been deleted meanwhile, report it as skipped.
                                pw.println("\t\t<errorInfo>Error while exporting job " + jobID + ", job is no longer available. Skipped gracefully.</errorInfo>");
                            }
                            else {
                                //Write the results of the generation processing now
                                try (BufferedReader br = new BufferedReader(new FileReader(tempFile.toFile()))) {
                                    String line;
                                    while ((line = br.readLine()) != null) {
                                        pw.println(line);
                                    }
                                }
                            }
                            pw.println("\t</job>");

                            LUIMain.sLogger.log("Export of job " + jobID + " finished");
                        }
                        finally {
                            // Runs after each job, including skipped and failing ones, so temp
                            // tables never outlive the job they were created for.
                            cleanupTempTables(tempTables);
                        }
                    }
                    catch (SQLException | IOException e) {
                        // A database or file error ends the whole export and is passed on, so the
                        // action reports failure. The outer finally still deletes the temp file.
                        LUIMain.sLogger.logAndNotify(job, "Error during export: " + Util.getStackTrace(e));
                        throw new InternalServerException(e);
                    }
                    finally {
                        // Always paired with the enter call above, whatever path the job took.
                        LUIMain.GATEKEEPER.exit();
                    }
                }
            }
        }
        finally {
            // Executed even when an InternalServerException ends the loop, so the temp file is
            // removed and the export element is closed and flushed before perform's error handling
            // runs.
            try {
                Files.delete(tempFile);
            }
            catch (IOException e) {
                //Swallow it.
                LUIMain.sLogger.logAndNotify("Error during export: " + Util.getStackTrace(e));
            }

            pw.println("</export>");
            pw.flush();
        }
    }

    /**
     * Writes a shareURLs element only when the job returns an iterator of publish references. The
     * generic public-view reference is named "Generic"; any other reference takes its display name
     * from the job owner's sharing settings, and references without settings are left out.
     */
    private void exportPublicViewURLInfo(@NotNull PrintWriter pw, @NotNull MailJob job, int contentVariantRef) throws InternalServerException {
        Iterator<Integer> publishRefsIterator = job.getPublishMediaRefsForPublicViewInBrowser();
        if (publishRefsIterator != null) {
            SocialMediaSharingSettings sharingSettings;
            try {
                // These settings belong to the job's owner, whereas the events use the action
                // scope's settings from getSocialMediaSharingSettings.
                sharingSettings = LUIMain.getSocialMediaSettingsCache().getEntry(job.getmOwner());
            }
            catch (ZXObjectStoreException e) {
                throw new InternalServerException(e);
            }
            pw.println("\t\t<shareURLs>");
            while (publishRefsIterator.hasNext()) {
                int publishMediaRef = publishRefsIterator.next();
                MailJobUtil.ZSocialMediaPublishInfo publishInfo = job.getPublicViewInBrowserUrlInfo(publishMediaRef, contentVariantRef);
                String mediaName = null;
                if (publishMediaRef == SocialMediaApplicationType.PUBLIC_VIEW.mRef) {
                    mediaName = "Generic";
                }
                else {
                    SocialMediaSharingApplicationSettings settings = sharingSettings.getSettingsByPublishMediaRef(publishMediaRef);
                    if (settings != null) {
                        mediaName = settings.getDisplayName();
                    }
                }

                if (mediaName != null) {
                    pw.print("\t\t\t<url");
                    printAttribute(pw, "media", mediaName);
                    pw.print('>');
                    // The short URL of the publish info is the element text, XML-encoded.
                    pw.print(Util.encodeXMLString(publishInfo.mShortUrl));
                    pw.println("</url>");
                }
            }
            pw.println("\t\t</shareURLs>");
        }
    }

    /**
     * Emits the job's identifying fields in a fixed order. The subject comes from the content
     * variant with user drop-ins replaced, falling back to the job's content subject when that
     * yields null. Any state other than HANDLED_OK is reported as failed.
     */
    private void exportMainJobInfo(@NotNull PrintWriter pw, @NotNull MailJob job, int contentVariantRef) throws InternalServerException {
        printTag(pw, "id", job.getmFullID(), "\t\t");
        printTag(pw, "title", job.getmTitle(), "\t\t");

        MailJobVariantCollection variantCollection = job.getContentVariants();
        String subject = variantCollection.getSubjectWithUserDropInsReplaced(contentVariantRef);

        printTag(pw, "subject", subject == null ? job.getContentSubject() : subject, "\t\t");
        printTag(pw, "owner", job.getmOwner().getUserInfoTextForLogging(), "\t\t");
        printTag(pw, "type", job.isContentHTML() ? "html" : "plain", "\t\t");
        printTag(pw, "state", job.getmState() == StateType.HANDLED_OK ? "successful" : "failed", "\t\t");

        // For a successful job with more than one content variant, time and recipient count come
        // from the variant; otherwise they come from the job, and a missing send date gives an
        // empty deliverytime element.
        if (job.getmState() == StateType.HANDLED_OK && variantCollection.size() > 1) {
            MailJobVariant variant = variantCollection.getVariant(contentVariantRef);
            long deliveryTime = variant.getEarliestDeliveryTime();
            printTag(pw, "contentvariant", variant.getTitle(job.getmOwner(), LUIMain.getDefaultBundle()), "\t\t");
            printTag(pw, "deliverytime", deliveryTime, "\t\t");
            printTag(pw, "recipients", variant.getSentRecipientsCount(), "\t\t");
        }
        else {
            if (job.getmSendDate() != null) {
                printTag(pw, "deliverytime", job.getmSendDate().getTime(), "\t\t");
            }
            else {
                pw.println("\t\t<deliverytime/>");
            }

            printTag(pw, "recipients", job.getmSentRecipientsCount(), "\t\t");
        }

        // The folder tree is asked for the node path twice, with the flag false and true: the true
        // result becomes the path attribute, the false result the element text.
        String folderName = null;
        String fullPath = null;
        if (job.getmFolderSeqNo() != null) {
            JobFolderTree folderTree = (JobFolderTree) ScopeSharedTreeType.JOBS.get(job.getmOwner());
            try {
                folderName = folderTree.getPathToNode(job.getmFolderSeqNo(), false, null);
                fullPath = folderTree.getPathToNode(job.getmFolderSeqNo(), true, null);
            }
            catch (TreeViewTree.NodeNotFoundException e) {
                //Swallow this exception, the job is exported as being in the root folder.
            }
        }

        // A job without a folder, or whose folder node is not found, is shown in the root as path
        // "/".
        if (folderName == null) {
            pw.println("\t\t<folder path=\"/\"/>");
        }
        else {
            assert fullPath != null;
            pw.print("\t\t<folder");
            printAttribute(pw, "path", fullPath);
            pw.print('>');
            pw.print(Util.encodeXMLString(folderName));
            pw.println("</folder>");
        }

        printTag(pw, "absplit", job.isABSplitVariantJob(), "\t\t");
        // autorepeat is true for any repeat type other than NORMAL.
        printTag(pw, "autorepeat", job.getmScheduleInfo().getmRepeatType() != DeliveryRepeatType.NORMAL, "\t\t");
    }

    /**
     * The sender address is always written; name and reply-to appear only when they are non-null
     * and non-empty.
     */
    private void exportSenderInfo(@NotNull PrintWriter pw, @NotNull MailJob job) {
        pw.println("\t\t<sender>");
        printTag(pw, "address", job.getSenderAddress(), "\t\t\t");

        String senderName = job.getSenderName();
        if (senderName != null && !senderName.isEmpty()) {
            printTag(pw, "name", senderName, "\t\t\t");
        }

        String replyTo = job.getSenderReplyToAddress();
        if (replyTo != null && !replyTo.isEmpty()) {
            printTag(pw, "replyto", replyTo, "\t\t\t");
        }

        pw.println("\t\t</sender>");
    }

    /**
     * No xheaders element is written when the job has none; each header's name is an attribute and
     * its body the element text, both XML-encoded.
     */
    private void exportXHeaders(@NotNull PrintWriter pw, @NotNull MailJob job) {
        PetrifiableVector<XHeaderField> xheaders = job.getSenderXHeaders();
        if (xheaders != null && !xheaders.isEmpty()) {
            pw.println("\t\t<xheaders>");

            for (Iterator<XHeaderField> xhiterator = xheaders.iterator(); xhiterator.hasNext();) {
                XHeaderField xheader = xhiterator.next();
                pw.print("\t\t\t<header");
                printAttribute(pw, "name", xheader.getmName());
                pw.print('>');
                pw.print(Util.encodeXMLString(xheader.getmBody()));
                pw.println("</header>");
            }

            pw.println("\t\t</xheaders>");
        }
    }

    //Returns the temp table name
    @Nullable
    private String exportBounces(@NotNull PrintWriter pw, @NotNull MailJob job, boolean hasProfileTable, @NotNull Vector<String> tempTables, @NotNull MailJobSummary jobSum) throws InternalServerException, SQLException {
        String tempTableName = null;

        pw.print("\t\t<bounces");
        printAttribute(pw, "handled", job.isBounceInfoAvailable());
        if (job.isBounceInfoAvailable()) {
            try {
                // A failed update is only logged, so the counts below may be older than the latest
                // bounce data.
                job.updateBounceInfo(job.getmOwner(), jobSum);
            }
            catch (ListservConnection.ListservIOException | ListservConnection.NoListservDefinedException | BounceProcessor.UnableToParseBounceDataException e) {
                //Update failed, so we just display the previous data instead of current.
                LUIMain.sLogger.logAndNotify(job, "Error updating bounce info: " + Util.getStackTrace(e));
            }

            BounceInfo bounceInfo = job.getmBounceStatistics();
            if (bounceInfo != null) {
                // count is forced so that a handled job with no bounces still shows count="0".
                printAttribute(pw, "count", bounceInfo.getTotalCount(), true);
                printAttribute(pw, "time", bounceInfo.getmDate().getTime());
            }

            // Child elements are listed only when the total is positive and the job is not
            // re-imported; otherwise the tag is closed as an empty element.
            if (bounceInfo != null && bounceInfo.getTotalCount() > 0 && !job.ismReImportedJob()) {
                pw.println('>');
                pw.flush();

                //For personal tracking with a profile table, note the bounced recipients in a temp table
                if (job.getTrackingType() == TrackingType.PERSONAL && hasProfileTable) {
                    // Leaving the name null means no connection, statement or table is set up, and
                    // the consumer only writes XML.
                    tempTableName = LUIMain.getTempTableName();
                }

                //Bounced addresses are written to the output and, if a temp table is used, inserted into it as well.
                try (Connection conn = tempTableName != null ? LUIMain.getMainDBConnection() : null;
                     PreparedStatement stmt = tempTableName != null ? conn.prepareStatement("insert into " + tempTableName + " values (?)") : null
                ) {
                    if (tempTableName != null) {
                        // The table has a single non-null string column with a non-unique index
                        // named after the table plus "_0".
                        ZColumnDefinition[] cols = {
                                new ZColumnDefinition("address", JDBCPluginDataType.STRING, -1, 0, NullableType.NO, "")
                        };
                        ZIndexDefinition[] indexes = {
                                new ZIndexDefinition(tempTableName + "_0", new ZColumnDefinition[]{cols[0]}, false)
                        };
                        ZTableWithIndexes newTable = new ZTableWithIndexes(tempTableName, cols, "", indexes);
                        LUIMain.getMainDBPlugin().createTable(newTable, conn, LUIMain.sLogger, true);
                        // Registered once created, so the caller drops it even if filling it fails.
                        tempTables.add(tempTableName);
                    }

                    BounceProcessor processor = BounceProcessor.getProcessor(job.getmOwner());
                    // The consumer writes each bounce as an XML element and, when the statement is
                    // present, inserts the address into the temp table.
                    BounceDataConsumerForExport consumer = new BounceDataConsumerForExport(pw, stmt);
                    processor.writeBouncedAddressesToConsumer(consumer, job, BOUNCE_REASONS);

                    // Runs the last partial batch and commits; the try block then closes the
                    // statement again, which JDBC treats as a no-op.
                    consumer.completeLastBatchAndCloseStmt();
                }
                catch (BounceProcessor.NoBouncesFoundException | ListservConnection.NoListservDefinedException | ListservConnection.ListservIOException e) {
                    LUIMain.sLogger.logAndNotify(job, "Error loading bounce info: " + Util.getStackTrace(e));
                }
                pw.println("\t\t</bounces>");
            }
            else {
                pw.println("/>");
            }
        }
        else {
            pw.println("/>");
        }

        // The caller drops the table after exportTracking has joined it.
        return tempTableName;
    }

    /**
     * Writes the tracking element with its enabled flag. With tracking on, the type and an
     * activities element follow, and events are listed only for HANDLED_OK jobs, so failed jobs
     * show an empty activities element.
     */
    private void exportTracking(@NotNull PrintWriter pw, @NotNull MailJob job, int profileTableIndex, @Nullable String bounceTempTableName, int contentVariantRef) throws SQLException, InternalServerException {
        TrackingType type = job.getTrackingType();
        pw.print("\t\t<tracking");
        printAttribute(pw, "enabled", job.isTrackingOn());
        if (job.isTrackingOn()) {
            pw.println('>');
            printTag(pw, "type", type.toString(), "\t\t\t");
            pw.println("\t\t\t<activities>");
            if (job.getmState() == StateType.HANDLED_OK) {
                // The permission flag is the one recorded at send time, not the job's current
                // setting.
                exportTrackingEvents(
                    pw, job, bounceTempTableName, profileTableIndex, type, job.getmTrackingInfo().ismPermissionBasedAtSendtime(), contentVariantRef
                );
            }
            pw.println("\t\t\t</activities>");
            pw.println("\t\t</tracking>");
        }
        else {
            pw.println("/>");
        }
    }

    /**
     * Writes tracking event info grouped by profile.<BR>
     * For permission based reports with personal tracking, first the events of profile IDs starting
     * with '*' are written as unique tracking, then the personal tracking events.<BR>
     * Without a profile table, only the events table is read; otherwise the events are joined with the
     * profile table, the delivery stats and, if given, the bounce temp table.
     */
    private void exportTrackingEvents(
        @NotNull PrintWriter pw, @NotNull MailJob job, @Nullable String bounceTempTableName,
        int profileTableIndex, TrackingType trackingType, boolean permBased, int contentVariantRef
    )
        throws SQLException, InternalServerException {
        // The first call passes -1 and no temp table, so it takes the events-only branch
        // restricted to profile IDs starting with '*'. The second passes permBased false, so it
        // reads the remaining personal events, joined with the profile table when there is one.
        if (trackingType == TrackingType.PERSONAL && permBased) {
            //First the events of profile IDs starting with '*'
            exportTrackingEvents(pw, job, null, -1, TrackingType.UNIQUE, true, contentVariantRef);
            //And then the personal tracking events.
            exportTrackingEvents(pw, job, bounceTempTableName, profileTableIndex, TrackingType.PERSONAL, false, contentVariantRef);
            return;
        }

        try (Connection conn = LUIMain.getMainDBConnection()) {
            //##############################################################################
            //Build event column name list
            //##############################################################################
            StringBuilder cols = new StringBuilder(EVENT_COLUMNS_TO_SELECT);

            //##############################################################################
            //Auxiliary parameters for export
            //##############################################################################
            int firstPersonalColumnResultSetIndex = PROFILE_ID_RESULT_SET_INDEX;
            int profileIDexportIndex = -1;
            int bouncedExportIndex = -1;
            ZProfileInfo profileInfo = null;
            String whereClause = null;

            // The tracker job reference, not the job ID, is what keys the events table; the
            // delivery stats below are keyed by the job ID string.
            int jobRef = job.getmTrackerJobRef();
            //##############################################################################
            //Compile a set of valid URL IDs
            //##############################################################################
            HashSet<Integer> validURLRefs = new HashSet<>();
            // When no URL references come back the set stays empty, and every click event of the
            // job is then skipped in exportEvent.
            int[] refs = QuickReport.getURLRefs(jobRef, contentVariantRef, conn, false);
            if (refs != null) {
                for (int ref : refs) {
                    validURLRefs.add(ref);
                }
            }

            //##############################################################################
            //Set up join and where clause and auxiliary export params depending on tracking type
            //##############################################################################
            TableJoinTree join;
            String orderBy;
            // Events-only query: events joined to URLs by reference, filtered by tracker job and
            // content variant through two placeholders.
            if (profileTableIndex == -1) {
                //No profile table, read the events only.
                join = new TableJoinTree(EventsTable.name() + " e", URLTable.name() + " u", "e." + EventsTable.Col.URL_REF, "u." + URLTable.Col.REF, true);

                whereClause = "e." + EventsTable.Col.JOB_REF + "=? and e." + EventsTable.Col.CONTENT_VARIANT_REF + "=?";
                // permBased keeps only profile IDs starting with '*'; personal tracking without
                // that flag excludes them; other tracking types get no profile ID filter.
                if (permBased) {
                    whereClause += " and e." + EventsTable.Col.PROFILE_ID + " like '*%'";
                }
                else if (trackingType == TrackingType.PERSONAL) {
                    whereClause += " and e." + EventsTable.Col.PROFILE_ID + " not like '*%'";
                }
                // Rows must arrive grouped by profile, because the loop below starts a new profile
                // element whenever the ID differs from the previous row.
                orderBy = "e." + EventsTable.Col.PROFILE_ID;
            }
            else {
                profileInfo = getProfileInfo(profileTableIndex, conn);

                if (trackingType == TrackingType.PERSONAL) {
                    //Determine the index of the e-mail address field, to note it in profile data
                    String emailField = ((Recipients) job.getmRecipients()).getmHeaders().getmEMailHeader();
                    for (int i = 0; i < profileInfo.mUserNames.size(); ++i) {
                        if (profileInfo.mUserNames.get(i).equals(emailField)) {
                            profileIDexportIndex = firstPersonalColumnResultSetIndex + i + 1; //export indices are 1-based
                            break;
                        }
                    }
                    //Determine the index of the bounced data column, if needed
                    if (job.isBounceInfoAvailable()) {
                        if (bounceTempTableName != null) {
                            bouncedExportIndex = firstPersonalColumnResultSetIndex + profileInfo.mDBNames.size() + 1; //export indices are 1-based
                        }
                        else {
                            //Bounce data is not available in a format that would allow cross-check with the profile ID.
                            bouncedExportIndex = -2;
                        }
                    }
                }

                // Profiles are joined to delivery stats of this job and variant, then to the
                // events of the tracker job and variant. The binding below follows this order: job
                // ID and variant first, then tracker reference and variant.
                TableJoinTree inner = new TableJoinTree(
                    profileInfo.mTableName + " p", JobDeliveryStatsTable.name() + " d",
                    "p.LUI_PR_ID",
                    "d." + JobDeliveryStatsTable.Col.LUI_PR_ID,
                    "d." + JobDeliveryStatsTable.Col.JOB_ID + "=? and d." + JobDeliveryStatsTable.Col.CONTENT_VARIANT_REF + "=?", false
                );
                TableJoinTree middle = new TableJoinTree(
                    inner,
                    EventsTable.name() + " e",
                    new String[]{"d." + JobDeliveryStatsTable.Col.LUI_PR_ID, "d." + JobDeliveryStatsTable.Col.CONTENT_VARIANT_REF},
                    new String[]{"e." + EventsTable.Col.PROFILE_ID, "e." + EventsTable.Col.CONTENT_VARIANT_REF},
                    "e." + EventsTable.Col.JOB_REF + "=? and e." + EventsTable.Col.CONTENT_VARIANT_REF + "=?", true
                );
                join = new TableJoinTree(middle, URLTable.name() + " u", "e." + EventsTable.Col.URL_REF, "u." + URLTable.Col.REF, true);

                //Several joined tables may have the same column names, so the profile columns are qualified.
                cols.append(',').append(profileInfo.mDBNamesForSelect);

                if (bounceTempTableName != null) {
                    // The temp table holds upper-cased addresses, so the delivery stats address is
                    // compared against upper-case values.
                    join = new TableJoinTree(join, bounceTempTableName + " b", "d." + JobDeliveryStatsTable.Col.UEMAIL, "b." + TEMP_TABLE_BOUNCE_ADDRESS_COLUMN, true);
                    //Qualify the temp table column name as well.
                    cols.append(',').append("b." + TEMP_TABLE_BOUNCE_ADDRESS_COLUMN);
                }
                orderBy = "p.LUI_PR_ID";
            }

            SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();
            plugin.prepareConnectionForStreamingAccess(conn);

            // distinct drops identical rows that the joins could repeat; the order by keeps each
            // profile's rows together.
            try (PreparedStatement stmt = conn.prepareStatement(plugin.getJoin("distinct " + cols, join, whereClause) + " order by " + orderBy)) {
                int sqlIndex = 1;
                // The profile join has four placeholders, the events-only query two; the last two
                // are the same in both.
                if (profileTableIndex > -1) {
                    stmt.setString(sqlIndex++, job.getmID());
                    stmt.setInt(sqlIndex++, contentVariantRef);
                }
                stmt.setInt(sqlIndex++, jobRef);
                stmt.setInt(sqlIndex, contentVariantRef);

                boolean firstProfile = true;
                int nEventsWrittenForProfile = 0;
                //Needed to compare when new profile starts.
                String lastProfileID = null;
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        String currentProfileId;
                        // Unique and blind tracking, and any query without a profile table, take
                        // the event's own profile ID; the other cases use the profile table ID at
                        // index 12.
                        if (trackingType == TrackingType.UNIQUE || trackingType == TrackingType.BLIND || profileTableIndex == -1) {
                            currentProfileId = rs.getString(EventsTableColumns.PROFILE_ID.mResultSetIndex);
                        }
                        else {
                            currentProfileId = rs.getString(PROFILE_ID_RESULT_SET_INDEX);
                        }

                        // A change of profile ID closes the previous profile and opens a new one.
                        // For rows P1/open, P1/click, P2/no event, P1 gets an events element with
                        // two children and P2 gets an empty events element.
                        if (!Util.areObjectsEqual(lastProfileID, currentProfileId)) {
                            //Export starts for a new profile. 
                            if (!firstProfile) {
                                if (nEventsWrittenForProfile != 0) {
                                    pw.println("\t\t\t\t\t</events>");
                                }
                                else {
                                    pw.println("\t\t\t\t\t<events/>");
                                }
                                pw.println("\t\t\t\t</profile>");
                            }
                            nEventsWrittenForProfile = 0;

                            pw.print("\t\t\t\t<profile");
                            printAttribute(pw, "id", currentProfileId);

                            if (profileIDexportIndex > -1) {
                                //Also export the e-mail address of the profile.
                                printAttribute(pw, "address", rs.getString(profileIDexportIndex).toLowerCase());
                            }

                            // A null bounce column means no bounce address matched this profile,
                            // so bounced is false.
                            if (bouncedExportIndex > -1) {
                                //A joined bounce address means that this profile bounced.
                                rs.getString(bouncedExportIndex);
                                printAttribute(pw, "bounced", !rs.wasNull());
                            }
                            else if (bouncedExportIndex == -2) {
                                printAttribute(pw, "bounced", false);
                            }
                            pw.println('>');

                            // Walks the user-facing field names in step with the selected profile
                            // columns, starting at index 13, and leaves out the e-mail column
                            // already shown as the address attribute.
                            if (profileInfo != null) {
                                //Note profile field values, excluding e-mail address
                                int profileIndex = firstPersonalColumnResultSetIndex + 1;
                                //Only show the fields tag for this profile if non-empty. 
                                boolean wroteFieldsTag = false;
                                for (String fieldName : profileInfo.mUserNames) {
                                    if (profileIndex != profileIDexportIndex) {
                                        if (!wroteFieldsTag) {
                                            pw.println("\t\t\t\t\t<fields>");
                                            wroteFieldsTag = true;
                                        }

                                        pw.print("\t\t\t\t\t\t<field");
                                        printAttribute(pw, "name", fieldName);
                                        pw.print('>');
                                        pw.print(Util.encodeXMLString(rs.getString(profileIndex)));
                                        pw.println("</field>");
                                    }
                                    profileIndex++;
                                }
                                if (wroteFieldsTag) {
                                    pw.println("\t\t\t\t\t</fields>");
                                }
                            }

                            lastProfileID = currentProfileId;
                            firstProfile = false;
                        } //end of event list starting for a new profile

                        // A profile joined without any event yields a null event type here;
                        // nothing is written for it, and the profile ends with an empty events
                        // element.
                        byte event = rs.getByte(EventsTableColumns.EVENT_TYPE.mResultSetIndex);
                        if (!rs.wasNull()) {
                            if (nEventsWrittenForProfile == 0) {
                                pw.println("\t\t\t\t\t<events>");
                            }
                            nEventsWrittenForProfile++;

                            // withLevel is always true from this call, so every event type except
                            // unsubscribe gets a level attribute.
                            exportEvent(pw, rs, event, true, trackingType, validURLRefs);
                        }
                    }
                }

                //Finish the last profile (if there were any)
                if (!firstProfile) {
                    if (nEventsWrittenForProfile != 0) {
                        pw.println("\t\t\t\t\t</events>");
                    }
                    else {
                        pw.println("\t\t\t\t\t<events/>");
                    }
                    pw.println("\t\t\t\t</profile>");
                }
            }
        }
    }

    /**
     * Maps one event row to a self-closed element named after the event type. Clicks on references
     * outside the job's URL set are dropped. The other attributes depend on the type and on the
     * tracking type.
     */
    private void exportEvent(@NotNull PrintWriter pw, @NotNull ResultSet rs, byte eventCode, boolean withLevel, @NotNull TrackingType trackingType, @NotNull HashSet<Integer> validURLRefs) throws SQLException, InternalServerException {
        EventType event = EventType.fromCode(eventCode);
        assert event != null;

        switch (event) {
            case OPEN_UP:
                pw.print("\t\t\t\t\t\t<openup");
                break;
            case CLICK:
                if (!validURLRefs.contains(rs.getInt(EventsTableColumns.URL_REF.mResultSetIndex))) {
                    //Skip clicks on URLs that are not among the URLs of the job.
                    return;
                }
                pw.print("\t\t\t\t\t\t<click");
                break;
            case ACTION:
                pw.print("\t\t\t\t\t\t<action");
                break;
            case EMAIL_FORWARD:
                pw.print("\t\t\t\t\t\t<forward");
                break;
            case SOCIAL_SHARE:
                pw.print("\t\t\t\t\t\t<shareclick");
                break;
            case SOCIAL_SUBSCRIBE:
                pw.print("\t\t\t\t\t\t<subscribe");
                break;
            case UNSUBSCRIBE:
                pw.print("\t\t\t\t\t\t<unsubscribe");
                break;
            default:
                // Event types outside these seven end the export with an Error.
                throw new java.lang.Error();
        }

        printAttribute(pw, "time", rs.getLong(EventsTableColumns.EVENT_TIME.mResultSetIndex));
        // mobile is true only when the device byte equals the MOBILE code; any other value,
        // including a null read as 0, gives false.
        printAttribute(pw, "mobile", rs.getByte(EventsTableColumns.DEVICE_TYPE.mResultSetIndex) == EventDeviceType.MOBILE.mByteCode);

        if (withLevel && event != EventType.UNSUBSCRIBE) {
            // Forced so that level="0" is written for direct recipients as well.
            printAttribute(pw, "level", rs.getInt(EventsTableColumns.FORWARD_LEVEL.mResultSetIndex), true);
        }

        // For these three types the URL reference column holds a sharing application reference;
        // when the action scope has no settings for it, the number itself is written, e.g.
        // media="7".
        if (event == EventType.OPEN_UP || event == EventType.SOCIAL_SHARE || event == EventType.SOCIAL_SUBSCRIBE) {
            int ref = rs.getInt(EventsTableColumns.URL_REF.mResultSetIndex);
            SocialMediaSharingApplicationSettings settings =
                    getSocialMediaSharingSettings().getSettingsBySharingApplicationRef(ref);
            printAttribute(pw, "media", settings != null ? settings.getDisplayName() : String.valueOf(ref));
        }
        else if (event == EventType.CLICK) {
            printAttribute(pw, "url", rs.getString(EventsTableColumns.URL.mResultSetIndex));
            // The alias comes from the URL table; a null or empty alias writes no attribute.
            String alias = rs.getString(EventsTableColumns.URL_ALIAS.mResultSetIndex);
            if (!rs.wasNull() && !alias.isEmpty()) {
                //Only non-empty aliases are exported.
                printAttribute(pw, "alias", alias);
            }
        }
        else if (event == EventType.ACTION) {
            // For actions the URL reference column holds the tracking tag ID, written as text.
            printAttribute(pw, "tag", ActionTrackingTag.getIDAsText(rs.getInt(EventsTableColumns.URL_REF.mResultSetIndex)));
        }

        if (event == EventType.CLICK || event == EventType.SOCIAL_SHARE || event == EventType.SOCIAL_SUBSCRIBE || event == EventType.UNSUBSCRIBE) {
            // The body type byte is used directly as an index into BODY_TYPES.
            printAttribute(pw, "part", DownloadRawReportResult.BODY_TYPES[rs.getByte(EventsTableColumns.BODY_TYPE.mResultSetIndex)]);
        }

        //Anonymous tracking: export the part of the recipient ID before the profile ID separator.
        //Personal tracking: export the client address.
        if (trackingType == TrackingType.ANONYMOUS) {
            // A recipient ID without the separator writes no recipientid attribute; unique and
            // blind tracking write neither recipientid nor ip.
            String profileID = rs.getString(EventsTableColumns.RECIPIENT_ID.mResultSetIndex);
            int separatorIndex = profileID.indexOf(ZRecipientID.PROFILE_ID_SEPARATOR);
            if (separatorIndex > -1) {
                printAttribute(pw, "recipientid", profileID.substring(0, separatorIndex));
            }
        }
        else if (trackingType == TrackingType.PERSONAL) {
            printAttribute(pw, "ip", rs.getString(EventsTableColumns.CLIENT_ADDRESS.mResultSetIndex));
        }

        pw.println("/>");
    }

    /**
     * Turns the export type into job IDs and reports a missing parameter for that type as an
     * ExportException. The period is used only by the period, folder and chain types. IDs that are
     * unknown or belong to another scope add nothing, which gives an export with no job elements
     * rather than an error.
     */
    @NotNull
    private Vector<String> getJobsInReport(
        @NotNull ExportType exportType, @Nullable String jobIDParam, @Nullable String jobIDsParam, @Nullable String folderParam,
        boolean recursive, @Nullable Pair<Long, Long> period
    ) throws ExportException, InternalServerException, SQLException {
        Vector<String> jobIDs = new Vector<>();

        switch (exportType) {
            case single:
                if (jobIDParam != null) {
                    collectSingleJob(jobIDParam, jobIDs, LUIMain.getJobCache());
                }
                else {
                    throw new ExportException(Error.MISSING_JOB_ID);
                }
                break;
            case absplit:
                if (jobIDParam != null) {
                    collectABSplitJobVariants(jobIDParam, jobIDs, LUIMain.getJobCache());
                }
                else {
                    throw new ExportException(Error.MISSING_JOB_ID);
                }
                break;
            case multiple:
                if (jobIDsParam != null) {
                    collectMultipleJobs(jobIDsParam, jobIDs);
                }
                else {
                    throw new ExportException(Error.MISSING_JOB_ID);
                }
                break;
            case period:
                if (period != null) {
                    collectJobsByFolderAndPeriod(null, false, period, jobIDs);
                }
                else {
                    throw new ExportException(Error.INVALID_PERIOD);
                }
                break;
            case folder:
                if (folderParam != null) {
                    collectJobsByFolderAndPeriod(folderParam, recursive, period, jobIDs);
                }
                else {
                    throw new ExportException(Error.MISSING_FOLDER);
                }
                break;
            case chain:
                if (jobIDParam != null) {
                    collectAutoRepeatChain(jobIDParam, period, jobIDs);
                }
                else {
                    throw new ExportException(Error.MISSING_JOB_ID);
                }
                break;
        }

        return jobIDs;
    }

    /**
     * @return true if the ID is a job of this scope and was added.
     */
    private boolean collectSingleJob(@NotNull String jobID, @NotNull Vector<String> jobIDs, @NotNull JobCache jobCache) throws InternalServerException {
        // A job of another scope is treated like an unknown ID, so a caller can try the ID as an
        // AB split job next.
        MailJob job = jobCache.getJob(jobID);
        if (job != null && mOwner.isSameScope(job.getmOwner())) {
            jobIDs.add(jobID);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Tokens are split on commas without removing duplicates, so an ID listed twice is exported
     * twice. A token that is not a job of this scope is tried as an AB split job, whose variants
     * are then added.
     */
    private void collectMultipleJobs(@NotNull String jobIDsParam, @NotNull Vector<String> jobIDs) throws InternalServerException {
        //Each ID may be a normal job or an AB split job.
        JobCache jobCache = LUIMain.getJobCache();
        Vector<String> tokens = Util.splitSimple(jobIDsParam, ',');
        for (String token : tokens) {
            if (!collectSingleJob(token, jobIDs, jobCache)) {
                collectABSplitJobVariants(token, jobIDs, jobCache);
            }
        }
    }

    /**
     * The scope is checked on the first variant only, and then every variant job ID is added in
     * the iterator's order.
     */
    private void collectABSplitJobVariants(@NotNull String jobID, @NotNull Vector<String> jobIDs, @NotNull JobCache jobCache) throws InternalServerException {
        ABSplitJob abSplitJob = jobCache.getABSplitJob(jobID);
        if (abSplitJob != null && mOwner.isSameScope(abSplitJob.getFirstVariantJob().getmOwner())) {
            Iterator<MailJob> variantJobs = abSplitJob.getVariantJobs();
            while (variantJobs.hasNext()) {
                MailJob job = variantJobs.next();
                jobIDs.add(job.getmID());
            }
        }
    }

    /**
     * Resolves the folder path to folder sequence numbers, then filters the scope's handled jobs
     * by them and by the period. The path must start with '/': "/News/Weekly/" splits into "",
     * "News", "Weekly", "", and dropping the empty first and last tokens leaves News and Weekly.
     * The path "/" leaves no names and selects the root folder.
     */
    private void collectJobsByFolderAndPeriod(@Nullable String folderPath, boolean recursive, @Nullable Pair<Long, Long> period, @NotNull Vector<String> jobIDs) throws InternalServerException, ExportException {
        Vector<String> folderNames;
        Vector<String> folderSeqNos = null;
        if (folderPath != null) {
            try {
                folderNames = Util.splitQuotedSmart(folderPath, '"', '/');
                //Leading slash:
                if (!folderNames.firstElement().isEmpty()) {
                    throw new ExportException(Error.MISSING_FOLDER);
                }
                folderNames.remove(0);
                //Trailing slash is ignored, if specified.
                if (folderNames.lastElement().isEmpty()) {
                    folderNames.remove(folderNames.size() - 1);
                }

                JobFolderTree folderTree = (JobFolderTree) ScopeSharedTreeType.JOBS.get(mOwner);
                String folderSeqNo = folderTree.getmRootSeqNo();

                // Each name must match a child folder's name exactly with equals; the first
                // matching child is taken and any miss rejects the path.
                for (String folderName : folderNames) {
                    Iterator<String> it = folderTree.getChildSeqNos(folderSeqNo);
                    boolean ok = false;
                    while (it.hasNext()) {
                        String candidateSeqNo = it.next();
                        JobFolderNodeContent content = (JobFolderNodeContent) folderTree.getNodeContent(candidateSeqNo);
                        if (content.getmFolderName().equals(folderName)) {
                            ok = true;
                            folderSeqNo = candidateSeqNo;
                            break;
                        }
                    }
                    if (!ok) {
                        throw new ExportException(Error.MISSING_FOLDER);
                    }
                }

                // Recursive exports take every node of the subtree; otherwise only the selected
                // folder itself.
                if (recursive) {
                    folderSeqNos = folderTree.getSubtreeNodeSeqNos(folderSeqNo);
                }
                else {
                    folderSeqNos = new Vector<>();
                    folderSeqNos.add(folderSeqNo);
                }
            }
            catch (ParseException | TreeViewTree.NodeNotFoundException e) {
                throw new ExportException(Error.MISSING_FOLDER);
            }
        }

        ZCacheScopeFilterSettings filterSettings;
        // A group scope selects jobs whose owner is in the group; a user scope selects jobs on
        // which the user has any right.
        if (mOwner.isGroupScope()) {
            filterSettings = new ZCacheScopeFilterSettings(mOwner.getmGroup(), JobFilterType.OWNER_IS_IN_SELECTED_GROUP);
        }
        else {
            filterSettings = new ZCacheScopeFilterSettings(mOwner.getmRef(), JobFilterType.USER_HAS_ANY_RIGHT);
        }

        Iterator<String> it;
        // Handled jobs are listed newest first, with the period bounds passed on when a period was
        // given.
        if (period != null) {
            it = JobCache.getHandledJobs(JobListOrderBy.DATE_AND_ID_DESCENDING, filterSettings, period.mFirst, period.mSecond);
        }
        else {
            it = JobCache.getHandledJobs(JobListOrderBy.DATE_AND_ID_DESCENDING, filterSettings);
        }

        JobCache jobCache = LUIMain.getJobCache();

        while (it.hasNext()) {
            String jobID = it.next();
            // Without a folder path, as for the period type, every handled job from the iterator
            // is kept.
            if (folderSeqNos != null) {
                MailJobSummary sum = jobCache.getJobSummary(jobID, DummyConnection.GET_INTERNAL_CONNECTION);
                if (!folderSeqNos.contains(sum.getmFolderSeqNo())) {
                    continue;
                }
            }
            jobIDs.add(jobID);
        }
    }

    /**
     * Any job ID of the chain identifies the whole chain. All handled jobs of the chain are added
     * when its first job belongs to this scope, optionally narrowed to send dates inside the
     * period.
     */
    private void collectAutoRepeatChain(@NotNull String jobIDParam, @Nullable Pair<Long, Long> period, @NotNull Vector<String> jobIDs) throws SQLException, InternalServerException {
        JobCache jobCache = LUIMain.getJobCache();
        String chainID = MailJobUtil.getAutoRepeatChainID(jobIDParam);
        if (chainID != null) {
            PetrifiableVector<String> chainIDs = MailJobUtil.getHandledJobsInAutoRepeatChain(chainID, false);
            // An unknown chain or one without handled jobs adds nothing.
            if (!chainIDs.isEmpty()) {
                //If the first job is not of our scope, the whole chain should not be downloaded
                //So check the first (= any) of them.
                MailJob firstJobOfChain = jobCache.getJob(chainIDs.get(0));
                if (firstJobOfChain != null && mOwner.isSameScope(firstJobOfChain.getmOwner())) {
                    if (period == null) {
                        jobIDs.addAll(chainIDs);
                    }
                    else {
                        for (String chainID2 : chainIDs) {
                            MailJobSummary jobSummary = jobCache.getJobSummary(chainID2, DummyConnection.GET_INTERNAL_CONNECTION);
                            Date sendDate = jobSummary.getmSendDate();
                            // The period is half-open: with from=1000 and to=2000 a send time of
                            // 2000 is excluded and 1999 included. Jobs without a send date are
                            // dropped once a period is given.
                            if (sendDate != null && sendDate.getTime() >= period.mFirst && sendDate.getTime() < period.mSecond) {
                                jobIDs.add(chainID2);
                            }
                        }
                    }
                }
            }
        }
    }

    //Nullable if no filter was specified.
    @Nullable
    private Pair<Long, Long> getPeriod(@NotNull HttpServletRequest request) throws ExportException {
        // recentdays wins when present; from and to are used only together, and one of them alone
        // rejects the request. No parameter at all gives null, meaning no period filter.
        String fromParam = request.getParameter(FROM_PARAM);
        String toParam = request.getParameter(TO_PARAM);
        String recentDaysParam = request.getParameter(RECENT_DAYS_PARAM);

        Pair<Long, Long> period;

        long periodStartTime;
        long periodEndTime;
        if (recentDaysParam != null || fromParam != null || toParam != null) {
            if (recentDaysParam != null) {
                try {
                    // The end is the calendar rounded off to the day and the start is recentDays
                    // days before it. Calendar day arithmetic keeps the wall-clock time across
                    // daylight-saving changes. A negative value is accepted and puts the start
                    // after the end.
                    int recentDays = Integer.parseInt(recentDaysParam);
                    GregorianCalendar lastMidnight = new GregorianCalendar();
                    CalendarUtil.roundOffToDays(lastMidnight);
                    periodEndTime = lastMidnight.getTimeInMillis();
                    lastMidnight.add(Calendar.DAY_OF_YEAR, -recentDays);
                    periodStartTime = lastMidnight.getTimeInMillis();
                }
                catch (NumberFormatException e) {
                    throw new ExportException(Error.INVALID_RECENT_DAYS);
                }
            }
            else if (fromParam != null && toParam != null) {
                // SimpleDateFormat uses the server's default time zone and is lenient by default,
                // so out-of-range fields roll over; parse also ignores trailing text after the
                // pattern.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
                try {
                    periodStartTime = sdf.parse(fromParam).getTime();
                    // With a to value ending in 10-30, the exclusive end becomes 10:31:00.000, so
                    // events at 10:30:59 are still included.
                    periodEndTime = sdf.parse(toParam).getTime();

                    //TO indicator is inclusive, but our tests are exclusive. So round off the minute
                    periodEndTime += 60 * 1000;
                }
                catch (ParseException e) {
                    throw new ExportException(Error.INVALID_PERIOD);
                }
            }
            else {
                //One of from or to was specified without the other.
                throw new ExportException(Error.INVALID_PERIOD);
            }

            period = new Pair<>(periodStartTime, periodEndTime);
        }
        else {
            period = null;
        }
        return period;
    }

    /**
     * Returns the profile table index recorded for the job, or -1 when the job catalog has no row
     * for it.
     */
    private int getProfileTableIndex(@NotNull String jobID) throws SQLException {
        try (Connection conn = LUIMain.getMainDBConnection();
             PreparedStatement stmt = conn.prepareStatement("select table_index from " + JobCatalogTable.name() + " where job_id=?")
        ) {
            stmt.setString(1, jobID);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
                else {
                    return -1;
                }
            }
        }
    }

    @NotNull
    private ZProfileInfo getProfileInfo(int tableIndex, @NotNull Connection conn) throws SQLException, InternalServerException {
        try (PreparedStatement stmt = conn.prepareStatement("select " + TablesCatalogTable.Col.DB_NAMES + ", " + TablesCatalogTable.Col.USER_NAMES + " from " + TablesCatalogTable.name() + " where table_index=?")
        ) {
            stmt.setInt(1, tableIndex);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    throw new InternalServerException("Unable to retrieve profile info for profile table index " + tableIndex);
                }
                return new ZProfileInfo(tableIndex, Util.tokensToVector(new StringTokenizer(rs.getString(1), ";")), Util.tokensToVector(new StringTokenizer(rs.getString(2), ";")));
            }
        }
    }

    /**
     * Drops the given temp tables and clears <b>this collections content</b>.
     */
    private void cleanupTempTables(@NotNull Vector<String> tempTables) throws SQLException {
        try (Connection conn = LUIMain.getMainDBConnection()) {
            for (String tempTableName : tempTables) {
                try (Statement stmt = conn.createStatement()) {
                    //Drop the table.
                    LUIMain.sLogger.log("Dropping temporary table " + tempTableName);
                    stmt.executeUpdate("DROP TABLE " + tempTableName);
                    conn.commit();
                }
                catch (SQLException e) {
                    LUIMain.sLogger.logAndNotify("Error dropping temp table: " + Util.getStackTrace(e));
                }
            }
        }
        finally {
            tempTables.clear();
        }
    }

    /**
     * The typed overloads convert the value to text and delegate to the String variant.
     */
    private static void printTag(@NotNull PrintWriter pw, @NotNull String tagName, boolean value, @NotNull String indent) {
        printTag(pw, tagName, Boolean.toString(value), indent);
    }

    private static void printTag(@NotNull PrintWriter pw, @NotNull String tagName, int value, @NotNull String indent) {
        printTag(pw, tagName, Integer.toString(value), indent);
    }

    private static void printTag(@NotNull PrintWriter pw, @NotNull String tagName, long value, @NotNull String indent) {
        printTag(pw, tagName, Long.toString(value), indent);
    }

    /**
     * The value is XML-encoded; the tag name and indent are written as given.
     */
    private static void printTag(@NotNull PrintWriter pw, @NotNull String tagName, @NotNull String value, @NotNull String indent) {
        pw.print(indent);
        pw.print('<');
        pw.print(tagName);
        pw.print('>');
        pw.print(Util.encodeXMLString(value));
        pw.print("</");
        pw.print(tagName);
        pw.println('>');
    }

    /**
     * Booleans print as "true" or "false".
     */
    private static void printAttribute(@NotNull PrintWriter pw, @NotNull String name, boolean value) {
        printAttribute(pw, name, Boolean.toString(value));
    }

    private static void printAttribute(@NotNull PrintWriter pw, @NotNull String name, long value) {
        printAttribute(pw, name, Long.toString(value));
    }

    //Prints the attribute if the value is positive, or always if forced.
    private static void printAttribute(@NotNull PrintWriter pw, @NotNull String name, int value, boolean force) {
        // Without force, zero and negative values write nothing; for example a count of 0 appears
        // only when forced.
        if (value > 0 || force) {
            printAttribute(pw, name, Integer.toString(value));
        }
    }

    /**
     * Writes a leading space, so the attribute can follow a tag name or another attribute
     * directly; only the value is XML-encoded.
     */
    private static void printAttribute(@NotNull PrintWriter pw, @NotNull String name, @NotNull String value) {
        pw.print(' ');
        pw.print(name);
        pw.print("=\"");
        pw.print(Util.encodeXMLString(value));
        pw.print('"');
    }

    /**
     * The error document replaces the export completely. No exception is raised, so perform still
     * returns OK for it.
     */
    private void writeErrorResult(@NotNull PrintWriter pw, @NotNull Error error) {
        //In this case the action result should contain an error element indicating the problem
        pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        pw.print("<error");
        printAttribute(pw, "code", error.mCode, true);
        pw.print('>');
        pw.print(error.mMessage);
        pw.println("</error>");
        pw.flush();
    }

    /**
     * Cached per action after the first call; keyed by the action's scope, not by the owner of the
     * exported job.
     */
    @NotNull
    private SocialMediaSharingSettings getSocialMediaSharingSettings() throws InternalServerException {
        try {
            if (mSharingSettings == null) {
                mSharingSettings = LUIMain.getSocialMediaSettingsCache().getEntry(mOwner);
            }
            return mSharingSettings;
        }
        catch (ZXObjectStoreException e) {
            throw new InternalServerException(e);
        }
    }

    /**
     * Carries only the Error constant that writeDownloadableResult turns into the error document.
     */
    private static class ExportException extends Exception {
        public final Error mError;

        private ExportException(@NotNull Error error) {
            mError = error;
        }
    }

    /**
     * Holds the profile table name, built as "LUI_" plus the index, and the column lists.
     * mDBNamesForSelect starts with the profile ID, e.g. "p.LUI_PR_ID,p.c1,p.c2" for database
     * names c1 and c2.
     */
    private static class ZProfileInfo {
        @NotNull
        public final String mTableName;
        @NotNull
        public final String mDBNamesForSelect;
        @NotNull
        public final Vector<String> mDBNames;
        @NotNull
        public final Vector<String> mUserNames;

        private ZProfileInfo(int tableIndex, @NotNull Vector<String> dbNames, @NotNull Vector<String> userNames) {
            mTableName = "LUI_" + tableIndex;

            StringBuilder cols = new StringBuilder();

            //Several joined tables may have the same column names, so the profile columns are qualified.
            cols.append("p.").append("LUI_PR_ID");
            for (String col : dbNames) {
                cols.append(",p.").append(col);
            }
            mDBNamesForSelect = cols.toString();

            mDBNames = dbNames;
            mUserNames = userNames;
        }
    }

    /**
     * Used to write data about bounced recipients directly to the output 
     * in the process of fetching them from the bounce data.  
     */
    private static class BounceDataConsumerForExport implements BounceProcessor.BounceDataConsumer {
        @NotNull
        private final PrintWriter mWriter;
        @Nullable
        private final PreparedStatement mStmt;
        /**
         * Batch support is probed once from the statement's connection; the two counters track
         * pending batch rows and rows since the last commit.
         */
        private boolean mIsBatchInsertSupported;
        private int mBatchCount;
        private int mCommitCount;

        /**
         * Without a statement the consumer only writes XML, and the batch and commit logic is
         * never used.
         */
        private BounceDataConsumerForExport(@NotNull PrintWriter pw, @Nullable PreparedStatement stmt) throws SQLException {
            mWriter = pw;
            mStmt = stmt;
            if (mStmt != null) {
                mIsBatchInsertSupported = LUIMain.getMainDBPlugin().isBatchInsertSupported(mStmt.getConnection());
            }
        }

        @Override
        public void writeBounceInfo(@NotNull byte[] data, int addressOffset, int addressLength, int codeOffset, int codeLength, int messageOffset, int messageLength) throws InternalServerException {
            try {
                mWriter.print("\t\t\t<bounce");
                // Address, code and message are decoded as US-ASCII from the shared buffer. The
                // address is lower-cased for the XML and upper-cased for the temp table.
                String email = new String(data, addressOffset, addressLength, StandardCharsets.US_ASCII).toLowerCase();
                printAttribute(mWriter, "address", email);
                printAttribute(mWriter, "code", new String(data, codeOffset, codeLength, StandardCharsets.US_ASCII));
                mWriter.print('>');
                mWriter.print(Util.encodeXMLString(new String(data, messageOffset, messageLength, StandardCharsets.US_ASCII)));
                mWriter.println("</bounce>");

                if (mStmt != null) {
                    mStmt.setString(1, email.toUpperCase());
                    if (mIsBatchInsertSupported) {
                        mStmt.addBatch();
                        mBatchCount++;
                        // Batches are executed every 100 rows and commits happen every 1000 rows
                        // in either mode. With 2500 bounces, commits follow the batches at 1000
                        // and 2000, and the remaining rows are committed by
                        // completeLastBatchAndCloseStmt.
                        if (mBatchCount >= 100) {
                            mStmt.executeBatch();
                            mStmt.clearBatch();
                            mBatchCount = 0;
                        }
                    }
                    else {
                        mStmt.execute();
                    }

                    mCommitCount++;
                    if (mCommitCount >= 1000) {
                        //Commit every 1000 records.
                        mCommitCount = 0;
                        mStmt.getConnection().commit();
                    }
                }
            }
            catch (SQLException e) {
                // SQL failures are wrapped, so they reach the caller as an
                // InternalServerException.
                throw new InternalServerException("Error writing bounce info to temp table", e);
            }
        }

        /**
         * Executes a partially filled batch, commits everything still pending and closes the
         * statement; it does nothing when there is no statement.
         */
        public void completeLastBatchAndCloseStmt() throws SQLException {
            if (mStmt != null) {
                if (mIsBatchInsertSupported && mBatchCount > 0) {
                    mStmt.executeBatch();
                }

                mStmt.getConnection().commit();
                mStmt.close();
            }
        }
    }
}
