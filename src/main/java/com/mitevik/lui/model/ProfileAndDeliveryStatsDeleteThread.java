/*
 * Keeps two work queues in the registry, one of profile table indexes to drop and one of jobs
 * whose delivery and bounce stats must be deleted, and drains them on one background thread.
 * Producers append under SYNC, persist the list, and start the thread if none is running, work is
 * queued and JobDeliveryTableUpdateThread is not busy. The thread picks the head entry under SYNC
 * and does the database work outside the lock. It then removes that entry and writes the list
 * back, so an interrupted item is redone on the next start. Each job steps through PROFILE,
 * DELIVERY_STATS and, for hosted jobs, HOSTED_BOUNCE_STATS, and the current step is persisted so
 * work resumes where it stopped.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CommandMonitor;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.hosted.model.BounceRemovalTask;
import com.mitevik.lui.hosted.model.JobDeliveryTableUpdateThread;
import com.mitevik.lui.model.v06.ProfileAndDeliveryStatsDeleteInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedList;

public class ProfileAndDeliveryStatsDeleteThread extends Thread
{
	/**
	 * Set under SYNC just before a thread starts and cleared in the finally block of run; process
	 * checks it so that a second thread is not started while one is running.
	 */
	private static boolean sIsDeleteThreadRunning;

	/**
	 * Stays null until the first process call loads it from the registry. The head entry is the
	 * one the thread is working on, and it is removed only after its work completes.
	 */
	private static LinkedList<ProfileAndDeliveryStatsDeleteInfo> sJobsToDelete;
	private static LinkedList<Integer> sProfileTablesToDrop;

	/**
	 * Guards both lists and the running flag.
	 */
	@NotNull
	private static final Object SYNC = new Object();

	/**
	 * Restores lists of pending jobs and profile tables from the registry and starts the delete thread
	 * if there is pending work and the thread is not running yet.
	 */
	public static void processPendingJobsAndTables()
	{
		process(true, () -> {/*NOP*/});
	}

	public static void addJobForDeletion(@NotNull final String jobID,
														final int maxSubscriberIndex,
														final boolean hostedJob,
														final int profileID)
	{
		process(true, () -> {

			// Appending at the tail keeps jobs in the order they were added. The list is persisted
			// at once so a restart still finds the job; a failed store is only logged, and the job
			// remains queued in memory.
			sJobsToDelete.add(new ProfileAndDeliveryStatsDeleteInfo(jobID, maxSubscriberIndex, hostedJob, profileID));

			try
			{
				LUIMain.getRegistry().put(LUIReg.Key.PROFILES_CLEANUP, LUIReg.Entry.PENDING_JOBS, sJobsToDelete);
			}
			catch (ZXObjectStoreException e)
			{
				LUIMain.sLogger.logAndNotify("Error when trying to store list of pending jobs for profiles and delivery stats deletion: " + Util.getStackTrace(e));
			}
		});
	}

	public static void addProfileTableForDrop(final int profileTableIndex)
	{
		process(true, () -> {

			// Follows the same pattern as jobs: append the index, then persist the whole list.
			sProfileTablesToDrop.add(profileTableIndex);

			try
			{
				LUIMain.getRegistry().put(LUIReg.Key.PROFILES_CLEANUP, LUIReg.Entry.PENDING_PROFILE_TABLE_DROPS, sProfileTablesToDrop);
			}
			catch (ZXObjectStoreException e)
			{
				LUIMain.sLogger.logAndNotify("Error when trying to store list of pending profile tables to drop: " + Util.getStackTrace(e));
			}
		});
	}

	/**
	 * Both lists are loaded before the runnable runs, so the runnable can rely on them being
	 * non-null. If no thread is started because of the conditions below, queued work waits for a
	 * later call to process.
	 */
	private static void process(final boolean startThread, @NotNull final Runnable runnableInsideSync)
	{
		synchronized (SYNC)
		{
			sJobsToDelete = initPendingList(sJobsToDelete,
													  LUIReg.Entry.PENDING_JOBS,
													  "Error when trying to load list of pending jobs for profiles and delivery stats deletion");

			sProfileTablesToDrop = initPendingList(sProfileTablesToDrop,
																LUIReg.Entry.PENDING_PROFILE_TABLE_DROPS,
																"Error when trying to load list of pending profile tables to drop");

			runnableInsideSync.run();

			if (startThread &&
				!sIsDeleteThreadRunning &&
				(!sJobsToDelete.isEmpty() || !sProfileTablesToDrop.isEmpty()) &&
				!JobDeliveryTableUpdateThread.isBusy())
			{
				sIsDeleteThreadRunning = true;
				new ProfileAndDeliveryStatsDeleteThread().start();
			}
		}
	}

	/**
	 * Reads the registry only while the in-memory list is null, and uses the in-memory list from
	 * then on. A missing entry or a failed read yields a new empty list, so the result is never
	 * null.
	 */
	@NotNull
	private static <T> LinkedList<T> initPendingList(@Nullable LinkedList<T> pendingList,
																	 @NotNull final LUIReg.Entry entry,
																	 @NotNull final String errorDetails)
	{
		assert Thread.holdsLock(SYNC);

		if (pendingList == null)
		{
			try
			{
				//noinspection unchecked
				pendingList = (LinkedList<T>) LUIMain.getRegistry().get(LUIReg.Key.PROFILES_CLEANUP, entry);
			}
			catch (ZXObjectStoreException e)
			{
				LUIMain.sLogger.logAndNotify(errorDetails + ": " + Util.getStackTrace(e));
			}

			if (pendingList == null)
			{
				pendingList = new LinkedList<>();
			}
		}
		return pendingList;
	}

	private ProfileAndDeliveryStatsDeleteThread()
	{
		super("ProfileAndDeliveryStatsDelete");
	}

	@Override
	public void run()
	{
		try
		{
			CommandMonitor.execute("Deleting profiles and delivery stats",
										   LUIMain.sLogger,
										   InternalServerException.class,
										   60 * 1000L,
										   monitor -> {

				// Loops until both lists are empty, checking them under SYNC and releasing the
				// lock before any database work.
				while (true)
				{
					ProfileAndDeliveryStatsDeleteInfo handledDeleteInfo = null;
					Integer handledProfileTable = null;

					synchronized (SYNC)
					{
						// Profile table drops take priority over job deletions.
						if (!sProfileTablesToDrop.isEmpty())
						{
							handledProfileTable = sProfileTablesToDrop.getFirst();
						}
						else if (!sJobsToDelete.isEmpty())
						{
							handledDeleteInfo = sJobsToDelete.getFirst();
						}
						else
						{
							// Nothing to do, can exit the thread
							break;
						}
					}

					assert handledProfileTable != null || handledDeleteInfo != null;

					// Each item gets its own connection, which is closed before the next
					// iteration.
					try (Connection con = LUIMain.getMainDBConnection())
					{
						assert ((ExConnection) con).developmentUtil_noGatekeeperCheck();

						if (handledProfileTable != null)
						{
							// Drop table for deleted profile
							dropProfileTable(handledProfileTable, con);
							removeFirstEntryAndStorePendingList(sProfileTablesToDrop,
																			LUIReg.Entry.PENDING_PROFILE_TABLE_DROPS,
																			"Error when trying to store list of pending profile tables to drop");
						}
						else
						{
							// Delete data for deleted job ID

							// Nothing to do for the profile step, proceed with delivery stats
							if (handledDeleteInfo.getNextStep() == ProfileAndDeliveryStatsDeleteInfo.NextStep.PROFILE)
							{
								// The step checks run in sequence, so a job advanced here falls
								// straight into the delivery stats step in the same iteration.
								setNextJobStepStep(handledDeleteInfo, ProfileAndDeliveryStatsDeleteInfo.NextStep.DELIVERY_STATS);
							}

							// Delete delivery stats for the job
							if (handledDeleteInfo.getNextStep() == ProfileAndDeliveryStatsDeleteInfo.NextStep.DELIVERY_STATS)
							{
								deleteDeliveryStats(handledDeleteInfo.mJobID, handledDeleteInfo.mMaxSubscriberIndex, monitor, con);
								// A non-hosted job gets a null step, which removes it from the
								// queue. Persisting the bounce step first means a later failure
								// resumes there instead of redoing the delivery stats.
								setNextJobStepStep(handledDeleteInfo,
												   handledDeleteInfo.mIsHosted
													   ? ProfileAndDeliveryStatsDeleteInfo.NextStep.HOSTED_BOUNCE_STATS
													   : null);
							}

							// Delete bounce stats for the job
							if (handledDeleteInfo.getNextStep() == ProfileAndDeliveryStatsDeleteInfo.NextStep.HOSTED_BOUNCE_STATS)
							{
								deleteBounceData(handledDeleteInfo.mJobID, monitor, con);
								// A null step finishes the job and removes it from the head of the
								// queue.
								setNextJobStepStep(handledDeleteInfo, null);
							}
						}
					}
					catch (SQLException e)
					{
						// The failing entry stays at the head with its recorded step, so the next
						// thread that starts retries it from that step.
						throw new InternalServerException("Error during profiles and delivery stats deletion", e);
					}
				}
			});
		}
		catch (InternalServerException isee)
		{
			// Log an error about the failure and exit this thread
			isee.logException(LUIMain.sLogger,
							  "Aborting profiles and delivery stats deletion thread " +
								  "after error (the thread will be restarted with the next job delete)");
		}
		finally
		{
			// Cleared on every exit so that a later process call can start a fresh thread.
			sIsDeleteThreadRunning = false;
		}
	}

	/**
	 * The info object is the head element of sJobsToDelete. A non-null step persists the whole
	 * list so the registry copy carries the new step, while null removes the head and persists the
	 * rest.
	 */
	private static void setNextJobStepStep(@NotNull final ProfileAndDeliveryStatsDeleteInfo handledDeleteInfo,
													@Nullable final ProfileAndDeliveryStatsDeleteInfo.NextStep nextStep)
	{
		handledDeleteInfo.setNextStep(nextStep);

		if (nextStep != null)
		{
			storePendingList(sJobsToDelete,
							 LUIReg.Entry.PENDING_JOBS,
							 "Error when trying to store list of pending jobs for profiles and delivery stats deletion");
		}
		else
		{
			removeFirstEntryAndStorePendingList(sJobsToDelete,
																LUIReg.Entry.PENDING_JOBS,
																"Error when trying to store list of pending jobs for profiles and delivery stats deletion");
		}
	}

	/**
	 * Removes the head on the assumption that it is the entry just processed: the delete thread
	 * removes only from the head, and producers only append at the tail.
	 */
	private static void removeFirstEntryAndStorePendingList(@NotNull final LinkedList<?> pendingList,
																				@NotNull final LUIReg.Entry entry,
																				@NotNull final String errorDetails)
	{
		// This method should lock the Gatekeeper first and the SYNC object next, like this:
		// Gatekeeper.enter()
		// synchronized (SYNC)
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter())
		{
			synchronized (SYNC)
			{
				pendingList.removeFirst();

				storePendingList(pendingList, entry, errorDetails);
			}
		}
	}

	/**
	 * Updates the entry in registry or deletes it if the list is empty.
	 */
	private static void storePendingList(@NotNull final LinkedList<?> pendingList,
													 @NotNull final LUIReg.Entry entry,
													 @NotNull final String errorDetails)
	{
		// This method should lock the Gatekeeper first and the SYNC object next, like this:
		// Gatekeeper.enter()
		// synchronized (SYNC)
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter())
		{
			synchronized (SYNC)
			{
				// An empty list deletes the registry entry instead of storing an empty list, so an
				// absent entry means no pending work.
				if (pendingList.isEmpty())
				{
					LUIMain.getRegistry().delete(LUIReg.Key.PROFILES_CLEANUP, entry);
				}
				else
				{
					LUIMain.getRegistry().put(LUIReg.Key.PROFILES_CLEANUP, entry, pendingList);
				}
			}
		}
		catch (ZXObjectStoreException e)
		{
			LUIMain.sLogger.logAndNotify(errorDetails + ": " + Util.getStackTrace(e));
		}
	}

	private static void dropProfileTable(final int profileID,
													 @NotNull final Connection con)
		throws SQLException
	{
		// The name is built from the passed value; for example 42 gives LUI_42. Callers pass the
		// profile table index here.
		final String tableName = "LUI_" + profileID;

		LUIMain.sLogger.log("Dropping obsolete profile table " + tableName);

		LUIMain.getMainDBPlugin().dropTable(tableName, con);
	}

	/**
	 * With a null monitor, no progress messages are set.
	 */
	public static void deleteDeliveryStats(@NotNull final String jobID,
														final int maxSubscriberIndex,
														@Nullable final CommandMonitor monitor,
														@NotNull final Connection con)
		throws SQLException
	{
		LUIMain.sLogger.log("Job " + jobID + ": Starting to delete entries from delivery stats table");

		final String monitorStr = "Job " + jobID + ": Deleting delivery stats";

		if (monitor != null)
		{
			monitor.setLogMessage(monitorStr, true);
		}

		// Delete in batches of subscriber indexes, committing after each batch
		final int subscriberStart = 0;
		final int subscriberBatchSize = 1000;
		int totalDeleted = 0;

		final StringBuilder sql = new StringBuilder();
		sql.append("delete from ").append(JobDeliveryStatsTable.name());
		sql.append(" where ").append(JobDeliveryStatsTable.Col.JOB_ID).append("=?");
		sql.append(" and ").append(JobDeliveryStatsTable.Col.SUBSCRIBER_INDEX).append(">=?");
		sql.append(" and ").append(JobDeliveryStatsTable.Col.SUBSCRIBER_INDEX).append("<?");

		try (PreparedStatement ps = con.prepareStatement(sql.toString()))
		{
			// Batches cover half-open subscriber index ranges: with maxSubscriberIndex 2500 they
			// are [0,1000), [1000,2000) and [2000,2501), each committed in turn. A negative
			// maximum deletes nothing.
			for (int nextSubscriberIndex = subscriberStart; nextSubscriberIndex <= maxSubscriberIndex; nextSubscriberIndex += subscriberBatchSize)
			{
				ps.setString(1, jobID);
				ps.setInt(2, nextSubscriberIndex);
				// Capping the bound at maxSubscriberIndex + 1 keeps the exclusive upper bound from
				// skipping the last index.
				ps.setInt(3, Math.min(nextSubscriberIndex + subscriberBatchSize, maxSubscriberIndex + 1));

				totalDeleted += ps.executeUpdate();

				// Committing each batch keeps earlier deletions after a failure, so rerunning the
				// step only finds the remaining rows.
				con.commit();

				if (monitor != null)
				{
					monitor.setLogMessage(monitorStr + ", " + totalDeleted + " entries deleted so far");
				}
			}
		}

		if (monitor != null)
		{
			monitor.setLogMessage(monitorStr + " - Step finished, waiting to proceed...");
		}

		LUIMain.sLogger.log("Job " + jobID + ": Finished deletion of entries from delivery stats table, deleted " + totalDeleted + " entries in total");
	}

	/**
	 * Unlike deleteDeliveryStats, this method requires a monitor, and the run loop always passes
	 * one.
	 */
	private static void deleteBounceData(@NotNull final String jobID,
													 @NotNull final CommandMonitor monitor,
													 @NotNull final Connection con)
		throws SQLException
	{
		LUIMain.sLogger.log("Job " + jobID + ": Starting to delete entries from bounce stats table");

		final String monitorStr = "Job " + jobID + ": Deleting bounce stats";

		monitor.setLogMessage(monitorStr, true);

		int totalDeleted = BounceRemovalTask.removeAllBounceDataForJob(jobID, con);

		monitor.setLogMessage(monitorStr + " - Step finished, waiting to proceed...");

		LUIMain.sLogger.log("Job " + jobID + ": Finished deletion of entries from bounce stats table, deleted " + totalDeleted + " entries in total");
	}

}
