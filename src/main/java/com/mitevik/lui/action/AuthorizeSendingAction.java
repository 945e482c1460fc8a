package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.AuthorizeSendingForm;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.CacheScopeHubSettings;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.LUIMessagePageContent;
import com.mitevik.lui.model.LoginStatusProcessor;
import com.mitevik.lui.model.StandardServerRunMode;
import com.mitevik.lui.model.UserHubSettings;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobComponentLifeCycleEvent;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TriggerableMailJobDelivery;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.WorkflowStepType;
import com.mitevik.lui.model.it019.ZAuthorizeSendData;
import com.mitevik.lui.model.v06.ExternalOnDemandDeliveryAction;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.model.v06.ViewJobPageType;
import com.mitevik.lui.model.v06.ZOnDemandDeliverySettings;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.res.LUIResources;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AuthorizeSendingAction
	extends ExceptionAwareAction
{
	/**
	 *  "Authorize sending" button name
	 */
	public static final String			AUTHORIZE_SENDING	= "authorizeSending";

	/**
	 *  Job parameter
	 */
	public static final String			JOB_ID				= "job";

	/**
	 * Sync object for auto-repeat chain IDs
	 */
	public static final Object			AUTO_REPEAT_CHAIN_ID_SYNC
															= new Object ();

	@Override
	public ActionForward performAction (
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)

		throws ServletException,
			ActionException,
			InternalServerException,
			InvalidUsageException
	{
		HttpSession session = request.getSession ();
		AuthorizeSendingForm authSendingForm = (AuthorizeSendingForm) LUIMain.getFromSessionSafely (
			session,
			AuthorizeSendingForm.NAME);

		// Cancelling goes back to the forward stored in the session form, without authorizing
		// anything.
		if (isCancelled (request))
			return mapping.findForward (authSendingForm.getmReturnForward ());

		// A request without the authorize button parameter counts as invalid usage.
		if (request.getParameter (AUTHORIZE_SENDING) != null)
		{
			try
			{
				MailJob job = (MailJob) LUIMain.getFromSessionSafely (session, MailJob.SESSION_KEY);
				LUIResources bundle = LUIMain.getBundle (session);
				PreferencesUser prefs = PreferencesUser.getFromSession (session);

				handleAuthorizeSending (
					job,
					(User) LUIMain.getFromSessionSafely (session, User.SESSION_KEY),
					authSendingForm,
					prefs,
					bundle,
					mapping);

				session.setAttribute (ViewJobPageType.SESSION_KEY,
					ViewJobPageType.SUMMARY);

				// Return to message page to confirm sending job.
				LUIMessagePageContent content = new LUIMessagePageContent ("newJobs/authorizeSending.title.sendingStarted",
					"explorer");
				content.addMessage (bundle.getString ("newJobs/authorizeSending.msg.sendInfo"));
				content.beginNewBox ();

				// mSendTime was set during authorization. For TRIGGERED and TIMED_AUTO it is -1,
				// and the messages for those cases do not use timeStr.
				String timeStr = DateUtil.getDateTimeString (job.getmAuthorizeSendData ().mSendTime,
					prefs,
					bundle);

				// Specific message depending on schedule type
				switch (job.getmScheduleInfo ().getmScheduleType ())
				{
					case IMMEDIATELY:
					{
						LUIMain.sLogger.logSessionActivity (session, job, "Job authorized for immediate delivery");
						content.addMessage (Util.format (bundle,
							"newJobs/authorizeSending.msg.sendImmediate",
							new Object[] { job.getmFullID (), timeStr }));
						if (job.ismDemoJob ())
							content.addMessage (bundle.getString ("newJobs/authorizeSending.msg.demoJobSendImmediate"));
						break;
					}
					case TRIGGERED:
					{
						LUIMain.sLogger.logSessionActivity (session, job, "Job authorized for triggered delivery");
						content.addMessage (Util.format (bundle,
							"newJobs/authorizeSending.msg.sendTriggered",
							new Object[] { job.getmFullID () }));
						if (job.ismDemoJob ())
							content.addMessage (bundle.getString ("newJobs/authorizeSending.msg.demoJobSendTriggered"));
						break;
					}
					case TIMED:
					{
						LUIMain.sLogger.logSessionActivity (session, job, "Job authorized for scheduled delivery");
						content.addMessage (Util.format (bundle,
							"newJobs/authorizeSending.msg.sendat",
							new Object[] { job.getmFullID (), timeStr }));
						if (job.ismDemoJob ())
							content.addMessage (bundle.getString ("newJobs/authorizeSending.msg.demoJobSendAt"));
						break;
					}
					case TIMED_AUTO:
					{
						LUIMain.sLogger.logSessionActivity (session, job, "Job authorized for scheduled automatic delivery");
						content.addMessage (Util.format (bundle,
							"newJobs/authorizeSending.msg.sendAtAutomatically",
							new Object[] { job.getmFullID () }));
						if (job.ismDemoJob ())
							content.addMessage (bundle.getString ("newJobs/authorizeSending.msg.demoJobSendAtAutomatically"));
						break;
					}
				}

				session.setAttribute (LUIMessagePageContent.SESSION_KEY,
					content);
				return mapping.findForward ("message");
			}
			catch (RunModeException e)
			{
				saveErrors (request, e.mRunModeErrors);
				request.setAttribute ("errorConfirmForward",
					"home");
				return mapping.findForward ("listservConnectionError");
			}
			catch (CacheBase.ScopeDisabledException e)
			{
				return mapping.findForward ("error");
			}
		}
		else
			throw new InvalidUsageException ();
	}

	/**
	 * Called when a mail job gets authorized from a job workflow page or when a new mail job gets automatically sent out after input verification
	 * Check formatting, input errors & send with the queue, update necessary fields, if no input error
	 * @param job mail job to be send
	 * @param user user that is authorizing the job
	 * @param userPrefs preferences of user that is authorizing the job
	 * @param bundle resource bundle for locale of user authorizing the job
	 * @throws ActionException
	 * @throws InternalServerException
	 * @throws RunModeException
	 */
	public static void handleAuthorizeSending (
		@NotNull MailJob job,
		@NotNull User user,
		@NotNull PreferencesUser userPrefs,
		@NotNull LUIResources bundle)

		throws ActionException,
			InternalServerException,
			RunModeException,
			CacheBase.ScopeDisabledException
	{
		// With no form and no mapping, ActionExceptions thrown further down carry no forward.
		handleAuthorizeSending (
			job,
			user,
			null,
			userPrefs,
			bundle,
			null);
	}

	/**
	 * Called when a mail job gets authorized from a job workflow page or when a new mail job gets automatically sent out after input verification
	 * Check formatting, input errors & send with the queue, update necessary fields, if no input error
	 * @param myJob mail job to be send
	 * @param user user that is authorizing the job
	 * @param form form containing relevant data
	 * @param prefs preferences of user that is authorizing the job
	 * @param bundle resource bundle for locale of user authorizing the job
	 * @param mapping struts mapping, used for forwarding if errors occur
	 * @throws ActionException
	 * @throws InternalServerException
	 * @throws RunModeException
	 */
	private static void handleAuthorizeSending (
		@NotNull MailJob myJob,
		@NotNull User user,
		@Nullable AuthorizeSendingForm form,
		@NotNull PreferencesUser prefs,
		@NotNull LUIResources bundle,
		@Nullable ActionMapping mapping)

		throws ActionException,
			InternalServerException,
			RunModeException,
			CacheBase.ScopeDisabledException
	{
		// Check run mode in order to provide some advice to the user
		ActionErrors runModeErrors = user.determineRunMode ();
		LoginStatusProcessor.ZStandardServerStatus stdStatus = user.getStandardServerStatus ();
		LoginStatusProcessor.ZBounceServerStatus bounceStatus = user.getBounceHandlerStatus ();
		// These asserts run only when assertions are enabled, and the line below dereferences both
		// statuses either way.
		assert stdStatus != null;
		assert bounceStatus != null;
		// Delivery needs both servers ready. The run-mode errors go along so performAction can
		// show them on the connection error page.
		if (!stdStatus.mRunMode.mOKForDelivery ||
			!bounceStatus.mRunMode.mOKForBounceRetrieval)
			throw new RunModeException (runModeErrors);

		JobCache jobCache = LUIMain.getJobCache ();
		try
		{
			// Resources are taken in this order (gatekeeper, the user's multi-job lock, the job's
			// write lock, then the DB connection) and released in reverse. The related-job lookups
			// below run while the job is locked.
			try (
				Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter ();
				Sync.Lock multiLock = Sync.getLock (
					JobCache.MULTI_JOB_LOCK,
					user);
				// Concurrency protection
				Sync.Lock writeLock = Sync.getWriteLock (myJob);
				// connection needed to look up related job IDs
				Connection myDbConnection = LUIMain.getMainDBConnection ())
			{
				// Get ids of jobs I'm directly dependent on and
				// schedule infos of all jobs I'm directly dependent on
				Collection<String> sourceJobIDs = myJob.getSourceJobIDs (user,
					myDbConnection);
				Vector<ScheduleInfo> docJobsSchedules = new Vector<> ();

				// Get ids of follow-up jobs that are directly dependent
				// on me and their schedule infos
				Collection<String> fuJobIDs = myJob.getFollowUpJobIDs (myDbConnection);
				Vector<ScheduleInfo> fuJobsSchedules = new Vector<> ();

				// Only related jobs found in the cache in an active state are considered
				Vector<MailJob> relatedJobs = null;
				// && binds tighter than ||, so this reads as (source IDs present and non-empty) or
				// follow-up IDs non-empty. When neither holds, relatedJobs stays null and no
				// related job gets locked.
				if (sourceJobIDs != null && !sourceJobIDs.isEmpty () || !fuJobIDs.isEmpty ())
				{
					relatedJobs = new Vector<> ();
					if (sourceJobIDs != null)
					{
						for (String jobID: sourceJobIDs)
						{
							MailJob inCacheJob = jobCache.getJob (jobID);
							if (inCacheJob != null)
							{
								StateType state = inCacheJob.getmState ();
								// Related jobs missing from the cache or in any other state are
								// skipped entirely. They are not locked and their schedules never
								// reach the conflict check.
								if (state == StateType.NEW || state == StateType.AUTHORIZED ||
									state == StateType.BEING_PROCESSED || state == StateType.HANDLED_OK)
								{
									relatedJobs.add (inCacheJob);
									docJobsSchedules.add (inCacheJob.getmScheduleInfo ());
								}
							}
						}
					}
					for (String jobID: fuJobIDs)
					{
						MailJob inCacheJob = jobCache.getJob (jobID);
						if (inCacheJob != null)
						{
							StateType state = inCacheJob.getmState ();
							if (state == StateType.NEW || state == StateType.AUTHORIZED ||
								state == StateType.BEING_PROCESSED || state == StateType.HANDLED_OK)
							{
								relatedJobs.add (inCacheJob);
								fuJobsSchedules.add (inCacheJob.getmScheduleInfo ());
							}
						}
					}
				}

				authorizeSendingForJob (
					myJob,
					user,
					form,
					relatedJobs,
					docJobsSchedules,
					fuJobsSchedules,
					prefs,
					bundle,
					mapping,
					(stdStatus.mRunMode == StandardServerRunMode.DEMO));
			}
		}
		catch (SQLException e)
		{
			throw new InternalServerException ("Unable to authorize mail job delivery",
				e);
		}
	}

	/**
	 * Called when a mail job gets authorized from a job workflow page or when a new mail job gets automatically sent out after input verification<br/>
	 * Check formatting, input errors & send with the queue, update necessary fields, if no input error
	 * @param myJob mail job to be send
	 * @param loggingUser user that is authorizing the job
	 * @param form form containing relevant data
	 * @param relatedJobs related jobs that may be dependent on us
	 * @param docJobsSchedules - source-related jobs schedule info's
	 * @param fuJobsSchedules - follow-up-related jobs schedule info's
	 * @param userPrefs preferences of user that is authorizing the job
	 * @param bundle resource bundle for locale of user authorizing the job
	 * @param mapping struts mapping, used for forwarding if errors occur
	 * @param demoJob whether the job is delivered in demo mode
	 * @throws ActionException
	 * @throws InternalServerException
	 */
	@SuppressWarnings ({
		"unchecked", "rawtypes"
	})
	private static void authorizeSendingForJob (
		@NotNull MailJob myJob,
		@NotNull final User loggingUser,
		@Nullable AuthorizeSendingForm form,
		@Nullable Vector<MailJob> relatedJobs,
		@NotNull Vector<ScheduleInfo> docJobsSchedules,
		@NotNull Vector<ScheduleInfo> fuJobsSchedules,
		@NotNull PreferencesUser userPrefs,
		@NotNull LUIResources bundle,
		@Nullable ActionMapping mapping,
		boolean demoJob)

		throws ActionException,
			InternalServerException,
			CacheBase.ScopeDisabledException
	{
		// Write-lock the related mail jobs one at a time, recursing until
		// all of them are locked; then authorize the job itself.
		if (relatedJobs != null && !relatedJobs.isEmpty ())
		{
			// Removes the first related job from the shared vector and holds its write lock while
			// recursing, so all related jobs stay locked until the job itself has been authorized.
			// The vector is used up by this and the recursion depth equals the number of related
			// jobs.
			try (
				Sync.Lock relJobLock = Sync.getWriteLock (relatedJobs.remove (0)))
			{
				authorizeSendingForJob (
					myJob,
					loggingUser,
					form,
					relatedJobs,
					docJobsSchedules,
					fuJobsSchedules,
					userPrefs,
					bundle,
					mapping,
					demoJob);
			}
		}
		else
		{
			// Write-locks every job component that is read or changed below, so the timestamp
			// checks and the updates see the same data.
			try (
				Sync.Lock oRecLock = Sync.getWriteLock (myJob.getmOuterRecipients ());
				Sync.Lock recLock = Sync.getWriteLock (myJob.getmRecipients ());
				Sync.Lock cntLock = Sync.getWriteLock (myJob.getmContent ());
				Sync.Lock trkLock = Sync.getWriteLock (myJob.getmTrackingInfo ());
				Sync.Lock senLock = Sync.getWriteLock (myJob.getmSender ());
				Sync.Lock tseLock = Sync.getWriteLock (myJob.getmTestSendInfo ());
				Sync.Lock schLock = Sync.getWriteLock (myJob.getmScheduleInfo ()))
			{
				// Authorizing users must have the authorize right
				LUIMain.verifyUserJobRight (
					loggingUser,
					myJob,
					UserRightType.AUTHORIZE);

				// Checked after the right check, so a user without the right gets that error
				// first.
				if (loggingUser.isScopeDisabled ())
					throw new CacheBase.ScopeDisabledException (loggingUser);

				// Check if job data has changed during authorization process
				ActionErrors errors = null;
				// The form is null when called through the public overload. Then no stale-data
				// check is made and the notification recipients are left as they are.
				if (form != null)
				{
					// Each timestamp was recorded in the form when the page was built. A component
					// modified since then adds its own error, and all of them are collected before
					// one exception is thrown.
					if (form.getmRecipientsTimestamp () < myJob.getmRecipients ().getmModificationTimestamp ())
					{
						errors = new ActionErrors ();
						errors.add ("errors",
							new ActionError ("newJobs/authorizeSending.err.recipientsModified"));
					}

					if (form.getmContentTimestamp () < myJob.getmContent ().getmModificationTimestamp ())
					{
						if (errors == null)
							errors = new ActionErrors ();
						errors.add ("errors",
							new ActionError ("newJobs/authorizeSending.err.contentModified"));
					}

					if (form.getmTrackingInfoTimestamp () < myJob.getmTrackingInfo ().getmModificationTimestamp ())
					{
						if (errors == null)
							errors = new ActionErrors ();
						errors.add ("errors",
							new ActionError ("newJobs/authorizeSending.err.trackingInfoModified"));
					}

					if (form.getmSenderInfoTimestamp () < myJob.getmSender ().getmModificationTimestamp ())
					{
						if (errors == null)
							errors = new ActionErrors ();
						errors.add ("errors",
							new ActionError ("newJobs/authorizeSending.err.senderInfoModified"));
					}

					if (form.getmTestSendInfoTimestamp () < myJob.getmTestSendInfo ().getmModificationTimestamp ())
					{
						if (errors == null)
							errors = new ActionErrors ();
						errors.add ("errors",
							new ActionError ("newJobs/authorizeSending.err.testSendInfoModified"));
					}
				}

				// Prompt user if some data has changed
				if (errors != null && !errors.empty ())
					throw new ActionException ("newJobs/authorizeSending.err",
						errors,
						(mapping == null ? null : mapping.findForward ("workflow")));

				// Errors concerning DKIM settings
				try
				{
					new UserHubSettings (loggingUser).validateDKIM (
						loggingUser,
						myJob);
				}
				catch (CacheScopeHubSettings.DKIMValidationException e)
				{
					throw new ActionException (
						"newJobs/authorizeSending.err",
						new ActionError (
							e.getMessageKey (),
							e.getMergeValue ()),
						(mapping == null ? null : mapping.findForward ("workflow")));
				}

				// Check whether we can perform authorization on the job
				LUIMain.verifyNewJobState (
					myJob,
					WorkflowStepType.AUTHORIZE);

				// Store demo flag on the mail job
				myJob.setmDemoJob (demoJob);

				// If immediate scheduling is used, set send time to current time
				// If time scheduling is used, then set send time to scheduled time.
				ScheduleType stype = myJob.getmScheduleInfo ().getmScheduleType ();
				// Stays -1 for TRIGGERED and TIMED_AUTO. The conflict check then skips every rule,
				// and -1 is what gets stored as the authorized send time.
				long sendTime = -1;
				if (stype == ScheduleType.IMMEDIATELY)
				{
					sendTime = System.currentTimeMillis ();
				}
				else if (stype == ScheduleType.TIMED)
				{
					sendTime = (myJob.getmScheduleInfo ().getmSendTime ().getTimeInMillis ());
				}

				// Check schedules for conflicts with source and follow-up jobs.
				ActionErrors scheduleErrors = collectErrorsForConflictingSchedules (
					docJobsSchedules,
					fuJobsSchedules,
					sendTime,
					"newJobs/authorizeSending.err",
					userPrefs,
					bundle);
				// Thrown without a forward, even when a mapping is present.
				if (!scheduleErrors.empty ())
					throw new ActionException ("newJobs/authorizeSending.err",
						scheduleErrors);

				// Fill authorize info
				myJob.setmAuthorizeSendData (new ZAuthorizeSendData (
					sendTime,
					loggingUser.getmRef ()));

				// store the recipients of delivery and statistics notifications if any
				if (form != null)
				{
					// The editors are parsed before the recipients are read, so the job gets the
					// parsed values.
					form.getDeliveryNotifyRecipientsEditor ().parse ();
					myJob.setmCustomDeliveryNotifyRecipients (form.getDeliveryNotifyRecipients ());
					myJob.setSendDeliveryNotificationsAlsoForRepeatedDelivery (form.getDeliveryNotifyRecipientsEditor ().isSendNotificationsAlsoForRepeatedDelivery ());
					form.getStatisticsNotifyRecipientsEditor ().parse ();
					myJob.setmCustomStatisticsNotifyRecipients (form.getStatisticsNotifyRecipients ());
					myJob.setSendStatisticsNotificationsAlsoForRepeatedDelivery (form.getStatisticsNotifyRecipientsEditor ().isSendNotificationsAlsoForRepeatedDelivery ());
				}

				// Change job state
				myJob.setmState (StateType.AUTHORIZED);

				// logging & commit job to DB
				try (
					// connection needed to update job and case summaries
					Connection myDbConnection = LUIMain.getMainDBConnection ())
				{
					ZOnDemandDeliverySettings sett = myJob.getmRecipients ().getmOnDemandDeliverySettings ();
					if (stype == ScheduleType.TRIGGERED)
					{
						// remember the triggered mail job delivery if it has been used
						TriggerableMailJobDelivery tmjDel = new TriggerableMailJobDelivery (myJob);

						// A job that already has a trigger token keeps it, and the new delivery is
						// re-registered under the same token. Only the first authorization
						// registers a new one.
						if (myJob.getmDeliveryTriggerToken () == null)
							myJob.setmDeliveryTriggerToken (ExternallyTriggeredAction.registerAction (tmjDel,
								null));
						else
							ExternallyTriggeredAction.updateRegisteredAction (myJob.getmDeliveryTriggerToken (),
								tmjDel);

					}
					else if (sett != null)
					{
						// remember the on demand delivery settings if any
						ExternalOnDemandDeliveryAction extDel = new ExternalOnDemandDeliveryAction (myJob);
						// Every authorization registers a fresh on-demand action and replaces the
						// job's on-demand settings with the result.
						ZOnDemandDeliverySettings newSettings = new ZOnDemandDeliverySettings (
							ExternallyTriggeredAction.registerAction (extDel,
								null),
							false);
						myJob.getmRecipients ().setmOnDemandDeliverySettings (newSettings);
					}
					myJob.addEntryToJournal (
						loggingUser,
						MailJobComponentLifeCycleEvent.DELIVERY_AUTHORIZED,
						null,
						null);
					myJob.storeWithLogging (loggingUser);
					LUIMain.getJobCache ().updateJobSummary (myJob,
						myDbConnection);
					myDbConnection.commit ();
				}
				catch (Exception e)
				{
					throw new InternalServerException ("Error authorizing job",
						e);
				}

				// Add to queue if it is a non-TRIGGERED and non-TIMED_AUTO job.
				if (stype != ScheduleType.TRIGGERED &&
					stype != ScheduleType.TIMED_AUTO)
				{
					LUIMain.getSendQueue ().addJob (myJob,
						false);
				}
			}
		}
	}

	/**
	 * Collect errors for checking source and follow-up jobs
	 * @param sourceJobs source jobs for authorizing user
	 * @param followUpJobs follow-up jobs for authorizing user
	 * @param myTime send time of the authorizing job
	 * @param errorPrefix prefix of error resource key
	 * @param user preferences of the authorizing user
	 * @param bundle resource bundle for locale of the authorizing user
	 * @return any errors detected
	 */
	public static ActionErrors collectErrorsForConflictingSchedules (
		@Nullable Vector<ScheduleInfo> sourceJobs,
		@Nullable Vector<ScheduleInfo> followUpJobs,
		long myTime,
		String errorPrefix,
		@NotNull PreferencesUser user,
		@NotNull LUIResources bundle)
	{
		ActionErrors errors = new ActionErrors ();
		// A negative send time means this job has no known time, so no source or follow-up
		// conflict is reported and the result is empty.
		if (myTime > -1)
		{
			/*
			 * go through all source jobs and check their time against mine:
			 * check conflicts as follows:
			 * 1. source job is not yet delivered => error
			 * 2. source job is scheduled after myself
			 */
			if (sourceJobs != null)
				for (ScheduleInfo info: sourceJobs)
				{
					long sTime = -1;
					MailJob job = info.getmMyJob ();
					// Caption shown in errors, e.g. "Newsletter (42)".
					String caption = job.getmTitle () + " (" + job.getmID () + ")";
					// if sent immediately, the delivery time is well known,
					// therefore take it
					if (info.getmScheduleType () == ScheduleType.IMMEDIATELY)
					{
						// immediate job that has been sent
						// get the sendTime in this case
						ZAuthorizeSendData sendData = job.getmAuthorizeSendData ();
						if (sendData != null)
							sTime = sendData.mSendTime;
					}
					else if (info.getmScheduleType () == ScheduleType.TIMED)
					{
						// cool, we can check the send time
						GregorianCalendar sTimeCal = info.getmSendTime ();
						if (sTimeCal != null)
							sTime = sTimeCal.getTimeInMillis ();
					}
					else if (info.getmScheduleType () == ScheduleType.TIMED_AUTO ||
						info.getmScheduleType () == ScheduleType.TRIGGERED)
					{
						// the schedule itself gives no time; use the send date
						// if the job has already been sent at least once
						Date sTimeDate = info.getmMyJob ().getmSendDate ();
						if (sTimeDate != null)
							sTime = sTimeDate.getTime ();
					}
					// -1 means no time could be found: an IMMEDIATELY job without authorize data,
					// a TIMED job without a send time, or a TIMED_AUTO/TRIGGERED job never sent.
					// Each such source job is reported as undelivered.
					if (sTime == -1)
					{
						// we haven't found it yet => not yet sent
						errors.add ("errors",
							new ActionError (errorPrefix + ".conflictingYetUndeliveredSourceJob",
								caption));
					}
					else if (sTime > myTime)
					{
						// a source job scheduled after me is not acceptable
						String myTimeStr = DateUtil.getDateTimeString (myTime,
							user,
							bundle);
						String sTimeStr = DateUtil.getDateTimeString (sTime,
							user,
							bundle);
						errors.add ("errors",
							new ActionError (errorPrefix + ".conflictingSourceJobSchedule",
								myTimeStr,
								sTimeStr,
								caption));
					}
				}
			if (followUpJobs != null)
				for (ScheduleInfo info: followUpJobs)
				{
					long sTime = -1;
					MailJob job = info.getmMyJob ();
					// Only TIMED follow-up jobs with a send time are checked. All other follow-ups
					// never produce an error.
					if (info.getmScheduleType () == ScheduleType.TIMED)
					{
						// cool, we can check the send time
						GregorianCalendar sTimeCal = info.getmSendTime ();
						if (sTimeCal != null)
							sTime = sTimeCal.getTimeInMillis ();
					}
					// we can only check TIMED follow up jobs
					if (sTime > -1)
					{
						// A follow-up must not be earlier than this job, and equal times pass.
						// Example: this job at 12:00 and a follow-up at 11:00 gives an error.
						if (myTime > sTime)
						{
							// a follow up job sent before the source is not acceptable!!!
							String myTimeStr = DateUtil.getDateTimeString (myTime,
								user,
								bundle);
							String sTimeStr = DateUtil.getDateTimeString (sTime,
								user,
								bundle);
							String caption = job.getmTitle () + " (" + job.getmID () + ")";
							errors.add ("errors",
								new ActionError (errorPrefix + ".conflictingFollowUpJobSchedule",
									myTimeStr,
									sTimeStr,
									caption));
						}
					}
				}
		}
		return errors;
	}

	public static class RunModeException
		extends Exception
	{
		public final ActionErrors			mRunModeErrors;

		/**
		 * The errors may be null. performAction passes them on to saveErrors unchanged.
		 */
		public RunModeException (@Nullable ActionErrors runModeErrors)
		{
			mRunModeErrors = runModeErrors;
		}
	}
}
