/*
 * Supplies a job's clicked-to-opened rate as a percentage-only metric for job statistics reports.
 * The raw value is read from the tracking statistics subtype, and the raw and percentage getters
 * both return that one number, formatted with the percent format. A subscriber drill-down is
 * offered only when rate details are available. The metric is kept out of report details.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.UIColors;

import java.text.NumberFormat;

public class ClicksVsOpenedClickDetailsDataSource extends JobStatisticsClickDetailsDataSource
{
	public ClicksVsOpenedClickDetailsDataSource(NumberFormat numberFormat, NumberFormat percentFormat)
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
	public boolean isShownInReportDetails()
	{
		return false;
	}

	@Override
	public JobStatisticsReportResultSettings.ReportColumn getReportColumn()
	{
		return JobStatisticsReportResultSettings.ReportColumn.CLICKED_TO_OPENED;
	}

	@Override
	public JobStatisticsReportDataSourceBase.SubscribersListMetricType getSubscribersListMetricType(ZStatisticsForJob statisticsForJob)
	{
		// The statistics object is cast to the tracking subtype, so any other subtype throws
		// ClassCastException here; returning null means no subscriber list link is offered.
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
		// Presence depends only on the unique-counting flag, not on whether getClicksVsOpened
		// returns a number.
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
		return ((TrackingStatisticsDataProvider.TrackingStatisticsForJob) statisticsForJob).getClicksVsOpened();
	}

	@Override
	public Number getRawPercentageValue(ZStatisticsForJob statisticsForJob)
	{
		// The stored value already is a rate, so the percentage is the raw value itself and needs
		// no division by a total.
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
