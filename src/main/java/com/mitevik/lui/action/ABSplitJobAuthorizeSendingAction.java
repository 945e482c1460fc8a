package com.mitevik.lui.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ABSplitJobAuthorizeSendingForm;
import com.mitevik.lui.form.ABSplitJobSummaryForm;
import com.mitevik.lui.form.AuthorizeSendingForm;
import com.mitevik.lui.model.CacheScopeHubSettings;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.LUIMessagePageContent;
import com.mitevik.lui.model.LoginStatusProcessor;
import com.mitevik.lui.model.StandardServerRunMode;
import com.mitevik.lui.model.UserHubSettings;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.AutoSelectSettings;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobComponentLifeCycleEvent;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.StatisticsType;
import com.mitevik.lui.model.it019.TriggerableABSplitJobDelivery;
import com.mitevik.lui.model.it019.TriggerableMailJobDelivery;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.WorkflowStepType;
import com.mitevik.lui.model.it019.ZAuthorizeSendData;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.res.LUIResources;

import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ABSplitJobAuthorizeSendingAction extends ExceptionAwareAction
{
	public static final String JOB_ID = "job";
	public static final String AUTHORIZE_SENDING = "authorizeSending";


	@Override
	public ActionForward performAction(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException, ActionException, InternalServerException, InvalidUsageException, ZXObjectStoreException, ActionUserInputException
	{
		// check if we should cancel this action
		if (this.isCancelled(request))
		{
			return mapping.findForward("cancel");
		}

		if (request.getParameter(AUTHORIZE_SENDING) != null)
		{
			// Authorize job
			HttpSession session = request.getSession();
			ABSplitJob abSplitJob = (ABSplitJob)LUIMain.getFromSessionSafely(session, ABSplitJob.SESSION_KEY);
			User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
			LUIResources bundle = LUIMain.getBundle(session);
			PreferencesUser preferencesUser = PreferencesUser.getFromSession(session);

			try
			{
				// The form is read from the session, not from the form parameter.
				ABSplitJobAuthorizeSendingForm aform = (ABSplitJobAuthorizeSendingForm)LUIMain.getFromSessionSafely(session, "abSplitJobAuthorizeSendingForm");
				ZAuthorizeInfo authorizeInfo = handleAuthorizeSending(abSplitJob, user, aform.ismAuthorizeMainJob(), aform, mapping, session);

				LUIMessagePageContent content = new LUIMessagePageContent("abSplitJobs/authorizeSending.title.sendingStarted", "abSplitJobSummary");

				// inform user about what is going to be delivered
				switch (authorizeInfo.mDeliveryType)
				{
				case MAIN:
					content.addMessage(bundle.getString("abSplitJobs/authorizeSending.msg.sendInfoMain"));
					break;
				case SAMPLING_VARIANTS:
					content.addMessage(bundle.getString("abSplitJobs/authorizeSending.msg.sendInfoSamplingVariants"));
					break;
				case VARIANTS:
					content.addMessage(bundle.getString("abSplitJobs/authorizeSending.msg.sendInfoVariants"));
					break;
				case SAMPLING_VARIANTS_AND_AUTO_MAIN:
					content.addMessage(bundle.getString("abSplitJobs/authorizeSending.msg.sendInfoSamplingVariantsAndAutoMain"));
					break;
				}
				content.beginNewBox();

				// inform user about delivery times

				switch (authorizeInfo.mScheduleType)
				{
				case IMMEDIATELY:
					// Message arguments are the parent A/B split ID and the authorized send time.
					content.addMessage(Util.format(bundle, "abSplitJobs/authorizeSending.msg.sendImmediate", new Object[]{ABSplitJob.getParentABSplitJobID(authorizeInfo.mFirstAuthorizedVariant, true), DateUtil.getDateTimeString(authorizeInfo.mFirstAuthorizedVariant.getmAuthorizeSendData().mSendTime, preferencesUser, bundle)}));
					if (authorizeInfo.mFirstAuthorizedVariant.ismDemoJob())
					{
						content.addMessage(bundle.getString("abSplitJobs/authorizeSending.msg.demoJobSendImmediate"));
					}
					break;
				case TRIGGERED:
					content.addMessage(Util.format(bundle, "abSplitJobs/authorizeSending.msg.sendTriggered", new Object[]{ABSplitJob.getParentABSplitJobID(authorizeInfo.mFirstAuthorizedVariant, true)}));
					if (authorizeInfo.mFirstAuthorizedVariant.ismDemoJob())
					{
						content.addMessage(bundle.getString("abSplitJobs/authorizeSending.msg.demoJobSendTriggered"));
					}
					break;
				case TIMED:
					content.addMessage(Util.format(bundle, "abSplitJobs/authorizeSending.msg.sendat", new Object[]{ABSplitJob.getParentABSplitJobID(authorizeInfo.mFirstAuthorizedVariant, true), DateUtil.getDateTimeString(authorizeInfo.mFirstAuthorizedVariant.getmAuthorizeSendData().mSendTime, preferencesUser, bundle)}));
					if (authorizeInfo.mFirstAuthorizedVariant.ismDemoJob())
					{
						content.addMessage(bundle.getString("abSplitJobs/authorizeSending.msg.demoJobSendAt"));
					}
					break;
				case TIMED_AUTO:
					content.addMessage(Util.format(bundle, "abSplitJobs/authorizeSending.msg.sendAtAutomatically", new Object[]{ABSplitJob.getParentABSplitJobID(authorizeInfo.mFirstAuthorizedVariant, true), DateUtil.getDateTimeString(authorizeInfo.mFirstAuthorizedVariant.getmAuthorizeSendData().mSendTime, preferencesUser, bundle)}));
					if (authorizeInfo.mFirstAuthorizedVariant.ismDemoJob())
					{
						content.addMessage(bundle.getString("abSplitJobs/authorizeSending.msg.demoJobSendAtAutomatically"));
					}
					break;
				}

				content.beginNewBox();
				content.addMessage(bundle.getString("abSplitJobs/authorizeSending.msg.okInfo"));

				session.setAttribute(LUIMessagePageContent.SESSION_KEY, content);

				return mapping.findForward("message");
			}
			catch (AuthorizeSendingAction.RunModeException e) 
			{
				// Run mode errors are put under the Struts error key. When there are none, the key
				// is removed so that stale errors are not shown.
				if (e.mRunModeErrors != null && !e.mRunModeErrors.empty())
				{ 
					request.setAttribute("org.apache.struts.action.ERROR", e.mRunModeErrors); 
				} 
				else 
				{ 
					request.removeAttribute("org.apache.struts.action.ERROR"); 
				} 
				// This tells the error page where to return after confirmation.
				request.setAttribute("errorConfirmForward", "abSplitJobSummary"); 
				return mapping.findForward("listservConnectionError");
			}
			catch (ActionUserInputException e)
			{
				// On input errors the session form is rebuilt from current job data before
				// rethrowing. The redisplayed page then shows the changed job parts.
				ABSplitJobAuthorizeSendingForm newForm = new ABSplitJobAuthorizeSendingForm(LUIMain.getBundle(session));
				newForm.initJobData(abSplitJob, user, session);
				session.setAttribute("abSplitJobAuthorizeSendingForm", newForm);
				throw e;
			}
		}
		else if (request.getParameter("tab") != null)
		{
			// user clicked on tab
			String selectedTabID = request.getParameter("tab");
			ABSplitJobAuthorizeSendingForm aform = (ABSplitJobAuthorizeSendingForm)form;
			// A tab value that is not numeric throws NumberFormatException.
			aform.setmSelectedVariantTab(Integer.parseInt(selectedTabID));
			return mapping.findForward(AUTHORIZE_SENDING);
		}
		
		// The request carried neither the authorize nor the tab parameter.
		throw new InvalidUsageException();
	}


	/**
	 * Result of the handleAuthorizeSending(...) method. Contains some details about what was authorized
	 */
	private static class ZAuthorizeInfo
	{
		private final MailJob mFirstAuthorizedVariant;
		private final ScheduleType mScheduleType;
		private final DeliveryType mDeliveryType;

		private ZAuthorizeInfo(@NotNull MailJob firstAuthorizedVariant, @NotNull ScheduleType scheduleType, @NotNull DeliveryType deliveryType)
		{
			mFirstAuthorizedVariant = firstAuthorizedVariant;
			mScheduleType = scheduleType;
			mDeliveryType = deliveryType;
		}
	}


	/**
	 * The type of delivery (main only, sampling variants, etc.)
	 */
	private enum DeliveryType
	{
		MAIN,
		SAMPLING_VARIANTS,
		VARIANTS,
		SAMPLING_VARIANTS_AND_AUTO_MAIN
	}


	/**
	 * Authorizes sending of either an A/B split's main job or all (sampling) variant jobs.<br>
	 * <br>
	 *
	 * @param job the A/B split job, not <code>null</code>
	 * @param user the user requesting the authorization, not <code>null</code>
	 * @param authorizeMainJob <code>true</code> to authorize the main job, <code>false</code> to authorize the variant jobs
	 * @param aform the form performed on the A/B split, may be <code>null</code>
	 * @param mapping the action mapping, may be <code>null</code>
	 * @param session the current session, not <code>null</code>
	 * @return info about the authorization
	 * @throws AuthorizeSendingAction.RunModeException if the servers are not ready for delivery
	 */
	private static ZAuthorizeInfo handleAuthorizeSending(@NotNull ABSplitJob job,
			@NotNull User user,
			boolean authorizeMainJob,
			@Nullable ABSplitJobAuthorizeSendingForm aform,
			@Nullable ActionMapping mapping,
			@NotNull HttpSession session) throws ActionException, InternalServerException, ActionUserInputException, InvalidUsageException, ZXObjectStoreException, AuthorizeSendingAction.RunModeException
	{
		ActionErrors runModeErrors = user.determineRunMode();
		LoginStatusProcessor.ZStandardServerStatus serverStatus = user.getStandardServerStatus();
		LoginStatusProcessor.ZBounceServerStatus bounceStatus = user.getBounceHandlerStatus();
		assert serverStatus != null;
		assert bounceStatus != null;

		// Authorizing needs both the delivery server and bounce retrieval to be ready. Otherwise
		// the errors from determineRunMode are passed back in a RunModeException.
		if (serverStatus.mRunMode.mOKForDelivery && bounceStatus.mRunMode.mOKForBounceRetrieval)
		{
			ZAuthorizeInfo result;
			// The existence check, the right check and all state changes run inside one gatekeeper
			// section.
			try (Gatekeeper g = LUIMain.GATEKEEPER.enter())
			{
				// The A/B split job may have been deleted while the form was shown. If a mapping
				// exists, the user is sent to the new jobs list.
				if (!LUIMain.getJobCache().existsABSplitJob(job.getmID()))
				{
					throw new ActionException(new ActionError("abSplitJobs/authorizeSending.err.abSplitJobDeleted"), (mapping != null) ? mapping.findForward("newJobs") : null);
				}
				LUIMain.verifyUserJobRight(user, job.getFirstVariantJob(), UserRightType.AUTHORIZE);

				ActionErrors formErrors = null;
				// A recipients change is collected rather than thrown at once. This lets the later
				// checks add their errors, so the user sees all of them together.
				if (aform != null && aform.getmRecipientsTimestamp() < job.getmRecipients().getmModificationTimestamp())
				{
					formErrors = new ActionErrors();
					formErrors.add("errors", new ActionError("abSplitJobs/authorizeSending.err.recipientsModified"));
				}

				ABSplitJob.CombinedJobState variantJobState = job.getVariantJobState();
				if (authorizeMainJob)
				{
					MailJob mainJob = job.getmMainJob();

					// the variant jobs must not be new anymore and the form must refer to the main job
					if ((variantJobState != ABSplitJob.CombinedJobState.HANDLED
							&& variantJobState != ABSplitJob.CombinedJobState.UNHANDLED
							&& variantJobState != ABSplitJob.CombinedJobState.HANDLED_AND_UNHANDLED)
							|| (aform != null && !mainJob.getmFullID().equals(aform.getmSelectedFullJobId())))
					{
						throw new InvalidUsageException();
					}

					if (aform != null)
					{
						formErrors = verifyJobPartsAreUnchanged(mainJob, aform, user, formErrors);
					}
					// All errors are thrown before anything is changed. The notify addresses and
					// tokens stay untouched on invalid input.
					if (formErrors != null && !formErrors.empty())
					{
						throw new ActionUserInputException("abSplitJobs/authorizeSending.err", formErrors);
					}
					if (aform != null)
					{
						updateNotifyAddresses(job, aform);
					}

					ScheduleType scheduleType = mainJob.getmScheduleInfo().getmScheduleType();
					updateDeliveryTriggerToken(job, mainJob, user, scheduleType == ScheduleType.TRIGGERED);
					authorizeMailJob(mainJob, user, session);
					job.setModified();
					job.addEntryToJournal(user, MailJobComponentLifeCycleEvent.MAIN_VARIANT_DELIVERY_AUTHORIZED, null, null);
					job.store(user, false);
					result = new ZAuthorizeInfo(mainJob, scheduleType, DeliveryType.MAIN);
				}
				else
				{
					// Variants can be authorized only while at least one is still NEW. Otherwise
					// sending has already started.
					if (variantJobState != ABSplitJob.CombinedJobState.NEW
							&& variantJobState != ABSplitJob.CombinedJobState.HANDLED_AND_NEW)
					{
						throw new ActionException(new ActionError("abSplitJobs/authorizeSending.err.jobSendingAlreadyStarted"), (mapping != null) ? mapping.findForward("abSplitJobSummary") : null);
					}

					// check for variant jobs that have been deleted in the meantime
					if (aform != null)
					{
						// These are jobs listed in the form that no longer exist in the A/B split.
						Enumeration jobIDs = aform.getJobIDs();
						while (jobIDs.hasMoreElements())
						{
							String jobID = (String)jobIDs.nextElement();
							if (!job.existsVariantJobID(jobID))
							{
								if (formErrors == null)
								{
									formErrors = new ActionErrors();
								}
								formErrors.add("errors", new ActionError("abSplitJobs/authorizeSending.err.jobHasBeenDeleted", jobID));
							}
						}
					}

					try
					{
						DeliveryType deliveryType;
						// Without a main job the variants are the whole delivery. With one, they
						// are only the sampling that comes before the main job.
						if (job.getmMainJob() == null)
						{
							deliveryType = DeliveryType.VARIANTS;
						}
						else
						{
							deliveryType = DeliveryType.SAMPLING_VARIANTS;
						}

						result = authorizeSendingForMultiJobs(job, formErrors, deliveryType, user, aform, mapping, session);

						if (deliveryType == DeliveryType.SAMPLING_VARIANTS)
						{
							EnumSet statisticsTypes = job.getAvailableStatisticsTypes(user);
							// If exactly one statistics type is available and no auto-select
							// delivery type is set, that type is used for auto selection.
							if (statisticsTypes.size() == 1 && (job.getmAutoSelectSettings() == null || job.getmAutoSelectSettings().mDeliveryType == null))
							{
								// only one statistics type available, use it for auto selection
								job.initAutoSelect(new AutoSelectSettings((StatisticsType)statisticsTypes.iterator().next()), user);
							}
							else if (job.getmAutoSelectSettings() != null && statisticsTypes.isEmpty())
							{
								// Existing auto-select settings are reset to defaults when no
								// statistics type is available.
								job.initAutoSelect(new AutoSelectSettings(), user);
							}
							((ABSplitJobSummaryForm)LUIMain.getFromSessionSafely(session, "abSplitJobForm")).setmMainJobSelected(true);
						}
					}
					catch (ZXObjectStoreException e)
					{
						// Object store failures are reported as internal errors.
						throw new InternalServerException("Error authorizing A/B-Split job", e);
					}
				}
			}
			return result;
		}

		// This point is reached only when the delivery server or bounce retrieval is not ready.
		throw new AuthorizeSendingAction.RunModeException(runModeErrors);
	}


	/**
	 * Authorizes sending of either an AB-split's main job or all (sampling) variant jobs.<br>
	 * <br>
	 *
	 * @param job the AB-split job
	 * @param formErrors errors that have already been found; may be <code>null</code>
	 * @param deliveryType the type of jobs to authorize, not <code>null</code>
	 * @param session the current session, not <code>null</code>
	 * @return info about the authorization
	 * @throws InternalServerException on low level failure (error was logged)
	 * @throws ActionException if authorizing of variant jobs failed
	 * @throws ZXObjectStoreException on low level failure
	 * @throws ActionUserInputException if errors were found
	 */
	private static ZAuthorizeInfo authorizeSendingForMultiJobs(@NotNull ABSplitJob job,
			@Nullable ActionErrors formErrors,
			@NotNull DeliveryType deliveryType,
			@NotNull User user,
			@Nullable ABSplitJobAuthorizeSendingForm aform,
			@Nullable ActionMapping mapping,
			@NotNull HttpSession session) throws InternalServerException, ActionException, ZXObjectStoreException, ActionUserInputException
	{
		// Determine jobs to authorize
		Iterator jobsToAuthorize = getJobsToAuthorize(job, deliveryType);
		
		MailJob mainJob = job.getmMainJob();

		// Verify NEW jobs have not changed
		if (aform != null)
		{
			while (jobsToAuthorize.hasNext())
			{
				MailJob curJob = (MailJob)jobsToAuthorize.next();
				// In SAMPLING_VARIANTS_AND_AUTO_MAIN the iterator also yields the main job. The
				// main job is left out of the change check here, but the loop below still
				// authorizes it if it is NEW.
				if (deliveryType != DeliveryType.SAMPLING_VARIANTS_AND_AUTO_MAIN || curJob != mainJob)
				{
					if (curJob.getmState() == StateType.NEW)
					{
						formErrors = verifyJobPartsAreUnchanged(curJob, aform, user, formErrors);
					}
				}
			}
			
			// The first pass used up the iterator, so it is fetched again for the authorization
			// loop below. This only happens when a form was given, because only then did the first
			// pass run.
			jobsToAuthorize = getJobsToAuthorize(job, deliveryType);
		}
		
		if (formErrors != null && !formErrors.empty())
		{ 
			throw new ActionUserInputException("abSplitJobs/authorizeSending.err", formErrors);
		}
		
		if (aform != null)
		{
			updateNotifyAddresses(job, aform);
		}

		StringBuilder failedJobIDs = new StringBuilder();
		ZAuthorizeInfo result = null;

		while (jobsToAuthorize.hasNext())
		{
			MailJob curJob = (MailJob)jobsToAuthorize.next();
			
			// only authorize new jobs
			if (curJob.getmState() == StateType.NEW)
			{
				ScheduleType scheduleType = curJob.getmScheduleInfo().getmScheduleType();

				// A variant gets its own trigger token only when variants are delivered
				// individually and it is TRIGGERED. In every other case its token is unregistered.
				updateDeliveryTriggerToken(job, curJob, user, job.ismIndividualVariantDelivery() && scheduleType == ScheduleType.TRIGGERED);

				try
				{
					authorizeMailJob(curJob, user, session);

					// set authorize info only for first job that was authorized
					if (result == null)
					{
						result = new ZAuthorizeInfo(curJob, scheduleType, deliveryType);
					}
				}
				catch (InternalServerException e)
				{
					// A failing variant does not stop the loop. Its ID is collected and the error
					// is raised after all jobs were tried. For example, failures for "a" and "b"
					// give "a, b".
					if (!failedJobIDs.isEmpty())
					{
						failedJobIDs.append(", ");
					}
					failedJobIDs.append(curJob.getmID());
					e.logException(LUIMain.sLogger, curJob, (ActivityBacklog) session.getAttribute(SessionActivityBacklog.SESSION_KEY), "Error authorizing variant job");
				}
			}
		}

		// update/delete delivery token of A/B split job
		updateDeliveryTriggerToken(job, user, !job.ismIndividualVariantDelivery() && job.getFirstVariantJob().getmScheduleInfo().getmScheduleType() == ScheduleType.TRIGGERED);

		// did all jobs get authorized? if not tell user
		if (!failedJobIDs.isEmpty())
		{
			throw new ActionException(new ActionError("abSplitJobs/authorizeSending.err.authorizeFailedForVariantJobs", failedJobIDs.toString()), (mapping != null) ? mapping.findForward("abSplitJobSummary") : null);
		}

		// add entry to job log
		MailJobComponentLifeCycleEvent logEntry;

		if (deliveryType == DeliveryType.SAMPLING_VARIANTS_AND_AUTO_MAIN)
		{
			logEntry = MailJobComponentLifeCycleEvent.SAMPLING_AND_MAIN_DELIVERY_AUTHORIZED;
		}
		else if (deliveryType == DeliveryType.SAMPLING_VARIANTS)
		{
			logEntry = MailJobComponentLifeCycleEvent.SAMPLING_VARIANT_DELIVERY_AUTHORIZED;
		}
		else
		{
			logEntry = MailJobComponentLifeCycleEvent.DELIVERY_AUTHORIZED;
		}

		job.addEntryToJournal(user, logEntry, null, null);
		job.store(user, false);

		return result;
	}


	private static Iterator<MailJob> getJobsToAuthorize(@NotNull ABSplitJob job, @NotNull DeliveryType deliveryType) 
	{
		// For SAMPLING_VARIANTS_AND_AUTO_MAIN the main job is included. The other types cover only
		// the variants.
		return (deliveryType == DeliveryType.SAMPLING_VARIANTS_AND_AUTO_MAIN) ? job.getJobs() : job.getVariantJobs();
	}


	/**
	 * Updates the given A/B split job's delivery trigger token. If <code>registerTriggerToken</code> is <code>true</code>
	 * it will register and save a triggered sending action, otherwise an existing one is removed.
	 * 
	 * @param abSplitJob the A/B split job to update, not <code>null</code>
	 * @param user the user
	 * @param registerTriggerToken Should a delivery trigger token be registered?
	 * @throws ZXObjectStoreException on low level failure
	 */
	public static void updateDeliveryTriggerToken(@NotNull ABSplitJob abSplitJob,
			@NotNull User user,
			boolean registerTriggerToken) throws ZXObjectStoreException
	{
		String oldToken = abSplitJob.getmDeliveryTriggerToken();
		String deliveryTriggerToken = oldToken;
		// delivery is null exactly when no token should be registered.
		TriggerableABSplitJobDelivery delivery = (!registerTriggerToken) ? null : new TriggerableABSplitJobDelivery(abSplitJob);

		if (delivery == null)
		{
			// remove delivery token
			ExternallyTriggeredAction.unRegisterAction(oldToken);
		}
		else
		{
			if (oldToken == null)
			{
				// register new action
				deliveryTriggerToken = ExternallyTriggeredAction.registerAction(delivery, null);
			}
			else
			{
				// update existing action
				ExternallyTriggeredAction.updateRegisteredAction(oldToken, delivery);
			}
		}

		// Only the register branch changes the token. Update and unregister keep the old value, so
		// only a newly registered token triggers a store.
		if (!Util.areObjectsEqual(oldToken, deliveryTriggerToken))
		{
			abSplitJob.setmDeliveryTriggerToken(deliveryTriggerToken);
			abSplitJob.store(user, false);
		}
	}


	/**
	 * Updates the given variant job's (and A/B split job's) delivery trigger token. If <code>registerTriggerToken</code> is <code>true</code>
	 * it will register and save a triggered sending action, otherwise the variant job's action is removed.<br>
	 * <br>
	 *
	 * @param abSplitJob the A/B split job the variant job belongs to, not <code>null</code>
	 * @param variantJob the variant job to update, not <code>null</code>
	 * @param user the user
	 * @param registerTriggerToken Should a delivery trigger token be registered?
	 * @throws ZXObjectStoreException on low level failure
	 */
	public static void updateDeliveryTriggerToken(@NotNull ABSplitJob abSplitJob, 
			@NotNull MailJob variantJob,
			@NotNull User user,
			boolean registerTriggerToken) throws ZXObjectStoreException
	{
		String oldABSplitJobToken = abSplitJob.getmDeliveryTriggerToken();
		String abSplitJobToken = oldABSplitJobToken;
		TriggerableMailJobDelivery delivery = (!registerTriggerToken) ? null : new TriggerableMailJobDelivery(variantJob);

		// is there an existing delivery trigger token for the job?
		String oldToken = variantJob.getmDeliveryTriggerToken();
		String deliveryTriggerToken;

		if (delivery == null)
		{
			// remove delivery token
			deliveryTriggerToken = null;
			ExternallyTriggeredAction.unRegisterAction(oldToken);
		}
		else
		{
			// add or update token

			if (oldToken != null)
			{
				// yes, we can update it
				deliveryTriggerToken = oldToken;
				ExternallyTriggeredAction.updateRegisteredAction(deliveryTriggerToken, delivery);
			}
			else if (abSplitJobToken != null)
			{
				// no token for this job yet but there is one for the A/B split job already
				// so we generate a token with this jobID added
				deliveryTriggerToken = abSplitJobToken + "-" + ABSplitJob.getVariantABSplitJobIDSuffix(variantJob.getmID());
				ExternallyTriggeredAction.updateRegisteredAction(deliveryTriggerToken, delivery);
			}
			else
			{
				// No token for A/B split job and job itself yet
				// we create one for the entire A/B split job and generate the A/B split job
				// token with this job's id as suffix
				deliveryTriggerToken = ExternallyTriggeredAction.registerAction(delivery, ABSplitJob.getVariantABSplitJobIDSuffix(variantJob.getmID()));
				// Registering with a suffix yields the variant token. Stripping the suffix gives
				// the new A/B split token, so both are stored below.
				abSplitJobToken = ExternallyTriggeredAction.getActionTokenWithoutSuffix(deliveryTriggerToken);
			}
		}

		// Each job is stored only if its token actually changed. This avoids needless writes.
		if (!Util.areObjectsEqual(oldToken, deliveryTriggerToken))
		{
			variantJob.setmDeliveryTriggerToken(deliveryTriggerToken);
			variantJob.store();
		}
		if (!Util.areObjectsEqual(oldABSplitJobToken, abSplitJobToken))
		{
			abSplitJob.setmDeliveryTriggerToken(abSplitJobToken);
			abSplitJob.store(user, false);
		}
	}


	/**
	 * Updates the delivery/statistics notify addresses of all A/B split variant jobs to be identical with the ones set in the form.<br>
	 * <br>
	 *
	 * @param abSplitJob the A/B split job, not <code>null</code>
	 * @param abSplitJobAuthorizeSendingForm the form performed on the A/B split, not <code>null</code>
	 * @throws InternalServerException on low level failure
	 */
	private static void updateNotifyAddresses(@NotNull ABSplitJob abSplitJob,
			@NotNull ABSplitJobAuthorizeSendingForm abSplitJobAuthorizeSendingForm) throws InternalServerException
	{
		// The editors are parsed before their values are read. This keeps the copied addresses in
		// step with the user's input.
		abSplitJobAuthorizeSendingForm.getDeliveryNotifyRecipientsEditor().parse();
		abSplitJobAuthorizeSendingForm.getStatisticsNotifyRecipientsEditor().parse();

		// Copy settings to all jobs
		
		Iterator<MailJob> i = abSplitJob.getJobs();
		while (i.hasNext())
		{
			MailJob curJob = i.next();
			curJob.setmCustomDeliveryNotifyRecipients(abSplitJobAuthorizeSendingForm.getDeliveryNotifyRecipients());
			curJob.setSendDeliveryNotificationsAlsoForRepeatedDelivery(abSplitJobAuthorizeSendingForm.getDeliveryNotifyRecipientsEditor().isSendNotificationsAlsoForRepeatedDelivery());
			curJob.setmCustomStatisticsNotifyRecipients(abSplitJobAuthorizeSendingForm.getStatisticsNotifyRecipients());
			curJob.setSendStatisticsNotificationsAlsoForRepeatedDelivery(abSplitJobAuthorizeSendingForm.getStatisticsNotifyRecipientsEditor().isSendNotificationsAlsoForRepeatedDelivery());
			try
			{
				// A store failure stops the loop. Jobs stored before it keep the new addresses.
				curJob.store();
			}
			catch (ZXObjectStoreException e)
			{
				throw new InternalServerException("Error storing notify addresses for A/B split job", e);
			}
		}
	}


	/**
	 * Verifies that the given mail job has not changed since the form was created.<br>
	 * If all is OK the method will just return the given errors. Otherwise it will add an appropriate ActionError to
	 * the given ActionErrors instance (it will create it if it is <code>null</code>).<br>
	 * <br>
	 *
	 * @param mailJob the mail job, not <code>null</code>
	 * @param abSplitJobAuthorizeSendingForm the form performed on the job, not <code>null</code>
	 * @param user the current user, not <code>null</code>
	 * @param errors the ActionErrors instance to add found errors to, may be <code>null</code>
	 * @return the ActionErrors instance containing the found errors, may be <code>null</code> if none were found
	 * @throws ActionUserInputException if the DKIM settings are invalid
	 * @throws InternalServerException On low level error
	 * @throws ActionException on low level error
	 */
	private static ActionErrors verifyJobPartsAreUnchanged(@NotNull MailJob mailJob, 
			@NotNull ABSplitJobAuthorizeSendingForm abSplitJobAuthorizeSendingForm,
			@NotNull User user,
			@Nullable ActionErrors errors) throws ActionException, InternalServerException, ActionUserInputException
	{
		// A read lock keeps the job from changing while it is compared with the form.
		try (Sync.Lock read = Sync.getReadLock(mailJob))
		{
			// This throws if the job is no longer in a state that allows authorizing.
			LUIMain.verifyNewJobState(mailJob, WorkflowStepType.AUTHORIZE);
			
			// Verify DKIM settings
			
			try 
			{
				UserHubSettings hubSettings = new UserHubSettings(user);
				hubSettings.validateDKIM(user, mailJob);
			}
			catch (CacheScopeHubSettings.DKIMValidationException dke)
			{
				throw new ActionUserInputException(new ActionError(dke.getMessageKey(), dke.getMergeValue()));
			}

			// don't check automatically created (sampling) variants
			if (!mailJob.ismSettingsDefinedAutomatically())
			{
				String jobID = mailJob.getmID();
				AuthorizeSendingForm jobDetails = abSplitJobAuthorizeSendingForm.getmJobDetails(jobID);
				// No entry in the form means the job was added after the form was built.
				if (jobDetails == null)
				{
					if (errors == null)
					{
						errors = new ActionErrors();
					}
					errors.add("errors", new ActionError("abSplitJobs/authorizeSending.err.newJobAdded", jobID));
				}
				else
				{
					// A form timestamp older than the part's modification time means the part
					// changed after the form was loaded.
					if (jobDetails.getmContentTimestamp() < mailJob.getmContent().getmModificationTimestamp())
					{
						if (errors == null)
						{
							errors = new ActionErrors();
						}
						errors.add("errors", new ActionError("abSplitJobs/authorizeSending.err.contentModified", jobID));
					}
					if (jobDetails.getmTrackingInfoTimestamp() < mailJob.getmTrackingInfo().getmModificationTimestamp())
					{
						if (errors == null)
						{
							errors = new ActionErrors();
						}
						errors.add("errors", new ActionError("abSplitJobs/authorizeSending.err.trackingInfoModified", jobID));
					}
					if (jobDetails.getmSenderInfoTimestamp() < mailJob.getmSender().getmModificationTimestamp())
					{
						if (errors == null)
						{
							errors = new ActionErrors();
						}
						errors.add("errors", new ActionError("abSplitJobs/authorizeSending.err.senderInfoModified", jobID));
					}
					if (jobDetails.getmTestSendInfoTimestamp() < mailJob.getmTestSendInfo().getmModificationTimestamp())
					{
						if (errors == null)
						{
							errors = new ActionErrors();
						}
						errors.add("errors", new ActionError("abSplitJobs/authorizeSending.err.testSendInfoModified", jobID));
					}
				}
			}
		}
		return errors;
	}


	/**
	 * Authorizes to send the given (variant) mail job.<br>
	 * <br>
	 *
	 * @param mailJob the job to authorize, not <code>null</code>
	 * @param user the user requesting the authorization, not <code>null</code>
	 * @param session current session, not <code>null</code>
	 * @throws InternalServerException on low level error
	 */
	private static void authorizeMailJob(@NotNull MailJob mailJob, @NotNull User user, @NotNull HttpSession session) throws InternalServerException
	{
		// Locks are taken in a fixed order: gatekeeper, multi-job lock, then the job and each of
		// its parts. Try-with-resources releases them in reverse order.
		try (Gatekeeper g = LUIMain.GATEKEEPER.enter())
		{
		try (Sync.Lock multiFieldSync = Sync.getLock(JobCache.MULTI_JOB_LOCK, user))
		{
			try (Sync.Lock writeLock1 = Sync.getWriteLock(mailJob))
			{
			try (Sync.Lock writeLock2 = Sync.getWriteLock(mailJob.getmRecipients()))
			{
			try (Sync.Lock writeLock3 = Sync.getWriteLock(mailJob.getmContent()))
			{
			try (Sync.Lock writeLock4 = Sync.getWriteLock(mailJob.getmTrackingInfo()))
			{
			try (Sync.Lock writeLock5 = Sync.getWriteLock(mailJob.getmSender()))
			{
			try (Sync.Lock writeLock6 = Sync.getWriteLock(mailJob.getmTestSendInfo()))
			{
			try (Sync.Lock writeLock7 = Sync.getWriteLock(mailJob.getmScheduleInfo()))
			{
				// all is OK, we can proceed

				LoginStatusProcessor.ZStandardServerStatus serverStatus = user.getStandardServerStatus();
				assert serverStatus != null;
				// The demo flag follows the server run mode at the moment of authorization.
				mailJob.setmDemoJob(serverStatus.mRunMode == StandardServerRunMode.DEMO);
				ScheduleType scheduleType = mailJob.getmScheduleInfo().getmScheduleType();
				boolean addToSendQueue = false;

				String abSplitJobID = ABSplitJob.getParentABSplitJobID(mailJob.getmID());
				ABSplitJob abSplitJob = LUIMain.getJobCache().getABSplitJob(abSplitJobID);
				
				AutoSelectSettings autoSelectSettings = (abSplitJob == null) ? null : abSplitJob.getmAutoSelectSettings();

				if (scheduleType == ScheduleType.IMMEDIATELY)
				{
					long sendTime = System.currentTimeMillis();
					mailJob.setmAuthorizeSendData(new ZAuthorizeSendData(sendTime, user.getmRef()));
				}
				else if (scheduleType == ScheduleType.TIMED)
				{
					long sendTime = mailJob.getmScheduleInfo().getmSendTime().getTimeInMillis();
					mailJob.setmAuthorizeSendData(new ZAuthorizeSendData(sendTime, user.getmRef()));
				}
				else if (scheduleType == ScheduleType.TIMED_AUTO)
				{
					// With no A/B split job the iterator is null. No unhandled jobs are then
					// found, and the job is queued with a null send time.
					Iterator<MailJob> i = (abSplitJob == null) ? null : abSplitJob.getVariantJobs();
					boolean unhandledJobsExist = false;
					Long autoSendTime = null;
					long maxSendTime = 0;
					if (i != null)
					{
						// Check for unhandled jobs
						while (i.hasNext())
						{
							MailJob curJob = i.next();
							if (curJob.getmState() != StateType.HANDLED_OK)
							{
								unhandledJobsExist = true;
								break;
							}
							// The auto send time is based on the latest variant send date. For
							// example, dates at 1000 ms and 3000 ms give maxSendTime 3000.
							maxSendTime = Math.max(maxSendTime, curJob.getmSendDate().getTime());
						}
					}
					// A time is set, and the job queued, only when every variant is HANDLED_OK.
					// Otherwise the send data holds a null time.
					if (!unhandledJobsExist)
					{
						autoSendTime = (autoSelectSettings == null) ? null : Long.valueOf(autoSelectSettings.getAutoSelectTime(maxSendTime));
						addToSendQueue = true;
					}
					mailJob.setmAuthorizeSendData(new ZAuthorizeSendData(autoSendTime));
				}
				else if (scheduleType == ScheduleType.TRIGGERED)
				{ 
					// A TRIGGERED job has no send time, so -1 is stored.
					mailJob.setmAuthorizeSendData(new ZAuthorizeSendData(-1L, user.getmRef()));
				}

				// update job
				mailJob.setmState(StateType.AUTHORIZED);
				// State and journal change together before the single store below.
				mailJob.addEntryToJournal(user, MailJobComponentLifeCycleEvent.DELIVERY_AUTHORIZED, null, null);

				try
				{
					mailJob.storeWithLogging(user);
					JobCache cache = LUIMain.getJobCache();
					
					if (addToSendQueue)
					{
						// Add to send queue
						LUIMain.getSendQueue().addJob(mailJob, false);
					}
					
					cache.updateJobSummary(mailJob, DummyConnection.GET_INTERNAL_CONNECTION);
					cache.updateABSplitJobSummary(abSplitJobID);
				}
				catch (Exception e)
				{
					throw new InternalServerException("Error authorizing variant job", e);
				}
	
				if (scheduleType.mAddToSendQueue)
				{
					// Add to send queue
					LUIMain.getSendQueue().addJob(mailJob, false);
				}
	
				{
					switch (scheduleType)
					{
					case IMMEDIATELY:
						LUIMain.sLogger.logSessionActivity(session, mailJob, "Job authorized for immediate delivery");
						break;
					case TRIGGERED:
						LUIMain.sLogger.logSessionActivity(session, mailJob, "Job authorized for triggered delivery");
						break;
					case TIMED:
						LUIMain.sLogger.logSessionActivity(session, mailJob, "Job authorized for later delivery");
						break;
					case TIMED_AUTO:
						LUIMain.sLogger.logSessionActivity(session, mailJob, "Job authorized for later automatic delivery");
						break;
					}
				}
	
				// The current mail job is dropped from the session after authorization.
				session.removeAttribute(MailJob.SESSION_KEY);
			} // for MAILJOB CONTENTS
			} // for MAILJOB CONTENTS
			} // for MAILJOB CONTENTS
			} // for MAILJOB CONTENTS
			} // for MAILJOB CONTENTS
			} // for MAILJOB CONTENTS
			} // for MAILJOB CONTENTS
		}
		}
	}
}
