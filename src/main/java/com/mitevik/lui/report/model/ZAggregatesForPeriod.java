/*
 * Holds aggregate figures for one period between two border values. Each aggregate column maps to
 * a pair of the number of values and their aggregate. The map is kept as the reference passed in,
 * not copied.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.util.Pair;

import java.util.EnumMap;

    /**
     * Information about aggregates per column within the boundaries mLeftBorder and mRightBorder
     *
     */
    public class ZAggregatesForPeriod
    {
        public final long mLeftBorder;
        public final long mRightBorder;
        // Per column: the number of values and their aggregate
        private final EnumMap<JobStatisticsReportResultSettings.AggregateColumn, Pair<Integer, Double>> mAggregatesPerColumn;

        public ZAggregatesForPeriod(long leftBorder, long rightBorder, EnumMap<JobStatisticsReportResultSettings.AggregateColumn, Pair<Integer, Double>> aggregatesPerColumn)
        {
            super();
            mLeftBorder = leftBorder;
            mRightBorder = rightBorder;
            mAggregatesPerColumn = aggregatesPerColumn;
        }


        /**
         * Returns null when the column has no entry, which callers can tell apart from a count of
         * 0.
         */
        public Integer getValueCount(JobStatisticsReportResultSettings.AggregateColumn column)
        {
            Pair<Integer, Double> entry = mAggregatesPerColumn.get(column);
            return entry==null
                ? null
                : entry.mFirst;
        }

        /**
         * Returns null for a missing column in the same way; a present entry may still carry its
         * own value, including null, in mSecond.
         */
        public Double getAggregate(JobStatisticsReportResultSettings.AggregateColumn column)
        {
            Pair<Integer, Double> entry = mAggregatesPerColumn.get(column);
            return entry==null
                ? null
                : entry.mSecond;
        }


    }
