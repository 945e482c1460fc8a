/*
 * Builds the delivery statistics report. Its chart plots delivered and bounced counts, and its
 * detail table adds job count and total recipients. getFromDB refreshes the period, runs the base
 * load, then walks the per-job statistics from DeliveredRecipientsStatisticsDataProvider, keeping
 * them and summing recipients and bounces into two totals. getLegendDisplayInfo builds its summary
 * entries from those totals, so it shows zeros until getFromDB has run. Ordering is limited to
 * delivery-related columns and order-by types.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.UIColors;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.SubscriberStatisticsReportResult;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.it019.ZJobFolderFilterSettings;
import com.mitevik.lui.preferences.PreferencesScope;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.it012.ReportLegendDisplayValueType;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.report.model.it012.SystemReportOrderByType;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

public class DeliveredRecipientsReportResult extends JobStatisticsReportResult
{
	/**
	 * Uses the class's toString, which is "class " followed by the fully qualified name, as the
	 * session attribute key.
	 */
	public static final String SESSION_KEY = DeliveredRecipientsReportResult.class.toString();


	/**
	 * Sum of recipients over all jobs in the period, rebuilt by each getFromDB; 0 before the first
	 * load.
	 */
	private int mTotalRecipientsCount;


	/**
	 * Sum of bounces over the same jobs, reset and rebuilt together with mTotalRecipientsCount.
	 */
	private int mTotalBouncesCount;


	public DeliveredRecipientsReportResult(User currentUser,
										   ZCacheScopeFilterSettings scopeFilter,
										   String screenName,
										   ZJobFolderFilterSettings jobFolderFilter,
										   JobStatisticsReportResultSettings settings,
										   PreferencesUser preferencesUser,
										   PreferencesScope preferencesScope,
										   Locale userLocale)
			throws ReportResultPeriod.TooManyIntervalsException,
				   InternalServerException
	{
		super(currentUser,
			  scopeFilter,
			  screenName,
			  jobFolderFilter,
			  settings,
			  preferencesUser,
			  preferencesScope,
			  userLocale);
	}


	/**
	 * Chart series are added delivered first, then bounced; the list order is the data-source
	 * index order.
	 */
	protected Vector<JobStatisticsReportDataSourceBase> createPlotYValueDataSources(NumberFormat numberFormat, NumberFormat percentFormat, User currentUser)
	{
		Vector<JobStatisticsReportDataSourceBase> dataSources = new Vector<JobStatisticsReportDataSourceBase>();
		dataSources.add(new DeliveredCountClickDetailsDataSource(numberFormat, percentFormat));
		dataSources.add(new BounceCountClickDetailsDataSource(numberFormat, percentFormat));
		return dataSources;
	}


	/**
	 * Detail columns in display order: job count, total recipients, delivered, bounced.
	 */
	protected Vector<JobStatisticsClickDetailsDataSource> createClickDetailsDataSources(NumberFormat numberFormat, NumberFormat percentFormat, User currentUser)
	{
		Vector<JobStatisticsClickDetailsDataSource> dataSources = new Vector<JobStatisticsClickDetailsDataSource>();
		dataSources.add(new JobCountClickDetailsDataSource(numberFormat, percentFormat));
		dataSources.add(new TotalRecipientsCountClickDetailsDataSource(numberFormat, percentFormat));
		dataSources.add(new DeliveredCountClickDetailsDataSource(numberFormat, percentFormat));
		dataSources.add(new BounceCountClickDetailsDataSource(numberFormat, percentFormat));
		return dataSources;
	}


	protected String getDownloadReadmeFilenameKey()
	{
		return "explorer/reports/jobStatisticsReportPane.msg.downloadReadmeFilenameDeliveryStatistics";
	}


	protected String getDownloadInnerFilenameKey()
	{
		return "explorer/reports/jobStatisticsReportPane.msg.downloadInnerFilenameDeliveryStatistics";
	}


	/**
	 * Synchronized so that concurrent refreshes cannot interleave the reset and accumulation of
	 * the totals or the swap of mDetailsForAllJobs.
	 */
	public synchronized void getFromDB()
			throws InternalServerException
	{
		try
		{
			try (Connection connection = LUIMain.getMainDBConnection())
			{
				// The period is refreshed before the base load, and before mResultPeriod is read
				// below, so that both use the current intervals.
				refreshPeriod(connection, mPastIntervalsSize, mPastIntervals, mReportPeriodType);
				super.getFromDB();

				// Get account default values
				final long defaultFromTimestamp = mResultPeriod.mZonedFrom.toInstant().toEpochMilli();

				// When the scope has no stored bounce-rate threshold, 4.0 is passed to the data
				// provider.
				final Double precalculatedThresholdBounceRate = mPreferencesScope.getDefaultEntry(PreferencesScope.Key.JOB_STATISTICS__THRESHOLD_BOUNCE_RATE, Double.valueOf(4.0));

				// Cache statistics details for all campaigns contributing to chart
				DeliveredRecipientsStatisticsDataProvider statisticsDataProvider = new
						DeliveredRecipientsStatisticsDataProvider(mCurrentUser,
																  connection,
																  mScopeFilter,
																  mJobIdFilter,
																  mJobFolderFilter,
																  mWarehouseObjectFilter,
																  defaultFromTimestamp,
																  mRightIntervalBorders,
																  precalculatedThresholdBounceRate,
                                                                  mExecuteTimestamp);

				// First step is determining recipients total. Save this separately!
				Iterator<? extends ZStatisticsForJob> statisticsForJobIter = statisticsDataProvider.getStatisticsForAllJobsInPeriod();

				// Calculate total count of recipients
				mTotalRecipientsCount = 0;
				// Both totals are zeroed before summing so that a repeated call does not add onto
				// the previous run's sums.
				mTotalBouncesCount = 0;

				// Collect all values and build cache
				Vector<ZStatisticsForJob> statisticsForJobsInPeriod = new Vector<ZStatisticsForJob>();
				// Example: jobs with 500 recipients and 20 bounces and with 300 and 10 leave
				// totals of 800 and 30, and the legend later shows 770 delivered.
				while (statisticsForJobIter.hasNext())
				{
					ZStatisticsForJob statisticsForJob = statisticsForJobIter.next();
					mTotalRecipientsCount += statisticsForJob.mRecipientsCount;
					mTotalBouncesCount += statisticsForJob.mBouncesCount;

					// Store calculations
					statisticsForJobsInPeriod.add(statisticsForJob);
				}

				// Record all information
				mDetailsForAllJobs = statisticsForJobsInPeriod;
			}
		}
		catch (ReportResultPeriod.TooManyIntervalsException e)
		{
			// Both checked failures are rethrown as InternalServerException with the original
			// cause attached; the connection is closed first by try-with-resources.
			throw new InternalServerException("Report period too long - unable to find suitably large interval size", e);
		}
		catch (SQLException e)
		{
			throw new InternalServerException("Unable to determine report result", e);
		}
	}


	protected boolean isOrderBySupported()
	{
		// Opened, clicked, mobile and unsubscribed orderings are rejected because this report
		// carries only delivery data sources; the base method adds its default disallowed types.
		EnumSet<SystemReportOrderByType> disallowedOrderByTypes = EnumSet.of(SystemReportOrderByType.OPENED, SystemReportOrderByType.CLICKED, SystemReportOrderByType.OPENED_MOBILE, SystemReportOrderByType.CLICKED_MOBILE, SystemReportOrderByType.UNSUBSCRIBED);
		addDefaultDisallowedOrderByTypes(disallowedOrderByTypes);
		return !disallowedOrderByTypes.contains(mOrderBy);
	}


	protected boolean isOrderByColumnSupported(JobStatisticsReportResultSettings.ReportColumn column)
	{
		// Total recipients, bounced and unbounced are always orderable; each aggregation type then
		// adds its grouping column and the time period.
		EnumSet<JobStatisticsReportResultSettings.ReportColumn> orderByColumns = EnumSet.of(JobStatisticsReportResultSettings.ReportColumn.TOTAL_RECIPIENTS, JobStatisticsReportResultSettings.ReportColumn.BOUNCED, JobStatisticsReportResultSettings.ReportColumn.UNBOUNCED);

		ReportResultPeriod.AggregationType aggregationType = getAggregationType();
		if (aggregationType == ReportResultPeriod.AggregationType.LIST)
		{
			orderByColumns.addAll(EnumSet.of(JobStatisticsReportResultSettings.ReportColumn.JOB_COUNT, JobStatisticsReportResultSettings.ReportColumn.LIST, JobStatisticsReportResultSettings.ReportColumn.TIME_PERIOD));
		}
		else if (aggregationType == ReportResultPeriod.AggregationType.OWNER_SCOPE)
		{
			orderByColumns.addAll(EnumSet.of(JobStatisticsReportResultSettings.ReportColumn.JOB_COUNT, JobStatisticsReportResultSettings.ReportColumn.OWNER_SCOPE, JobStatisticsReportResultSettings.ReportColumn.TIME_PERIOD));
		}
		else if (aggregationType == ReportResultPeriod.AggregationType.HOUR_OF_DAY)
		{
			orderByColumns.addAll(EnumSet.of(JobStatisticsReportResultSettings.ReportColumn.JOB_COUNT, JobStatisticsReportResultSettings.ReportColumn.HOUR_OF_DAY, JobStatisticsReportResultSettings.ReportColumn.TIME_PERIOD));
		}
		else if (aggregationType == ReportResultPeriod.AggregationType.DAY_OF_WEEK)
		{
			orderByColumns.addAll(EnumSet.of(JobStatisticsReportResultSettings.ReportColumn.JOB_COUNT, JobStatisticsReportResultSettings.ReportColumn.DAY_OF_WEEK, JobStatisticsReportResultSettings.ReportColumn.TIME_PERIOD));
		}
		else if (aggregationType == ReportResultPeriod.AggregationType.HOUR_OF_WEEK)
		{
			orderByColumns.addAll(EnumSet.of(JobStatisticsReportResultSettings.ReportColumn.JOB_COUNT, JobStatisticsReportResultSettings.ReportColumn.HOUR_OF_WEEK, JobStatisticsReportResultSettings.ReportColumn.TIME_PERIOD));
		}
		else if (aggregationType == ReportResultPeriod.AggregationType.JOB_DETAILS)
		{
			// Job-detail rows use job id and title in place of the job count.
			orderByColumns.addAll(EnumSet.of(JobStatisticsReportResultSettings.ReportColumn.JOB_ID, JobStatisticsReportResultSettings.ReportColumn.JOB_TITLE, JobStatisticsReportResultSettings.ReportColumn.TIME_PERIOD));
		}
		else if (aggregationType == ReportResultPeriod.AggregationType.JOB_FOLDER)
		{
			orderByColumns.addAll(EnumSet.of(JobStatisticsReportResultSettings.ReportColumn.JOB_COUNT, JobStatisticsReportResultSettings.ReportColumn.TIME_PERIOD, JobStatisticsReportResultSettings.ReportColumn.JOB_FOLDER));
		}
		else
		{
			// Aggregation types not listed above fall back to job count and time period only.
			orderByColumns.addAll(EnumSet.of(JobStatisticsReportResultSettings.ReportColumn.JOB_COUNT, JobStatisticsReportResultSettings.ReportColumn.TIME_PERIOD));
		}

		return orderByColumns.contains(column);
	}


	public String getReportTitle(ResourceBundle resourceBundle)
	{
		// The totals flag, set in applyResultSettings, selects the totals variant of the title.
		return resourceBundle.getString(isShowTotalValues() ? "explorer/reports/jobStatisticsReportPane.title.deliveryStatisticsTotals" : "explorer/reports/jobStatisticsReportPane.title.deliveryStatistics");
	}


	public String getReportTitleForInfoSheet(ResourceBundle resourceBundle)
	{
		return getReportTitle(resourceBundle);
	}


	public void applyResultSettings(JobStatisticsReportResultSettings resultSettings) throws InternalServerException
	{
		super.applyResultSettings(resultSettings);
		// The totals mode follows the order-metrics-by-totals setting; assigning it after the
		// super call leaves this value in place.
		mShowTotalValues = resultSettings.isUseTotalsToOrderMetrics();
	}


	public Vector<SubscriberStatisticsReportResult.ZResultDetailsForPeriod> getLegendDisplayInfo(ResourceBundle bundle)
	{
		Vector<SubscriberStatisticsReportResult.ZResultDetailsForPeriod> legendDisplayInfo = new Vector<SubscriberStatisticsReportResult.ZResultDetailsForPeriod>();

		// Calculate delivered count = total recipients - bounced count
		int deliveredCount = mTotalRecipientsCount - mTotalBouncesCount;

		// Summary for deliveries
		try
		{
			// Legend entry 0; if getTotalRateAverage throws NoValueFoundException, the entry is
			// skipped and the later entries keep their fixed indexes.
			legendDisplayInfo.add(new SubscriberStatisticsReportResult.ZResultDetailsForPeriod(0,bundle.getString("explorer/reports/jobStatisticsReportPane.msg.deliveredRecipientsForThisJob"), "",
							  deliveredCount,
							  getTotalRateAverage(JobStatisticsReportResultSettings.ReportColumn.UNBOUNCED),

							  UIColors.Report.Chart.DELIVERED_RECIPIENTS.mColor,
							  false,
							  ReportLegendDisplayValueType.BOTH,
							  false,
							  false,
							  false));
		}
		catch (NoValueFoundException excp)
		{
			// ignore exception - this data source does not expose total rate average
			// do not add legend entry!
		}

		// Summary for bounces
		try
		{
			// Legend entry 1 carries the bounce total; it is also dropped when no rate average
			// exists for BOUNCED.
			legendDisplayInfo.add(new SubscriberStatisticsReportResult.ZResultDetailsForPeriod(
							1,
							bundle.getString("explorer/reports/jobStatisticsReportPane.msg.totalBouncedRecipients"),
							"",
							mTotalBouncesCount,
							getTotalRateAverage(JobStatisticsReportResultSettings.ReportColumn.BOUNCED),

							UIColors.Report.Chart.BOUNCED.mColor,
							true,
							ReportLegendDisplayValueType.BOTH,
							true,
							false,
							false));
		}
		catch (NoValueFoundException excp)
		{
			// ignore exception - this data source does not expose total rate average
			// do not add legend entry!
		}

		// Summary for total recipients
		legendDisplayInfo.add(new SubscriberStatisticsReportResult.ZResultDetailsForPeriod(
						2,
						bundle.getString("explorer/reports/jobStatisticsReportPane.msg.totalRecipients"),
						"",
						mTotalRecipientsCount,
						100.0,

						UIColors.Report.Chart.TOTAL_RECIPIENTS.mColor,
						false,
						ReportLegendDisplayValueType.BOTH,
						false,
						false,
						false));

		// Holds one to three entries, with the total recipients entry always last.
		return legendDisplayInfo;
	}
}
