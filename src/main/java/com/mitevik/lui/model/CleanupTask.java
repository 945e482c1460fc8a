/*
 * Runs registered cleanup tasks for expired pending data, as a task scheduled by
 * TaskPerformerThread. One shared instance holds the task list, filled in a fixed order by the
 * constructor. perform runs every task and returns the absolute time of the next run.
 * deleteAllConfirmationEntriesForContainer reuses the same list to remove one container's pending
 * confirmation entries on a caller's connection.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.TaskPerformerThread;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.hosted.model.PendingConfirmationsTableTask;
import com.mitevik.lui.hosted.model.PendingDoubleOptinConfirmationsTableTask;
import com.mitevik.lui.hosted.model.PendingExternalProfileChangesTableTask;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;

public class CleanupTask implements TaskPerformerThread.Task
{
	/*****************************************************************************
	*							Inner Types										*
	*****************************************************************************/

	@FunctionalInterface
	public interface Task
	{
		void doCleanup();
	}

	/****************************************************************************
	*						Class Fields										*
	****************************************************************************/

	private static CleanupTask sInstance;

	/***
	Instance Fields
	***/

	private LinkedList<Task> mTasks = new LinkedList<>();

	/*****************************************************************************
	*							Class Constructor Methods						*
	*****************************************************************************/

	private CleanupTask()
	{
		// cleanup pending double opt-in confirmation entries
		mTasks.add(PendingDoubleOptinConfirmationsTableTask.getInstance());
		// cleanup pending external profile change entries
		mTasks.add(PendingExternalProfileChangesTableTask.getInstance());
		// cleanup pending password change entries
		mTasks.add(PendingUserPasswordChangeRequestsTask.getInstance());
	}

	/*****************************************************************************
	*							Class Access Methods							*
	*****************************************************************************/

	public static CleanupTask getInstance()
	{
		if (sInstance == null)
			sInstance = new CleanupTask();

		return sInstance;
	}

	/*****************************************************************************
	*							TaskPerformerThread.Task Interface								*
	*****************************************************************************/

	public long perform()
	{
		LUIMain.sLogger.log("Starting cleanup of expired data");
		cleanupAllPersistentData();

		// The ini interval is in hours and is converted to milliseconds. Example: an interval of 2
		// gives now plus 7,200,000 ms.
		long lNextScheduleMillis =
				System.currentTimeMillis()
				+ LUIMain.sIniValues.getIniLong(LUIIni.Entry.EXPIRED_CONFIRM_CLEANUP_INTERVAL, /* DEFAULT = */ 1)//once per hour
						* 60/*Minutes pro Stunde*/ * 60/*Sekunden pro Minute*/ * 1000/*Millisekunden pro Sekunde*/;
		LUIMain.sLogger.log("Next cleanup of expired data: " + new Date(lNextScheduleMillis));

		return lNextScheduleMillis;
	}

	/*****************************************************************************
	*							Instance Access Methods							*
	*****************************************************************************/

	public void cleanupAllPersistentData()
	{
		// The gatekeeper is held for the whole run. A Throwable from one task ends the loop, so
		// the tasks after it wait for the next run. The error is logged and notified instead of
		// reaching the scheduler.
		try (Gatekeeper lGatekeeper = LUIMain.GATEKEEPER.enter())
		{
			for (Task lTaskItem : mTasks)
			{
				lTaskItem.doCleanup();
			}
		}
		catch (Throwable pTErr)
		{
			LUIMain.sLogger.logAndNotify("Error during cleanup of expired data: " + Util.getStackTrace(pTErr));
		}
	}

	public void deleteAllConfirmationEntriesForContainer(int pContainerRef, Connection pConn) throws SQLException
	{
		// Only tasks that are PendingConfirmationsTableTask take part; all of them use the
		// caller's connection, which is committed once after every deletion. An SQLException
		// propagates to the caller.
		try (ConnectionGetter lCnt = new ConnectionGetter(pConn))
		{
			for (Task lTaskItem : mTasks)
			{
				if (lTaskItem instanceof PendingConfirmationsTableTask)
					((PendingConfirmationsTableTask)lTaskItem).deleteForContainer(pContainerRef, lCnt.mConn);
			}

			lCnt.commit();
		}
	}
}//class CleanupTask
