/*
 * Drives a batched write against the main database connection for one list, identified by a
 * list-container and a list sequence number. Call prepare first: it stores both numbers and builds
 * one or two statements on the update connection held by the base class. After that, each
 * prepareRows call lets a caller-supplied RowPreparator bind values into those statements for a
 * session and message, processRow queues the row, and completeLeftoverBatch flushes the rest.
 * close closes the statements and gives the connection back to LUIMain.
 */
package com.mitevik.lib.jdbc;

import com.mitevik.lui.LUIMain;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class RecipientsDeliveryBatchHandler extends BatchProcessingBase implements AutoCloseable
{
	private int mListContainerSeqNo;
	private int mListSeqNo;

	public interface StatementPreparator
	{
		PreparedStatement prepareStatement(Connection conn) throws SQLException;
	}

	public interface RowPreparator
	{
		void prepareRows(PreparedStatement[] preparedStatements, int listContainerSeqNo, int listSeqNo, String sessionGUID, int messageSeqNo) throws SQLException;
	}

	public RecipientsDeliveryBatchHandler() throws SQLException
	{
		super(LUIMain.getMainDBConnection());
	}

	/**
	 * Returns this so calls can be chained. When a second preparator is given, both statements are
	 * created on mConnUpdate and passed to setupForNewBatch in that order; otherwise one statement
	 * is passed.
	 */
	public RecipientsDeliveryBatchHandler prepare(int listContainerSeqNo, int listSeqNo, StatementPreparator statementPreparator, StatementPreparator secondStatementPreparator, int maxBatchSize, int maxUncommitedCount) throws SQLException {
		mListContainerSeqNo = listContainerSeqNo;
		mListSeqNo = listSeqNo;
		if(secondStatementPreparator != null) {
			setupForNewBatch(maxBatchSize, maxUncommitedCount, statementPreparator.prepareStatement(mConnUpdate), secondStatementPreparator.prepareStatement(mConnUpdate));
		}
		else {
			setupForNewBatch(maxBatchSize, maxUncommitedCount, statementPreparator.prepareStatement(mConnUpdate));
		}
		return this;
	}

	public void completeLeftoverBatch() throws SQLException
	{
		// Passes null as the batch logger, so no per-batch or completion message is logged.
		completeLeftoverBatch(null);
	}

	public void prepareRows(RowPreparator rowPreparator, String sessionGUID, int messageSeqNo) throws SQLException {
		// Passes the statement array from the base class in the order that prepare created it,
		// together with the numbers prepare stored; calling this before prepare leaves both
		// numbers at 0.
		rowPreparator.prepareRows(mStatements, mListContainerSeqNo, mListSeqNo, sessionGUID, messageSeqNo);
	}

	public void processRow() throws SQLException
	{
		processRow(null);
	}

	@Override
	public void close()
	{
		// The statements are closed before the connection is released, so no statement remains
		// open on a pooled connection.
		closeStatements();
		LUIMain.releaseMainDBConnection(mConnUpdate);
	}
}
