/*
 * Renders report results as an SVG line chart written to a Writer. Each of the four constructors
 * turns one kind of report result into a list of SVGReportEntry series, in the same order. It
 * first scans the values for mMaxValue, then calls getLabelsAndSetDimensions, which widens that
 * maximum, builds the y-axis labels and fixes the plot size. Only after that does it place points,
 * because x and y positions depend on mInnerWidth and mInnerHeight. Every constructor ends by
 * calling draw, which emits grid lines, one path per series, x-axis labels and, in browser layout,
 * hover and click markers. The flags set in the constructors decide how draw positions labels and
 * markers.
 */
package com.mitevik.lib.gui;

import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.hosted.model.SubscriberStatisticsReportResult;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.DeliveredRecipientsReportResult;
import com.mitevik.lui.report.model.DistributionReportResult;
import com.mitevik.lui.report.model.JobStatisticsReportDataSourceBase;
import com.mitevik.lui.report.model.JobStatisticsReportResult;
import com.mitevik.lui.report.model.JobStatisticsReportResultSettings;
import com.mitevik.lui.report.model.ReportResult;
import com.mitevik.lui.report.model.SystemMetricsDataSource;
import com.mitevik.lui.report.model.SystemMetricsReportResult;
import com.mitevik.lui.report.model.SystemMetricsReportType;
import com.mitevik.lui.report.model.SystemReportResult;
import com.mitevik.lui.report.model.TrackingStatisticsReportResult;
import com.mitevik.lui.report.model.ZStatisticsForJob;
import com.mitevik.lui.report.model.it012.ReportEventDataSource;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.temporal.WeekFields;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Each constructor leaves mResultPeriod, mLayoutType, mMaxValue and all final fields set before it
 * calls draw, and draw reads every one of them.
 */
public class SVGLineReportChart extends SVGTimePeriodReportChart {
    /**
     * draw reads the style of each series in three places. CONNECTED_DOTS_SMOOTH and FILLED_AREA
     * series have runs of equal-height points merged into horizontal H commands. FILLED_AREA paths
     * get no stroke. Only CONNECTED_INTERVAL_LINES series get line-shaped hover markers and hover
     * bars in browser layout; all other styles get circles.
     */
    public enum LineStyle {
        //Each value is connected to the previous one in a straight line
        CONNECTED_DOTS_SHARP,
        //Each value is connected to the previous one with a little curve
        CONNECTED_DOTS_SMOOTH,
        //A horizontal line in the height of the value is drawn above each interval
        CONNECTED_INTERVAL_LINES,
        //The area between the time axis and the line is filled
        FILLED_AREA
    }

    /**
     * Controls how values are shown. The unit symbol is appended to y-axis labels and tooltip
     * values. The factor divides raw values only where a constructor applies it: the
     * system-metrics and subscriber charts. mHasFractions adds 21 units of left margin for wider
     * labels.
     */
    public enum ValueDisplayConversion {
        RAW("", 1., false),
        PERCENTAGE("%", 1., true),
        /**
         * 1024 cubed is 1073741824 bytes per GB, so a raw value of 5368709120 bytes is shown as 5
         * GB.
         */
        BYTES_TO_GB(" GB", 1024. * 1024 * 1024, true),
        /**
         * 60000 milliseconds per minute, so a raw value of 150000 is shown as 2.5 min.
         */
        MILLIS_TO_MINUTES(" min", 60 * 1000., true),
        MILLIS_AVG(" ms", 1., true);
        public final String mUnitSymbol;
        public final double mConversionFactor; //user value = raw value / conversion factor
        public final boolean mHasFractions;

        ValueDisplayConversion(String unitSymbol, double conversionFactor, boolean hasFractions) {
            mUnitSymbol = unitSymbol;
            mConversionFactor = conversionFactor;
            mHasFractions = hasFractions;
        }
    }

    //Length and angle of the straight line between two chart points
    public static class SVGLineStep {
        /**
         * Straight-line distance between the two view-port positions, by Pythagoras. From (0,0) to
         * (3,4) this gives 5.
         */
        public final double mLength;
        /**
         * Direction of the step in radians, from Math.atan2(y, x) measured from the positive x
         * axis. From (0,0) to (3,4) this is about 0.927.
         */
        public final double mAngle;

        public SVGLineStep(SVGChartPoint from, SVGChartPoint to) {
            final double xDistance = to.mXPositionInViewPort - from.mXPositionInViewPort;
            final double yDistance = to.mYPositionInViewPort - from.mYPositionInViewPort;
            mLength = Math.sqrt(Math.pow(xDistance, 2.0) + Math.pow(yDistance, 2.0));
            mAngle = Math.atan2(yDistance, xDistance);
        }
    }

    /**
     * Written by draw as the data-click-details-type attribute of a hover marker. Which value is
     * used depends on which fields of the point are set: job id first, then day plus hour, hour
     * alone, day alone, and otherwise the point's index in its series.
     */
    public enum ClickDetailsType {
        JOB_ID,
        HOUR_OF_DAY,
        DAY_OF_WEEK,
        HOUR_OF_WEEK,
        INTERVAL_INDEX
    }

    /**
     * Taken from the result period in every constructor. getLabelsAndSetDimensions uses it for
     * mIntervalWidth, and the distribution chart uses it for the circle threshold.
     */
    private final int mIntervalCount;
    /**
     * Set only in getLabelsAndSetDimensions. draw writes it into the viewBox, width and height
     * attributes.
     */
    private int mOuterHeight;
    /**
     * With 50 or more points the visible circles are still written but hidden, keeping pointer
     * events so tooltips keep working. Only circle-style points are affected.
     */
    private final boolean mShowCircles;
    /**
     * Spacing between interval positions, computed as mInnerWidth / (mIntervalCount - 1). The
     * subscriber chart uses it for x positions, and draw uses it for label positions when no other
     * rule fits.
     */
    private double mIntervalWidth;
    //If true, the x positions of the time axis labels are taken from the drawn data points
    private final boolean mTimeAxisDefinedByDataPoints;
    //If true, time axis labels are centered within their interval
    private final boolean mShowingAggregatedIntervals;


