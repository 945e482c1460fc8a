/*
 * Streams the rows of a driving query into batched update statements. setupForNewBatch stores the
 * query, a ResultSetConsumer that copies the current row into the update statements, and two
 * Runnables that are wrapped as the batch logger. process goes through the superclass, which calls
 * executeProcessor. That method iterates the query's rows, hands each row to the consumer and then
 * to processRow, flushes the remainder, and always closes the driving statement.
 */
package com.mitevik.lib.jdbc;

import com.mitevik.lib.logging.EMailNotifyLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ResultSetBatchProcessor extends BatchProcessor {

    /**
     * Called once per row with the cursor positioned on that row; it should set parameters on the
     * update statements rather than advance rs.
     */
    public interface ResultSetConsumer {
        void accept(ResultSet rs) throws SQLException;
    }

    private ResultSetConsumer mStatementValuesSetter;
    private PreparedStatement mDrivingStatement;
	private EMailNotifyLogger mLogger;
    private BatchProcessingBase.BatchLogger mBatchLogger;

    public ResultSetBatchProcessor(Connection conn) {
        super(conn);
    }

    public ResultSetBatchProcessor(Connection conn, EMailNotifyLogger logger) {
        this(conn);
        mLogger = logger;
    }

    public void setupForNewBatch(final PreparedStatement drivingStatement, final ResultSetConsumer statementValuesSetter,
                                 final Runnable afterBatchLogger, final Runnable afterCompletionLogger,
                                 int maxBatchSize, int maxUncommitedCount, PreparedStatement... updateStatements) {
        super.setupForNewBatch(maxBatchSize, maxUncommitedCount, updateStatements);
        mDrivingStatement = drivingStatement;
        mStatementValuesSetter = statementValuesSetter;

        // Both callbacks run synchronized on this anonymous logger, so the after-batch and
        // after-completion messages never run at the same time through it.
        mBatchLogger = new BatchProcessingBase.BatchLogger() {
            @Override
            public synchronized void logMessageAfterBatch() {
                afterBatchLogger.run();
            }

            @Override
            public synchronized void logMessageAfterCompletion() {
                afterCompletionLogger.run();
            }
        };
    }

    public void process() throws SQLException, WorkerException 
	{
		try
		{
			super.process();
		}
		catch (RuntimeException|SQLException e){
			throw e;
		}
		catch (Exception e) {
			throw (WorkerException)e;
		}
    }

    protected void executeProcessor() throws SQLException {
        try
        {
            long rowCounter = 0;
            // The result set is not closed on its own; the finally block closes the statement that
            // produced it, which by JDBC rules also closes its current result set.
            ResultSet rs = mDrivingStatement.executeQuery();
            while (rs.next()){
                mStatementValuesSetter.accept(rs);
                processRow(mBatchLogger);
                // The counter only advances when a logger is set, because && skips ++rowCounter
                // otherwise. With a logger, row 10,000 gives 10000 % 10000 = 0 and logs, while row
                // 9,999 does not.
                if (mLogger != null && ++rowCounter % 10_000 == 0) {
                    mLogger.log("Processing database query. Currently processed " + rowCounter + " rows...");
                }
            }
            // Flushes rows queued since the last full batch; this is skipped if an exception
            // leaves the loop.
            completeLeftoverBatch(mBatchLogger);
        }
        finally
        {
            try
            {
                // Exceptions from close are swallowed so they cannot replace an exception thrown
                // from the try block.
                mDrivingStatement.close();
            }
            catch (Exception e){
            }
        }
    }
}
