package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.LinebreakFilterOutputStream;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Sync.Lock;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.tables.SubscribeTimeStatsTable;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.SpreadsheetDocumentWriter;
import com.mitevik.lui.model.SpreadsheetDocumentWriter.CellIndexOutOfBoundsException;
import com.mitevik.lui.model.SpreadsheetExportableReportResult;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.AdministrativeReportDataSource;
import com.mitevik.lui.report.model.NoDataAvailableForAutomaticReportPeriodException;
import com.mitevik.lui.report.model.SystemReportResult;
import com.mitevik.lui.report.model.it012.ReportLegendDisplayValueType;
import com.mitevik.lui.report.model.it012.ReportPeriodType;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.report.model.it012.ReportResultPeriod.IntervalSize;
import com.mitevik.lui.report.model.it012.ReportResultPeriod.TooManyIntervalsException;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Administrative report, which provides an overview over the life and death of
 * a subscriber list.
 */
public class SubscriberStatisticsReportResult extends SystemReportResult implements SpreadsheetExportableReportResult {

	private final HostedObjectType mHostedObjectType;
	private final String mHostedObjectName;
	private final int mSeqNoAsInt;
	private String mSubscriberTableName;
	private String mSubscriberTableAlias;
	private String mSubscribeTimeColumnName;
	private String mConfirmedSubscribersCondition;
	private TableJoinTree mSubscriberTablesJoinTree;
	private final Vector<SubscriberStatisticsDataSource> mDataSources;
	private IntervalResultDetails[] mResults;
	/**
	 * Stays false until getFromDB has run.
	 */
	private boolean mEmptyResult;
	/**
	 * -1 means the diagram start has not been computed; getFromDB computes it only in that case.
	 */
	private int mSubscribeUnsubscribeDiagramFromIndex = -1;
	private int mSubscribeUnsubscribeDiagramIntervalCount = -1;
	/**
	 * True when data exists before the period start; getFromDB then builds interval 0 from the
	 * initial list size.
	 */
	private boolean mHasSubscribesBeforeFrom;
	private final String mBundleKeyPrefix;

	public static final String SESSION_KEY = SubscriberStatisticsReportResult.class.toString();

	/**
	 * @see #mResults
	 */
	public static final int TOTAL_INDEX = 0;
	/**
	 * These indexes are positions in mDataSources and in each IntervalResultDetails, and hold only
	 * as long as the constructor adds the sources in this order.
	 */
	public static final int ADMIN_ADDED_INDEX = 1;
	public static final int SUBSCRIBED_INDEX = 2;
	public static final int NEW_INDEX = 3;
	public static final int ADMIN_DELETED_INDEX = 4;
	public static final int UNSUBSCRIBED_INDEX = 5;
	public static final int AUTO_DELETED_INDEX = 6;
	public static final int REMOVED_INDEX = 7;

	/**
	 * The maximum number of intervals in the user-chosen report period, which
	 * can be returned for the subscriber statistics page
	 */
	public static final int SUBSCRIBE_STATISTICS_MAX_INTERVAL_COUNT = 1000;

	public static final int MAX_INTERVAL_COUNT_OF_SUBSCRIBE_UNSUBSCRIBE_DIAGRAM = 100;

	/**
	 * The total moves to the last column. Both the CSV and the spreadsheet export follow this
	 * order, each with three leading columns (from, to, total before).
	 */
	private static final int[] DATA_SOURCE_ORDER_FOR_DOWNLOAD = new int[]{ADMIN_ADDED_INDEX, SUBSCRIBED_INDEX, NEW_INDEX, ADMIN_DELETED_INDEX, UNSUBSCRIBED_INDEX, AUTO_DELETED_INDEX, REMOVED_INDEX, TOTAL_INDEX};

	/**
	 * Creates a new {@link SubscriberStatisticsReportResult} instance.
	 * 
	 * @param pSettings
	 *            the settings which describe the report
	 * @param pUser
	 *            the user who created this report result
	 * @param pLocale
	 *            the user locale of the user who created this report result
	 */
	public SubscriberStatisticsReportResult(final SubscriberStatisticsReportResultSettings pSettings, final PreferencesUser pUser, final Locale pLocale) {
		super(pUser, pLocale);

		mHostedObjectType = pSettings.getHostedObjectType();
		mHostedObjectName = pSettings.getHostedObjectName();
		mSeqNoAsInt = pSettings.getSeqNoAsInt();

		// Sets only this object's table fields; the data sources below receive their values from
		// pSettings directly, so a later refreshDBSettings does not change them.
		refreshDBSettings(pSettings);

		mDataSources = new Vector<SubscriberStatisticsDataSource>();
		final String lBundleKeyPrefix = pSettings.getBundleKeyPrefix();
		final HostedObjectType lHostedObjectType = pSettings.getHostedObjectType();
		// The add order defines TOTAL_INDEX through REMOVED_INDEX; inserting or reordering a
		// source shifts every index and must be matched in the constants.
		mDataSources.add(new SubscriberCountDevelopmentDataSource(lBundleKeyPrefix + ".msg.totalCountAfter", lHostedObjectType, pSettings.getSeqNoAsInt(), pSettings.getmSubscribersTableJoinTree(),
				pSettings.getmSubscribersTableName(), pSettings.getmSubscribersTableAlias(), pSettings.getmSubscribeTimeColumnName(), pSettings.getmConfirmedSubscribersCondition()));
		mDataSources.add(new AdminAddedSubscriberCountDistributionDataSource(lHostedObjectType, lBundleKeyPrefix + ".msg.addCountByOwner"));
		mDataSources.add(new SubscribedSubscriberCountDistributionDataSource(lHostedObjectType, lBundleKeyPrefix + ".msg.addCountByMember"));
		mDataSources.add(new NewSubscriberCountDistributionDataSource(lHostedObjectType, lBundleKeyPrefix + ".msg.addCount"));
		mDataSources.add(new AdminDeletedSubscriberCountDistributionDataSource(lHostedObjectType, lBundleKeyPrefix + ".msg.deleteCountByOwner"));
		mDataSources.add(new UnsubscribedSubscriberCountDistributionDataSource(lHostedObjectType, lBundleKeyPrefix + ".msg.deleteCountByMember"));
		mDataSources.add(new AutoDeletedSubscriberCountDistributionDataSource(lHostedObjectType, lBundleKeyPrefix + ".msg.deleteCountByCleanup"));
		mDataSources.add(new RemovedSubscriberCountDistributionDataSource(lHostedObjectType, lBundleKeyPrefix + ".msg.deleteCount"));

		mBundleKeyPrefix = pSettings.getBundleKeyPrefix();
		// Runs last because it uses mPreferencesUser and mUserLocale, which the super constructor
		// sets.
		applySettings(pSettings);
	}//SubscriberStatisticsReportResult()