    //Data source results for a single object (e.g. one job)
    public SVGLineReportChart(Writer writer, String chartCSSId,
                              DistributionReportResult mainResult, String objectId, NumberFormat format,
                              PreferencesUser user, LUIResources resources, Locale userLocale,
                              int outerHeight, int outerWidth, SVGChartBase.LayoutType layoutType)
            throws IOException {
        // Distribution results: either one chosen data source, identified by objectId, or every
        // visible data source.
        super(chartCSSId, writer, userLocale);
        //Misc preparations
        mResultPeriod = mainResult.getSVGReportResultPeriod(resources, userLocale, user);
        // The interval count must be known before getLabelsAndSetDimensions, which derives
        // mIntervalWidth from it.
        mIntervalCount = mResultPeriod.getIntervalCount();
        // This first pass only finds the largest value, because point heights can only be computed
        // once mMaxValue is known.
        final int dsCount = mainResult.getDataSourceCount();
        mLayoutType = layoutType;
        //Find max value for y-axis
        for (int i = 0; i < dsCount; i++) {
            final ReportEventDataSource ds = mainResult.getEventDataSource(i);
            final ReportResult.IntervalValuesDataSourceResults results =
                    (ReportResult.IntervalValuesDataSourceResults) mainResult.getEventDataSourceResults(ds.getmID());
            // With an objectId, only the matching data source is used, and it is used even if
            // suppressed or hidden. Without one, every data source that is not suppressed and is
            // visible is used. The same filter is repeated in the drawing loop below, so both
            // passes agree.
            if (objectId == null || objectId.equals(ds.getmID())) {
                if (objectId != null || (!results.isSuppressed() && results.isVisible())) {
                    for (final double value : results.mIntervalValues) {
                        mMaxValue = Math.max(mMaxValue, value);
                    }
                }
            }
        }
        //Labels
        final Vector<YAxisLabel> yAxisLabels = getLabelsAndSetDimensions(outerHeight, outerWidth, format, ValueDisplayConversion.RAW);
        //Attempt to draw the data sources
        final Vector<SVGReportEntry> dataSources = new Vector<>();
        // Length of the report period. When it is zero, every point is placed at x = 0 rather than
        // dividing by zero.
        final long perioDifferenceMillis = mainResult.getToMillis() - mainResult.getFromMillis();
        // Data sources are visited from last to first. draw paints entries in list order, so the
        // data source with index 0 is written last and ends up on top.
        for (int i = dsCount - 1; i >= 0; i--) {
            final ReportEventDataSource ds = mainResult.getEventDataSource(i);
            ReportResult.IntervalValuesDataSourceResults results =
                    (ReportResult.IntervalValuesDataSourceResults) mainResult.getEventDataSourceResults(ds.getmID());
            if (objectId == null || objectId.equals(ds.getmID())) {
                if (objectId != null || (!results.isSuppressed() && results.isVisible())) {
                    final SVGChartPoint[] points = new SVGChartPoint[results.mIntervalValues.length];
                    int j = 0;
                    for (final double value : results.mIntervalValues) {
                        final ZonedDateTime pointTime = CalendarUtil.createZonedDateTime(mainResult.getRightIntervalBorder(j), mainResult.getFrom());
                        final long timeSinceStart = mainResult.getRightIntervalBorder(j) - mainResult.getFromMillis();
                        // x is the right border of interval j, given as a share of the period.
                        // Example: for a 10-day period, a border at day 4 and mInnerWidth 500, x
                        // is 500 * 4 / 10 = 200.
                        final double xPositionInPlotArea = perioDifferenceMillis == 0 ? 0.0 : (mInnerWidth * timeSinceStart / perioDifferenceMillis);
                        // y is mInnerHeight * value / mMaxValue. mMaxValue already carries the
                        // 1.01 margin, so with mInnerHeight 200 and a largest value of 100, that
                        // value sits at 200 * 100 / 101, about 198.
                        points[j] = new SVGChartPoint(xPositionInPlotArea,
                                mMaxValue == 0 ? 0.0 : mInnerHeight * (value / mMaxValue),
                                value, true, pointTime, null, -1, null, null, -1);
                        ++j;
                    }

                    // Per-level value arrays for viral reach, one array per level, indexed by
                    // interval.
                    final Vector<double[]> viralStatsEventIntervalValues = results.mViralReachIntervalValues;
                    // Level-by-level viral reach is drawn only for a single chosen data source.
                    // The overview of several sources always draws one plain line per source.
                    if (objectId != null && viralStatsEventIntervalValues != null ) {
                        //We have viral-reach data, but this is not the multiple data sources overview -> draw separate levels
                        //i-level viral reach
                        SVGChartPoint[] previousLevelPoints = null;

                        // One pass per level j2. Each pass builds a full series whose values
                        // include every level up to j2.
                        for (int j2 = 0; j2 < viralStatsEventIntervalValues.size(); j2++) {
                            final SVGChartPoint[] currentLevelPoints = new SVGChartPoint[points.length];
                            // The value at interval k is cumulative: it sums the values of all
                            // intervals 0..k over all levels 0..j2. Example: with level 0 = [1, 2]
                            // and level 1 = [3, 0], pass j2 = 1 at k = 1 gives 1 + 2 + 3 + 0 = 6.
                            for (int k = 0; k < results.mIntervalValues.length; k++) {
                                double currentValue = 0;
                                for (int k2 = 0; k2 <= k; k2++) {
                                    for (int l = 0; l <= j2; l++) {
                                        double[] levelValues = viralStatsEventIntervalValues.get(l);
                                        currentValue += levelValues[k2];
                                    }
                                }

                                final ZonedDateTime pointTime = CalendarUtil.createZonedDateTime(mainResult.getRightIntervalBorder(k),
                                        mainResult.getFrom());
                                // The offset is measured from the right border of the first
                                // interval, so the first point of every level sits at x = 0.
                                final long timeSinceStart = mainResult.getRightIntervalBorder(k) - mainResult.getRightIntervalBorder(0);
                                final double xPositionInPlotArea = perioDifferenceMillis == 0 ? 0.0 : (mInnerWidth * timeSinceStart / perioDifferenceMillis);
                                currentLevelPoints[k] = new SVGChartPoint(xPositionInPlotArea,
                                        mMaxValue == 0 ? 0.0 : mInnerHeight * (currentValue / mMaxValue),
                                        currentValue, true, pointTime, null, -1, null, null, -1);
                            }


                            //Draw a level only if it differs from the previously drawn one
                            if (previousLevelPoints == null || !Arrays.equals(previousLevelPoints, currentLevelPoints
                                    , (o1, o2) -> {
                                        // Two points count as equal only when both their x and y
                                        // differences, cut to int, are 0, meaning each is less
                                        // than one unit apart. Any other pair counts as different.
                                        // So a level is skipped only when every point lies within
                                        // one unit of the previously drawn level.
                                        int liftResult = (int) (o1.mXPositionInPlotArea - o2.mXPositionInPlotArea);
                                        int rightResult = (int) (o1.mYPositionInPlotArea - o2.mYPositionInPlotArea);
                                        if (liftResult == 0 && rightResult == 0) {
                                            return 0;
                                        } else {
                                            return 1;
                                        }
                                    })) {
                                //draw
                                final String levelName;
                                // The first level uses the single-level message. Every higher
                                // level uses the "up to" message, and both get the level number j2
                                // as their argument.
                                if (j2 == 0) {
                                    levelName = "reports/socialSharingReport.msg.level";
                                } else {
                                    levelName = "reports/socialSharingReport.msg.levelUpTo";
                                }
                                // Thin outline of the level, stroke width 1.0 with no fill.
                                final SVGReportEntry entry = new SVGReportEntry(
                                        Util.format(resources, levelName, j2) + ": " + ds.getmName()
                                        , ds.getmColor(), currentLevelPoints, LineStyle.CONNECTED_DOTS_SMOOTH, 1.0, null);
                                dataSources.add(entry);

                                // Filled area under the same points, with no stroke and opacity
                                // 0.2. It shares the points array with the outline entry.
                                final SVGReportEntry entry2 = new SVGReportEntry(
                                        results.getName()
                                        , results.getColor(), currentLevelPoints, LineStyle.FILLED_AREA, 0.0
                                        , 0.2);
                                dataSources.add(entry2);

                                // Updated only when a level is drawn, so the next level is
                                // compared with the last level actually shown.
                                previousLevelPoints = currentLevelPoints;
                            }
                        }

                        // Reverses the whole list. Built as line0, area0, line1, area1, it becomes
                        // area1, line1, area0, line0. Higher cumulative levels are now painted
                        // first, lower levels lie on top of them, and each outline is painted
                        // after its own area.
                        Collections.reverse(dataSources);
                    } else {
                        //just single data source presentation
                        final SVGReportEntry entry = new SVGReportEntry(
                                results.getName()
                                , results.getColor(), points, LineStyle.CONNECTED_DOTS_SMOOTH, 2.0, null);
                        dataSources.add(entry);
                    }
                }
            }

        }
        // Circles are shown only for fewer than 50 intervals.
        mShowCircles = mIntervalCount < 50;
        // draw takes the x positions of the time-axis labels from this chart's points instead of
        // from the period's label times.
        mTimeAxisDefinedByDataPoints = true;
        mShowingAggregatedIntervals = false;
        // Values here are not converted, so RAW only supplies an empty unit symbol.
        draw(format, user, resources, layoutType, yAxisLabels, dataSources, ValueDisplayConversion.RAW, null);
    }

