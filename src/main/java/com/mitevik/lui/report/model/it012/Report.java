/*
 * Holds a report's ID, title, period settings, ordered list of event data sources and up to three
 * cached result buffers (sum, distribution and details), and guards them with a read-write lock
 * that Sync obtains for this object. Mutating methods take the write lock, change state and then
 * write the whole report to the object store under STORE_KEY_PREFIX plus the ID; the buffer and
 * reorder paths skip that write when the ID is -1. convertDataSources, resetAfterDataSourcesChange
 * and deleteJobRef drop the cached buffers after the source set changes. Database queries map the
 * sources' job refs to job IDs. moveToNewOwner reassigns user rights and moves the report between
 * the old and new owners' report trees.
 */
package com.mitevik.lui.report.model.it012;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.ActionModelBase;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.LUIActionFormModelBase;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DetailsReportResultBuffer;
import com.mitevik.lui.model.it019.DistributionReportResultBuffer;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.ReportResultDataBuffer;
import com.mitevik.lui.model.it019.SumReportResultBuffer;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.ReportDataSourceTreeNodeContent;
import com.mitevik.lui.model.v06.ReportFolderNodeContent;
import com.mitevik.lui.model.v06.ReportFolderTree;
import com.mitevik.lui.model.v06.ReportTreeNodeContent;
import com.mitevik.lui.report.model.ReportCache;
import com.mitevik.lui.report.model.ReportResultModel;
import com.mitevik.lui.res.LUIResources;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiFunction;

import javax.servlet.http.HttpSession;

/**
 * This is the master class for reports. The main responsibility of this class
 * is to serve as a container for datasources.
 */
//*******************************************************************************************************************************************************

