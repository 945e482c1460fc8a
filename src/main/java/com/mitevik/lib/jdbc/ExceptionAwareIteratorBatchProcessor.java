package com.mitevik.lib.jdbc;

import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.util.ExceptionAwareIterator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * <p>This class is a base class that can be used for performing batch processing of data against database
 * via a set of PreparedStatement objects. It takes care to check if the used connection supports batch
 * updates and switch between the use of batch updates or individual updates.
 * </p><p>
 * This implementation uses an iterator to drive data to the predefined PreparedStatement objects and
 * makes sure to handle all logic needed to chunk the data into batches and fill the batches with data
 * cycling through the iterator.
 * </p>
 */
public class ExceptionAwareIteratorBatchProcessor<T> extends BatchProcessor {

	/**
	 * Interface used to drive the ExceptionAwareIteratorBatchProcessor with the data needed to
	 * set the values for a specific data point on the prepared statements.
	 */
	public interface DrivingIteratorWorker<T> extends BatchLogger {
		/**
		 * A call to this method is made for each data point to update, to allow the worker to
		 * fill in values for the prepared statements given in setupForNewBatch
		 * @param data The data passed from the iterator
		 * @return True, if the row should be processed on the statements, false otherwise
		 * @throws SQLException
		 * @throws WorkerException
		 */
		boolean setStatementValues(T data) throws SQLException, WorkerException;

		/**
		 * No-op defaults, so a worker only has to implement setStatementValues.
		 */
		@Override default void logMessageAfterBatch() {}
		@Override default void logMessageAfterCompletion() {}
	}

	private ExceptionAwareIterator<T> mDrivingIterator;
	private DrivingIteratorWorker<T> mIteratorWorker;

	private EMailNotifyLogger mLogger;

	/**
	 * Creates a batch processor for the given connection
	 *
	 * @param connection
	 *            the connection to process batches against
	 */
	public ExceptionAwareIteratorBatchProcessor(Connection connection) {
		super(connection);
	}
	
	/**
	 * Creates a batch processor for the given connection
	 *
	 * @param connection
	 *            the connection to process batches against
	 * @param logger
	 *            logger to accept log messages on the status of the processing            
	 */
	public ExceptionAwareIteratorBatchProcessor(Connection connection, EMailNotifyLogger logger) {
		super(connection);
		mLogger = logger;
	}

	/**
	 * Set up a batch processing
	 * 
	 * @param drivingIterator The iterator to process the elements of
	 * @param worker Interface to the caller of this class, implements the calling of the proper prepared statement and appropriate data once the current value in the iterator
	 *
	 * @param batchSize Number of statement blocks to execute at a time
	 * @param commitSize Number of statement blocks to execute before committing
	 */
	public void setupForNewBatch(ExceptionAwareIterator<T> drivingIterator, DrivingIteratorWorker<T> worker, int batchSize, int commitSize, PreparedStatement... statements) {
		// Goes through the BatchProcessor override, which marks the processor ready. The iterator
		// and worker must be non-null before process is called.
		super.setupForNewBatch(batchSize, commitSize, statements);

		mDrivingIterator = drivingIterator;
		mIteratorWorker = worker;
	}

	/**
	 * Processes the batch, that is
	 * - Setting up the statement based on the data to update from the iterator via calls to the worker
	 * - Executing the batch when multiple statement blocks have been registered in the statement as given in the setupForNewBatch
	 * - Committing the data when sufficient updates have been matched, as controlled by the value given in setupForNewBatch
	 */
	@Override
	public void process() throws SQLException, WorkerException, ExceptionAwareIterator.IteratorException
	{
		// Narrows the declared exceptions. The three listed types are rethrown unchanged, and any
		// other exception, runtime ones included, is wrapped in an IteratorException.
		try {
			super.process();
		}
		catch (SQLException | ExceptionAwareIterator.IteratorException | WorkerException gE) {
			throw gE; //throw same
		}
		catch (Exception e) {
			throw new ExceptionAwareIterator.IteratorException(e);
		}
	}


	@Override
	protected void executeProcessor() throws SQLException, ExceptionAwareIterator.IteratorException, WorkerException
	{
		// Only advanced when a logger is set. It counts every item taken from the iterator,
		// including ones the worker skipped.
		int rowCount = 0;
		while (mDrivingIterator.hasNext()) {
			// When the worker returns false, nothing is added to the statements and the batch and
			// commit counters are unchanged.
			if (mIteratorWorker.setStatementValues(mDrivingIterator.next()))
				processRow(mIteratorWorker);

			//log status upon each 100000 items processed
			if (mLogger!=null) {
				rowCount++;
				// Logs at 100000, 200000 and so on.
				if (rowCount % 100000 == 0) {
					mLogger.log("Processing data rows. Currently processed " + rowCount + " rows...");
	            }
	        }		
		}
		if (mLogger!=null) 
			mLogger.log("Completed processing data rows. Processed " + rowCount + " rows, done.");

		// complete leftover batch
		completeLeftoverBatch(mIteratorWorker);
	}
}