    //Job send statistics
    public SVGLineReportChart(Writer writer, String chartCSSId,
                              JobStatisticsReportResult mainResult, NumberFormat format, PreferencesUser user,
                              LUIResources resources, Locale userLocale,
                              int outerHeight, int outerWidth, SVGChartBase.LayoutType layoutType) throws IOException {
        // Job send statistics. Either the aggregated rows are drawn as interval bars, or, for
        // JOB_DETAILS, each job is drawn at its send time.
        super(chartCSSId, writer, userLocale);
        //Misc preparations
        mResultPeriod = mainResult.getSVGReportResultPeriod(resources, userLocale, user);
        mIntervalCount = mResultPeriod.getIntervalCount();
        mLayoutType = layoutType;
        final Vector<SVGReportEntry> dataSources = new Vector<>();
        //Find max value for y-axis
        final Iterator<?> dataPoints = mainResult.getPlotYValueDataSources();
        // Tracking results are always drawn as percentages. Other results are drawn as percentages
        // whenever totals are not shown.
        boolean percentageMode = (mainResult instanceof TrackingStatisticsReportResult) || !mainResult.isShowTotalValues();
        final ReportResultPeriod.AggregationType aggregationTypePreference = mainResult.getAggregationType();
        final Vector<YAxisLabel> yAxisLabels;
        // Every aggregation type except JOB_DETAILS puts intervals or time slots on the x axis.
        if (aggregationTypePreference != ReportResultPeriod.AggregationType.JOB_DETAILS) {
            //diagram with the (aggregated) intervals on the x axis
            while (dataPoints.hasNext()) {
                final JobStatisticsReportDataSourceBase dataSource = (JobStatisticsReportDataSourceBase) dataPoints.next();
                final JobStatisticsReportResultSettings.ReportColumn reportColumn = dataSource.getReportColumn();
                // In percentage mode, delivered-recipient results leave out the UNBOUNCED column.
                // This check is repeated in every later loop over the data sources, so the max
                // search and the drawing skip the same column.
                if (reportColumn == JobStatisticsReportResultSettings.ReportColumn.UNBOUNCED && percentageMode && mainResult instanceof DeliveredRecipientsReportResult) {
                    //no percentages are drawn for this column
                    continue;
                }
                // The maximum comes from total raw values or from averages, matching what the rows
                // below plot.
                mMaxValue = Math.max(mMaxValue, mainResult.isShowTotalValues() ? mainResult.getTotalMaxRawValue(reportColumn) : mainResult.getTotalMaxAverage(reportColumn));
            }
            if (percentageMode) {
                //Show at least a range of 5% on the y-axis
                mMaxValue = Math.max(5, mMaxValue);
            }
            //Labels
            yAxisLabels = getLabelsAndSetDimensions(outerHeight, outerWidth, format,
                    percentageMode ? ValueDisplayConversion.PERCENTAGE : ValueDisplayConversion.RAW);
            //Actually now draw something
            final long perioDifferenceMillis = mainResult.getToMillis() - mainResult.getFromMillis();
            // A new iterator, because dataPoints was used up by the max search.
            final Iterator<?> dataSourceIterator = mainResult.getPlotYValueDataSources();
            //Prepare points and values
            final TreeMap<SystemReportResult.RowKeyBase, SystemReportResult.ReportRow> tabularData = mainResult.getReportRows();
            while (dataSourceIterator.hasNext()) {
                final JobStatisticsReportDataSourceBase dataSource = (JobStatisticsReportDataSourceBase) dataSourceIterator.next();
                if (dataSource.getReportColumn() == JobStatisticsReportResultSettings.ReportColumn.UNBOUNCED && percentageMode && mainResult instanceof DeliveredRecipientsReportResult) {
                    //no percentages are drawn for this column
                    continue;
                }
                final Vector<SVGChartPoint> points = new Vector<>();

                if (aggregationTypePreference == ReportResultPeriod.AggregationType.HOUR_OF_DAY) {
                    //draw all points of the current data source for hours of the day
                    for (int hour = 0; hour < 24; hour++) {
                        final SystemReportResult.RowKeyHourOfDay rowKey = new SystemReportResult.RowKeyHourOfDay(hour);
                        final SystemReportResult.ReportRow row = tabularData.get(rowKey);
                        // A missing row or a null value is drawn at height 0 with hasValue false.
                        // draw then attaches no click details to that point.
                        Double value = row == null ? null :
                                mainResult.isShowTotalValues() ? row.getColumnTotalRawValue(dataSource.getReportColumn()) :
                                        row.getColumnAverageRate(dataSource.getReportColumn());
                        boolean hasValue = true;
                        if (value == null) {
                            value = 0.0;
                            hasValue = false;
                        }
                        final double slotWidth = mInnerWidth / 24;
                        final double xPositionLeftBorder = slotWidth * (rowKey.mHourOfDay);
                        final double xPositionRightBorder = slotWidth * (rowKey.mHourOfDay + 1);
                        points.add(new SVGChartPoint(
                                xPositionRightBorder,
                                mMaxValue == 0.0 ? 0.0 : (mInnerHeight * (value / mMaxValue)),
                                value, hasValue, null, null, rowKey.mHourOfDay, null, null, (xPositionRightBorder - xPositionLeftBorder)
                        ));
                    }
                } else if (aggregationTypePreference == ReportResultPeriod.AggregationType.DAY_OF_WEEK) {
                    //draw all points of the current data source for days of the week
                    int i = 0;
                    // The order of days and the key's week-start flag both follow the user's first
                    // day of the week.
                    final boolean startWithSunday = TimeZoneUtil.isSundayFirstDayOfWeek(user, userLocale);
                    for (final DayOfWeek dayOfWeek : TimeZoneUtil.getDaysOfWeek(user, userLocale)) {
                        final SystemReportResult.RowKeyDayOfWeek rowKey = new SystemReportResult.RowKeyDayOfWeek(dayOfWeek, !startWithSunday);
                        final SystemReportResult.ReportRow row = tabularData.get(rowKey);
                        Double value = row == null ? null :
                                mainResult.isShowTotalValues() ? row.getColumnTotalRawValue(dataSource.getReportColumn()) :
                                        row.getColumnAverageRate(dataSource.getReportColumn());
                        boolean hasValue = true;
                        if (value == null) {
                            value = 0.0;
                            hasValue = false;
                        }
                        // Seven equal slots, placed by position i in the user's week rather than
                        // by day number. Example: mInnerWidth 700 gives slots 100 wide, so the
                        // third day spans 200 to 300.
                        final double slotWidth = mInnerWidth / 7;
                        final double xPositionLeftBorder = slotWidth * i;
                        final double xPositionRightBorder = slotWidth * (i + 1);
                        points.add(new SVGChartPoint(
                                xPositionRightBorder,
                                mMaxValue == 0.0 ? 0.0 : (mInnerHeight * (value / mMaxValue)),
                                value, hasValue, null, rowKey.mDayOfWeek, -1, null, null, (xPositionRightBorder - xPositionLeftBorder)
                        ));
                        ++i;
                    }
                } else if (aggregationTypePreference == ReportResultPeriod.AggregationType.HOUR_OF_WEEK) {
                    //draw all points of the current data source for all hours of the week
                    int i = 0;
                    final boolean startWithSunday = TimeZoneUtil.isSundayFirstDayOfWeek(user, userLocale);
                    for (final DayOfWeek dayOfWeek : TimeZoneUtil.getDaysOfWeek(user, userLocale)) {
                        // Hours are nested inside days, so i runs 0..167 across the week.
                        for (int hour = 0; hour < 24; hour++) {
                            final SystemReportResult.RowKeyHourOfWeek rowKey = new SystemReportResult.RowKeyHourOfWeek(dayOfWeek, !startWithSunday, hour);
                            final SystemReportResult.ReportRow row = tabularData.get(rowKey);
                            Double value = row == null ? null :
                                    mainResult.isShowTotalValues() ? row.getColumnTotalRawValue(dataSource.getReportColumn()) :
                                            row.getColumnAverageRate(dataSource.getReportColumn());
                            boolean hasValue = true;
                            if (value == null) {
                                value = 0.0;
                                hasValue = false;
                            }
                            // 168 equal slots. Example: mInnerWidth 840 gives slots 5 wide, so
                            // hour 3 of the second day has i = 27 and its point at x 140.
                            final double slotWidth = mInnerWidth / 7.0 / 24.0;
                            final double xPositionLeftBorder = slotWidth * i;
                            final double xPositionRightBorder = slotWidth * (i + 1);
                            points.add(new SVGChartPoint(
                                    xPositionRightBorder,
                                    mMaxValue == 0.0 ? 0 : (mInnerHeight * (value / mMaxValue)),
                                    value, hasValue, null, rowKey.mDayOfWeek, rowKey.mHourOfDay, null, null, (xPositionRightBorder - xPositionLeftBorder)
                            ));
                            ++i;
                        }
                    }
                } else {
                    //draw all points of the current data source, one for each row (default for normal report)
                    for (final Map.Entry<SystemReportResult.RowKeyBase, SystemReportResult.ReportRow> tabularEntry : tabularData.entrySet()) {
                        final Double value = (mainResult.isShowTotalValues() ? tabularEntry.getValue().getColumnTotalRawValue(dataSource.getReportColumn())
                                : tabularEntry.getValue().getColumnAverageRate(dataSource.getReportColumn()));
                        if (value == null) {
                            //do not draw anything for this point
                            continue;
                        }
                        // Rows in this branch are keyed by period, and the cast relies on that.
                        // The interval index picks the period label that starts the interval.
                        final SystemReportResult.RowKeyPeriod rowKey = (SystemReportResult.RowKeyPeriod) tabularEntry.getKey();
                        final SVGReportResultPeriod.AxisLabel leftBorderPointInPeriod = mResultPeriod.getLabel(rowKey.mIntervalIndex);
                        // The last interval, and any index past it, has no following label. Its
                        // right border is then the full plot width.
                        final SVGReportResultPeriod.AxisLabel rightBorderPointInPeriod = rowKey.mIntervalIndex > mResultPeriod.getIntervalCount() - 2 ? null :
                                mResultPeriod.getLabel(rowKey.mIntervalIndex + 1);
                        // Example: in a 30-day period with mInnerWidth 600, a next label 10 days
                        // after the first gives a right border at x 200.
                        final double xPositionRightBorder = rightBorderPointInPeriod == null ? mInnerWidth :
                                mInnerWidth * ((double) (((SVGReportResultPeriod.TimeAxisLabel) rightBorderPointInPeriod).getLeftBorderMillisSinceFirstLabel()) / perioDifferenceMillis);
                        final double xPositionLeftBorder = mInnerWidth * ((double) (((SVGReportResultPeriod.TimeAxisLabel) leftBorderPointInPeriod).getLeftBorderMillisSinceFirstLabel()) / perioDifferenceMillis);

                        points.add(new SVGChartPoint(
                                xPositionRightBorder,
                                mMaxValue == 0.0 ? 0.0 : (mInnerHeight * (value / mMaxValue)),
                                value, true, rowKey.mRightBorder, null, -1, null, null, (xPositionRightBorder - xPositionLeftBorder)
                        ));
                    }
                }

                // Interval lines with a 0.35 fill under them. Thumbnails use a thinner stroke of
                // 1.0.
                final SVGReportEntry entry = new SVGReportEntry(
                        resources.getString(dataSource.getValueDescriptionKey())
                        , dataSource.getHTMLColor(),
                        points.toArray(new SVGChartPoint[0]),
                        LineStyle.CONNECTED_INTERVAL_LINES,
                        layoutType == SVGChartBase.LayoutType.THUMBNAIL ? 1.0 : 2.0,
                        0.35
                );
                dataSources.add(entry);
            }
            // Bars get line markers, not circles, so no circles are shown.
            mShowCircles = false;
        } else {
            //diagram with single jobs placed on the time axis
            //Find max value for y-axis
            while (dataPoints.hasNext()) {
                final JobStatisticsReportDataSourceBase dataSource = (JobStatisticsReportDataSourceBase) dataPoints.next();
                if (dataSource.getReportColumn() == JobStatisticsReportResultSettings.ReportColumn.UNBOUNCED && percentageMode && mainResult instanceof DeliveredRecipientsReportResult) {
                    //no percentages are drawn for this column
                    continue;
                }
                for (Iterator<?> jobs = mainResult.getDetailsForAllJobs(); jobs.hasNext(); ) {
                    final ZStatisticsForJob job = (ZStatisticsForJob) jobs.next();
                    final Number value = !dataSource.hasValue(job) ? null : mainResult.isShowTotalValues() ? dataSource.getRawValue(job) : dataSource.getRawPercentageValue(job);
                    if (value != null) {
                        mMaxValue = Math.max(mMaxValue, value.doubleValue());
                    }
                }
            }
            if (percentageMode) {
                //Show at least a range of 5% on the y-axis
                mMaxValue = Math.max(5, mMaxValue);
            }
            //Labels
            yAxisLabels = getLabelsAndSetDimensions(outerHeight, outerWidth, format,
                    percentageMode ? ValueDisplayConversion.PERCENTAGE : ValueDisplayConversion.RAW);
            //Actually now draw something
            final Iterator<?> dataSourceIterator = mainResult.getPlotYValueDataSources();
            // The largest number of jobs seen for one source, used for the circle threshold.
            int numberOfDataJobs = 0;
            while (dataSourceIterator.hasNext()) {
                final JobStatisticsReportDataSourceBase dataSource = (JobStatisticsReportDataSourceBase) dataSourceIterator.next();
                if (dataSource.getReportColumn() == JobStatisticsReportResultSettings.ReportColumn.UNBOUNCED && percentageMode && mainResult instanceof DeliveredRecipientsReportResult) {
                    //no percentages are drawn for this column
                    continue;
                }
                int numberOfJobsForThisSource = 0;
                final Vector<SVGChartPoint> points = new Vector<>();
                for (final Iterator<?> dataJobs = mainResult.getDetailsForAllJobs(); dataJobs.hasNext(); ) {
                    //Prepare values for and iterate prepared points to draw lines between

                    final ZStatisticsForJob preparSendStats_line = (ZStatisticsForJob) dataJobs.next();
                    final Number currentPointValue = !dataSource.hasValue(preparSendStats_line) ? null :
                            mainResult.isShowTotalValues() ? dataSource.getRawValue(preparSendStats_line) : dataSource.getRawPercentageValue(preparSendStats_line);
                    final ZonedDateTime pointTime = CalendarUtil.createZonedDateTime(preparSendStats_line.mSendTime, mainResult.getPeriodFrom());
                    // Counted before the null check, so jobs without a value still count toward
                    // the 50-circle threshold.
                    ++numberOfJobsForThisSource;

                    if (currentPointValue != null) {
                        //x position: job send time - from time of the report period divided by the whole timespan of the report period
                        final double xPositionInPlotArea = mInnerWidth * (preparSendStats_line.mSendTime - mainResult.getFromMillis())
                                / (mainResult.getToMillis() - mainResult.getFromMillis());
                        final double yPositionInPlotArea = mMaxValue == 0.0 ? 0.0 : mInnerHeight * currentPointValue.doubleValue() / mMaxValue;

                        points.add(new SVGChartPoint(
                                xPositionInPlotArea,
                                yPositionInPlotArea,
                                currentPointValue.doubleValue(),
                                true, pointTime, null, -1, preparSendStats_line.mJobID, preparSendStats_line.mJobTitle, -1));
                    }
                }
                numberOfDataJobs = Math.max(numberOfDataJobs, numberOfJobsForThisSource);

                // Filled area under the job points, with stroke width 0 and opacity 0.35. It is
                // added before the line so the line is painted over it.
                final SVGReportEntry entryHole = new SVGReportEntry(
                        resources.getString(dataSource.getValueDescriptionKey())
                        , dataSource.getHTMLColor(),
                        points.toArray(new SVGChartPoint[0]),
                        LineStyle.FILLED_AREA,
                        0.0,
                        0.35
                );
                dataSources.add(entryHole);

                // Sharp line through the same job points, drawn on top of the area.
                final SVGReportEntry entryLine = new SVGReportEntry(
                        resources.getString(dataSource.getValueDescriptionKey())
                        , dataSource.getHTMLColor(),
                        points.toArray(new SVGChartPoint[0]),
                        LineStyle.CONNECTED_DOTS_SHARP,
                        layoutType == SVGChartBase.LayoutType.THUMBNAIL ? 1.0 : 2.0,
                        null
                );
                dataSources.add(entryLine);
            }
            mShowCircles = numberOfDataJobs < 50;
        }
        // Label positions come from the period's label times, not from the points.
        mTimeAxisDefinedByDataPoints = false;
        // Aggregation types that have an interval size make draw center the time labels within
        // their intervals.
        mShowingAggregatedIntervals = aggregationTypePreference.mIntervalSize != null;
        // The aggregation type is passed on so draw can choose the tooltip time sections and thin
        // out labels.
        draw(format, user, resources, layoutType, yAxisLabels, dataSources, percentageMode ? ValueDisplayConversion.PERCENTAGE : ValueDisplayConversion.RAW, aggregationTypePreference);
    }