	/**
	 * Updates the database specific settings according to the given settings.
	 * The hosted object type as well as the bundle key prefix are <b>not</b>
	 * affected by this function.
	 * 
	 * @param pSettings
	 *            the settings for the report result
	 */
	public void refreshDBSettings(final SubscriberStatisticsReportResultSettings pSettings) {
		mSubscriberTableName = pSettings.getmSubscribersTableName();
		mSubscriberTableAlias = pSettings.getmSubscribersTableAlias();
		mSubscribeTimeColumnName = pSettings.getmSubscribeTimeColumnName();
		mConfirmedSubscribersCondition = pSettings.getmConfirmedSubscribersCondition();
		mSubscriberTablesJoinTree = pSettings.getmSubscribersTableJoinTree();
	}//refreshDBSettings()

	/**
	 * Gets the {@link #mHostedObjectType hosted object type}.
	 * 
	 * @return the hosted object type
	 */
	public HostedObjectType getHostedObjectType() {
		return mHostedObjectType;
	}//getHostedObjectType()

	/**
	 * Updates this report result according to the settings.
	 * <p>
	 * The validity of the settings is not rechecked.
	 * 
	 * @param pSettings
	 *            The current settings object.
	 */
	public void applySettings(final SubscriberStatisticsReportResultSettings pSettings) {
		ReportResultPeriod tPeriod = null;
		switch (pSettings.getReportPeriodType()) {
		case AUTOMATIC:
			tPeriod = new ReportResultPeriod(pSettings.getReportResultPeriod());
			break;

		case IMMEDIATE_PAST:
		case PAST_PERIOD:
			// Both past types share one constructor; the last argument is true only for
			// IMMEDIATE_PAST.
			tPeriod = new ReportResultPeriod(pSettings.getPastIntervalsSize(), pSettings.getPastIntervals(), mPreferencesUser, mUserLocale, pSettings.getReportPeriodType() == ReportPeriodType.IMMEDIATE_PAST);
			break;

		case FIXED:
			tPeriod = new ReportResultPeriod(pSettings.getReportResultPeriod());
			break;

		default:
			break;
		}

		final IntervalSize tIntervalSize;
		final int tIntervalCount;
		// The settings are not rechecked, so too many intervals here is treated as impossible and
		// raised as an Error.
		try {
			tIntervalSize = tPeriod.calculateSmallestPossibleIntervalSize(mPreferencesUser, mUserLocale, null, 1096);
			tIntervalCount = tPeriod.calculateIntervalCount(tIntervalSize, mPreferencesUser, mUserLocale, 1096);
		} catch (final TooManyIntervalsException e) {
			throw new Error("Not supposed to happen", e);
		}

		//After all the checks are over, update the report settings
		mResultPeriod = tPeriod;
		mIntervalSize = tIntervalSize;
		mIntervalCount = tIntervalCount;
		mPastIntervalsSize = pSettings.getPastIntervalsSize();
		mPastIntervals = pSettings.getPastIntervals();
		mReportPeriodType = pSettings.getReportPeriodType();
	}//applySettings()

	@Override
	public boolean isEmpty() {
		return mEmptyResult;
	}//isEmpty()

	@Override
	public void refresh() throws InternalServerException, TooManyIntervalsException {
		if (mResultPeriod == null) {
			// Gives super.refresh a period object if none is set yet.
			mResultPeriod = new ReportResultPeriod(null, null);
		}
		super.refresh();
	}//refresh()

