package com.mitevik.lui.model.it019;

import com.mitevik.lui.report.model.it012.ReportEventDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Results representation object to be used in the <code>CacheItem</code>.
 */
public class DistributionReportResultBuffer extends ReportResultDataBuffer<DistributionReportResultBuffer.DistributionReportDataSourceResultBuffer> {

    /**
     * <code>serialVersionUID</code> 
     */
    private static final long serialVersionUID = 3291232915984728879L;

    /**
     * Whether the open rate metric is disabled
     */
    private final boolean mOpenRateMetricDisabled;

    /**
     * Stored as passed, without a copy, so the vector is shared with the caller.
     */
    private Vector<Long> mIntervalBorders;

    /**
     * Initializing constructor.
     * 
     * @param connection - a <code>Connection</code> value
     * @param user a <code>User</code> value
     * @param dataSources a <code>Vector</code> of report data sources
     * @param resultsPerDataSource results per report interval by data source ID
     * @param viralReachResults viral reach results per report interval by data source ID, or null
     * @param startTime a <code>long</code> value
     * @param intervalBorders a <code>Vector</code> of interval borders
     * @param endTime a <code>long</code> value
     * @param lastUpdateTime a <code>long</code> value
     * @throws SQLException in case of problems with the DB
     */
    public DistributionReportResultBuffer(
        Connection connection,
        User user,
        Vector<ReportEventDataSource> dataSources,
        HashMap<String, double[]> resultsPerDataSource,
        HashMap<String, Vector<double[]>> viralReachResults,
        long startTime,
        Vector<Long> intervalBorders,
        long endTime,
        long lastUpdateTime
    ) throws SQLException {
        super(startTime, endTime, lastUpdateTime);
        
        // One buffer per data source. A data source absent from resultsPerDataSource gets null
        // results.
        mBuffersPerDataSource = new HashMap<String, DistributionReportDataSourceResultBuffer>();

        mIntervalBorders = intervalBorders;

        for (ReportEventDataSource dataSource : dataSources) {

            final DistributionReportDataSourceResultBuffer buffer = new DistributionReportDataSourceResultBuffer();
            buffer.mResultsPerReportInterval = resultsPerDataSource.get(dataSource.getmID());
            // Viral reach results are kept only for data sources that include all forward levels.
            // Otherwise the value is null, as it also is when the whole map is null.
            buffer.mViralReachResultsPerReportInterval =
                dataSource.ismIncludeAllForwardLevels() && viralReachResults != null
                ?
                viralReachResults.get(dataSource.getmID())
                :
                null;

            // A repeated data source ID replaces the earlier buffer.
            mBuffersPerDataSource.put(dataSource.getmID(), buffer);
        }
        // Runs only after every data source has a buffer in the map.
        isBufferOutdated(connection, dataSources, true);

        // Fixed from the user's setting at construction time; later changes to the user do not
        // affect it.
        mOpenRateMetricDisabled = !user.isOpenRateMetricEnabled();
    }

    /**
     * @return - whether the open rate metric is disabled
     */
    public boolean isOpenRateMetricDisabled() {
        return mOpenRateMetricDisabled;
    }

    /**
     * Returns buffered report data for the given data source.
     * 
     * Please note that buffered data can be outdated.
     * 
     * @param dataSourceID a <code>String</code> value
     * @return a <code>DistributionReportDataSourceResultBuffer</code> value
     */
    public DistributionReportDataSourceResultBuffer getBuffer(String dataSourceID) {
        return mBuffersPerDataSource.get(dataSourceID);
    }

    /**
     * @return - an <code>Vector<Long></code> value
     */
    public Vector<Long> getIntervalBorders() {
        return mIntervalBorders;
    }

    /**
     * Buffer for a single data source.
     */
    public static class DistributionReportDataSourceResultBuffer extends ReportResultDataBuffer.DataSourceResultBufferBase {

        /**
         * <code>serialVersionUID</code> 
         */
        private static final long serialVersionUID = 8119777679291397409L;

        /**
         * Results per report interval.
         */
        private double[] mResultsPerReportInterval;

        /**
         * Null unless the data source includes all forward levels and the constructor received
         * viral reach results for it.
         */
        private Vector<double[]> mViralReachResultsPerReportInterval;

        /**
         * @return - a <code>double[]</code> value
         */
        public double[] getResultsPerReportInterval() {
            return mResultsPerReportInterval;
        }

        /**
         * @return - a <code>Vector<double[]></code> value
         */
        public Vector<double[]> getViralReachResultsPerReportInterval() {
            return mViralReachResultsPerReportInterval;
        }

    }

}