    //System-level reports
    public SVGLineReportChart(Writer writer, String chartCSSId,
                              SystemMetricsReportResult mainResult, SystemMetricsReportType type,
                              NumberFormat numberFormatProvider, PreferencesUser user, LUIResources resources,
                              Locale userLocale, int outerHeight, int outerWidth, SVGChartBase.LayoutType layoutType) throws IOException {
        // System metrics. Every data source of the given metric type is drawn, except hidden ones,
        // with values converted into display units.
        super(chartCSSId, writer, userLocale);
        //Misc preparations
        mResultPeriod = mainResult.getSVGReportResultPeriod(resources, userLocale, user);
        mIntervalCount = mResultPeriod.getIntervalCount();
        mLayoutType = layoutType;
        ValueDisplayConversion valueConversion = null;
        // Counts use raw values, disk usage is shown in GB and backup durations in minutes. Any
        // other metric type is treated as average milliseconds.
        switch (type) {
            case ITEMS_IN_SYSTEM:
            case REQUEST_COUNTS:
            case DELIVERY_STATISTICS:
                valueConversion = ValueDisplayConversion.RAW;
                break;
            case DISK_USAGE:
                valueConversion = ValueDisplayConversion.BYTES_TO_GB;
                break;
            case BACKUP_DURATION:
                valueConversion = ValueDisplayConversion.MILLIS_TO_MINUTES;
                break;
            default:
                valueConversion = ValueDisplayConversion.MILLIS_AVG;
                break;
        }

        //Daily values of metrics not aggregated per day are drawn as connected dots, everything else as interval lines
        final ReportResultPeriod.IntervalSize intervalSize = mainResult.getIntervalSize();
        // Connected dots are used only for metrics not aggregated per day and shown at DAY
        // interval size. Everything else is drawn as interval lines.
        final LineStyle lineStyle = type.mAggregatedPerDay || intervalSize != ReportResultPeriod.IntervalSize.DAY ? LineStyle.CONNECTED_INTERVAL_LINES : LineStyle.CONNECTED_DOTS_SHARP;
        //Find max value for y-axis
        final SystemReportResult.IntervalResultDetails[] data = mainResult.getResults(type);
        final SystemMetricsDataSource[] dataSources = mainResult.getDataSources(type);
        // Null intervals and hidden sources are skipped. The maximum is kept in converted units,
        // so 3221225472 bytes of disk usage counts as 3.
        for (final SystemReportResult.IntervalResultDetails dataPoint : data) {
            for (int i = 0; i < dataSources.length; i++) {
                if (dataPoint != null && ! dataSources[i].isHidden()) {
                    double dataPointValue = dataPoint.getValue(i);
                    //values rounding to -2 are skipped
                    if (Math.round(dataPointValue) != -2L) {
                        mMaxValue = Math.max(dataPointValue / valueConversion.mConversionFactor, mMaxValue);
                    }
                }
            }
        }
        //Labels
        final Vector<YAxisLabel> yAxisLabels = getLabelsAndSetDimensions(outerHeight, outerWidth, numberFormatProvider, valueConversion);
        //Prepare points and values
        int numberOfDataJobs = 0;
        //All points for charting, grouped by their data source, so they can be drawn in the order specified in 'dataSources' variable
        final SVGChartPoint[][] pointsByDataSource = new SVGChartPoint[dataSources.length][];
        // A double, so the position ratios below divide as floating point.
        final double perioDifferenceMillis = mResultPeriod.getToMillis() - mResultPeriod.getFromMillis();
        for (int i = 0; i < data.length; i++) {
            //Prepare calculated positions (x is the right border of the interval)
            final SystemReportResult.IntervalResultDetails dataForThisInterval = data[i];
            for (int j = 0; j < dataSources.length; j++) {
                // Each row is allocated while the first interval is processed.
                if (pointsByDataSource[j] == null) {
                    pointsByDataSource[j] = new SVGChartPoint[data.length];
                }

                if (dataForThisInterval != null && ! dataSources[j].isHidden()) {
                    final double intervalVal = dataForThisInterval.getValue(j);
                    if (Math.round(intervalVal) != -2L) {
                        final double numberToChartWithThisStep = intervalVal / valueConversion.mConversionFactor;
                        // The time stamp is the interval's left border, while x is the right
                        // border.
                        final ZonedDateTime pointTime = CalendarUtil.createZonedDateTime(dataForThisInterval.getLeftBorder(), mainResult.getPeriodFrom());
                        final SVGReportResultPeriod.AxisLabel leftBorderPointInPeriod = mResultPeriod.getLabel(i);
                        // An interval with no label after it, which can be the last one, ends
                        // at the full plot width.
                        final SVGReportResultPeriod.AxisLabel rightBorderPointInPeriod = i > mResultPeriod.getIntervalCount() - 2 ? null :
                                mResultPeriod.getLabel(i + 1);
                        // The right border is the next label's offset within the period, or the
                        // full width for the last interval. Its distance to the left border
                        // becomes the bar width.
                        final double xPositionRightBorder = rightBorderPointInPeriod == null ? mInnerWidth :
                                mInnerWidth * (((SVGReportResultPeriod.TimeAxisLabel) rightBorderPointInPeriod).getLeftBorderMillisSinceFirstLabel() / perioDifferenceMillis);
                        final double xPositionLeftBorder = mInnerWidth * (((SVGReportResultPeriod.TimeAxisLabel) leftBorderPointInPeriod).getLeftBorderMillisSinceFirstLabel() / perioDifferenceMillis);
                        pointsByDataSource[j][i] = new SVGChartPoint(xPositionRightBorder,
                                mMaxValue == 0.0 ? 0.0 : (mInnerHeight * (numberToChartWithThisStep / mMaxValue)),
                                numberToChartWithThisStep, true, pointTime, null, -1, null, null, (xPositionRightBorder - xPositionLeftBorder));
                    }
                }
            }
        }
        //Build data sources
        final Vector<SVGReportEntry> graphEntries = new Vector<>();
        // One entry per visible source, drawn in the order of the dataSources array.
        for (int i = 0; i < dataSources.length; i++) {
            final SystemMetricsDataSource dataSource = dataSources[i];
            if (! dataSources[i].isHidden()) {
                final String label = resources.getString(dataSource.mValueDescriptionResourceKey);
                int entryPointsCount = 0;
                // Only non-null cells count as points when checking the 50-circle threshold.
                for (final SVGChartPoint pointData : pointsByDataSource[i]) {
                    if (pointData != null) {
                        ++entryPointsCount;
                    }
                }
                numberOfDataJobs = Math.max(numberOfDataJobs, entryPointsCount);
                final SVGReportEntry reportEntry = new SVGReportEntry(label, dataSource.getmColor(), pointsByDataSource[i], lineStyle, layoutType == SVGChartBase.LayoutType.THUMBNAIL ? 1.0 : 2.0, null);
                graphEntries.add(reportEntry);
            }
        }

        mShowCircles = numberOfDataJobs < 50;
        mTimeAxisDefinedByDataPoints = false;
        // Labels are centered only when bars are drawn.
        mShowingAggregatedIntervals = lineStyle == LineStyle.CONNECTED_INTERVAL_LINES;
        ReportResultPeriod.AggregationType currentAggregationType = null;
        // Maps the interval size to the aggregation type that draw uses for tooltip times and
        // label thinning. Other sizes leave it null, and tooltips then show the full time, day and
        // year.
        switch (intervalSize) {
            case DAY:
                currentAggregationType = ReportResultPeriod.AggregationType.DAY; break;
            case WEEK:
                currentAggregationType = ReportResultPeriod.AggregationType.WEEK; break;
            case MONTH:
                currentAggregationType = ReportResultPeriod.AggregationType.MONTH; break;
            case YEAR:
                currentAggregationType = ReportResultPeriod.AggregationType.YEAR; break;
            default:
                break;
        }
        draw(numberFormatProvider, user, resources, layoutType, yAxisLabels, graphEntries, valueConversion, currentAggregationType);
    }

