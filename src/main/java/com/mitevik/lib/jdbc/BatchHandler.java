package com.mitevik.lib.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class is convenience class for clients of BatchProcessingBase which supports calling a single
 * PreparedStatement only.
 *
 */
public class BatchHandler extends BatchProcessingBase {

	/**
	 * Creates a BatchHandler for the given connection
	 *
	 * @param connection
	 *            the connection to process batches against
	 */
	public BatchHandler(Connection connection) {
		super(connection);
	}

	/**
	 * The argument order differs from the base overload. With a single statement, batchSize counts
	 * rows directly: batchSize 50 flushes every 50th row.
	 */
	public void setupForNewBatch(PreparedStatement statement, int batchSize, int commitSize) {
		super.setupForNewBatch(batchSize, commitSize, statement);
	}

	/**
	 * A null logger means no completion message is sent.
	 */
	public void completeLeftoverBatch() throws SQLException {
		super.completeLeftoverBatch((BatchLogger)null);
	}

	/**
	 * A null logger means no message is sent after a commit.
	 */
	public void processRow() throws SQLException {
		super.processRow((BatchLogger)null);
	}
}
