/*
 * Prepares the session form beans for one step of a mail job's workflow and returns the Struts
 * forward that shows that step. performAction reads the request's detail value and the user and
 * current job stored in the session, then hands off to one prepareFor method. Most of these
 * methods take a read or write lock on the job, some first the gatekeeper and the user's multi-job
 * lock. They check the workflow step and the user's right, reuse or create a form under a fixed
 * session attribute name, and fill it from the model with modelToBean. The view variants skip the
 * step check and only verify the job is not deleted. Several public static methods, such as
 * prepareForContent, prepareForCollaboration, prepareContentAndTrackingDataForView and
 * prepareSessionForJobInfo, can be called outside performAction. The only state the methods share
 * is those session attributes.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.AuthorizeSendingForm;
import com.mitevik.lui.form.ChangeJobForm;
import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.form.HTMLContentForm;
import com.mitevik.lui.form.ListRecipientsProvider;
import com.mitevik.lui.form.PlainContentForm;
import com.mitevik.lui.form.ScheduleInfoForm;
import com.mitevik.lui.form.SenderInfoForm;
import com.mitevik.lui.form.TeamCollaborationForm;
import com.mitevik.lui.form.TestRecipientsForm;
import com.mitevik.lui.form.TestSendFormWrapper;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.CacheScopeHubSettings;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.UserLevelListservConnector;
import com.mitevik.lui.model.ViewMailJobVariantInfo;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.JobIDPrefixType;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobComponentLifeCycleEvent;
import com.mitevik.lui.model.it019.PlainContent;
import com.mitevik.lui.model.it019.SenderProfile;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.WorkflowStepType;
import com.mitevik.lui.model.sender.SpamChecker;
import com.mitevik.lui.model.sysdropin.SysDropIn;
import com.mitevik.lui.model.sysdropin.SysDropInBase;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.form.CSVListRecipientsForm;
import com.mitevik.lui.recipients.form.DBListRecipientsForm;
import com.mitevik.lui.recipients.form.JobResponseRecipientsForm;
import com.mitevik.lui.recipients.form.ListRecipientsForm;
import com.mitevik.lui.recipients.form.ListservListRecipientsForm;
import com.mitevik.lui.recipients.form.ListservSelectRecipientsForm;
import com.mitevik.lui.recipients.form.RecipientsForm;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;
import com.mitevik.lui.recipients.model.SendableRecipientsInfo;
import com.mitevik.lui.recipients.model.SimpleHostedRecipientsSource;
import com.mitevik.lui.recipients.model.it019.ABSplitCSVListRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitDBListRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitJobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitJobVariantRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipientsBase;
import com.mitevik.lui.recipients.model.it019.ABSplitTargetGroupRecipients;
import com.mitevik.lui.recipients.model.it019.CSVListRecipients;
import com.mitevik.lui.recipients.model.it019.DBListRecipients;
import com.mitevik.lui.recipients.model.it019.DatasetMembersRecipients;
import com.mitevik.lui.recipients.model.it019.DuplicateHandlingType;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ListRecipients;
import com.mitevik.lui.recipients.model.it019.ListservListRecipients;
import com.mitevik.lui.recipients.model.it019.ListservSelectRecipients;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.recipients.model.it019.TargetGroupRecipients;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;
import com.mitevik.lui.tracking.form.TrackingInfoForm;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The action invoked when user chooses "definition" point of job workflow in 
 * the frameset explorer frame.
 */
public class SelectJobDetailAction extends ExceptionAwareAction
{
    /**
     * Name of the request parameter whose value selects the case in performAction's switch; the
     * constants below are its accepted values, and several of them double as forward names in the
     * action mapping.
     */
    public static final String DETAIL = "detail";

    /**
     * Serves two roles: it is the forward name used to return to the workflow page after
     * recoverable errors, and it is the request parameter name whose boolean value tells
     * prepareForAuthorizeSending it was called from the workflow tree.
     */
    public static final String RETURN_TO_WORKFLOW_PAGE = "workflow";

    public static final String RECIPIENTS = "editRecipients";

    /**
     * Also the forward name returned by prepareForContent.
     */
    public static final String CONTENT = "editContent";

    public static final String SENDER = "editSender";

    /**
     * Also the forward name used when the test send page is opened for editing.
     */
    public static final String TEST_SEND = "testSend";

    /**
     * Runs the same preparation as TEST_SEND; only the returned forward differs.
     */
    public static final String VERIFY_TEST_RESULTS = "verifyTestResults";

    public static final String TRACKING = "editTrackingDefinition";

    public static final String SCHEDULE = "editSchedule";

    /**
     * Also the forward name returned by prepareForCollaboration.
     */
    public static final String COLLABORATION = "collaboration";

    public static final String JOB_INFO = "editJobInfo";

    public static final String VIEW_RECIPIENTS = "viewRecipients";

    /**
     * Also the forward name returned by prepareForViewContent.
     */
    public static final String VIEW_CONTENT = "viewContent";

    public static final String VIEW_SENDER = "viewSender";

    public static final String VIEW_TRACKING = "viewTracking";

    /**
     * Also the forward name returned by prepareForAuthorizeSending on success.
     */
    public static final String AUTHORIZE_SENDING = "authorizeSending";

	/**
	 * Request parameter whose presence alone makes prepareForContent take over a content edit lock
	 * held by another session and journal that takeover; its value is not read.
	 */
	public static final String STEAL_EDIT_LOCK = "stealEditLock";

	/**
	 * Request parameter whose presence means the current landing page of a delivered job is being
	 * opened. The job must then be in state HANDLED_OK, and the page id is taken from the content
	 * form already in the session.
	 */
	public static final String SELECT_CURRENT_LANDING_PAGE = "selectlp";

	/**
	 * Forward name stored in the request attribute errorConfirmForward when the listserv run-mode
	 * check in prepareForTestSending fails, so the error page knows where confirmation leads.
	 */
	private static final String NEW_JOB_DETAILS_RETURN_FORWARD = "explorerFrameReselectSessionJob";


    /**
     * Dispatches on the detail parameter to exactly one prepare method; an unknown value throws
     * app.err.invalidActionState. The selection is logged only after the prepare method has
     * returned, so a step that throws is not logged as selected. Example: detail=verifyTestResults
     * calls prepareForTestSending with pViewOnly true, while detail=testSend passes false.
     */
    @Override
	public ActionForward performAction(ActionMapping pMapping,
            ActionForm pForm,
            HttpServletRequest pRequest,
            HttpServletResponse pResponse)
            throws IOException,
            ServletException,
            ActionException,
            InvalidUsageException,
            InternalServerException,
            ZXObjectStoreException
    {
    	HttpSession session = pRequest.getSession();
    	String detail = LUIMain.getFromRequestSafely(pRequest, DETAIL);

    	User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
    	MailJob job = (MailJob)LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY);
    	
    	ActionForward target = null;
    	switch(detail)
    	{
    	case RECIPIENTS :
    		target = prepareForRecipients(pMapping, session, job, user);
    		break;
    	case CONTENT :
    		// Passes the job's own stored content with restoredFromAutoSave false, so the
    		// edit-lock check inside prepareForContent runs.
    		target = prepareForContent(pMapping, session, job.getmContent(), job, user, false, pRequest, pResponse);
    		break;
    	case SENDER :
    		target = prepareForSender(pMapping, session, job, user, false);
    		break;
    	case TEST_SEND :
    		target = prepareForTestSending(pMapping, session, job, user, false, pRequest, pResponse);
    		break;
    	case VERIFY_TEST_RESULTS :
    		target = prepareForTestSending(pMapping, session, job, user, true, pRequest, pResponse);
    		break;
    	case TRACKING :
    		target = prepareForTracking(pMapping, session, job, user);
    		break;
    	case SCHEDULE :
    		target = prepareForSchedule(pMapping, session, job, user);
    		break;
    	case JOB_INFO :
    		target = prepareForStandardMailJobInfo(pMapping, session, job, user);
    		break;
    	case COLLABORATION :
			target = prepareForCollaboration(pMapping, session, job, user);
			break;
    	case AUTHORIZE_SENDING :
    		// Boolean.parseBoolean gives false for a missing parameter or any value other than
    		// "true" (in any case), so only workflow=true marks the call as coming from the
    		// workflow tree.
    		target = prepareForAuthorizeSending(pMapping, session, job, user, Boolean.parseBoolean(pRequest.getParameter(SelectJobDetailAction.RETURN_TO_WORKFLOW_PAGE)));
    		break;
    	case VIEW_RECIPIENTS :
    		target = prepareForViewRecipients(pMapping, session, job, user);
    		break;
    	case VIEW_CONTENT :
			target = prepareForViewContent(pMapping, session, job, user, pRequest, pResponse);
    		break;
    	case VIEW_SENDER :
    		target = prepareForViewSender(pMapping, session, job, user);
    		break;
    	case VIEW_TRACKING :
    		target = prepareForViewTracking(pMapping, session, job, user, pRequest, pResponse);
    		break;
    	default :
    		throw new ActionException(new ActionError("app.err.invalidActionState"));
    	}

    	// The selected detail value is quoted in the session activity log for this job.
    	LUIMain.sLogger.logSessionActivity(session, job, "'" + detail + "' selected.");