    //Subscriber statistics
    public SVGLineReportChart(Writer writer, String chartCSSId,
                              SubscriberStatisticsReportResult mainResult, NumberFormat format, PreferencesUser user,
                              LUIResources resources, Locale userLocale,
                              int outerHeight, int outerWidth, SVGChartBase.LayoutType layoutType)
            throws IOException {
        // Subscriber counts for a hosted object, drawn as one filled area with a line over it.
        super(chartCSSId, writer, userLocale);
        //Misc preparations
        mResultPeriod = mainResult.getSVGReportResultPeriod(resources, userLocale, user);
        mIntervalCount = mResultPeriod.getIntervalCount();
        mLayoutType = layoutType;
        final ValueDisplayConversion valueConversion = ValueDisplayConversion.RAW;
        // Only the first value of each interval is used.
        SystemReportResult.IntervalResultDetails[] results = mainResult.getResults();
        //Find max value for y-axis
        for (SystemReportResult.IntervalResultDetails result : results) {
            if (result != null) {
                double value = result.getValue(0);
                mMaxValue = Math.max(value / valueConversion.mConversionFactor, mMaxValue);
            }
        }
        //Labels
        final Vector<YAxisLabel> yAxisLabels = getLabelsAndSetDimensions(outerHeight, outerWidth, format, valueConversion);
        //Prepare points and values
        final Vector<SVGChartPoint> points = new Vector<>();
        // x depends only on the interval index, not on time. Example: with mIntervalWidth 50,
        // interval 2 sits at x 150.
        for (int i = 0; i < results.length; i++) {
            final SystemReportResult.IntervalResultDetails intervalResult = results[i];
            // A missing first interval becomes a zero point at the origin stamped with the period
            // start. Later missing intervals are left out, so the line joins across them.
            if (intervalResult == null) {
                if (i == 0) {
                    points.add(new SVGChartPoint(
                            0,
                            0,
                            0, true, mainResult.getPeriodFrom(), null, -1, null, null, -1
                    ));
                }
            } else {
                final double currentPointValue = intervalResult.getValue(0) / valueConversion.mConversionFactor;
                final ZonedDateTime pointTime = CalendarUtil.createZonedDateTime(intervalResult.getRightBorder(), mainResult.getPeriodFrom());
                points.add(new SVGChartPoint(
                        mIntervalWidth * (i + 1),
                        mMaxValue == 0.0 ? 0.0 : (mInnerHeight * (currentPointValue / mMaxValue)),
                        currentPointValue, true, pointTime, null, -1, null, null, -1
                ));
            }
        }
        //If there is only a single point, still display a line
        if (points.size() == 1) {
            points.add(new SVGChartPoint(
                    mInnerWidth,
                    0,
                    0, true, mainResult.getPeriodTo(), null, -1, null, null, -1
            ));
        }
        //Draw points
        final Vector<SVGReportEntry> dataSources = new Vector<>();
        // The description key depends on whether the object is a hosted list.
        final String description = resources.getString(mainResult.getHostedObjectType() == HostedObjectType.HOSTED_LIST ? "hosted/listDetails.title.size" : "hosted/listContainerInfo.title.size");
        // Area then line, in the same color, so the line is painted over the area.
        final SVGReportEntry area = new SVGReportEntry(
                description
                , UIColors.Report.Background.EXISTING_SUBSCRIBERS.mHTMLColor
                , points.toArray(new SVGChartPoint[0]),
                LineStyle.FILLED_AREA,
                layoutType == SVGChartBase.LayoutType.THUMBNAIL ? 1.0 : 2.0,
                0.35
        );
        dataSources.add(area);
        final SVGReportEntry line = new SVGReportEntry(
                description
                , UIColors.Report.Background.EXISTING_SUBSCRIBERS.mHTMLColor
                , points.toArray(new SVGChartPoint[0]),
                LineStyle.CONNECTED_DOTS_SHARP,
                layoutType == SVGChartBase.LayoutType.THUMBNAIL ? 1.0 : 2.0,
                null
        );
        dataSources.add(line);
        // Counts every interval, including missing ones, against the 50-circle threshold.
        mShowCircles = results.length < 50;
        mTimeAxisDefinedByDataPoints = false;
        mShowingAggregatedIntervals = false;
        draw(format, user, resources, layoutType, yAxisLabels, dataSources, valueConversion, null);
    }

