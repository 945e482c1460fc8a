package com.mitevik.lui.model.it019;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.report.model.ResultID;
import com.mitevik.lui.report.model.it012.ReportEventDataSource;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Results representation object to be used in the <code>CacheItem</code>.
 */
public class DetailsReportResultBuffer extends ReportResultDataBuffer<DetailsReportResultBuffer.DetailsReportDataSourceResultBuffer> {

    /**
     * <code>serialVersionUID</code> 
     */
    private static final long serialVersionUID = 3291232915984728879L;

    /**
     * Initializing constructor.
     * 
     * @param connection - a <code>Connection</code> value
     * @param dataSources a <code>Vector</code> of report data sources
     * @param currentResultKey a <code>ResultID</code> value or null
     * @param mFingerPrintForResultKey a <code>String</code> value
     * @param totalRowCount an <code>int</code> value
     * @param countsForTop100Rows an <code>int[]</code> value 
     * @param profiles a <code>String[][]</code> values
     * @param startTime a <code>long</code> value
     * @param endTime a <code>long</code> value
     * @param lastUpdateTime a <code>long</code> value
     * @throws SQLException in case of problems with the DB
     */
    public DetailsReportResultBuffer(
        Connection connection,
        Vector<ReportEventDataSource> dataSources,
        ResultID currentResultKey,
        String mFingerPrintForResultKey,
        int totalRowCount,
        int[] countsForTop100Rows,
        String[][] profiles,
        long startTime,
        long endTime,
        long lastUpdateTime
    ) throws SQLException {
        // The base class receives the time range and the last update time before the map is built.
        super(startTime, endTime, lastUpdateTime);
        
        // The buffer is always created, but it is stored only when a result key is given; without
        // a key the map starts empty.
        final DetailsReportDataSourceResultBuffer buffer = new DetailsReportDataSourceResultBuffer();
        if (currentResultKey != null) {
            buffer.setTop100Counts(currentResultKey.mResultKey, totalRowCount, countsForTop100Rows, mFingerPrintForResultKey);
            buffer.setTop100Profiles(currentResultKey.mResultKey, profiles, mFingerPrintForResultKey);
        }
        
        mBuffersPerDataSource = new HashMap<String, DetailsReportDataSourceResultBuffer>();
        if (currentResultKey != null) {
            mBuffersPerDataSource.put(currentResultKey.mDataSourceId, buffer);
        }
        // Runs last, after the map holds any initial buffer.
        isBufferOutdated(connection, dataSources, true);
    }
    
    /**
     * Update buffer for the single data source with additionally computed data
     * 
     * @param resultKey a <code>ResultID</code> value
     * @param mFingerPrintForResultKey a <code>String</code> value
     * @param totalRowCount an <code>int</code> value
     * @param countsForTop100Rows an <code>int[]</code> value 
     * @param profiles a <code>String[][]</code> values
     */
    public void updateBufferForDataSource(
        ResultID resultKey,
        String mFingerPrintForResultKey,
        int totalRowCount,
        int[] countsForTop100Rows,
        String[][] profiles
    ) {
        // A data source's buffer is created on first use. An entry for the same result key is
        // replaced, not merged.
        final String dataSourceID = resultKey.mDataSourceId;
        final DetailsReportDataSourceResultBuffer buffer = 
            mBuffersPerDataSource.computeIfAbsent(
                dataSourceID, 
                k -> new DetailsReportDataSourceResultBuffer()
            );
        
        buffer.setTop100Counts(resultKey.mResultKey, totalRowCount, countsForTop100Rows, mFingerPrintForResultKey);
        buffer.setTop100Profiles(resultKey.mResultKey, profiles, mFingerPrintForResultKey);
    }
    
    /**
     * Returns buffered report data for the given data source.
     * 
     * Please note that buffered data can be outdated.
     * 
     * @param dataSourceID a <code>String</code> value
     * @return a <code>DetailsReportDataSourceResultBuffer</code> value
     */
    public DetailsReportDataSourceResultBuffer getBuffer(String dataSourceID) {
        return mBuffersPerDataSource.get(dataSourceID);
    }
    
    /**
     * Buffer for a single data source. Actually it is a pool of buffers, with the buffers selected by result key.
     */
    public static class DetailsReportDataSourceResultBuffer extends ReportResultDataBuffer.DataSourceResultBufferBase {
        
        /**
         * <code>serialVersionUID</code> 
         */
        private static final long serialVersionUID = 645464672397346362L;
        
        /**
         * Map with actual results for complex report data sources stored by their result keys (k-map).
         */
        private HashMap<Integer, ZCountsWithFingerPrint> mTop100Counts = new HashMap<>();
        
        /**
         * Map with actual results for complex report data sources stored by their result keys (k-map).
         */
        private HashMap<Integer, ZProfilesWithFingerPrint> mTop100Profiles = new HashMap<>();