	@Override
	public void getFromDB() throws InternalServerException {
		final EnumMap<AdministrativeReportDataSource.ReportTarget, Double> tReportTargetMaxValues;
		try (Connection c = LUIMain.getMainDBConnection()) {
			// Every period type except FIXED is reloaded as AUTOMATIC, and HOUR is left out of the
			// allowed interval sizes.
			refreshPeriod(c, null, 0,
					mReportPeriodType == ReportPeriodType.FIXED ? ReportPeriodType.FIXED
							: ReportPeriodType.AUTOMATIC,
					EnumSet.of(IntervalSize.DAY, IntervalSize.WEEK, IntervalSize.MONTH, IntervalSize.YEAR)::contains,
					SUBSCRIBE_STATISTICS_MAX_INTERVAL_COUNT);
			// One slot per interval; a slot stays null where the provider has no value.
			mResults = new IntervalResultDetails[mIntervalCount];
			tReportTargetMaxValues = new EnumMap<AdministrativeReportDataSource.ReportTarget, Double>(AdministrativeReportDataSource.ReportTarget.class);
			// Starts true and stays true only if every value read from the provider is exactly
			// 0.0; intervals built below by synthesis or gap filling do not change it.
			mEmptyResult = true;

			mRightIntervalBorders = mResultPeriod.calculateRightIntervalBorders(mPreferencesUser, mUserLocale, mIntervalSize, SUBSCRIBE_STATISTICS_MAX_INTERVAL_COUNT);

			final long tLeftMostIntervalBorder = mResultPeriod.mZonedFrom.toInstant().toEpochMilli();

			// The total data source is initialized from the database with the period start before
			// the loop, so its initial value is in place before any interval value is read.
			final SubscriberStatisticsDataProvider tDataProvider = new SubscriberStatisticsDataProvider(mSeqNoAsInt, mHostedObjectType, mSubscriberTablesJoinTree, mSubscriberTableName, mSubscriberTableAlias, mSubscribeTimeColumnName, mConfirmedSubscribersCondition, c, tLeftMostIntervalBorder, mRightIntervalBorders);
			((SubscriberCountDevelopmentDataSource) mDataSources.elementAt(TOTAL_INDEX)).initializeFromDB(mResultPeriod.mZonedFrom.toInstant().toEpochMilli(), c);

			for (int i = 0; i < mIntervalCount; i++) {
				if (tDataProvider.isValueAvailable(i)) {
					final IntervalResultDetails tIntervalResult = new IntervalResultDetails(mDataSources.size(), false);

					// Interval i spans from the right border of interval i-1 to its own right
					// border; interval 0 starts at the period start. Example: borders [b0, b1, b2]
					// make interval 1 run from b0 to b1.
					tIntervalResult.mLeftBorder = (i == 0 ? tLeftMostIntervalBorder : mRightIntervalBorders.elementAt(i - 1));
					tIntervalResult.mRightBorder = mRightIntervalBorders.elementAt(i);

					int tDataSourceIndex = 0;
					for (final SubscriberStatisticsDataSource tDataSource : mDataSources) {
						final double tValue = tDataSource.getValue(i, tDataProvider);
						mEmptyResult &= tValue == 0.0;
						final Double tCurrentMaxValue = tReportTargetMaxValues.get(tDataSource.mReportTarget);
						// Keeps the largest value per report target across all data sources
						// sharing that target.
						if (tCurrentMaxValue == null || tValue > tCurrentMaxValue.doubleValue()) {
							tReportTargetMaxValues.put(tDataSource.mReportTarget, Double.valueOf(tValue));
						}
						tIntervalResult.setValue(tDataSourceIndex, tValue);
						tIntervalResult.setDisplayUnit(tDataSourceIndex, tDataSource.mReportTarget);
						tIntervalResult.setPercentageBaseValue(tDataSourceIndex, 0.0);
						++tDataSourceIndex;
					}

					mResults[i] = tIntervalResult;
				}//if
			}//for each interval
		} catch (final SQLException ex) {
			throw new InternalServerException("Unable to create admin report result", ex);
		} catch (final TooManyIntervalsException ex) {
			// Treated as impossible and raised as an Error instead of being declared.
			throw new Error("Not supposed to happen", ex);
		}//try/catch

		// When the first interval has no data but subscribers existed before the period start,
		// interval 0 is built from the initial list size. The gap filling below can then carry
		// that total forward instead of leaving the leading intervals null.
		if (mResults[0] == null && mHasSubscribesBeforeFrom) {
			//Create the first interval from the initial list size; all other
			//values are zero

			//Provide the first interval
			final long tLeftBorder = mResultPeriod.mZonedFrom.toInstant().toEpochMilli();
			final IntervalResultDetails tFirstInterval = new IntervalResultDetails(mDataSources.size(), tLeftBorder, mRightIntervalBorders.elementAt(0));

			for (int j = 0; j < mDataSources.size(); ++j) {
				final SubscriberStatisticsDataSource tDataSource = mDataSources.elementAt(j);
				// Only the total takes the initial list size; every change counter is zero because
				// nothing happened inside this interval.
				final double tValue = j == TOTAL_INDEX
						? ((SubscriberCountDevelopmentDataSource) tDataSource).getmInitialValue()
						: 0;
				final Double tCurrentMaxValue = tReportTargetMaxValues.get(tDataSource.mReportTarget);
				if (tCurrentMaxValue == null
						|| tValue > tCurrentMaxValue.doubleValue()) {
					tReportTargetMaxValues.put(tDataSource.mReportTarget, Double.valueOf(tValue));
				}
				tFirstInterval.setValue(j, tValue);
				tFirstInterval.setDisplayUnit(j, tDataSource.mReportTarget);
				tFirstInterval.setPercentageBaseValue(j, 0);
			}//for j = each data source

			mResults[0] = tFirstInterval;
		}//if

		//Paint missing intervals with aggregated data that's as correct as possible
		for (int i = 0; i < mResults.length; ++i) {
			IntervalResultDetails tIntervalResult = mResults[i];

			// A missing interval copies the nearest earlier result with every value except the
			// total set to zero, because an interval without events leaves the list size
			// unchanged. Filled entries are written back into mResults, so a run of gaps carries
			// the same total forward one by one. Leading gaps with no earlier result stay null,
			// except the one right before the first result, which becomes an all-zero interval.
			// Example: [null, null, A, null] becomes [null, zero, A, copy of A with only its total
			// kept].
			if (tIntervalResult == null) {
				final long tLeftBorder = i == 0 ? mResultPeriod.mZonedFrom.toInstant().toEpochMilli() : mRightIntervalBorders.elementAt(i - 1);

				//Copy the nearest preceding not-null result
				for (int j = i - 1; j >= 0; --j) {
					if (mResults[j] != null) {
						//A trend can be created, otherwise this stays null
						final IntervalResultDetails tLast = mResults[j];
						tIntervalResult = new IntervalResultDetails(tLast, tLeftBorder, mRightIntervalBorders.elementAt(i));

						//Set all but the total to zero
						for (int tDataSourceIndex = 0; tDataSourceIndex < mDataSources.size(); ++tDataSourceIndex) {
							if (tDataSourceIndex != TOTAL_INDEX) {
								tIntervalResult.setValue(tDataSourceIndex, 0);
							}//if
						}//for all source indexes
						break;
					}//if
				}//for j = the last interval to the first one

				//Otherwise create an empty interval if the next one has a result
				if (tIntervalResult == null && i < (mResults.length - 1) && mResults[i + 1] != null) {
					tIntervalResult = new IntervalResultDetails(mDataSources.size(), tLeftBorder, mRightIntervalBorders.elementAt(i));
				}//if

				mResults[i] = tIntervalResult;
			}//if
		}//for all intervals

		// Computed only while the index is still -1, so a start index set through setFromIndex
		// survives later refreshes instead of being recalculated.
		if (mSubscribeUnsubscribeDiagramFromIndex == -1) {
			//Let the diagram end at the last interval in which any value
			//changes compared to the previous interval.

			final int tDiagramEndIndex = mResults.length;
			// Ends up as the highest index i at which interval i differs from interval i-1, either
			// because exactly one of them is null or because any data source value differs; stays
			// -1 if no such index exists.
			int tDiagramStartIndex = -1;
			final int tDataSourceCount = mDataSources.size();
			for (int i = 1; i < mResults.length; ++i) {
				final IntervalResultDetails tIntervalResult = mResults[i - 1];
				final IntervalResultDetails tNextIntervalResult = mResults[i];
				if (tIntervalResult == null && tNextIntervalResult == null) {
					continue;//for all intervals
				}//if
				if (tIntervalResult == null || tNextIntervalResult == null) {
					tDiagramStartIndex = i;
					continue;//for all intervals
				}//if
				for (int j = 0; j < tDataSourceCount; ++j) {
					if (tIntervalResult.getValue(j) != tNextIntervalResult.getValue(j)) {
						tDiagramStartIndex = i;
						continue;
					}//if
				}//for j = all data sources
			}//for i = all intervals
			// With no change at all, the window is anchored at the end, so the last intervals are
			// shown.
			if (tDiagramStartIndex == -1) {
				tDiagramStartIndex = tDiagramEndIndex;
			}//if
			// The window ends at the last changing interval and reaches up to
			// MAX_INTERVAL_COUNT_OF_SUBSCRIBE_UNSUBSCRIBE_DIAGRAM intervals back from it, clamped
			// at 0. Example: 250 intervals with the last change at index 180 give 181 - 100 = 81;
			// with the last change at index 40 the start is 0.
			mSubscribeUnsubscribeDiagramFromIndex = Math.max(0, Math.min(tDiagramEndIndex, tDiagramStartIndex + 1) - MAX_INTERVAL_COUNT_OF_SUBSCRIBE_UNSUBSCRIBE_DIAGRAM);
		}//if

		// Never more than the interval count, so a short report shows all of its intervals.
		mSubscribeUnsubscribeDiagramIntervalCount = Math.min(mIntervalCount, MAX_INTERVAL_COUNT_OF_SUBSCRIBE_UNSUBSCRIBE_DIAGRAM);
	}//getFromDB()

	/**
	 * Gets the interval results.
	 * 
	 * @return the interval results
	 */
	public IntervalResultDetails[] getResults() {
		return mResults;
	}//getResults()

	/**
	 * Gets the number of {@link SubscriberStatisticsDataSource data sources}.
	 * 
	 * @return the number of data sources in this report result
	 */
	public int getDataSourceCount() {
		return mDataSources.size();
	}//getDataSourceCount()