    /**
     * Writes the whole SVG in a fixed order: root attributes, optional background, style, y grid
     * and labels, axis rulers, series paths, x labels, and in browser layout the hover markers. It
     * relies on getLabelsAndSetDimensions having set every size beforehand.
     */
    private void draw(NumberFormat format, PreferencesUser user, LUIResources resources, SVGChartBase.LayoutType layoutType,
                      Vector<YAxisLabel> yAxisLabels, Vector<SVGReportEntry> dataSources, ValueDisplayConversion valueConversion,
                      ReportResultPeriod.AggregationType currentAggregationType) throws IOException {
        final SVGRootElement root = mSVGWriter.root();
        // The viewBox uses the outer size, with the width cut to int.
        root.cssId(mCSSId).set("viewBox", "0 0 " + (int) mOuterWidth + " " + mOuterHeight)
                .set("width", (int) mOuterWidth).set("height", mOuterHeight);
        // Browser layout exposes the period and the plot geometry as data attributes on the root
        // element.
        if (mLayoutType == SVGChartBase.LayoutType.BROWSER) {
            root.set("data-period-begin", mResultPeriod.getFrom()).set("data-period-end",
                    mResultPeriod.getTo());
            root.set("data-left-offset", mLeftOffset).set("data-inner-width", mInnerWidth)
                    .set("data-inner-height", mInnerHeight);
        }
        if (mLayoutType == SVGChartBase.LayoutType.DOWNLOAD) {
            // Download layout gets a white background rectangle, so the chart is not transparent.
            root.rectangle(0, 0, mOuterWidth, mOuterHeight).set("fill", "#ffffff").finish();
        }
        root.style().finish();
        final SVGGroupElement chartGroup = root.group();
        //Draw Y-Axis
        for (final YAxisLabel currentLabel : yAxisLabels) {
            final SVGWriter.SVGPath graphYAxisLine = chartGroup.path();
            setGridLineProperties(graphYAxisLine, 0.5);
            graphYAxisLine.moveTo(translateX(0), translateY(currentLabel.mYPosition));
            graphYAxisLine.lineTo(translateX(mInnerWidth), translateY(currentLabel.mYPosition));
            graphYAxisLine.finish();
            final SVGWriter.SVGText yAxisLabel = chartGroup.text();
            yAxisLabel.set("dominant-baseline", "middle")
                    .set("text-anchor", "end").set("style", "color:#000000");
            yAxisLabel.anchorScalar(mLeftOffset - 5, translateY(currentLabel.mYPosition));
            yAxisLabel.line(currentLabel.mText).finish();

            yAxisLabel.finish();
        }
        writeAxisRulers(chartGroup, 0.);

        // Filled only when label positions come from data points. Index i holds the x of point i
        // of the last series that has a point there, and gaps are padded with 0.
        final Vector<Double> xPositionOfTimePointsInPlotArea = new Vector<>();

        //Draw the lines / bars
        for (final SVGReportEntry currentDataSource : dataSources) {
            // Series without points are skipped here and in the hover loop.
            if (currentDataSource.mPoints == null) {
                continue;
            }

            final SVGGroupElement dsGroup = chartGroup.group();
            dsGroup.cssClass("dataSource");
            final SVGWriter.SVGPath dsLine = dsGroup.path();
            // Filled areas get no outline. All other styles are stroked in the series color and
            // width.
            if (currentDataSource.mLineStyle == LineStyle.FILLED_AREA) {
                dsLine.set("stroke", "none").set("stroke-linejoin", "round").set("stroke-width", 0.);
            } else {
                dsLine.set("stroke", currentDataSource.mColor).
                        set("stroke-linejoin", "round");
                dsLine.set("stroke-width", currentDataSource.mStrokeWidth);
            }
            // A fill opacity turns on the fill. The closing line after the loop then takes the
            // path down to the baseline.
            if (currentDataSource.mFillOpacity != null) {
                dsLine.set("fill", currentDataSource.mColor).set("fill-opacity",
                        currentDataSource.mFillOpacity.doubleValue());
            } else {
                dsLine.set("fill", "none");
            }

            SVGChartPoint lastDataPoint = null;

            boolean makeDoubleStep = false; //set when the last two points were horizontally on the same line, so we simplify the SVG command by combining them and leaving out a redundant instruction

            SVGChartPoint dataPoint = null;
            for (int i = 0; i < currentDataSource.mPoints.length; i++) {
                dataPoint = currentDataSource.mPoints[i];
                // Both points exist, the style is smooth or filled, and the heights are exactly
                // equal. The current point then emits no command. Example: heights 10, 10, 10, 20
                // merge the second and third points, and the fourth first emits "H x3" and then
                // its own step.
                if (dataPoint != null && lastDataPoint != null
                        && (currentDataSource.mLineStyle == LineStyle.CONNECTED_DOTS_SMOOTH || currentDataSource.mLineStyle == LineStyle.FILLED_AREA)
                        && Double.compare(dataPoint.mYPositionInPlotArea, lastDataPoint.mYPositionInPlotArea) == 0) {
                    //This point can be "connected" to the last point with a single horizontal line intead of & diagonal + vertical line for each end
                    makeDoubleStep = true;
                } else {
                    // Separates this step from the previous command.
                    if (i > 0) {
                        dsLine.appendCommand(" ");
                    }
                    // Ends a run of merged points with one horizontal move to the last merged x.
                    if (makeDoubleStep && lastDataPoint != null) {
                        //Place an additional horizontal step to reduce the number of SVG commands needed
                        dsLine.appendCommand(MessageFormat.format("H {0} ", mSVGWriter.roundScalar(lastDataPoint.mXPositionInViewPort)));
                    }
                    makeDoubleStep = false;
                    // The second argument is true while no earlier point exists in this series.
                    dsLine.appendCommand(currentDataSource.getPathStepCommand(i, lastDataPoint == null));
                }
                // A null point keeps lastDataPoint unchanged, so later points are compared with
                // the last real one.
                if (dataPoint != null) {
                    if (mTimeAxisDefinedByDataPoints) {
                        while (xPositionOfTimePointsInPlotArea.size() <= i) {
                            xPositionOfTimePointsInPlotArea.add(0.);
                        }
                        xPositionOfTimePointsInPlotArea.set(i, dataPoint.mXPositionInPlotArea);
                    }
                    lastDataPoint = dataPoint;
                }
            }
            // A run of merged points still open at the end is closed here.
            if (makeDoubleStep) {
                //One additional horizontal step is required to reach the end of the chart
                dsLine.appendCommand(MessageFormat.format("H {0} ", mSVGWriter.roundScalar(lastDataPoint.mXPositionInViewPort)));
            }
            // dataPoint is the last array element. For filled series it adds a line down to the
            // baseline at that x, but only when that element is not null.
            if (dataPoint != null) {
                if (currentDataSource.mFillOpacity != null) {
                    dsLine.appendCommand(MessageFormat.format(" L {0} {1}", mSVGWriter.roundScalar(dataPoint.mXPositionInViewPort),
                            translateY(0)));
                }
            }

            dsLine.finish();
            dsGroup.finish();
        }

        final long perioDifferenceMillis = mResultPeriod.getToMillis() - mResultPeriod.getFromMillis();
        final Vector<SVGReportResultPeriod.AxisLabel> allDiagramTicks = mResultPeriod.getAllDiagramTicks();
        //Draw X axis (if there is any in the plot area -- data points may not be at all in the given reporting period)
        if (! mTimeAxisDefinedByDataPoints || ! xPositionOfTimePointsInPlotArea.isEmpty()) {
            drawXAxisLabels(chartGroup,
                    (lowerLabel, higherLabel) -> {
                        // Works out the x of each label. With data-point positions, the label at
                        // position p takes the x stored for point p.
                        if (mTimeAxisDefinedByDataPoints) {
                            return xPositionOfTimePointsInPlotArea.get(lowerLabel.getPositionInAllLabels());
                        } else if (lowerLabel instanceof SVGReportResultPeriod.TimeAxisLabel) {
                            //Center the label within its interval
                            if (mShowingAggregatedIntervals && lowerLabel.getPositionInAllLabels() > 0) {
                                long leftBorderLabel = ((SVGReportResultPeriod.TimeAxisLabel) lowerLabel).getLeftBorderMillisSinceFirstLabel();
                                long rightBorderLabel;
                                if (lowerLabel.getPositionInAllLabels() < allDiagramTicks.size() - 1) {
                                    rightBorderLabel = ((SVGReportResultPeriod.TimeAxisLabel) allDiagramTicks.elementAt(lowerLabel.getPositionInAllLabels() + 1)).getLeftBorderMillisSinceFirstLabel();
                                } else {
                                    //last label: the interval ends at the end of the period
                                    rightBorderLabel = perioDifferenceMillis;
                                }
                                // The midpoint is cut to whole milliseconds before scaling.
                                double middlePositionOfTimeInterval = leftBorderLabel + (rightBorderLabel - leftBorderLabel) / 2.;
                                // A zero-length period puts the label at the right edge.
                                return perioDifferenceMillis == 0 ? mInnerWidth :
                                            (mInnerWidth * ((double) (long) middlePositionOfTimeInterval / perioDifferenceMillis));
                            }
                            //Place the label at the left border of its interval
                            return perioDifferenceMillis == 0 ? mInnerWidth :
                                        (mInnerWidth * ((double) ((SVGReportResultPeriod.TimeAxisLabel) lowerLabel).getLeftBorderMillisSinceFirstLabel() / perioDifferenceMillis));
                        } else if (lowerLabel instanceof SVGReportResultPeriod.HourOfDayLabel) {
                            // Hour labels are centered in their slot. Example: width 480 gives
                            // slots 20 wide, and hour 5 is placed at 110.
                            final double slotWidth = mInnerWidth / 24;
                            return ((SVGReportResultPeriod.HourOfDayLabel) lowerLabel).mHourOfDay * slotWidth + slotWidth /2;
                        } else if (lowerLabel instanceof SVGReportResultPeriod.DayOfWeekLabel) {
                            // Day labels are centered by position in the week. Example: width 700,
                            // position 2 gives x 250.
                            final double slotWidth = mInnerWidth / 7;
                            return ((SVGReportResultPeriod.DayOfWeekLabel) lowerLabel).mPositionInWeek * slotWidth + slotWidth / 2;
                        } else {
                            //Just simply use even position
                            return (lowerLabel.getPositionInAllLabels()) * mIntervalWidth;
                        }
                    },
                    (labelCount, possibleLabelCount) -> {
                        // Called by drawXAxisLabels to get a reduced label set when not every
                        // possible label fits.
                        return mResultPeriod.getDowngradedLabels(labelCount, currentAggregationType, possibleLabelCount);
                    },
                    allDiagramTicks,
                    currentAggregationType,
                    mLayoutType == SVGChartBase.LayoutType.DOWNLOAD ? 0 : null
                    );
        }

        //Make points hoverable (browser mode only)
        if (layoutType == SVGChartBase.LayoutType.BROWSER) {
            // Hover markers are added after all paths, so they lie above the lines.
            for (final SVGReportEntry currentDataSource : dataSources) {
                if (currentDataSource.mPoints == null) {
                    continue;
                }
                for (int i = 0; i < currentDataSource.mPoints.length; i++) {
                    final SVGChartPoint point = currentDataSource.mPoints[i];
                    if (point == null) {
                        continue;
                    }
                    String label = currentDataSource.mLabel;
                    if (point.mJobID != null) {
                        // Job points add the title and id to the label and HTML-encode the result.
                        label = Util.encodeHTMLString(point.mJobTitle + " (" + point.mJobID + "): " + label);
                    }
                    // Tooltip text: label, then formatted value, then unit symbol.
                    String valueCaption = label + ": " + format.format(point.mUserValue) + valueConversion.mUnitSymbol;
                    SVGWriter.SVGElement markerForHoverHelperTooltip = null;
                    if (currentDataSource.mLineStyle == LineStyle.CONNECTED_INTERVAL_LINES) {
                        // Visible top line of the bar, from the interval's left border to its
                        // right border at the point's height.
                        final SVGWriter.SVGLine top = chartGroup.line(point.mXPositionInViewPort - point.mDistanceToLeftIntervalBorder, point.mYPositionInViewPort, point.mXPositionInViewPort, point.mYPositionInViewPort);
                        top.set("stroke", currentDataSource.mColor).set("stroke-width", 2.0);
                        top.finish();

                        // A transparent copy of the top line with a 20-wide stroke, giving a
                        // larger hit area for the hover events.
                        markerForHoverHelperTooltip = chartGroup.line(point.mXPositionInViewPort - point.mDistanceToLeftIntervalBorder, point.mYPositionInViewPort, point.mXPositionInViewPort, point.mYPositionInViewPort);
                        // Opacity 0, but huge "inner" stroke width to have a large area under the cursor where we got the right JavaScript event pop up (when mouse over)
                        markerForHoverHelperTooltip.set("stroke-width", 20.0).
                                set("stroke-opacity", 0.0);
                        // The value is rounded to two decimals: 12.3456 becomes 1234.56, rounds to
                        // 1235, and is shown as 12.35.
                        markerForHoverHelperTooltip.set("data-value", format.format(Math.round(point.mUserValue * 100.0) / 100.0) + valueConversion.mUnitSymbol);
                        ((SVGWriter.SVGLine)markerForHoverHelperTooltip).title(valueCaption).set("style", "visibility:hidden; cursor:pointer; pointer-events:all");
                    } else if (point.mTimeStamp != null) {
                        //Points-only style
                        final SVGWriter.SVGCircle circle = chartGroup.circle(3).center(point.mXPositionInViewPort, point.mYPositionInViewPort);
                        circle.set("stroke", currentDataSource.mColor).set("stroke-width", 2.0);
                        circle.set("fill", "white");
                        if (!mShowCircles) {
                            circle.set("style", "visibility:hidden; pointer-events:all");
                        }
                        circle.title(DateUtil.getDateTimeString(point.mTimeStamp, user, resources) + ", " + valueCaption);
                        circle.finish();
                        // Larger hidden circle of radius 5 that carries the tooltip data. The
                        // visible circle has radius 3.
                        markerForHoverHelperTooltip = chartGroup.circle(5).center(point.mXPositionInViewPort, point.mYPositionInViewPort).set("stroke-width", 4.0);
                        ((SVGWriter.SVGCircle) markerForHoverHelperTooltip).title(valueCaption);
                        markerForHoverHelperTooltip.set("data-value", format.format(Math.round(point.mUserValue * 100.0) / 100.0) + valueConversion.mUnitSymbol);
                        markerForHoverHelperTooltip.set("style", "visibility:hidden; cursor:pointer; pointer-events:all");
                        markerForHoverHelperTooltip.set("stroke-opacity", 0.5);
                    }

                    // marker for click data
                    if (markerForHoverHelperTooltip != null) {
                        // Missing slot values carry no click details. Example: Tuesday at hour 7
                        // of an hour-of-week chart gives the value "TUESDAY:7" with type
                        // HOUR_OF_WEEK.
                        if( point.mHasValue ) {
                            if (point.mJobID != null) {
                                markerForHoverHelperTooltip.set("data-click-details-value", point.mJobID);
                                markerForHoverHelperTooltip.set("data-click-details-type", ClickDetailsType.JOB_ID.toString());
                            } else if (point.mDayOfWeek != null && point.mHourOfDay > -1) {
                                markerForHoverHelperTooltip.set("data-click-details-value", point.mDayOfWeek + ":" + point.mHourOfDay);
                                markerForHoverHelperTooltip.set("data-click-details-type", ClickDetailsType.HOUR_OF_WEEK.toString());
                            } else if (point.mHourOfDay > -1) {
                                markerForHoverHelperTooltip.set("data-click-details-value", String.valueOf(point.mHourOfDay));
                                markerForHoverHelperTooltip.set("data-click-details-type", ClickDetailsType.HOUR_OF_DAY.toString());
                            } else if (point.mDayOfWeek != null) {
                                markerForHoverHelperTooltip.set("data-click-details-value", point.mDayOfWeek.toString());
                                markerForHoverHelperTooltip.set("data-click-details-type", ClickDetailsType.DAY_OF_WEEK.toString());
                            } else {
                                // The fallback uses the point's index in its series array.
                                markerForHoverHelperTooltip.set("data-click-details-value", String.valueOf(i));
                                markerForHoverHelperTooltip.set("data-click-details-type", ClickDetailsType.INTERVAL_INDEX.toString());
                            }
                        }
                    }

                    if (markerForHoverHelperTooltip != null) {
                        //Add information required in the helper to display a virtual tooltip
                        markerForHoverHelperTooltip.set("data-label", Util.encodeHTMLString(valueCaption));
                        // The last 15 characters of the caption, or empty when it has 15 or fewer.
                        // A 20-character caption yields characters 5 to 19.
                        final String valueCaptionEnd = valueCaption.length() > 15 ? Util.encodeHTMLString(valueCaption.substring(valueCaption.length() - 15)) : "";
                        markerForHoverHelperTooltip.set("data-label-end", valueCaptionEnd);
                        markerForHoverHelperTooltip.cssClass("hoverHelper").set("stroke", currentDataSource.mColor).set("fill", "none");
                        // Bars place the marker at the middle of the interval. Example: right
                        // border 120 and width 20 give 110.
                        if (currentDataSource.mLineStyle == LineStyle.CONNECTED_INTERVAL_LINES) {
                            //Center the marker
                            markerForHoverHelperTooltip.set("data-x-position", String.valueOf(point.mXPositionInPlotArea - point.mDistanceToLeftIntervalBorder / 2.));
                        } else {
                            markerForHoverHelperTooltip.set("data-x-position", String.valueOf(point.mXPositionInPlotArea));
                        }
                        markerForHoverHelperTooltip.set("data-y-position", String.valueOf(point.mYPositionInPlotArea));
                        //Add display time stamps in up to three sections
                        final IntervalTimeStamp timeDisplay;
                        // Weekly intervals show the first day of the point's week, following the
                        // user's week fields.
                        if (currentAggregationType == ReportResultPeriod.AggregationType.WEEK) {
                            final WeekFields weekFields = TimeZoneUtil.getWeekFields(user, mUserLocale);
                            timeDisplay = new IntervalTimeStamp(user, resources, point.mTimeStamp.with(weekFields.dayOfWeek(), 1), mUserLocale);
                        } else if (currentAggregationType == null || ! currentAggregationType.mTimeSlotBased) {
                            timeDisplay = new IntervalTimeStamp(user, resources, point.mTimeStamp, mUserLocale);
                        } else {
                            //Time slot based aggregation: hour of day and / or day of week are shown instead
                            timeDisplay = null;
                        }
                        // The number of time sections follows the aggregation: year; month and
                        // year; day and year; week, day and year. Anything else gets time, day and
                        // year.
                        if (timeDisplay != null) {
                            if (currentAggregationType == ReportResultPeriod.AggregationType.YEAR) {
                                markerForHoverHelperTooltip.set("data-time-1-of-1", Util.encodeStringForJavaScriptInHTMLAttribute(timeDisplay.mYear));
                            } else if (currentAggregationType == ReportResultPeriod.AggregationType.MONTH) {
                                markerForHoverHelperTooltip.set("data-time-1-of-2", Util.encodeStringForJavaScriptInHTMLAttribute(timeDisplay.mMonth));
                                markerForHoverHelperTooltip.set("data-time-2-of-2", Util.encodeStringForJavaScriptInHTMLAttribute(timeDisplay.mYear));
                            } else if (currentAggregationType == ReportResultPeriod.AggregationType.DAY) {
                                markerForHoverHelperTooltip.set("data-time-1-of-2", Util.encodeStringForJavaScriptInHTMLAttribute(timeDisplay.mDay));
                                markerForHoverHelperTooltip.set("data-time-2-of-2", Util.encodeStringForJavaScriptInHTMLAttribute(timeDisplay.mYear));
                            } else if (currentAggregationType == ReportResultPeriod.AggregationType.WEEK) {
                                markerForHoverHelperTooltip.set("data-time-1-of-3", Util.encodeStringForJavaScriptInHTMLAttribute(timeDisplay.mWeek));
                                markerForHoverHelperTooltip.set("data-time-2-of-3", Util.encodeStringForJavaScriptInHTMLAttribute(timeDisplay.mDay));
                                markerForHoverHelperTooltip.set("data-time-3-of-3", Util.encodeStringForJavaScriptInHTMLAttribute(timeDisplay.mYear));
                            } else {
                                markerForHoverHelperTooltip.set("data-time-1-of-3", Util.encodeStringForJavaScriptInHTMLAttribute(timeDisplay.mTime));
                                markerForHoverHelperTooltip.set("data-time-2-of-3", Util.encodeStringForJavaScriptInHTMLAttribute(timeDisplay.mDay));
                                markerForHoverHelperTooltip.set("data-time-3-of-3", Util.encodeStringForJavaScriptInHTMLAttribute(timeDisplay.mYear));
                            }
                        } else if (currentAggregationType == ReportResultPeriod.AggregationType.HOUR_OF_DAY) {
                            markerForHoverHelperTooltip.set("data-time-1-of-1", Util.encodeStringForJavaScriptInHTMLAttribute(
                                    SVGReportResultPeriod.HourOfDayLabel.getHourLabel(resources, user, point.mHourOfDay)
                            ));
                        } else if (currentAggregationType == ReportResultPeriod.AggregationType.DAY_OF_WEEK) {
                            markerForHoverHelperTooltip.set("data-time-1-of-1", Util.encodeStringForJavaScriptInHTMLAttribute(
                                    SVGReportResultPeriod.DayOfWeekLabel.getDayLabel(resources, point.mDayOfWeek, false)
                            ));
                        } else {
                            markerForHoverHelperTooltip.set("data-time-1-of-2", Util.encodeStringForJavaScriptInHTMLAttribute(
                                    SVGReportResultPeriod.HourOfDayLabel.getHourLabel(resources, user, point.mHourOfDay)
                            ));
                            markerForHoverHelperTooltip.set("data-time-2-of-2", Util.encodeStringForJavaScriptInHTMLAttribute(
                                    SVGReportResultPeriod.DayOfWeekLabel.getDayLabel(resources, point.mDayOfWeek, false)
                            ));
                        }
                        // Both colors are written for the hover helper to style the tooltip.
                        markerForHoverHelperTooltip.set("data-color", currentDataSource.mColor);
                        markerForHoverHelperTooltip.set("data-contrasting-color", currentDataSource.mContrastingColor);
                        markerForHoverHelperTooltip.finish();
                    }
                    // In browser layout every bar also gets a hover bar that ignores pointer
                    // events. A colored rectangle fills the interval at the point's height, and a
                    // gray one covers the remaining mInnerHeight minus that height, starting at
                    // translateY(mInnerHeight).
                    if (currentDataSource.mLineStyle == LineStyle.CONNECTED_INTERVAL_LINES) {
                        final SVGGroupElement groupMarker = chartGroup.group();
                        groupMarker.cssClass("hoverBar").set("style", "pointer-events:none");
                        final SVGWriter.SVGRectangle marker =
                                groupMarker.rectangle(point.mXPositionInViewPort - point.mDistanceToLeftIntervalBorder, point.mYPositionInViewPort, point.mDistanceToLeftIntervalBorder,
                                point.mYPositionInPlotArea);
                        //Color in the bar area
                        marker.set("fill", currentDataSource.mColor).set("fill-opacity", 0.5);
                        marker.finish();
                        final SVGWriter.SVGRectangle grayMarker = groupMarker.rectangle(
                                point.mXPositionInViewPort - point.mDistanceToLeftIntervalBorder, translateY(mInnerHeight), point.mDistanceToLeftIntervalBorder, mInnerHeight - point.mYPositionInPlotArea);
                        grayMarker.set("fill", "#aaaaaa").set("fill-opacity", 0.5);
                        grayMarker.finish();
                        groupMarker.finish();
                    }
                }
            }

            // Written after all markers; the flag tells it whether bars are shown.
            writeHoverHelpers(chartGroup, false, mShowingAggregatedIntervals);
        }


        // The group is finished before the root, so the elements close in nesting order.
        chartGroup.finish();

        root.finish();
    }

