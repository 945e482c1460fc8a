/*
 * Builds a tracking statistics notification for one owner over fixed weekly or monthly periods.
 * Index 0 is the last completed period and indices 1 to 3 are the periods before it. The
 * constructor fixes the interval and week start, then createTrackingStatisticsMap calls getDetails
 * once per period; getDetails queries a report result, records date labels in mReportPeriods and
 * throws ZNoJobsSentInPeriodException for an empty period. Past values are merged into the current
 * period's rows, and calculatePastPeriodStatistics flags changes beyond ten percent. Those flags,
 * together with per-job checks on period 0, choose ALERT or MESSAGE severity, which then drives
 * the email text, labels and links.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.gui.SVGChartBase;
import com.mitevik.lib.gui.SVGLineReportChart;
import org.json.JSONException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.SerializablePair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.JobOverviewReportAction;
import com.mitevik.lui.dataConversion.ConversionErrorsException;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.ExplorerShortCutJob;
import com.mitevik.lui.model.ExplorerShortCutTrackingStatisticsReport;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.preferences.PreferencesScope;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.JobStatisticsReportResultSettings;
import com.mitevik.lui.report.model.NoDataAvailableForAutomaticReportPeriodException;
import com.mitevik.lui.report.model.TrackingStatisticsReportResult;
import com.mitevik.lui.report.model.TrackingStatisticsReportResultSettings;
import com.mitevik.lui.report.model.ZStatisticsForJob;
import com.mitevik.lui.report.model.it012.ReportPeriodType;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

public class NotifyMessageContentDataTrackingStatistics extends NotifyMessageContentData
{
	private static final long serialVersionUID = -1118824158165095690L;
	/**
	 * Number of periods compared before the last completed one, so period indices run from 0 to 3
	 * and rows can hold values at those four indices.
	 */
	private static final int PAST_PERIODS_COUNT = 3;
	/**
	 * Relative change of ten percent: a value is unexpected when it rises above 1.1 times or falls
	 * below 0.9 times an older value, depending on the metric's direction.
	 */
	private static final double THRESHOLD_RATION_CHANGE = 0.1;
	
	/**
	 * Date labels per past period index, filled by getDetails for every index it is called with,
	 * even when that period then turns out empty; its size minus one gives getPastPeriodsCount.
	 */
	private final HashMap<Integer, ZTrackingStatisticsNotificationPeriodInfo>	mReportPeriods;
	/**
	 * Rows keyed by metric; null when period 0 had no jobs or an old serialized list could not be
	 * converted.
	 */
	private EnumMap<NotifyMessageTrackingStatisticsRow.Metric, NotifyMessageTrackingStatisticsRow>	mTrackingStatisticsMap;
	/** old serialized form; converted into the map in readObject */
	@Deprecated
	private PetrifiableVector<NotifyMessageTrackingStatisticsRow>	mTrackingStatistics;

	/**
	 * Epoch millis of the period 0 report result's first border; set before any past period is
	 * examined and used to treat earlier-ending past periods as empty.
	 */
	private long mEarliestJobSendTime;
	private final boolean mSundayFirstDayOfWeek;
	private final NotifyIntervalType	mIntervalType;
	private final ZonedDateTime			mEarliestFrom;
	private final ZonedDateTime			mLatestTo;
	/**
	 * Id and title pairs of period 0 jobs whose open, click or bounce rate is flagged; stays null
	 * until the first such job, so non-null means at least one entry.
	 */
	private Vector<SerializablePair<String, String>>	mJobsWithUnexpectedStatistics;
	/**
	 * OR over every examined period with jobs of whether it had aggregated rows;
	 * isJobsFoundInPeriod reads null as true.
	 */
	private Boolean mJobsFoundInPeriod;
	
	/**
	 * Order matters: mIntervalType and mSundayFirstDayOfWeek must be set before
	 * getReportResultPeriod is used, and mReportPeriods and mJobsFoundInPeriod before
	 * createTrackingStatisticsMap, because getDetails writes to both.
	 */
	public NotifyMessageContentDataTrackingStatistics(User notificationOwner, NotifyIntervalType intervalType)
		throws InternalServerException, NotificationOwnerDeletedException	
	{
		super(null, notificationOwner);

		mIntervalType = intervalType;
		
		final TimeZone timeZone = TimeZoneUtil.getPreferredTimeZone(mNotificationOwner);
		final PreferencesUser preferencesUser = PreferencesUser.getPreferences(mNotificationOwner);
		final Locale locale = java.util.Locale.getDefault();
		
		// A stored user preference wins; only when none is stored does the default locale decide
		// the week start.
		final Boolean	savedSundayFirstDayOfWeek = (Boolean)preferencesUser.getDefaultEntry(PreferencesUser.Key.GENERAL__FORMAT__TIME__WEEK_STARTS_ON_SUNDAY);
		if (savedSundayFirstDayOfWeek != null) {
			mSundayFirstDayOfWeek = savedSundayFirstDayOfWeek;
		}
		else {
			mSundayFirstDayOfWeek = TimeZoneUtil.isSundayFirstDayOfWeek(locale);
		}
		
		final LUIResources	bundle = LUIMain.getBundle(locale);
		final Boolean isMonthFirstDateFormat = DateUtil.isMonthFirst(preferencesUser, bundle);

		mReportPeriods = new HashMap<>();
		mJobsFoundInPeriod = false;
		// Whole span for the view link, from the start of period 3 to the end of period 0, fixed
		// whether or not those periods have data.
		mLatestTo = getReportResultPeriod(timeZone, 0).mZonedTo;
		mEarliestFrom = getReportResultPeriod(timeZone, PAST_PERIODS_COUNT).mZonedFrom;

		mTrackingStatisticsMap = createTrackingStatisticsMap(bundle, timeZone, locale, isMonthFirstDateFormat, preferencesUser);
		
		// Alert when any period 0 job was flagged or any metric row changed beyond the threshold;
		// both inputs are complete once the map is built.
		final boolean isAlert = mJobsWithUnexpectedStatistics != null || existsUnexpectedStatisticsRow();
		mSeverity = isAlert ? NotifySeverity.ALERT : NotifySeverity.MESSAGE;
	}

	/**
	 * Converts the old list form into the metric map and recomputes the differences. A row with a
	 * null metric aborts the conversion, leaving the map null and the old list in place, which
	 * hasInvalidOldTrackingStatistics then reports.
	 */
	private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException
	{
	    aInputStream.defaultReadObject();
	    
	    if (mTrackingStatistics != null)
	    {
	    	try
			{
	    		// convert to map
	    		mTrackingStatisticsMap = new EnumMap<NotifyMessageTrackingStatisticsRow.Metric, NotifyMessageTrackingStatisticsRow>(NotifyMessageTrackingStatisticsRow.Metric.class);
	    		
	    		for (NotifyMessageTrackingStatisticsRow row : mTrackingStatistics)
	    		{
	    			if (row.mMetric == null)
	    			{
	    				throw new ConversionErrorsException("Unknown metric", null);
	    			}
	    			mTrackingStatisticsMap.put(row.mMetric, row);
	    		}
	    		
	    		// calculate difference fields
	    		for (NotifyMessageTrackingStatisticsRow row : mTrackingStatisticsMap.values())
	    		{
	    			calculatePastPeriodStatistics(row);	    		
	    		}
	    		
	    		mTrackingStatistics = null; 	// not needed anymore
	    	}
	    	catch (ConversionErrorsException conversionErrorsException)
	    	{
	    		mTrackingStatisticsMap = null;
	    	}
		}
	}
	
	public boolean hasInvalidOldTrackingStatistics()
	{
		return mTrackingStatistics != null;
	}
	
	public boolean isJobsFoundInPeriod()
	{
		// Only an explicit false yields the no-jobs message in getNotifyEmailMessage.
		return mJobsFoundInPeriod == null || mJobsFoundInPeriod;
	}

	public void getSVGChart(Writer pWriterSVG, User notificationOwner, int width, int height) throws IOException, InternalServerException
	{
		// Chart spans from the oldest recorded period to period 0; with only period 0 recorded,
		// that is period 0 alone.
		final ReportResultPeriod	reportResultPeriod = getReportResultPeriod(TimeZoneUtil.getPreferredTimeZone(notificationOwner));
		final Locale				locale = Locale.getDefault();
		TrackingStatisticsReportResult	reportResult = getReportResult(locale, reportResultPeriod, notificationOwner);

		// The writer is handed to the chart constructor; the chart object itself is not kept.
		new SVGLineReportChart(
			pWriterSVG,					
			"trackingStatisticsSVG",
			reportResult,
			mNumberFormatter,
			PreferencesUser.getPreferences(notificationOwner),
			LUIMain.getDefaultBundle(),
			locale,
			height,
			width,
			SVGChartBase.LayoutType.DOWNLOAD);
	}

	/**
	 * False without a map, so a missing map never raises an alert by itself.
	 */
	public boolean existsUnexpectedStatisticsRow()
	{
		if (mTrackingStatisticsMap == null)
		{
			return false;
		}
		
		for (NotifyMessageTrackingStatisticsRow row : mTrackingStatisticsMap.values())
		{
			if (row.isUnexpectedValue())
			{
				return true;
			}
		}
		
		return false;
	}
	
	public Vector<SerializablePair<String, String>>	getJobsWithUnexpectedStatistics()
	{
		return mJobsWithUnexpectedStatistics;
	}
	
	/**
	 * Returns null when period 0 is empty. Otherwise only metrics present for period 0 are kept,
	 * and each gets the values of periods 1 to 3 at indices 1 to 3, taken from index 0 of each
	 * period's own map.
	 */
	private EnumMap<NotifyMessageTrackingStatisticsRow.Metric, NotifyMessageTrackingStatisticsRow>	createTrackingStatisticsMap(
		LUIResources	resourceBundle,
		TimeZone		timeZone,
		Locale			locale,
		Boolean			monthFirst,
		PreferencesUser	userPrefs)
		throws InternalServerException
	{
		EnumMap<NotifyMessageTrackingStatisticsRow.Metric, NotifyMessageTrackingStatisticsRow>	result;
		
		// current period. If no job was sent in it, there is no result.
		// current period must have data, others not - they may just be ignored
		try {
			result = getDetails(resourceBundle, timeZone, 0, locale, monthFirst, userPrefs);
		}
		catch (ZNoJobsSentInPeriodException e) {
			return null;
		}
		
		HashMap<Integer, EnumMap<NotifyMessageTrackingStatisticsRow.Metric, NotifyMessageTrackingStatisticsRow>>	pastPeriodsResultMap = new HashMap<>();
		
		// Keys here are shifted by one: key 0 holds period 1 and key 2 holds period 3. Empty past
		// periods leave their key absent.
		for (int	periodIdx = 0; periodIdx < PAST_PERIODS_COUNT; periodIdx++)
		{
			try {
				pastPeriodsResultMap.put(periodIdx, getDetails(
					resourceBundle,
					timeZone,
					periodIdx + 1,
					locale,
					monthFirst,
					userPrefs));
			}
			catch (ZNoJobsSentInPeriodException e) {
				// no rows for that period
			}
		}
		
		// append past periods data to current
		for (NotifyMessageTrackingStatisticsRow.Metric metric : result.keySet()) 
		{
			NotifyMessageTrackingStatisticsRow currentRow = result.get(metric);
			// combine current period with past period stats
			for (int	periodIdx = 0; periodIdx < PAST_PERIODS_COUNT; periodIdx++)
			{
				EnumMap<NotifyMessageTrackingStatisticsRow.Metric, NotifyMessageTrackingStatisticsRow>	pastPeriodResultMap = pastPeriodsResultMap.get(periodIdx);
				if (pastPeriodResultMap == null)
				{
					// no data for past period
					continue;
				}
				
				NotifyMessageTrackingStatisticsRow	pastRow = pastPeriodResultMap.get(metric);
				if (pastRow == null)
				{
					// no metric specific data 
					continue;
				}
				
				// Index 0 of a past period's own map is that period's value; it goes into the
				// current row at periodIdx + 1.
				Double	pastValue = pastRow.getValue(0);
				if (pastValue == null)
				{
					// no metric specific data
					continue;
				}

				// Covers a metric key mapped to a null row: a fresh row is made only once a past
				// value exists for it.
				if (currentRow == null)
				{
					currentRow = new NotifyMessageTrackingStatisticsRow(metric);
					result.put(metric, currentRow);
				}
				
				currentRow.setValue(periodIdx + 1, pastValue);
			}
			
			// calculate difference values
			if (currentRow != null)
			{
				calculatePastPeriodStatistics(currentRow);
			}

		}
		
		return result;
	}

	/**
	 * Fetches one period's report, records its labels and checks that it has jobs; period 0 also
	 * sets mEarliestJobSendTime and collects flagged jobs. Period 0 must be handled first, because
	 * the past-period check reads mEarliestJobSendTime.
	 */
	private EnumMap<NotifyMessageTrackingStatisticsRow.Metric, NotifyMessageTrackingStatisticsRow>	getDetails(
		LUIResources	resourceBundle,
		final TimeZone	timeZone,
		final int		pastPeriodIndex,
		final Locale	locale,
		Boolean			monthFirst,
		PreferencesUser	userPrefs)
		throws InternalServerException, ZNoJobsSentInPeriodException
	{
		// current period must have data, others not - they may just be ignored
		final ReportResultPeriod	reportResultPeriod = getReportResultPeriod(timeZone, pastPeriodIndex);
		final TrackingStatisticsReportResult	reportResult = getReportResult(locale, reportResultPeriod, mNotificationOwner);

		// Recorded before any emptiness check, so every queried index keeps its labels. Monthly
		// periods get an empty from-day label and a month name as the to-day label.
		mReportPeriods.put(
			pastPeriodIndex,
			new ZTrackingStatisticsNotificationPeriodInfo(
				DateUtil.getDateString(reportResultPeriod.mZonedFrom, userPrefs, resourceBundle),
				mIntervalType == NotifyIntervalType.MONTHLY ? "" : DateUtil.getDateStringDayOnly(reportResultPeriod.mZonedFrom, monthFirst, resourceBundle),
				DateUtil.getDateString(reportResultPeriod.mZonedTo, userPrefs, resourceBundle),
				mIntervalType == NotifyIntervalType.MONTHLY ? DateUtil.getMonthString(reportResultPeriod.mZonedTo, resourceBundle) : DateUtil.getDateStringDayOnly(reportResultPeriod.mZonedTo, monthFirst, resourceBundle)
		));

		if (pastPeriodIndex == 0)
		{
			try (Connection conn = LUIMain.getMainDBConnection())
			{
				// No data for the automatic report period makes period 0 empty, which in turn
				// makes the whole map null.
				mEarliestJobSendTime = reportResult.getReportResultPeriodBorders(conn, timeZone).mFirst.toEpochMilli();
			} 
			catch (NoDataAvailableForAutomaticReportPeriodException e)
			{
				throw new ZNoJobsSentInPeriodException();
			}
			catch (SQLException e)
			{
				throw new InternalServerException("Unable to determine earliest job send time", e);
			}
		}
		else
		{
			// A past period ending before period 0's first border is treated as empty without
			// looking at its job count.
			if (mEarliestJobSendTime > reportResultPeriod.mZonedTo.toInstant().toEpochMilli())
			{
				throw new ZNoJobsSentInPeriodException();
			}
		}
		
		// Applies to every period: a report without jobs counts as empty even when the border
		// check passed.
		if (reportResult.getJobCount() == 0)
		{
			throw new ZNoJobsSentInPeriodException();
		}
		
		if (pastPeriodIndex == 0)
		{
			// find jobs with the unexpected statistics
			for(Iterator<ZStatisticsForJob> iter = reportResult.getDetailsForAllJobs(); iter.hasNext(); ) 
			{
				ZStatisticsForJob rowObj = iter.next();
				MailJob job = LUIMain.getJobCache().getJob(rowObj.mJobID);
				
				User	owner = job == null ? null : job.getmOwner();
				// Jobs missing from the cache or without an owner are skipped instead of failing
				// the whole notification.
				if (owner == null)
				{
					continue;
				}
				
				JobOverviewReportAction.ZJobTrackingData jobTrackingData = JobOverviewReportAction.getJobTrackingData(job.getmID(), 0, owner);
				if (jobTrackingData.isOpenRateUnexpected() || jobTrackingData.isClickRateUnexpected() || jobTrackingData.isBounceRateUnexpected())
				{
					if (mJobsWithUnexpectedStatistics == null)
					{
						mJobsWithUnexpectedStatistics = new Vector<>();
					}
					mJobsWithUnexpectedStatistics.add(new SerializablePair<>(job.getmID(), job.getmTitle()));
				}
			}
		}
		
		// Only periods that passed the job count check get here, so an empty period cannot set the
		// flag; the comparison binds before the bitwise OR.
		mJobsFoundInPeriod = mJobsFoundInPeriod | reportResult.getTotalAggregatedRowCount() > 0;

		return NotifyMessageTrackingStatisticsRow.createTrackingStatisticsMap(reportResult);
	}
	
	/**
	 * For each index 0 to 2 that has a value, calls setDifference and setUnexpected once per older
	 * index with a value, youngest first, so the last call per index uses the oldest period with
	 * data. Example for a metric where high values are not bad: values 90, 100, none, 120 give
	 * first -10 and not unexpected (90 is not below 90), then -30 and unexpected (90 is below
	 * 108).
	 */
	private static void	calculatePastPeriodStatistics(@NotNull final NotifyMessageTrackingStatisticsRow row)
	{
		for (int periodIdx = 0; periodIdx < PAST_PERIODS_COUNT; periodIdx++)
		{
			Double currentPeriodValue = row.getValue(periodIdx);
			if (currentPeriodValue == null)
			{
				// no data for that period
				continue;
			}
			
			for (int pastPeriodIdx = periodIdx + 1; pastPeriodIdx <= PAST_PERIODS_COUNT; pastPeriodIdx++)
			{
				Double pastPeriodValue = row.getValue(pastPeriodIdx);
				if (pastPeriodValue == null)
				{
					// no data for past period
					continue;
				}
				
				row.setDifference(periodIdx, currentPeriodValue - pastPeriodValue);
				if (row.mMetric.mHighValuesBad)
				{
					// With high values bad, 111 against 100 is unexpected because it exceeds 110;
					// exactly 110 is not.
					row.setUnexpected(periodIdx, currentPeriodValue > pastPeriodValue * (1 + THRESHOLD_RATION_CHANGE));
				}
				else
				{
					row.setUnexpected(periodIdx, currentPeriodValue < pastPeriodValue * (1 - THRESHOLD_RATION_CHANGE));
				}
			}
		}
	}

	/**
	 * Fixed-period report limited to the owner's own scope; it is loaded from the database and its
	 * values are collected before it is returned. A period split into too many intervals becomes
	 * an InternalServerException.
	 */
	private static TrackingStatisticsReportResult getReportResult(
		Locale				pLocale,
		ReportResultPeriod	pReportResultPeriod,
		User				pNonSourceUserGroupOwner)
		throws InternalServerException
	{
		JobStatisticsReportResultSettings	reportResultSettings = new TrackingStatisticsReportResultSettings(PreferencesUser.getPreferences(pNonSourceUserGroupOwner));
		reportResultSettings.setScopeFilter(ZCacheScopeFilterSettings.createForUser(pNonSourceUserGroupOwner));
		reportResultSettings.setReportPeriodType(ReportPeriodType.FIXED);
		reportResultSettings.setReportResultPeriod(pReportResultPeriod);

		try
		{
			TrackingStatisticsReportResult	reportResult = new TrackingStatisticsReportResult(
				pNonSourceUserGroupOwner,
				reportResultSettings,
				ZCacheScopeFilterSettings.createForUser(pNonSourceUserGroupOwner),
				null,
				PreferencesUser.getPreferences(pNonSourceUserGroupOwner),
				PreferencesScope.getPreferences(pNonSourceUserGroupOwner),
				pLocale);
			reportResult.getFromDB();
			reportResult.collectValues(false);

			return reportResult;
		} 
		catch (ReportResultPeriod.TooManyIntervalsException e)
		{
			throw new InternalServerException("Unable to determine tracking statistics for push notification", e);
		}
	}

	/**
	 * Span from the start of the oldest recorded period to the end of period 0: four periods when
	 * indices 0 to 3 are recorded, one when only period 0 is.
	 */
	private ReportResultPeriod	getReportResultPeriod(final TimeZone timeZone)
	{
		final ReportResultPeriod lastPeriod = getReportResultPeriod(timeZone, 0);
		final ReportResultPeriod firstPeriod = getReportResultPeriod(timeZone, getPastPeriodsCount());
		
		ReportResultPeriod	result = new ReportResultPeriod();
		result.mZonedFrom = firstPeriod.mZonedFrom;
		result.mZonedTo = lastPeriod.mZonedTo;

		return result;
	}

	/**
	 * Index 0 is the last completed period, ending one millisecond before the current week or
	 * month began; monthsInPast counts weeks for WEEKLY and months otherwise.
	 */
	private ReportResultPeriod	getReportResultPeriod(final TimeZone timeZone, int monthsInPast)
	{
		final ZonedDateTime	now = ZonedDateTime.now(ZoneId.of(timeZone.getID()));
		final ZonedDateTime	currentPeriodFrom;
		
		if (mIntervalType == NotifyIntervalType.WEEKLY)
		{
			WeekFields	weekFields = mSundayFirstDayOfWeek ? WeekFields.SUNDAY_START : WeekFields.ISO;
			// Day 1 of the chosen week definition is Sunday or Monday; truncation moves the time
			// to local midnight.
			currentPeriodFrom = now.with(weekFields.dayOfWeek(), 1).truncatedTo(ChronoUnit.DAYS);
		}
		else
		{
			currentPeriodFrom = now.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS);
		}
		// 1,000,000 nanoseconds is one millisecond, so this is the last millisecond before the
		// current period.
		final ZonedDateTime	currentPeriodTo = currentPeriodFrom.minusNanos(1000000);

		final ZonedDateTime	reportPeriodFrom;
		final ZonedDateTime	reportPeriodTo;
		
		if (mIntervalType == NotifyIntervalType.WEEKLY)
		{
			reportPeriodFrom = currentPeriodFrom.minusWeeks(monthsInPast + 1);
			// Every week has seven days, so shifting the end back works. For monthsInPast 2 the
			// period starts three weeks before the current week's start and ends 1 ms before the
			// point two weeks before it.
			reportPeriodTo = currentPeriodTo.minusWeeks(monthsInPast);
		}
		else
		{
			reportPeriodFrom = currentPeriodFrom.minusMonths(monthsInPast + 1);
			// The end is taken from the month start, not from currentPeriodTo, because shifting a
			// 30-day month's last day back one month lands on day 30 and would drop day 31 of a
			// longer month.
			reportPeriodTo = currentPeriodFrom.minusMonths(monthsInPast).minusNanos(1000000);
		}
		
		final ReportResultPeriod reportResultPeriod = new ReportResultPeriod();
		reportResultPeriod.mZonedFrom = reportPeriodFrom;
		reportResultPeriod.mZonedTo = reportPeriodTo;

		return reportResultPeriod;
	}

	public NotifyIntervalType getIntervalType()
	{
		return mIntervalType;
	}

	/**
	 * 3 when period 0 had jobs, since getDetails records indices 1 to 3 even when they are empty,
	 * and 0 when period 0 was empty.
	 */
	public int getPastPeriodsCount()
	{
		return mReportPeriods.size() - 1; 
	}

	public Collection<NotifyMessageTrackingStatisticsRow> getTrackingStatistics()
	{
		return mTrackingStatisticsMap == null ? null : mTrackingStatisticsMap.values();
	}
	
	/**
	 * True when any row has a value at that index; rows get past values only from periods that
	 * passed the job checks.
	 */
	public static boolean isAnyJobSentInPeriod(@NotNull final Collection<NotifyMessageTrackingStatisticsRow> pTrackingStatistics, int pastPeriodIndex)
	{
		for (NotifyMessageTrackingStatisticsRow row : pTrackingStatistics)
		{
			if (row.getValue(pastPeriodIndex) != null)
			{
				return true;
			}
		}
		
		return false;
	}
	
	public String getFromLabel()
	{
		// Label of the oldest recorded period: period 3 normally, period 0 when only period 0 was
		// recorded.
		return mReportPeriods.get(getPastPeriodsCount()).mFromLabel;
	}

	public String getToLabel()
	{
		return mReportPeriods.get(0).mToLabel;
	}
	
	public ZTrackingStatisticsNotificationPeriodInfo getPeriodInfo(int pastPeriodIndex)
	{
		return mReportPeriods.get(pastPeriodIndex);
	}

	@Override
	public String getNotificationTitle(ResourceBundle pBundle)
	{
		return Util.format(
				pBundle,
				"reports/trackingStatisticsNotifyMessageBody.title.notificationPeriod",
				getFromLabel(),
				getToLabel());
	}

	@Override
	public String getNotifyMessageDisplayJSPPath()
	{
		return "/JSP/reports/trackingStatisticsNotifyMessageBody.jsp";
	}

	@Override
	public String getHTMLMailBodyJSP()
	{
		return "/JSP/reports/trackingStatisticsEmailContentBody.jsp";
	}

	@Override
	public String getPlainTextJSP()
	{
		return "/JSP/reports/trackingStatisticsEmailContentBodyPlain.jsp";
	}

	@NotNull
	@Override
	public String getViewDetailsURL()
	{
		return "/explorerNavigation_showTrackingStatisticsReport.action";
	}

	@Override
	public String getPushNotificationTitleText(ResourceBundle pBundle)
	{
		// Push texts are not supported for this notification type, so callers must not request
		// them.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getPushNotificationBodyText(ResourceBundle pBundle, String pDateAndTimeString)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isReferencedObjectDeleted()
	{
		return false;
	}

	@Override
	@NotNull
	public String getNotifyEmailTitle(@NotNull ResourceBundle pBundle)
	{
		return MessageFormat.format(pBundle.getString("reports/trackingStatisticsEmailContentBody.title"), getFromLabel(), getToLabel());
	}

	@Override
	@NotNull
	public String getNotifyEmailMessage(boolean pIsHTML, @NotNull ResourceBundle pBundle)
	{
		String message = "";
		// Severity was fixed in the constructor from the same two sources checked here, so an
		// alert produces at least one sentence.
		if (getNotifySeverity() == NotifySeverity.ALERT)
		{
			if (existsUnexpectedStatisticsRow())
			{
				message = pBundle.getString("reports/trackingStatisticsEmailContentBody.msg.unexpectedStatistics");
			}
			if (mJobsWithUnexpectedStatistics != null && !mJobsWithUnexpectedStatistics.isEmpty())
			{
				if (!message.isEmpty())
				{
					message += pIsHTML ? "<br>" : "\n";
				}
				// A single flagged job uses a fixed sentence; more than one use a pattern filled
				// with the count.
				if (mJobsWithUnexpectedStatistics.size() == 1)
				{
					message += pBundle.getString("reports/trackingStatisticsEmailContentBody.msg.jobWithUnexpectedStatisticsFound");
				} 
				else {
					message += MessageFormat.format(pBundle.getString("reports/trackingStatisticsEmailContentBody.msg.jobsWithUnexpectedStatisticsFound"), mJobsWithUnexpectedStatistics.size());
				}
			}
			
			assert(!message.isEmpty());
		} else {

			if (isJobsFoundInPeriod())
			{
				message = pBundle.getString("reports/trackingStatisticsEmailContentBody.msg.expectedStatistics");
			}
			else
			{
				message = pBundle.getString("reports/trackingStatisticsEmailContentBody.msg.noJobsSentInPeriod");
			}
		}

		return message;
	}
	
	@Override
	@NotNull
	public String getNotifyEmailViewInMaestroKey(boolean pIsHTML)
	{
		return pIsHTML ? "reports/trackingStatisticsEmailContentBody.msg.viewInMaestroHTML" : "reports/trackingStatisticsEmailContentBody.msg.viewInMaestroPlain";
	}

	@Override
	@NotNull
	public String getNotifyEmailViewInMaestroURL(@NotNull User pTargetEMailUser) throws JSONException
	{
		// The link covers the fixed span from mEarliestFrom to mLatestTo, aggregated by week or
		// month to match the interval, independent of which periods were recorded.
		return getNotifyEmailViewInMaestroURL(new ExplorerShortCutTrackingStatisticsReport(
			mEarliestFrom,
			mLatestTo,
			mIntervalType == NotifyIntervalType.WEEKLY ? ReportResultPeriod.AggregationType.WEEK : ReportResultPeriod.AggregationType.MONTH),
			pTargetEMailUser);
	}

	public String getNotifyEmailViewInMaestroURL(User pTargetEMailUser, String pJobID) throws JSONException
	{
		return getNotifyEmailViewInMaestroURL(new ExplorerShortCutJob(pJobID, ViewJobPageType.REPORT), pTargetEMailUser);
	}

	@Override
	@NotNull
	public String getNotifyEMailExecutedAt(boolean pIsHTML, @NotNull ResourceBundle pBundle)
	{
		// HTML shows only the end label; plain text shows the range as from label, " - ", to
		// label.
		return pIsHTML ? getToLabel() : getFromLabel() + " - " + getToLabel();
	}
	
	/**
	 * Checked signal that a period counts as empty; createTrackingStatisticsMap turns it into a
	 * null map for period 0 and a skipped period otherwise.
	 */
	public static class ZNoJobsSentInPeriodException extends Exception
	{
	}
}