	/**
	 * Gets the color value of the {@link SubscriberStatisticsDataSource}
	 * denoted by the given index.
	 * 
	 * @param pIndex
	 *            a data source index, must be smaller than
	 *            {@link #getDataSourceCount()}
	 * @return the color value of the data source
	 * @throws ArrayIndexOutOfBoundsException
	 *             the index does not exist for this report result
	 */
	public String getDataSourceColorValue(final int pIndex) {
		return mDataSources.elementAt(pIndex).getmColorValue();
	}//getDataSourceColorValue()

	/**
	 * Gets the segment's initial list size at the start of the chosen report
	 * period.
	 * 
	 * @return the total list size at the start of the chosen period
	 */
	public int getInitialListSize() {
		return ((SubscriberCountDevelopmentDataSource) mDataSources.elementAt(TOTAL_INDEX)).getmInitialValue();
	}//getInitialListSize()

	/**
	 * Writes the exported/printable report part to the given stream.
	 * 
	 * @param pOutputStream
	 *            the stream to which the export is written; this stream **must
	 *            not** be closed!
	 * @param pRequest
	 *            the hosted administrative task request
	 * @param pFinishStream
	 *            <code>true</code> to finish the stream after the export was
	 *            completed; <code>false</code> to leave the stream open
	 * @throws IOException
	 *             if the download could not be completed
	 */
	public void writeDownloadableResult(final ZipOutputStream pOutputStream, final HttpServletRequest pRequest, final boolean pFinishStream) throws IOException {
		//Setup
		final HttpSession tSession = pRequest.getSession();
		final Locale tUserLocale = LoginAction.getLocale(tSession);
		final ResourceBundle tBundle = LUIMain.getBundle(tUserLocale);
		// At most one fraction digit and no trailing zero: 12.0 prints as "12", 3.14 as "3.1".
		final DecimalFormat tNumberFormat = new DecimalFormat("#.#");
		final SimpleDateFormat tDateFormat = new SimpleDateFormat(tBundle.getString("reports.msg.downloadDateFormat"));
		final TimeZone tTimeZone = TimeZoneUtil.getZoneForID(mResultPeriod.mZonedFrom.getZone().getId(), tSession);
		// Borders and execution time are formatted in the period's own zone.
		tDateFormat.setTimeZone(tTimeZone);

		//Export header line
		final StringBuilder tExportHeadersBuilder = new StringBuilder();
		tExportHeadersBuilder.append('"');
		tExportHeadersBuilder.append(tBundle.getString(mBundleKeyPrefix + ".msg.downloadFrom"));
		tExportHeadersBuilder.append("\",\"");
		tExportHeadersBuilder.append(tBundle.getString(mBundleKeyPrefix + ".msg.downloadTo"));
		tExportHeadersBuilder.append('"');
		tExportHeadersBuilder.append(",\"");
		tExportHeadersBuilder.append(tBundle.getString(mBundleKeyPrefix + ".msg.totalCountBefore"));
		tExportHeadersBuilder.append('"');
		for (int i = 0; i < DATA_SOURCE_ORDER_FOR_DOWNLOAD.length; ++i) {
			tExportHeadersBuilder.append(",\"");
			tExportHeadersBuilder.append(tBundle.getString(mDataSources.elementAt(DATA_SOURCE_ORDER_FOR_DOWNLOAD[i]).mValueDescriptionResourceKey));
			tExportHeadersBuilder.append('"');
		}//for all data sources
		// The CSV charset is chosen from the header text and is written into the readme entry
		// further below.
		final String tCSVCharset = LUIMain.findCharset(tExportHeadersBuilder, true);

		//Write the main file
		pOutputStream.putNextEntry(new ZipEntry(tBundle.getString(mBundleKeyPrefix + ".msg.downloadInnerFilename")));
		PrintWriter tPrintWriter = new PrintWriter(new OutputStreamWriter(new LinebreakFilterOutputStream(pOutputStream, ServletUtil.determineClientLinebreak(pRequest)), tCSVCharset));
		tPrintWriter.println(tExportHeadersBuilder);
		// A line break is written before every row but the first, so no empty line follows the
		// last row.
		boolean tFirstLine = true;
		for (final IntervalResultDetails tIntervalResult : mResults) {
			if (tIntervalResult != null) {
				//Export the long content in one bite without appending to a
				//string buffer first
				if (!tFirstLine) {
					tPrintWriter.println();
				}//if
				tFirstLine = false;
				tPrintWriter.print("\"");
				tPrintWriter.print(tDateFormat.format(Long.valueOf(tIntervalResult.getLeftBorder())));
				tPrintWriter.print("\",\"");
				tPrintWriter.print(tDateFormat.format(Long.valueOf(tIntervalResult.getRightBorder())));
				tPrintWriter.print("\"");
				tPrintWriter.print(",\"");
				// The list size before the interval is derived as total after minus new plus
				// removed. Example: 120 after, 30 new and 10 removed give 100 before.
				tPrintWriter.print(tNumberFormat.format(tIntervalResult.getValue(TOTAL_INDEX) - tIntervalResult.getValue(NEW_INDEX) + tIntervalResult.getValue(REMOVED_INDEX)));
				tPrintWriter.print("\"");
				for (int i = 0; i < DATA_SOURCE_ORDER_FOR_DOWNLOAD.length; ++i) {
					final int tDataSourceIndex = DATA_SOURCE_ORDER_FOR_DOWNLOAD[i];
					tPrintWriter.print(",\"");
					tPrintWriter.print(tNumberFormat.format(tIntervalResult.getValue(tDataSourceIndex)));
					tPrintWriter.print("\"");
				}//for i = each data source
			}//if
		}//for all intervals
		// Only flushed, never closed: pOutputStream must stay open for the readme entry and for
		// the caller.
		tPrintWriter.flush();
		pOutputStream.closeEntry();

		//Write the meta-info sheet
		pOutputStream.putNextEntry(new ZipEntry(tBundle.getString(mBundleKeyPrefix + ".msg.downloadReadmeFilename")));
		// The readme uses its own encoding from the bundle, independent of the CSV charset.
		tPrintWriter = new PrintWriter(
				new OutputStreamWriter(
						new LinebreakFilterOutputStream(pOutputStream, ServletUtil.determineClientLinebreak(pRequest)),
						tBundle.getString(mBundleKeyPrefix + ".msg.downloadReadmeEncoding")));

		tPrintWriter.println(getReportTitle(tBundle));
		final Date tExecuteAt = new Date(mExecuteTimestamp);
		tPrintWriter.print(tBundle.getString(mBundleKeyPrefix
				+ ".label.executed"));
		tPrintWriter.print(" ");
		tPrintWriter.print(tDateFormat.format(tExecuteAt));
		tPrintWriter.print(" (");
		tPrintWriter.print(tTimeZone.getDisplayName(tTimeZone
				.inDaylightTime(tExecuteAt), TimeZone.SHORT, tUserLocale));
		tPrintWriter.println(")");
		tPrintWriter.print(tBundle.getString(mBundleKeyPrefix
				+ ".title.timePeriod"));
		tPrintWriter.print(": ");
		tPrintWriter.print(tBundle.getString(mBundleKeyPrefix
				+ ".label.timePeriodFrom"));
		tPrintWriter.print(" ");
		tPrintWriter.print(tDateFormat.format(Date.from(mResultPeriod.mZonedFrom.toInstant())));
		tPrintWriter.print(" (");
		tPrintWriter.print(CalendarUtil.getTimezoneDisplayName(mResultPeriod.mZonedFrom
				, TimeZone.SHORT, tUserLocale));
		tPrintWriter.print(") - ");
		tPrintWriter.print(tBundle.getString(mBundleKeyPrefix
				+ ".label.timePeriodTo"));
		tPrintWriter.print(" ");
		tPrintWriter.print(tDateFormat.format(Date.from(mResultPeriod.mZonedTo.toInstant())));
		tPrintWriter.print(" (");
		tPrintWriter.print(CalendarUtil.getTimezoneDisplayName(mResultPeriod.mZonedTo
				, TimeZone.SHORT, tUserLocale));
		tPrintWriter.println(")");
		if (DateUtil.containsTimeChange(mResultPeriod.mZonedFrom
				, mResultPeriod.mZonedTo)) {
			tPrintWriter.println(tBundle.getString("reports.msg.daylightTimeWarning"));
		}//if
		if (mIntervalSize == IntervalSize.HOUR) {
			tPrintWriter
					.println(tBundle.getString(mBundleKeyPrefix
							+ ".title.perHour"));
		} else if (mIntervalSize == IntervalSize.DAY) {
			tPrintWriter
					.println(tBundle.getString(mBundleKeyPrefix
							+ ".title.perDay"));
		} else if (mIntervalSize == IntervalSize.WEEK) {
			tPrintWriter
					.println(tBundle.getString(mBundleKeyPrefix
							+ ".title.perWeek"));
		} else {
			// Any interval size other than HOUR, DAY and WEEK is labelled per month.
			tPrintWriter
					.println(tBundle.getString(mBundleKeyPrefix
							+ ".title.perMonth"));
		}//if
		tPrintWriter.print(tBundle.getString(mBundleKeyPrefix
				+ ".label.intervalCount"));
		tPrintWriter.println(" " + tNumberFormat.format(mIntervalCount));

		tPrintWriter.print(tBundle.getString(mBundleKeyPrefix
				+ ".label.downloadEncoding"));
		tPrintWriter.print(" ");
		tPrintWriter.println(tCSVCharset);
		tPrintWriter.println(tBundle.getString(mBundleKeyPrefix
				+ ".msg.downloadCSVProperties"));
		tPrintWriter.flush();
		pOutputStream.closeEntry();

		//Cleanup
		if (pFinishStream) {
			// finish completes the archive without closing pOutputStream.
			pOutputStream.finish();
		}//if
	}//writeDownloadableResult()

