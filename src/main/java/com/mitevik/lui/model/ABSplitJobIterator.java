/*
 * Streams the job ids of A/B split job summaries, one string per result row. The constructor
 * stores the list type, the sort direction and the cache scope filter before calling
 * prepareWork(). initIterator() turns these into one prepared query and runs it, and
 * getNextFromResultSet() reads the id from each row. The query joins the A/B summaries to the job
 * summaries and filters on owner or rights according to the filter type. It also filters on state
 * according to the list type. Query parameters are collected in the order their placeholders are
 * appended to the where clause.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.jdbc.DatabaseDrivenIterator;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.tables.ABSplitJobSummariesTable;
import com.mitevik.lui.db.tables.JobRightsTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.JobFilterType;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.v06.JobListType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

public class ABSplitJobIterator extends DatabaseDrivenIterator<String>
{
	private JobListType mJobListType;
	private	boolean mSortDescending;
	private ZCacheScopeFilterSettings mCacheScopeFilter;
	
    protected void initIterator() throws SQLException, InternalServerException
	{
		// Only abSummaries.job_id is requested, so column 1 of every row is the job id, even when
		// a count column is appended for group filtering.
		mStatement = getABSplitJobSelectStatement("abSummaries.job_id", 
											   mJobListType, 
											   mSortDescending, 
											   mCacheScopeFilter, mConn);
		mResultSet = mStatement.executeQuery();
	}

	public ABSplitJobIterator(JobListType pJobListType, boolean pSortDescending, ZCacheScopeFilterSettings pCacheScopeFilter) throws InternalServerException
	{
		// The fields are assigned before prepareWork() so that they already hold their values when
		// the statement is built from them.
		mJobListType = pJobListType;
		mSortDescending = pSortDescending;
		mCacheScopeFilter = pCacheScopeFilter;
		prepareWork();
	}

	protected String getNextFromResultSet() throws SQLException
	{
		return mResultSet.getString(1);
	}
	
	private static PreparedStatement getABSplitJobSelectStatement(
			String pColumnNames, 
			JobListType pJobListType, 
			boolean pSortDescending, 
			ZCacheScopeFilterSettings pCacheScopeFilterSettings, Connection pConn) 
	throws SQLException, InternalServerException
	{
		// Each condition added to the where clause appends its value here at the same time,
		// keeping the list aligned with the '?' placeholders.
		Vector<Object> tParameters = new Vector<>();
		
		StringBuilder tWhereClause = getABSplitJobSelectWhereClause(tParameters, pCacheScopeFilterSettings, pJobListType);
		SystemDatabasePlugin tDBPlugin = LUIMain.getMainDBPlugin();
		
		String tGroupByClause = "";
		String tSql = null;
		// Base join links each A/B summary's variant_job_id to the matching job summary; the
		// rights join below is layered on top of this tree.
		TableJoinTree tTableJoinTree = new TableJoinTree(ABSplitJobSummariesTable.name() + " abSummaries", JobSummariesTable.name() + " summaries", "abSummaries.variant_job_id", "summaries.job_id", false);
		// OWNER_UNKNOWN is checked first because it must not join the rights table: a left-out
		// rights join plus a not-exists test selects jobs that have no rights rows at all.
		if (pCacheScopeFilterSettings != null && pCacheScopeFilterSettings.mFilterType == JobFilterType.OWNER_UNKNOWN)
		{
			// if we look for jobs with unknown owner, we have to check to make sure the jobs does not have any rights
			JobIteratorBase.addCondition(tWhereClause, "not exists(select rights.job_id from " + JobRightsTable.name() + " rights where rights.job_id = summaries.job_id)");
			// in this special case we don't have to join with the rights table since we want jobs w/o rights anyway
			tSql = tDBPlugin.getJoin(pColumnNames, tTableJoinTree, tWhereClause.toString());
		}
		else
		{
			// add joins if needed
			if (pCacheScopeFilterSettings != null && (pCacheScopeFilterSettings.mFilterType == JobFilterType.USER_HAS_ANY_RIGHT || pCacheScopeFilterSettings.mFilterType == JobFilterType.OWNER_IS_IN_SELECTED_GROUP))
			{
				// USER_HAS_ANY_RIGHT depends on this join because its where condition refers to
				// rights.user_ref.
				tTableJoinTree = new TableJoinTree(tTableJoinTree, JobRightsTable.name() + " rights", "summaries.job_id", "rights.job_id", true);
				if (pCacheScopeFilterSettings.mFilterType == JobFilterType.OWNER_IS_IN_SELECTED_GROUP)
				{
					// A job with several matching rights rows would otherwise come back once per
					// row. For example, three rights rows for one job become one row with a count
					// of 3.
					tGroupByClause = " group by " + pColumnNames;
					pColumnNames += ", count(rights.user_ref)";
				}
			}
			tSql = tDBPlugin.getJoin(pColumnNames, tTableJoinTree, tWhereClause.toString()) + tGroupByClause;
		}
		// Ordering is on the job id, ascending unless pSortDescending is set.
		return DBUtil.createPreparedStatement(tSql + " order by abSummaries.job_id" + (pSortDescending ? " desc" : ""), tParameters, pConn);
	}

	/**
	 * Returns an empty builder when both the filter and the list type are null, so the query then
	 * has no conditions and no parameters.
	 */
	private static StringBuilder getABSplitJobSelectWhereClause(Vector<Object> pParameters, ZCacheScopeFilterSettings pCacheScopeFilterSettings, JobListType pJobListType) throws InternalServerException
	{
		StringBuilder tWhereClause = new StringBuilder();

		if (pCacheScopeFilterSettings != null)
		{
			if (pCacheScopeFilterSettings.mFilterType == JobFilterType.USER_IS_OWNER)
			{
				JobIteratorBase.addCondition(tWhereClause, "summaries.owner_ref = ?");
				pParameters.add(pCacheScopeFilterSettings.mUserRef);
			}
			else if (pCacheScopeFilterSettings.mFilterType == JobFilterType.OWNER_IS_IN_SELECTED_GROUP)
			{
				JobIteratorBase.applyOwnerIsInSelectedGroupFilter(pParameters, tWhereClause, pCacheScopeFilterSettings);
			}
			else if (pCacheScopeFilterSettings.mFilterType == JobFilterType.USER_HAS_ANY_RIGHT)
			{
				JobIteratorBase.addCondition(tWhereClause, "rights.user_ref = ?");
				pParameters.add(pCacheScopeFilterSettings.mUserRef);
			}
		}

		if (pJobListType != null)
		{
			// Exactly one state value is added for any non-null list type, matching this single
			// placeholder.
			JobIteratorBase.addCondition(tWhereClause, "abSummaries.state = ?");
			switch (pJobListType)
			{
				case HANDLED:
					pParameters.add(ABSplitJob.CombinedJobState.HANDLED.toString());
					break;

				case UNHANDLED:
					pParameters.add(ABSplitJob.CombinedJobState.UNHANDLED.toString());
					break;

				// Every list type other than HANDLED and UNHANDLED, for example any further enum
				// value, selects jobs in state NEW.
				default:
					pParameters.add(ABSplitJob.CombinedJobState.NEW.toString());
					break;
			}
		}
		return tWhereClause;
	}
}
