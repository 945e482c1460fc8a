/*
 * Builds a per-job tracking report (unique opens, clicks, their mobile variants and unsubscribes)
 * for jobs sent in the report period. getFromDB reads handled job summaries from the main database
 * and places each job in a time interval. Where a summary's bounce data has expired, it refreshes
 * the job's bounce info. It fills each job's unique counts from one of three sources, in this
 * order: the previous run, the job's buffered counts, or a fresh database query whose results it
 * writes back to the job. The results are sorted by send time and published together under the
 * object's lock. Which data sources are offered, and whether the result is still valid, depend on
 * the user's open rate metric setting.
 */
package com.mitevik.lui.report.model;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.model.BounceProcessor;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.MailJobSummary;
import com.mitevik.lui.model.it019.BufferedMailJobEventCounts;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.it019.ZJobFolderFilterSettings;
import com.mitevik.lui.preferences.PreferencesScope;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.report.TrackingDataImporter;
import com.mitevik.lui.report.model.JobStatisticsReportResultSettings.ReportColumn;
import com.mitevik.lui.report.model.TrackingStatisticsDataProvider.TrackingStatisticsForJob;
import com.mitevik.lui.report.model.TrackingStatisticsDataProvider.ZViewAndClickCountsForJobId;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.report.model.it012.ReportResultPeriod.AggregationType;
import com.mitevik.lui.report.model.it012.SystemReportOrderByType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Tracking statistics per job: opens, clicks, unsubscribes...
 * 
 */
public class TrackingStatisticsReportResult extends JobStatisticsReportResult
{
	/**
	 * Class.toString yields "class " followed by the fully qualified class name, so the key is
	 * unique per report class.
	 */
	public static final String SESSION_KEY = TrackingStatisticsReportResult.class.toString();

	/**
	 * Snapshot of the user's open rate setting taken at construction; isValid compares it against
	 * the current value.
	 */
	private final boolean mOpenRateMetricEnabled;
	
