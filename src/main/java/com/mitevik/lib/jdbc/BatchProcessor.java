package com.mitevik.lib.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * <p>This class is a base class that can be used for performing batch processing of data against database
 * via a set of PreparedStatement objects. It takes care to check if the used connection supports batch
 * updates and switch between the use of batch updates or individual updates.
 * </p><p>
 * Subclasses implement executeProcessor to feed the data to the predefined PreparedStatement objects;
 * process runs it once after setupForNewBatch and closes the statements afterwards.
 * </p>
 */
public abstract class BatchProcessor extends BatchProcessingBase {

	/**
	 * Creates a batch processor for the given connection
	 *
	 * @param connection
	 *            the connection to process batches against
	 */
	protected BatchProcessor(Connection connection) {
		super(connection);
	}

	private boolean mReadyToRun;

	/*
	 * NOTE: Do not call the following super class methods (and using getmUpdateCount):
	 * - setupForNewBatch(PreparedStatement...)
	 * - processRow
	 * - completeLeftoverBatch
	 */
	@Override
	public void setupForNewBatch(int batchSize, int commitSize, PreparedStatement... statements) {
		// Checked only with assertions enabled. It rejects a second setup before process has run.
		assert !mReadyToRun : "setupForNewBatch already called, call process instead";

		super.setupForNewBatch(batchSize, commitSize, statements);

		mReadyToRun = true;
	}


	/**
	 * Statements are closed and the ready flag is cleared even when executeProcessor throws. Each
	 * run therefore needs a fresh setupForNewBatch with new statements.
	 */
	protected void process() throws Exception
	{
		assert mReadyToRun : "Not yet ready, call setupForNewBatch first";
		try {
			executeProcessor();
		}
		finally {
			closeStatements();
			mReadyToRun = false;
		}
	}

	/**
	 * Implementations feed rows through processRow and finish with completeLeftoverBatch.
	 */
	protected abstract void executeProcessor() throws Exception;

	/**
	 * Exception encountered during the calling of the worker.
	 * This exception encapsulates the exception. In the handling it is sensible to
	 * unwrap the exception and treat it, which will often mean issuing the cause.
	 */
	public static class WorkerException extends Exception {
		/**
		 * The cause is kept as given so callers can unwrap it.
		 */
		public WorkerException(Throwable e) {
			super(e);
		}
	}
}
