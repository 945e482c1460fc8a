package com.mitevik.lui.report;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.SemaphoreWrapper;
import com.mitevik.lib.util.SingletonException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.tables.EventsIDTable;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.report.model.it012.ZJobDeleteInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

/**
 * This class is responsible for transferring tracking event data into rows of the events table
 * and for deleting the events of deleted jobs.
 */
public class TrackingEventManager extends Thread
{
	/**
	 * Set only by createTrackingEventManager(), which throws on a second call. The public
	 * constructor does not check this flag.
	 */
	private static boolean sIsCreated = false;
	
	/**
	 * Mutex to make sure that updates to the ZEvent table are either run in "insert" or in "delete" mode,
	 * but never mixed (from two different threads).
	 */
	public static final Semaphore INSERT_MUTEX = new Semaphore(1, true);
	/**
	 * The deletion thread takes this around each single delete-and-commit, one batch at a time, so
	 * the permit is released between batches.
	 */
	public static final Semaphore DELETE_MUTEX = new Semaphore(1, true);
	
	/**
	 * With more events than this, the job's events are deleted in random_id ranges instead of one
	 * statement.
	 */
	public static final int EVENT_DELETE_BATCH_SIZE = 1000;
	/**
	 * Caps the number of range batches. For example, 2,500,000 events give 2,500 batches, which is
	 * cut to 1,000.
	 */
	public static final int EVENT_DELETE_BATCH_COUNT = 1000;
	
	public static TrackingEventManager createTrackingEventManager() throws SingletonException, SQLException
	{
		if (sIsCreated)
			throw new SingletonException("TrackingEventManager may be instantiated only once");
		
		sIsCreated = true;
		
		return new TrackingEventManager();
	}
	
	// we synchronize job deletion in order to avoid concurrency issues with entries in the TRK audit trail table
	private final LinkedList<ZJobDeleteInfo> mJobsToDelete;
	private boolean mIsDeleteThreadRunning;
	
	public TrackingEventManager() throws SQLException
	{
		super("TrackingEventManager");
		
		// resume pending event deletions from the registry, if any
		
		LinkedList<ZJobDeleteInfo> jobsToDelete = null;
		
		try
		{
			// The pending deletion queue is persisted in the registry. If an entry exists, the
			// loaded list becomes the queue and deletion resumes straight away.
			jobsToDelete = (LinkedList<ZJobDeleteInfo>)LUIMain.getRegistry().get(LUIReg.Key.TRACKING_EVENT_MANAGER,
					LUIReg.Entry.EVENT_DELETION_PENDING_JOBS);
		}
		catch (ZXObjectStoreException e)
		{
			LUIMain.sLogger.logAndNotify("Error when trying to load list of pending jobs for event deletion: "
					+ Util.getStackTrace(e));
		}
		
		if (jobsToDelete != null)
		{
			mJobsToDelete = jobsToDelete;
			// Runs before the EVENTS_ID check below, so deletion may already be in progress while
			// the constructor finishes.
			startEventDeletionThread();
		}
		else
		{
			mJobsToDelete = new LinkedList<ZJobDeleteInfo>();
		}
		
		// make sure that EVENTS_ID has at least one row
		
		try (Connection conn = LUIMain.getMainDBConnection();)
		{
			Boolean updateNeeded = true;
			
			try (
					Statement stmt = conn.createStatement();)
			{
				ResultSet rs = stmt.executeQuery("select count(*) from " + EventsIDTable.name());
				
				// No row, or a count of zero, means the table is empty and needs a seed row.
				if (rs.next() != false && rs.getInt(1) != 0)
					updateNeeded = false;
			}
			
			if (updateNeeded)
			{
				// EVENTS_ID is empty
				
				try (
						PreparedStatement insertStmt = conn.prepareStatement("insert into " + EventsIDTable.name()
								+ " (file_id, event_id) values (?,?)");
				)
				{
					// run() calls rs.next() without checking the result and reads both columns of
					// the first row. The table therefore must never be empty, and this seed row
					// guarantees that.
					insertStmt.setLong(1, -1);
					insertStmt.setShort(2, (short)-1);
					insertStmt.executeUpdate();
					
					conn.commit();
				}
			}
		}
		
		// Started last, so the first loop already sees the seeded EVENTS_ID row.
		start();
	}
	
