/*
 * Builds and runs one SQL query that lists the job summaries of a recipient source's container,
 * and hands each row to the inherited result-set iteration as a job id plus a "full id - title"
 * label. The constructor picks the access filter from the user: their group for group-scoped users
 * with view-all rights, otherwise a join to the job rights table. When the parameters ask for more
 * than any job, it also joins the job and tables catalogs to keep only personal-profile jobs.
 * Placeholders are bound in the order they appear in the SQL, and the statement and result set go
 * into the inherited fields that getNextFromResultSet reads.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.jdbc.ResultSetDrivenIteratorBase;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.tables.JobCatalogTable;
import com.mitevik.lui.db.tables.JobRightsTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.db.tables.TablesCatalogTable;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.SourceJobRequirementsType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class JobResponseSourceJobsIterator extends ResultSetDrivenIteratorBase<JobResponseSourceJobInfo>
{
    public JobResponseSourceJobsIterator(User aUser,
                                       SimpleHostedRecipientsSource aSource, 
                                       HostedRecipientConditionTreeParameterList aParameters,
                                       Connection aConn)
                                               throws SQLException
    {
        String containerSeqNo, listSeqNo;
        // Both branches read the container number; only a hosted list also supplies its own list
        // number.
        if (aSource instanceof HostedRecipientListSource)
        {
            containerSeqNo = aSource.getmContainerSeqNo();
            listSeqNo = aSource.getmListSeqNo();
        }
        else
        {
            containerSeqNo = aSource.getmContainerSeqNo();
            // This value is never bound, because the list parameter is set only for a
            // HostedRecipientListSource.
            listSeqNo = "-1";
        }
        // Group-scoped users need VIEW_ALL_IN_SCOPE to see every job owned by their group; all
        // other users are limited to jobs they hold rights on.
        boolean filterByGroupScope = 
            aUser.isGroupScope() &&
            aUser.hasUserRight(UserRightType.VIEW_ALL_IN_SCOPE);
        String joinClause;
        TableJoinTree joinTree = null;
        // The group filter needs no extra table, so joinTree stays null and later code tests that
        // null to choose between a plain select and a join.
        if(filterByGroupScope)
        {
            joinClause = "and summaries."+JobSummariesTable.Col.OWNER_GROUP+" = ? ";
        }
        else
        {
            joinTree = new TableJoinTree(
                JobSummariesTable.name()+" summaries",
                JobRightsTable.name()+" rights",
                "summaries.job_id",
                "rights.job_id",
                false);
            
            // The bit test keeps only rights rows whose job_right mask includes the VIEW_JOB bit.
            joinClause = "and rights.user_ref = ? and "+
                LUIMain.getMainDBPlugin().getBitTestString(
                    "rights.job_right",
                    Integer.toString(UserRightType.VIEW_JOB.mValue))+" > 0 ";
        }
        // Each bind uses ++paramIdx, so the first placeholder gets index 1, as JDBC parameters
        // start at 1.
        int paramIdx = 0;
        StringBuilder columnsClauseBuilder = new StringBuilder();
        columnsClauseBuilder.append("summaries.").append(JobSummariesTable.Col.JOB_ID)
            .append(',')
            .append("summaries.").append(JobSummariesTable.Col.FULL_JOB_ID)
            .append(',')
            .append("summaries.").append(JobSummariesTable.Col.TITLE);
        String columnsClause = columnsClauseBuilder.toString();
        StringBuilder filteredQueryBuilder = new StringBuilder();
        filteredQueryBuilder.append(" summaries."+JobSummariesTable.Col.CONTAINER_SEQ_NO)
            .append("=? and summaries."+JobSummariesTable.Col.LIST_SEQ_NO);
        // A dataset-members source has jobs with no list number, so the list column is tested for
        // null and takes no placeholder.
        if (aSource instanceof DatasetMembersSource)
        {
            filteredQueryBuilder.append(" is null "); //for DATASET_MEMBERS container
        }
        else
        {
            filteredQueryBuilder.append("=? "); //for HOSTED_RECIPIENT_LIST container 
        }
        String filteredQuery = filteredQueryBuilder.toString();

        SourceJobRequirementsType sjr = aParameters.getmSourceJobRequirements();
        if (sjr == SourceJobRequirementsType.ANY_JOB)
        {
            String query;
            // A non-null tree means the rights table must be joined, so the database plugin builds
            // the join syntax.
            if (joinTree != null)
            {
                query = 
                    LUIMain.getMainDBPlugin().getJoin(
                        columnsClause, 
                        joinTree,
                        filteredQuery+
                        joinClause+
                        " order by summaries.job_id desc");
            }
            else
            {
                query = 
                    "select "+columnsClause+
                    " from "+JobSummariesTable.name()+" summaries where "+
                    filteredQuery+
                    joinClause+
                    " order by summaries.job_id desc";
            }
            mStatement = aConn.prepareStatement(query);
            // Parameters follow the SQL order: container number, list number if a placeholder was
            // written for it, then the access filter value.
            mStatement.setInt(++paramIdx, Integer.parseInt(containerSeqNo));
            if (aSource instanceof HostedRecipientListSource)
                mStatement.setInt(++paramIdx, Integer.parseInt(listSeqNo));
        }
        else
        {
            // The catalog join builds on the rights join when one exists, or else starts directly
            // from the summaries table.
            TableJoinTree joinTreeCat = (joinTree != null)
                ? new TableJoinTree(
                    joinTree,
                    JobCatalogTable.name() + " jobCat",
                    "summaries." + JobSummariesTable.Col.JOB_ID,
                    "jobCat." + JobCatalogTable.Col.JOB_ID,
                    false)
                : new TableJoinTree(
                    JobSummariesTable.name() + " summaries",
                    JobCatalogTable.name() + " jobCat",
                    "summaries." + JobSummariesTable.Col.JOB_ID,
                    "jobCat." + JobCatalogTable.Col.JOB_ID,
                    false);
            TableJoinTree joinTreeTabCat = new TableJoinTree(
                    joinTreeCat,
                    TablesCatalogTable.name() + " tabCat",
                    "jobCat." + JobCatalogTable.Col.TABLE_INDEX,
                    "tabCat." + TablesCatalogTable.Col.TABLE_INDEX,
                    false);
            // Placeholder order here is container, list (hosted lists only), personal profile,
            // then the group or user value from joinClause.
            String query = 
                LUIMain.getMainDBPlugin().getJoin(
                    columnsClause, 
                    joinTreeTabCat,
                    filteredQuery+
                    "and tabCat."+TablesCatalogTable.Col.PERSONAL_PROFILE+" = ? "+
                    joinClause+
                    "order by summaries.job_id desc");
            mStatement = aConn.prepareStatement(query);
            mStatement.setInt(++paramIdx, Integer.parseInt(containerSeqNo));
            if (aSource instanceof HostedRecipientListSource)
                mStatement.setInt(++paramIdx, Integer.parseInt(listSeqNo));
            // Binding true keeps only jobs whose table is marked as a personal profile.
            mStatement.setBoolean(++paramIdx, true); //personal profile filter
        }
        // This is always the last placeholder, because joinClause follows every other condition in
        // both query forms.
        if(filterByGroupScope)
        {
            mStatement.setString(++paramIdx, aUser.getmGroup());
        }
        else
        {
            mStatement.setInt(++paramIdx, aUser.getmRef());
        }
        mResultSet = mStatement.executeQuery();
    }

    @Override
    protected JobResponseSourceJobInfo getNextFromResultSet()
            throws SQLException
    {
        if (mResultSet != null)
        {
            // Columns are read by position 1 to 3, matching the order of columnsClause; for
            // example full id "A12" and title "Spring" give the label "A12 - Spring".
            return new JobResponseSourceJobInfo(
                    (String)getValueFromResultSet(1, JobSummariesTable.Col.JOB_ID.getDataType()),
                    getValueFromResultSet(2, JobSummariesTable.Col.FULL_JOB_ID.getDataType()) + " - " + 
                    getValueFromResultSet(3, JobSummariesTable.Col.TITLE.getDataType()));
        }
        // With no result set there is nothing to read, so work is stopped and null is returned.
        stopWork();
        return null;
    }
}
