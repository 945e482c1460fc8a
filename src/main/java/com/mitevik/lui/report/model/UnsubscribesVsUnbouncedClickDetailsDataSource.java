/*
 * Supplies the unsubscribe column for job statistics click details. The number comes from
 * getUnsubscribesVsUnbounced on a tracking-statistics job record, and it is always formatted with
 * the percent format. The raw and percentage accessors return the same number. hasValue tells
 * callers whether the job's unsubscribe figure can be shown at all.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.UIColors;

import java.text.NumberFormat;

public class UnsubscribesVsUnbouncedClickDetailsDataSource extends JobStatisticsClickDetailsDataSource
{

    public UnsubscribesVsUnbouncedClickDetailsDataSource(NumberFormat numberFormatValidationOnly, NumberFormat percentFormat)
    {
        super(numberFormatValidationOnly, percentFormat);
    }

    @Override
    public String getValueDescriptionKey()
    {
        return "explorer/reports/jobStatisticsReportPane.msg.unsubscribed";
    }

    @Override
    public String getValueDescriptionKeyForListView()
    {
        return "explorer/reports/jobStatisticsReportPane.title.unsubscribed";
    }

    @Override
    public JobStatisticsReportResultSettings.ReportColumn getReportColumn()
    {
        return JobStatisticsReportResultSettings.ReportColumn.UNSUBSCRIBED;
    }

    @Override
    public JobStatisticsReportDataSourceBase.SubscribersListMetricType getSubscribersListMetricType(ZStatisticsForJob job)
    {
        return null;
    }

    @Override
    public String getFormattedRawValue(ZStatisticsForJob job)
    {
        // Uses the percent formatter rather than the number format, so even the "raw" text is
        // shown as a percentage.
        return mPercentFormat.format(this.getRawValue(job));
    }

    @Override
    public Number getRawValue(ZStatisticsForJob job)
    {
        // Precondition: job must be a TrackingStatisticsDataProvider.TrackingStatisticsForJob, or
        // the cast throws ClassCastException.
        TrackingStatisticsDataProvider.TrackingStatisticsForJob trackingStatistics = (TrackingStatisticsDataProvider.TrackingStatisticsForJob)job;
        return trackingStatistics.getUnsubscribesVsUnbounced();
    }

    @Override
    public Number getRawPercentageValue(ZStatisticsForJob job)
    {
        // The raw and percentage views share one value, so charts and tables that ask for either
        // get the same number.
        return getRawValue(job);
    }

    @Override
    public String getFormattedPercentageValue(ZStatisticsForJob job)
    {
        // Delegates to the raw formatting, so both use the percent formatter.
        return getFormattedRawValue(job);
    }

    @Override
    public String getHTMLColor()
    {
        return UIColors.Report.Chart.UNSUBSCRIBED.mHTMLColor;
    }

    @Override
    public boolean hasValue(ZStatisticsForJob job)
    {
        TrackingStatisticsDataProvider.TrackingStatisticsForJob trackingStatistics = (TrackingStatisticsDataProvider.TrackingStatisticsForJob)job;
        // Same cast precondition as getRawValue; the flag gates whether a value exists for this
        // job at all.
        return trackingStatistics.mUnsubscribeCountingPossible;
    }

}