        /**
         * Returns the total count of the results for the selected result key.
         * 
         * @param resultKey a <code>Integer</code> value
         * @param fingerPrint a <code>String</code> value
         * @return an <code>int</code> value
         */
        public int getTotalRowCount(Integer resultKey, String fingerPrint) {
            // -1 means no valid count: either nothing is stored for the key, or the stored entry
            // has a different fingerprint.
            final ZCountsWithFingerPrint counts = mTop100Counts.get(resultKey);
            if (counts == null) {
                return -1;
            }
            else {
                if (!Util.areObjectsEqual(counts.mFingerPrint, fingerPrint)) {
                    return -1;
                }
                else {
                    return counts.mTotalRowCount;
                }
            }
        }
        
        /**
         * Returns the count of the top 100 results for the selected result key.
         * 
         * @param resultKey a <code>Integer</code> value
         * @param fingerPrint a <code>String</code> value
         * @return an <code>int[]</code> value
         */
        public int[] getTop100Counts(Integer resultKey, String fingerPrint) {
            // Null means either nothing is stored for the key or the stored fingerprint differs.
            final ZCountsWithFingerPrint counts = mTop100Counts.get(resultKey);
            if (counts == null) {
                return null;
            }
            else {
                if (!Util.areObjectsEqual(counts.mFingerPrint, fingerPrint)) {
                    return null;
                }
                else {
                    // Returns the stored array itself, so callers share it with the buffer.
                    return counts.mCountsForTop100Rows;
                }
            }
        }
        
        /**
         * Sets the count of report results for selected result key.
         * 
         * @param resultKey an <code>Integer</code> value
         * @param totalRowCount an <code>int</code> value
         * @param countsForTop100Rows an <code>int[]</code> value
         * @param fingerPrint a <code>String</code> value
         */
        public void setTop100Counts(Integer resultKey, int totalRowCount, int[] countsForTop100Rows, String fingerPrint) {
            // Counts and profiles live in separate maps, so each keeps its own fingerprint and can
            // go stale independently.
            mTop100Counts.put(resultKey, new ZCountsWithFingerPrint(totalRowCount, countsForTop100Rows, fingerPrint));
        }
        
        /**
         * Returns the actual top 100 report results profiles for the selected result key.
         * 
         * @param resultKey an <code>Integer</code> value
         * @param fingerPrint a <code>String</code> value
         * @return a <code>String[][]</code> value
         */
        public String[][] getTop100Profiles(Integer resultKey, String fingerPrint) {
            // Null means either nothing is stored for the key or the stored fingerprint differs.
            final ZProfilesWithFingerPrint profiles = mTop100Profiles.get(resultKey);
            if (profiles == null) {
                return null;
            }
            else {
                if (!Util.areObjectsEqual(profiles.mFingerPrint, fingerPrint)) {
                    return null;
                }
                else {
                    // Returns the stored array itself, not a copy.
                    return profiles.mProfiles;
                }
            }
        }
        
        /**
         * Sets the top 100 actual report profiles for selected result key.
         * 
         * @param resultKey an <code>Integer</code> value
         * @param profiles a <code>String[][]</code> value
         * @param fingerPrint a <code>String</code> value
         */
        public void setTop100Profiles(Integer resultKey, String[][] profiles, String fingerPrint) {
            // Replaces any profiles stored for this result key.
            mTop100Profiles.put(resultKey, new ZProfilesWithFingerPrint(profiles, fingerPrint));
        }
        
        /**
         * Internal structure to memorize result counts connected to the selected finger print.
         */
        private static class ZCountsWithFingerPrint implements Serializable {
            /**
             * <code>serialVersionUID</code> 
             */
            private static final long serialVersionUID = 2673389344851172765L;
            
            private final int mTotalRowCount; 
            /**
             * The field is final, but the array is the caller's reference and is not copied.
             */
            private final int[] mCountsForTop100Rows; 
            private final String mFingerPrint;

            /**
             * The fingerprint stored here must equal the one a getter passes in, or the getter
             * treats the entry as absent.
             */
            private ZCountsWithFingerPrint(int totalRowCount, int[] countsForTop100Rows, String fingerPrint) {
                mTotalRowCount = totalRowCount;
                mCountsForTop100Rows = countsForTop100Rows;
                mFingerPrint = fingerPrint;
            }
        }
        
        /**
         * Internal structure to memorize result profiles connected to the selected finger print.
         */
        private static class ZProfilesWithFingerPrint implements Serializable {
            /**
             * <code>serialVersionUID</code> 
             */
            private static final long serialVersionUID = -7000969767872017357L;

            /**
             * The field is final, but the array is the caller's reference and is not copied.
             */
            private final String[][] mProfiles;
            private final String mFingerPrint;

            private ZProfilesWithFingerPrint(String[][] rcs, String finger) {
                mProfiles = rcs;
                mFingerPrint = finger;
            }
        }
    }
}
