/*
 * Supplies the mobile share of opens for the job statistics report, marked by isMobile. Its value
 * is the ratio of mobile opens to opens, taken from TrackingStatisticsForJob, so callers must pass
 * that subtype. The formatted value runs the raw value through the percent format, and the
 * percentage accessors reuse both.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.UIColors;

import java.text.NumberFormat;

public class OpensVsUnbouncedMobileClickDetailsDataSource
    extends JobStatisticsClickDetailsDataSource
{
    public OpensVsUnbouncedMobileClickDetailsDataSource(
        NumberFormat numberFormat,
        NumberFormat percentFormat
    ) {
        super(numberFormat, percentFormat);
    }

    @Override
    public String getValueDescriptionKey() {
        return "explorer/reports/jobStatisticsReportPane.msg.openedMobile";
    }

    @Override
    public String getValueDescriptionKeyForListView() {
        return "explorer/reports/jobStatisticsReportPane.title.openedMobile";
    }

    @Override
    public JobStatisticsReportResultSettings.ReportColumn getReportColumn() {
        return JobStatisticsReportResultSettings.ReportColumn.OPENED_MOBILE;
    }

    @Override
    public boolean isMobile() {
        return true;
    }

    @Override
    public JobStatisticsReportDataSourceBase.SubscribersListMetricType getSubscribersListMetricType(ZStatisticsForJob statisticsForJob) {
        // Returns null when subscriber details for the rate are missing, so no subscriber list
        // metric is offered.
        return !((TrackingStatisticsDataProvider.TrackingStatisticsForJob) statisticsForJob).isSubscriberDetailsForRateAvailable() ?
            null :
            JobStatisticsReportDataSourceBase.SubscribersListMetricType.OPENED
        ;
    }

    @Override
    public boolean hasValue(ZStatisticsForJob statisticsForJob) {
        // Requires unique counting and also that mobile events are possible for the job.
        return statisticsForJob.mUniqueCountingSupported &&
            !(((TrackingStatisticsDataProvider.TrackingStatisticsForJob)statisticsForJob).isMobileEventsImpossible());
    }

    @Override
    public String getFormattedRawValue(ZStatisticsForJob statisticsForJob) {
        // Formats the same number getRawValue returns, so the text and the numeric value always
        // agree.
        return mPercentFormat.format(getRawValue(statisticsForJob));
    }

    @Override
    public Number getRawValue(ZStatisticsForJob statisticsForJob) {
        return ((TrackingStatisticsDataProvider.TrackingStatisticsForJob) statisticsForJob).getMobileOpensVsOpened();
    }

    @Override
    public Number getRawPercentageValue(ZStatisticsForJob statisticsForJob) {
        // The ratio serves directly as the percentage value.
        return getRawValue(statisticsForJob);
    }

    @Override
    public String getFormattedPercentageValue(ZStatisticsForJob statisticsForJob) {
        return getFormattedRawValue(statisticsForJob);
    }

    @Override
    public String getHTMLColor() {
        return UIColors.Report.Chart.OPENED.mHTMLColor;
    }

}
