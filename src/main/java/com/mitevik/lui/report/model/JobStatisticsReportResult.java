package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.SVGReportResultPeriod;
import com.mitevik.lib.gui.SVGReportResultPeriod.AxisIntervalUnit;
import com.mitevik.lib.io.LinebreakFilterOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.FilteredIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.tables.JobRightsTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.hosted.model.SubscriberStatisticsReportResult;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.JobIteratorBase;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.SpreadsheetDocumentWriter;
import com.mitevik.lui.model.SpreadsheetDocumentWriter.CellIndexOutOfBoundsException;
import com.mitevik.lui.model.SpreadsheetExportableReportResult;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.JobFilterType;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.it019.ZJobFolderFilterSettings;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.preferences.PreferencesScope;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.JobStatisticsReportResultSettings.ReportColumn;
import com.mitevik.lui.report.model.it012.ReportPeriodType;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.report.model.it012.ReportResultPeriod.AggregationType;
import com.mitevik.lui.report.model.it012.ReportResultPeriod.IntervalSize;
import com.mitevik.lui.report.model.it012.ReportResultPeriod.TooManyIntervalsException;
import com.mitevik.lui.report.model.it012.ReportResultPeriod.ZReportIntervalStructure;
import com.mitevik.lui.report.model.it012.SystemReportOrderByType;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.WeekFields;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public abstract class JobStatisticsReportResult extends SystemReportResult implements SpreadsheetExportableReportResult
{
	//
	// members
	//
	
	protected ZCacheScopeFilterSettings mScopeFilter;
	protected String mJobIdFilter;
	protected ZJobFolderFilterSettings mJobFolderFilter;
	protected ZWarehouseObjectFilter mWarehouseObjectFilter;
	protected User mCurrentUser;
	protected PreferencesScope mPreferencesScope;
	
	protected Vector<JobStatisticsReportDataSourceBase> mPlotYValueDataSources;
	protected Vector<JobStatisticsClickDetailsDataSource> mClickDetailsDataSources;

	protected Vector<ZStatisticsForJob> mDetailsForAllJobs;
	protected TreeMap<RowKeyBase, ReportRow> mReportRows;
	protected SystemReportOrderByType mOrderBy;
	protected boolean mOrderByAscending;
	protected TreeSet<Entry<RowKeyBase, ReportRow>> mSortedRows;
	private int mNextRowPositionToDeliver;
	/** Default number of rows returned by {@link #getSortedStatistics(boolean)}. */
	public static final int FETCH_WINDOW_SIZE = 200;

	/** <code>true</code>, if the total over all statistical values should be shown for each row, instead of the 
	 * average over all rows. */
	protected boolean mShowTotalValues;
	
	//
	// construction
	//
	
	/** Creates a new report result.
	 * 
	 * @param pCurrentUser is the selected user. It is passed on to the data sources.
	 * @param pScopeFilter defines any scope restrictions that apply.
	 * @param pJobIdFilter defines any job ID restrictions that apply. Can be <code>null</code>.
	 * @param pJobFolderFilter defines any job or container folder filters that should apply. Can be <code>null</code> to
	 * report on all jobs.
	 * @param pPreferencesUser must be the preferences of the current user (or of the group if none is logged in).
	 */
	@SuppressWarnings("boxing")
	protected JobStatisticsReportResult(
		User pCurrentUser,
		ZCacheScopeFilterSettings pScopeFilter,
		String pJobIdFilter,
		ZJobFolderFilterSettings pJobFolderFilter,
		JobStatisticsReportResultSettings pSettings,
		PreferencesUser pPreferencesUser,
		PreferencesScope pPreferencesScope,
		Locale pUserLocale
		)
		throws TooManyIntervalsException, InternalServerException
	{
		super(pPreferencesUser, pUserLocale);
		
		mCurrentUser = pCurrentUser;
		mPreferencesScope = pPreferencesScope;
		mJobIdFilter = pJobIdFilter;
		mScopeFilter = pScopeFilter;
		mJobFolderFilter = pJobFolderFilter;
		
		NumberFormat numberFormatter = LUIMain.getNumberFormatter(pPreferencesUser, pUserLocale);
		DecimalFormat percentFormatter = LUIMain.getPercentFormatter(pPreferencesUser, pUserLocale);
		// These abstract methods run while the superclass constructor is still executing. Subclass
		// field initializers have not run yet, so the implementations must rely only on their
		// arguments.
		mPlotYValueDataSources = createPlotYValueDataSources(numberFormatter, percentFormatter, mCurrentUser);
		mClickDetailsDataSources = createClickDetailsDataSources(numberFormatter, percentFormatter, mCurrentUser);

		mOrderBy = pSettings.getOrderBy();
		mOrderByAscending = pSettings.isOrderByAscending();
		
		// This replaces the scope and folder filters assigned above with those from pSettings.
		// Only mJobIdFilter keeps the value passed to the constructor.
		applyResultSettings(pSettings);
	}
	
	//
	// abstract methods
	//
	
	/** Creates the data sources from which the statistical values for the plot lines are taken. */
	protected abstract Vector<JobStatisticsReportDataSourceBase> createPlotYValueDataSources(
		NumberFormat pNumberFormatter, 
		NumberFormat pPercentFormatter, 
		User pCurrentUser
		);
	
	protected abstract Vector<JobStatisticsClickDetailsDataSource> createClickDetailsDataSources(
		NumberFormat pNumberFormatter, 
		NumberFormat pPercentFormatter, 
		User pCurrentUser
		);
	
	//
	// overriding of SystemReportResult methods
	//
	
	/** Returns the SVG version of this report result's period, for use as x axis in the graph. */
	public SVGReportResultPeriod getSVGReportResultPeriod(
		LUIResources pLocalized, 
		Locale pUserLocale, 
		PreferencesUser pPreferencesUser
		)
	{
		IntervalSize intervalSize = getIntervalSize();

		// determine aggregation type
		AggregationType aggregationType = getAggregationType();
		// Slot based aggregations use their own axis units and ignore the interval size.
		if (aggregationType == AggregationType.HOUR_OF_DAY)
		{
			return new SVGReportResultPeriod(
				AxisIntervalUnit.HOURS_OF_DAY,
				pLocalized,
				getPeriodFrom(),
				getPeriodTo(),
				pPreferencesUser, 
				pUserLocale
				);
			
		}
		else if (aggregationType == AggregationType.DAY_OF_WEEK)
		{
			return new SVGReportResultPeriod(
				AxisIntervalUnit.DAYS_OF_WEEK,
				pLocalized,
				getPeriodFrom(),
				getPeriodTo(),
				pPreferencesUser, 
				pUserLocale
				);
			
		}
		else if (aggregationType == AggregationType.HOUR_OF_WEEK)
		{
			return new SVGReportResultPeriod(
				AxisIntervalUnit.HOURS_OF_WEEK,
				pLocalized,
				getPeriodFrom(),
				getPeriodTo(),
				pPreferencesUser, 
				pUserLocale
				);
		}
		else if (aggregationType == AggregationType.JOB_DETAILS)
		{
			// the report's own interval size is used
		}
		else if (aggregationType.mIntervalSize != null)
		{
			intervalSize = aggregationType.mIntervalSize;
		}
		else
		{
			throw new IllegalArgumentException("Unsupported aggregation type");
		}

		// normal case
		return new SVGReportResultPeriod(
			intervalSize, 
			pLocalized,
			getPeriodFrom(), 
			getPeriodTo(), 
			pUserLocale, 
			pPreferencesUser
			);
	}
	
	/** Applies the given report result settings to this report.  Collect values must be called after these settings 
	 * have been applied.
	 */
	@Override
	public void applyResultSettings(SystemReportResultSettings pSettings)
		throws InternalServerException
	{
		super.applyResultSettings(pSettings);
		
		JobStatisticsReportResultSettings settings = (JobStatisticsReportResultSettings)pSettings;
		mScopeFilter = settings.getScopeFilter();
		mWarehouseObjectFilter = settings.getWarehouseObjectFilter();
		// No folder or a recursive selection of the jobs root covers every job, so no folder
		// condition is needed at all.
		if (settings.getFolderSeqNo() == null || (settings.isJobsRootFolderSelected() && settings.isJobFolderSelectionRecursive()))
		{
			mJobFolderFilter = null;
		}
		else
		{
			mJobFolderFilter = new ZJobFolderFilterSettings(
				settings.getFolderSeqNo(),
				settings.isJobsRootFolderSelected(),
				settings.isJobFolderSelectionRecursive()
				);
		}
		mShowTotalValues = settings.isUseTotalsToOrderMetrics();

		// The aggregation type is applied last, after all filters are taken from the settings.
		applyAggregationType(pSettings.getAggregationType());
	}
	
	//
	// custom methods
	//
	
	/** Returns the number of jobs in this result. */
	public int getJobCount()
	{
		// Zero until the job details have been loaded.
		return mDetailsForAllJobs == null ? 0 : mDetailsForAllJobs.size();
	}
	
	/** Returns the details for all jobs.  The result is not sorted. */
	public Iterator<ZStatisticsForJob> getDetailsForAllJobs()
	{
		// mDetailsForAllJobs must have been set before this is called.
		return mDetailsForAllJobs.iterator();
	}
	
	/** Aggregates the statistical values of all jobs into the report rows and sorts the rows afterwards. */
	@SuppressWarnings("boxing")
	public void collectValues(boolean pFilter) throws InternalServerException
	{
		// reset previous results
		mRightIntervalBorders = null;
		mReportRows = new TreeMap<RowKeyBase, ReportRow>();
		
		// add the values of each job to the row it belongs to
		for (ZStatisticsForJob job : mDetailsForAllJobs)
		{
			// The row is created lazily. A job for which no shown data source has a value gets no
			// row, is not registered, and is left out of getTotalJobsCount.
			ReportRow row = null;
			for (JobStatisticsReportDataSourceBase d : mClickDetailsDataSources)
			{
				if (!d.isShownInReportDetails())
				{
					continue;
				}
				
				if (d.hasValue(job))
				{
					if (row == null)
					{
						row = getReportRow(getValueKey(job));
					}
					// Rate and raw value are stored under the same report column.
					// getRawPercentageValue and getRawValue must not return null for a job whose
					// hasValue is true.
					Number rawPercentageValue = d.getRawPercentageValue(job);
					row.addRate(d.getReportColumn(), rawPercentageValue.doubleValue(), d.getSubscribersListMetricType(job));
					Number rawValue = d.getRawValue(job);
					row.addRawValue(d.getReportColumn(), rawValue.doubleValue());
				}
			}
			
			if (row != null)
			{
				row.registerJob(job);
			}
		}
		
		// pFilter is passed on as the start-over flag of the comparators. sort also resets the row
		// delivery cursor, so paging restarts after every collection.
		sort(pFilter);
	}

	/** Returns the row for the given key, or creates and registers a new row if none exists. */
	private ReportRow getReportRow(RowKeyBase pKey)
	{
		ReportRow row = mReportRows.get(pKey);
		if (row == null)
		{
			row = new ReportRow();
			mReportRows.put(pKey, row);
		}
		
		return row;
	}
	
	/** Determines the row key for the given job according to the aggregation type.  For time period based 
	 * aggregation, the first interval whose right border lies after the send time of the job is used.
	 */
	@SuppressWarnings("boxing")
	private RowKeyBase getValueKey(ZStatisticsForJob pJob) throws InternalServerException
	{
		AggregationType aggregationType = getAggregationType();
		
		try
		{
			// The borders are computed once per collectValues call and reused for all jobs.
			// JOB_DETAILS uses the report's interval size; the other period aggregations use their
			// own fixed size. Slot and grouping aggregations do not need them.
			if ((aggregationType == AggregationType.JOB_DETAILS || aggregationType.mIntervalSize != null) && mRightIntervalBorders == null)
			{
				mRightIntervalBorders = mResultPeriod.calculateRightIntervalBorders(
					mPreferencesUser, 
					mUserLocale,
					aggregationType == AggregationType.JOB_DETAILS ? mIntervalSize : aggregationType.mIntervalSize, 
					1096
					);
			}
		}
		catch (TooManyIntervalsException e)
		{
			throw new Error("not supposed to happen", e);
		}

		// determine aggregation key
		if (aggregationType == AggregationType.JOB_DETAILS)
		{
			// The owner can be missing from the user cache; the key then gets a null scope.
			// Group-scope owners are keyed by their group, all others by their own reference.
			User owner = LUIMain.getUserCache().getUser(pJob.getOwnerRef());
			return pJob.createJobDetailRowKey(owner == null ? null : owner.isGroupScope() ? new CacheScope(owner.getmGroup()) : new CacheScope(owner.getmRef()));
		}
		else if (aggregationType == AggregationType.JOB_FOLDER)
		{
			User owner = LUIMain.getUserCache().getUser(pJob.getOwnerRef());
			return pJob.createJobFolderRowKey(
				owner == null ? null : owner.isGroupScope() ? new CacheScope(owner.getmGroup()) : new CacheScope(owner.getmRef()), 
				LUIMain.getBundle(mUserLocale)
				);
		}
		else if (aggregationType == AggregationType.LIST)
		{
			User owner = LUIMain.getUserCache().getUser(pJob.getOwnerRef());
			return pJob.createHostedObjectRowKey(owner == null ? null : owner.isGroupScope() ? new CacheScope(owner.getmGroup()) : new CacheScope(owner.getmRef()));
		}
		else if (aggregationType == AggregationType.OWNER_SCOPE)
		{
			User owner = LUIMain.getUserCache().getUser(pJob.getOwnerRef());
			return pJob.createOwnerScopeRowKey(owner == null ? null : owner.isGroupScope() ? new CacheScope(owner.getmGroup()) : new CacheScope(owner.getmRef()));
		}
		
		// Hour and day slots are computed in the zone of the period start, not in the server's
		// default zone.
		TimeZone tz = TimeZone.getTimeZone(mResultPeriod.mZonedFrom.getZone());
		if (aggregationType == AggregationType.HOUR_OF_DAY)
		{
			return pJob.createHourOfDayRowKey(tz);
		}
		else if (aggregationType == AggregationType.DAY_OF_WEEK)
		{
			// Whether Sunday starts the week shifts the day index of every job, so it comes from
			// the user's preferences and locale.
			boolean sundayFirstDayOfWeek = TimeZoneUtil.isSundayFirstDayOfWeek(mPreferencesUser, mUserLocale);
			return pJob.createDayOfWeekRowKey(sundayFirstDayOfWeek, tz);
		}
		else if (aggregationType == AggregationType.HOUR_OF_WEEK)
		{
			boolean sundayFirstDayOfWeek = TimeZoneUtil.isSundayFirstDayOfWeek(mPreferencesUser, mUserLocale);
			return pJob.createHourOfWeekRowKey(sundayFirstDayOfWeek, tz);
		}
		else
		{
			assert aggregationType.mIntervalSize != null;
			
			//
			// time period based aggregation
			//
			
			long intervalFromInCurrentPreferencesZone = mResultPeriod.mZonedFrom.toInstant().toEpochMilli();
			// Example with borders [b0, b1, b2] and b0 <= send time < b1: index 1, interval from
			// b0 to b1. Send time < b0: index 0, interval from the period start to b0. Send time
			// >= b2: no border matches, so the defaults stay (index 0, period start, last border).
			int intervalIndex = 0;
			// lastElement throws NoSuchElementException on an empty vector, so the borders must
			// hold at least one entry for time period aggregations.
			long rightInterval = mRightIntervalBorders.lastElement();
			for (int i = 0; i < mRightIntervalBorders.size(); i++)
			{
				Long interval = mRightIntervalBorders.elementAt(i);
				if (pJob.mSendTime >= interval)
				{
					continue;
				}
				
				// this is the position of the desired interval
				intervalIndex = i;
				if (i > 0)
				{
					intervalFromInCurrentPreferencesZone = mRightIntervalBorders.elementAt(i - 1);
				}
				rightInterval = interval;
				break;
			}
			
			return pJob.createPeriodRowKey(intervalFromInCurrentPreferencesZone, rightInterval, intervalIndex, tz, aggregationType);
		}
	}

	/**
	 * Dropping the rows makes isDataAvailable false until collectValues runs again. mSortedRows is
	 * left as it was.
	 */
	public void resetAggregationSize()
	{
		super.resetAggregationSize();
		
		mReportRows = null;
	}
	
	/** Returns the current statistics for this result grouped by the aggregation type.  <code>null</code> if the 
	 * values have not been collected.
	 */
	public TreeMap<RowKeyBase, ReportRow> getReportRows()
	{
		return mReportRows;
	}
	
	/** Returns the owner scope filter. */
	public ZCacheScopeFilterSettings getScopeFilter()
	{
		return mScopeFilter;
	}
	
	/** Sets the owner scope filter. */
	public void setScopeFilter(ZCacheScopeFilterSettings pFilter)
	{
		mScopeFilter = pFilter;
	}
	
	public JSONObject toJSON(HttpSession pSession) throws InternalServerException
	{
		JSONObject result = new JSONObject();
		addToJSONObject(pSession, result);
		return result;
	}
	
	/** Returns an iterator for the data sources of the plot lines. */
	public Iterator<JobStatisticsReportDataSourceBase> getPlotYValueDataSources()
	{
		return mPlotYValueDataSources.iterator();
	}
	
	/** Returns an iterator for the list details data sources.  These data sources correspond to the metrics that need
	 * to be shown for each row in the list details. 
	 */
	public Iterator<JobStatisticsClickDetailsDataSource> getListDetailsDataSources()
	{
		// hide the columns that carry no meaningful information in the current view
		if (!isShowTotalValues())
		{
			// averages are shown
			return new FilteredIterator<>(mClickDetailsDataSources.iterator(), pDataSource ->
			{
				JobStatisticsClickDetailsDataSource d = pDataSource;
				if (mAggregationType == AggregationType.JOB_DETAILS && d instanceof JobCountClickDetailsDataSource)
				{
					// each row covers exactly one job
					return false;
				}
				else if (d instanceof TotalRecipientsCountClickDetailsDataSource)
				{
					// the total recipients are only meaningful as totals, not for average
					return false;
				}
				return true;
			});
		}
		else if (mAggregationType == AggregationType.JOB_DETAILS)
		{
			// each row covers exactly one job: simply do not show the job count
			return new FilteredIterator<>(
				mClickDetailsDataSources.iterator(), 
				pDataSource -> !(pDataSource instanceof JobCountClickDetailsDataSource)
				);
		}
		else
		{
			return mClickDetailsDataSources.iterator();
		}
	}
	
	protected void addToJSONObject(HttpSession pSession, JSONObject pResult) throws InternalServerException
	{
		try
		{
			LUIResources rb = LUIMain.getBundle(pSession);
			Iterator<JobStatisticsReportDataSourceBase> it = getPlotYValueDataSources();
			
			//
			// plot line settings and values
			//
			
			JSONArray plotLines = new JSONArray();
			while (it.hasNext())
			{
				// plotLines, plotLineResultValues and hoverDetails are filled in the same data
				// source order, so index i refers to the same plot line in all three arrays.
				plotLines.put(dataSourceToJSON(it.next()));
			}
			pResult.put("plotLines", plotLines);

			JSONArray plotLineResultValues = new JSONArray();
			it = getPlotYValueDataSources();
			while (it.hasNext())
			{
				plotLineResultValues.put(dataSourcesValuesToJSON(it.next()));
			}
			pResult.put("plotLineResultValues", plotLineResultValues);
			
			//
			// other miscellaneous settings
			//
			pResult.put("unit", this instanceof TrackingStatisticsReportResult ? '%' : "");
			pResult.put("isPercentage", this instanceof TrackingStatisticsReportResult);
			pResult.put("isDeliveredRecipientsReport", this instanceof DeliveredRecipientsReportResult);
			
			//
			// hover details
			//
			JSONArray plotLinesHoverDetails = new JSONArray();
			
			// find earliest and latest send time for alignment of hovers.  Jobs before the middle are left aligned.
			long earliestSendTime = Long.MAX_VALUE;
			long latestSendTime = 0;
			if (mDetailsForAllJobs != null)
			{
				for (ZStatisticsForJob j : mDetailsForAllJobs)
				{
					latestSendTime = Math.max(j.mSendTime, latestSendTime);
				}
				for (ZStatisticsForJob j : mDetailsForAllJobs)
				{
					earliestSendTime = Math.min(j.mSendTime, earliestSendTime);
				}
				
			}
			// Example: send times 1000 and 3000 give a middle of 2000. A job at 1999 is aligned
			// left, one at 2000 is not. With no jobs the borders keep their start values, but the
			// loop below then writes nothing.
			double middleSendTime = earliestSendTime + (latestSendTime - earliestSendTime) / 2.0;

			
			if (mDetailsForAllJobs != null)
			{
				it = getPlotYValueDataSources();
				while (it.hasNext())
				{
					JobStatisticsReportDataSourceBase ds = it.next();
					
					JSONArray plotLineDetails = new JSONArray();
					for (int i = 0; i < mDetailsForAllJobs.size(); i++)
					{
						ZStatisticsForJob job = mDetailsForAllJobs.get(i);
						
						if (!ds.hasValue(job))
						{
							continue;
						}
						
						JSONObject jobDetail = new JSONObject();
						jobDetail.put("jobID", job.mFullJobID);
						jobDetail.put("jobTitle", job.mJobTitle);
						jobDetail.put("sendTime", DateUtil.getDateTimeString(job.mSendTime, pSession));
						// i is the position in mDetailsForAllJobs and counts jobs skipped for this
						// data source. It is therefore not the position within plotLineDetails.
						jobDetail.put("indexInClickDetails", i);
						jobDetail.put("failed", false);
						jobDetail.put("alignLeft", job.mSendTime < middleSendTime);
						jobDetail.put("name", rb.getString(ds.getValueDescriptionKey()));
						jobDetail.put("backgroundColor", ds.getHTMLColor());
						jobDetail.put("value", ds.getFormattedRawValue(job));
						String percentage = ds.getFormattedPercentageValue(job);
						// "NaN" is shown as 0. quote escapes the text and adds surrounding quotes,
						// which the substring strips again. Example: "0" from NaN becomes 0 and
						// "12.5" stays 12.5.
						String quotedPercentage = "NaN".equals(percentage) ? "\"0\"" : JSONObject.quote(percentage);
						quotedPercentage = quotedPercentage.substring(1, quotedPercentage.length()  - 1);
						jobDetail.put("percentageValue", quotedPercentage);

						plotLineDetails.put(jobDetail);
					}
					plotLinesHoverDetails.put(plotLineDetails);
				}
			}
			pResult.put("hoverDetails", plotLinesHoverDetails);
		}
		catch (JSONException e)
		{
			throw new InternalServerException("Unable to prepare report result", e);
		}
	}
	
	public int getDetailsListDataSourcesCount()
	{
		return mClickDetailsDataSources.size();
	}
	
	private JSONObject dataSourceToJSON(JobStatisticsReportDataSourceBase pDataSource) throws JSONException
	{
		JSONObject result = new JSONObject();
		result.put("color", pDataSource.getHTMLColor());
		result.put("showLines", pDataSource.areDotsInPlotLineConnected());
		result.put("pointsSymbol", pDataSource.getPlotLineDotSymbol());
		return result;
	}
	
	private JSONArray dataSourcesValuesToJSON(JobStatisticsReportDataSourceBase pDataSource) throws JSONException
	{
		JSONArray result = new JSONArray();
		if (mDetailsForAllJobs != null)
		{
			for (ZStatisticsForJob j : mDetailsForAllJobs)
			{
				if (!pDataSource.hasValue(j))
				{
					continue;
				}
				
				JSONObject obj = new JSONObject();
				// Only jobs with a value get a point. The y value is the raw value, not the
				// percentage.
				obj.put("xAxisValue", j.mSendTimeAsFractionOfInterval);
				Number rawValue = pDataSource.getRawValue(j);
				obj.put("yAxisValue", rawValue);
				result.put(obj);
			}
		}
		return result;
	}
	
	/** Initializes the execution time stamp and computes the right borders of the report intervals. */
	public void getFromDB() throws InternalServerException
	{
		// initialize report time stamp
		mExecuteTimestamp = System.currentTimeMillis();

		// compute right borders of intervals
		try
		{
			mRightIntervalBorders = mResultPeriod.calculateRightIntervalBorders(mPreferencesUser, mUserLocale, mIntervalSize, 1096);
		}
		catch (TooManyIntervalsException e)
		{
			throw new Error("not supposed to happen", e);
		}
	}
	
	/** Returns the time at which this report was last executed.  The time is in the given time zone. */
	public ZonedDateTime getExecutedAt(TimeZone pTimeZone)
	{
		return CalendarUtil.createZonedDateTime(mExecuteTimestamp, pTimeZone);
	}
	
	public long getExecuteTimestamp()
	{
		return mExecuteTimestamp;
	}

	/** Refreshes the period that this report result covers. */
	public void refreshPeriod(
		Connection pConnection,
		IntervalSize pPreviousIntervalsSize,
		int pPreviousIntervalsSelection,
		ReportPeriodType pPreviousSelectionType
		) 
		throws SQLException, InternalServerException, TooManyIntervalsException
	{
		// The aggregation's interval size is the smallest size allowed for the period. Example:
		// WEEK aggregation allows WEEK, MONTH and YEAR, so intervals are never finer than the
		// rows. Aggregations without a size allow every size from HOUR to YEAR.
		EnumSet<IntervalSize> maximumIntervalSize;
		AggregationType aggregationType = getAggregationType();
		if (aggregationType.mIntervalSize == null)
		{
			// non-time-based aggregation: any interval size can be used
			maximumIntervalSize = EnumSet.of(
				IntervalSize.HOUR,
				IntervalSize.DAY,
				IntervalSize.WEEK,
				IntervalSize.MONTH,
				IntervalSize.YEAR
				);
		}
		else
		{
			if (aggregationType.mIntervalSize == IntervalSize.DAY)
			{
				maximumIntervalSize = EnumSet.of(
					IntervalSize.DAY,
					IntervalSize.WEEK,
					IntervalSize.MONTH,
					IntervalSize.YEAR
					);
			}
			else if (aggregationType.mIntervalSize == IntervalSize.WEEK)
			{
				maximumIntervalSize = EnumSet.of(
					IntervalSize.WEEK,
					IntervalSize.MONTH,
					IntervalSize.YEAR
					);
			}
			else if (aggregationType.mIntervalSize == IntervalSize.MONTH)
			{
				maximumIntervalSize = EnumSet.of(
					IntervalSize.MONTH,
					IntervalSize.YEAR
					);
			}
			else
			{
				maximumIntervalSize = EnumSet.of(aggregationType.mIntervalSize);
			}
		}
		
		if (pPreviousSelectionType == ReportPeriodType.IMMEDIATE_PAST || pPreviousSelectionType == ReportPeriodType.PAST_PERIOD)
		{
			// custom selection was saved
			mResultPeriod = new ReportResultPeriod(
				pPreviousIntervalsSize, 
				pPreviousIntervalsSelection, 
				mPreferencesUser, 
				mUserLocale, 
				pPreviousSelectionType == ReportPeriodType.IMMEDIATE_PAST
				);
			mIntervalSize = mResultPeriod.calculateSmallestPossibleIntervalSize(
				mPreferencesUser, 
				mUserLocale, 
				maximumIntervalSize::contains, 
				1096
				);
		}
		else if (pPreviousSelectionType == ReportPeriodType.AUTOMATIC)
		{
			ZReportIntervalStructure intervalStructure = mResultPeriod.prepareAutomaticReportResultPeriod(
				this, 
				pConnection, 
				null, 
				mPreferencesUser, 
				mUserLocale, 
				maximumIntervalSize::contains, 
				1096
				);
			// The automatic structure can switch the period type. The past interval fields are
			// only updated for the two past types.
			mReportPeriodType = intervalStructure.mPeriodType;
			mIntervalSize = intervalStructure.mIntervalSize;
			if (intervalStructure.mPeriodType == ReportPeriodType.IMMEDIATE_PAST || intervalStructure.mPeriodType == ReportPeriodType.PAST_PERIOD)
			{
				mPastIntervals = intervalStructure.mIntervalCount;
				mPastIntervalsSize = intervalStructure.mIntervalSize;
			}
		}
		else
		{
			// Other period types keep the current period and only recompute the interval size.
			mIntervalSize = mResultPeriod.calculateSmallestPossibleIntervalSize(
				mPreferencesUser, 
				mUserLocale, 
				maximumIntervalSize::contains, 
				1096
				);
		}
	}
	
	/** Returns the minimum and maximum send time (UTC) of all jobs that this report result would
	 * include.  If no such job exists, a {@link NoDataAvailableForAutomaticReportPeriodException} is thrown. */
	public Pair<Instant, Instant> getReportResultPeriodBorders(Connection pConnection, TimeZone pPreferencesTimeZone) 
		throws SQLException, NoDataAvailableForAutomaticReportPeriodException, InternalServerException
	{
		Vector<Object> parameters = new Vector<Object>();
		// The state condition gives prepareWhereClause a leading condition for its " and "
		// clauses. Only jobs in HANDLED_OK state count towards the borders.
		StringBuilder whereClause = new StringBuilder("summaries.state = ?");
		parameters.add(StateType.HANDLED_OK.toString());

		// prepare where clause
		prepareWhereClause(parameters, whereClause, mJobIdFilter, mWarehouseObjectFilter, mJobFolderFilter, mScopeFilter);
		
		String selectString = "min(summaries.send_date), max(summaries.send_date)";
		String sql;
		// mScopeFilter must be non-null here. The filter type decides whether the rights table is
		// joined in or owner_ref is tested directly.
		if (mScopeFilter.mFilterType == JobFilterType.USER_HAS_ANY_RIGHT || mScopeFilter.mFilterType == JobFilterType.OWNER_IS_IN_SELECTED_GROUP)
		{
			TableJoinTree tree = new TableJoinTree(
				JobSummariesTable.name() + " summaries", 
				JobRightsTable.name() + " rights", 
				"summaries.job_id", 
				"rights.job_id", 
				true
				);

			if (mScopeFilter.mFilterType == JobFilterType.USER_HAS_ANY_RIGHT)
			{
				whereClause.append(" and rights.user_ref = ?");
				parameters.add(mScopeFilter.mUserRef);
			}
			else
			{
				JobIteratorBase.applyOwnerIsInSelectedGroupFilter(parameters, whereClause, mScopeFilter);
			}
			
			sql = LUIMain.getMainDBPlugin().getJoin(selectString, tree, whereClause.toString());
		}
		else if (mScopeFilter.mFilterType == JobFilterType.USER_IS_OWNER)
		{
			whereClause.append(" and summaries.owner_ref = ?");
			parameters.add(mScopeFilter.mUserRef);

			sql = "select " + selectString + " from " + JobSummariesTable.name() + " summaries where " + whereClause;
		}
		else if (mScopeFilter.mFilterType == JobFilterType.OWNER_UNKNOWN)
		{
			whereClause.append(" and summaries.owner_ref is null");

			sql = "select " + selectString + " from " + JobSummariesTable.name() + " summaries where " + whereClause;
		}
		else
		{
			sql = "select " + selectString + " from " + JobSummariesTable.name() + " summaries where " + whereClause;
		}

		// execute query now
		try (PreparedStatement statement = DBUtil.createPreparedStatement(sql, parameters, pConnection))
		{
			ResultSet resultSet = statement.executeQuery();
			
			if (resultSet.next())
			{
				long earliestSendDate = resultSet.getLong(1);
				long latestSendDate = resultSet.getLong(2);
				// min and max over no matching rows still return one row, holding nulls. getLong
				// then yields 0 and wasNull reports the null of the last read column, so an empty
				// result falls through to the exception below.
				if (!resultSet.wasNull())
				{
					return new Pair<>(Instant.ofEpochMilli(earliestSendDate), Instant.ofEpochMilli(latestSendDate));
				}
			}
		}
		
		throw new NoDataAvailableForAutomaticReportPeriodException();
	}
	
	//
	//
	// pagination methods
	//
	//
	
	public Entry<RowKeyBase, ReportRow> getEntry(int index)
	{
		// Walks mReportRows in key order, not in the sorted order. An index outside the range,
		// including a negative one, yields null.
		int counter = 0;
		for (Entry<RowKeyBase, ReportRow> e : mReportRows.entrySet())
		{
			if (counter == index)
			{
				return e;
			}
			counter++;
		}
		return null;
	}
	
	public Entry<RowKeyBase, ReportRow> getEntry(String pFullJobID)
	{
		for (Entry<RowKeyBase, ReportRow> e : mReportRows.entrySet())
		{
			// The cast assumes JOB_DETAILS aggregation. Any other row key type throws
			// ClassCastException.
			RowKeyJobDetail jobDetailRowKey = (RowKeyJobDetail)e.getKey();
			if (jobDetailRowKey.mJobDetails.mJobID.equals(pFullJobID))
			{
				return e;
			}
		}
		return null;
	}
	
	/** Returns the average of the average rates over all rows of the given column. 
	 * Throws {@link NoValueFoundException} if no rate values are found. */
	@SuppressWarnings("boxing")
	public double getTotalRateAverage(JobStatisticsReportResultSettings.ReportColumn pColumn) throws NoValueFoundException
	{
		// This is an unweighted average of the row averages. Example: row A at 10% from 9 values
		// and row B at 40% from 1 value give 25%, not 13%.
		double totalAverage = 0;
		
		int countRowsWithValues = 0;
		int valuesCount = 0;
		if (mReportRows != null)
		{
			for (ReportRow row : mReportRows.values())
			{
				Double averageRate = row.getColumnAverageRate(pColumn);
				if (averageRate != null)
				{
					totalAverage += averageRate;
					valuesCount += row.getColumnRateValuesCount(pColumn);
					countRowsWithValues++;
				}
			}
		}
		
		// throw exception if there were no rows with a valid value
		if (valuesCount == 0)
		{
			throw new NoValueFoundException();
		}
		
		// return the average of the averages.
		return totalAverage / countRowsWithValues;
	}
	
	/** Returns the total number of values that were averaged for the rate values. */
	public int getTotalRateValuesCount(JobStatisticsReportResultSettings.ReportColumn pColumn)
	{
		int valuesCount = 0;
		if (mReportRows != null)
		{
			for (ReportRow row : mReportRows.values())
			{
				Integer rateValuesCount = row.getColumnRateValuesCount(pColumn);
				if (rateValuesCount != null)
				{
					valuesCount += rateValuesCount;
				}
			}
		}
		return valuesCount;
	}
	
	/** Returns the total number of values that contributed to the total raw value. */
	public int getTotalRawValuesCount(JobStatisticsReportResultSettings.ReportColumn pColumn) throws NoValueFoundException
	{
		int valuesCount = 0;
		if (mReportRows != null)
		{
			for (ReportRow row : mReportRows.values())
			{
				Integer rawValuesCount = row.getColumnRawValuesCount(pColumn);
				if (rawValuesCount != null)
				{
					valuesCount += rawValuesCount;
				}
			}
		}
		
		return valuesCount;
	}
	
	/** Returns the average of the row totals of the given column. */
	@SuppressWarnings("boxing")
	public double getTotalRawValueAverage(JobStatisticsReportResultSettings.ReportColumn pColumn) throws NoValueFoundException
	{
		// Example: row totals 100 and 300 give 200, regardless of how many values each row holds.
		double totalAverage = 0;
		
		int countRowsWithValues = 0;
		int valuesCount = 0;
		if (mReportRows != null)
		{
			for (ReportRow row : mReportRows.values())
			{
				Double totalRawValue = row.getColumnTotalRawValue(pColumn);
				if (totalRawValue != null)
				{
					totalAverage += totalRawValue;
					valuesCount += row.getColumnRawValuesCount(pColumn);
					countRowsWithValues++;
				}
			}
		}
		
		// throw exception if there were no rows with a valid value
		if (valuesCount == 0)
		{
			throw new NoValueFoundException();
		}
		
		// return the average of the row totals.
		return totalAverage / countRowsWithValues;
	}
	
	/** Returns the sum of the totals over all rows of the given column. */
	@SuppressWarnings("boxing")
	public double getTotalRawValueSum(JobStatisticsReportResultSettings.ReportColumn pColumn) throws NoValueFoundException
	{
		double sum = 0;
		
		int valuesCount = 0;
		if (mReportRows != null)
		{
			for (ReportRow row : mReportRows.values())
			{
				Double totalRawValue = row.getColumnTotalRawValue(pColumn);
				if (totalRawValue != null)
				{
					sum += totalRawValue;
					valuesCount += row.getColumnRawValuesCount(pColumn);
				}
			}
		}
		
		// throw exception if there were no values
		if (valuesCount == 0)
		{
			throw new NoValueFoundException();
		}
		
		return sum;
	}

	/** Returns whether the statistics have been collected. */
	public boolean isDataAvailable()
	{
		// data is available, if the statistics have been loaded
		return mReportRows != null;
	}
	
	/** Returns the maximum average rate value over any row for the given column. */
	public double getTotalMaxAverage(JobStatisticsReportResultSettings.ReportColumn pColumn)
	{
		// Starts at 0, so no rows or only negative averages give 0. mReportRows must have been
		// collected first.
		double max = 0;
		for (ReportRow row : mReportRows.values())
		{
			Double averageRate = row.getColumnAverageRate(pColumn);
			if (averageRate == null)
			{
				continue;
			}
			max = Math.max(max, averageRate);
		}
		return max;
	}
	
	/** Returns the maximum total raw value over any row for the given column. */
	public double getTotalMaxRawValue(JobStatisticsReportResultSettings.ReportColumn pColumn)
	{
		double max = 0;
		for (ReportRow row : mReportRows.values())
		{
			Double rawValue = row.getColumnTotalRawValue(pColumn);
			if (rawValue == null)
			{
				continue;
			}
			max = Math.max(max, rawValue);
		}
		return max;
	}
	
	/** Returns the next {@link #FETCH_WINDOW_SIZE} sorted rows.  The returned list is sorted according to the sort order. */
	public Iterator<Entry<RowKeyBase, ReportRow>> getSortedStatistics(boolean pStartOver)
	{
		return getSortedStatistics(pStartOver, FETCH_WINDOW_SIZE);
	}

	/** Returns sorted rows up to the given number (all remaining rows if negative).  If the parameter start over is set to true, the 
	 * result retrieval begins with the first row.  Otherwise, this method will resume 
	 * returning rows from the previous call.  Returns an empty list if no more rows are available. 
	 */
	public Iterator<Entry<RowKeyBase, ReportRow>> getSortedStatistics(boolean pStartOver, int pMaximumRows)
	{
		// Example with 450 sorted rows and the default window of 200: successive calls return 200,
		// 200, 50, then nothing, and hasMoreRows turns false after the third call. A negative
		// maximum returns all remaining rows. sort must have run first.
		if (pStartOver)
		{
			mNextRowPositionToDeliver = 0;
		}
		
		// skip the rows already delivered and collect the next window of rows
		Vector<Entry<RowKeyBase, ReportRow>> result = new Vector<Entry<RowKeyBase,ReportRow>>();
		Iterator<Entry<RowKeyBase, ReportRow>> it = mSortedRows.iterator();
		// TreeSet has no index access, so each call walks past the rows already delivered.
		for (int i = 0; i < mNextRowPositionToDeliver; i++)
		{
			if (it.hasNext())
			{
				it.next();
			}
		}
		
		for (int i = 0; it.hasNext() && (pMaximumRows < 0 || i < pMaximumRows); i++)
		{
			// add another row
			result.add(it.next());
		}
		// The cursor advances by the number of rows actually returned, so it never passes the
		// set's size.
		mNextRowPositionToDeliver += result.size();
		
		return result.iterator();
	}
	
	/** Returns true, if there are more rows pending. */
	public boolean hasMoreRows()
	{
		return mNextRowPositionToDeliver < mSortedRows.size();
	}
	
	/** Returns the number of sorted report detail rows.  The number of aggregated rows can be determined 
	 * by {@link #getTotalAggregatedRowCount()}. */
	public int getRowCount()
	{
		return mSortedRows.size();
	}
	
	public int getTotalAggregatedRowCount()
	{
		return mReportRows == null ? 0 : mReportRows.size();
	}
	
	/** Returns the number of jobs that got into this report's rows. */
	public int getTotalJobsCount()
	{
		int value = 0;
		for (Entry<RowKeyBase, ReportRow> e : mSortedRows)
		{
			value += e.getValue().getJobCount();
		}
		return value;
	}
	
	/** Returns the earliest and latest row by time period.  Null is returned if the report is empty.  Otherwise, a 
	 * non-null pair with the first element (the earliest row) and the second element (the latest row) is returned. */
	public Pair<Entry<RowKeyBase, ReportRow>, Entry<RowKeyBase, ReportRow>> getEarliestAndLatestRow()
	{
		// force the comparator to be time period based: the earliest should always be the earliest sorted time, no matter
		// what the order by setting is.
		Comparator<Entry<RowKeyBase, ReportRow>> comparator = RowKeyBase.getComparator(
			ReportColumn.TIME_PERIOD,
			false, 
			true,
			mShowTotalValues
			);

		// sort all result rows
		TreeSet<Map.Entry<RowKeyBase, ReportRow>> sortedRows = new TreeSet<>(comparator);
		sortedRows.addAll(mReportRows.entrySet());
		
		return sortedRows.isEmpty() ? null : new Pair<>(sortedRows.first(), sortedRows.last());
	}
	
	/** Returns the number of entries that have been collected but not yet delivered to the user. */
	public int getPendingJobRowsCount()
	{
		return mSortedRows.size() - mNextRowPositionToDeliver;
	}
	
	
	/** Returns the CSS icon class for the given order by, if it is the current order by column. */
	public String getOrderByIconClass(SystemReportOrderByType pOrderBy)
	{
		if (mOrderBy != pOrderBy)
		{
			return null;
		}
		
		if (mOrderByAscending)
		{
			return "listHeaderSortArrowUpPrimary";
		}
		else
		{
			return "listHeaderSortArrowDownPrimary";
		}
	}
	
	/** Sorts the report rows according to the current order by settings and resets the row delivery counter. <p>
	 * 
	 * Call this method each time after new values are added to the result, otherwise they won't appear
	 * in a later call to getSortedStatistics().
	 * 
	 * @param pStartOver is passed on to the row comparators.
	 */
	public void sort(boolean pStartOver)
	{
		// fall back to the default order by if order by is not supported
		if (!isOrderBySupported())
		{
			// The fallback replaces mOrderBy permanently, not just for this sort.
			mOrderBy = getAggregationType().mDefaultOrderBy;
		}
		
		// The lambda reads mOrderBy, mOrderByAscending and mShowTotalValues on every comparison,
		// not when sort runs. After changing any of them, call sort again before using
		// mSortedRows, or the tree's ordering no longer matches its comparator.
		Comparator<Entry<RowKeyBase, ReportRow>> comparator = (a, b) ->
		{
				Iterator<ReportColumn> orderByColumns = mOrderBy.getOrderByColumns();
				while (orderByColumns.hasNext())
				{
					ReportColumn c = orderByColumns.next();
					
					// use only applicable columns: the non applicable columns are always ignored.
					if (!isOrderByColumnSupported(c))
					{
						continue;
					}
					
					// use totals if requested by user or for columns that always deal with total values.
					boolean useTotals = mShowTotalValues 
						|| c == ReportColumn.TOTAL_RECIPIENTS
						|| c == ReportColumn.JOB_COUNT;
					
					// sort for the column of next level of grouping
					Comparator<Entry<RowKeyBase, ReportRow>> comparatorBasedOnColumn = RowKeyBase
						.getComparator(c, pStartOver, mOrderByAscending, useTotals);
					int resultForColumn = comparatorBasedOnColumn.compare(a, b);
					if (resultForColumn != 0)
					{
						// no need to go further
						return resultForColumn;
					}
				}
				
				// rows are equal, according to sort key
				return 0;
		};
		
		// apply new sort order and store sorted list
		mSortedRows = new TreeSet<>(comparator);
		// Without collected rows the sorted set stays empty and the getters report zero rows.
		if (mReportRows != null)
		{
			mSortedRows.addAll(mReportRows.entrySet());
		}
		
		// reset row delivery counter
		mNextRowPositionToDeliver = 0;
	}
	
	/** Adds the default disallowed order by columns for the current aggregation type. */
	protected void addDefaultDisallowedOrderByTypes(EnumSet<SystemReportOrderByType> pOrderBy)
	{
		AggregationType at = getAggregationType();
		// Each grouping forbids ordering by the other grouping dimensions. The specific checks
		// must come before the mTimePeriodBased check; only time period aggregations may order by
		// SEND_TIME. The last branch still allows JOB and SEND_TIME.
		if (at == AggregationType.LIST)
		{
			pOrderBy.addAll(EnumSet.of(
				SystemReportOrderByType.JOB,
				SystemReportOrderByType.JOB_FOLDER,
				SystemReportOrderByType.OWNER_SCOPE,
				SystemReportOrderByType.HOUR_OF_DAY,
				SystemReportOrderByType.DAY_OF_WEEK, 
				SystemReportOrderByType.HOUR_OF_WEEK,
				SystemReportOrderByType.SEND_TIME
				));
		}
		else if (at == AggregationType.JOB_FOLDER)
		{
			pOrderBy.addAll(EnumSet.of(
				SystemReportOrderByType.JOB,
				SystemReportOrderByType.LIST, 
				SystemReportOrderByType.OWNER_SCOPE,
				SystemReportOrderByType.HOUR_OF_DAY,
				SystemReportOrderByType.DAY_OF_WEEK,
				SystemReportOrderByType.HOUR_OF_WEEK,
				SystemReportOrderByType.SEND_TIME
				));
		}
		else if (at == AggregationType.OWNER_SCOPE)
		{
			pOrderBy.addAll(EnumSet.of(
				SystemReportOrderByType.JOB,
				SystemReportOrderByType.JOB_FOLDER,
				SystemReportOrderByType.LIST,
				SystemReportOrderByType.HOUR_OF_DAY,
				SystemReportOrderByType.DAY_OF_WEEK,
				SystemReportOrderByType.HOUR_OF_WEEK,
				SystemReportOrderByType.SEND_TIME
				));
		}
		else if (at == AggregationType.HOUR_OF_DAY)
		{
			pOrderBy.addAll(EnumSet.of(
				SystemReportOrderByType.JOB,
				SystemReportOrderByType.JOB_FOLDER,
				SystemReportOrderByType.LIST,
				SystemReportOrderByType.OWNER_SCOPE,
				SystemReportOrderByType.DAY_OF_WEEK,
				SystemReportOrderByType.HOUR_OF_WEEK,
				SystemReportOrderByType.SEND_TIME
				));
		}
		else if (at == AggregationType.DAY_OF_WEEK)
		{
			pOrderBy.addAll(EnumSet.of(
				SystemReportOrderByType.JOB,
				SystemReportOrderByType.JOB_FOLDER,
				SystemReportOrderByType.LIST,
				SystemReportOrderByType.OWNER_SCOPE,
				SystemReportOrderByType.HOUR_OF_DAY,
				SystemReportOrderByType.HOUR_OF_WEEK,
				SystemReportOrderByType.SEND_TIME
				));
		}
		else if (at == AggregationType.HOUR_OF_WEEK)
		{
			pOrderBy.addAll(EnumSet.of(
				SystemReportOrderByType.JOB,
				SystemReportOrderByType.JOB_FOLDER,
				SystemReportOrderByType.LIST,
				SystemReportOrderByType.OWNER_SCOPE,
				SystemReportOrderByType.HOUR_OF_DAY,
				SystemReportOrderByType.DAY_OF_WEEK,
				SystemReportOrderByType.SEND_TIME
				));
		}
		else if (at.mTimePeriodBased)
		{
			pOrderBy.addAll(EnumSet.of(
				SystemReportOrderByType.JOB,
				SystemReportOrderByType.JOB_FOLDER,
				SystemReportOrderByType.LIST,
				SystemReportOrderByType.OWNER_SCOPE,
				SystemReportOrderByType.HOUR_OF_DAY,
				SystemReportOrderByType.DAY_OF_WEEK,
				SystemReportOrderByType.HOUR_OF_WEEK
				));
		}
		else
		{
			pOrderBy.addAll(EnumSet.of(
				SystemReportOrderByType.JOB_FOLDER,
				SystemReportOrderByType.LIST, 
				SystemReportOrderByType.OWNER_SCOPE,
				SystemReportOrderByType.HOUR_OF_DAY,
				SystemReportOrderByType.DAY_OF_WEEK,
				SystemReportOrderByType.HOUR_OF_WEEK
				));
		}
	}
	
	/** Returns whether or not order by should be shown for this report. */
	protected abstract boolean isOrderBySupported();
	
	/** Returns whether or not the given order by column is supported by this report. */
	protected abstract boolean isOrderByColumnSupported(ReportColumn pColumn);
	
	//
	//
	// spreadsheet creation methods
	//
	//
	
	protected abstract String getDownloadReadmeFilenameKey();
	protected abstract String getDownloadInnerFilenameKey();
	
	/** Writes a zipped CSV download of this report, sorted according to the current sort type, along with a readme file. */
	public void writeDownloadableResult(
		ZipOutputStream pOutputStream, 
		HttpServletRequest pRequest, 
		boolean pFinishStream
		)
			throws IOException, InvalidUsageException
	{
		HttpSession session = pRequest.getSession();
		Locale locale = LoginAction.getLocale(session);
		LUIResources rb = LUIMain.getBundle(locale);
		NumberFormat numberFormatter = LUIMain.getNumberFormatter(session);
		DecimalFormat percentFormatter = LUIMain.getPercentFormatter(session);
		SimpleDateFormat dateFormat = new SimpleDateFormat(rb.getString("reports.msg.downloadDateFormat"));
		
		// determine whether or not an owner scope needs to be shown in the report
		boolean showOwnerColumn = false;
		// A user must be in the session. For admins, a JobList must be in the session too.
		User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
		if (user.isAdmin())
		{
			// the admin needs to see an owner column if all owners are selected
			JobList jobList = (JobList)session.getAttribute(JobList.SESSION_KEY);
			String ownerSelection = jobList.getmCurrentOwnerKey();
			AggregationType aggregationType = getAggregationType();
			// Same rule as in createDataSpreadsheet: an owner column only for admins viewing all
			// owners, and only for these aggregations. The header and every data row use the same
			// flag, so the columns line up.
			showOwnerColumn = (
				aggregationType == AggregationType.JOB_DETAILS ||
				aggregationType == AggregationType.LIST ||
				aggregationType == AggregationType.HOUR_OF_DAY
				) && "All".equals(ownerSelection);
		}
		
		// determine time zone for formatting of dates
		TimeZone timeZone = TimeZoneUtil.getZoneForID(mResultPeriod.mZonedFrom.getZone().getId(), session);
		dateFormat.setTimeZone(timeZone);
		
		// determine encoding for the CSV file
		String headerRow = getCSVDownloadHeader(rb, showOwnerColumn).toString();
		// The charset is chosen from the header text only. The readme names it so that the CSV can
		// be opened with it.
		String charset = LUIMain.findCharset(headerRow, true);
		
		// create zip entry for inner CSV file
		pOutputStream.putNextEntry(new ZipEntry(rb.getString(getDownloadInnerFilenameKey())));
		
		// create CSV output
		PrintWriter w = new PrintWriter(
			new OutputStreamWriter(
				new LinebreakFilterOutputStream(pOutputStream, ServletUtil.determineClientLinebreak(pRequest)),
				charset
			)
		);
		
		//
		// row 1: write table header
		//
		
		w.println(headerRow);

		//
		// create report rows
		//
		boolean first = true;
		WeekFields weekFields = TimeZoneUtil.getWeekFields(mPreferencesUser, LoginAction.getLocale(session));
		// The line break is written before each row except the first, so the file ends without an
		// empty line.
		for (Entry<RowKeyBase, ReportRow> e : mSortedRows)
		{
			if (!first)
			{
				// linebreak before new line.  Delayed linebreak so that a spurious empty line is not created.
				w.println();
			}
			first = false;
			
			try
			{
				writeCSVDownloadDataRow(e, w, numberFormatter, rb, session, percentFormatter, weekFields, showOwnerColumn);
			}
			catch (InternalServerException e1)
			{
				// The method signature only allows IOException, so the internal failure is
				// wrapped.
				throw new IOException("Unable to download report", e1);
			}
		}
		
		// close first entry
		w.flush();
		pOutputStream.closeEntry();
		
		// create second entry for readme
		pOutputStream.putNextEntry(new ZipEntry(rb.getString(getDownloadReadmeFilenameKey())));
		// The readme uses its own encoding from the resource bundle, independent of the CSV
		// charset.
		w = new PrintWriter(new OutputStreamWriter(
			new LinebreakFilterOutputStream(pOutputStream, ServletUtil.determineClientLinebreak(pRequest)),
			rb.getString("explorer/reports/jobStatisticsReportPane.msg.downloadReadmeEncoding")
		));
		
		// write download readme file that contains report settings as well
		w.println(getReportTitle(rb));
		// Only the instant is kept; it is formatted in the report period's zone through
		// dateFormat.
		Date executedAt = Date.from(getExecutedAt(TimeZoneUtil.getTimeZone(mPreferencesUser)).toInstant());
		w.print(rb.getString("explorer/reports/jobStatisticsReportPane.label.executed")); w.print(' '); w.print(dateFormat.format(executedAt)); w.print(" (");
		// The short zone name depends on whether daylight time was in effect at execution.
		w.print(timeZone.getDisplayName(timeZone.inDaylightTime(executedAt), TimeZone.SHORT, locale)); w.println(')');
		w.print(rb.getString("explorer/reports/jobStatisticsReportPane.title.timePeriod")); w.print(": ");
		w.print(rb.getString("explorer/reports/jobStatisticsReportPane.label.timePeriodFrom")); w.print(' ');
		w.print(dateFormat.format(Date.from(mResultPeriod.mZonedFrom.toInstant()))); w.print(" (");
		w.print(CalendarUtil.getTimezoneDisplayName(mResultPeriod.mZonedFrom, TimeZone.SHORT, locale)); w.print(") - ");
		w.print(rb.getString("explorer/reports/jobStatisticsReportPane.label.timePeriodTo")); w.print(' ');
		w.print(dateFormat.format(Date.from(mResultPeriod.mZonedTo.toInstant()))); w.print(" (");
		w.print(CalendarUtil.getTimezoneDisplayName(mResultPeriod.mZonedTo, TimeZone.SHORT, locale)); w.println(')');
		if (DateUtil.containsTimeChange(mResultPeriod.mZonedFrom, mResultPeriod.mZonedTo))
		{
			w.println(rb.getString("reports.msg.daylightTimeWarning"));
		}
		User currentUser = (User)session.getAttribute(User.SESSION_KEY);
		if (currentUser.isAdmin() && mScopeFilter != null)
		{
			w.print(rb.getString("explorer/reports/jobStatisticsReportPane.label.scopeFilter")); w.print(' ');
			w.println(SubscriberStatisticsReportResult.getAdminScopeFilterForDisplay(rb, mScopeFilter));
		}
		w.print(rb.getString("explorer/reports/jobStatisticsReportPane.label.downloadEncoding")); w.print(' '); w.println(charset);
		w.println(rb.getString("explorer/reports/jobStatisticsReportPane.msg.downloadCSVProperties"));
		w.flush();
		pOutputStream.closeEntry();
		
		//
		// zip creation completed
		//
		if (pFinishStream)
		{
			pOutputStream.finish();
		}
	}
	
	/** Returns the first row (the header row) of a download file.  It contains the optional owner column, the
	 * aggregation columns and one column for each statistical value shown in the report details.
	 */
	@NotNull
	@SuppressWarnings("javadoc")
	protected StringBuilder getCSVDownloadHeader(ResourceBundle rb, boolean pIncludeOwnerScope)
	{
		// The column layout must match writeCSVDownloadDataRow: optional owner, title, date
		// columns, then one column per shown details data source.
		StringBuilder result = new StringBuilder();
		
		// optional owner column
		if (pIncludeOwnerScope)
		{
			result.append('"');
			result.append(rb.getString("explorer/reports/jobStatisticsReportPane.title.ownerScope"));
			result.append("\",");
		}
		
		// column for the aggregation type
		result.append('"');
		AggregationType aggregationType = getAggregationType();
		result.append(rb.getString(aggregationType.mDetailListTitleKey));
		if (aggregationType == AggregationType.JOB_DETAILS)
		{
			result.append("\",\"");
			result.append(rb.getString("explorer/reports/jobStatisticsReportPane.title.sendTime"));
		}
		else if (!aggregationType.mTimeSlotBased)
		{
			result.append("\",\""); result.append(rb.getString("explorer/reports/jobStatisticsReportPane.title.earliestJob"));
			result.append("\",\""); result.append(rb.getString("explorer/reports/jobStatisticsReportPane.title.latestJob"));
		}
		result.append('"');

		// statistical columns
		Iterator<JobStatisticsClickDetailsDataSource> it = getListDetailsDataSources();
		
		while (it.hasNext())
		{
			JobStatisticsClickDetailsDataSource d = it.next();
			if (!d.isShownInReportDetails())
			{
				continue;
			}
			
			result.append(",\"");
			result.append(rb.getString(d.getValueDescriptionKeyForListView()));
			result.append('"');
		}
		return result;
	}

	/** Doubles every double quote so that the text can be written inside a quoted CSV field. */
	private static String escapeCSVQuotes(String pText)
	{
		return pText == null ? null : Util.escapeCSVQuote(pText, '"');
	}

	protected void writeCSVDownloadDataRow(
		Entry<RowKeyBase, ReportRow> pRow,
		PrintWriter pWriter, 
		NumberFormat pNumberFormatter, 
		LUIResources rb, 
		HttpSession session, 
		DecimalFormat pPercentFormatter,
		WeekFields pWeekFields, 
		boolean pShowOwnerColumn
		)
		throws InternalServerException
	{
		RowKeyBase rowKey = pRow.getKey();
		
		// optional owner column
		if (pShowOwnerColumn)
		{
			pWriter.print("\"");
			pWriter.print(escapeCSVQuotes(rowKey.getOwnerText(rb)));
			pWriter.print("\",");
		}

		// title
		String jobTitleColumn = rowKey.getTitle(rb, pWeekFields, false, PreferencesUser.getFromSession(session));
		pWriter.print("\""); pWriter.print(escapeCSVQuotes(ContentTransformationUtil.convertHTMLToText(jobTitleColumn, false)));
		String subtitle = rowKey.getSubTitle(pNumberFormatter, rb, pRow.getValue(), session, isShowTotalValues(), pPercentFormatter);
		if (subtitle != null && !subtitle.isEmpty())
		{
			pWriter.print(" (");
			pWriter.print(escapeCSVQuotes(ContentTransformationUtil.convertHTMLToText(subtitle, false)));
			pWriter.print(")");
		}
		if (!getAggregationType().mTimeSlotBased)
		{
			pWriter.print("\",\"");	
			ZonedDateTime earliestJobTime = rowKey.getEarliestJobSendTime(pRow.getValue(), session);
			// Without an earliest send time only the latest is written, giving one date column
			// instead of two.
			if (earliestJobTime != null)
			{
				pWriter.print(DateUtil.getDateTimeString(earliestJobTime, mPreferencesUser, rb));
				pWriter.print("\",\"");	
			}
			pWriter.print(DateUtil.getDateTimeString(rowKey.getLatestJobSendTime(pRow.getValue(), session), mPreferencesUser, rb));
		}
		pWriter.print("\"");
		
		// statistical columns
		Iterator<JobStatisticsClickDetailsDataSource> it = getListDetailsDataSources();
		while (it.hasNext())
		{
			JobStatisticsClickDetailsDataSource d = it.next();
			if (!d.isShownInReportDetails())
			{
				continue;
			}

			ReportColumn column = d.getReportColumn();
			pWriter.print(",\"");
			// Averages are written with a trailing percent sign unless totals are requested or the
			// data source only has totals.
			if (!isShowTotalValues() && !d.showsTotalValuesOnly())
			{
				Double averageForColumn = pRow.getValue().getColumnAverageRate(column);
				if (averageForColumn == null)
				{
					// no value is available
					pWriter.print("N/A");
				}
				else
				{
					pWriter.print(pPercentFormatter.format(averageForColumn));
					pWriter.print('%');
				}
			}
			else
			{
				Double rawValue = pRow.getValue().getColumnTotalRawValue(column);
				if (rawValue == null)
				{
					pWriter.print("N/A");
				}
				else
				{
					// Totals are rounded to whole numbers: 12.5 becomes 13 and 2.4 becomes 2.
					pWriter.print(pNumberFormatter.format(Math.round(rawValue)));
				}
			}
			pWriter.print("\"");
		}
	}
	
	@Override
	public void createDataSpreadsheet(SpreadsheetDocumentWriter pDocument, HttpSession pSession, LUIResources rb) 
		throws CellIndexOutOfBoundsException, InvalidUsageException, InternalServerException
	{
		// determine whether or not an owner scope needs to be shown in the report
		boolean showOwnerColumn = false;
		User user = (User)LUIMain.getFromSessionSafely(pSession, User.SESSION_KEY);
		AggregationType aggregationType = getAggregationType();
		int firstColumn = 0;
		if (user.isAdmin())
		{
			// the admin needs to see an owner column if all owners are selected
			JobList jobList = (JobList)pSession.getAttribute(JobList.SESSION_KEY);
			String ownerSelection = jobList.getmCurrentOwnerKey();
			showOwnerColumn = (
				aggregationType == AggregationType.JOB_DETAILS ||
				aggregationType == AggregationType.LIST ||
				aggregationType == AggregationType.HOUR_OF_DAY
				) && "All".equals(ownerSelection);
			
			if (showOwnerColumn)
			{
				firstColumn++;
			}
		}
		
		// create sheet and write header
		int totalColumns = firstColumn + getDetailsListDataSourcesCount();
		int sheet = pDocument.createDataSpreadsheet(
			this, 
			this instanceof DeliveredRecipientsReportResult 
				? "explorer/reports/jobStatisticsReportPane.xls.msg.sheetNameDeliveredRecipients"
				: "explorer/reports/jobStatisticsReportPane.xls.msg.sheetNameTrackingStatistics", 
			"explorer/reports/jobStatisticsReportPane.xls.msg.reportTypeDeliveredRecipients", 
			totalColumns
			);
		
		//
		// header row
		//
		int col = 0;
		if (showOwnerColumn)
		{
			pDocument.writeHeaderKey(sheet, col++, "explorer/reports/jobStatisticsReportPane.title.ownerScope", 10); // owner
		}
		pDocument.writeHeaderKey(sheet, col++, aggregationType.mDetailListTitleKey, 40);
		if (aggregationType == AggregationType.JOB_DETAILS)
		{
			pDocument.writeHeaderKey(sheet, col++, "explorer/reports/jobStatisticsReportPane.title.sendTime", 30); // send time
		}
		else if (!aggregationType.mTimeSlotBased)
		{
			pDocument.writeHeaderKey(sheet, col++, "explorer/reports/jobStatisticsReportPane.title.earliestJob", 30); // date range
			pDocument.writeHeaderKey(sheet, col++, "explorer/reports/jobStatisticsReportPane.title.latestJob", 30); // date range
		}
		Iterator<JobStatisticsClickDetailsDataSource> it = getListDetailsDataSources();
		while (it.hasNext())
		{
			JobStatisticsClickDetailsDataSource ds = it.next();
			if (!ds.isShownInReportDetails())
			{
				continue;
			}
			pDocument.writeHeaderKey(sheet, col++, ds.getValueDescriptionKeyForListView(), 20);
		}
		
		//
		// data rows
		//
		
		WeekFields weekFields = TimeZoneUtil.getWeekFields(mPreferencesUser, LoginAction.getLocale(pSession));
		NumberFormat numberFormatter = LUIMain.getNumberFormatter(pSession);
		DecimalFormat percentFormatter = LUIMain.getPercentFormatter(pSession);
		int rowNumber = sheet;
		for (Entry<RowKeyBase, ReportRow> e : mSortedRows)
		{
			col = 0;
			rowNumber++;
			RowKeyBase rowKey = e.getKey();
			
			// optional owner column
			if (showOwnerColumn)
			{
				pDocument.writeStringValue(rowNumber, col++, rowKey.getOwnerText(rb));
			}
			
			// title
			StringBuilder jobTitleColumn = new StringBuilder(rowKey.getTitle(rb, weekFields, false, PreferencesUser.getFromSession(pSession)));
			String subTitle = rowKey.getSubTitle(numberFormatter, rb, e.getValue(), pSession, isShowTotalValues(), percentFormatter);
			if (subTitle != null && !subTitle.isEmpty())
			{
				jobTitleColumn.append(" (").append(subTitle).append(')');
			}
			pDocument.writeStringValue(rowNumber, col++, ContentTransformationUtil.convertHTMLToText(jobTitleColumn.toString(), false));
			
			if (!aggregationType.mTimeSlotBased)
			{
				ZonedDateTime earliestJobTime = rowKey.getEarliestJobSendTime(e.getValue(), pSession);
				if (earliestJobTime != null)
				{
					pDocument.writeTimestampValue(rowNumber, col++, earliestJobTime, 1);
				}
				pDocument.writeTimestampValue(rowNumber, col++, rowKey.getLatestJobSendTime(e.getValue(), pSession), 1);
			}
			
			// statistical columns
			Iterator<JobStatisticsClickDetailsDataSource> valuesIterator = getListDetailsDataSources();
			while (valuesIterator.hasNext())
			{
				JobStatisticsClickDetailsDataSource d = valuesIterator.next();
				if (!d.isShownInReportDetails())
				{
					continue;
				}
				
				ReportColumn column = d.getReportColumn();
				if (!isShowTotalValues() && !d.showsTotalValuesOnly())
				{
					Double averageForColumn = e.getValue().getColumnAverageRate(column);
					if (averageForColumn == null)
					{
						// column is blank, if no value is available
						col++;
					}
					else
					{
						pDocument.writePercentageValue(rowNumber, col++, averageForColumn);
					}
				}
				else
				{
					Double rawValue = e.getValue().getColumnTotalRawValue(column);
					if (rawValue == null)
					{
						col++;
					}
					else
					{
						pDocument.writeNumberValue(rowNumber, col++, Math.round(rawValue));
					}
				}
			}
		}
	}
	
	@Override
	public void createInfoSpreadsheet(SpreadsheetDocumentWriter pDocument, HttpSession pSession) throws InvalidUsageException
	{
		int sheet = pDocument.createInfoSpreadsheet(this);
		
		// filter summary
		User currentUser = (User)LUIMain.getFromSessionSafely(pSession, User.SESSION_KEY);
		// Only admins see the scope filter, and only when one is set.
		if (currentUser.isAdmin() && mScopeFilter != null)
		{
			// special line for scope filter
			pDocument.writeInfoRow(sheet, "explorer/reports/jobStatisticsReportPane.label.scopeFilter", mScopeFilter);
		}
	}
	
	/** Returns the folder filter.  Can be <code>null</code> to report on all jobs. */
	public ZJobFolderFilterSettings getJobFolderFilter()
	{
		return mJobFolderFilter;
	}
	
	/** Returns the object filter.  Can be <code>null</code> to report on all objects
	 * at the same time. */
	public ZWarehouseObjectFilter getWarehouseObjectFilter()
	{
		return mWarehouseObjectFilter;
	}
	
	public void setWarehouseObjectFilter(ZWarehouseObjectFilter pWarehouseObjectFilter)
	{
		mWarehouseObjectFilter = pWarehouseObjectFilter;
	}
	
	/** Sets the order by of this report. */
	public void setOrderBy(SystemReportOrderByType pOrderBy)
	{
		mOrderBy = pOrderBy;
	}
	
	/** Returns the sort order of this report. */
	public SystemReportOrderByType getOrderBy()
	{
		return mOrderBy;
	}

	/** Sets the ascending parameter of the sort order of this report. */
	public void setOrderByAscending(boolean pAscending)
	{
		mOrderByAscending = pAscending;
	}
	
	/** @see #mShowTotalValues */
	public boolean isShowTotalValues()
	{
		return mShowTotalValues;
	}
	
	/** @see #mShowTotalValues */
	public void setShowTotalValues(boolean pShowTotalValues)
	{
		mShowTotalValues = pShowTotalValues;
	}
	
	//
	//
	// inner classes
	//
	//
	
	public static class NoValueFoundException extends Exception
	{
	}
	
	//
	//
	// SQL statement preparation methods
	//
	//
	
	/** Prepares the SQL statement selecting the given columns from the job summaries that match the given filters. */
	public static String prepareSQL(
		Vector<Object> pParameters,
		String pSelectString,
		StringBuilder pWhereClause, 
		ZCacheScopeFilterSettings pScopeFilter, 
		String pJobIdFilter,
		ZJobFolderFilterSettings pJobFolderFilter,
		ZWarehouseObjectFilter pWarehouseObjectFilter,
		boolean pIncludeJobs
		) throws InternalServerException
	{
		// prepare where clause
		prepareWhereClause(pParameters, pWhereClause, pJobIdFilter, pWarehouseObjectFilter, pJobFolderFilter, pScopeFilter);
		
		// simple select if no related objects are needed
		if (pScopeFilter.mFilterType == JobFilterType.OWNER_UNKNOWN)
		{
			// OWNER_UNKNOWN selects jobs that have no rights rows at all.
			pWhereClause.append(" and not exists(select rights.job_id from ").append(JobRightsTable.name())
				.append(" rights where rights.job_id = summaries.job_id)");
			
			return "select " + pSelectString + " from " + JobSummariesTable.name() + " summaries where " + pWhereClause;
		}
		else if (pScopeFilter.mFilterType == JobFilterType.IGNORE_RIGHTS)
		{
			// IGNORE_RIGHTS applies no scope restriction, so no join is needed.
			return "select " + pSelectString + " from " + JobSummariesTable.name() + " summaries where " + pWhereClause;
		}
		
		String groupByString = "";
		TableJoinTree tree = new TableJoinTree(
			JobSummariesTable.name() + " summaries", 
			JobRightsTable.name() + " rights", 
			"summaries.job_id", 
			"rights.job_id", 
			false
			);
		
		if (pScopeFilter.mFilterType == JobFilterType.USER_HAS_ANY_RIGHT || pScopeFilter.mFilterType == JobFilterType.OWNER_IS_IN_SELECTED_GROUP)
		{
			if (pIncludeJobs)
			{
				// The jobs table is joined onto the rights join when job columns are needed.
				tree = new TableJoinTree(
					tree, 
					JobsTable.name() + " jobs",
					"summaries.job_id", 
					"jobs.job_id", 
					true
					);
			}

			// case requiring join with rights table
			if (pScopeFilter.mFilterType == JobFilterType.USER_HAS_ANY_RIGHT)
			{
				// simple right filter
				pWhereClause.append(" and rights.user_ref = ?");
				pParameters.add(pScopeFilter.mUserRef);
			}
			else
			{
				// complex filter on the rights table.
				JobIteratorBase.applyOwnerIsInSelectedGroupFilter(pParameters, pWhereClause, pScopeFilter);
				
				// complex filter requires us to avoid duplicate job ID returns
				groupByString = " group by " + pSelectString;
				// The group by string is built before the count is appended, so only the selected
				// columns are grouped. A job that matches several rights rows collapses to one
				// result row. Callers receive one extra trailing column holding the count.
				pSelectString += ", count(rights.user_ref)";
			}
		}
		else
		{
			if (pScopeFilter.mFilterType == JobFilterType.USER_IS_OWNER)
			{
				// need to search by owner
				pWhereClause.append(" and summaries.owner_ref = ?");
				pParameters.add(pScopeFilter.mUserRef);
			}
			
			if (pIncludeJobs)
			{
				// This tree replaces the rights join, so the rights table is not joined for these
				// filter types.
				tree = new TableJoinTree(
					JobSummariesTable.name() + " summaries", 
					JobsTable.name() + " jobs",
					"summaries.job_id",
					"jobs.job_id",
					true 
					);
			}
			else
			{
				// can do without join
				return "select " + pSelectString + " from " + JobSummariesTable.name() + " summaries where " + pWhereClause;
			}
		}
		
		// execute join
		return LUIMain.getMainDBPlugin().getJoin(pSelectString, tree, pWhereClause.toString()) + groupByString;
	}
	
	/**
	 * Every condition added here starts with " and ", so pWhereClause must already hold a
	 * condition, for example "summaries.state = ?". Parameters are appended in the same order as
	 * their placeholders; callers adding placeholders afterwards must keep that order.
	 */
	protected static void prepareWhereClause(
		Vector<Object> pParameters, 
		StringBuilder pWhereClause, 
		String pJobIdFilter,
		ZWarehouseObjectFilter pWarehouseObjectFilter,
		ZJobFolderFilterSettings pJobFolderFilter,
		ZCacheScopeFilterSettings pScopeFilter
		)
			throws InternalServerException
	{
		// apply job ID filter, if needed
		if (pJobIdFilter != null)
		{
			pWhereClause.append(" and summaries.job_id = ?");
			pParameters.add(pJobIdFilter);
		}
		
		// apply folder filter, if needed
		if (pJobFolderFilter != null)
		{
			Pair<String, ?> folderCondition = pJobFolderFilter.getSQLCondition("summaries.folder", pScopeFilter);
			// An empty condition adds nothing. A null second element means the condition has no
			// placeholder.
			if (!folderCondition.mFirst.isEmpty())
			{
				pWhereClause.append(" and ").append(folderCondition.mFirst);
				if (folderCondition.mSecond != null)
				{
					pParameters.add(folderCondition.mSecond);
				}
			}
		}
		
		// apply object filter, if needed
		if (pWarehouseObjectFilter != null)
		{
			// container filter
			if (pWarehouseObjectFilter.mClassicListservListName != null)
			{
				pWhereClause.append(" and summaries.").append(JobSummariesTable.Col.CLASSIC_LIST_NAME).append(" = ?");
				pParameters.add(pWarehouseObjectFilter.mClassicListservListName);
			}
			else if (pWarehouseObjectFilter.mListContainerSeqNo == -1)
			{
				// -1: jobs without container and list
				pWhereClause.append(" and summaries.").append(JobSummariesTable.Col.CONTAINER_SEQ_NO).append(" is null");
				pWhereClause.append(" and summaries.").append(JobSummariesTable.Col.LIST_SEQ_NO).append(" is null");
			}
			else
			{
				// Container and list sequence numbers are written into the SQL text directly and
				// add no parameter, so they do not shift the placeholder order.
				pWhereClause.append(" and summaries.").append(JobSummariesTable.Col.CONTAINER_SEQ_NO).append('=').append(pWarehouseObjectFilter.mListContainerSeqNo);
				
				// list filter
				if (pWarehouseObjectFilter.mListSeqNo == -1)
				{
					// -1: jobs without list
					pWhereClause.append(" and summaries.").append(JobSummariesTable.Col.LIST_SEQ_NO).append(" is null");
				}
				else
				{
					pWhereClause.append(" and summaries.").append(JobSummariesTable.Col.LIST_SEQ_NO).append('=').append(pWarehouseObjectFilter.mListSeqNo);
				}
			}
		}
	}
}
