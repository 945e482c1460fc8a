/*
 * Supplies an "opened" report column whose value is each job's opens-versus-unbounced figure,
 * formatted with the percent format. Every per-job method casts the statistics to
 * TrackingStatisticsForJob, so it needs that subtype. The raw and percentage views return the same
 * figure.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.UIColors;

import java.text.NumberFormat;

public class OpensVsUnbouncedClickDetailsDataSource
    extends JobStatisticsClickDetailsDataSource
{
    public OpensVsUnbouncedClickDetailsDataSource(
        NumberFormat numberFormat,
        NumberFormat percentFormat
    ) {
        super(numberFormat, percentFormat);
    }

    @Override
    public String getValueDescriptionKey() {
        return "explorer/reports/jobStatisticsReportPane.msg.opened";
    }

    @Override
    public String getValueDescriptionKeyForListView() {
        return "explorer/reports/jobStatisticsReportPane.title.opened";
    }

    @Override
    public JobStatisticsReportResultSettings.ReportColumn getReportColumn() {
        return JobStatisticsReportResultSettings.ReportColumn.OPENED;
    }

    @Override
    public JobStatisticsReportDataSourceBase.SubscribersListMetricType getSubscribersListMetricType(ZStatisticsForJob statisticsForJob) {
        // Returning null offers no subscriber list for this job when per-subscriber details for
        // the rate are missing; otherwise the OPENED list is offered.
        return !((TrackingStatisticsDataProvider.TrackingStatisticsForJob) statisticsForJob).isSubscriberDetailsForRateAvailable() ?
            null :
            JobStatisticsReportDataSourceBase.SubscribersListMetricType.OPENED
        ;
    }

    @Override
    public boolean hasValue(ZStatisticsForJob statisticsForJob) {
		// Whether a value exists depends only on unique-counting support, not on the figure
		// itself, so a supported job with a zero rate still shows a value.
		return statisticsForJob.mUniqueCountingSupported;
    }

    @Override
    public String getFormattedRawValue(ZStatisticsForJob statisticsForJob) {
        // Uses the percent format rather than the plain number format.
        return mPercentFormat.format(((TrackingStatisticsDataProvider.TrackingStatisticsForJob) statisticsForJob).getOpensVsUnbounced());
    }

    @Override
    public Number getRawValue(ZStatisticsForJob statisticsForJob) {
        return ((TrackingStatisticsDataProvider.TrackingStatisticsForJob) statisticsForJob).getOpensVsUnbounced();
    }

    @Override
    public Number getRawPercentageValue(ZStatisticsForJob statisticsForJob) {
		// Delegates to the raw value, so the percentage and raw figures always match.
		return getRawValue(statisticsForJob);
    }
    @Override
    public String getFormattedPercentageValue(ZStatisticsForJob statisticsForJob) {
		// Delegates to the raw formatting, so both display the same percent string.
		return getFormattedRawValue(statisticsForJob);
    }

    @Override
    public String getHTMLColor() {
        return UIColors.Report.Chart.OPENED.mHTMLColor;
    }
}