	/**
	 * Previous run's per-job results keyed by job ID, used to reuse unique counts when a job's
	 * event count has not changed; null before the first getFromDB and after invalidateBuffer.
	 */
	private TreeMap<String, TrackingStatisticsForJob> mTrackingStatisticsForAllJobs;


	
	/**
	 * Constructor.
	 * 
	 * @param aCurrentUser current user.
	 * @param aReportSettings report settings.
	 * @param aScopeFilter scope filter.
	 * @param aJobFolderFilter job folder filter.
	 * @param aPreferencesUser 
	 * @param aPreferenceScope 
	 * @param aLocale 
	 * @throws ReportResultPeriod.TooManyIntervalsException
	 * @throws InternalServerException
	 */
	public TrackingStatisticsReportResult(
		User aCurrentUser,
		JobStatisticsReportResultSettings aReportSettings, 
		ZCacheScopeFilterSettings aScopeFilter,
		ZJobFolderFilterSettings aJobFolderFilter,
		PreferencesUser aPreferencesUser,
		PreferencesScope aPreferenceScope,
		Locale aLocale)
	throws ReportResultPeriod.TooManyIntervalsException, InternalServerException
	{
		// constructor from parent:
		super(
			aCurrentUser,
			aScopeFilter, 
			null,
			aJobFolderFilter, 
			aReportSettings,
			aPreferencesUser,
			aPreferenceScope,
			aLocale);
		
		this.mOpenRateMetricEnabled = aCurrentUser.isOpenRateMetricEnabled();
	}
	
	
	// --------------------------------------------------------------------------------------------
	// service routines
	// --------------------------------------------------------------------------------------------
	
	
	@Override
	protected Vector<JobStatisticsReportDataSourceBase> createPlotYValueDataSources(NumberFormat aCountFormat, NumberFormat aRateFormat, User aCurrentUser) 
	{
		// Order matters for the plot: when the open rate metric is on, opens come first, then
		// clicks, then unsubscribes. The check reads the passed user, not the snapshot field.
		Vector<JobStatisticsReportDataSourceBase>	ySources;
		
		ySources = new Vector<JobStatisticsReportDataSourceBase>();
		
		// conditionally add: open rate only if the open rate metric is enabled
		if (aCurrentUser.isOpenRateMetricEnabled())
			ySources.add(new OpensVsUnbouncedClickDetailsDataSource(aCountFormat, aRateFormat));
		ySources.add(new ClicksVsUnbouncedClickDetailsDataSource(aCountFormat, aRateFormat));
		ySources.add(new UnsubscribesVsUnbouncedClickDetailsDataSource(aCountFormat, aRateFormat));
		
		return ySources;
	}
	
	
	@Override
	protected Vector<JobStatisticsClickDetailsDataSource> createClickDetailsDataSources(NumberFormat aCountFormat, NumberFormat aRateFormat, User aCurrentUser) 
	{
		Vector<JobStatisticsClickDetailsDataSource> list;
		
		// Job count is always first; opens, mobile opens and clicks-vs-opened appear only with the
		// open rate metric, since they are rates relative to opens.
		list = new Vector<JobStatisticsClickDetailsDataSource>();
		
		list.add(new JobCountClickDetailsDataSource(aCountFormat, aRateFormat));
		
		// conditionally:
		if (aCurrentUser.isOpenRateMetricEnabled())
		{
			list.add(new OpensVsUnbouncedClickDetailsDataSource(aCountFormat, aRateFormat));
			list.add(new OpensVsUnbouncedMobileClickDetailsDataSource(aCountFormat, aRateFormat));
			
			list.add(new ClicksVsOpenedClickDetailsDataSource(aCountFormat, aRateFormat));
		}
		list.add(new ClicksVsUnbouncedClickDetailsDataSource(aCountFormat, aRateFormat));
		list.add(new ClicksVsUnbouncedMobileClickDetailsDataSource(aCountFormat, aRateFormat));
		list.add(new UnsubscribesVsUnbouncedClickDetailsDataSource(aCountFormat, aRateFormat));
		
		return list;
	}

	
	@Override
	public void invalidateBuffer()
	{
		// With the reuse map gone, the next getFromDB must take counts from buffered job data or
		// query them again.
		mTrackingStatisticsForAllJobs = null;
	}
	
	
	// --------------------------------------------------------------------------------------------
	// implementation
	// --------------------------------------------------------------------------------------------
	
	
	@Override
	protected String getDownloadReadmeFilenameKey()
	{
		// Resource bundle keys that select the readme and inner file names specific to this
		// report's download.
		return "explorer/reports/jobStatisticsReportPane.msg.downloadReadmeFilenameTrackingStatistics";
	}

