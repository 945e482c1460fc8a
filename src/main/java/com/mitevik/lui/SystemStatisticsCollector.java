/*
 * Declares a statistics collector: it records sent amounts and request counts, stores request
 * statistics, sets the update time and update mail flag, and reads the last result through a
 * caller-supplied JDBC Connection.
 */
package com.mitevik.lui;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lui.report.model.SystemStatisticsResult;

import java.sql.Connection;
import java.sql.SQLException;

public interface SystemStatisticsCollector {

    public long getLastExecuteTimestamp();

    public long getExpectedNextUpdateTime();

    public void setUpdateTime(String updateTime);

    public void setUpdateMailEnabled(boolean updateMailEnabled);

    public void updateSentStatistics(long amountSentInXSeconds) throws ZXObjectStoreException;

    public void addLUIRequest(long amount);

    public void addLISTRequest(long amount);

    public SystemStatisticsResult getLastStatisticsResult(Connection con) throws SQLException;

    public void storeRequestStatistics() throws ZXObjectStoreException;
}
