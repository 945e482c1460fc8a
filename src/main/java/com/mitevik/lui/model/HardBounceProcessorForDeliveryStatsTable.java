/*
 * Marks addresses as hard-bounced for one job in the delivery stats table, reusing one prepared
 * update whose bounced flag and job ID are bound once, while the address is bound on each call.
 * Callers construct it, call registerHardBounceForAddress once per address, then close it, which
 * runs any queued batch and commits.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class HardBounceProcessorForDeliveryStatsTable implements AutoCloseable {
    private String mJobID;
    private PreparedStatement mStmt;
    private boolean mIsBatchInsertSupported;
    private int mBatchCount;
    private int mCommitCount;

    public HardBounceProcessorForDeliveryStatsTable(Connection connection, String jobID) throws SQLException {
        mJobID = jobID;
        mStmt = connection.prepareStatement("update " + JobDeliveryStatsTable.name() +
                " set " + JobDeliveryStatsTable.Col.BOUNCED + "=" +
                "? where " + JobDeliveryStatsTable.Col.JOB_ID +
                "=? and " + JobDeliveryStatsTable.Col.UEMAIL + "=?");
        mStmt.setBoolean(1, true);
        mStmt.setString(2, mJobID);
        // The connection decides whether updates are queued as a batch or run one at a time.
        mIsBatchInsertSupported = LUIMain.getMainDBPlugin().isBatchInsertSupported(mStmt.getConnection());
    }

    public void registerHardBounceForAddress(String unifiedEmailAddress) throws InternalServerException {
        try {
            mStmt.setString(3, unifiedEmailAddress);
            if (mIsBatchInsertSupported) {
                mStmt.addBatch();
                ++mBatchCount;
                // Queued updates are sent in groups of 100.
                if (mBatchCount >= 100) {
                    mStmt.executeBatch();
                    mStmt.clearBatch();
                    // Binds the fixed job parameters again after clearing the batch, so every
                    // later addBatch carries them.
                    mStmt.setBoolean(1, true);
                    mStmt.setString(2, mJobID);
                    mBatchCount = 0;
                }
            }
            else {
                mStmt.execute();
            }
            // Counts every registration, batched or not. With batching on, the 1000th call has
            // just sent its 100th queued row, so the commit covers every update so far.
            ++mCommitCount;
            if (mCommitCount >= 1000) {
                mCommitCount = 0;
                mStmt.getConnection().commit();
            }
        }
        catch (SQLException e) {
            throw new InternalServerException("Error writing bounce info to delivery stats table", e);
        }
    }

    @Override
    public void close() throws SQLException {
        if (mStmt != null) {
            try {
                if (mIsBatchInsertSupported && mBatchCount > 0) {
                    mStmt.executeBatch();
                }
                Connection connection = mStmt.getConnection();
                connection.commit();
            }
            finally {
                // Runs even if the batch or the commit throws, so the statement is closed in every
                // case.
                mStmt.close();
            }
        }
    }
}