	/**
	 * Gets the report title.
	 * 
	 * @param pBundle
	 *            the resource bundle for displaying the title
	 * @return the report title, i.e. for the administrative system reports this
	 *         is the target name
	 */
	@Override
	public String getReportTitle(final ResourceBundle pBundle) {
		return Util.format(pBundle.getString(mBundleKeyPrefix
				+ ".msg.statistics"), new Object[]{mHostedObjectName});
	}//getReportTitle()

	/**
	 * @see com.mitevik.lui.model.SpreadsheetExportableReportResult#getReportTitleForInfoSheet()
	 */
	@Override
	public String getReportTitleForInfoSheet(final ResourceBundle pBundle) {
		return getReportTitle(pBundle);
	}//getReportTitleForInfoSheet()

	/**
	 * @see com.mitevik.lui.model.SpreadsheetExportableReportResult#createDataSpreadsheet(com.mitevik.lui.model.SpreadsheetDocumentWriter,
	 *      javax.servlet.http.HttpSession,
	 *      com.mitevik.lui.res.LUIResources)
	 */
	@Override
	public void createDataSpreadsheet(final SpreadsheetDocumentWriter pWriter, final HttpSession pSession, final LUIResources pResources) throws CellIndexOutOfBoundsException {
		// Column count is the data sources plus from, to and total before; the headers below must
		// stay in the same order as the data cells.
		int tRowIndex = pWriter.createDataSpreadsheet(this, mBundleKeyPrefix + ".xls.msg.dataSheetName", mBundleKeyPrefix + ".xls.msg.reportType", DATA_SOURCE_ORDER_FOR_DOWNLOAD.length + 3);

		//Create header
		int tCellIndex = -1;
		pWriter.writeHeaderKey(tRowIndex, ++tCellIndex, mBundleKeyPrefix + ".xls.msg.headerFrom", 20);
		pWriter.writeHeaderKey(tRowIndex, ++tCellIndex, mBundleKeyPrefix + ".xls.msg.headerTo", 20);
		pWriter.writeHeaderKey(tRowIndex, ++tCellIndex, mBundleKeyPrefix + ".xls.msg.headerTotalCountBefore", 20);
		for (int i = 0; i < DATA_SOURCE_ORDER_FOR_DOWNLOAD.length; ++i) {
			pWriter.writeHeaderKey(tRowIndex, ++tCellIndex, mDataSources.elementAt(DATA_SOURCE_ORDER_FOR_DOWNLOAD[i]).mValueDescriptionResourceKey, 20);
		}//for i = all data sources

		//Create data
		for (final IntervalResultDetails tIntervalResult : mResults) {
			if (tIntervalResult != null) {
				++tRowIndex;
				tCellIndex = -1;
				pWriter.writeTimestampValue(tRowIndex, ++tCellIndex, pWriter.createCalendar(tIntervalResult.getLeftBorder()), 1);
				pWriter.writeTimestampValue(tRowIndex, ++tCellIndex, pWriter.createCalendar(tIntervalResult.getRightBorder()), 1);
				// Values are truncated to int here, while the CSV keeps one fraction digit.
				pWriter.writeNumberValue(tRowIndex, ++tCellIndex, ((int) (tIntervalResult.getValue(TOTAL_INDEX)
						- tIntervalResult.getValue(NEW_INDEX) + tIntervalResult.getValue(REMOVED_INDEX))));
				for (int j = 0; j < DATA_SOURCE_ORDER_FOR_DOWNLOAD.length; ++j) {
					final int tDataSourceIndex = DATA_SOURCE_ORDER_FOR_DOWNLOAD[j];
					pWriter.writeNumberValue(tRowIndex, ++tCellIndex, ((int) tIntervalResult.getValue(tDataSourceIndex)));
				}//for j = all data sources
			}//if
		}//for all intervals
	}//createDataSpreadsheet()