	@Override
	protected String getDownloadInnerFilenameKey()
	{
		return "explorer/reports/jobStatisticsReportPane.msg.downloadInnerFilenameTrackingStatistics";
	}
	
	
	@Override
	public void getFromDB() throws InternalServerException
	{
		Vector<Object>						executeParams;
		Connection							myConn;
		ResultSet							rs;
		String								sql;
		StringBuilder						sqlWhere;
		long								rangeFrom;
		long								rangeTo;
		Vector<Integer>						eventCountJobRefs = new Vector<Integer>();
		
		try (Connection conn = LUIMain.getMainDBConnection())
		{ //try-with
			myConn = conn;
			// (re-)calculate the time intervals
			try {
				// TooManyIntervalsException is rethrown as an Error, which the catch at the end of
				// this method wraps into an InternalServerException.
				this.refreshPeriod(myConn, mPastIntervalsSize, mPastIntervals, mReportPeriodType);
			} catch (ReportResultPeriod.TooManyIntervalsException e) {
				throw new Error("Not supposed to happen", e);
			}
			
			super.getFromDB();
			

			// set data for records, first: initialize:
			rangeFrom = mResultPeriod.mZonedFrom.toInstant().toEpochMilli();
			// Both borders are epoch milliseconds, compared directly with send_date in the query;
			// the range is half-open, from inclusive and to exclusive.
			rangeTo = mResultPeriod.mZonedTo.toInstant().toEpochMilli();
			
			TreeMap<String, TrackingStatisticsForJob> trackingStatisticsForJobs = new TreeMap<String, TrackingStatisticsForJob>();
			
			// prepare the data:
			sqlWhere = new StringBuilder("summaries.send_date >= ? and summaries.send_date < ? and (jobs.full_job_id is null or jobs.full_job_id not like ?) and summaries.state = ?");
			// The column order here fixes the colIndex sequence below: ref, tracking type and
			// event count from jobs, then the summary columns in the listed order. Reordering
			// either side breaks the reads.
			sql = "jobs.ref, jobs.tracking_type, jobs.event_count, " + TableColumn.toSelectList("summaries.", new JobSummariesTable.Col[]{
				JobSummariesTable.Col.SEND_DATE,
				JobSummariesTable.Col.JOB_ID,
				JobSummariesTable.Col.FOLDER,
				JobSummariesTable.Col.FULL_JOB_ID,
				JobSummariesTable.Col.TITLE,
				JobSummariesTable.Col.OWNER_REF,
				JobSummariesTable.Col.RECIPIENTS_COUNT,
				JobSummariesTable.Col.UNSUBSCRIBE_COUNT,
				JobSummariesTable.Col.EXPECTED_VIEW_RATE,
				JobSummariesTable.Col.EXPECTED_CLICK_RATE,
				JobSummariesTable.Col.CONTAINER_SEQ_NO,
				JobSummariesTable.Col.LIST_SEQ_NO,
				JobSummariesTable.Col.CLASSIC_LIST_NAME,
				JobSummariesTable.Col.CONTRIBUTION_TYPE,
				JobSummariesTable.Col.READY_FOR_REPORTING_DATE
			});
			
			
			// Values for the four placeholders in sqlWhere, in placeholder order; the vector is
			// passed on to prepareSQL together with the scope, folder and warehouse filters.
			executeParams = new Vector<Object>();
			executeParams.add(rangeFrom);
			executeParams.add(rangeTo);
			executeParams.add("TEST-%"); // jobId pattern to exclude
			executeParams.add(StateType.HANDLED_OK.toString());
			
			String jobId;
			String fullJobId;
			int unsubscribeCount;
			boolean unsubscribeCountPresent;
			double expectedViewRate;
			double expectedClickRate;
			long sendTime;
			long listSeqNo;
			String listName;
			String contributionType;
			
			long intervalMinDate;
			long intervalMaxDate; 
			int intervalIndex;
			int recipientsCount;
			int bounceCount;
			boolean recipientsCountPresent;
			MailJobSummary jobSummary;
			MailJob job;
			User mailJobOwner;
			long readyForReportingDate;
			
			// Counts failed bounce updates across all rows; once it reaches 10, updateBounceInfo
			// is no longer called for the rest of this run.
			int bouncesUpdateAttempts = 0;
			
			// A single timestamp taken here is used for every row's bounce-expiry check, so all
			// rows are judged against the same moment.
			long currentTimestamp = System.currentTimeMillis();
			
			// Bounce info is never refreshed on sandbox systems.
			boolean isSandbox = RegistryHub.isSandBoxSystem();
			int tmpIntervalIndex;
			
			try (PreparedStatement pstmt = DBUtil.createPreparedStatement(this.prepareSQL(executeParams, sql, sqlWhere, this.mScopeFilter, null, this.mJobFolderFilter, this.mWarehouseObjectFilter, true), executeParams, myConn))
			{ //try-with
				rs = pstmt.executeQuery();
				while (rs.next())
				{
					int colIndex = 0;
					
					int jobRef;
					
					TrackingType trackingType;
					int eventCount;
					
					colIndex++;
					jobRef = rs.getInt(colIndex);
					if (rs.wasNull())
					{
						// A null job ref becomes -1, which later makes the count-filling loop skip
						// the job.
						jobRef = -1;
					}
					
					colIndex++;
					trackingType = TrackingType.getByDetailLevel(rs.getInt(colIndex));
					
					colIndex++;
					eventCount = rs.getInt(colIndex);
									
					// first step: establish intervalIndex from sendDate in summaries:
					colIndex++;
					sendTime = rs.getLong(colIndex);
					
					// Finds the first right border greater than sendTime. With borders [100, 200,
					// 300] and sendTime 150, the index becomes 1 with min 100 and max 200. If
					// sendTime is at or past every border, the defaults remain: index 0, min
					// rangeFrom, max the last border.
					tmpIntervalIndex = 0;
					intervalIndex = 0;
					intervalMinDate = rangeFrom;
					intervalMaxDate = mRightIntervalBorders.lastElement();
					for (Long border: mRightIntervalBorders)
					{
						if (sendTime >= border)
						{
							tmpIntervalIndex++;
							continue;
						}
							
						intervalIndex = tmpIntervalIndex;
						if (tmpIntervalIndex > 0)
							intervalMinDate = mRightIntervalBorders.elementAt(tmpIntervalIndex - 1);
						intervalMaxDate = border;
						
						break;
					}
					
					colIndex++;
					jobId = rs.getString(colIndex);
					
					colIndex++;
					String folderOfJob = rs.getString(colIndex);
					
					// May return null; the bounce refresh is then skipped and bounceCount becomes
					// 0.
					jobSummary = LUIMain.getJobCache().getJobSummary(jobId, myConn);
					
					// see if the bounce updating is needed:
					if (jobSummary != null && !isSandbox && currentTimestamp > jobSummary.getBouncesValidUntil())
					{
						// A missing job on disk drops the whole row via continue, so the job gets
						// no entry in the report.
						job = LUIMain.getJobCache().getJob(jobId); 
						if (job == null)
						{
							LUIMain.sLogger.log("Illegally encountered missing job data on disk for job summary in database - skipping job with ID " + jobSummary.getmJobID());
							continue;
						}
						mailJobOwner = job.getmOwner();
						if (mailJobOwner != null)
						{
							try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) 
							{ // try-with
								// The gatekeeper is still entered after the limit; only the call
								// inside is skipped.
								if (bouncesUpdateAttempts < 10)
									job.updateBounceInfo(mailJobOwner, jobSummary);
							} // try-with
							catch (ListservConnection.NoListservDefinedException | ListservConnection.ListservIOException e) {
								// Only the two listserv exceptions count as failed attempts; any
								// other failure propagates to the outer catch.
								bouncesUpdateAttempts++;
								
								// Logs exactly once, when the counter first reaches 10.
								if (bouncesUpdateAttempts == 10)
								{
									LUIMain.sLogger.log("Tried " + bouncesUpdateAttempts + " times to update bounces in preparation for tracking statistics report. Stopping to update bounces and continuing without bounce updates. Error was:\r\n" + Util.getStackTrace(e));
								}
							}
						}
					}
					
					colIndex++;
					fullJobId = rs.getString(colIndex);
					
					colIndex++;
					String title = rs.getString(colIndex);
					
					colIndex++;
					int ownerRef = rs.getInt(colIndex);
					
					colIndex++;
					recipientsCount = rs.getInt(colIndex);
					bounceCount = jobSummary == null ? 0 : jobSummary.getmBounceCount();
					// wasNull still refers to the recipients column, because the bounce-count
					// lookup in between does not touch the ResultSet.
					recipientsCountPresent = !rs.wasNull();
					
					colIndex++;
					unsubscribeCount = rs.getInt(colIndex);
					unsubscribeCountPresent = !rs.wasNull();
					
					colIndex++;
					expectedViewRate = rs.getDouble(colIndex);
					// A missing expected rate falls back to the scope preference, with 12.0 passed
					// as its default (1.0 for click rate below).
					if (rs.wasNull())
						expectedViewRate = this.mPreferencesScope.getDefaultEntry(PreferencesScope.Key.JOB_STATISTICS__THRESHOLD_OPEN_RATE, Double.valueOf(12.0));
					
					colIndex++;
					expectedClickRate = rs.getDouble(colIndex);
					if (rs.wasNull())
						expectedClickRate = this.mPreferencesScope.getDefaultEntry(PreferencesScope.Key.JOB_STATISTICS__THRESHOLD_CLICK_RATE, Double.valueOf(1.0));
	
					colIndex++;
					long containerSeqNo = rs.getLong(colIndex);
					// -1 marks an absent container or list sequence number.
					if (rs.wasNull())
						containerSeqNo = -1L; 
					
					colIndex++;
					listSeqNo = rs.getLong(colIndex);
					if (rs.wasNull())
						listSeqNo = -1L; 
					
					colIndex++;
					listName = rs.getString(colIndex);					
					if (rs.wasNull())
						listName = null;
					
					// A null contribution type counts as DISTRIBUTE; only STANDARD sets the
					// boolean flag passed to the constructor.
					ListContributionType contributionTypeEnum = ListContributionType.DISTRIBUTE;
					colIndex++;
					contributionType = rs.getString(colIndex);
					if (!rs.wasNull())
						contributionTypeEnum = ListContributionType.getTypeByName(contributionType);

					colIndex++;
					// 172800000 ms is 48 hours, so a job sent at time T without a stored date
					// becomes reportable at T + 2 days.
					readyForReportingDate = rs.getLong(colIndex);
					if (rs.wasNull())
					{
						// default: two days after sending
						readyForReportingDate = sendTime + 172800000L;
					}

					// Keyed by job ID, so a duplicate job ID overwrites the earlier row. A job is
					// marked as tracked when its detail level exceeds BLIND, and as ready when the
					// report's execute timestamp has reached its ready-for-reporting date.
					trackingStatisticsForJobs.put(
						jobId,
						new TrackingStatisticsForJob(
							this.mCurrentUser,
							containerSeqNo,
							listSeqNo,
							folderOfJob,
							listName,
							contributionTypeEnum == ListContributionType.STANDARD,
							jobRef,
							trackingType,
							eventCount,
							intervalIndex, 
							sendTime,
							intervalMinDate,
							intervalMaxDate,
							jobId,
							fullJobId,
							title,
							ownerRef, 
							recipientsCount,
							recipientsCountPresent,
							bounceCount,
							unsubscribeCount,
							expectedViewRate,
							expectedClickRate,
							unsubscribeCountPresent,
							trackingType == null ? false : trackingType.getDetailLevel() > TrackingType.BLIND.getDetailLevel(), 
							mExecuteTimestamp >= readyForReportingDate));
				}
			} //try-with
			
			MailJob mailJob;
			
			// Stored with each freshly computed buffered count set below.
			int commitCount = TrackingDataImporter.getEventCommitCount();

			// check missing buffered event counts at first:
			for (String jId: trackingStatisticsForJobs.keySet())
			{
				TrackingStatisticsForJob tstatJob;
				
				tstatJob = trackingStatisticsForJobs.get(jId);
				
				// Jobs whose ref was null get no count lookup and keep whatever defaults
				// TrackingStatisticsForJob holds.
				if (tstatJob.mJobRef == -1)
					continue;
				
				TrackingStatisticsForJob tstatOldJob = null;
				
				// Reuse is allowed only when the previous run saw the same event count for this
				// job ID; any new event forces the buffered-data or database path.
				if (this.mTrackingStatisticsForAllJobs != null)
					tstatOldJob = this.mTrackingStatisticsForAllJobs.get(jId);
				
				// do we have basically the same data as was present before? If so: re-use
				if (tstatOldJob != null &&
					tstatOldJob.mEventCount == tstatJob.mEventCount)
				{
					// re-use old data:
					tstatJob.setUniqueOpens(tstatOldJob.getUniqueOpens());
					tstatJob.setUniqueClicks(tstatOldJob.getUniqueClicks());
					tstatJob.setUniqueMobileOpens(tstatOldJob.getUniqueMobileOpens());
					tstatJob.setUniqueMobileClicks(tstatOldJob.getUniqueMobileClicks());
				}
				else
				{
					// check else, if there is buffered event data:
					mailJob = LUIMain.getJobCache().getJob(jId);
					// If the job is not in the cache, the job is neither filled nor queued, so its
					// unique counts remain unset.
					if (mailJob != null)
					{
						boolean bufferedDataUsable = false;
						// if so: check what the current number of noted events is against tstatJob data:
						BufferedMailJobEventCounts counts;
						
						counts = mailJob.getmBufferedEventCounts();
						if (counts != null)
						{
							// Buffered counts are trusted only when their total matches the job
							// row's current event count; for example, 120 buffered against 125
							// current forces a query.
							bufferedDataUsable = (counts.mTotalEventsCount == tstatJob.mEventCount);
						}
						
						// existing data is NOT OK or absent:
						if (!bufferedDataUsable)
						{
							// Queues the job's tracker job ref, not tstatJob.mJobRef, for the
							// batch query below.
							eventCountJobRefs.add(mailJob.getmTrackerJobRef());
						}
						else
						{
							// data is ok and in synch:
							tstatJob.setUniqueOpens(counts.mUniqueViewedCount);
							tstatJob.setUniqueClicks(counts.mUniqueClickedCount);
							tstatJob.setUniqueMobileOpens(counts.mUniqueMobileViewCount);
							tstatJob.setUniqueMobileClicks(counts.mUniqueMobileClickedCount);
						}
					}
				}
			}
			
			// now fetch the values from database if needed:
			if (!eventCountJobRefs.isEmpty())
			{
				LUIMain.sLogger.log(mCurrentUser, "Retrieving tracking event statistics for " + eventCountJobRefs.size() + " jobs, this may take a while...");
				
				ZViewAndClickCountsForJobId viewAndClickCounts;
				// A single provider serves all queued jobs. Each result is matched back by job ID,
				// and results for IDs not in the map are ignored.
				TrackingStatisticsDataProvider trackingProvider = new TrackingStatisticsDataProvider(myConn, eventCountJobRefs);
				Iterator<ZViewAndClickCountsForJobId> counts = trackingProvider.getStatisticsForAllJobsInPeriod();
				while (counts.hasNext())
				{
					TrackingStatisticsForJob tstatJob;
					
					viewAndClickCounts = counts.next();
					
					// find the mail job:
					tstatJob = trackingStatisticsForJobs.get(viewAndClickCounts.mJobId);
					if (tstatJob != null)
					{
						tstatJob.setUniqueClicks(viewAndClickCounts.getUniqueClicks());
						tstatJob.setUniqueOpens(viewAndClickCounts.mUniqueViews);
						tstatJob.setUniqueMobileOpens(viewAndClickCounts.getUniqueMobileViews());
						tstatJob.setUniqueMobileClicks(viewAndClickCounts.getUniqueMobileClicks());
						
						// save:
						mailJob = LUIMain.getJobCache().getJob(viewAndClickCounts.mJobId);
						if (mailJob != null)
						{
							Integer variantsUnsubscribeCount;
							
							// A null unsubscribe count from the content variants is stored as 0.
							variantsUnsubscribeCount = mailJob.getContentVariants().getUnsubscribeCount(null);
							try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
							{ //try-with
								// Writing the buffer means the next run can take the buffered
								// path, provided the event count has not changed. The event count
								// is narrowed to int here.
								mailJob.updateBufferedEventCountsAndStore(
									new BufferedMailJobEventCounts(
										(int)tstatJob.mEventCount,
										viewAndClickCounts.mUniqueViews,
										viewAndClickCounts.getUniqueMobileViews(),
										viewAndClickCounts.getUniqueClicks(),
										viewAndClickCounts.getUniqueMobileClicks(),
										variantsUnsubscribeCount == null ? 0 : variantsUnsubscribeCount,
										viewAndClickCounts.getUniqueMobileUnsubscribes(),
										commitCount));
							}//try-with
						}
					}
				}
			}
			else
			{
				LUIMain.sLogger.log(mCurrentUser, "All buffered event counts are ok, report is ready.");
			}
			
			// sort for 'detailsForAllJobs':
			Vector<ZStatisticsForJob>	detailsForAllJobs;
			// Insertion sort by ascending send time, O(n²) in the number of jobs. The map iterates
			// in job ID order, and a job is inserted before the first job with an equal or later
			// send time. Among equal send times, the job with the greater ID therefore ends up
			// first.
			detailsForAllJobs = new Vector<ZStatisticsForJob>();
			
			boolean added;
			int addedIndex;
			
			for (TrackingStatisticsForJob tstatJob: trackingStatisticsForJobs.values())
			{
				addedIndex = 0;
				added = false;
				
				for (ZStatisticsForJob sortedJob: detailsForAllJobs)
				{
					if (tstatJob.mSendTime <= sortedJob.mSendTime)
					{
						detailsForAllJobs.add(addedIndex, tstatJob);
						added = true;
						break;
					}
					addedIndex++;
				}
				if (!added)
				{
					detailsForAllJobs.add(tstatJob);
					added = true;
				}
			}
			
			// Both fields are replaced together under the lock, so code that synchronizes on this
			// object never sees a new detail list paired with an old map.
			synchronized (this)
			{
				this.mDetailsForAllJobs = detailsForAllJobs;
				this.mTrackingStatisticsForAllJobs = trackingStatisticsForJobs;
			}
		}
		catch (SQLException | ZXObjectStoreException e)
		{
			// Database and object store failures are reported as an inability to build the result.
			throw new InternalServerException("Unable to determine report result", e);
		}
		catch (BounceProcessor.UnableToParseBounceDataException | RuntimeException | Error e)
		{
			// Also catches RuntimeException and Error, including the Error raised when refreshing
			// the period, and wraps them all in an InternalServerException.
			throw new InternalServerException("Error when refreshing bounce counts for statistics", e);
		}
	}


	@Override
	protected boolean isOrderBySupported()
	{
		// Bounce-based orderings are disallowed for this report, in addition to whatever the base
		// class adds.
		EnumSet<SystemReportOrderByType> unsupported = EnumSet.of(
				SystemReportOrderByType.UNBOUNCED,
				SystemReportOrderByType.BOUNCED);
				
			addDefaultDisallowedOrderByTypes(unsupported);	
			
			return !unsupported.contains(this.mOrderBy);
	}


	@Override
	protected boolean isOrderByColumnSupported(ReportColumn aOrderByColumn) 
	{
		EnumSet<ReportColumn> header;
		AggregationType aggregationType;
		
		// Rate and count columns are always orderable; the aggregation type adds its own grouping
		// columns. JOB_DETAILS adds the job ID and title but not the job count.
		header = EnumSet.of(
				ReportColumn.UNBOUNCED,
				ReportColumn.OPENED,
				ReportColumn.OPENED_MOBILE,
				ReportColumn.CLICKED,
				ReportColumn.CLICKED_MOBILE,
				ReportColumn.UNSUBSCRIBED
		);
				
		aggregationType = this.getAggregationType();
		if (aggregationType == AggregationType.LIST)
			header.addAll(EnumSet.of(
					ReportColumn.JOB_COUNT,
					ReportColumn.TIME_PERIOD,
					ReportColumn.LIST));
		else if (aggregationType == AggregationType.OWNER_SCOPE)
			header.addAll(EnumSet.of(
				ReportColumn.JOB_COUNT,
				ReportColumn.OWNER_SCOPE));
		else if (aggregationType == AggregationType.HOUR_OF_DAY)
			header.addAll(EnumSet.of(
				ReportColumn.JOB_COUNT,
				ReportColumn.TIME_PERIOD,
				ReportColumn.HOUR_OF_DAY));
		else if (aggregationType == AggregationType.DAY_OF_WEEK)
			header.addAll(EnumSet.of(
				ReportColumn.JOB_COUNT,
				ReportColumn.DAY_OF_WEEK,
				ReportColumn.TIME_PERIOD));
		else if (aggregationType == AggregationType.HOUR_OF_WEEK)
			header.addAll(EnumSet.of(
				ReportColumn.JOB_COUNT,
				ReportColumn.HOUR_OF_WEEK,
				ReportColumn.TIME_PERIOD));
		else if (aggregationType == AggregationType.JOB_DETAILS)
			header.addAll(EnumSet.of(
					ReportColumn.TIME_PERIOD,
					ReportColumn.JOB_ID, 
					ReportColumn.JOB_TITLE));
		else if (aggregationType == AggregationType.JOB_FOLDER)
			header.addAll(EnumSet.of(
					ReportColumn.JOB_COUNT,
					ReportColumn.TIME_PERIOD,
					ReportColumn.JOB_FOLDER));
		else
			header.addAll(EnumSet.of(
					ReportColumn.JOB_COUNT,
					ReportColumn.TIME_PERIOD));
			
		return header.contains(aOrderByColumn);
	}


	@Override
	public String getReportTitle(ResourceBundle aMessages) 
	{
		// The title comes only from the message bundle; a missing key raises
		// MissingResourceException.
		return aMessages.getString("explorer/reports/jobStatisticsReportPane.title.trackingStatistics");
	}


	@Override
	public String getReportTitleForInfoSheet(ResourceBundle aMessages) 
	{
		// The info sheet uses the same title as the report.
		return getReportTitle(aMessages);
	}


	@Override
	public boolean isValid()
	{
		// Returns false once the user's open rate setting differs from the one captured at
		// construction.
		return this.mOpenRateMetricEnabled == mCurrentUser.isOpenRateMetricEnabled();
	}
}