    	return target;
    }


	/**
	 * For test delivery recipients.
	 */
	private ActionForward prepareForTestSending(ActionMapping pMapping, HttpSession pSession, MailJob pJob, User pUser, boolean pViewOnly, HttpServletRequest pRequest, HttpServletResponse pResponse)
	throws ActionException, InternalServerException, InvalidUsageException
	{
		/*
		 * With first access to listserv account within session, make sure it is OK.
		 */
		if(User.getStandardServerStatus(pSession).mRunMode.mOKForDelivery == false
				||
		   User.getBounceHandlerStatus(pSession).mRunMode.mOKForBounceRetrieval == false)
		{
			// The run mode is re-determined only when the cached standard-server status is not OK
			// for delivery or the bounce handler is not OK for retrieval. A non-null error list
			// stops the preparation and shows the listserv connection error page.
			ActionErrors errors = pUser.determineRunMode();
			if(errors != null)
			{
				saveErrors(pRequest, errors);

				// The error page reads this attribute to decide where its confirm button goes,
				// here the explorer frame reselecting the session's job.
				pRequest.setAttribute("errorConfirmForward", NEW_JOB_DETAILS_RETURN_FORWARD);

				return pMapping.findForward("listservConnectionError");
			}
		}

		// Looked up before any lock because the parent job is locked together with the job below.
		// A variant job whose parent split job can't be found is treated as deleted.
		ABSplitJob parentJob = LUIMain.getJobCache().getParentABSplitJob(pJob);
		if(pJob.isABSplitVariantJob() && parentJob == null)
			throw new ActionException(new ActionError("app.err.jobHasBeenDeleted"));

		// Lock order is gatekeeper, the user's multi-job lock, the parent job's write lock, then
		// the job's own write lock; try-with-resources releases them in reverse order. Write locks
		// are held because the recovery branches below reset recipients state.
		try(
				Gatekeeper g = LUIMain.GATEKEEPER.enter();
				Sync.Lock ml = Sync.getLock(JobCache.MULTI_JOB_LOCK, pUser);
				Sync.Lock pjl = Sync.getWriteLock(parentJob);
				Sync.Lock j = Sync.getWriteLock(pJob);)
		{
			//verify the job can be changed
			LUIMain.verifyNewJobState(pJob, WorkflowStepType.TEST_SEND);
			// The state and right checks run before any form is touched, so a job that may not
			// enter the test send step leaves the session forms unchanged.
			LUIMain.verifyUserJobRight(pUser, pJob, UserRightType.TEST_SEND);

			// Read before the inner try so that the catch blocks can see which kind of recipients
			// failed validation and reset the right object.
			RecipientsBase recipients = pJob.getmOuterRecipients();
			try
			{
				/*
				 * Validate job assets before test delivery.
				 */
				pJob.validateBeforeTestDelivery(pSession);

				/*
				 * TestRecipientsForm is always populated.
				 */
				TestRecipientsForm testRecipientsForm = (TestRecipientsForm)pSession.getAttribute("testRecipientsForm");

				// The test recipients form is kept in the session across visits, but initFromModel
				// below reloads it each time, so values from an earlier job or visit are replaced.
				if(testRecipientsForm == null)
				{
					testRecipientsForm = new TestRecipientsForm();
					pSession.setAttribute("testRecipientsForm", testRecipientsForm);
				}

				testRecipientsForm.initFromModel(pJob, recipients, pUser);

				TestSendFormWrapper form = (TestSendFormWrapper)pSession.getAttribute("testSendFormWrapper");
				if(form == null)
				{
					form = new TestSendFormWrapper();
					pSession.setAttribute("testSendFormWrapper", form);
				}

				// The wrapper form is likewise reused from the session and refilled from the job,
				// request and response on every visit.
				form.initFromModel(pJob, pSession, pRequest, pResponse);

				// Starts as disabled. A listserv I/O failure while asking is only logged and keeps
				// false, so test sending can still be prepared without the spam filter option.
				boolean enableSpamFilter = false;//default is no
				try
				{
					enableSpamFilter = SpamChecker.isSpamFilterEnabledAtLISTSERV(UserLevelListservConnector.getConnector(pUser));
				}
				catch(ListservConnection.ListservIOException e)
				{
					LUIMain.sLogger.logSessionActivity(pSession, pJob, "Unable to determine if LISTSERV spam filter is enabled, leaving it disabled for this job. Problem was: " + Util.getStackTrace(e));
				}

				// Set after initFromModel so the model reload can't overwrite the value just
				// queried.
				form.setmSpamFilterEnabled(enableSpamFilter);
			}
			catch(HostedListBase.ListNotFoundException e)
			{
				// The hosted recipient list no longer exists, so the recipients are reset to make
				// the job editable again and the user is sent to the workflow page with an error.
				// For an A/B variant it is the parent's target-group recipients that are reset; if
				// the split was already completed, a separate message is thrown because the split
				// itself can't be used. Any other recipients type throws Error.
				if(recipients instanceof ABSplitJobVariantRecipients)
				{
					ABSplitTargetGroupRecipients parentRecipients = (ABSplitTargetGroupRecipients)((ABSplitJobVariantRecipients)recipients).getmParentRecipients();

					parentRecipients.resetAfterValidationError(pUser);

					if(parentRecipients.ismSplitCompleted())
						throw new ActionException(new ActionError("app.err.abSplitJobInvalidAfterHostedRecipientListNotFound"), pMapping.findForward(SelectJobDetailAction.RETURN_TO_WORKFLOW_PAGE));
				}
				else if(recipients instanceof JobResponseRecipients)
				{
					((JobResponseRecipients)recipients).resetAfterValidationError();
				}
				else if(recipients instanceof TargetGroupRecipients)
				{
					((TargetGroupRecipients)recipients).resetAfterValidationError();
				}
				else
				{
					throw new Error();
				}
				// Reached for job-response and target-group recipients, and for variants whose
				// split was not completed.
				throw new ActionException(new ActionError("app.err.jobResetAfterHostedRecipientListNotFound"), pMapping.findForward(SelectJobDetailAction.RETURN_TO_WORKFLOW_PAGE));
			}
			catch(ListContainer.DatasetNotFoundException e)
			{
				// Same recovery as for a missing hosted list, but for a missing dataset and with
				// dataset-specific messages.
				if(recipients instanceof ABSplitJobVariantRecipients)
				{
					ABSplitTargetGroupRecipients parentRecipients = (ABSplitTargetGroupRecipients)((ABSplitJobVariantRecipients)recipients).getmParentRecipients();

					parentRecipients.resetAfterValidationError(pUser);

					if(parentRecipients.ismSplitCompleted())
						throw new ActionException(new ActionError("app.err.abSplitJobInvalidAfterDatasetNotFound"), pMapping.findForward(SelectJobDetailAction.RETURN_TO_WORKFLOW_PAGE));
				}
				else if(recipients instanceof JobResponseRecipients)
				{
					((JobResponseRecipients)recipients).resetAfterValidationError();
				}
				else if(recipients instanceof TargetGroupRecipients)
				{
					((TargetGroupRecipients)recipients).resetAfterValidationError();
				}
				else
				{
					throw new Error();
				}
				throw new ActionException(new ActionError("app.err.jobResetAfterDatasetNotFound"), pMapping.findForward(SelectJobDetailAction.RETURN_TO_WORKFLOW_PAGE));
			}
			catch(ListservConnection.NoListservDefinedException e)
			{
				// This exception carries its own ActionException, which is rethrown as is.
				throw e.getActionException();
			}
			catch(ListservConnection.MissingListservPasswordException e)
			{
				// A missing or a wrong listserv password each becomes its own user-facing error
				// message.
				throw new ActionException(new ActionError("app.err.noLISTSERVPassword"));
			}
			catch(ListservConnection.BadListservPasswordException e)
			{
				throw new ActionException(new ActionError("app.err.incorrectLISTSERVPassword"));
			}
			catch(ListservConnection.BadListservCommandException e)
			{
				// Reported as an internal server error whose message refers to the spam-filter
				// check.
				throw new InternalServerException("Unable to check if spam filtering is enabled", e);
			}
			catch(MessageForUserException e)
			{
				// A message meant for the user sends a variant job back to its A/B split parent's
				// page, with the job id URL-encoded in the redirect, and any other job back to the
				// workflow page.
				ActionForward backAfterException;
				if (pJob.isABSplitVariantJob())
				{
					backAfterException = new ActionForward("/jobList_selectABSplitParentJob.action?selectedJobID=" +
								Util.encodeURLString(pJob.getmID()), true);
				}
				else
				{
					backAfterException = pMapping.findForward(SelectJobDetailAction.RETURN_TO_WORKFLOW_PAGE);
				}

				throw new ActionException(e.toActionError(), backAfterException);
			}
		}

		// Test send and verify-results prepare the same forms, so pViewOnly only chooses which
		// forward is returned.
		return pMapping.findForward(pViewOnly ? VERIFY_TEST_RESULTS : TEST_SEND);
	}


	/**
	 * For mail sender.
	 * Also used for viewing sender.
	 */
	private ActionForward prepareForSender(ActionMapping pMapping, HttpSession pSession, MailJob pJob, User pUser, boolean pViewOnly)
	throws ActionException, InternalServerException
	{
		// A read lock is enough because the job is only read into the form. In view mode
		// (pViewOnly) the workflow step and right checks are skipped, so a job past the sender
		// step can still be shown.
		try(Sync.Lock jl = Sync.getReadLock(pJob))
		{
			if(!pViewOnly)
			{
				LUIMain.verifyNewJobState(pJob, WorkflowStepType.SENDER);
				LUIMain.verifyUserJobRight(pUser, pJob, UserRightType.SENDER_DEFINITION);
			}

			SenderInfoForm form = (SenderInfoForm)pSession.getAttribute("senderInfoForm");
			if(form == null)
			{
				form = new SenderInfoForm();
				pSession.setAttribute("senderInfoForm", form);
			}

			//set "force use of sender profiles"; check account level, then application level
			HUBRegLocal hr = LUIMain.getHubRegistry();
			// The account-level registry entry wins, then the application-level entry, then false.
			// Example: account entry null and application entry TRUE gives true.
			Boolean forceSenderProfilesOnly = (Boolean)hr.get(LUIMain.getHubRegKey(pUser), HUBReg.Entry.FORCE_SENDER_PROFILES_ONLY);
			if(forceSenderProfilesOnly == null)
				forceSenderProfilesOnly = (Boolean)hr.get(HUBReg.Key.APPLICATION, HUBReg.Entry.FORCE_SENDER_PROFILES_ONLY);
			if(forceSenderProfilesOnly == null)
				forceSenderProfilesOnly = false;
			form.setForceSenderProfilesOnly(forceSenderProfilesOnly);

			boolean listUnsubscribeHeaderAvailable;
			try
			{
				// The List-Unsubscribe header option is offered only when the recipients come
				// neither from a hosted list nor from a dataset. If either lookup fails because
				// that list or dataset no longer exists, the option is withheld instead of failing
				// the page.
				listUnsubscribeHeaderAvailable = pJob.getRecipientsHostedList() == null && pJob.getRecipientsDataset() == null;
			}
			catch(HostedListBase.ListNotFoundException e)
			{
				listUnsubscribeHeaderAvailable = false;
			}
			catch(ListContainer.DatasetNotFoundException e)
			{
				listUnsubscribeHeaderAvailable = false;
			}

			// The form must be filled from the model first, because the profile sequence number
			// read next comes from it.
			pJob.getmSender().modelToBean(form);

			String profileSeqNo = form.getmProfileSeqNo();

			// With profiles forced, the source is dynamic even if the job names no profile;
			// otherwise it is dynamic exactly when the job refers to a profile sequence number.
			if(forceSenderProfilesOnly)
				form.setProfileSourceDynamic(true);
			else
				form.setProfileSourceDynamic(profileSeqNo != null);

			if(form.isProfileSourceDynamic())
			{
				/*
				 * Try to find the profile the job refers to.
				 */
				SenderProfile profile = profileSeqNo == null ? null : LUIMain.getProfileCache().getEntry(pUser, profileSeqNo);
				// A null sequence number, which is possible only when profiles are forced, or a
				// profile missing from the cache both fall back to the placeholder "-1". A found
				// profile overwrites the form's sender fields with the profile's values.
				if(profile != null)
				{
					//profile found
					form.loadFromProfile(profile);
				}
				else
				{
					//profile not found, fall back
					form.setmProfileSeqNo("-1");
				}
			}

			form.setListUnsubscribeHeaderAvailable(listUnsubscribeHeaderAvailable);
			form.initAdvancedSettingsVisibility();

			// Derives the bounce mode from the loaded address: an empty bounce address gives
			// "auto", any other value gives "manual".
			form.setProfileCopySourceSeqNo("");
			if(form.getmBounceAddress().isEmpty())
				form.setmBounceHandling("auto");
			else
				form.setmBounceHandling("manual");
			// Without a job-specific DKIM setting, the account's hub default decides whether to
			// sign.
			if(!form.ismUseCustomDKIMSetting())
				form.setmSignForDKIM(new CacheScopeHubSettings(pUser).ismSignForDKIMByDefault());
			// Cleared after all the setup so the freshly loaded form starts out unchanged.
			form.setmChanged(false);

			return pMapping.findForward("sender");
		}
	}


	/**
	 * For job content editing.
	 */
    public static ActionForward prepareForContent(ActionMapping pMapping, HttpSession pSession, Content pContent, MailJob pJob, User pUser, boolean restoredFromAutoSave, HttpServletRequest pRequest, HttpServletResponse pResponse)
    throws ActionException, InternalServerException
    {
    	// Gatekeeper first, then a read lock on the job, the same order as the other prepare
    	// methods. The content's edit-lock holder is changed below under this read lock only.
    	try(Gatekeeper g = LUIMain.GATEKEEPER.enter();
			Sync.Lock jl = Sync.getReadLock(pJob))
    	{
    		// With selectlp present, and not during an auto-save restore, the job must already be
    		// delivered with HANDLED_OK. The landing page to edit then comes from the content form
    		// left in the session by the earlier view. Otherwise the normal CONTENT workflow step
    		// check applies.
    		Integer currentLockedPageId = null;
    		if(restoredFromAutoSave == false && pRequest.getParameter(SELECT_CURRENT_LANDING_PAGE) != null)
    		{
    			/*
    			 * after job delivery, only the current landing page may be edited
    			 */
    			LUIMain.verifyJobState(pJob, StateType.HANDLED_OK);
                ContentBaseForm contentBaseForm = SetContentAction.getContentForm(pSession);
                assert contentBaseForm!=null;
    			currentLockedPageId = contentBaseForm.getmLandingPages().getCurrentPageID();

    		}
    		else
    		{
	    		LUIMain.verifyNewJobState(pJob, WorkflowStepType.CONTENT);
    		}
    		// The CONTENT right is required in both branches above.
    		LUIMain.verifyUserJobRight(pUser, pJob, UserRightType.CONTENT);

    		ContentBaseForm contentForm;
    		// A new form is built on every entry into editing, and the form of the other content
    		// kind is removed so that only one content form sits in the session.
    		if(pContent instanceof PlainContent)
    		{
    			contentForm = new PlainContentForm(pJob, pRequest, pResponse);
    			pSession.setAttribute("plainContentForm", contentForm);
    			pSession.removeAttribute("htmlContentForm");//make sure there is no HTML content form in session
    		}
    		else
    		{
    			contentForm = new HTMLContentForm(pJob, pRequest, pResponse);
    			((HTMLContentForm)contentForm).setmHasAltText_Page(((HTMLContent)pContent).getmAltText() != null);
    			pSession.setAttribute("htmlContentForm", contentForm);
    			pSession.removeAttribute("plainContentForm");//make sure there is no plain content form in session
    		}
    		//verify only one user in one session is editing content
    		Content mailJobContent = pJob.getmContent();
    		// A restore from auto-save skips the edit-lock contest and takes the lock directly
    		// below.
    		if(restoredFromAutoSave == false)
    		{
	    		// Another session holds the edit lock. Without stealEditLock the user gets the
	    		// read-only view with a note naming the holder's account, or, when the holder is
	    		// the same user, a note that another browser session is editing. With the
	    		// parameter the lock is taken over and journaled. If the holder session no longer
	    		// has a user, the lock is taken without a journal entry.
	    		HttpSession sessionEditor = mailJobContent.getEditLockHolderSession();
	    		if (sessionEditor != null && sessionEditor != pSession)
	    		{
	    			User editor = (User) sessionEditor.getAttribute(User.SESSION_KEY);
	    			if (editor != null)
	    			{
	    				User currentUser = (User) pSession.getAttribute(User.SESSION_KEY);
	    				if (pRequest.getParameter(STEAL_EDIT_LOCK) == null)
	    				{
		    				if(editor != currentUser)
		    					contentForm.setNameOfEditLockHolderAccount(editor.getmUserName());
		    				else
		    					contentForm.setContentEditLockActiveInOtherBrowserSession(true);
	    					// the view of a delivered job's landing page (selectlp) takes the page to show from this form
	    					if (currentLockedPageId != null)
	    					{
	    						// Filled here because prepareForViewContent reuses the session
	    						// form of the same job, so the view then shows this locked landing
	    						// page.
	    						pContent.modelToBean(contentForm);
	    						contentForm.getmLandingPages().setCurrentPageID(currentLockedPageId);
	    					}
	    					// Returns the view forward instead of the edit forward. The view takes
	    					// the gatekeeper and a read lock on the job again while this method
	    					// still holds them.
	    					return prepareForViewContent(pMapping, pSession, pJob, pUser, pRequest, pResponse);
	    				}
                        mailJobContent.addEntryToJournal(currentUser, MailJobComponentLifeCycleEvent.EDIT_LOCK_OBTAINED_BY_FORCE, null, null);
	    			}
	    			// Reached after a forced takeover or when the holder has no user; any
	    			// lock-holder notes are cleared.
	    			contentForm.setNameOfEditLockHolderAccount(null);
	    			contentForm.setContentEditLockActiveInOtherBrowserSession(false);
	    		}
    		}
    		// Every path that gets here makes this session the content's edit-lock holder,
    		// including auto-save restores.
    		mailJobContent.setEditLockHolderSession(pSession);

    		pContent.modelToBean(contentForm);

    		// Applied after modelToBean so that the page chosen in the earlier view, not one from
    		// the model load, is current.
    		if(currentLockedPageId != null)
    		{
    			contentForm.getmLandingPages().setCurrentPageID(currentLockedPageId);
    		}

    		contentForm.setLandingPageEditOfDeliveredJob(currentLockedPageId != null);
    		// Drop-ins are switched on for the form on every edit entry.
    		contentForm.setmUseDropIns(true);

    		contentForm.setmContentResetViaTemplateGallery(false);

    		ContentBaseForm.EditorTab currentEditorTab;
    		// A forced landing-page edit opens the landing pages tab; otherwise the tab follows
    		// the content kind, HTML or plain.
    		if(currentLockedPageId != null)
    		{
    			//forced edit of selected landing page
    			currentEditorTab = ContentBaseForm.EditorTab.LANDING_PAGES;
    		}
    		else
    		{
    			currentEditorTab = pContent instanceof HTMLContent ? ContentBaseForm.EditorTab.HTML : ContentBaseForm.EditorTab.PLAIN;
    		}
			contentForm.prepareForEdit(currentEditorTab);

    		// Carries the user's auto-save timestamp so the editor can offer or show the saved
    		// state.
    		contentForm.setmAutoSaveTimestamp(pContent.getAutoSaveTimestamp(pUser));
    		contentForm.setmContentRestoredFromAutoSave(restoredFromAutoSave);
    		if(restoredFromAutoSave)
    		{
    			// Content restored from auto-save is marked so that applying it requires storing
    			// and a workflow reset.
    			contentForm.setChangeEffect(ContentBaseForm.ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
    		}

    		//edit of uploaded HTML content should immediately show preview
			if(contentForm instanceof HTMLContentForm)
    		{
				HTMLContentForm htmlcontentForm = (HTMLContentForm)contentForm;
    			// Uploaded HTML with non-empty code opens with the preview pane shown.
    			if(htmlcontentForm.ismIsUploadedHTML() && !htmlcontentForm.getmHTMLPage().getmHTMLCode().isEmpty())
    				htmlcontentForm.setmShowPreviewPane(true);

				//default for inline images comes from user preferences
				if(htmlcontentForm.ismAllImagesInline() == null)
				{
					// Only when the content has no own setting (null) does the user preference
					// decide, with false as its default.
					Boolean allImagesInline = PreferencesUser.getFromSession(pSession).getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__ALL_IMAGES_INLINE, false);
					htmlcontentForm.setmAllImagesInline(allImagesInline);
				}
    		}

    		/*
    		 * Determine a hint about missing alt text or unsubscribe URL.
    		 */
    		ContentBaseForm.ContentHint contentHint = null;
    		// At most one hint is chosen, and only once a subject is set. The checks run in
    		// priority order, and the first one that fails picks the hint. A null hint at the end
    		// clears any earlier one.
    		if(!contentForm.getmSubject().isEmpty())
    		{
	    		if(contentForm instanceof HTMLContentForm)
	    		{
	    			HTMLContentForm htmlContentForm = (HTMLContentForm)contentForm;
	    			// An HTML page that counts as empty gets no hint at all.
	    			if(HTMLContent.isEmptyHtmlPage(htmlContentForm.getmHTMLPage().getmHTMLCode()) == false)
	    			{
	    				if(htmlContentForm.ismHasAltText())
	    				{
	    					// Example: non-empty HTML with alt text enabled but empty gives
	    					// ALT_TEXT_MISSING, whatever the unsubscribe settings are.
	    					if(htmlContentForm.getmAltText().isEmpty())
	    					{
	    						contentHint = ContentBaseForm.ContentHint.ALT_TEXT_MISSING;
	    					}
							else if(pUser.isUnsubscribeURLRefOptional() == false)
							{
								// The unsubscribe reference is mandatory for this user, so the
								// unsubscribe drop-in must appear in the HTML, then in the alt
								// text, and then a link reference must be selected, in that order.
								String html = htmlContentForm.getmHTMLPage().getmHTMLCode();
								if(SysDropInBase.containsSystemDropIn(html, SysDropIn.UNSUBSCRIBE_URL, htmlContentForm.getmDropInOpeningTag(), htmlContentForm.getmDropInClosingTag()) == false)
								{
	    							contentHint = ContentBaseForm.ContentHint.UNSUBSCRIBE_URL_MISSING_IN_HTML;
								}
								else
								{
									String alt = htmlContentForm.getmAltText();
									if(SysDropInBase.containsSystemDropIn(alt, SysDropIn.UNSUBSCRIBE_URL, htmlContentForm.getmDropInOpeningTag(), htmlContentForm.getmDropInClosingTag()) == false)
									{
										contentHint = ContentBaseForm.ContentHint.UNSUBSCRIBE_URL_MISSING_IN_ALT;
									}
									else if(contentForm.getmUnsubscribeLinkRef() == null)
									{
        								contentHint = ContentBaseForm.ContentHint.UNSUBSCRIBE_URL_REF_NOT_SELECTED;
									}
								}
							}
							else if(contentForm.isUnsubscribeURLDropInUsed() && contentForm.getmUnsubscribeLinkRef() == null)
							{
								// The reference is optional, so a hint appears only when the
								// unsubscribe drop-in is used but no link reference is selected.
								contentHint = ContentBaseForm.ContentHint.UNSUBSCRIBE_URL_REF_NOT_SELECTED;
							}
	    				}
	    				else
						{
    						// Without alt text the same unsubscribe checks apply, to the HTML
    						// only.
    						if(pUser.isUnsubscribeURLRefOptional() == false)
    						{
    							String html = htmlContentForm.getmHTMLPage().getmHTMLCode();
    							if(SysDropInBase.containsSystemDropIn(html, SysDropIn.UNSUBSCRIBE_URL, htmlContentForm.getmDropInOpeningTag(), htmlContentForm.getmDropInClosingTag()) == false)
    							{
        							contentHint = ContentBaseForm.ContentHint.UNSUBSCRIBE_URL_MISSING_IN_HTML;
    							}
    							else if(contentForm.getmUnsubscribeLinkRef() == null)
								{
    								contentHint = ContentBaseForm.ContentHint.UNSUBSCRIBE_URL_REF_NOT_SELECTED;
								}
    						}
    						else if(contentForm.isUnsubscribeURLDropInUsed() && contentForm.getmUnsubscribeLinkRef() == null)
    						{
    							contentHint = ContentBaseForm.ContentHint.UNSUBSCRIBE_URL_REF_NOT_SELECTED;
							}
						}
	    			}
	    		}
	    		else
	    		{
	    			// Any non-HTML form here is the plain form built above. Blank text gets no
	    			// hint. With a mandatory reference, a missing drop-in gives
	    			// UNSUBSCRIBE_URL_MISSING, otherwise an unselected reference gives
	    			// REF_NOT_SELECTED. Example: text containing the drop-in, reference null,
	    			// reference optional gives REF_NOT_SELECTED.
	    			String text = ((PlainContentForm)contentForm).getmText();
	    			if(text.isBlank() == false)
	    			{
	    				if(pUser.isUnsubscribeURLRefOptional() == false)
						{
	    					if(SysDropInBase.containsSystemDropIn(text, SysDropIn.UNSUBSCRIBE_URL, contentForm.getmDropInOpeningTag(), contentForm.getmDropInClosingTag()) == false)
	    					{
	        					contentHint = ContentBaseForm.ContentHint.UNSUBSCRIBE_URL_MISSING;
	    					}
	    					else if(contentForm.getmUnsubscribeLinkRef() == null)
							{
	    						contentHint = ContentBaseForm.ContentHint.UNSUBSCRIBE_URL_REF_NOT_SELECTED;
							}
						}
	    				else if(SysDropInBase.containsSystemDropIn(text, SysDropIn.UNSUBSCRIBE_URL, contentForm.getmDropInOpeningTag(), contentForm.getmDropInClosingTag()) && contentForm.getmUnsubscribeLinkRef() == null)
	    				{
							contentHint = ContentBaseForm.ContentHint.UNSUBSCRIBE_URL_REF_NOT_SELECTED;
						}
	    			}
	    		}
    		}
    		contentForm.setContentHint_Page(contentHint);

			// Removes the tracking form so that a later tracking or view step creates a fresh one
			// instead of reusing stale data.
			pSession.removeAttribute("trackingInfoForm");
    	}

    	return pMapping.findForward(CONTENT);
    }


	/**
	 * For recipients editing.
	 */
	private ActionForward prepareForRecipients(ActionMapping pMapping, HttpSession pSession, MailJob pJob, User pUser)
	throws ActionException, InternalServerException, InvalidUsageException
	{
		// Recipients editing is the non-view case of the general preparation.
		return prepareForRecipients(pMapping, pSession, pJob, pUser, false);
	}


	/**
	 * For recipients editing, or viewing if pViewOnly is set.
	 */
	private ActionForward prepareForRecipients(ActionMapping pMapping, HttpSession pSession, MailJob pJob, User pUser, boolean pViewOnly)
	throws ActionException, InternalServerException, InvalidUsageException
	{
		// Set inside the locked block and read after it, when the allowed recipient types are
		// determined.
		boolean variantRecipients = false;

		// The gatekeeper spans the whole method, while the multi-job and job read locks cover only
		// the form building. The restriction checks and the choice of forward run after those two
		// locks are released.
		try(Gatekeeper g = LUIMain.GATEKEEPER.enter())
		{
		RecipientsForm form;
		try(Sync.Lock ml = Sync.getLock(JobCache.MULTI_JOB_LOCK, pUser);
			Sync.Lock jl = Sync.getReadLock(pJob))
		{
			if(pViewOnly == false)
			{
				//verify job can be changed
				LUIMain.verifyNewJobState(pJob, WorkflowStepType.RECIPIENTS);
				LUIMain.verifyUserJobRight(pUser, pJob, UserRightType.RECIPIENTS);
			}

			//clear existing stuff from session
			pSession.removeAttribute("csvListRecipientsForm");
			pSession.removeAttribute("dbListRecipientsForm");
			pSession.removeAttribute("jobResponseRecipientsForm");
			pSession.removeAttribute("listservListRecipientsForm");
			pSession.removeAttribute("listservSelectRecipientsForm");
			pSession.removeAttribute("targetGroupRecipientsForm");
			pSession.removeAttribute("simpleHostedRecipientsForm");

			RecipientsBase recipients = pJob.getmOuterRecipients();

			// Variant recipients are shown through a form of the parent split's source type and
			// filled from the parent. Only a job whose state matches the HANDLED job list gets
			// here; anything else, or an unknown parent type, throws InvalidUsageException.
			if(recipients instanceof ABSplitJobVariantRecipients)
			{
				variantRecipients = true;

				if(pJob.getmState().mMatchingJobList != JobListType.HANDLED)
					throw new InvalidUsageException();
				ABSplitRecipientsBase parentRecipients = ((ABSplitJobVariantRecipients)recipients).getmParentRecipients();
				RecipientsType parentRecipientsType = parentRecipients.getmRecipientsType();
				if(parentRecipientsType == RecipientsType.CSV)
				{
					form = new CSVListRecipientsForm(pUser);
					pSession.setAttribute("csvListRecipientsForm", form);
				}
				else if(parentRecipientsType == RecipientsType.LUI_DB)
				{
				 	form = new DBListRecipientsForm(pUser);
					pSession.setAttribute("dbListRecipientsForm", form);
				}
				else if(parentRecipientsType == RecipientsType.JOB_RESPONSE)
				{
					form = new JobResponseRecipientsForm(
							LUIMain.getBundle(pSession),
							HostedUtil.getSubscriberPagesServerContext(pUser));
					pSession.setAttribute("jobResponseRecipientsForm", form);
				}
				else if(parentRecipientsType == RecipientsType.TARGET_GROUP)
				{
					form = new TargetGroupRecipientsForm(pSession);
					pSession.setAttribute("targetGroupRecipientsForm", form);
					((TargetGroupRecipientsForm)form).initTargetGroupsTreeView(pUser, pSession, null);
				}
				else if(parentRecipientsType == RecipientsType.SIMPLE_HOSTED)
				{
					form = new SimpleHostedRecipientsForm(pSession);
					pSession.setAttribute("simpleHostedRecipientsForm", form);
					((SimpleHostedRecipientsForm)form).initRepositoryTreeView(pUser, pSession, null, null, -1L);
				}
				else
				{
					throw new InvalidUsageException();
				}

				// The parent is copied into the form only in view mode or once the variant's
				// recipients are complete; otherwise the form keeps its constructor defaults.
				if(pViewOnly || recipients.ismComplete())
					parentRecipients.modelToBean(form);
			}
			else
			{
				// Plain recipients: the form type follows the model class, and an unknown class
				// throws Error.
				if(recipients instanceof CSVListRecipients)
				{
					form = new CSVListRecipientsForm(pUser);
					pSession.setAttribute("csvListRecipientsForm", form);
				}
				else if(recipients instanceof ListservListRecipients)
				{
					form = new ListservListRecipientsForm(pUser);
					// Only edit mode refreshes the available listserv lists. Missing or wrong
					// passwords become user errors, and an I/O failure is also logged and notified
					// to the user's activity backlog.
					if(pViewOnly == false)
					{
						try
						{
							((ListservListRecipientsForm)form).refreshAvailableListservLists(pUser);
						}
						catch(ListservConnection.NoListservDefinedException e)
						{
							throw e.getActionException();
						}
						catch(ListservConnection.MissingListservPasswordException e)
						{
							throw new ActionException(new ActionError("app.err.noLISTSERVPassword"));
						}
						catch(ListservConnection.BadListservPasswordException e)
						{
							throw new ActionException(new ActionError("app.err.incorrectLISTSERVPassword"));
						}
						catch(ListservConnection.ListservIOException e)
						{
							LUIMain.sLogger.logAndNotify(pUser, "Error when refreshing available listserv lists: " + Util.getStackTrace(e), (ActivityBacklog)pSession.getAttribute(SessionActivityBacklog.SESSION_KEY));
							throw new ActionException(new ActionError("app.err.unableToTalkToLISTSERV"));
						}
					}
					pSession.setAttribute("listservListRecipientsForm", form);
				}
				else if(recipients instanceof TargetGroupRecipients)
				{
					// Target-group recipients whose source is a simple-send hosted source get the
					// simple hosted form; all others get the target group tree.
					RecipientsSource source = ((TargetGroupRecipients)recipients).getmSource();
					if(source instanceof SimpleHostedRecipientsSource && ((SimpleHostedRecipientsSource)source).isSimpleSend())
					{
						form = new SimpleHostedRecipientsForm(pSession);
						pSession.setAttribute("simpleHostedRecipientsForm", form);
						((SimpleHostedRecipientsForm)form).initRepositoryTreeView(pUser, pSession, null, null, -1L);
					}
					else
					{
						form = new TargetGroupRecipientsForm(pSession);
						pSession.setAttribute("targetGroupRecipientsForm", form);
						((TargetGroupRecipientsForm)form).initTargetGroupsTreeView(pUser, pSession, null);
					}
				}
				else if(recipients instanceof DBListRecipients)
				{
					form = new DBListRecipientsForm(pUser);
					pSession.setAttribute("dbListRecipientsForm", form);
				}
				else if(recipients instanceof ListservSelectRecipients)
				{
					form = new ListservSelectRecipientsForm();
					pSession.setAttribute("listservSelectRecipientsForm", form);
				}
				else if(recipients instanceof JobResponseRecipients)
				{
					form = new JobResponseRecipientsForm(
							LUIMain.getBundle(pSession),
							HostedUtil.getSubscriberPagesServerContext(pUser));
					pSession.setAttribute("jobResponseRecipientsForm", form);
				}
				else
				{
					throw new Error();
				}

				// The form is filled before the type-specific follow-up below, which relies on the
				// loaded values.
				recipients.modelToBean(form);

				//subscriber filter parameters are prepared only for target groups with parameters
				if(form instanceof TargetGroupRecipientsForm && ((form instanceof SimpleHostedRecipientsForm) == false))
				{
					// Filter parameters are prepared only for a target group that takes
					// parameters.
					TargetGroup targetGroup = ((TargetGroupRecipientsForm)form).getmTargetGroupDetails().getmTargetGroup();
					if(targetGroup instanceof TargetGroupWithParameters)
					{
						TargetGroupWithParameters.prepareSubscribersFilterParameterValues((TargetGroupRecipientsForm)form, pSession, (TargetGroupWithParameters)targetGroup);
					}
				}
				else if(form instanceof JobResponseRecipientsForm)
				{
					((JobResponseRecipientsForm)form).getSourceJobEventConditions().loadDetailsForSelectedJob(pUser, (JobResponseRecipientsForm)form);
					form.setChanged(false);
				}
				else if(form instanceof ListRecipientsForm)
				{
					((ListRecipientsForm)form).doAfterModelToBean();
				}
				else if(form instanceof ListservListRecipientsForm)
				{
					((ListservListRecipientsForm)form).doAfterModelToBean();
				}

				// External references are verified only when editing a job in state NEW; a failure
				// is logged and shown to the user with the message of its cause.
				if(pViewOnly == false && pJob.getmState() == StateType.NEW)
				{
					try
					{
						form.verifyExternalReferences(pSession);
					}
					catch(RecipientsForm.ExternalReferenceVerificationException e)
					{
						LUIMain.sLogger.logSessionActivity(pSession, pUser, "Unable to verify recipients of selected job: " + e);
						throw new ActionException(new ActionError("recipients.err.errorDuringVerificationOfSelectedJob", e.getCause().getMessage()));
					}
				}

				// Marks the freshly loaded form as unchanged.
				form.setChanged(false);
			}
		}

		// Stored also under the generic name recipientsForm, next to its type-specific name.
		pSession.setAttribute("recipientsForm", form);

		/*
		 * Determine which recipient types are allowed and whether the current one is enabled.
		 */
		RecipientsType currentType = form.getmRecipientsType();

		// The allowed types depend on whether the recipients are an A/B variant's and on the user.
		RecipientsType.RestrictionsChecker typeRestrictions =
				RecipientsType.getRestrictionsChecker(variantRecipients, pUser);
		form.setmRecipientsRestrictions(typeRestrictions);

		// A type that is no longer allowed still loads, but is shown as disabled.
		form.setmRecipientsTypeEnabled(typeRestrictions.isAllowedForMailJob(currentType));

		/*
		 * Duplicate handling is restricted for file/DB list sources when background distribution is not supported.
		 */
		if(User.getStandardServerStatus(pSession).mBackgroundDistributeSupported == false)
		{
			// Without background distribution support on the standard server, CSV and DB list
			// forms are forced to duplicate handling by e-mail, and the forced value does not
			// count as a user change.
			if(currentType == RecipientsType.CSV || currentType == RecipientsType.LUI_DB)
			{
				assert form instanceof ListRecipientsForm;
				((ListRecipientsForm)form).setmDuplicateHandling(DuplicateHandlingType.EMAIL);
				form.setChanged(false);
			}
		}

		ActionForward target;
		// The forward follows the form's type; any type not listed, such as TARGET_GROUP, gets the
		// target group page.
		if(currentType == RecipientsType.CSV)
		{
			target = pMapping.findForward("recipientsCSV");
		}
		else if(currentType == RecipientsType.LUI_DB)
		{
			target = pMapping.findForward("recipientsDBList");
		}
		else if(currentType == RecipientsType.JOB_RESPONSE)
		{
			target = pMapping.findForward("recipientsJobResponse");
		}
		else if(currentType == RecipientsType.LISTSERV_LIST)
		{
			target = pMapping.findForward("recipientsListservList");
		}
		else if(currentType == RecipientsType.SIMPLE_HOSTED)
		{
			target = pMapping.findForward("recipientsSimpleHosted");
		}
		else if(currentType == RecipientsType.LISTSERV_SELECT)
		{
			target = pMapping.findForward("recipientsListservSelect");
		}
		else
		{
			target = pMapping.findForward("recipientsTargetGroup");
		}

		return target;
		}
	}


	/**
	 * For tracking definition editing.
	 */
	private ActionForward prepareForTracking(ActionMapping pMapping, HttpSession pSession, MailJob pJob, User pUser)
	throws ActionException, InternalServerException, InvalidUsageException
	{
		// Gatekeeper then job read lock; the step and right checks run before the session form is
		// touched.
		try(Gatekeeper g = LUIMain.GATEKEEPER.enter();
			Sync.Lock jl = Sync.getReadLock(pJob))
		{
			LUIMain.verifyNewJobState(pJob, WorkflowStepType.TRACKING);
			LUIMain.verifyUserJobRight(pUser, pJob, UserRightType.TRACKING);


			// The tracking form is reused across visits and refilled from the model below.
			TrackingInfoForm trackingInfoForm = (TrackingInfoForm)pSession.getAttribute("trackingInfoForm");
	        if (trackingInfoForm == null)
	        {
	        	trackingInfoForm = new TrackingInfoForm();
	        	pSession.setAttribute("trackingInfoForm", trackingInfoForm);
	        }

			Content content = pJob.getmContent();
			Recipients recipients = (Recipients)pJob.getmOuterRecipients();
			String subscriberPagesServerContext = HostedUtil.getSubscriberPagesServerContext(pUser);
			RecipientsForm recipientsForm;
			// A separate recipients form, not put into the session here, is built from the parent
			// split recipients or from the job's own and handed to the tracking form. An unknown
			// type throws InvalidUsageException.
			if(recipients instanceof ABSplitJobVariantRecipients)
			{
				ABSplitRecipientsBase parentRecipients =
					((ABSplitJobVariantRecipients)recipients).getmParentRecipients();
				if(parentRecipients instanceof ABSplitCSVListRecipients)
				{
					recipientsForm = new CSVListRecipientsForm(pUser);
				}
				else if(parentRecipients instanceof ABSplitTargetGroupRecipients)
				{
					recipientsForm = new TargetGroupRecipientsForm(pSession);
				}
				else if(parentRecipients instanceof ABSplitDBListRecipients)
				{
					recipientsForm = new DBListRecipientsForm(pUser);
				}
				else if(parentRecipients instanceof ABSplitJobResponseRecipients)
				{
					recipientsForm = new JobResponseRecipientsForm(
							LUIMain.getBundle(pSession),
							subscriberPagesServerContext);
				}
				else
				{
					throw new InvalidUsageException();
				}
				parentRecipients.modelToBean(recipientsForm);
			}
			else
			{
				if(recipients instanceof TargetGroupRecipients)
				{
					recipientsForm = new TargetGroupRecipientsForm(pSession);
				}
				else if(recipients instanceof CSVListRecipients)
				{
					recipientsForm = new CSVListRecipientsForm(pUser);
				}
				else if(recipients instanceof ListservListRecipients)
				{
					recipientsForm = new ListservListRecipientsForm(pUser);
				}
				else if(recipients instanceof DBListRecipients)
				{
					recipientsForm = new DBListRecipientsForm(pUser);
				}
				else if(recipients instanceof ListservSelectRecipients)
				{
					recipientsForm = new ListservSelectRecipientsForm();
				}
				else if(recipients instanceof JobResponseRecipients)
				{
					recipientsForm = new JobResponseRecipientsForm(
							LUIMain.getBundle(pSession),
							subscriberPagesServerContext);
				}
				else
				{
					throw new InvalidUsageException();
				}

				recipients.modelToBean(recipientsForm);
			}

			// Filling the tracking form may leave an earlier recipients info form on it, which is
			// handled next.
			pJob.getmTrackingInfo().modelToBean(trackingInfoForm);

			// The previous recipients info form is about to be replaced without ever being removed
			// from a session attribute, so it gets valueUnbound by hand, the same notification it
			// would get on removal from a session.
			RecipientsForm recipientsInfoForm = trackingInfoForm.getmRecipientsInfo();
			if(recipientsInfoForm instanceof HttpSessionBindingListener)
			{
				HttpSessionBindingListener listener = (HttpSessionBindingListener)recipientsInfoForm;
				listener.valueUnbound(new HttpSessionBindingEvent(pSession, recipientsInfoForm.getFormName()));
			}

			prepareTrackingForm(trackingInfoForm, recipientsForm, pJob, content, pUser);

		}

		return pMapping.findForward("trackingMode");
	}

	/**
	 * Final step shared by the tracking edit and view paths. It attaches the recipients form,
	 * applies the user's tracking restrictions, passes the job's recipients, opens the first
	 * details tab, and records whether the content has user drop-ins (checked with argument
	 * false).
	 */
	protected static void prepareTrackingForm(TrackingInfoForm pTrackingForm, RecipientsForm pRecipientsForm, MailJob pJob, Content pContent, User pUser)
	{
		pTrackingForm.setmRecipientsInfo(pRecipientsForm);
		pTrackingForm.initTrackingRestrictions(pUser);
		pTrackingForm.setRecipientDetails(pJob.getmRecipients());
		pTrackingForm.setmDetailsPageTabIndex(0);
		pTrackingForm.setmHasUserDropIns(pContent.isUserDropInsPresent(false));
	}


	/**
	 * For schedule info editing.
	 */
	private ActionForward prepareForSchedule(ActionMapping pMapping, HttpSession pSession, MailJob pJob, User pUser)
	throws ActionException, InternalServerException
	{
		// Read lock only; the schedule step and right are checked before the form is touched.
		try(Sync.Lock jl = Sync.getReadLock(pJob))
		{
			LUIMain.verifyNewJobState(pJob, WorkflowStepType.SCHEDULE);
			LUIMain.verifyUserJobRight(pUser, pJob, UserRightType.SCHEDULE);

			// The schedule form is reused from the session and refilled from the job's schedule
			// info.
			ScheduleInfoForm form = (ScheduleInfoForm)pSession.getAttribute("scheduleInfoForm");
			if(form == null)
			{
				form = new ScheduleInfoForm(pSession);
				pSession.setAttribute("scheduleInfoForm", form);
			}

			ScheduleInfo scheduleInfo = pJob.getmScheduleInfo();
			scheduleInfo.modelToBean(form);


			/*
			 * Repeated delivery is possible only if the recipients source is 'just in time'
			 * or the content is dynamic.
			 */
			boolean isDynamicContent = pJob.getmContent().isUserDropInsPresent(true);

			Recipients recipients = (Recipients)pJob.getmRecipients();
			// Example: a static list, not just in time, with user drop-ins in the content still
			// allows repeated delivery; a static list with static content does not.
			boolean enableRepeatedDelivery =
					recipients.getmSource().isJustInTime()
					||
					isDynamicContent;
			form.setRepeatedDeliveryPossible(enableRepeatedDelivery);
			form.setStaticRecipientsSource(recipients.getmSource().isJustInTime() == false);
			form.setStaticContent(!isDynamicContent);

			// Example: ListRecipients whose headers are not ignored and that implement
			// SendableRecipientsInfo get true, while any recipients not implementing
			// SendableRecipientsInfo get false.
			boolean duplicateEliminationForExtendedDeliverySupported;
			if(
					(
							recipients instanceof ListRecipients
							&&
							recipients.getmHeaders().getmHeaderUsageType() == HeaderUsageType.IGNORE
					)
					||
					(
							(recipients instanceof SendableRecipientsInfo) == false
							||
							(
									recipients instanceof HostedRecipientListRecipients
									&&
									((HostedRecipientListRecipients)recipients).getSource().isStandardPost()
							)
					)
			)
			{
				/*
				 * No duplicate elimination if headers are ignored,
				 * OR the recipients do not implement SendableRecipientsInfo,
				 * OR hosted recipients come from a standard post source.
				 */
				duplicateEliminationForExtendedDeliverySupported = false;
			}
			else
			{
				duplicateEliminationForExtendedDeliverySupported = true;
			}
			form.setDuplicateEliminationForExtendedDeliverySupported(duplicateEliminationForExtendedDeliverySupported);

			return pMapping.findForward("schedule");
		}
	}

	/**
	 * Needs only that the job is not deleted and that the user has the ASSIGN right, with no
	 * workflow step check. Under a read lock it fills the team collaboration form, reused from the
	 * session if present, with false as the last argument of modelToBean.
	 */
	public static ActionForward prepareForCollaboration(ActionMapping pMapping, HttpSession pSession, MailJob pJob, User pUser)
	throws ActionException, InternalServerException
	{
		try(Sync.Lock jl = Sync.getReadLock(pJob))
		{
			LUIMain.verifyJobNotDeleted(pJob);
			LUIMain.verifyUserJobRight(pUser, pJob, UserRightType.ASSIGN);

			TeamCollaborationForm form = (TeamCollaborationForm)pSession.getAttribute("teamCollaborationForm");
			if(form == null)
			{
				form = new TeamCollaborationForm();
				pSession.setAttribute("teamCollaborationForm", form);
			}

			pJob.getmCollaboration().modelToBean(form, pUser, false);

			return pMapping.findForward(COLLABORATION);
		}
	}

	/**
	 * Requires the AUTHORIZE step and right. A timed schedule whose send time is not after now
	 * aborts. The catch lies outside the read lock's try, so the schedule is marked incomplete and
	 * the job stored after that lock is released but while the gatekeeper is still held. The user
	 * is then sent to the workflow page with the past-date message.
	 */
	private ActionForward prepareForAuthorizeSending(ActionMapping pMapping, HttpSession pSession, MailJob pJob, User pUser, boolean pCalledFromWorkflowTree)
	throws ActionException, InternalServerException, ZXObjectStoreException
	{
		ScheduleInfo scheduleInfo = pJob.getmScheduleInfo();
		ActionForward target;
		try(Gatekeeper g = LUIMain.GATEKEEPER.enter())
		{
			try(Sync.Lock jl = Sync.getReadLock(pJob))
			{
				LUIMain.verifyNewJobState(pJob, WorkflowStepType.AUTHORIZE);
				LUIMain.verifyUserJobRight(pUser, pJob, UserRightType.AUTHORIZE);

				// Example: a send time equal to the current moment counts as past, because after()
				// is false for equal times.
				if(scheduleInfo.getmScheduleType() == ScheduleType.TIMED && scheduleInfo.getmSendTime().after(new GregorianCalendar()) == false)
					throw new MustSetScheduleIncompleteException();

				// A new form replaces any earlier one on each visit; its origin argument is
				// "workflow" or "explorer".
				AuthorizeSendingForm authorizeSendingForm = new AuthorizeSendingForm(
						pJob,
						pUser,
						pSession,
						pCalledFromWorkflowTree ? "workflow" : "explorer");
				pSession.setAttribute(AuthorizeSendingForm.NAME, authorizeSendingForm);

				// Both notification settings are given whether the schedule repeats, meaning any
				// repeat type other than NORMAL.
				authorizeSendingForm.setDeliveryNotifyRecipients(pJob.getmCustomDeliveryNotifyRecipients(), pJob.isSendDeliveryNotificationsAlsoForRepeatedDelivery(), pJob.getmScheduleInfo().getmRepeatType() != DeliveryRepeatType.NORMAL);
				authorizeSendingForm.setStatisticsNotifyRecipients(pJob.getmCustomStatisticsNotifyRecipients(), pJob.isSendStatisticsNotificationsAlsoForRepeatedDelivery(), pJob.getmScheduleInfo().getmRepeatType() != DeliveryRepeatType.NORMAL);

				target = pMapping.findForward(AUTHORIZE_SENDING);
			}
			catch(MustSetScheduleIncompleteException e)
			{
				// The incomplete schedule is stored so the job's workflow reflects that the
				// schedule step must be done again.
				scheduleInfo.setIncomplete();
				pJob.store();

				throw new ActionException("app.msg", new ActionError("newJobs/authorizeSending.err.scheduledDeliveryDateIsInThePast"), pMapping.findForward(RETURN_TO_WORKFLOW_PAGE));
			}
		}

		return target;
	}

	/**
	 * Thrown when a timed delivery's send time is no longer in the future.
	 */
	private static class MustSetScheduleIncompleteException extends Exception
	{
	}

	/**
	 * No step or right check here; the deletion check and form setup happen in
	 * prepareContentAndTrackingDataForView, which takes the gatekeeper and read lock again inside
	 * these.
	 */
	private static ActionForward prepareForViewContent(ActionMapping pMapping, HttpSession pSession, MailJob pJob, User pUser, HttpServletRequest pRequest, HttpServletResponse pResponse) throws ActionException, InternalServerException
	{
		try(Gatekeeper g = LUIMain.GATEKEEPER.enter();
			Sync.Lock jl = Sync.getReadLock(pJob))
		{
	    	prepareContentAndTrackingDataForView(pSession, pJob, pUser, pRequest, pResponse);
		}

		return pMapping.findForward(VIEW_CONTENT);
	}

	/**
	 * Runs the recipients preparation in view mode and ignores its forward. It then adds A/B
	 * sample recipients to the type-specific form that preparation left in the session, and picks
	 * a view forward. The job write lock is held while prepareForRecipients takes its own
	 * multi-job and read locks.
	 */
	private ActionForward prepareForViewRecipients(ActionMapping pMapping, HttpSession pSession, MailJob pJob, User pUser)
	throws ActionException, InternalServerException, InvalidUsageException
	{
		ActionForward target;
		try(Gatekeeper g = LUIMain.GATEKEEPER.enter();
			Sync.Lock ml = Sync.getLock(JobCache.MULTI_JOB_LOCK, pUser);
			Sync.Lock jl = Sync.getWriteLock(pJob))
		{
			// The only check in view mode; the workflow state may be past the recipients step.
			LUIMain.verifyJobNotDeleted(pJob);

			// Its forward is discarded; what matters is the form it stored under the type-specific
			// attribute read below.
			prepareForRecipients(pMapping, pSession, pJob, pUser, true);
            RecipientsBase outerBase = pJob.getmOuterRecipients();
			RecipientsType type = outerBase.getmRecipientsType();
			if(type == RecipientsType.AB_VARIANT_RECIPIENTS)
			{
				// From here the parent split's type decides both where the sample recipients go
				// and which view forward is chosen.
				type = ((ABSplitJobVariantRecipients)outerBase).getParentRecipientsType();
				Vector sampleRecipients =
					((ABSplitJobVariantRecipients)outerBase).getmSampleRecipients();
	            if(type == RecipientsType.CSV)
	            {
                    ((CSVListRecipientsForm)pSession.getAttribute("csvListRecipientsForm")).setmSampleRecipients(sampleRecipients);
	            }
	            else if(type == RecipientsType.LUI_DB)
	            {
                    ((DBListRecipientsForm)pSession.getAttribute("dbListRecipientsForm")).setmSampleRecipients(sampleRecipients);
	            }
	            else if(type == RecipientsType.SIMPLE_HOSTED)
	            {
                    // Hosted and target-group forms hold their recipients inside the target group
                    // details, so the samples are set there.
                    SimpleHostedRecipientsForm form = (SimpleHostedRecipientsForm)pSession.getAttribute("simpleHostedRecipientsForm");
                    ((ListRecipientsProvider)form.getmTargetGroupDetails()).getmRecipients().setmSampleRecipients(sampleRecipients);
                }
				else if (type == RecipientsType.JOB_RESPONSE)
                {
                    // no sample recipients are set for job response recipients
                }
	            else
	            {
                    TargetGroupRecipientsForm form = (TargetGroupRecipientsForm)pSession.getAttribute("targetGroupRecipientsForm");
                    ((ListRecipientsProvider)form.getmTargetGroupDetails()).getmRecipients().setmSampleRecipients(sampleRecipients);
	            }
			}

			// Any type not listed gets the target group view.
			if(type == RecipientsType.CSV)
			{
				target = pMapping.findForward("viewRecipientsCSV");
			}
			else if(type == RecipientsType.LUI_DB)
			{
				target = pMapping.findForward("viewRecipientsDBList");
			}
			else if(type == RecipientsType.JOB_RESPONSE)
			{
				target = pMapping.findForward("viewRecipientsJobResponse");
			}
			else if(type == RecipientsType.LISTSERV_LIST)
			{
				target = pMapping.findForward("viewRecipientsListservList");
			}
			else if(type == RecipientsType.LISTSERV_SELECT)
			{
				target = pMapping.findForward("viewRecipientsListservSelect");
			}
			else if(type == RecipientsType.SIMPLE_HOSTED)
			{
				target = pMapping.findForward("viewRecipientsSimpleHosted");
			}
			else
			{
				target = pMapping.findForward("viewRecipientsTargetGroup");	
			}
		}

		return target;
	}


	/**
	 * Same sender form setup in view mode, checking only that the job is not deleted; the sender
	 * forward returned by prepareForSender is replaced by viewSender.
	 */
	private ActionForward prepareForViewSender(ActionMapping pMapping, HttpSession pSession, MailJob pJob, User pUser)
	throws ActionException, InternalServerException
	{
		try(Sync.Lock jl = Sync.getReadLock(pJob))
		{
			LUIMain.verifyJobNotDeleted(pJob);

			prepareForSender(pMapping, pSession, pJob, pUser, true);
		}

		return pMapping.findForward(VIEW_SENDER);
	}


	/**
	 * Same preparation as viewing content; only the forward differs.
	 */
	private ActionForward prepareForViewTracking(ActionMapping pMapping, HttpSession pSession, MailJob pJob, User pUser, HttpServletRequest pRequest, HttpServletResponse pResponse) throws ActionException, InternalServerException
	{
		try(Gatekeeper g = LUIMain.GATEKEEPER.enter();
			Sync.Lock jl = Sync.getReadLock(pJob);)
		{
	    	prepareContentAndTrackingDataForView(pSession, pJob, pUser, pRequest, pResponse);
		}

		return pMapping.findForward(VIEW_TRACKING);
	}


    /**
     * Prepares the content and tracking forms for viewing the job.
     */
    public static void prepareContentAndTrackingDataForView(HttpSession pSession, MailJob pJob, User pUser, HttpServletRequest pRequest, HttpServletResponse pResponse) throws ActionException, InternalServerException
	{
		// Only a not-deleted check is made, so any job state can be viewed.
		try(Gatekeeper g = LUIMain.GATEKEEPER.enter();
			Sync.Lock jl = Sync.getReadLock(pJob))
		{
	    LUIMain.verifyJobNotDeleted(pJob);


	    Integer currentLockedPageId = null;
	    // With selectlp the job must be delivered with HANDLED_OK, and the page to show comes from
	    // the content form in the session.
	    if(pRequest.getParameter(SelectJobDetailAction.SELECT_CURRENT_LANDING_PAGE) != null)
	    {
	        /*
	         * after job delivery, only the current landing page is selected
	         */
	        LUIMain.verifyJobState(pJob, StateType.HANDLED_OK);
	        ContentBaseForm contentBaseForm = SetContentAction.getContentForm(pSession);
	        assert contentBaseForm!=null;
	        // a landing page saved empty leaves the job without landing pages: the view shows its content then
	        currentLockedPageId = pJob.getmContent().hasLandingPages() ? contentBaseForm.getmLandingPages().getCurrentPageID() : null;
	    }


	    Content content = pJob.getmContent();
	    ContentBaseForm contentForm;
	    // View mode reuses the content form of this job already in the session (an edit refused for
	    // its lock shows the lock's holder on it), while edit mode always builds a new one; a form of
	    // another job is replaced. Only the HTML form gets an editor tab.
	    if(pJob.isContentHTML() == false)
	    {
	        contentForm = (ContentBaseForm)pSession.getAttribute("plainContentForm");
	        // Reuse is decided by object identity of the job, so a form left for this same job
	        // object keeps whatever an edit refusal put on it.
	        if (contentForm == null || contentForm.getmJob() != pJob)
	        {
	            contentForm = new PlainContentForm(pJob, pRequest, pResponse);
	            pSession.setAttribute("plainContentForm", contentForm);
	        }
	        pSession.removeAttribute("htmlContentForm");//make sure there is no HTML content form in session
	    }
	    else
	    {
	        contentForm = (ContentBaseForm)pSession.getAttribute("htmlContentForm");
	        if (contentForm == null || contentForm.getmJob() != pJob)
	        {
	            contentForm = new HTMLContentForm(pJob, pRequest, pResponse);
	            pSession.setAttribute("htmlContentForm", contentForm);
	        }
	        pSession.removeAttribute("plainContentForm");//make sure there is no plain content form in session
	        ((HTMLContentForm)contentForm).setmHasAltText_Page(((HTMLContent)content).getmAltText() != null);
	        // Opens the landing pages tab when a delivered job's landing page is selected,
	        // otherwise the HTML tab.
	        contentForm.setCurrentEditorTab(currentLockedPageId != null ?
	                ContentBaseForm.EditorTab.LANDING_PAGES :
	                ContentBaseForm.EditorTab.HTML);
	    }

	    // The form is refilled from the model even when reused, so its content matches the stored
	    // job.
	    content.modelToBean(contentForm);

	    //substitute subject for selected variant
		String variantSubject = pJob.getContentVariants().getSubjectWithUserDropInsReplaced(ViewMailJobVariantInfo.getSelectedContentVariantRef(pSession, pJob));
		// The subject of the content variant selected in the session, with user drop-ins replaced,
		// overrides the stored subject when there is one.
		if(variantSubject != null)
			contentForm.setmSubject(variantSubject);

		// A view is not a landing-page edit, even when a landing page is selected.
		contentForm.setLandingPageEditOfDeliveredJob(false);

	    if(currentLockedPageId != null)
	    {
	        contentForm.getmLandingPages().setCurrentPageID(currentLockedPageId);
	    }


	    // The tracking form is reused from the session or created and stored.
	    TrackingInfoForm trackingInfoForm = (TrackingInfoForm)pSession.getAttribute("trackingInfoForm");
	    if (trackingInfoForm == null)
	    {
	        trackingInfoForm = new TrackingInfoForm();
	        pSession.setAttribute("trackingInfoForm", trackingInfoForm);
	    }


	    // Starts from the inner recipients, unlike the tracking edit path, which starts from the
	    // outer ones. For hosted list or dataset member recipients it switches to the outer
	    // recipients to fill a target-group form.
	    RecipientsBase recipients = pJob.getmRecipients();
	    RecipientsForm recipientsForm;
	    String subscriberPagesServerContext = HostedUtil.getSubscriberPagesServerContext(pUser);
	    if(recipients instanceof ABSplitJobVariantRecipients)
	    {
	    	ABSplitRecipientsBase parentRecipients =
	    		((ABSplitJobVariantRecipients)recipients).getmParentRecipients();
	    	if(parentRecipients instanceof ABSplitCSVListRecipients)
	    	{
	    		recipientsForm = new CSVListRecipientsForm(pUser);
	    	}
	    	else if(parentRecipients instanceof ABSplitTargetGroupRecipients)
	    	{
	    		recipientsForm = new TargetGroupRecipientsForm(pSession);
	    	}
	    	else if(parentRecipients instanceof ABSplitDBListRecipients)
	    	{
	    		recipientsForm = new DBListRecipientsForm(pUser);
	    	}
	    	else if(parentRecipients instanceof ABSplitJobResponseRecipients)
	    	{
	    		recipientsForm = new JobResponseRecipientsForm(
	    				LUIMain.getBundle(pSession),
	    				subscriberPagesServerContext);
	    	}
	    	else
	    	{
	    		// Parent split types other than these four throw Error, as do the unknown plain
	    		// types below.
	    		throw new Error();
	    	}
	    	parentRecipients.modelToBean(recipientsForm);
	    }
	    else
	    {
        	if(recipients instanceof CSVListRecipients)
        	{
        		recipientsForm = new CSVListRecipientsForm(pUser);
        	}
        	else if(recipients instanceof DBListRecipients)
        	{
        		recipientsForm = new DBListRecipientsForm(pUser);
        	}
        	else if(recipients instanceof JobResponseRecipients)
        	{
        		recipientsForm =
        			new JobResponseRecipientsForm(
        					LUIMain.getBundle(pSession),
        					subscriberPagesServerContext);
        	}
        	else if(recipients instanceof ListservListRecipients)
        	{
        		recipientsForm = new ListservListRecipientsForm(pUser);
        	}
        	else if(recipients instanceof ListservSelectRecipients)
        	{
        		recipientsForm = new ListservSelectRecipientsForm();
        	}
        	else if(recipients instanceof HostedRecipientListRecipients
        			||
        			recipients instanceof DatasetMembersRecipients)
        	{
        		/*
        		 * In this case, the outer recipients are used for the form.
        		 */
        		recipients = pJob.getmOuterRecipients();
        		recipientsForm = new TargetGroupRecipientsForm(pSession);
        	}
        	else
        	{
        		throw new Error();
        	}

        	recipients.modelToBean(recipientsForm);
        }

        pJob.getmTrackingInfo().modelToBean(trackingInfoForm);
        trackingInfoForm.setRecipientDetails(pJob.getmRecipients());
	    // The tracking form is completed with the recipients form built above.
	    prepareTrackingForm(trackingInfoForm, recipientsForm, pJob, content, pUser);
		}
	}


	/**
	 * Fills the change-job form, then shows the change job page.
	 */
	private ActionForward prepareForStandardMailJobInfo(ActionMapping pMapping, HttpSession pSession, MailJob pJob, User pUser)
	throws ActionException, InternalServerException
	{
		prepareSessionForJobInfo(pSession, pJob, pUser);

		return pMapping.findForward("changeJob");
	}

	/**
	 * Fills the change-job form under a read lock: a new form, or an existing one whose
	 * notify-recipients editors are re-initialised. The job's fields are copied before the rights
	 * check, so a failed check still leaves them in the session form. A NEW job must pass the
	 * RECIPIENTS step state check and have CHANGE_JOB_INFO, and its prefix follows the account's
	 * prefix rules. Any other job needs only not-deleted and CHANGE_JOB_INFO, and keeps its own
	 * prefix, with null shown as empty.
	 */
	public static void prepareSessionForJobInfo(HttpSession pSession, MailJob pJob, User pUser)
	throws InternalServerException, ActionException
	{
		try(Sync.Lock jl = Sync.getReadLock(pJob))
		{
			ChangeJobForm form = (ChangeJobForm)pSession.getAttribute("changeJobForm");
			if(form == null)
			{
				form = new ChangeJobForm(pSession);
				pSession.setAttribute("changeJobForm", form);
			}
			else
			{
				form.initializeNotifyRecipientsEditors(pSession);
			}
			form.setmJobState(pJob.getmState());
			form.setmTitle(pJob.getmTitle());
			form.setmKeepTestDeliveryState(pJob.ismKeepTestDeliveryState());
			form.setmAutoArchiveThreshold(pJob.getmAutoArchiveThreshold());
			form.setDeliveryNotifyRecipients(pJob.getmCustomDeliveryNotifyRecipients(), pJob.isSendDeliveryNotificationsAlsoForRepeatedDelivery(), pJob.getmScheduleInfo().getmRepeatType() != DeliveryRepeatType.NORMAL);
			form.setStatisticsNotifyRecipients(pJob.getmCustomStatisticsNotifyRecipients(), pJob.isSendStatisticsNotificationsAlsoForRepeatedDelivery(), pJob.getmScheduleInfo().getmRepeatType() != DeliveryRepeatType.NORMAL);
			form.setExpectedViewRate(pJob.getCustomExpectedOpenRate());
			form.setExpectedClickRate(pJob.getCustomExpectedClickRate());
			form.setExpectedBounceRate(pJob.getCustomExpectedBounceRate());

			if(pJob.getmState() == StateType.NEW)
			{
				LUIMain.verifyNewJobState(pJob, WorkflowStepType.RECIPIENTS);
				LUIMain.verifyUserJobRight(pUser, pJob, UserRightType.CHANGE_JOB_INFO);

				form.initPrefixSettings(pUser);
	            JobIDPrefixType type = form.getmPrefixType();
	            TreeSet allowedPrefixes = form.getmAllowedPrefixes();
	            String jobPrefix = pJob.getmIDPrefix() != null ? pJob.getmIDPrefix() : "";
	            // NONE, or LIST without the job's prefix, gives an empty prefix; SINGLE takes the
	            // first allowed prefix; anything else keeps the job's prefix, null treated as
	            // empty. Example: LIST with allowed {A, B} and job prefix C gives an empty prefix.
	            if (type == JobIDPrefixType.NONE || (type == JobIDPrefixType.LIST && !allowedPrefixes.contains(jobPrefix)))
	            {
	                form.setmPrefix("");
	            }
	            else if (type == JobIDPrefixType.SINGLE)
	            {
	                form.setmPrefix((String)allowedPrefixes.first());
	            }
	            else
	            {
	                form.setmPrefix(jobPrefix);
	            }
				// The due date is copied only for NEW jobs.
				form.setmDueDate(pJob.getmDueDate());

			}
			else
			{
				LUIMain.verifyJobNotDeleted(pJob);
				LUIMain.verifyUserJobRight(pUser, pJob, UserRightType.CHANGE_JOB_INFO);

				form.setmPrefix(pJob.getmIDPrefix() == null ? "" : pJob.getmIDPrefix());
			}
		}
	}
}