	@Override
	public void run()
	{
		// Holds the stack trace text of the last notified failure. The same failure repeating
		// every minute is only logged, not notified again. A successful preparation resets this.
		String lastLoggedException = null;
		
		while (true)
		{
			TrackingDataImporter importer = null;
			
			try (
					Connection conn = LUIMain.getMainDBConnection();)
			{
				try (
						Statement stmt = conn.createStatement();)
				{
					ResultSet rs = stmt.executeQuery("select file_id, event_id from " + EventsIDTable.name());
					// If no row exists, getLong throws SQLException. That is caught below and
					// retried after the sleep.
					rs.next();
					importer = new TrackingDataImporter(rs.getLong(1), rs.getShort(2));
				}
				
				LUIMain.sLogger.log("TrackingEventManager successfully prepared for event transfer.");
				lastLoggedException = null;
			}
			catch (SQLException | RuntimeException | Error e)
			{
				final String stacktrace = Util.getStackTrace(e);
				
				if (!Util.areObjectsEqual(stacktrace, lastLoggedException))
				{
					LUIMain.sLogger.logAndNotify("TrackingEventManager encountered exception while preparing for event transfer: "
							+ stacktrace);
					lastLoggedException = stacktrace;
				}
				else
				{
					LUIMain.sLogger.log("TrackingEventManager encountered exception again while preparing for event transfer "
							+ "(same exception as before).");
				}
			}
			
			// Import runs only after a successful preparation, and only after the connection used
			// to read the start position has been closed.
			if (importer != null)
				importer.importEvents();
			
			try
			{
				// An interrupt only cuts the wait short. This loop never terminates.
				Thread.sleep(60000); // 60 sec
			}
			catch (InterruptedException e)
			{}
		}
	}
	
	/**
	 * Deletes a (test) job's TRK audit trail entry and its events.
	 * The event deletion may take a while, so this is run in a separate thread.
	 * 
	 * @param testJobRef     Test job's job ref, or -1
	 * @param jobRef         Job's job ref, or -1
	 * @param refJobRefID    If not null, remembers job_ref_id of "refJobRef" mapping
	 * @param refJobRef      Job ref to be mapped, or -1
	 */
	public synchronized void deleteJob(int testJobRef, int jobRef, String refJobRefID, int refJobRef)
	{
		// With both refs at -1 there is nothing to delete, so the TRK and event deletion steps are
		// both skipped.
		if (testJobRef == -1 && jobRef == -1)
			return;
		
		// delete audit trail
		
		try
		{
			LUIMain.getTrackerWrapper().deleteJob(new int[] {testJobRef, jobRef});
			
			// if requested, remember refJobRef>>internal job ref mapping
			
			if (refJobRefID != null && refJobRef > -1)
			{
				LUIMain.getTrackerWrapper().registerJobRefMapping(refJobRef, -1, refJobRefID);
			}
		}
		catch (ZXObjectStoreException | ZXRemoteException e)
		{
			// A TRK failure is only logged. The job's events are still queued for deletion below.
			LUIMain.sLogger.logAndNotify("Error when trying to delete job "
					+ testJobRef + "/" + jobRef + " in TRK: " + Util.getStackTrace(e));
		}
		
		synchronized (mJobsToDelete)
		{
			mJobsToDelete.add(new ZJobDeleteInfo(testJobRef, jobRef, refJobRefID, refJobRef));
			
			try
			{
				// The whole queue is persisted after every addition, so pending deletions survive
				// a restart.
				LUIMain.getRegistry().put(LUIReg.Key.TRACKING_EVENT_MANAGER, LUIReg.Entry.EVENT_DELETION_PENDING_JOBS,
						mJobsToDelete);
			}
			catch (ZXObjectStoreException e)
			{
				LUIMain.sLogger.logAndNotify("Error when trying to store list of pending jobs for event deletion: "
						+ Util.getStackTrace(e));
			}
			
			// The flag is checked here and cleared in the thread's empty-queue check, both under
			// the mJobsToDelete lock. A job added after the thread has found the queue empty
			// therefore starts a new thread.
			if (!mIsDeleteThreadRunning)
				startEventDeletionThread();
		}
	}
	
