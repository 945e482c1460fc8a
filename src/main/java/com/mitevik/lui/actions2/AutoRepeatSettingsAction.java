/*
 * Pauses and resumes repeated delivery of the mail job held in the session, and loads and saves
 * its auto-repeat settings through the view data. Both pause and resume enter the global
 * gatekeeper, write-lock the job, check the AUTHORIZE right, set the schedule's extended delivery
 * stop date, journal the event and store the schedule. They then remove the job from, or add it
 * to, the send queue and refresh its cached summary. Resume also takes the job cache multi-job
 * lock before the job lock, and write-locks the schedule while changing it.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.struts2.Struts2ActionBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.ViewMailJobVariantInfo;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobComponentLifeCycleEvent;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.ScheduleInfo;

import java.util.GregorianCalendar;

import org.apache.struts.action.ActionErrors;

public class AutoRepeatSettingsAction extends LUIStruts2ModelDrivenAction<AutoRepeatSettingsViewData>
{
	protected String getModelSessionKey()
	{
		return AutoRepeatSettingsViewData.SESSION_KEY;
	}

	@Override
	protected AutoRepeatSettingsViewData createNewViewData()
	{
		return new AutoRepeatSettingsViewData(mBundle);
	}

	public String suspendDelivery()
	{
		return execute(() ->
		{
			MailJob job = (MailJob)LUIMain.getFromSessionSafely(mSession, MailJob.SESSION_KEY);

			try (Gatekeeper pLock = LUIMain.GATEKEEPER.enter())
			{
				try (Sync.Lock pWriteLock = Sync.getWriteLock(job))
				{
					// The right is checked only after the job write lock is held.
					LUIMain.verifyUserJobRight(mCurrentUser, job, UserRightType.AUTHORIZE);
					ScheduleInfo scheduleInfo = job.getmScheduleInfo();

					// A job without active repeating is left unchanged, but it is still removed
					// from the send queue below.
					if (job.isActiveAutoRepeatDelivery())
					{
						// Stopping at the current time ends the repeating from this moment.
						GregorianCalendar now = new GregorianCalendar();

						scheduleInfo.setmExtendedDeliveryStopDate(now);

						scheduleInfo.addEntryToJournal(mCurrentUser,
							MailJobComponentLifeCycleEvent.REPEATED_DELIVERY_PAUSED, null, null);
						scheduleInfo.setModified();
						scheduleInfo.store();

						ViewMailJobVariantInfo variantInfo = ViewMailJobVariantInfo.get(mSession);

						// When the session's selected variant for this job is -1, the most recent
						// content variant becomes the selection.
						if (variantInfo.getSelectedContentVariantRef(job).intValue() == -1)
						{
							variantInfo.setSelectedContentVariantRef(job,
								job.getMostRecentContentVariantRef());
						}
					}
				}

				// Runs after the job write lock is released but still inside the gatekeeper,
				// whether or not the schedule was changed.
				LUIMain.getSendQueue().removeJob(job);
				LUIMain.getJobCache().updateJobSummary(job,
					DummyConnection.GET_INTERNAL_CONNECTION);
			}

			return "explorerFrameReselectSessionJob";
		});
	}

	public String resumeDelivery()
	{
		return execute(() ->
		{
			MailJob job = (MailJob)LUIMain.getFromSessionSafely(mSession, MailJob.SESSION_KEY);

			try (Gatekeeper pLock = LUIMain.GATEKEEPER.enter())
			{
				// Lock order is gatekeeper, then the multi-job cache lock keyed by user, then the
				// job write lock, then the schedule write lock.
				try (Sync.Lock pCacheLock = Sync.getLock(JobCache.MULTI_JOB_LOCK, mCurrentUser))
				{
					try (Sync.Lock pWriteLock = Sync.getWriteLock(job))
					{
						LUIMain.verifyUserJobRight(mCurrentUser, job, UserRightType.AUTHORIZE);
						ScheduleInfo scheduleInfo = job.getmScheduleInfo();

						if (job.isSuspendedAutoRepeatDelivery())
						{
							scheduleInfo.resetRepeatUntil();

							try (Sync.Lock pWriteLock2 = Sync.getWriteLock(scheduleInfo))
							{
								GregorianCalendar now = new GregorianCalendar();
								// Long.MAX_VALUE milliseconds puts the stop date as late as the
								// calendar can hold, so repeating has no stop.
								now.setTimeInMillis(Long.MAX_VALUE);

								scheduleInfo.setmExtendedDeliveryStopDate(now);

								scheduleInfo.addEntryToJournal(mCurrentUser,
									MailJobComponentLifeCycleEvent.REPEATED_DELIVERY_RESUMED, null, null);
								scheduleInfo.setModified();

								// Unlike suspend, the store here is logged against the current
								// user.
								scheduleInfo.storeWithLogging(mCurrentUser);
							}

							// The queue and summary are updated only when the job was suspended,
							// unlike suspend, which always removes the job.
							LUIMain.getSendQueue().addJob(job, false);
							LUIMain.getJobCache().updateJobSummary(job,
								DummyConnection.GET_INTERNAL_CONNECTION);
						}
					}
				}
			}

			return "explorerFrameReselectSessionJob";
		});
	}

	public String loadSettings()
	{
		return execute(() ->
		{
			mViewData.load(mSession, mCurrentUser);
			return "input";
		});
	}

	public String save()
	{
		return execute(() ->
		{
			// Non-empty errors are copied onto this action and StepFailedException is thrown, so
			// the reselect result is returned only on success.
			ActionErrors errors = mViewData.save(mSession, mCurrentUser);

			if (errors != null && !errors.empty())
			{
				Struts2ActionBase.applyActionErrors(errors, this, this);
				throw new Struts2Action.StepFailedException();
			}

			return "explorerFrameReselectSessionJob";
		});
	}
}