public class Report 
extends LUIActionFormModelBase
implements Sync.ReadWriteTarget, Serializable, ReportResultModel
{

	/**
	 * Java serialization rejects a stream whose recorded serialVersionUID differs from this value,
	 * so changing it makes existing serialized reports unreadable.
	 */
	private static final long serialVersionUID = 8766584903930123185L;

	/**
	 * Holds the last data-source ID number handed out; getNextDataSourceID pre-increments it, so
	 * the first ID is "1". Copying a report carries it over so new sources do not collide with
	 * copied IDs.
	 */
	private int mNextDataSourceIdValue;
	/**
	 * Values of zero or below mark a report that makePersistent may still assign a real ID to; -1
	 * also stops the buffer, discard and reorder paths from writing to the store.
	 */
	private volatile Integer mID;
	private volatile String mTitle;
	private volatile UserReportPeriodSettings mUserReportPeriodSettings;
	/**
	 * List order matters: forEachDataSource reports positions in it, convertDataSources numbers
	 * IDs in this order, and changeDataSourceVectorPosition reorders it.
	 */
	private Vector<ReportEventDataSource> mEventDataSources;
	private volatile long mModificationTimestamp;
	/**
	 * Each of the three buffer fields is replaced or cleared on its own, keyed by the buffer's
	 * runtime type in setReportResultDataBufferInternal or by ReportType in the discard methods.
	 */
	private volatile SumReportResultBuffer mSumResultDataBuffer;
	private volatile DistributionReportResultBuffer mDistributionResultDataBuffer;
	private volatile DetailsReportResultBuffer mRecipientDetailsResultDataBuffer;
	/**
	 * Transient, so deserialization leaves it null; readObject creates a new lock.
	 */
	private transient volatile ReentrantReadWriteLock mAccessLock = new ReentrantReadWriteLock();

	/**
	 * The store key is this prefix followed by the numeric ID, e.g. ID 42 gives
	 * "report.it.Report.42".
	 */
	public static final String STORE_KEY_PREFIX = "report.it.Report.";

	/**
	 * Built from Class.toString(), so the key reads "class
	 * com.mitevik.lui.report.model.it012.Report#Report".
	 */
	public static final String SESSION_KEY_REPORT = Report.class + "#Report";
	/**
	 * getReportForCurrentArea reads this attribute when the session's application area is
	 * JOB_REPORT, and the other key for REPORT.
	 */
	public static final String SESSION_KEY_JOB_REPORT = 
			Report.class + "#JobReport";

	/**
	 * Passed as the length limit to Util.createIndexedTitle when moveToNewOwner builds a unique
	 * title.
	 */
	public static final int MAX_TITLE_LENGTH = 255;

	//*******************************************************************************************************************************************************

	public static class DataSourceTitleNotUniqueException extends
			Exception
	{
	}

	//*******************************************************************************************************************************************************

	public Report(Integer id, String title)
	{
		// Starts with default period settings, an empty source list and the ID counter at 0.
		this(id, title, new UserReportPeriodSettings(), null);
	}

	//*******************************************************************************************************************************************************

	public Report(Integer id, String title, Report srcReport)
	{
		// No explicit constructor call here, so the superclass no-argument constructor runs
		// implicitly.
		mID = id;
		mTitle = title;
		// The period settings are cloned so that the two reports do not share one settings object.
		mUserReportPeriodSettings =
				(UserReportPeriodSettings) srcReport.mUserReportPeriodSettings.clone();
		// The counter is copied before the sources are added, because the private addDataSource
		// below keeps each source's existing ID and does not advance the counter.
		mNextDataSourceIdValue = srcReport.mNextDataSourceIdValue;
		mEventDataSources = new Vector<ReportEventDataSource>();
		if (srcReport.mEventDataSources != null)
		{
			for (ReportEventDataSource dataSource : srcReport.mEventDataSources)
			{
				// Each new source is built from the original's name and the original, and it keeps
				// the original's ID. For example, sources "2" and "5" with a counter of 5 produce
				// a copy whose next new source gets "6".
				addDataSource(
					dataSource.getmID(),
					new ReportEventDataSource(dataSource.getmName(), dataSource));
			}
		}
	}

	//*******************************************************************************************************************************************************

	public Report(Integer id, String title, UserReportPeriodSettings userReportPeriodSettings, Vector<ReportEventDataSource> reportEventDataSources)
	{
		super();

		mID = id;
		mTitle = title;
		mUserReportPeriodSettings = userReportPeriodSettings;

		// Unlike the copying constructor, this path renumbers: each passed source goes through the
		// public addDataSource, so three sources get IDs "1", "2" and "3" in list order, leaving
		// the counter at 3.
		mNextDataSourceIdValue = 0;
		mEventDataSources = new Vector<ReportEventDataSource>();

		if (reportEventDataSources != null)
		{
			for (ReportEventDataSource dataSource : reportEventDataSources)
			{
				// The public addDataSource takes the write lock for each source. mAccessLock
				// already exists at this point because field initializers run right after super().
				addDataSource(new ReportEventDataSource(dataSource
						.getmName(), dataSource));
			}
		}
	}

	//*******************************************************************************************************************************************************

	public UserReportPeriodSettings getUserReportPeriodSettings()
	{
		// Returns the live settings object, not a copy.
		return mUserReportPeriodSettings;
	}

	//*******************************************************************************************************************************************************

	private void readObject(ObjectInputStream s)
			throws IOException,
				ClassNotFoundException
	{
		// defaultReadObject restores the non-transient fields; the steps below fill in what the
		// stream left null.
		s.defaultReadObject();

		// A stream without a source list still yields a usable empty list, so the loops over
		// mEventDataSources do not fail on null.
		if (mEventDataSources == null)
			mEventDataSources = new Vector<ReportEventDataSource>();

		// When the stream still carries the deprecated mPeriodSettings, it takes priority over any
		// mUserReportPeriodSettings value and is converted into it.
		if (mPeriodSettings != null)
		{
			// there is nothing in mUserReportPeriodSettings, initialize it
			// from mPeriodSettings
			mUserReportPeriodSettings =
					new UserReportPeriodSettings(mPeriodSettings);
			
			// mPeriodSettings is no longer used
			mPeriodSettings = null;
		}
		else if (mUserReportPeriodSettings == null)
		{
			// both fields are empty, use default
			mUserReportPeriodSettings = new UserReportPeriodSettings();
		}
		
		// Required after every deserialization because the lock field is transient.
		mAccessLock = new ReentrantReadWriteLock();
	}

	//*******************************************************************************************************************************************************

	public ReentrantReadWriteLock getAccessLock()
	{
		// Exposes the same lock instance that readObject recreates; callers must not cache it
		// across a deserialization.
		return mAccessLock;
	}

	//*******************************************************************************************************************************************************

	public void convertDataSources() throws InternalServerException
	{
		try (Sync.Lock lock = Sync.getWriteLock(this))
		{
			// Resetting to 0 makes the loop renumber every source from "1" in list order, whatever
			// IDs they had before.
			mNextDataSourceIdValue = 0;
			for (ReportEventDataSource dataSource : mEventDataSources)
			{
				dataSource.initID(getNextDataSourceID());
				// Only sources whose link location is MAIN are changed; their link location is set
				// to null.
				if (dataSource.getmLinkLocation() == TrackedLinkLocationType.MAIN)
				{
					// deliberately bypassing type safety via reflection to
					// reset the link location

					try
					{
						Method setMethod =
								ReportEventDataSource.class.getDeclaredMethod(
									"setmLinkLocation",
									TrackedLinkLocationType.class);
						setMethod.setAccessible(true);
						// The cast makes the null a single argument of the varargs invoke call,
						// rather than a null argument array.
						setMethod.invoke(dataSource, (TrackedLinkLocationType) null);
					}
					catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ex)
					{
						// Any reflection failure becomes an Error rather than a checked exception,
						// so callers see no new exception type.
						throw new Error("Not supposed to happen", ex);
					}
				}
			}
			// Clears all three buffers after the IDs change, and stores the report unless its ID
			// is -1.
			setReportResultDataBufferInternal(null);
		}
	}

	//*******************************************************************************************************************************************************

	public void store() throws InternalServerException
	{
		try (Sync.Lock lock = Sync.getWriteLock(this))
		{
			// Writes the whole report object under its ID key. Unlike the buffer paths, this
			// method does not check for the -1 ID.
			LUIMain.getStore().put(STORE_KEY_PREFIX + mID, this);
		}
		catch (ZXObjectStoreException ex)
		{
			throw new InternalServerException("Unable to store report", ex);
		}
	}

	//*******************************************************************************************************************************************************

	public void makePersistent() throws InternalServerException, InvalidUsageException
	{
		try (Sync.Lock lock = Sync.getWriteLock(this))
		{
			// Only reports whose ID is zero or negative can be made persistent; a positive ID
			// means the report already has a cache ID and raises InvalidUsageException.
			if (mID > 0)
				throw new InvalidUsageException();
			
			// The ID is assigned before storeReport so that the cache receives the report with its
			// final ID.
			mID = ReportCache.getNextReportId();
			LUIMain.getReportCache().storeReport(this);
		}
	}

	//*******************************************************************************************************************************************************

	@Override
	public boolean isUniqueTrackingSupportedForAllDataSources()
			throws InternalServerException
	{
		// assemble all job refs
		try (Sync.Lock lock = Sync.getReadLock(this);
				Connection cn = LUIMain.getMainDBConnection();
				Statement stmt = cn.createStatement();)
		{
			// Holds the job refs of all sources. The TreeSet removes duplicates, so a job shared
			// by two sources is queried once.
			TreeSet<Integer> jobRefs = new TreeSet<Integer>();
			for (ReportEventDataSource dataSource : mEventDataSources)
			{
				// The check runs before any refs are gathered, so a single such source returns
				// false without touching the database.
				if (dataSource.ismIncludeAllForwardLevels())
				{
					// this definitely disqualifies the report from being used
					// for unique tracking
					return false;
				}
	
				int[] thisDataSourceJobRefs =
						dataSource.getSelectedJobRefs();
	
				for (int jobRef : thisDataSourceJobRefs)
				{
					jobRefs.add(jobRef);
				}
			}
	
			if (jobRefs.isEmpty())
			{
				// A report with no selected jobs answers true without running the query.
				return true; // empty sources are quite fine
			}
	
			String sql =
					"select job_id from " + JobsTable.name() + " where ref in ("
							+ Util.collectionToSeparatedList(jobRefs, ",") + ")";
	
			JobCache jc = LUIMain.getJobCache();
	
			// The result set is closed together with the statement when the try-with-resources
			// block ends.
			ResultSet rs = stmt.executeQuery(sql);
	
			while (rs.next())
			{
				// Jobs the job cache does not return are skipped and cannot turn the answer to
				// false.
				MailJob mailJob = jc.getJob(rs.getString(1));
				if (mailJob == null)
				{
					continue;
				}
	
				// Support is judged against each job's own send time, so the same tracking type
				// can pass for one job and fail for another.
				if (mailJob
						.getmTrackingInfo()
						.getmType()
						.isUniqueEventCountSupported(
							mailJob.getmSendDate().getTime()))
				{
					continue;
				}
	
				return false;
			}
	
			return true;
		}
		catch (SQLException ex)
		{
			throw new InternalServerException(
				"Unable to determine if unique tracking is supported",
				ex);
		}
	}

	//*******************************************************************************************************************************************************


	@Override
	public void setReportResultDataBuffer(ReportResultDataBuffer<?> buffer)
			throws InternalServerException
	{
		// Both public setters funnel into setReportResultDataBufferInternal while holding the
		// write lock that it asserts.
		try (Sync.Lock lock = Sync.getWriteLock(this))
		{
			setReportResultDataBufferInternal(buffer);
		}
	}
	
	//*******************************************************************************************************************************************************
	
	public void setReportResultDataBuffer(DetailsReportResultBuffer buffer) throws InternalServerException
	{
		// This overload behaves the same as the generic one. It takes the write lock and replaces
		// only the details buffer.
		try (Sync.Lock lock = Sync.getWriteLock(this))
		{
			setReportResultDataBufferInternal(buffer);
		}
	}
	
	//*******************************************************************************************************************************************************

	private void setReportResultDataBufferInternal(ReportResultDataBuffer<?> buffer) throws InternalServerException
	{
		// Callers must already hold the write lock; the assertion is checked only when assertions
		// are enabled.
		assert Sync.hasWriteLock(this);
		
		// A null argument is the signal to clear all three buffers at once. A non-null buffer
		// replaces only the field matching its runtime type and leaves the other two as they are.
		if (buffer == null)
		{
			// set all fields to null to free everything we had
			mSumResultDataBuffer = null;
			mDistributionResultDataBuffer = null;
			mRecipientDetailsResultDataBuffer = null;
		}
		else
		{
			if (buffer instanceof SumReportResultBuffer)
				mSumResultDataBuffer = (SumReportResultBuffer) buffer;
			else if (buffer instanceof DistributionReportResultBuffer)
				mDistributionResultDataBuffer = (DistributionReportResultBuffer) buffer;
			else if (buffer instanceof DetailsReportResultBuffer)
				mRecipientDetailsResultDataBuffer = (DetailsReportResultBuffer) buffer;
		}
		// Every call ends in a store for reports whose ID is not -1, even when the buffer matched
		// none of the three types.
		if (mID != -1)
		{
			store();
		}		
	}

	//*******************************************************************************************************************************************************

	public void resetAfterDataSourcesChange() throws InternalServerException
	{
		try (Sync.Lock lock = Sync.getWriteLock(this))
		{
			// Same effect as convertDataSources' final step: all buffers cleared, then stored
			// unless the ID is -1.
			setReportResultDataBufferInternal(null);
		}
	}

	//*******************************************************************************************************************************************************

	public SumReportResultBuffer getSumResultDataBuffer()
	{
		// The three getters read volatile fields without taking the lock; a buffer can be cleared
		// right after it is returned.
		return mSumResultDataBuffer;
	}

	//*******************************************************************************************************************************************************

	public DistributionReportResultBuffer getDistributionResultDataBuffer()
	{
		return mDistributionResultDataBuffer;
	}
	
	//*******************************************************************************************************************************************************

	public DetailsReportResultBuffer getRecipientDetailsResultDataBuffer()
	{
		return mRecipientDetailsResultDataBuffer;
	}
	
	//*******************************************************************************************************************************************************

	public boolean isDistributionResultBufferOutdated() throws SQLException
	{
		try (Sync.Lock lock = Sync.getReadLock(this))
		{
			if (mDistributionResultDataBuffer == null)
			{
				// A missing buffer counts as outdated, so the discard path treats null and stale
				// alike.
				return true;
			}
			
			try (Connection cn = LUIMain.getMainDBConnection())
			{
				// Passes the live source list, not the copies made by getmEventDataSources, while
				// the read lock is held.
				return mDistributionResultDataBuffer.isBufferOutdated(cn, mEventDataSources, false);
			}
		}
	}
	
	//*******************************************************************************************************************************************************

	public boolean isSumResultBufferOutdated() throws SQLException
	{
		try (Sync.Lock lock = Sync.getReadLock(this))
		{
			if (mSumResultDataBuffer == null)
			{
				// Same rule as the distribution check: null means outdated.
				return true;
			}
			
			try (Connection cn = LUIMain.getMainDBConnection())
			{
				// Passes the live source list under the read lock, as the distribution check does.
				return mSumResultDataBuffer.isBufferOutdated(cn, mEventDataSources, false);
			}
		}
	}
	
	//*******************************************************************************************************************************************************

	public boolean isDetailsResultBufferOutdated() throws SQLException
	{
		try (Sync.Lock lock = Sync.getReadLock(this))
		{
			if (mRecipientDetailsResultDataBuffer == null)
			{
				// Same rule as the other two checks: null means outdated.
				return true;
			}
			
			try (Connection cn = LUIMain.getMainDBConnection())
			{
				// Passes the live source list under the read lock, like the other two checks.
				return mRecipientDetailsResultDataBuffer.isBufferOutdated(cn, mEventDataSources, false);
			}
		}
	}
	
	//*******************************************************************************************************************************************************
	
	@Override
	public void discardReportResultBufferIfOutdated(ReportType type) throws InternalServerException
	{
		try (Sync.Lock lock = Sync.getWriteLock(this))
		{
			// A null type covers all three kinds. For example, SUM checks and possibly clears only
			// the sum buffer, while null checks distribution, sum and details in that order. Each
			// check takes the read lock while this write lock is held and opens its own database
			// connection.
			if (type == null || type == ReportType.DISTRIBUTION)
			{
				if (isDistributionResultBufferOutdated())
				{
					mDistributionResultDataBuffer = null;
				}
			}

			if (type == null || type == ReportType.SUM)
			{
				if (isSumResultBufferOutdated())
				{
					mSumResultDataBuffer = null;
				}
			}

			if (type == null || type == ReportType.DETAILS)
			{
				if (isDetailsResultBufferOutdated())
				{
					mRecipientDetailsResultDataBuffer = null;
				}
			}

			// The report is stored even when no buffer was cleared, unless its ID is -1.
			if (mID != -1)
			{
				store();
			}
		}
		catch (SQLException ex)
		{
			// A database failure in any of the checks aborts the rest, so later buffers are
			// neither checked nor stored.
			throw new InternalServerException(
				"Unable to discard report result buffer",
				ex);
		}
	}

	//*******************************************************************************************************************************************************
	
	@Override
	public void discardReportResultBuffer(ReportType type) throws InternalServerException
	{
		try (Sync.Lock lock = Sync.getWriteLock(this))
		{
			// Same type rule as discardReportResultBufferIfOutdated, but clears without asking
			// whether the buffer is outdated.
			if (type == null || type == ReportType.DISTRIBUTION)
			{
				mDistributionResultDataBuffer = null;
			}

			if (type == null || type == ReportType.SUM)
			{
				mSumResultDataBuffer = null;
			}

			if (type == null || type == ReportType.DETAILS)
			{
				mRecipientDetailsResultDataBuffer = null;
			}

			if (mID != -1)
			{
				store();
			}
		}
	}

	//*******************************************************************************************************************************************************

	public Integer getReportID()
	{
		return mID;
	}

	//*******************************************************************************************************************************************************

	@Override
	public String getReportTitle()
	{
		return mTitle;
	}

	//*******************************************************************************************************************************************************

	public void rename(String newTitle) throws InternalServerException
	{
		try (Sync.Lock lock = Sync.getWriteLock(this))
		{
			// Sets the title and writes the report to the store at once. No length or uniqueness
			// rule is applied here, unlike the title handling in moveToNewOwner.
			mTitle = newTitle;
			store();
		}
	}

	//*******************************************************************************************************************************************************
	
	@Override
	@ActionModelBase.IsGetterWithRequiredSetter(methodName="setPeriodSettings")
	public UserReportPeriodSettings getPeriodSettings()
	{
		// The annotation names setPeriodSettings as the setter that ActionModelBase requires to go
		// with this getter.
		return mUserReportPeriodSettings;
	}
	
	//*******************************************************************************************************************************************************

	public void setPeriodSettings(UserReportPeriodSettings settings)
	{
		// The caller must hold the write lock. The settings are not written to the store here;
		// that happens on a later store call.
		assert Sync.hasWriteLock(this);
		
		// petrify is called on the passed object before this report keeps a reference to it.
		settings.petrify();
		mUserReportPeriodSettings = settings;
	}

	//*******************************************************************************************************************************************************

	public long getmModificationTimestamp()
	{
		return mModificationTimestamp;
	}

	//*******************************************************************************************************************************************************

	public Integer forEachDataSource(BiFunction<
			Integer,
			ReportEventDataSource,
			Boolean> processor)
	{
		try (Sync.Lock lock = Sync.getReadLock(this))
		{
			// Every source is visited under the read lock. The result is the index of the last
			// source for which the processor returned true, or null if there was none; for
			// example, true at indices 0 and 2 gives 2.
			Integer result = null;
			for (int i = 0; i < mEventDataSources.size(); i++)
			{
				if (processor.apply(i, mEventDataSources.get(i)))
					result = i;
			}
			return result;
		}
	}

	//*******************************************************************************************************************************************************

	@Override
	public Vector<ReportEventDataSource> getEventDataSources()
	{
		return getmEventDataSources();
	}
	
	//*******************************************************************************************************************************************************

	@ActionModelBase.IsGetterWithRequiredSetter(methodName="setEventDataSources")
	public Vector<ReportEventDataSource> getmEventDataSources()
	{
		try (Sync.Lock lock = Sync.getReadLock(this))
		{
			// Returns a new vector of new ReportEventDataSource objects built from each element,
			// so adding, removing or reordering entries in the result leaves the report's own list
			// unchanged.
			Vector<ReportEventDataSource> clones = new Vector<ReportEventDataSource>();
			for (int i = 0; i < mEventDataSources.size(); i++)
			{
				clones.add(new ReportEventDataSource(mEventDataSources.elementAt(i)));
			}
			return clones;
		}
	}

	//*******************************************************************************************************************************************************

	public String getFirstDataSourceID()
	{
		try (Sync.Lock lock = Sync.getReadLock(this))
		{
			// Vector.firstElement throws NoSuchElementException on an empty list, so callers need
			// at least one source.
			return mEventDataSources.firstElement().mID;
		}
	}

	//*******************************************************************************************************************************************************

	public int getDataSourceCount()
	{
		try (Sync.Lock lock = Sync.getReadLock(this))
		{
			// Counts the sources under the read lock.
			return mEventDataSources.size();
		}
	}
	
	//*******************************************************************************************************************************************************

	private String getNextDataSourceID()
	{
		// Pre-increment: with the counter at 0 this returns "1" and leaves 1. Every caller holds
		// the write lock or runs inside a constructor.
		return String.valueOf(++mNextDataSourceIdValue);
	}

	//*******************************************************************************************************************************************************

	public void addDataSource(ReportEventDataSource dataSource)
	{
		try (Sync.Lock lock = Sync.getWriteLock(this))
		{
			// The ID is drawn and the source appended under one write lock, so two concurrent adds
			// cannot take the same number.
			addDataSource(getNextDataSourceID(), dataSource);
		}
	}
	
	//*******************************************************************************************************************************************************

	private void addDataSource(String dataSourceID, ReportEventDataSource dataSource)
	{
		// The ID is set on the source before it becomes visible in the list; duplicate IDs are not
		// checked here.
		dataSource.initID(dataSourceID);		
		mEventDataSources.add(dataSource);
	}

	//*******************************************************************************************************************************************************

	public ReportEventDataSource removeDataSourceByID(String dataSourceID)
	{
		try (Sync.Lock lock = Sync.getWriteLock(this))
		{
			for (ReportEventDataSource dataSource : mEventDataSources)
			{
				// IDs are compared with Util.areObjectsEqual rather than equals on dataSource.mID.
				if (Util.areObjectsEqual(dataSource.mID, dataSourceID))
				{
					LUIMain.sLogger.log(
						this,
						"Removing event datasource '"
								+ dataSource.getmName()
								+ "' from report");
					// Removing inside the for-each loop is followed by an immediate return, so the
					// iterator is not advanced afterwards and no ConcurrentModificationException
					// occurs. The report is not stored and buffers are not cleared here.
					mEventDataSources.remove(dataSource);
					return dataSource;
				}
			}
	
			return null;
		}
	}

	//*******************************************************************************************************************************************************

	public ReportEventDataSource getDataSourceByID(String dataSourceID)
	{
		try (Sync.Lock lock = Sync.getReadLock(this))
		{
			// Returns the live element, not a copy, so changes made through it alter the report
			// directly.
			for (ReportEventDataSource dataSource : mEventDataSources)
			{
				if (Util.areObjectsEqual(dataSource.mID, dataSourceID))
				{
					return dataSource;
				}
			}
	
			return null;
		}
	}

	//*******************************************************************************************************************************************************

	public ReportEventDataSource renameDataSource(
			String dataSourceID,
			String newTitle)
			throws
				DataSourceTitleNotUniqueException,
				InternalServerException,
				CacheBase.InvalidEmptyEntryNameException
	{
		// An empty or null title is rejected before the lock is taken.
		if (newTitle == null || newTitle.isEmpty())
		{
			throw new CacheBase.InvalidEmptyEntryNameException();
		}

		try (Sync.Lock lock = Sync.getWriteLock(this))
		{
			// The source being renamed is skipped, so renaming a source to its current name
			// passes. The duplicate check runs before the ID lookup, so a taken name raises the
			// exception even when the ID is unknown.
			for (ReportDataSource ds : mEventDataSources)
			{
				if (!ds.mID.equals(dataSourceID) && ds.getmName().equals(newTitle))
				{
					throw new DataSourceTitleNotUniqueException();
				}
			}

			ReportEventDataSource dataSource = getDataSourceByID(dataSourceID);

			// An unknown ID returns null without storing anything.
			if (dataSource != null)
			{
				dataSource.rename(newTitle);
				store();
			}

			return dataSource;
		}
	}
	
	//*******************************************************************************************************************************************************
	
	public ReportEventDataSource changeDataSourceColor(String dataSourceID, Color newColor)
			throws
				InternalServerException
	{
		try (Sync.Lock lock = Sync.getWriteLock(this))
		{
			// An unknown ID changes nothing and returns null; otherwise the color change is stored
			// immediately.
			ReportEventDataSource dataSource = getDataSourceByID(dataSourceID);

			if (dataSource != null)
			{
				dataSource.changeColor(newColor);
				store();
			}

			return dataSource;
		}
	}

	//*******************************************************************************************************************************************************

	@Override
	public StringBuilder appendLogMessagePart(StringBuilder sb)
	{
		sb.append("Report ");
		// IDs from 0 upward are printed. For example, ID 12 with title Q3 gives "Report 12 'Q3'",
		// and ID -1 with no title gives "Report <untitled>".
		if (mID > -1)
		{
			sb.append(mID);
			sb.append(' ');
		}

		if (mTitle != null)
		{
			sb.append('\'');
			sb.append(mTitle);
			sb.append('\'');
		}
		else
		{
			sb.append("<untitled>");
		}

		return sb;
	}

	//*******************************************************************************************************************************************************

	@Override
	public boolean isBounceAccessPossible() throws SQLException, InternalServerException
	{
		try (Sync.Lock lock = Sync.getReadLock(this))
		{
			// Every source must allow bounce access; the loop stops at the first refusal, and an
			// empty report answers true.
			for (int i = 0; i < mEventDataSources.size(); i++)
			{
				if (!mEventDataSources.elementAt(i).isBounceAccessPossible())
				{
					return false;
				}
			}
	
			return true;
		}
	}

	//*******************************************************************************************************************************************************

	public Vector<String> getSelectedJobIDs()
			throws InternalServerException
	{
		Vector<String> result = new Vector<String>();

		TreeSet<Integer> refs = new TreeSet<Integer>();
		// Only gathering the refs needs the report lock; it is released before the database query,
		// so the query runs without holding it.
		try (Sync.Lock lock = Sync.getReadLock(this))
		{
			if (mEventDataSources != null)
			{
				for (ReportEventDataSource ds : mEventDataSources)
				{
					int[] dsRefs = ds.getSelectedJobRefs();
					for (int ref : dsRefs)
					{
						refs.add(ref);
					}
				}
			}
		}

		// With no refs the method returns an empty vector without opening a connection. This also
		// meets convertToSeparatedList's need for a non-empty set.
		if (refs.isEmpty())
		{
			return result;
		}

		try
			(Connection connection = LUIMain.getMainDBConnection();
			Statement statement = connection.createStatement())
		{

			// The distinct keyword keeps a job that appears under several refs from being listed
			// twice.
			String sql =
					"select distinct job_id from "
							+ JobsTable.name()
							+ " where ref in ("
							+ convertToSeparatedList(refs)
							+ ")";

			ResultSet rs = statement.executeQuery(sql);

			while (rs.next())
			{
				result.add(rs.getString(1));
			}
			return result;
		}
		catch (SQLException ex)
		{
			throw new InternalServerException(
				"Unabled to determine the jobs referenced by the report datasources",
				ex);
		}
	}
	
	//*******************************************************************************************************************************************************

	private static String convertToSeparatedList(TreeSet<Integer> refs)
	{
		// The set must hold at least one ref, because the first it.next() throws
		// NoSuchElementException on an empty set. TreeSet iterates in ascending order, so {7, 3,
		// 12} gives "3,7,12".
		Iterator<Integer> it = refs.iterator();
		StringBuilder sb = new StringBuilder(it.next().toString());
		while (it.hasNext())
		{
			sb.append(',');
			sb.append(it.next().toString());
		}
		return sb.toString();
	}

	//*******************************************************************************************************************************************************

	public static Report getReportForCurrentArea(HttpSession session)
	{
		// Only the REPORT and JOB_REPORT areas map to a session attribute; any other area returns
		// null without reading the session.
		ApplicationArea aa = ApplicationArea.get(session);
		if (aa == ApplicationArea.REPORT)
		{
			return (Report) session
					.getAttribute(SESSION_KEY_REPORT);
		}
		else if (aa == ApplicationArea.JOB_REPORT)
		{
			return (Report) session
					.getAttribute(SESSION_KEY_JOB_REPORT);
		}

		return null;
	}

	//*******************************************************************************************************************************************************

	public void moveToNewOwner(User oldOwner, User newOwner) 
			throws 
			SQLException, 
			InternalServerException, 
			ExceptionAwareIterator.IteratorException
	{
		User effectiveOldOwner = null; // might end up being a different user if
										// the report had been owned by a
										// group-mate earlier
		// the new owner's report tree as it is before the rights below are set: a tree made for an owner who never
		// logged in holds every report the owner has rights for, and the report is added to it below
		ReportFolderTree newOwnerTree = (ReportFolderTree) ScopeSharedTreeType.REPORTS.get(newOwner);
		// Everything from here to the end of this block changes user rights under the report's
		// write lock; the tree updates further down run after that lock is released.
		try (Sync.Lock lock = Sync.getWriteLock(this))
		{
			// set the new owner first because we must take care to not remove
			// the rights for the new owner if the new owner happens to belong
			// to the same group as the old owner
			newOwner.setRightsForReport(
				mID,
				UserRightType.ROLE_REPORT_CREATOR);

			String newOwnerGroup = newOwner.getmGroup();
			if (newOwnerGroup != null)
			{
				LUIMain.sLogger.log(
					mID
							+ ": New owner is now: "
							+ newOwner.getmName()
							+ "/"
							+ newOwner.getmGroupName());
			}
			else
			{
				LUIMain.sLogger.log(
					mID + ": New owner is now: " + newOwner.getmName());
			}

			// Without a known old owner, rights are cleared for every account that has a group
			// different from the new owner's. Accounts without a group and users the user cache
			// does not return are skipped. The first user found who still had rights becomes
			// effectiveOldOwner for the tree move below.
			if (oldOwner == null)
			{
				// take out rights from everybody in the hosted DB
				for (Iterator<?> it = LUIMain.getAccounts(); it.hasNext();)
				{
					UserAccount account = (UserAccount) it.next();
					if (account.getmGroup() == null)
					{
						continue;
					}

					if (account.getmGroup().equals(newOwnerGroup))
					{
						// the new owner belongs to the same group
						continue;
					}

					User otherUser =
							LUIMain.getUserCache().getUser(
								account.getmSeqNo());
					if (otherUser == null)
					{
						continue;
					}

					if (effectiveOldOwner == null
							&& otherUser.getRightsForReport(mID) != null)
					{
						effectiveOldOwner = otherUser;
					}

					otherUser.setRightsForReport(mID, null);
				}
			}
			else
			{
				String oldOwnerGroup = oldOwner.getmGroup();
				// If the old owner has no group, an empty group, or the new owner's group, only
				// the old owner's own rights are cleared. Otherwise every cached member of the old
				// owner's group loses them.
				if (oldOwnerGroup == null || oldOwnerGroup.isEmpty()
						|| oldOwnerGroup.equals(newOwnerGroup))
				{
					oldOwner.setRightsForReport(mID, null);
				}
				else
				{
					Vector<?> oldOwnerGroupMembers =
							LUIMain.getGroupMembers(oldOwner);
					for (int i = 0; i < oldOwnerGroupMembers.size(); i++)
					{
						UserAccount account =
								(UserAccount) oldOwnerGroupMembers.elementAt(i);

						User otherUser =
								LUIMain.getUserCache().getUser(
									account.getmSeqNo());
						if (otherUser == null)
						{
							continue;
						}

						otherUser.setRightsForReport(mID, null);
					}
				}

				// A given old owner is always used as effectiveOldOwner, even when group members
				// lost rights too.
				effectiveOldOwner = oldOwner;
			}
		}
		catch (ZXObjectStoreException | ZXRemoteException ex)
		{
			throw new InternalServerException(ex);
		}

		// effectiveOldOwner may still be null here, and it is passed to isSameScope as it is. The
		// tree work below runs only when that call returns false.
		if (!newOwner.isSameScope(effectiveOldOwner))
		{
			try
			{
				// report rights changed => time to update the report trees
				String newParentSeqNo = newOwnerTree.getmRootSeqNo();

				// which will come in handy right away
				ReportTreeNodeContent nodeContentTemplate =
						new ReportTreeNodeContent(this);

				// With no effectiveOldOwner, or when the report node is not found in the old tree,
				// newParentSeqNo stays at the new tree's root and the report is added there.
				if (effectiveOldOwner != null)
				{
					// remove the report from the report tree of the old owner
					ReportFolderTree oldOwnerTree =
							(ReportFolderTree) ScopeSharedTreeType.REPORTS.get(
								effectiveOldOwner);

					String oldReportSeqNo =
							oldOwnerTree
								.getNodeSeqNoByContent(nodeContentTemplate);
					if (oldReportSeqNo != null)
					{
						// found :). Fetch the path to the node
						LinkedList<TreeViewNode.BackupInfo> path =
								oldOwnerTree.getPathForNode(oldReportSeqNo);

						// create the respective nodes at the new owner
						if (path != null)
						{
							try
							{
								// Walks the path from its last entry back to the first. Each
								// folder entry descends one level in the new owner's tree: it
								// reuses a child folder with the same name under the current
								// parent, or else creates one. Entries that are not folders are
								// skipped. For example, folders A then B give root, then A, then B
								// as the parent.
								for (int i = path.size() - 1; i >= 0;)
								{
									TreeViewNode.BackupInfo bi = path.get(i--);
									TreeViewNodeContent content =
											bi.mContent;
									if (content instanceof ReportFolderNodeContent)
									{
										// try to find the report folder in the
										// tree
										String childSeqNoToUse = null;
										for (Iterator<?> it =
												newOwnerTree.getChildSeqNos(
													newParentSeqNo); it
													.hasNext();)
										{
											String childSeqNo =
													(String) it.next();
											TreeViewNodeContent nodeContent =
													newOwnerTree.getNodeContent(childSeqNo);
											if (!(nodeContent instanceof ReportFolderNodeContent))
											{
												continue;
											}
											// Folder names are matched with equals, so the match
											// is case-sensitive.
											if (((ReportFolderNodeContent) nodeContent)
												.getFolderName()
												.equals(
													((ReportFolderNodeContent) content)
														.getFolderName()))
											{
												// found a node for the same
												// folder
												childSeqNoToUse = childSeqNo;
												break;
											}
										}

										if (childSeqNoToUse != null)
										{
											// found a node
											newParentSeqNo = childSeqNoToUse;
										}
										else
										{
											// not found, create the folder
											newParentSeqNo =
													newOwnerTree
														.createNode(
															newParentSeqNo,
															content);
										}
									}
								}
							}
							catch
								(TreeViewTree.NodeNotFoundException
								| TreeViewNode.ChildInvalidInParentException
								| TreeViewNode.AddChildNotSupportedException ex)
							{
								throw new Error("Not supposed to happen", ex);
							}
						}

						// The node is removed from the old tree only after its folder path has
						// been copied, since getPathForNode needs the node to still exist.
						oldOwnerTree.removeSubtreeKeepReferencedObjects(oldReportSeqNo);
						oldOwnerTree.getTreeType().saveForUser(effectiveOldOwner, oldOwnerTree);
					}
				}

				// make the title unique for the new owner
				String newTitle = mTitle;
				boolean titleChanged = false;
				try (Sync.Lock lock =
						Sync.getLock(
							ReportCache.MULTI_REPORT_LOCK,
							newOwner))
				{
					// Index 1 stands for the plain title. Each clash builds a new title from the
					// original title with the next index (2, 3, ...) within MAX_TITLE_LENGTH, and
					// the ID is passed to existsReportWithTitle along with the title and new
					// owner.
					int uniqueTitleIndex = 1;
					while (LUIMain.getReportCache().existsReportWithTitle(newTitle, newOwner, mID)) 
					{
						newTitle = Util.createIndexedTitle(mTitle, ++uniqueTitleIndex, Report.MAX_TITLE_LENGTH);
					}
					
					// The node template is updated too, so the tree node created below shows the
					// new title.
					if (!mTitle.equals(newTitle)) 
					{
						// rename the report as well
						nodeContentTemplate.setReportTitle(newTitle);
						mTitle = newTitle;
						titleChanged = true;
						store();
					}
				}

				// The summary update runs after the multi-report lock has been released.
				if (titleChanged)
				{
					LUIMain.getReportCache().updateReportSummary(mID);
				}
				
				// add the report under the parent node
				newParentSeqNo =
						newOwnerTree.createNode(
							newParentSeqNo,
							nodeContentTemplate);

				// create the initial nodes for the new report
				newOwnerTree.createInitialNodesForReport(
					this,
					newParentSeqNo);
				
				// save the new owner tree
				newOwnerTree.getTreeType().saveForUser(newOwner, newOwnerTree);				
			}
			catch (TreeViewTree.NodeNotFoundException | TreeViewNode.ChildInvalidInParentException
					| TreeViewNode.AddChildNotSupportedException ex)
			{
				// Tree errors here become an Error, so callers see no new checked exception.
				throw new Error("Not supposed to happen", ex);
			}
		}
	}

	//*******************************************************************************************************************************************************

	public void changeDataSourceVectorPosition(String dataSourceID, int newPos) throws InternalServerException
	{
		try
		(Sync.Lock lock = Sync.getWriteLock(this))
		{
			// An unknown ID leaves the list untouched and skips both the store and the summary
			// update.
			ReportEventDataSource dataSource = getDataSourceByID(dataSourceID);
			if (dataSource != null) 
			{
				mEventDataSources.remove(dataSource);
				// The clamp uses the size after removal. For example, with four sources, moving
				// one to 10 clamps to 3 (the end), and -5 clamps to 0 (the front).
				newPos = Math.min(Math.max(0, newPos), mEventDataSources.size());
				mEventDataSources.add(newPos, dataSource);
				if (mID != -1)
				{
					store();
				}
				// The summary is updated even when the ID is -1; an SQLException from it is
				// wrapped as InternalServerException.
				LUIMain.getReportCache().updateReportSummary(mID);
			}
		} 
		catch (SQLException e) 
		{
			throw new InternalServerException("Could not store report", e);
		}
	}

	//*******************************************************************************************************************************************************
	
	public String makeNameUnique(String name, LUIResources resources)
	{
		// The caller must hold the write lock for the whole check-and-return, or another thread
		// could add the same name in between.
		assert Sync.hasWriteLock(this);
		
		String format = resources.getString("app.msg.copyOfForFirstCopy");
		
		final String originalName = name;
		int copyIndex = 1;

		// The name is first tried as given. The first clash formats the original name with the
		// first-copy message and index 1; later clashes switch to the subsequent-copies message
		// with 2, 3 and so on. Every attempt is built from originalName, never from the previous
		// attempt.
		while (containsDataSourceWithName(name)) 
		{
			name = Util.format(format, new Object[] { originalName, copyIndex });

			copyIndex++;
			// The format switch happens once, after the first attempt, when the index first
			// reaches 2.
			if (copyIndex == 2) 
			{
				format = resources.getString("app.msg.copyOfForSubsequentCopies");
			}
		}
		return name;
	}
	
	//*******************************************************************************************************************************************************
	
	public boolean containsDataSourceWithName(String name) {
		
		assert Sync.hasWriteLock(this);
		
        // Names are compared with equals, so the match is exact and case-sensitive; the write lock
        // is asserted even though nothing is changed.
        for (ReportDataSource ds : mEventDataSources)
        {
            if (ds.getmName().equals(name))
            {
                return true;
            }
        }
        
        return false;
	}
	
	//*******************************************************************************************************************************************************

	public void deleteJobRef(int jobRef, ReportFolderTree reportTree, CacheScope scope) throws InternalServerException
	{
		try (Sync.Lock lock = Sync.getWriteLock(this))
		{
			// Iterates a shallow clone because the invalid-source path can remove entries from
			// mEventDataSources during the loop, which would break iteration over the live vector.
			for (ReportEventDataSource eventDS : (Vector<ReportEventDataSource>) mEventDataSources.clone())
			{
				try
				{
					eventDS.removeJobRef(jobRef);
					// The report is stored after each source that stays valid, so the store may be
					// written once per source.
					store();
				}
				catch (ReportDataSource.DataSourceInvalidAfterJobRefRemovedException ex)
				{
					LUIMain.sLogger.log(
						this,
						"Removing event datasource '"
								+ eventDS.getmName()
								+ "' from report because it contains no more jobs");
					try
					{
						ReportDataSourceTreeNodeContent content = 
								new ReportDataSourceTreeNodeContent(mID, eventDS.getmID());
						// The tree node is looked up by report ID and source ID. When a node is
						// found, it is deleted and the tree is saved for the given scope. When
						// none is found, the source is removed from the report directly.
						String nodeSeqNo = reportTree.getNodeSeqNoByContent(content);
						if (nodeSeqNo != null)
						{
							reportTree.deleteNode(nodeSeqNo, null);
							reportTree.getTreeType().saveForUser(scope, reportTree);
						}
						else
						{
							removeDataSourceByID(eventDS.getmID());
						}
					}
					catch (TreeViewTree.NodeNotFoundException ex2)
					{
						// safe to ignore
					}
					catch (TreeViewNode.NodeCannotBeDeletedException | TreeViewNode.InnerContentException ex2)
					{
						throw new Error("not supposed to happen", ex2);
					}
				}
			}
			
			// All three buffers are cleared at the end, whether or not any source was changed;
			// this also stores the report unless its ID is -1.
			discardReportResultBuffer(null);
		}
	}

	//*******************************************************************************************************************************************************

	public void detectPossibleDeadlock(Sync.LockedObjectList locksHeldByCurrentThread, boolean recordStatistics)
	{
        // detects deadlocks caused by invalid usage of locks
        boolean ok =
        		// lower level locks
                Sync.checkNoLowerLevelLockWarnings(
                    "Report",
                    locksHeldByCurrentThread,
                    LOWER_LEVEL_LOCK_CLASSES,
                    LUIMain.sLogger)
                		// same-level locks
                & Sync.checkNoSameLevelLockWarnings(
                    locksHeldByCurrentThread,
                    Report.class,
                    ReportCache.MULTI_REPORT_LOCK,
                    LUIMain.sLogger);

        // The non-short-circuit & makes both checks run, so same-level warnings are still logged
        // when a lower-level warning has already failed. The assertion only fails when assertions
        // are enabled; otherwise the warnings are just logged.
        assert ok;		
	}
	
	//*******************************************************************************************************************************************************
	
	public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES =
			Collections.emptySet();
	
	/**
	 * Read only by readObject, which converts it into mUserReportPeriodSettings and then sets it
	 * to null.
	 */
	@Deprecated
	private volatile ReportResultPeriodSettings mPeriodSettings;
	
}