	private void startEventDeletionThread()
	{
		// Set before the thread starts, so that a deleteJob call made while the thread runs does
		// not start a second one.
		mIsDeleteThreadRunning = true;
		
		new Thread("DeleteEvents")
		{
			@Override
			public void run()
			{
				while (true)
				{
					ZJobDeleteInfo job;
					
					synchronized (mJobsToDelete)
					{
						if (mJobsToDelete.isEmpty())
						{
							mIsDeleteThreadRunning = false;
							return;
						}
						
						// The job is only looked at here, not removed. After an SQLException it
						// stays at the head and is tried again on the next loop pass.
						job = mJobsToDelete.getFirst();
					}
					
					try (Connection conn = LUIMain.getMainDBConnection();)
					{
						// make sure we didn't acquire an ExConnection with the gatekeeper privilege bit,
						// which would invalidate our gatekeeper check
						
						assert (((ExConnection)conn).developmentUtil_noGatekeeperCheck());
						
						try
						{
							// delete test job's events first - the job is only removed from the queue
							// afterwards, so if this thread is cancelled in-between, everything is deleted
							// on the next run
							
							if (job.mTestJobRef > -1)
							{
								try (SemaphoreWrapper wrapper = new SemaphoreWrapper(DELETE_MUTEX);
									PreparedStatement deleteStmt = conn.prepareStatement(
											"delete from " + EventsTable.name() + " where job_ref=?");)
								{
									deleteStmt.setInt(1, job.mTestJobRef);
									deleteStmt.executeUpdate();
									conn.commit();
								}
							}
							
							if (job.mJobRef > -1)
							{
								// if there are lots of events to be deleted, go through the table in batches
								// and delete the data batch by batch, committing after each batch
								
								LUIMain.sLogger.log("Deleting events for job ref " + job.mJobRef);
								
								// first, determine how many events need to be deleted
								
								long eventCount = -1;
								
								try (
										PreparedStatement selectCountStmt = conn.prepareStatement("select count(*) from "
												+ EventsTable.name() + " where job_ref=?");)
								{
									selectCountStmt.setInt(1, job.mJobRef);
									ResultSet rs = selectCountStmt.executeQuery();
									
									if (rs.next())
										eventCount = rs.getLong(1);
								}
								
								// now delete events - if we have to, we do this in batches
								
								long batchCount = 1;
								
								// If the count query returned no row, eventCount stays -1, so a
								// single batch covers the whole random_id range.
								if (eventCount > EVENT_DELETE_BATCH_SIZE)
								{
									// Integer division. For example, 2,500 events give 2 batches.
									batchCount = eventCount / EVENT_DELETE_BATCH_SIZE;
									
									if (batchCount > EVENT_DELETE_BATCH_COUNT)
										batchCount = EVENT_DELETE_BATCH_COUNT;
								}
								
								final long startValue = 0x7FFFFFFFL; // highest random_id we can generate
								// Each batch deletes random_id in (i*increment, (i+1)*increment].
								// For example, with 1,000 batches the increment is 2147483647 /
								// 1000 = 2147483, and the last upper bound is 2147483000. Ids
								// above that bound, and ids of 0 or less, are left to the final
								// delete.
								long increment = startValue / batchCount;
								
								try (
										PreparedStatement deleteStmt = conn.prepareStatement("delete from "
												+ EventsTable.name() + " where random_id>? and random_id<=? and job_ref=?");
								)
								{
									int totalEventsDeleted = 0;
									
									for (long i = 0; i < batchCount; ++i)
									{
										// The permit is held per batch, so other users of
										// DELETE_MUTEX can get in between batches.
										try (SemaphoreWrapper wrapper = new SemaphoreWrapper(DELETE_MUTEX);)
										{
											deleteStmt.setInt(3, job.mJobRef);
											deleteStmt.setLong(1, i * increment);
											deleteStmt.setLong(2, (i + 1) * increment);
											
											// the actual deletion!
											
											int eventsDeleted = deleteStmt.executeUpdate();
											conn.commit();
											
											if (eventsDeleted > 0)
											{
												LUIMain.sLogger.log("Event deletion for job ref " + job.mJobRef
														+ " in progress: " + eventsDeleted + " of "
														+ (eventCount - totalEventsDeleted) + " events deleted");
											}
											
											totalEventsDeleted += eventsDeleted;
										}
									}
								}
								
								// delete any events that may have slipped past the above deletion loop
								// with a final query
								
								try (
										SemaphoreWrapper wrapper = new SemaphoreWrapper(DELETE_MUTEX);
										PreparedStatement deleteStmt = conn.prepareStatement("delete from "
												+ EventsTable.name() + " where job_ref=?");
								)
								{
									deleteStmt.setInt(1, job.mJobRef);
									
									int eventsDeleted = deleteStmt.executeUpdate();
									conn.commit();
									
									LUIMain.sLogger.log("Event deletion for job ref " + job.mJobRef + " completed: "
											+ "last " + eventsDeleted + " events deleted");
								}
							}
							
							// remove job from queue
							
							try (Gatekeeper gk = LUIMain.GATEKEEPER.enter();)
							{
								synchronized (mJobsToDelete)
								{
									// The job is removed only after all its deletes have
									// committed. The registry is updated in the same step, so a
									// restart never loses or repeats a finished job.
									mJobsToDelete.removeFirst();
									
									if (mJobsToDelete.isEmpty())
									{
										LUIMain.getRegistry().delete(LUIReg.Key.TRACKING_EVENT_MANAGER,
												LUIReg.Entry.EVENT_DELETION_PENDING_JOBS);
									}
									else
									{
										LUIMain.getRegistry().put(LUIReg.Key.TRACKING_EVENT_MANAGER,
												LUIReg.Entry.EVENT_DELETION_PENDING_JOBS, mJobsToDelete);
									}
								}
							}
							catch (ZXObjectStoreException e)
							{
								LUIMain.sLogger.logAndNotify("Error when trying to store list of pending jobs "
										+ "for event deletion: " + Util.getStackTrace(e));
							}
						}
						catch (SQLException e)
						{
							LUIMain.sLogger.logAndNotify("Error when trying to delete events of job "
									+ job.mJobRef + "/" + job.mTestJobRef + ": " + Util.getStackTrace(e));
							
							// The job stays queued. It is processed once the next deleteJob call
							// starts the thread again.
							synchronized (mJobsToDelete)
							{
								mIsDeleteThreadRunning = false;
							}
							return;
						}
						catch (InterruptedException e)
						{
							LUIMain.sLogger.logAndNotify("Event deletion thread interrupted");
							// Ends the loop. The unfinished job stays at the head of the persisted
							// queue.
							synchronized (mJobsToDelete)
							{
								mIsDeleteThreadRunning = false;
							}
							break;
						}
					}
					catch (SQLException e)
					{
						LUIMain.sLogger.logAndNotify("Aborting events deletion thread after error while "
								+ "getting database connection to process job " + job.mJobRef + "/" + job.mTestJobRef
								+ " (the thread will be restarted with the next job delete): " + Util.getStackTrace(e));
						
						// The job stays queued. It is processed once the next deleteJob call
						// starts the thread again.
						mIsDeleteThreadRunning = false;
						return;
					}
				}
			}
		}.start();
	}
}
