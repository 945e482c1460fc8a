/*
 * Exposes a job's clicks-versus-unbounced rate as the CLICKED report column, reading it through
 * the tracking statistics subtype. The raw and percentage getters return the same number and
 * format it the same way with the percent format. Unlike the clicks-versus-opened source, it does
 * not override report-details visibility, so that decision stays with the base class.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.UIColors;

import java.text.NumberFormat;

public class ClicksVsUnbouncedClickDetailsDataSource extends JobStatisticsClickDetailsDataSource
{
	public ClicksVsUnbouncedClickDetailsDataSource(NumberFormat numberFormat, NumberFormat percentFormat)
	{
		super(numberFormat, percentFormat);
	}

	@Override
	public String getValueDescriptionKey()
	{
		return "explorer/reports/jobStatisticsReportPane.msg.clicked";
	}

	@Override
	public String getValueDescriptionKeyForListView()
	{
		return "explorer/reports/jobStatisticsReportPane.title.clicked";
	}

	@Override
	public JobStatisticsReportResultSettings.ReportColumn getReportColumn()
	{
		return JobStatisticsReportResultSettings.ReportColumn.CLICKED;
	}

	@Override
	public JobStatisticsReportDataSourceBase.SubscribersListMetricType getSubscribersListMetricType(ZStatisticsForJob statisticsForJob)
	{
		// Casting to the tracking subtype fails with ClassCastException for other statistics
		// types; null suppresses the subscriber list for this metric.
		if (!((TrackingStatisticsDataProvider.TrackingStatisticsForJob) statisticsForJob).isSubscriberDetailsForRateAvailable())
		{
			return null;
		}
		else
		{
			return JobStatisticsReportDataSourceBase.SubscribersListMetricType.CLICKED;
		}
	}

	@Override
	public boolean hasValue(ZStatisticsForJob statisticsForJob)
	{
		// A value counts as present whenever the job supports unique counting.
		return statisticsForJob.mUniqueCountingSupported;
	}

	@Override
	public String getFormattedRawValue(ZStatisticsForJob statisticsForJob)
	{
		return mPercentFormat.format(getRawValue(statisticsForJob));
	}

	@Override
	public Number getRawValue(ZStatisticsForJob statisticsForJob)
	{
		return ((TrackingStatisticsDataProvider.TrackingStatisticsForJob) statisticsForJob).getClicksVsUnbounced();
	}

	@Override
	public Number getRawPercentageValue(ZStatisticsForJob statisticsForJob)
	{
		// The rate is returned unchanged as the percentage, so getFormattedPercentageValue and
		// getFormattedRawValue produce identical text.
		return getRawValue(statisticsForJob);
	}

	@Override
	public String getFormattedPercentageValue(ZStatisticsForJob statisticsForJob)
	{
		return getFormattedRawValue(statisticsForJob);
	}

	@Override
	public String getHTMLColor()
	{
		return UIColors.Report.Chart.CLICKED.mHTMLColor;
	}
}
