/*
 * Provides a mobile click rate for the CLICKED_MOBILE report column; the raw value comes from
 * getMobileClicksVsClicks on the tracking statistics subtype and is reused unchanged as the
 * percentage. It marks itself as mobile. It reports a value only when the job supports unique
 * counting and mobile events are not flagged impossible for it.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.UIColors;

import java.text.NumberFormat;

public class ClicksVsUnbouncedMobileClickDetailsDataSource extends JobStatisticsClickDetailsDataSource
{
	public ClicksVsUnbouncedMobileClickDetailsDataSource(NumberFormat numberFormat, NumberFormat percentFormat)
	{
		super(numberFormat, percentFormat);
	}

	@Override
	public String getValueDescriptionKey()
	{
		return "explorer/reports/jobStatisticsReportPane.msg.clickedMobile";
	}

	@Override
	public String getValueDescriptionKeyForListView()
	{
		return "explorer/reports/jobStatisticsReportPane.title.clickedMobile";
	}

	@Override
	public JobStatisticsReportResultSettings.ReportColumn getReportColumn()
	{
		return JobStatisticsReportResultSettings.ReportColumn.CLICKED_MOBILE;
	}

	@Override
	public boolean isMobile()
	{
		return true;
	}

	@Override
	public JobStatisticsReportDataSourceBase.SubscribersListMetricType getSubscribersListMetricType(ZStatisticsForJob statisticsForJob)
	{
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
		// Both conditions must hold: a unique-counting job whose mobile events are impossible has
		// no value. Because && short-circuits, the cast is reached only for unique-counting jobs.
		return statisticsForJob.mUniqueCountingSupported && !((TrackingStatisticsDataProvider.TrackingStatisticsForJob) statisticsForJob).isMobileEventsImpossible();
	}

	@Override
	public String getFormattedRawValue(ZStatisticsForJob statisticsForJob)
	{
		return mPercentFormat.format(getRawValue(statisticsForJob));
	}

	@Override
	public Number getRawValue(ZStatisticsForJob statisticsForJob)
	{
		// The number read here is mobile clicks relative to all clicks, even though the column
		// shown is CLICKED_MOBILE.
		return ((TrackingStatisticsDataProvider.TrackingStatisticsForJob) statisticsForJob).getMobileClicksVsClicks();
	}

	@Override
	public Number getRawPercentageValue(ZStatisticsForJob statisticsForJob)
	{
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