	/**
	 * @see com.mitevik.lui.model.SpreadsheetExportableReportResult#createInfoSpreadsheet(com.mitevik.lui.model.SpreadsheetDocumentWriter,
	 *      javax.servlet.http.HttpSession)
	 */
	@Override
	public void createInfoSpreadsheet(final SpreadsheetDocumentWriter pWriter, final HttpSession pSession) {
		int tRowIndex = pWriter.createInfoSpreadsheet(this);
		// The first row index is advanced, so the interval count lands on the row below the
		// interval size.
		pWriter.writeInfoRow(tRowIndex++, "reports/infoSpreadsheet.xls.label.intervalSize", mIntervalSize);
		pWriter.writeInfoRow(tRowIndex, "reports/infoSpreadsheet.xls.label.intervalCount", mIntervalCount);
	}//createInfoSpreadsheet()

	/**
	 * @see com.mitevik.lui.model.SpreadsheetExportableReportResult#getExecutedAt(java.util.TimeZone)
	 */
	@Override
	public ZonedDateTime getExecutedAt(TimeZone pTimeZone) {
		return CalendarUtil.createZonedDateTime(mExecuteTimestamp, pTimeZone);
	}//getExecutedAt()

	/**
	 * Gets the report period.
	 * 
	 * @return the report period
	 */
	public ReportResultPeriod getmResultPeriod() {
		return mResultPeriod;
	}//getmResultPeriod()

	/**
	 * Gets the borders of the automatic period. For this, subscribe/unsubscribe
	 * data is combined of the auto-join/auto-leave table (if available) and
	 * the hosted object's own subscribe table.
	 * 
	 * @param pConnection
	 *            the database connection on which to perform database
	 *            operations
	 * @param pTimeZone
	 *            the time zone in which days are determined
	 * @throws NoDataAvailableForAutomaticReportPeriodException
	 *             if no trustworthy subscribe time could be found for this
	 *             report result
	 * @throws SQLException
	 *             if a database error occurs
	 */
	@Override
	public Pair<Instant, Instant> getReportResultPeriodBorders(final Connection pConnection, final TimeZone pTimeZone) throws SQLException, NoDataAvailableForAutomaticReportPeriodException {
		ZonedDateTime tLeftBorder = getEarliestSubscribeOrUnsubscribeDay(pConnection, pTimeZone);
		final ZonedDateTime tNow = ZonedDateTime.now(pTimeZone.toZoneId());

		//Start no earlier than on the first of January two years ago
		final ZonedDateTime tEarliestAllowedLeftBorder = tNow.truncatedTo(ChronoUnit.DAYS).withMonth(1).withDayOfMonth(1).minusYears(2);
		if (tLeftBorder.isBefore(tEarliestAllowedLeftBorder)) {
			tLeftBorder = tEarliestAllowedLeftBorder;
			// Clamping cuts off older data, so this flag makes getFromDB build the first interval
			// from the initial list size. Only this branch sets it true; the other branch resets
			// the flag.
			mHasSubscribesBeforeFrom = true;
		} else {
			mHasSubscribesBeforeFrom = false;
			//Start no later than on the first of the month two months ago
			final ZonedDateTime tLatestAllowedLeftBorderForBackwardCompatibility = tNow.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1).minusMonths(2);
			if (tLeftBorder.isAfter(tLatestAllowedLeftBorderForBackwardCompatibility)) {
				// A late first subscribe is moved back, so the period always covers at least the
				// two previous full months.
				tLeftBorder = tLatestAllowedLeftBorderForBackwardCompatibility;
			}//if
		}//if