    /**
     * Must run after mMaxValue is known and before any point is placed. It sets the outer and
     * inner sizes, mLeftOffset and mIntervalWidth, and multiplies mMaxValue by 1.01.
     */
    private Vector<YAxisLabel> getLabelsAndSetDimensions(int outerHeight, int outerWidth, NumberFormat format, ValueDisplayConversion valueConversion) {
        mOuterHeight = outerHeight;
        mOuterWidth = outerWidth;
        //Y-offsets
        mTopOffset = mLayoutType == SVGChartBase.LayoutType.DOWNLOAD ? 20 : 14;
        // Bottom margin for the x labels: 15 for thumbnails, 55 in browser layout, 45 otherwise.
        final int bottomOffset = mLayoutType == SVGChartBase.LayoutType.THUMBNAIL ? 15 : mLayoutType == SVGChartBase.LayoutType.BROWSER ? 55 : 45;
        // The plot height is at least 10. Example: outer height 300 in browser layout gives 300 -
        // 55 - 14 = 231.
        mInnerHeight = Math.max(10, mOuterHeight - bottomOffset - mTopOffset);
        //Y axis
        final double labelCountStep = getLabelCountStep();
        // Example: a maximum of 100 becomes 101, so the top value sits slightly below the top
        // edge.
        mMaxValue *= 1.01; //show a small margin above the actual maximum value
        //Create labels
        final Vector<YAxisLabel> labels = new Vector<>();
        int maxLabelLength = 0;
        // The label spacing in plot units is step value / maximum * plot height. Example: maximum
        // 101, step 20 and height 202 give labels every 40 units, at 40 to 200, since the loop
        // ends at 202 / 1.01 = 200.
        final double step = mMaxValue == 0 ? mInnerHeight : labelCountStep / mMaxValue * mInnerHeight;
        double currentChartYValue = mMaxValue == 0 ? 0 : step;
        double currentValue = mMaxValue == 0 ? 0 : labelCountStep;
        while (currentChartYValue <= mInnerHeight / 1.01) {
            final YAxisLabel l = new YAxisLabel(format.format(currentValue) + valueConversion.mUnitSymbol, currentChartYValue);
            maxLabelLength = Math.max(maxLabelLength, l.mText.length());
            labels.add(l);
            // With a zero maximum, one label for 0 is written at height 0 and the loop stops.
            if (mMaxValue == 0) {
                break;
            }
            currentChartYValue += step;
            currentValue += labelCountStep;
        }
        //X-offsets
        mLeftOffset = Math.max(30, 7 * (maxLabelLength + 2));
        if (valueConversion.mHasFractions) {
            //Extra space for fractional values
            mLeftOffset += 21;
        }
        // 40 units are kept free on the right of the plot.
        mInnerWidth = mOuterWidth - mLeftOffset - 40;
        // Intervals are spaced over count - 1 gaps, so the first and last sit at the edges.
        // Example: width 500 with 11 intervals gives 50. A single interval takes the full width.
        mIntervalWidth = mIntervalCount == 1 ? mInnerWidth : mInnerWidth / (mIntervalCount - 1.);
        return labels;
    }
}
