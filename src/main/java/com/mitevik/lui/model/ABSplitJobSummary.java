/*
 * Caches one A/B split job's summary row: its ID, full ID, title, combined state and the ID of its
 * first variant job. One constructor reads the row for a job ID from the A/B split summaries table
 * and throws SummaryNotFoundException when none exists. The other copies the fields from a live
 * ABSplitJob and immediately writes them back through updateDB, which inserts or updates the row
 * by job ID.
 */
package com.mitevik.lui.model;

import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.ABSplitJobSummariesTable;
import com.mitevik.lui.model.it019.ABSplitJob;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ABSplitJobSummary implements JobSummary
{
	private String mJobID;
	private String mFullJobID;
	private String mTitle;
	private ABSplitJob.CombinedJobState mState;
	private String mFirstVariantJobId;

	public ABSplitJobSummary(ABSplitJob pMailJob) throws SQLException
	{
		initFromJobAndUpdateDB(pMailJob);
	}

	public ABSplitJobSummary(String pJobID) throws SQLException, SummaryNotFoundException
	{
		Connection tConn = null;
		PreparedStatement tStatement = null;
		try
		{
			tConn = LUIMain.getMainDBConnection();
			tStatement = tConn.prepareStatement("select full_job_id, title, state, variant_job_id from " + ABSplitJobSummariesTable.name() + " where job_id=?");
			tStatement.setString(1, pJobID);
			ResultSet tResultSet = tStatement.executeQuery();
			if (!tResultSet.next())
				throw new SummaryNotFoundException(pJobID);

			mJobID = pJobID;
			mFullJobID = tResultSet.getString(1);
			mTitle = tResultSet.getString(2);
			// Reads back the state that updateDB writes with toString(); valueOf throws
			// IllegalArgumentException if the stored text names no constant.
			mState = ABSplitJob.CombinedJobState.valueOf(tResultSet.getString(3));
			mFirstVariantJobId = tResultSet.getString(4);
		}
		finally
		{
			try
			{
				tStatement.close();
			}
			catch (Exception e)
			{
				// nothing to do
			}
			try
			{
				LUIMain.releaseMainDBConnection(tConn);
			}
			catch (Exception e)
			{
				// nothing to do
			}
		}
	}

	public synchronized void initFromJob(ABSplitJob pMailJob)
	{
		assert pMailJob != null;
		// Once an ID is set, the summary may only be refreshed from the same job.
		assert mJobID == null || mJobID.equals(pMailJob.getmID()) : "ID doesn't match: " + mJobID + " != " + pMailJob.getmID();

		mJobID = pMailJob.getmID();
		mFullJobID = pMailJob.getmFullID();
		mTitle = pMailJob.getmTitle();
		// Needs the job to have a first variant job; this is the variant_job_id that the split job
		// iterator joins on.
		mFirstVariantJobId = pMailJob.getFirstVariantJob().getmID();
		mState = pMailJob.getJobState();
	}

	public synchronized void initFromJobAndUpdateDB(ABSplitJob pMailJob) throws SQLException
	{
		initFromJob(pMailJob);
		updateDB();
	}

	private synchronized void updateDB() throws SQLException
	{
		Connection tConn = null;
		PreparedStatement tStatement = null;
		PreparedStatement tStatement2 = null;
		try
		{
			tConn = LUIMain.getMainDBConnection();
			// determine if we update or insert
			tStatement = tConn.prepareStatement("select job_id from " + ABSplitJobSummariesTable.name() + " where job_id=?");
			tStatement.setString(1, mJobID);
			ResultSet tResultSet = tStatement.executeQuery();
			// An existing row with this job ID selects update, otherwise insert; both statements
			// list their columns so that parameters 1 to 5 bind the same fields, with job_id last.
			if (tResultSet.next())
			{
				tStatement.close();
				tStatement = tConn.prepareStatement("update " + ABSplitJobSummariesTable.name() + " set full_job_id=?, title=?, state=?, variant_job_id=? where job_id=?");
			}
			else
			{
				tStatement.close();
				tStatement = tConn.prepareStatement("insert into " +  ABSplitJobSummariesTable.name() + " (full_job_id, title, state, variant_job_id, job_id) values (?,?,?,?,?)");
			}
			tStatement.setString(1, mFullJobID);
			tStatement.setString(2, mTitle);
			tStatement.setString(3, mState.toString());
			tStatement.setString(4, mFirstVariantJobId);
			tStatement.setString(5, mJobID);
			tStatement.executeUpdate();
			tStatement.close();
			// The write is committed on this connection before the connection is released in the
			// finally block.
			tConn.commit();
		}
		finally
		{
			try	{ tStatement.close(); } catch (Exception e) {}
			try	{ tStatement2.close(); } catch (Exception e) {}
			try	{ LUIMain.releaseMainDBConnection(tConn); } catch (Exception e) {}
		}
	}

	@Override
    public synchronized String getmJobID()
	{
		return mJobID;
	}

	@Override
    public synchronized String getmFullJobID()
	{
		return mFullJobID;
	}

	@Override
    public synchronized String getmTitle()
	{
		return mTitle;
	}

	public synchronized ABSplitJob.CombinedJobState getmState()
	{
		return mState;
	}
	
	public String getmFirstVariantJobId()
	{
		return mFirstVariantJobId;
	}

	/**
	 * Thrown by the lookup constructor when no row matches the job ID.
	 */
	public static class SummaryNotFoundException extends Exception
	{
		public SummaryNotFoundException(String pJobID)
		{
			super("Summary for job " + pJobID + " not found in DB table");
		}
	}
}
