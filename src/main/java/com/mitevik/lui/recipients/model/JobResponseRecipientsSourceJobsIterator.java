/*
 * Streams the jobs a user holds rights on that can serve as the source of a job-response recipient
 * list, newest job id first, one details object per row. The constructor builds a join of job
 * summaries, job rights and jobs through the DB plugin, binds its ten parameters and runs the
 * query on the given streaming connection. The base class then pulls rows through
 * getNextFromResultSet. A job qualifies when the TEST pattern does not exclude it, its recipients
 * type is neither LISTSERV_LIST nor LISTSERV_SELECT, and its content variant ref is 0 or null. It
 * must also have personal tracking, no tracking recorded, or one of five listed recipient types.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.jdbc.ResultSetDrivenIteratorBase;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.tables.JobRightsTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.RecipientsType;

import java.sql.Connection;
import java.sql.SQLException;

public class JobResponseRecipientsSourceJobsIterator
extends ResultSetDrivenIteratorBase<JobResponseRecipientsSourceJobsIterator.ZJobResponseRecipientsSourceJobDetails>
{

    public JobResponseRecipientsSourceJobsIterator(
        Connection streamingConn,
        User user
    )
    throws SQLException
    {
        // Placeholders are numbered in the order they appear in the condition text, and the binds
        // below follow that order.
        int paramNum = 1;
        TableJoinTree joinTree =
            new TableJoinTree(
                JobSummariesTable.name() + " s",
                JobRightsTable.name() + " r",
                "s." + JobSummariesTable.Col.JOB_ID,
                "r." + JobRightsTable.Col.JOB_ID,
                false
            );
        joinTree = new TableJoinTree(
            joinTree,
            JobsTable.name() + " j",
            "s." + JobSummariesTable.Col.FULL_JOB_ID,
            "j." + JobsTable.Col.FULL_JOB_ID,
            true
        );
        StringBuilder condition = new StringBuilder(
            "s." + JobSummariesTable.Col.FULL_JOB_ID
            + " not like " + LUIMain.getMainDBPlugin().getStartsWithLikeForPreparedStatement()
            + " and r.user_ref = ?"
            + " and s." + JobSummariesTable.Col.RECIPIENTS_TYPE
            + " not in (?,?)"
            + " and (j." + JobsTable.Col.CONTENT_VARIANT_REF
            + " = 0 or j." + JobsTable.Col.CONTENT_VARIANT_REF
            + " is null)"
            + " and (j." + JobsTable.Col.TRACKING_TYPE
            + " is null"
            + " or j." + JobsTable.Col.TRACKING_TYPE
            + "=?"
            + " or s." + JobSummariesTable.Col.RECIPIENTS_TYPE
            + " in (?,?,?,?,?)"
            + ")"
            + " order by s.job_id desc"
        );
        StringBuilder columns = new StringBuilder(
            "s."
            + JobSummariesTable.Col.JOB_ID
            + ","
            + "s."
            + JobSummariesTable.Col.FULL_JOB_ID
            + ","
            + "s."
            + JobSummariesTable.Col.TITLE
            + ","
            + "s."
            + JobSummariesTable.Col.RECIPIENTS_TYPE
            + ","
            + "j."
            + JobsTable.Col.TRACKING_TYPE
            + ","
            + "s."
            + JobSummariesTable.Col.STATE
        );
        String stmtText =
            LUIMain.getMainDBPlugin().getJoin(
                columns.toString(),
                joinTree,
                condition.toString()
            );

        mStatement = streamingConn.prepareStatement(stmtText);
        mStatement.setString(paramNum++, "TEST");
        mStatement.setInt(paramNum++, user.getmRef());
        // Parameters 3 and 4 are the excluded recipient types. Parameter 5 is the personal
        // tracking detail level, and 6 to 10 are the recipient types admitted whatever their
        // tracking.
        mStatement.setString(paramNum++, RecipientsType.LISTSERV_LIST.toString());
        mStatement.setString(paramNum++, RecipientsType.LISTSERV_SELECT.toString());
        mStatement.setInt(paramNum++, TrackingType.PERSONAL.getDetailLevel());
        mStatement.setString(paramNum++, RecipientsType.JOB_RESPONSE.toString());
        mStatement.setString(paramNum++, RecipientsType.HOSTED_RECIPIENT_LIST.toString());
        mStatement.setString(paramNum++, RecipientsType.DATASET.toString());
        mStatement.setString(paramNum++, RecipientsType.SIMPLE_HOSTED.toString());
        mStatement.setString(paramNum, RecipientsType.AB_VARIANT_RECIPIENTS.toString());
        mResultSet = mStatement.executeQuery();
    }

    @Override
    protected ZJobResponseRecipientsSourceJobDetails getNextFromResultSet()
    throws SQLException
    {
        // Columns are read by position in select-list order: job id, full id, title, recipients
        // type, tracking type, state.
        String jobID = (String) getValueFromResultSet(1, JobSummariesTable.Col.JOB_ID.getDataType());
        Object jobFullID = getValueFromResultSet(2, JobSummariesTable.Col.FULL_JOB_ID.getDataType());

        Object jobTitleRaw = getValueFromResultSet(3, JobSummariesTable.Col.TITLE.getDataType());
        // The display title joins full id and raw title, for example "ABC-12 - Spring offer". A
        // null part prints as "null" through string concatenation.
        String jobTitle =
            jobFullID
            + " - "
            + jobTitleRaw;

        String recipTypeStr = (String) getValueFromResultSet(4, JobSummariesTable.Col.RECIPIENTS_TYPE.getDataType());

        Integer trackLevel = (Integer) getValueFromResultSet(5, JobsTable.Col.TRACKING_TYPE.getDataType());
        // wasNull refers to the last column read, column 5, so a SQL NULL tracking type becomes
        // null and maps to no TrackingType.
        if (mResultSet.wasNull())
        {
            trackLevel = null;
        }

        String state = (String) getValueFromResultSet(6, JobSummariesTable.Col.STATE.getDataType());

        // State and recipients type are looked up by name, and tracking type by detail level.
        return
            new ZJobResponseRecipientsSourceJobDetails(
                jobID,
                jobTitle,
                StateType.getTypeByName(state),
                RecipientsType.getTypeByName(recipTypeStr),
                (trackLevel == null)? null : TrackingType.getByDetailLevel(trackLevel)
            );
    }

    /**
     * Extends the id and title pair with the job state, recipients type and tracking type; the
     * tracking type is null when the row has none.
     */
    public static class ZJobResponseRecipientsSourceJobDetails
    extends JobResponseSourceJobInfo
    {
        public final StateType mJobState;
        public final RecipientsType mRecipientsType;
        public final TrackingType mTrackingType;

        public ZJobResponseRecipientsSourceJobDetails(
            String jobID,
            String jobTitle,
            StateType jobState,
            RecipientsType recipientsType,
            TrackingType trackingType
        )
        {
            super(jobID, jobTitle);

            mRecipientsType = recipientsType;
            mTrackingType = trackingType;
            mJobState = jobState;
        }
    }
}
