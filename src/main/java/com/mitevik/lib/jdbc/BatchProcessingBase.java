package com.mitevik.lib.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * <p>This class is a base class that can be used for performing batch processing of data against database
 * via a set of PreparedStatement objects. It takes care to check if the used connection supports batch
 * updates and switch between the use of batch updates or individual updates.
 * </p><p>
 * Since some functionality is shared across the different possible set up batch processors (which
 * depending on whether they use a driving iterator to feed in data or not with different behaviors
 * for preparing batches) this class does not have a complete public interface but should only
 * be considered a base class for specific processors.
 * </p>
 */
public abstract class BatchProcessingBase {

	/**
	 * Size of a flush, compared against rows registered times the number of statements.
	 */
	private int mBatchSize;
	/**
	 * Commit threshold, compared against summed update counts rather than rows.
	 */
	private int mCommitSize;
	protected final Connection mConnUpdate;
	protected PreparedStatement[] mStatements;
	protected int mUpdateCount;
	protected boolean mUseBatches;
	private int mBatchCount;
	private int mLastCommittedCount;

	public interface BatchLogger {
		void logMessageAfterBatch();
		void logMessageAfterCompletion();
	}

	/**
	 * Creates a batch processor for the given connection
	 *
	 * @param connection
	 *            the connection to process batches against
	 */
	protected BatchProcessingBase(Connection connection) {
		mConnUpdate = connection;
		try {
			// Any failure while reading metadata, Errors included, falls back to calling
			// executeUpdate per row.
			mUseBatches = mConnUpdate.getMetaData().supportsBatchUpdates();
		}
		catch (Throwable t) {
			mUseBatches = false;
		}
	}

	/**
	 * Resets the batch and commit counters. mUpdateCount is not reset here.
	 */
	protected void setupForNewBatch(int batchSize, int commitSize, PreparedStatement... statements) {
		mStatements = statements;
		mBatchSize = batchSize;
		mCommitSize = commitSize;
		mBatchCount = 0;
		mLastCommittedCount = 0;
	}

	protected void completeLeftoverBatch(BatchLogger logger) throws SQLException
	{
		// complete leftover batch
		if (mUseBatches && mBatchCount > 0) {
			for(PreparedStatement statement : mStatements) {
				for(int entryCount : statement.executeBatch())
					mUpdateCount += entryCount;
				statement.clearBatch();
			}
		}
		mConnUpdate.commit();
		if (logger != null)
			logger.logMessageAfterCompletion();
	}


	protected void processRow(BatchLogger logger) throws SQLException
	{
	// perform update, either via registering a batch or executing new
		if (mUseBatches) {
			for(PreparedStatement statement : mStatements)
				statement.addBatch();
			// Counts statement executions, not rows. With 3 statements and batchSize 10, the flush
			// happens on the 4th row (3 * 4 = 12 >= 10).
			if (mStatements.length * ++mBatchCount >= mBatchSize) {
				for(PreparedStatement statement : mStatements) {
					for(int entryCount : statement.executeBatch())
						mUpdateCount += entryCount;
					statement.clearBatch();
				}
				mBatchCount = 0;
			}
		}
		else {
			for(PreparedStatement statement : mStatements)
				mUpdateCount += statement.executeUpdate();
		}

		// commit transaction bundling operation
		if (mUpdateCount >= mLastCommittedCount + mCommitSize) {
			mConnUpdate.commit();
			mLastCommittedCount = mUpdateCount;
			if (logger != null)
				logger.logMessageAfterBatch();
		}
	}

	public int getmUpdateCount() {
		return mUpdateCount;
	}

	/**
	 * Close failures are ignored, so every statement gets a close attempt. mStatements must
	 * already be set by setupForNewBatch.
	 */
	public void closeStatements() {
		for(PreparedStatement statement : mStatements) {
			try {
				statement.close();
			}
			catch (Exception ignored) {}
		}
	}
}
