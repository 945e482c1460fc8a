/*
 * Computes a job's delivered recipients as recipients minus bounces, for the UNBOUNCED report
 * column, with a percentage of total recipients. Every value getter returns null when automatic
 * bounce handling is off, and hasValue additionally requires at least one recipient. The
 * subscriber drill-down depends on bounce details being available.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.UIColors;

import java.text.NumberFormat;

public class DeliveredCountClickDetailsDataSource extends JobStatisticsClickDetailsDataSource
{
	public DeliveredCountClickDetailsDataSource(NumberFormat numberFormat, NumberFormat percentFormat)
	{
		super(numberFormat, percentFormat);
	}

	@Override
	public String getValueDescriptionKey()
	{
		return "explorer/reports/jobStatisticsReportPane.msg.deliveredRecipientsForThisJob";
	}

	@Override
	public String getValueDescriptionKeyForListView()
	{
		return "explorer/reports/jobStatisticsReportPane.title.delivered";
	}

	@Override
	public JobStatisticsReportResultSettings.ReportColumn getReportColumn()
	{
		return JobStatisticsReportResultSettings.ReportColumn.UNBOUNCED;
	}

	@Override
	public JobStatisticsReportDataSourceBase.SubscribersListMetricType getSubscribersListMetricType(ZStatisticsForJob statisticsForJob)
	{
		return (!statisticsForJob.isSubscriberDetailsForBouncesAvailable() ? null : JobStatisticsReportDataSourceBase.SubscribersListMetricType.UNBOUNCED);
	}

	@Override
	public Number getRawValue(ZStatisticsForJob statisticsForJob)
	{
		// Example: 1000 recipients and 40 bounces give 960; with bounce handling off the result is
		// null, not the full recipient count.
		return !statisticsForJob.mAutomaticBounceHandling ? null : Long.valueOf(statisticsForJob.mRecipientsCount - statisticsForJob.mBouncesCount);
	}

	@Override
	public boolean hasValue(ZStatisticsForJob statisticsForJob)
	{
		// Requiring a positive recipient count guards the percentage, whose double division would
		// yield NaN for 0 recipients.
		return statisticsForJob.mAutomaticBounceHandling && statisticsForJob.mRecipientsCount > 0;
	}

	@Override
	public String getFormattedRawValue(ZStatisticsForJob statisticsForJob)
	{
		return !statisticsForJob.mAutomaticBounceHandling ? null : mNumberFormat.format(statisticsForJob.mRecipientsCount - statisticsForJob.mBouncesCount);
	}

	@Override
	public Number getRawPercentageValue(ZStatisticsForJob statisticsForJob)
	{
		// Example: 1000 recipients and 40 bounces give 100.0 * 960 / 1000 = 96.0 percent.
		return !statisticsForJob.mAutomaticBounceHandling ? null : Double.valueOf(100.0 * (statisticsForJob.mRecipientsCount - statisticsForJob.mBouncesCount) / statisticsForJob.mRecipientsCount);
	}

	@Override
	public String getFormattedPercentageValue(ZStatisticsForJob statisticsForJob)
	{
		// Reuses getRawPercentageValue, so the same bounce-handling check and arithmetic apply to
		// the formatted text.
		return !statisticsForJob.mAutomaticBounceHandling ? null : mPercentFormat.format(getRawPercentageValue(statisticsForJob));
	}

	@Override
	public String getHTMLColor()
	{
		return UIColors.Report.Chart.DELIVERED_RECIPIENTS.mHTMLColor;
	}
}
