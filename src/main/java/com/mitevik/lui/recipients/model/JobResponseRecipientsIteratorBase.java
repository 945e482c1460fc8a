/*
 * Builds the streaming query that yields the merge-field values of recipients who did, or did not,
 * respond to a mail job, and releases what that query needed. prepareForIterator reads the job's
 * field catalog, table index and numeric ref. It maps the header merge fields to database columns
 * and turns URL, sharing and action ids into SQL IN fragments. It then hands off to the positive
 * or the negated builder. The positive builder groups joined event rows directly; the negated one
 * fills two temporary tables (all delivered recipients, and responders) and queries their
 * difference. The returned ZIteratorInfo carries the statement and any temp table names, and
 * cleanupIterator takes it to close the statement and drop those tables.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.Counter;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.db.tables.JobCatalogTable;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.db.tables.TablesCatalogTable;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.recipients.model.it019.JobResponseConditions;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.trk.store.EventType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base for iterators over job-response recipients: it keeps the open result set, the number of
 * profile columns per row, and a processed counter that getCount reads under the instance lock.
 */
public class JobResponseRecipientsIteratorBase
implements Counter
{
    protected ResultSet mResultSet;
    protected int mProfileHeaderCount;
    protected long mRecipientsProcessed;

    public JobResponseRecipientsIteratorBase(
        ResultSet resultSet,
        int profileHeaderCount
    )
    {
        mResultSet = resultSet;
        mProfileHeaderCount = profileHeaderCount;
        mRecipientsProcessed = 0;
    }

    /**
     * Prepares the statement that lists the recipients matching the job response conditions.
     * @param pInfo recipients info
     * @param responseParams job response params
     */
    public static ZIteratorInfo prepareForIterator(
        SendableRecipientsInfo pInfo,
        JobResponseConditions responseParams,
        StreamingConnectionWrapper connWrapper
    )
    throws InternalServerException, SQLException, MessageForUserException
    {
        //*** 1. Read job data

        String fields;
        String dbFields;
        int tableIndex;
        int jobRef;
        // Looks up the catalog row linking the table catalog, tracked jobs and job catalog for one
        // job id. The user and database field name lists come back side by side as ';'-separated
        // strings, together with the recipients table index and the job's numeric ref used by the
        // events table.
        try (
            PreparedStatement jobStmt =
                connWrapper.prepareNonStreamingStatement(
                    "select tabCat." + TablesCatalogTable.Col.USER_NAMES
                        + ", tabCat." + TablesCatalogTable.Col.DB_NAMES
                        + ", tabCat." + TablesCatalogTable.Col.TABLE_INDEX
                        + ", trackedJobs.ref"
                        + " from " + TablesCatalogTable.name() + " tabCat"
                        + ", " + JobsTable.name() + " trackedJobs"
                        + ", " + JobCatalogTable.name() + " jobCat"
                        + " where tabCat." + TablesCatalogTable.Col.TABLE_INDEX
                        + " = jobCat.table_index"
                        + " and trackedJobs.full_job_id"
                        + " not like " + LUIMain.getMainDBPlugin().getStartsWithLikeForPreparedStatement()
                        + " and trackedJobs.job_id"
                        + " = jobCat.job_id"
                        + " and jobCat.job_id = ?"
                );
        )
        {
            // Parameter 1 fills the placeholder produced by the DB plugin's pattern expression, so
            // tracked jobs whose full id matches it with TEST are left out. Parameter 2 is the job
            // id.
            jobStmt.setString(1, "TEST");
            jobStmt.setString(2, responseParams.getmJobID());
            ResultSet jobRS = jobStmt.executeQuery();
            boolean bOK = jobRS.next();
            // Exactly one row is expected, but both asserts check this only when assertions are
            // enabled.
            assert bOK: "Job not found";

            // Columns are read in select-list order: user field names, database field names, table
            // index, job ref.
            fields = jobRS.getString(1);
            dbFields = jobRS.getString(2);
            tableIndex = jobRS.getInt(3);
            jobRef = jobRS.getInt(4);

            assert !jobRS.next(): "Illegal additional result set row";
        }

        //*** 2. Prepare fields

        //*** 2.a. Prepare lists of fields and db fields
        Vector usedFields = pInfo.getHeaderFields().getMergeFieldNames();

        // Both lists are walked in step, so the nth user field name pairs with the nth database
        // column name.
        StringTokenizer fieldsTok = new StringTokenizer(fields, ";");
        StringTokenizer dbFieldsTok = new StringTokenizer(dbFields, ";");

        // Sized and indexed like the header's merge fields, so the generated SELECT lists columns
        // in header order. For example, catalog Email;Name with columns C1;C2 and header [Name,
        // Email] gives [C2, C1].
        String[] usedDBFields = new String[usedFields.size()];

        while (fieldsTok.hasMoreTokens())
        {
            String curFieldName = fieldsTok.nextToken();
            String curDBFieldName = dbFieldsTok.nextToken();

            int index = usedFields.indexOf(curFieldName);
            usedDBFields[index] = curDBFieldName;
        }

        //*** 3. Prepare filter conditions

        //*** 3.a. Create url ref filtering condition, if any
        int[] urlRefs = responseParams.getmURLRefs();
        // A null array means no URL filter at all, and an empty array means any URL (URL_REF<>-1).
        // Otherwise the fragment is an IN list; for example, {3, 7} becomes " URL_REF IN (3, 7)".
        StringBuilder urlRefCondition = null;
        if (urlRefs != null)
        {
            if (urlRefs.length > 0)
            {
                urlRefCondition =
                    new StringBuilder(
                        " URL_REF IN ("
                    );
                for (int i = 0; i < urlRefs.length; i++)
                {
                    urlRefCondition.append(urlRefs[i]);
                    if (i < urlRefs.length - 1) urlRefCondition.append(", ");
                }
                urlRefCondition.append(')');
            }
            else
            {
                urlRefCondition =
                    new StringBuilder(
                        " URL_REF<>-1"
                    );
            }
        }

        //*** 3.b. Create social sharing filtering condition, if any
        int[] sharingMediaRefs = responseParams.getSharingMediaRefs();
        StringBuilder sharingMediaCondition = null;
        // Only a non-empty array yields a fragment, so unlike URL refs an empty array means no
        // sharing filter. This fragment also tests URL_REF; the event type bound later tells it
        // apart from clicks.
        if (sharingMediaRefs != null && sharingMediaRefs.length > 0)
        {
            sharingMediaCondition =
                new StringBuilder(
                    " URL_REF IN ("
                );
            for (int i = 0; i < sharingMediaRefs.length; i++)
            {
                sharingMediaCondition.append(sharingMediaRefs[i]);
                if (i < sharingMediaRefs.length - 1) sharingMediaCondition.append(", ");
            }
            sharingMediaCondition.append(')');
        }

        //*** 3.c. Create action filtering condition, if any
        int[] actions = responseParams.getmActionIDs();
        StringBuilder actionsCondition = null;
        // Same rule as sharing: null or empty means no action filter. The fragment tests URL_REF,
        // and the ACTION event type bound later scopes it.
        if (actions != null && actions.length > 0)
        {
            actionsCondition =
                new StringBuilder(
                    " URL_REF IN ("
                );
            for (int i = 0; i < actions.length; i++)
            {
                actionsCondition.append(actions[i]);
                if (i < actions.length - 1) actionsCondition.append(", ");
            }
            actionsCondition.append(')');
        }

        //*** 4. Run filtering query

        if (!responseParams.ismNegated())
        {
            // Non-negated conditions select recipients with matching events; negated ones select
            // recipients who were delivered the job but have no such event.
            return
                prepareForIteratorWithPositiveCondition(
                    jobRef,
                    responseParams,
                    usedDBFields,
                    tableIndex,
                    urlRefCondition,
                    sharingMediaCondition,
                    actionsCondition,
                    connWrapper
                );
        }
        else
        {
            return
                prepareForIteratorWithNegativeCondition(
                    jobRef,
                    responseParams,
                    usedDBFields,
                    tableIndex,
                    urlRefCondition,
                    sharingMediaCondition,
                    actionsCondition,
                    connWrapper
                );
        }
    }

    /**
     * Selects the merge-field columns of LUI_<tableIndex> joined to this job's non-forwarded
     * events, grouped by those columns so each distinct recipient row appears once however many
     * events matched.
     */
    @SuppressWarnings("resource")
    private static ZIteratorInfo prepareForIteratorWithPositiveCondition(
        int jobRef,
        JobResponseConditions responseParams,
        String[] dbFields,
        int tableIndex,
        StringBuilder urlRefCondition,
        StringBuilder sharingMediaCondition,
        StringBuilder actionsCondition,
        StreamingConnectionWrapper connWrapper
    )
    throws SQLException
    {
        StringBuilder fieldsOut = new StringBuilder();
        // For table index 5 and columns [C2, C1] this produces "LUI_5.C2, LUI_5.C1", which is
        // reused verbatim in the group by.
        for (int i = 0; i < dbFields.length; i++)
        {
            String curDBFieldName = dbFields[i];

            fieldsOut.append("LUI_");
            fieldsOut.append(tableIndex);
            fieldsOut.append('.');
            fieldsOut.append(curDBFieldName);

            if (i < dbFields.length - 1) fieldsOut.append(", ");
        }

        // Stays 0 here, so the having clause reads count(*) >= 0 and the event-type parameters
        // start at index 2.
        int paramDelta = 0;

        // Event filters apply only when open-up is off and at least one fragment exists; otherwise
        // any non-forwarded event of the job qualifies.
        boolean urlOnly =
            !responseParams.ismOpenUp()
            && (urlRefCondition != null
            || sharingMediaCondition != null
            || actionsCondition != null);

        StringBuilder query = new StringBuilder(
            "select "
        );
        query.append(fieldsOut);
        query.append(" from ");
        query.append(EventsTable.name());
        query.append(" events");
        query.append(" , ");
        query.append("LUI_");
        query.append(tableIndex);
        query.append(" where ");
        query.append("LUI_");
        query.append(tableIndex);
        query.append('.');
        query.append("LUI_PR_ID");
        query.append(" = events.recipient_id");
        query.append(" and events.job_ref = ?");
        query.append(" and events.forward_level is null");

        if (urlOnly)
        {
            query.append(" and (");

            // Each fragment gets its own event_type placeholder and the parts are OR'ed. Since AND
            // binds tighter than OR, each event_type test stays paired with its own IN list
            // without extra parentheses.
            Vector conditionParts = new Vector();
            if (urlRefCondition != null)
            {
                conditionParts.add("event_type=? and " + urlRefCondition);
            }
            if (sharingMediaCondition != null)
            {
                conditionParts.add("event_type=? and " + sharingMediaCondition);
            }
            if (actionsCondition != null)
            {
                conditionParts.add("event_type=? and " + actionsCondition);
            }

            query.append(
                Util.collectionToSeparatedList(
                    conditionParts,
                    " or "
                )
            );
            query.append(')');
        }

        query.append(" group by ");
        query.append(fieldsOut);
        query.append(" having count(*) >= ");
        query.append(paramDelta);

        PreparedStatement stmt = null;
        ZIteratorInfo res = null;
        try
        {
            stmt = connWrapper.prepareStreamingStatement(
                query.toString()
            );
            // Parameter 1 is the job ref in every case.
            stmt.setInt(1, jobRef);

            int paramNum = 2;
            // Event types are bound in the order the fragments were appended: click, social share,
            // action. For example, URL and action fragments alone give 2=CLICK and 3=ACTION. The
            // last bind does not advance paramNum, since nothing follows it.
            if (urlOnly)
            {
                if (urlRefCondition != null)
                {
                    stmt.setByte(paramDelta + paramNum++, EventType.CLICK.mCode);
                }
                if (sharingMediaCondition != null)
                {
                    stmt.setByte(paramDelta + paramNum++, EventType.SOCIAL_SHARE.mCode);
                }
                if (actionsCondition != null)
                {
                    stmt.setByte(paramDelta + paramNum, EventType.ACTION.mCode);
                }
            }

            // The column count equals the number of merge fields, and no temp tables are involved,
            // so both names are null.
            res =
                new ZIteratorInfo(
                    stmt,
                    dbFields.length,
                    null,
                    null
                );
        }
        finally
        {
            // The statement is closed here only if no result was built; on success it passes to
            // the caller inside ZIteratorInfo.
            if (res == null
                && stmt != null
            )
            {
                try
                {
                    stmt.close();
                }
                catch(SQLException ex)
                {
                    //do nothing
                }
            }
        }

        return res;
    }

    /**
     * Returns recipients delivered the job minus those with a matching event. It materializes both
     * sets in temporary tables and asks the DB plugin for a difference query that reads
     * LUI_<tableIndex> columns for the remaining ids. The table names go into the result so
     * cleanupIterator can drop them.
     */
    @SuppressWarnings("resource")
    private static ZIteratorInfo prepareForIteratorWithNegativeCondition(
        int jobRef,
        JobResponseConditions responseParams,
        String[] dbFields,
        int tableIndex,
        StringBuilder urlRefCondition,
        StringBuilder sharingMediaCondition,
        StringBuilder actionsCondition,
        StreamingConnectionWrapper connWrapper
    )
    throws
        SQLException,
        InternalServerException,
        MessageForUserException
    {
        //*** 1. Check job

        MailJob mailJob = LUIMain.getJobCache().getJob(responseParams.getmJobID());
        // The job must still be in the job cache and not deleted, because its id is needed below
        // to read delivery stats. Otherwise OriginalJobDeletedException is raised with the
        // response conditions.
        if (mailJob == null
            || mailJob.getmState() == StateType.DELETED
        )
        {
            throw new JobResponseRecipients.OriginalJobDeletedException(responseParams);
        }

        //*** 2. Create iterator info

        String allRecipientsTable = null;
        String unwantedRecipientsTable = null;
        ZIteratorInfo result = null;
        try
        {
            //*** 2.1. Read all-recipients-list from db
            ZColumnDefinition[] colsDef =
                new ZColumnDefinition[]
                {
                    new ZColumnDefinition(
                        "LUI_PR_ID",
                        JDBCPluginDataType.STRING,
                        -1,
                        0,
                        NullableType.NO,
                        ""
                    )
                };

            // The name is assigned before the table is created, so the finally block can drop
            // whatever was created if a later step fails.
            allRecipientsTable = LUIMain.getTempTableName();

            // One non-nullable string column, LUI_PR_ID. Both temp tables use this layout, and the
            // difference query matches on that column.
            connWrapper.createTable(
                new ZTableWithIndexes(
                    allRecipientsTable,
                    colsDef,
                    "",
                    null
                )
            );

            // Checked once and used by both copy loops.
            boolean batchInsertSupported = connWrapper.isBatchInsertSupported();

            try (
                PreparedStatement readCursorStmt2 =
                    connWrapper.prepareStreamingStatement(
                        "select " + JobDeliveryStatsTable.Col.LUI_PR_ID
                            + " from " + JobDeliveryStatsTable.name()
                            + " where " + JobDeliveryStatsTable.Col.JOB_ID + "=?"
                    );

                PreparedStatement targetStmt2 =
                    connWrapper.prepareNonStreamingStatement(
                        "insert into "
                            + allRecipientsTable
                            + " values (?)"
                    );
            )
            {
                // Rows go in batches of 100 when batching is supported, otherwise one insert per
                // row, and the non-streaming connection commits every 1000 rows. For example,
                // 2,350 rows give 23 full batches in the loop, a final batch of 50, and commits
                // after rows 1000 and 2000 and at the end.
                int count = 0;
                int batchCount = 0;

                // Delivery stats are keyed by the cached job's string id, whereas events use the
                // numeric job ref.
                readCursorStmt2.setString(1, mailJob.getmID());
                ResultSet rset2 =
                    readCursorStmt2.executeQuery();
                while (rset2.next())
                {
                    String recipID = rset2.getString(1);

                    targetStmt2.setString(1, recipID);
                    if (batchInsertSupported)
                    {
                        targetStmt2.addBatch();
                        batchCount += 1;
                        if (batchCount >= 100)
                        {
                            batchCount = 0;
                            targetStmt2.executeBatch();
                            targetStmt2.clearBatch();
                        }
                    }
                    else
                    {
                        targetStmt2.execute();
                    }

                    count += 1;
                    if (count >= 1000)
                    {
                        count = 0;
                        connWrapper.commitNonStreamingConnection();
                    }
                }

                // Flushes the last partial batch, which the in-loop check at 100 never reaches.
                if (batchInsertSupported
                    && batchCount > 0
                )
                {
                    targetStmt2.executeBatch();
                }

                // The difference query is prepared on the streaming connection, so inserts made
                // through the non-streaming one are committed before it runs.
                connWrapper.commitNonStreamingConnection();
            }

            //*** 2.2. Read unwanted-recipient-list from db

            unwantedRecipientsTable = LUIMain.getTempTableName();

            colsDef =
                new ZColumnDefinition[]
                {
                    new ZColumnDefinition(
                        "LUI_PR_ID",
                        JDBCPluginDataType.STRING,
                        -1,
                        0,
                        NullableType.NO,
                        ""
                    )
                };

            connWrapper.createTable(
                new ZTableWithIndexes(
                    unwantedRecipientsTable,
                    colsDef,
                    "",
                    null
                )
            );

            int paramDelta = 0;

            boolean urlOnly =
                !responseParams.ismOpenUp()
                && (urlRefCondition != null
                || sharingMediaCondition != null
                || actionsCondition != null);

            // Uses the same filter rules as the positive path but selects only distinct recipient
            // ids, the responders to exclude. Without event filters, any non-forwarded event of
            // the job marks a recipient as a responder.
            StringBuilder select = new StringBuilder(
                "select distinct recipient_id"
            );
            select.append(" from ");
            select.append(EventsTable.name());
            select.append(" where job_ref = ?");
            select.append(" and forward_level is null");

            if (urlOnly)
            {
                select.append(" and (");

                Vector conditionParts = new Vector();
                if (urlRefCondition != null)
                {
                    conditionParts.add("event_type=? and " + urlRefCondition);
                }
                if (sharingMediaCondition != null)
                {
                    conditionParts.add("event_type=? and " + sharingMediaCondition);
                }
                if (actionsCondition != null)
                {
                    conditionParts.add("event_type=? and " + actionsCondition);
                }

                select.append(
                    Util.collectionToSeparatedList(
                        conditionParts,
                        " or "
                    )
                );

                select.append(')');
            }

            try (
                PreparedStatement targetStmt2 =
                    connWrapper.prepareNonStreamingStatement(
                        "insert into "
                            + unwantedRecipientsTable
                            + " values (?)"
                    );

                PreparedStatement readCursorStmt2 =
                    connWrapper.prepareStreamingStatement(
                        select.toString()
                    );
            )
            {
                //set params
                readCursorStmt2.setInt(1, jobRef);
                // Bind order matches fragment order, as in the positive path.
                int paramNum = 2;
                if (urlOnly)
                {
                    if (urlRefCondition != null)
                    {
                        readCursorStmt2.setByte(paramDelta + paramNum++, EventType.CLICK.mCode);
                    }
                    if (sharingMediaCondition != null)
                    {
                        readCursorStmt2.setByte(paramDelta + paramNum++, EventType.SOCIAL_SHARE.mCode);
                    }
                    if (actionsCondition != null)
                    {
                        readCursorStmt2.setByte(paramDelta + paramNum, EventType.ACTION.mCode);
                    }
                }

                //run reading
                int count = 0;
                int batchCount = 0;

                ResultSet rset2 = readCursorStmt2.executeQuery();
                while (rset2.next())
                {
                    String recipID = rset2.getString(1);

                    targetStmt2.setString(1, recipID);
                    if (batchInsertSupported)
                    {
                        targetStmt2.addBatch();
                        batchCount += 1;
                        if (batchCount >= 100)
                        {
                            batchCount = 0;
                            targetStmt2.executeBatch();
                            targetStmt2.clearBatch();
                        }
                    }
                    else
                    {
                        targetStmt2.execute();
                    }

                    count += 1;
                    if (count >= 1000)
                    {
                        count = 0;
                        connWrapper.commitNonStreamingConnection();
                    }
                }

                if (batchInsertSupported
                    && batchCount > 0
                )
                {
                    targetStmt2.executeBatch();
                }

                // Committed for the same reason as the all-recipients table.
                connWrapper.commitNonStreamingConnection();
            }

            //*** 2.3. Calculate "all-recipients ANTI-JOIN unwanted-recipient-list"
            result =
                new ZIteratorInfo(
                    connWrapper.prepareStreamingStatement(
                        LUIMain.getMainDBPlugin().getDifferenceSetString(
                            allRecipientsTable,
                            "LUI_PR_ID",
                            dbFields,
                            "LUI_" + tableIndex,
                            unwantedRecipientsTable,
                            "LUI_PR_ID"
                        )
                    ),
                    dbFields.length,
                    allRecipientsTable,
                    unwantedRecipientsTable
                );
        }
        finally
        {
            //cleanup all if result not produced
            if (result == null)
            {
                // This info has no statement and carries only the table names, either of which may
                // be null if creation never got that far, so cleanupIterator drops only what was
                // named.
                ZIteratorInfo pseudoInfo =
                    new ZIteratorInfo(
                        null,
                        0,
                        allRecipientsTable,
                        unwantedRecipientsTable
                    );
                cleanupIterator(pseudoInfo, connWrapper);
            }
        }

        return result;
    }

    /**
     * Cleanup temp tables, created during iterator creation.
     * @param info iterator data structure
     */
    public static void cleanupIterator(
        ZIteratorInfo info,
        StreamingConnectionWrapper sourceStreamingConnWrapper
    )
    {
        // Returns quietly when there is no connection or no info, so callers can invoke it
        // unconditionally.
        if (sourceStreamingConnWrapper == null)
        {
            return;
        }

        if (info == null)
        {
            return;
        }

        try
        {
            // The catch also absorbs the NullPointerException raised by an info without a
            // statement, as built by the negated path on failure.
            info.mStmt.close();
        }
        catch(Exception ex)
        {
            //do nothing
        }

        try
        {
            // Each step swallows its own error, so a failed close or rollback does not stop the
            // tables from being dropped.
            sourceStreamingConnWrapper.rollbackStreamingConnection();
        }
        catch(Exception ex)
        {
            //do nothing
        }

        // Both names are null for the positive path, so only the negated path's temporary tables
        // are dropped.
        if (info.mAllJobRecipientsTable != null)
        {
            try
            {
                sourceStreamingConnWrapper.dropTable(info.mAllJobRecipientsTable);
            }
            catch(SQLException ex)
            {
                //do nothing
            }
        }

        if (info.mUnwantedRecipientsTable != null)
        {
            try
            {
                sourceStreamingConnWrapper.dropTable(info.mUnwantedRecipientsTable);
            }
            catch(SQLException ex)
            {
                //do nothing
            }
        }
    }

    /**
     * Reads mRecipientsProcessed under the instance lock for progress reporting through Counter.
     */
    @Override
    public synchronized long getCount()
    {
        return
            mRecipientsProcessed;
    }

    /**
     * Structure containing information about prepared iterator
     */
    public static class ZIteratorInfo
    {
        /**
         * The statement that yields recipient rows. It is null only in the cleanup-only instance
         * built when the negated path fails.
         */
        public final PreparedStatement mStmt;
        /**
         * Columns per row, equal to the number of used merge fields.
         */
        public final int mProfileHeaderCount;
        /**
         * Temporary table names, set only by the negated path; cleanupIterator drops them when
         * they are non-null.
         */
        public final String mAllJobRecipientsTable;
        public final String mUnwantedRecipientsTable;

        public ZIteratorInfo(
            PreparedStatement stmt,
            int profileHeaderCount,
            String allJobRecipientsTable,
            String unwantedRecipientsTable
        )
        {
            mStmt = stmt;
            mProfileHeaderCount = profileHeaderCount;
            mAllJobRecipientsTable = allJobRecipientsTable;
            mUnwantedRecipientsTable = unwantedRecipientsTable;
        }
    }
}
