/*
 * Builds a snapshot of one mail job's tracking statistics, used as a notification that can be
 * shown in the web UI, sent by email or pushed. The constructor fetches the job's tracking data
 * once and copies every value into fields, raising severity to ALERT when any rate is flagged
 * unexpected. When a quick report can be built, it also caches per-data-source counts so the same
 * object can serve as the report legend's SumReportResultInfoProvider. Rendering methods combine
 * these fields with resource-bundle texts to build titles, messages, JSP paths, links and a
 * pie-chart image URL. The from/to labels are fixed at construction, so every later message shows
 * the same period.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.gui.UIColors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.JobOverviewReportAction;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.ExplorerShortCutJobStatistics;
import com.mitevik.lui.model.JobTrackingDataInfo;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.preferences.form.ReportPreferencesForm;
import com.mitevik.lui.report.model.DataSourceSortOrder;
import com.mitevik.lui.report.model.QuickReport;
import com.mitevik.lui.report.model.ReportResult;
import com.mitevik.lui.report.model.SumReportResult;
import com.mitevik.lui.report.model.SumReportResultInfoProvider;
import com.mitevik.lui.report.model.SumResultDisplaySettings;
import com.mitevik.lui.report.model.TrackingReportsMainMetric;
import com.mitevik.lui.report.model.it012.ReportDataSourceResults;
import com.mitevik.lui.report.model.it012.ReportEventDataSource;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class NotifyMessageContentDataJobStatistics
    extends NotifyMessageContentData
    implements SumReportResultInfoProvider,JobTrackingDataInfo
{
	/**
	 * Serialization id for stored notifications; changing it makes previously serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = 8469379178325907779L;

	/**
	 * Shown escaped in HTML email messages and raw in push and plain-text output.
	 */
	public final String mJobID;

	public final String mJobTitle;

	/**
	 * Passed to CalendarUtil.createZonedDateTime with the same time zone as
	 * System.currentTimeMillis(), and becomes the start of the from/to period.
	 */
	private final long mSendTimeStamp;

	private final boolean mAutoBounceHandling;

	private final boolean mOpenUpEventsPossible;

	private final boolean mClickTypeEventsPossible;

	private final boolean mUniqueCountingPossible;

	private final long mRecipientCount;

	private final long mEventCount;

	private final long mBounceCount;

	private final long mOpenUpCount;

	private final long mClickCount;

	private final long mUnopenedCount;

	/**
	 * Like the other rates and percentages below, already scaled to 0..100; getPieChartURL divides
	 * by 100 before charting.
	 */
	private final double mOpenRate;

	private final double mClickRate;

	private final long mUnbouncedCount;

	private final double mUnBounceRate;

	private final double mBounceRate;

	private final double mPercentageOfMobileOpensVsOpened;
	private final double mPercentageOfMobileClicksVsClicks;
	private final double mPercentageOfMobileUnSubscribesVsUnSubscribes;
	private final double mPercentageOfUnopensVsTotal;
	private final double mPercentageOfOpensVsTotal;

	private final double mPercentageOfClicksVsUnbounced;

	private final double mPercentageOfOpensVsUnbounced;

	private final double mPercentageOfClicksVsTotal;

	private final double mPercentageOfClicksVsOpened;

	/**
	 * This flag and the two below decide the notification severity in the constructor.
	 */
	private final boolean mOpenRateUnexpected;

	private final boolean mBounceRateUnexpected;

	private final boolean mClickRateUnexpected;

	private final boolean mUnsubscribeCountingPossible;

	private final double mUnsubscribeRate;

	private final long mUnsubscribeCount;

	// everything related to report:

	protected Vector<ReportDataSourceResults> mEventDataSourceResults;

	/**
	 * The four per-data-source maps are keyed by data source ID and exist only when
	 * mReportLegendAvailable is true; otherwise they are null.
	 */
	private HashMap<String, Integer> mTotalRecipientsCountsPerDataSource;

	private HashMap<String, Integer> mActiveRecipientsCountsPerDataSource;

	private HashMap<String, Double> mActiveRecipientsPercentagesPerDataSource;

	private HashMap<String, Integer> mTotalEventsCountsPerDataSource;

	private boolean mPercentageResults;

	private boolean mAccumulated;

	/**
	 * Number of data sources copied from the report; zero when no report could be built.
	 */
	private int mDataSourceCount;

	/**
	 * True only when the quick report was built and its getFrom() returned non-null.
	 */
	private boolean mReportLegendAvailable;

	// from/to data used for report:

	private final String mFromLabel;

	/**
	 * Formatted construction time, the end of the reported period.
	 */
	private final String mToLabel;

	private final boolean mHosted;

	private final boolean mClassicListservListDelivery;

	private final boolean mSubscriberDetailsForRateAvailable;

	private final boolean mSubscriberDetailsForBouncesAvailable;
	private final boolean mSubscriberDetailsForRecipientsAvailable;

	/**
	 * Stored only for callers; the report below uses the job's most recent content variant
	 * instead.
	 */
	private final Integer mContentVariantRef;

	public NotifyMessageContentDataJobStatistics(final MailJob job, final Integer contentVariantRef)
			throws InternalServerException, ListservConnection.NoListservDefinedException,
			NotifyMessageContentData.NotificationOwnerDeletedException
	{
		// The base class receives the job owner and provides mNotificationOwner, which the
		// tracking lookup, preferences and report below all use.
		super(null, job.getmOwner());

		mContentVariantRef = contentVariantRef;
		// Everything in the JobTrackingDataInfo part of this class comes from this single lookup,
		// so the values stay consistent with one another.
		JobOverviewReportAction.ZJobTrackingData trackingData = JobOverviewReportAction.getJobTrackingData(job.getmID(), 0,
				mNotificationOwner);
		mBounceCount = trackingData.getBounceCount();
		mBounceRate = trackingData.getBounceRate();
		mBounceRateUnexpected = trackingData.isBounceRateUnexpected();
		mUnbouncedCount = trackingData.getUnbouncedCount();
		mUnBounceRate = trackingData.getUnBounceRate();

		// Any single unexpected rate is enough for ALERT; for example, a normal open rate and
		// click rate but an unexpected bounce rate still gives ALERT.
		mSeverity =
				trackingData.isOpenRateUnexpected() || trackingData.isClickRateUnexpected()
						|| trackingData.isBounceRateUnexpected() ?
						NotifySeverity.ALERT :
						NotifySeverity.MESSAGE;
		mHosted = trackingData.isHosted();
		mSubscriberDetailsForRateAvailable = trackingData.isSubscriberDetailsForRateAvailable();
		mClassicListservListDelivery = trackingData.isClassicListservListDelivery();
		mSubscriberDetailsForRecipientsAvailable = trackingData.isSubscriberDetailsForRecipientsAvailable();
		mSubscriberDetailsForBouncesAvailable = trackingData.isSubscriberDetailsForBouncesAvailable();

		mJobID = job.getmID();
		mJobTitle = job.getmTitle();
		mSendTimeStamp = trackingData.getSendTimeStamp();
		mAutoBounceHandling = trackingData.isAutoBounceHandling();
		mOpenUpEventsPossible = trackingData.isOpenUpEventsPossible();
		mClickTypeEventsPossible = trackingData.isClickTypeEventsPossible();
		mUniqueCountingPossible = trackingData.isUniqueCountingPossible();
		mRecipientCount = trackingData.getRecipientsCount();
		mEventCount = trackingData.getEventCount();
		mOpenUpCount = trackingData.getOpenUpCount();
		mOpenRate = trackingData.getOpenRate();
		mOpenRateUnexpected = trackingData.isOpenRateUnexpected();
		mClickCount = trackingData.getClickCount();
		mClickRate = trackingData.getClickRate();
		mClickRateUnexpected = trackingData.isClickRateUnexpected();
		mUnopenedCount = trackingData.getUnopenedCount();
		mUnsubscribeCountingPossible = trackingData.isUnsubscribeCountingPossible();
		mUnsubscribeRate = trackingData.getUnsubscribeRate();
		mUnsubscribeCount = trackingData.getUnsubscribeCount();
		mPercentageOfMobileOpensVsOpened = trackingData.getPercentageOfMobileOpensVsOpened();
		mPercentageOfClicksVsTotal = trackingData.getPercentageOfClicksVsTotal();
		mPercentageOfClicksVsUnbounced = trackingData.getPercentageOfClicksVsUnbounced();
		mPercentageOfClicksVsOpened = trackingData.getPercentageOfClicksVsOpened();
		mPercentageOfUnopensVsTotal = trackingData.getPercentageOfUnOpensVsTotal();
		mPercentageOfOpensVsUnbounced = trackingData.getPercentageOfOpensVsUnbounced();
		mPercentageOfOpensVsTotal = trackingData.getPercentageOfOpensVsTotal();
		mPercentageOfMobileClicksVsClicks = trackingData.getPercentageOfMobileClicksVsClicks();
		mPercentageOfMobileUnSubscribesVsUnSubscribes = trackingData.getPercentageOfMobileUnSubscribesVsUnSubscribes();

		SumReportResult sumReportResult = null;

		// The owner's preferences decide the time zone and the date format of the from/to labels.
		final PreferencesUser preferences = PreferencesUser.getPreferences(mNotificationOwner);
		final LUIResources bundle = LUIMain.getDefaultBundle();
		// to load data source only if they are available (must have been sent to and some data sources):
		mReportLegendAvailable = false;
		try
		{
			final QuickReport quickReport =
					new QuickReport(job, job.getMostRecentContentVariantRef(), bundle, mNotificationOwner);
			// The true flag and the two nulls are passed to SumReportResult as given; only the
			// from value and the per-data-source figures are read back here.
			sumReportResult =
					new SumReportResult(quickReport, new SumResultDisplaySettings(mJobID, mNotificationOwner,
							Locale.getDefault()), mNotificationOwner, true, null, null);
			mReportLegendAvailable = sumReportResult.getFrom() != null;
		}
		catch (ReportResult.NoDataSourcesDefinedException e)
		{
			// ignored, report legend will not be available
		}
		catch (SQLException sqle)
		{
			// Database failures abort construction, so no partly filled notification is produced.
			throw new InternalServerException("Unable to prepare job statistics notify message content", sqle);
		}
		if (mReportLegendAvailable && sumReportResult != null)
		{
			// load data source results for report
			mEventDataSourceResults = new Vector<ReportDataSourceResults>();
			// Copies the report's results into a Vector this object holds, rather than keeping the
			// SumReportResult itself.
			mEventDataSourceResults.addAll(sumReportResult.getEventDataSourceResults());
			// for legend display
			mPercentageResults = sumReportResult.isPercentageResults();
			mAccumulated = sumReportResult.isAccumulated();

			mTotalEventsCountsPerDataSource = new HashMap<String, Integer>();
			mTotalRecipientsCountsPerDataSource = new HashMap<String, Integer>();
			mActiveRecipientsCountsPerDataSource = new HashMap<String, Integer>();
			mActiveRecipientsPercentagesPerDataSource = new HashMap<String, Double>();
			mDataSourceCount = sumReportResult.getDataSourceCount();
			// Data sources are read by index and stored by ID; if two had the same ID, the later
			// one's figures would replace the earlier.
			for (int i = 0; i < mDataSourceCount; i++)
			{
				final ReportEventDataSource displayedDataSource = sumReportResult.getEventDataSource(i);
				mTotalEventsCountsPerDataSource.put(displayedDataSource.getmID(),
						sumReportResult.getTotalEventsCount(displayedDataSource.getmID()));
				mTotalRecipientsCountsPerDataSource.put(displayedDataSource.getmID(),
						sumReportResult.getTotalRecipientsCount(displayedDataSource.getmID()));
				mActiveRecipientsCountsPerDataSource.put(displayedDataSource.getmID(),
						sumReportResult.getActiveRecipientsCount(displayedDataSource.getmID()));
				mActiveRecipientsPercentagesPerDataSource.put(displayedDataSource.getmID(),
						sumReportResult.getActiveRecipientsPercentage(displayedDataSource.getmID()));
			}
		}

		final TimeZone userTimeZone = TimeZoneUtil.getTimeZone(preferences);
		mFromLabel = DateUtil.getDateTimeString(CalendarUtil.createZonedDateTime(trackingData.getSendTimeStamp(), userTimeZone), preferences, bundle);
		// The end label is the moment of construction, not of sending the notification, so a
		// delayed delivery still shows the original period.
		mToLabel = DateUtil.getDateTimeString(CalendarUtil.createZonedDateTime(System.currentTimeMillis(), userTimeZone), preferences, bundle);
	}

	@Override
	public boolean isHosted()
	{
		return mHosted;
	}

	@Override
	public boolean isClassicListservListDelivery()
	{
		return mClassicListservListDelivery;
	}

	@Override
	public boolean isSubscriberDetailsForBouncesAvailable()
	{
		return mSubscriberDetailsForBouncesAvailable;
	}

	@Override
	public boolean isSubscriberDetailsForRateAvailable()
	{
		return mSubscriberDetailsForRateAvailable;
	}

	@Override
	public boolean isSubscriberDetailsForRecipientsAvailable()
	{
		return mSubscriberDetailsForRecipientsAvailable;
	}

	public boolean isReportLegendAvailable()
	{
		return mReportLegendAvailable;
	}

	@Override
	public boolean isUniqueCountSupportedForAllDataSources()
	{
		// One job-wide flag answers for all data sources here, since per-source support is not
		// kept.
		return mUniqueCountingPossible;
	}

	@Override
	public int getTotalEventsCount(final String dataSourceId)
	{
		// Only valid when isReportLegendAvailable() is true; otherwise the map is null and this
		// throws. An unknown ID also throws while unboxing the null Integer.
		return mTotalEventsCountsPerDataSource.get(dataSourceId);
	}

	@Override
	public int getTotalRecipientsCount(final String dataSourceId)
	{
		return mTotalRecipientsCountsPerDataSource.get(dataSourceId);
	}

	@Override
	public int getActiveRecipientsCount(final String dataSourceId)
	{
		return mActiveRecipientsCountsPerDataSource.get(dataSourceId);
	}

	@Override
	public double getActiveRecipientsPercentage(final String dataSourceId)
	{
		return mActiveRecipientsPercentagesPerDataSource.get(dataSourceId);
	}

	@Override
	public TrackingReportsMainMetric getPreferredMainMetric(final PreferencesUser preferences)
	{
		// Without unique counting, the user's preferred metric is ignored; for example, a
		// preference for a unique metric still yields TOTAL_EVENTS_COUNT.
		return isUniqueCountSupportedForAllDataSources() ?
				ReportPreferencesForm.getPreferredTrackingReportsMainMetric(preferences) :
				TrackingReportsMainMetric.TOTAL_EVENTS_COUNT;
	}

	@Override
	public boolean isPercentageResults()
	{
		return mPercentageResults;
	}

	@Override
	public boolean isAccumulated()
	{
		return mAccumulated;
	}

	@Override
	public boolean isUserWithEditRightViewingReport(final HttpSession session)
	{
		// Notification views never offer editing features, whatever the session holds.
		return false;
	}

	@Override
	public Collection<ReportDataSourceResults> getEventDataSourceResults()
	{
		return mEventDataSourceResults;
	}

	@Override
	public int getDataSourceCount()
	{
		return mDataSourceCount;
	}

	@Override
	public int getCountOfHiddenDataSources()
	{
		// Notifications show every data source, so none count as hidden.
		return 0;
	}

	@Override
	public boolean isDataSourceVisible(final String dataSourceId)
	{
		// Matches getCountOfHiddenDataSources returning zero: every ID is treated as visible.
		return true;
	}

	@Override
	public DataSourceSortOrder getDisplaySortOrder(final PreferencesUser preferences)
	{
		return ReportPreferencesForm.getDisplaySortOrder(preferences);
	}

	@Override
	public String getNotificationTitle(final ResourceBundle i18n)
	{
		return i18n.getString("reports/jobStatisticsNotifyMessageBody.title.notification");
	}

	@Override
	public String getPushNotificationTitleText(final ResourceBundle i18n)
	{
		return i18n.getString("reports/jobStatisticsNotifyMessageBody.title.pushNotification");
	}

	@Override
	public String getPushNotificationBodyText(final ResourceBundle i18n, final String jobID)
	{
		// Format arguments {0}, {1}, {2} are the stored title, the stored job ID and the caller's
		// jobID, in that order.
		return Util.format(i18n, "reports/jobStatisticsNotifyMessageBody.msg.pushNotification",
				new Object[]{mJobTitle, mJobID, jobID});
	}

	@Override
	public String getNotifyMessageDisplayJSPPath()
	{
		return "/JSP/reports/jobStatisticsNotifyMessageBody.jsp";
	}

	@Override
	public String getHTMLMailBodyJSP()
	{
		return "/JSP/reports/jobStatisticsEmailContentBody.jsp";
	}

	@Override
	public String getPlainTextJSP()
	{
		return "/JSP/reports/jobStatisticsEmailContentBodyPlain.jsp";
	}

	@Override
	@NotNull
	public String getViewDetailsURL()
	{
		// Opens the job in the explorer on its report tab; the job ID is URL-encoded because IDs
		// can contain characters not allowed in a query string.
		return "/explorerNavigation_selectJob.action?job=" + Util.encodeURLString(mJobID) + "&jobTab=" +
				(ViewJobPageType.REPORT);
	}

	@Override
	public boolean isReferencedObjectDeleted()
	{
		// Checked against the job cache at call time, so a notification can turn "deleted" after
		// it was created.
		return !LUIMain.getJobCache().existsJob(mJobID);
	}

	@Override
	public String getJobID()
	{
		return mJobID;
	}

	@Override
	public String getTitle()
	{
		// A job titled "Newsletter" with ID "42" gives "Newsletter (ID: 42)".
		return mJobTitle + " (ID: " + mJobID + ")";
	}

	@Override
	public long getSendTimeStamp()
	{
		return mSendTimeStamp;
	}

	@Override
	public long getRecipientsCount()
	{
		return mRecipientCount;
	}

	@Override
	public long getUnbouncedCount()
	{
		return mUnbouncedCount;
	}

	@Override
	public double getUnBounceRate()
	{
		return mUnBounceRate;
	}

	@Override
	public boolean isBounceRateUnexpected()
	{
		return mBounceRateUnexpected;
	}

	@Override
	public boolean isUniqueCountingPossible()
	{
		return mUniqueCountingPossible;
	}

	@Override
	public boolean isClickTypeEventsPossible()
	{
		return mClickTypeEventsPossible;
	}

	@Override
	public long getOpenUpCount()
	{
		return mOpenUpCount;
	}

	@Override
	public double getPercentageOfClicksVsUnbounced()
	{
		return mPercentageOfClicksVsUnbounced;
	}

	@Override
	public double getPercentageOfOpensVsUnbounced()
	{
		return mPercentageOfOpensVsUnbounced;
	}

	@Override
	public double getPercentageOfOpensVsTotal()
	{
		return mPercentageOfOpensVsTotal;
	}

	@Override
	public long getUnopenedCount()
	{
		return mUnopenedCount;
	}

	@Override
	public double getPercentageOfUnOpensVsTotal()
	{
		return mPercentageOfUnopensVsTotal;
	}

	@Override
	public boolean isTrackingPossible()
	{
		// Tracking counts as possible when either open-up or click-type events can be recorded.
		return mOpenUpEventsPossible || mClickTypeEventsPossible;
	}

	@Override
	public boolean isAutoBounceHandling()
	{
		return mAutoBounceHandling;
	}

	@Override
	public boolean isOpenUpEventsPossible()
	{
		return mOpenUpEventsPossible;
	}

	@Override
	public long getBounceCount()
	{
		return mBounceCount;
	}

	public Integer getContentVariantRef()
	{
		return mContentVariantRef;
	}

	@Override
	public double getBounceRate()
	{
		return mBounceRate;
	}

	@Override
	public boolean isUnsubscribeCountingPossible()
	{
		return mUnsubscribeCountingPossible;
	}

	@Override
	public boolean isOpenRateUnexpected()
	{
		return mOpenRateUnexpected;
	}

	@Override
	public double getOpenRate()
	{
		return mOpenRate;
	}

	@Override
	public boolean isClickRateUnexpected()
	{
		return mClickRateUnexpected;
	}

	@Override
	public double getClickRate()
	{
		return mClickRate;
	}

	@Override
	public long getClickCount()
	{
		return mClickCount;
	}

	@Override
	public double getPercentageOfClicksVsTotal()
	{
		return mPercentageOfClicksVsTotal;
	}

	@Override
	public double getPercentageOfClicksVsOpened()
	{
		return mPercentageOfClicksVsOpened;
	}

	@Override
	public double getPercentageOfMobileOpensVsOpened()
	{
		return mPercentageOfMobileOpensVsOpened;
	}

	@Override
	public long getEventCount()
	{
		return mEventCount;
	}

	@Override
	public double getUnsubscribeRate()
	{
		return mUnsubscribeRate;
	}

	/**
	 * Builds the pie-chart image URL whose query carries the chart parameters as URL-encoded JSON.
	 */
	@NotNull
	public String getPieChartURL(@NotNull final HttpServletRequest request, @NotNull final HttpServletResponse response,
			final int pieChartDiameter, @NotNull final ResourceBundle bundle) throws JSONException
	{
		// these are already in percent:
		final double deliveredFillRate = getUnBounceRate() / 100d;
		final double openedFillRate = getPercentageOfOpensVsTotal() / 100d;
		final double ignoredFillRate = getPercentageOfUnOpensVsTotal() / 100d;
		final double bouncedFillRate = getBounceRate() / 100d;

		final Vector<HashMap<String, Serializable>> slices = new Vector<HashMap<String, Serializable>>();

		// Unique, trackable counts give opened/ignored/bounced slices; otherwise automatic bounce
		// handling gives delivered/bounced; if neither applies, no slices are made.
		if (isUniqueCountingPossible() && isTrackingPossible())
		{
			final HashMap<String, Serializable> openedSlice = new HashMap<String, Serializable>();
			openedSlice.put("color", UIColors.Report.Chart.OPENED.mHexValue);
			openedSlice.put("percentageValue", openedFillRate);
			slices.add(openedSlice);
			final HashMap<String, Serializable> ignoredSlice = new HashMap<String, Serializable>();
			ignoredSlice.put("color", UIColors.Report.Chart.IGNORED.mHexValue);
			ignoredSlice.put("percentageValue", ignoredFillRate);
			slices.add(ignoredSlice);
			final HashMap<String, Serializable> bouncedSlice = new HashMap<String, Serializable>();
			bouncedSlice.put("color", UIColors.Report.Chart.BOUNCED.mHexValue);
			bouncedSlice.put("percentageValue", bouncedFillRate);
			slices.add(bouncedSlice);
		}
		else if (isAutoBounceHandling())
		{
			final HashMap<String, Serializable> deliveredSlice = new HashMap<String, Serializable>();
			deliveredSlice.put("color", UIColors.Report.Chart.DELIVERED_RECIPIENTS.mHexValue);
			deliveredSlice.put("percentageValue", deliveredFillRate);
			slices.add(deliveredSlice);
			final HashMap<String, Serializable> bouncedSlice = new HashMap<String, Serializable>();
			bouncedSlice.put("color", UIColors.Report.Chart.BOUNCED.mHexValue);
			bouncedSlice.put("percentageValue", bouncedFillRate);
			slices.add(bouncedSlice);
		}

		final JSONObject parms = new JSONObject();
		// With no slices, the chart shows the localized "no rate available" text instead of a pie.
		if (slices.isEmpty())
		{
			parms.put("noValuesAvailableText",
					bundle.getString("reports/jobStatisticsEmailContentBody.msg.noRateAvailable"));
		}
		else
		{
			parms.put("slices", new JSONArray(slices));
		}
		// The background uses the total-recipients colour, so any share not covered by slices
		// appears as part of the total.
		parms.put("background", UIColors.Report.Chart.TOTAL_RECIPIENTS.mHexValue);
		parms.put("fontSize", "12");
		parms.put("diameter", String.valueOf(pieChartDiameter));

		// encodeRedirectURL lets the servlet container add session information to the URL if it
		// needs to.
		return response.encodeRedirectURL(request.getContextPath() + "/images/pieChart/pie.png" +
				"?imageParams=" + Util.encodeURLString(parms.toString()));
	}

	@Override
	public double getPercentageOfMobileClicksVsClicks()
	{
		return mPercentageOfMobileClicksVsClicks;
	}

	@Override
	public double getPercentageOfMobileUnSubscribesVsUnSubscribes()
	{
		return mPercentageOfMobileUnSubscribesVsUnSubscribes;
	}

	@Override
	public long getUnsubscribeCount()
	{
		return mUnsubscribeCount;
	}

	@Override
	@NotNull
	public String getNotifyEmailTitle(@NotNull final ResourceBundle bundle)
	{
		return Util.format(bundle, "reports/jobStatisticsEmailContentBody.title.notification", new Object[]{mJobID});
	}

	@Override
	@NotNull
	public String getNotifyEmailMessage(final boolean html, @NotNull final ResourceBundle i18n)
	{
		final String message;
		// Severity was fixed in the constructor from the three unexpected-rate flags, so the
		// choice of text cannot change later.
		if (getNotifySeverity() == NotifySeverity.ALERT)
		{
			// Placeholders follow argument order: {0} from label, {1} to label, {2} job title, {3}
			// job ID; title and ID are HTML-escaped only for HTML mail.
			message = MessageFormat.format(i18n.getString("reports/jobStatisticsEmailContentBody.msg.unexpectedStatistics"),
					mFromLabel, mToLabel, html ? Util.encodeHTMLString(mJobTitle) : mJobTitle,
					html ? Util.encodeHTMLString(mJobID) : mJobID);
		}
		else
		{
			// Same arguments and escaping as the alert text; only the resource key differs.
			message = MessageFormat.format(i18n.getString("reports/jobStatisticsEmailContentBody.msg.expectedStatistics"), mFromLabel,
					mToLabel, html ? Util.encodeHTMLString(mJobTitle) : mJobTitle,
					html ? Util.encodeHTMLString(mJobID) : mJobID);
		}
		return message;
	}

	@Override
	@NotNull
	public String getNotifyEmailViewInMaestroKey(final boolean html)
	{
		// The key is only returned here; the caller looks it up in its own bundle.
		return html ? "reports/jobStatisticsEmailContentBody.msg.viewInMaestroHTML" :
				"reports/jobStatisticsEmailContentBody.msg.viewInMaestroPlain";
	}

	@Override
	@NotNull
	public String getNotifyEmailViewInMaestroURL(@NotNull final User toUser) throws JSONException
	{
		// The shortcut names this job's statistics view; building the link itself is left to the
		// base-class overload.
		return getNotifyEmailViewInMaestroURL(new ExplorerShortCutJobStatistics(mJobID), toUser);
	}

	@Override
	@NotNull
	public String getNotifyEMailExecutedAt(final boolean html, @NotNull final ResourceBundle i18n)
	{
		// HTML mail shows only the end time; plain text shows the whole period, for example "from
		// - to".
		return html ? mToLabel : mFromLabel + " - " + mToLabel;
	}

	@Override
	public ZonedDateTime getFrom()
	{
		// No ZonedDateTime range is kept; callers must use the formatted labels instead.
		throw new UnsupportedOperationException();
	}

	@Override
	public ZonedDateTime getTo()
	{
		// Unsupported for the same reason as getFrom.
		throw new UnsupportedOperationException();
	}
}