		return new Pair<Instant, Instant>(tLeftBorder.toInstant(), tNow.toInstant());
	}//getReportResultPeriodBorders()

	@Override
	protected synchronized void refreshPeriod(final Connection pConnection, final IntervalSize pPreselectedIntervalSize,
			final int pDataDayCount, final ReportPeriodType pPeriodType
			, final Predicate<IntervalSize> pAllowedIntervalSize
			, final int pMaxIntervalCount) throws InternalServerException, TooManyIntervalsException {

		//Load period and interval size
		super.refreshPeriod(pConnection, pPreselectedIntervalSize, pDataDayCount, pPeriodType, pAllowedIntervalSize, pMaxIntervalCount);

		//Check whether there are subscribe data before the start of the period
		if (pPeriodType != ReportPeriodType.AUTOMATIC) {
			// For AUTOMATIC this method leaves mHasSubscribesBeforeFrom as
			// getReportResultPeriodBorders set it; other types compare the earliest data day with
			// the period start.
			final TimeZone tTimeZone = TimeZoneUtil.getTimeZone(mPreferencesUser);
			try {
				// The comparison uses the start of the period just loaded.
				mHasSubscribesBeforeFrom = getEarliestSubscribeOrUnsubscribeDay(pConnection, tTimeZone).isBefore(mResultPeriod.mZonedFrom);
			} catch (final NoDataAvailableForAutomaticReportPeriodException ex) {
				//Totally not the case, if there is NO DATA!
				mHasSubscribesBeforeFrom = false;
			} catch (SQLException e) {
				throw new InternalServerException("Unable to refresh report period", e);
			}//try/catch
		}//if
	}//refreshPeriod()

	/**
	 * Gets the earliest day of relevant subscribe and unsubscribe data. For
	 * this, subscribe/unsubscribe data is combined of the auto-join/auto-leave
	 * table (if available) and the hosted object's own subscribe table.
	 * 
	 * @param pConnection
	 *            the database connection on which to perform database
	 *            operations
	 * @param pTimeZone
	 *            the time zone in which the day is determined
	 * @throws SQLException
	 *             if a database error occurs
	 * @throws NoDataAvailableForAutomaticReportPeriodException
	 *             if no trustworthy subscribe time could be found for this
	 *             report result
	 * @return the earliest day for which trustworthy data is available; does
	 *         not contain a time.
	 */
	private ZonedDateTime getEarliestSubscribeOrUnsubscribeDay(final Connection pConnection, final TimeZone pTimeZone)
			throws SQLException, NoDataAvailableForAutomaticReportPeriodException {
		// -1 marks that no source has delivered a time yet.
		long tLeftBorder = -1;

		if (mSubscriberTableName != null) {
			String tQuery;
			if (mSubscriberTablesJoinTree != null) {
				tQuery = LUIMain.getMainDBPlugin().getJoin("min(" + mSubscriberTableAlias + "." + mSubscribeTimeColumnName + ")", mSubscriberTablesJoinTree, null);
			} else {
				tQuery = "SELECT min(" + mSubscriberTableAlias + "." + mSubscribeTimeColumnName + ") FROM " + mSubscriberTableName + " " + mSubscriberTableAlias + " WHERE " + mConfirmedSubscribersCondition;
			}//if
			try (PreparedStatement tPS = pConnection.prepareStatement(tQuery)) {
				ResultSet tRS = tPS.executeQuery();
				if (tRS.next()) {//If there was a query error, we expect an Exception to be thrown as its cause.
					final long tSubscribeTime = tRS.getLong(1);
					// An empty table makes min() return SQL NULL, which wasNull maps back to -1.
					tLeftBorder = tRS.wasNull() ? -1 : tSubscribeTime;
				}//if
			}//try-with-resources
		}//if

		//Combine with the minima of the subscribe time stats records. Just run
		//one query to get both the subscribe and unsubscribe minima.
		try (PreparedStatement tPS = pConnection.prepareStatement("SELECT min(SUBSCRIBE_TIME), min(UNSUBSCRIBE_TIME) FROM " + SubscribeTimeStatsTable.name() + " WHERE SEQ_NO = ? AND TYPE = ?")) {
			tPS.setInt(1, mSeqNoAsInt);
			tPS.setByte(2, mHostedObjectType.mCatalogTableRowValue);
			ResultSet tRS = tPS.executeQuery();
			if (tRS.next()) {
				// getLong reads SQL NULL as 0, so a missing minimum is skipped and the other
				// column's value is used alone.
				final long tMinSubscribeTime = tRS.getLong(1);
				final boolean tSubscribeTimeNull = tRS.wasNull();
				final long tMinUnsubscribeTime = tRS.getLong(2);
				final long tMinimumTime = tSubscribeTimeNull ? tMinUnsubscribeTime
						: (tRS.wasNull() ? tMinSubscribeTime : Math.min(tMinSubscribeTime, tMinUnsubscribeTime));
				if (tMinimumTime > 0) {
					//In combination with the subscriber table
					tLeftBorder = tLeftBorder < 0 ? tMinimumTime : Math.min(tLeftBorder, tMinimumTime);
				}//if
			}//if
		}//try-with-resources

		if (tLeftBorder < 0) {
			throw new NoDataAvailableForAutomaticReportPeriodException();
		}//if

		// Truncated to midnight in the given zone, so the result is a day rather than a moment.
		return ZonedDateTime.ofInstant(Instant.ofEpochMilli(tLeftBorder), pTimeZone.toZoneId()).truncatedTo(ChronoUnit.DAYS);
	}//getEarliestSubscribeOrUnsubscribeDay()

	/**
	 * Gets the left border of the report period.
	 * 
	 * @return the left border of the report period
	 */
	@Override
	public synchronized ZonedDateTime getPeriodFrom() {
		// Returns the left border of the first filled interval in the user's zone, which can be
		// later than the period start when leading intervals stayed null. Falls back to the period
		// start before getFromDB has run or when every interval is null.
		if (mResults != null) {
			for (final IntervalResultDetails tIntervalResult : mResults) {
				if (tIntervalResult != null) {
					return CalendarUtil.createZonedDateTime(tIntervalResult.getLeftBorder(), TimeZoneUtil.getTimeZone(mPreferencesUser));
				}//if
			}//for
		}//if

		return mResultPeriod.mZonedFrom;
	}//getPeriodFrom()

	/**
	 * Gets the right border of the report period.
	 * 
	 * @return the right border of the report period
	 */
	@Override
	public synchronized ZonedDateTime getPeriodTo() {
		return mResultPeriod.mZonedTo;
	}//getPeriodTo()

	/**
	 * Gets the interval borders for the given interval.
	 * 
	 * @param pIntervalIndex
	 *            an interval index, must be smaller than the interval count
	 * @return the left and right borders for the interval
	 * @see #mRightIntervalBorders
	 */
	public Pair<Long, Long> getIntervalBorders(final int pIntervalIndex) {
		// Same border rule as in getFromDB: interval 0 starts at the period start, every other
		// interval at the previous right border.
		if (pIntervalIndex == 0) {
			return new Pair<Long, Long>(mResultPeriod.mZonedFrom.toInstant().toEpochMilli(), Long.valueOf(mRightIntervalBorders.elementAt(0)));
		}//if
		return new Pair<Long, Long>(Long.valueOf(mRightIntervalBorders.elementAt(pIntervalIndex - 1)), Long.valueOf(mRightIntervalBorders.elementAt(pIntervalIndex)));
	}//getIntervalBorders()

	/**
	 * Gets the lower interval index of the subscribe statistics diagram period.
	 * 
	 * @return the lower interval index of the subscribe statistics diagram,
	 *         which includes {@link #getVisibleIntervalCount()} intervals
	 * @see #getResults()
	 */
	public int getFromIndex() {
		return mSubscribeUnsubscribeDiagramFromIndex;
	}//getFromIndex()

	/**
	 * Gets the visible interval count.
	 * 
	 * @return the number of intervals that are displayed; these start at {@link #getFromIndex()}
	 */
	public int getVisibleIntervalCount() {
		return mSubscribeUnsubscribeDiagramIntervalCount;
	}//getVisibleIntervalCount()

	/**
	 * Sets the lower interval index of the subscribe statistics diagram period.
	 * 
	 * @param pIntervalIndex
	 *            the lower interval index of the subscribe statistics diagram,
	 *            which includes {@link #getVisibleIntervalCount()} intervals
	 * @see #getResults()
	 */
	public void setFromIndex(final int pIntervalIndex) {
		mSubscribeUnsubscribeDiagramFromIndex = pIntervalIndex;
	}//setFromIndex()

	/**
	 * Gets the bundle key prefix.
	 * 
	 * @return the bundle key prefix.
	 */
	public String getBundleKeyPrefix() {
		return mBundleKeyPrefix;
	}//getBundleKeyPrefix()

	/**
	 * Gets a report result from the session, creating a new one if no or no
	 * corresponding report result exists in the session.
	 * 
	 * @param pSession
	 *            the calling user's HTTP session
	 * @param pRefresh
	 *            <code>true</code> to fully refresh the report result from the
	 *            database if such a result already exists in the session
	 *            if necessary; <code>false</code> to re-use the existing
	 *            report result without any database operations if such a
	 *            result already exists in the session
	 * @return the report result object
	 * @throws InternalServerException
	 *             if any kind of error occurs during database access
	 * @throws InvalidUsageException
	 *             if currently, no single list is selected
	 */
	public static SubscriberStatisticsReportResult getFromSession(final HttpSession pSession, final boolean pRefresh) throws InternalServerException, InvalidUsageException {
		//In single list mode, the list comes from the list container,
		//otherwise it is the list selected in the session.
		final ListContainer tListContainer = (ListContainer) pSession.getAttribute(ListContainer.SESSION_KEY);
		HostedListBase tList;
		try {
			// In SINGLE membership area mode the list comes from the container, otherwise from the
			// session; a missing single-mode list is passed on as null.
			tList = tListContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE
					? tListContainer.getListForSingleListMode()
					: (HostedListBase) pSession.getAttribute(HostedListBase.SESSION_KEY);
		} catch (final ListContainer.RequiredListForSingleListModeNotFoundException ex) {
			tList = null;
		}//try/catch
		// Both read locks are held for the cache lookup and released in reverse order when the
		// block ends.
		try (final Lock tListContainerReadLock = Sync.getReadLock(tListContainer);
				final Lock tListReadLock = Sync.getReadLock(tList)) {
			return SubscriberStatisticsReportResultsSessionCache.get(pSession).getReportResult(pSession, tListContainer, tList, pRefresh);
		}//try
	}//getFromSession()

	/**
	 * Compiles a label for filtering according to an admin or user account
	 * scope.
	 * 
	 * @param pBundle
	 *            the resource bundle for display texts
	 * @param pFilterSettings
	 *            the specification of the scope filter
	 * @return a label for displaying which users the admin table entry is for
	 */
	public static String getAdminScopeFilterForDisplay(final ResourceBundle pBundle, final ZCacheScopeFilterSettings pFilterSettings) {
		switch (pFilterSettings.mFilterType) {
		case IGNORE_RIGHTS:
			//No filtering
			return pBundle.getString("reports/reportResult.msg.scopeFilterAnyOwner");

		case OWNER_UNKNOWN:
			return pBundle.getString("reports/reportResult.msg.scopeFilterNoOwner");

		case USER_IS_OWNER:
			final User tUser = LUIMain.getUserCache().getUser(pFilterSettings.mUserRef);
			if (tUser == null) {
				return pBundle.getString("reports/reportResult.msg.scopeFilterUserUnknown");
			}//if
			// Group users fill {0} with the group name and {1} with the user name; placeholders
			// are replaced ignoring case.
			if (tUser.isGroupScope()) {
				return Util
						.replaceStringIgnoreCase(
								Util.replaceStringIgnoreCase(pBundle
										.getString("reports/reportResult.msg.scopeFilterGroupUser"), "{0}", tUser
										.getmGroupName()), "{1}", tUser
										.getmName());
			} else {
				return Util.replaceStringIgnoreCase(pBundle.getString("reports/reportResult.msg.scopeFilterSingleUser"), "{0}", tUser.getmName());
			}//if

		case OWNER_IS_IN_SELECTED_GROUP:
			final String tGroupName = new CacheScope(pFilterSettings.mGroup).getGroupNameOfGroupScope();
			// An empty group name is shown with the unknown-user label.
			if (tGroupName.isEmpty()) {
				return pBundle.getString("reports/reportResult.msg.scopeFilterUserUnknown");
			}//if
			return Util.replaceStringIgnoreCase(pBundle.getString("reports/reportResult.msg.scopeFilterAnyInGroup"), "{0}", tGroupName);

		default:
			// Every filter type needs a case here; any other type ends in an Error.
			throw new Error("Should not happen");
		}//switch
	}//getAdminScopeFilterForDisplay()

	/**
	 * Gets the label for the data source at the given index of this report
	 * result.
	 * 
	 * @param pIndex
	 *            the data source index
	 * @param pLUIResourcesContainer
	 *            the language-specific resource container that allows looking
	 *            up the display text for the data source
	 * @return the label for the data source
	 */
	public String getDataSourceLabel(final int pIndex, final LUIResources pLUIResourcesContainer) {
		return pLUIResourcesContainer.getString(mDataSources.get(pIndex).mValueDescriptionResourceKey);
	}//getDataSourceLabel()

	/**
	 * This class contains information to display data from the subscribe
	 * statistics result for a segment.
	 */
	public static class ZResultDetailsForPeriod {

		/**
		 * The index of the data source represented by this data object
		 */
		public final int mDataSourceIndex;

		/**
		 * The label that describes this data
		 */
		public final String mDataSourceLabel;

		/**
		 * Additional information that describes this data
		 */
		public final String mDataSourceAdditionalInformation;

		/**
		 * The data value represented by this object
		 */
		public final double mValue;

		/**
		 * The fraction of this data object's value on the total list size in the
		 * report period
		 */
		public final double mFractionOfTotal;

		/**
		 * The color to use for all display items that belong to this data object
		 */
		public final Color mColor;

		/**
		 * <code>true</code> if this value shows how many bounces happened
		 */
		public final boolean mShowsBounces;

		/**
		 * <code>true</code> if high values of this data source describe an undesired
		 * part of the developmental history of the segment
		 */
		public final boolean mHighValuesAreBad;

		/**
		 * <code>true</code> if this data source should not be used to
		 * automatically determine the time interval with notable segment life
		 */
		public final boolean mIgnoredInCalculationOfBadValues;

		/**
		 * <code>true</code> to hide this data in the pie chart
		 */
		public final boolean mHiddenInPieChart;

		/**
		 * How exactly this piece of data wants its value in the legend to be
		 * displayed
		 */
		public final ReportLegendDisplayValueType mValueType;

		/**
		 * Creates a new {@link ZResultDetailsForPeriod} instance.
		 * 
		 * @param pDataSourceIndex
		 *            the index of the data source represented by this data object
		 * @param pDataSourceLabel
		 *            the label for the data
		 * @param pDataSourceAdditionalInformation
		 *            additional information on the data
		 * @param pValue
		 *            the data value represented by this object
		 * @param pFractionOfTotal
		 *            the fraction of this data object's value on the total list
		 *            size in the report period
		 * @param pColor
		 *            the color for all display items that belong to this data
		 *            object
		 * @param pShowsBounces
		 *            <code>true</code> if this value shows how many bounces
		 *            happened
		 * @param pValueType
		 *            how exactly this piece of data wants its value in the
		 *            legend to be displayed
		 * @param pHighValuesAreBad
		 *            described whether high values of this data source describe
		 *            an undesired part of the developmental history of the
		 *            segment
		 * @param pHiddenInPieChart
		 *            <code>true</code> to hide the data in the pie chart
		 * @param pIgnoredInCalculationOfBadValues
		 *            <code>true</code> if this data source should not be used to
		 *            automatically determine the time interval with notable
		 *            segment life
		 */
		public ZResultDetailsForPeriod(final int pDataSourceIndex, final String pDataSourceLabel, final String pDataSourceAdditionalInformation, final double pValue, final double pFractionOfTotal, final Color pColor, final boolean pShowsBounces, final ReportLegendDisplayValueType pValueType, final boolean pHighValuesAreBad, final boolean pHiddenInPieChart, final boolean pIgnoredInCalculationOfBadValues) {
			mDataSourceIndex = pDataSourceIndex;
			mDataSourceLabel = pDataSourceLabel;
			mDataSourceAdditionalInformation = pDataSourceAdditionalInformation;
			mValue = pValue;
			mFractionOfTotal = pFractionOfTotal;
			mColor = pColor;
			mShowsBounces = pShowsBounces;
			mHighValuesAreBad = pHighValuesAreBad;
			mValueType = pValueType;
			mHiddenInPieChart = pHiddenInPieChart;
			mIgnoredInCalculationOfBadValues = pIgnoredInCalculationOfBadValues;
		}//constructor

	}//class ZResultDetailsForPeriod

}//class SubscriberStatisticsReportResult
