package com.mitevik.lui.recipients.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lib.util.BaseType;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExternallyTriggeredAction;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.HeaderFieldsCatalog;
import com.mitevik.lui.model.v06.ZOnDemandDeliverySettings;
import com.mitevik.lui.recipients.form.RecipientsForm;
import com.mitevik.lui.recipients.form.RecipientsFormBase;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;
import com.mitevik.lui.recipients.model.it019.ABSplitCSVListRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitDBListRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitJobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitJobVariantRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipientsBase;
import com.mitevik.lui.recipients.model.it019.ABSplitTargetGroupRecipients;
import com.mitevik.lui.recipients.model.it019.CSVListRecipients;
import com.mitevik.lui.recipients.model.it019.DBListRecipients;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ListservListRecipients;
import com.mitevik.lui.recipients.model.it019.ListservSelectRecipients;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.recipients.model.it019.TargetGroupRecipients;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDatasetMembers;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupHostedRecipientList;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionMapping;

/**
 * Base class of the finish page which handles common actions for all mail job
 * variants.
 */
public class FinishPageBase extends RecipientsWizardPageBase implements WizardPage.WizardFinishPage {
	/**
	 * Local forward name handed to the base page; the wizard finds this page's forward under this
	 * name.
	 */
	public static final String LOCAL_FORWARD_NAME = "finish";


	public FinishPageBase() {
		super(LOCAL_FORWARD_NAME);
	}


	@Override
	public boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage insideWizard) {
		// Always false: this page never counts as complete, so the wizard never treats it as
		// finished on its own.
		return false;
	}


    @Override
	public void handleExternalChanges(WizardPage insideWizard, WizardPage outsideWizard,
						   WizardForm form,
						   ActionMapping mapping, HttpSession session)
			throws ActionUserInputException, InternalServerException, ActionException {
		// In this page we do not actually use any user input but we perform various
		// checks of external changes which may influence the mail job or
		// user interface.

		RecipientsFormBase rForm = (RecipientsFormBase)form;

		// Check the recipient type.
		RecipientsType recipientsType = rForm.getmRecipientsType();
		User user = (User)session.getAttribute(User.SESSION_KEY);
		// A/B split mode depends only on whether an A/B split job sits in the session, not on the
		// form or the recipients type.
		boolean abSplitMode = session.getAttribute(ABSplitJob.SESSION_KEY) != null;

		RecipientsType.RestrictionsChecker checker = RecipientsType.getRestrictionsChecker(abSplitMode, user);

		// If it is not allowed any more, jump back and set a flag to disable
		// the radio button.
		if (!checker.isAllowedForMailJob(recipientsType)) {
			// The checker and the disabled flag are set on the form before throwing, so the
			// "source" page shows the radio button disabled with the current restrictions.
			rForm.setmRecipientsRestrictions(checker);
			rForm.setmRecipientsTypeEnabled(false);
			throw new ActionUserInputException(
					"recipients.err",
					new ActionError("recipients.err.unsupportedRecipientsType"),
					mapping.findForward("source"));
		}

		// Target groups can have restrictions as well.
		if (recipientsType == RecipientsType.TARGET_GROUP) {
			// The cast assumes every TARGET_GROUP form is a TargetGroupRecipientsForm; any other
			// form class throws ClassCastException here.
			RecipientsType tgType =
				((TargetGroupRecipientsForm) rForm
						).getmTargetGroupDetails().getmTargetGroup().getRecipientsType();
			if (!checker.isAllowedForTargetGroup(tgType, null)) {
				throw new ActionUserInputException(
					"recipients.err",
					new ActionError(
							"recipients.err.unsupportedTargetGroupType"),
					mapping.findForward("source"));
			}
		}

		// Everything is ok, allow usage of the radio button.
		rForm.setmRecipientsTypeEnabled(true);
	}


    @Override
	public WizardNavigationTarget enterFromLeft(WizardPage insideWizard, WizardPage outsideWizard,
									   WizardForm form,
									   ActionMapping mapping, HttpSession session,
									   String buttonToken, MultiCompletionReporter multiCompletion)
			throws ActionUserInputException, ActionException, InternalServerException,
			InvalidUsageException, ZXObjectStoreException {

		// This stores the values from the UI inside the mail job objects. However,
		// it also creates the new recipients objects if the recipients type has
		// been changed.

		// First check whether we are editing a plain mail job or an A/B split
		// job.
		ABSplitJob aJob = (ABSplitJob)session.getAttribute(ABSplitJob.SESSION_KEY);
		// An A/B split job in the session takes precedence over any plain mail job also stored
		// there.
		if (aJob != null) {
			handleABSplitJobRecipients(aJob, session, form);
		}
		else {
			handleStandardMailJobRecipients(session, form);
		}

		// Take the header field information from the target group details if
		// target groups are in use, otherwise from the form, and store it in
		// the user's header fields catalog.
		User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
		// The form must be a TargetGroupRecipientsForm or a RecipientsForm; any other WizardForm
		// fails the cast on line 164.
		Headers mailHeaders;
		if (form instanceof TargetGroupRecipientsForm) {
			mailHeaders = ((TargetGroupRecipientsForm) form
					).getmTargetGroupDetails().getmHeaders();
		}
		else {
			mailHeaders = ((RecipientsForm)form).getmHeaders();
		}

		// The catalog is updated only after the recipients have been stored, and it is persisted
		// for the user right away.
		HeaderFieldsCatalog hfCatalog = HeaderFieldsCatalog.get(user);
		mailHeaders.applyToHeaderFieldsCatalog(hfCatalog);
		hfCatalog.store(user);

		// The base navigation runs last, so every change above is saved before the wizard moves
		// on.
		return super.enterFromLeft(insideWizard, outsideWizard, form, mapping,
				session, buttonToken, multiCompletion);
	}

	/**
	 * Takes the form information and adapt the internal recipients object.
	 */
	@SuppressWarnings("incomplete-switch")
	private void handleABSplitJobRecipients(ABSplitJob aJob, HttpSession session, WizardForm form)
			throws InternalServerException, ActionUserInputException {

		ABSplitRecipientsBase recipients = aJob.getmRecipients();
		User user = (User) session.getAttribute(User.SESSION_KEY);

		try {
	        // We need a transaction here since we change several objects.
	        try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {

	            // If there is a header field configuration, get it now.
	            Headers mailHeaders = null;
	            // Headers are read from the current recipients before that object is replaced and
	            // before beanToModel runs. The status checks below compare the form against these
	            // values.
	            if (recipients instanceof ABSplitRecipients) {
	                mailHeaders = ((ABSplitRecipients) recipients).getmHeaders();
	            }

	            // Now store the form values into the user interface.
	            // Prepare new data structures for include and
	            // exclude recipients.
	            if (!recipients.ismComplete()) {
	                // Allocate a new recipients object.
	                if (recipients instanceof ABSplitCSVListRecipients) {
	                    // Incomplete recipients are swapped for a new instance of the same class.
	                    // An incomplete object of any other class is kept as it is.
	                    recipients = new ABSplitCSVListRecipients(aJob);
	                    aJob.setmRecipients(recipients);
	                } else if (recipients instanceof ABSplitDBListRecipients) {
	                    recipients = new ABSplitDBListRecipients(aJob);
	                    aJob.setmRecipients(recipients);
	                } else if (recipients instanceof ABSplitJobResponseRecipients) {
	                    recipients = new ABSplitJobResponseRecipients(aJob);
	                    aJob.setmRecipients(recipients);
	                } else if (recipients instanceof ABSplitTargetGroupRecipients) {
	                    recipients = new ABSplitTargetGroupRecipients(aJob);
	                    aJob.setmRecipients(recipients);
	                }
	            }

	            // Check if there is a target group present and avoid trouble
	            // with the different lock types.
	            TargetGroup tGroup = null;
	            ABSplitTargetGroupRecipients tgRecipients = null;
	            // tGroup comes from the object that beanToModel will fill, read before the form
	            // values are applied.
	            if (recipients instanceof ABSplitTargetGroupRecipients) {
	                tgRecipients = (ABSplitTargetGroupRecipients) recipients;
	                tGroup = ((ABSplitTargetGroupRecipients) recipients).getmTargetGroup();
	            }

	            RecipientsType rType = recipients.getmRecipientsType();

	            // The following flag will indicate if we have to declare the
	            // test sending info as obsolete. All statuses must be computed before
	            // beanToModel, since afterwards the model matches the form.
	            HandleType testSendingStatus = handleTestSendInfo((RecipientsForm) form,
	                    rType, tGroup, mailHeaders, user);
	            Map<MailJob, HandleType> trackingStatuses = new HashMap<>();
	            for (Iterator jobIt = aJob.getJobs(); jobIt.hasNext(); ) {
	                MailJob childJob = (MailJob) jobIt.next();
	                trackingStatuses.put(childJob, handleTrackingInfo((RecipientsForm) form,
	                        childJob.getmTrackingInfo().getmType(), tGroup, mailHeaders));
	            }

	            // Set the recipient pages' data. On this object, we need locks since
	            // we change data inside it.

	            // Recipients info always is placed in the outer object, so we need to
	            // lock both.
	            if (tgRecipients != null) {
	                // The outer recipients are locked before the inner ones. Taking these two
	                // locks in the opposite order anywhere else can deadlock.
	                try (Sync.Lock lock = Sync.getWriteLock(tgRecipients)) {
	                    try (Sync.Lock lock2 = Sync.getWriteLock(tgRecipients.getmInnerRecipients())) {
	                        tgRecipients.beanToModel(form, user, /*testInfo*/ true);
	                    }
	                }
	            } else {
	                recipients.beanToModel(form, user, /*testInfo*/ true);
	            }

	            // Update the recipient types and the header fields of all jobs.
	            // At least the recipient types is of interest since we need to fill
	            // the recipient type into the child jobs' recipients objects.
	            ABSplitRecipients absr = (ABSplitRecipients) aJob.getmRecipients();
	            // The recipients are read again from the job because the object may have been
	            // replaced above. The cast requires an ABSplitRecipients.

	            // testSendingStatus was computed once and is shared by every child. The tracking
	            // status depends on each child's own tracking type.
	            for (Iterator jobIt = aJob.getJobs(); jobIt.hasNext(); ) {
	                MailJob childJob = (MailJob) jobIt.next();

	                // We need to lock the whole job list here since we need to
	                // prevent changes to this or other jobs since we may change the
	                // corresponding job cache entries.
	                try (Sync.Lock jobListLock =
	                             Sync.getLock(JobCache.MULTI_JOB_LOCK, user)) {
	                    // The per-user job list lock is always taken before the child's write
	                    // lock.
	                    try (Sync.Lock jobLock = Sync.getWriteLock(childJob)) {
	                        // The following flag will indicate if we have to declare the
	                        // tracking information as obsolete.
	                        HandleType trackingStatus = trackingStatuses.get(childJob);

	                        // Store the new recipients object.
	                        ABSplitJobVariantRecipients recPart
	                                = (ABSplitJobVariantRecipients)
	                                childJob.getmRecipients();
	                        // Each child must point at the current parent recipients, which may be
	                        // a newly allocated object.
	                        recPart.initParentRecipients(absr);

	                        // Finally, declare the tracking and test sending information
	                        // as reset if we have any fundamental change.
	                        // The user will be warned by a message box.
	                        resetJobPartsIfNeeded(childJob, (RecipientsForm) form, user, trackingStatus, testSendingStatus,
	                                /*onDemand*/ false);

	                        // The cache summary and follow-up rows are updated after the reset
	                        // step, so they reflect the reset state. On-demand is passed as false
	                        // for every child.
	                        LUIMain.getJobCache().updateJobSummary(childJob, DummyConnection.GET_INTERNAL_CONNECTION);
	                        childJob.updateSourceFollowUpRowsInDB(user, DummyConnection.GET_INTERNAL_CONNECTION);

	                        // The above call may have changed objects of interest for jobResponse,
	                        // so they have to be updated.
	                        childJob.updateHostedObjectsForJobResponse();
	                    }
	                }
	            }
	        }
		}
		catch (SQLException e) {
			// Database failures become an internal error. A concurrent model change is reported to
			// the user with the exception's message key.
			throw new InternalServerException("Error storing new recipients", e);
		}
		catch (ActionFormModelBase.ModelExternallyModifiedException e) {
			throw new ActionUserInputException(
 	    			"oldRecipients.err",
 	    			new ActionError(e.getMessageKey()));
		}
	}


	/**
	 * Takes the form information and adapt the internal recipients object.
	 */
	@SuppressWarnings("incomplete-switch")
	private void handleStandardMailJobRecipients(HttpSession session, WizardForm form)
			throws InvalidUsageException, InternalServerException, ActionUserInputException {
		MailJob mailJob = (MailJob) LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY);
		RecipientsBase recipients = mailJob.getmOuterRecipients();
		User user = (User)session.getAttribute(User.SESSION_KEY);

		// Every path through the try block reaches the exit in the finally block on line 401.
		try {
        	// We need a transaction here since we change several objects.
        	LUIMain.GATEKEEPER.enter();

    		// If there is a header field configuration, get it now.
    		Headers mailHeaders = null;
    		// Headers are read from the current recipients before that object is replaced and
    		// before beanToModel runs.
    		if (recipients instanceof Recipients) {
    			mailHeaders = ((Recipients)recipients).getmHeaders();
    		}


    		// Now store the form values into the user interface.
    		// Prepare new data structures for recipients.
    		if (!recipients.ismComplete()) {
    			// Allocate a new recipients object.
    			if (recipients instanceof ListservListRecipients) {
    				recipients = new ListservListRecipients(mailJob);
    				mailJob.setmRecipients(recipients);
    			}
    			else if (recipients instanceof ListservSelectRecipients) {
    				recipients = new ListservSelectRecipients(mailJob);
    				mailJob.setmRecipients(recipients);
    			}
    			else if (recipients instanceof CSVListRecipients) {
    				recipients = new CSVListRecipients(mailJob);
    				mailJob.setmRecipients(recipients);
    			}
    			else if (recipients instanceof DBListRecipients) {
    				recipients = new DBListRecipients(mailJob);
    				mailJob.setmRecipients(recipients);
    			}
    			else if (recipients instanceof JobResponseRecipients) {
    				recipients = new JobResponseRecipients(mailJob);
    				mailJob.setmRecipients(recipients);
    			}
    			else if (recipients instanceof TargetGroupRecipients) {
    				recipients = new TargetGroupRecipients(mailJob);
    				mailJob.setmRecipients(recipients);
    			}
    		}

    		// Check if there is a target group present and avoid trouble
    		// with the different lock types.
    		TargetGroup tGroup = null;

    		if (recipients instanceof TargetGroupRecipients) {
    			tGroup = ((TargetGroupRecipients)recipients).getmTargetGroup();
    		}


    		// Handle the test sending information and recipients.

    		// Check if the target group has been used for test sendings,
    		// so we have to migrate it.

    		RecipientsType rType = recipients.getmRecipientsType();
    		// Both statuses must be computed before beanToModel. Afterwards the model matches the
    		// form and the comparisons would no longer see the change.
    		HandleType testSendingStatus = handleTestSendInfo((RecipientsForm)form,
    				rType, tGroup, mailHeaders, user);

    		// At this point we do only directly check for the tracking state.
    		// We will declare the recipients info as outdated further down.
    		HandleType trackingStatus = handleTrackingInfo((RecipientsForm)form,
    				mailJob.getmTrackingInfo().getmType(), tGroup, mailHeaders);

    		// Now directly set the data.
    		recipients.beanToModel(form, user, /*testInfo*/ true);

    		// The test sending info may have changed afterwards, so update its
    		// job cache entry.
    		LUIMain.getJobCache().updateJobSummary(mailJob, DummyConnection.GET_INTERNAL_CONNECTION);
    		// Runs after beanToModel so the database rows reflect the new recipients.
    		mailJob.updateSourceFollowUpRowsInDB(user, DummyConnection.GET_INTERNAL_CONNECTION);

    		// The above call may have changed objects of interest for jobResponse,
			// so they have to be updated.
    		mailJob.updateHostedObjectsForJobResponse();

    		// Finally, declare the tracking and test sending information
    		// as reset if we have any fundamental change.
    		// The user will be warned by a message box.
    		boolean onDemandEnabled =
    			(form instanceof SimpleHostedRecipientsForm)
    			&& ((SimpleHostedRecipientsForm)form).isOnDemandDeliveryEnabled();
    		// On-demand counts as enabled only for a SimpleHostedRecipientsForm that reports it
    		// enabled. Every other form clears existing on-demand settings.
    		resetJobPartsIfNeeded(mailJob, (RecipientsForm)form, user, trackingStatus, testSendingStatus, onDemandEnabled);
		}
		catch (SQLException e) {
			throw new InternalServerException("Error storing new recipients", e);
		}
		catch (ActionFormModelBase.ModelExternallyModifiedException e) {
			throw new ActionUserInputException(
 	    			"recipients.err",
 	    			new ActionError(e.getMessageKey()));
		}
		finally {
			LUIMain.GATEKEEPER.exit();
		}
	}


	/**
	 * Depending on the flags given by the status handlers, the specified
	 * job parts get declared outdated.
	 */
	private void resetJobPartsIfNeeded(MailJob job, RecipientsForm form,
                                       User user, HandleType trackingStatus, HandleType testSendingStatus, boolean onDemandEnabled)
			throws InternalServerException {

		// The following ensures that the settings are stored and we
		// get a warning. They not even need to be outdated, since if
		// the objects are new, the saved settings will be reused.
		if (trackingStatus == HandleType.RESET) {
			// Escalation rule: a tracking RESET raises a LEAVE_UNCHANGED test sending status to
			// MARK_AS_INCOMPLETE. A test sending RESET stays RESET.
			job.getmTrackingInfo().removeTypeDetails(user, form);

			// In this case, we must also ensure that the saved settings will
			// be used.
			if (testSendingStatus != HandleType.RESET) {
				testSendingStatus = HandleType.MARK_AS_INCOMPLETE;
			}
		}
		else if (trackingStatus == HandleType.MARK_AS_INCOMPLETE) {
			// The flag is passed as false, so the warning is not suppressed.
			job.getmTrackingInfo().markAsIncomplete(user, /*preventWarning*/ false);
		}

		// However, reset actually declares the jobs settings as outdated
		// since there is no hope for reuse.
		if (testSendingStatus == HandleType.RESET) {
			// true is passed for RESET and false for MARK_AS_INCOMPLETE. These are the only two
			// test sending states that change anything here.
			job.getmTestSendInfo().resetInfo(true);
		}
		else if (testSendingStatus == HandleType.MARK_AS_INCOMPLETE) {
			job.getmTestSendInfo().resetInfo(false);
		}

		// We have to reset on demand settings if this property has been disabled.
		// This will export the change flag as well; by simulating that after
		// resetting the on demand handling, we will result in a dataset
        // on demand or JiT clearing for clean job architecture, even without
		// an extra check of the on demand settings variable.
        //
        // For OnDemand, the logic is different, since we have to reset the
        // sequence number of the recipients if not valid any more.
        try {
            RecipientsBase outerRecipients = job.getmRecipients();
            ZOnDemandDeliverySettings onDemandSettings = outerRecipients.getmOnDemandDeliverySettings();
            if (!onDemandEnabled) {
                if (onDemandSettings != null) {
                    if (onDemandSettings.mExternalTriggerToken != null) {
                        // The external trigger is unregistered before the settings are dropped.
                        // Otherwise the registered action would outlive the settings that hold its
                        // token.
                        ExternallyTriggeredAction.unRegisterAction(onDemandSettings.mExternalTriggerToken);
                    }
                    outerRecipients.setmOnDemandDeliverySettings(
                            /*onDemandSettings*/ null);

                    // We have to store this immediately since we must operate on the current
                    // settings with the call to resetAfterRecipientOrContentChange() below.
                    job.getmOuterRecipients().setModified().store();
                }
                // The schedule is reset even when there were no on-demand settings. The cast
                // requires the outer recipients to be a Recipients.
                job.getmScheduleInfo().resetAfterRecipientOrContentChange(
                        /* includingOnDemand */ false,
                        /* onlyJustInTime */
                        !((Recipients) outerRecipients).getmSource().isJustInTime(),
                        /* clearUserDropIns */
                        !job.getmContent().isUserDropInsPresent(/* includeOnDemand */ true),
                        user);
            }
            else {

                // The dataset for on-demand handling is not yet cleared
                // since the recipients CAN be re-used.

                // Create the on demand settings if not present yet.
                if (onDemandSettings == null) {
                    // Settings are created only when absent, and existing ones are kept. The
                    // schedule is reset only in that creation case.
                    outerRecipients.setmOnDemandDeliverySettings(
                            new ZOnDemandDeliverySettings());

                    // We have to store this immediately since we must operate on the current
                    // settings with the call to resetAfterOnDemandRecipients() below.
                    job.getmOuterRecipients().setModified().store();

                    job.getmScheduleInfo().resetAfterOnDemandRecipients(user);
                }
            }


            // Check for existence of the *UNSUBSCRIBE* tag.
            // If this job's new recipients dataset is hosted or classic LISTSERV,
            // ensure the unsubscribe ref. will be used.
            // Only otherwise, we have to reset it.
            Recipients recipients = (Recipients) outerRecipients;

            // Hosted object sources and classic LISTSERV lists get the unsubscribe reference
            // prepared. Every other type has it reset. Either way the content is stored.
            if (recipients.getmSource().isHostedObjectSource()
                    || recipients instanceof ListservListRecipients) {
                (job.getmContent()
                        .prepareUnsubscribeRefForHostedOrClassicLISTSERV()
                ).store();
            } else {
                (job.getmContent()
                        .resetUnsubscribeRefForOtherRecipientsTypes()
                ).store();
            }
        }
        catch (ZXObjectStoreException e) {
            // Store failures during the reset become an internal error.
            throw new InternalServerException(e);
        }
	}


	/**
	 * Indicates how to handle test sending and tracking information
	 */
	private static class HandleType extends BaseType {
		/**
		 * The three outcomes of the status checks. RESET discards information, MARK_AS_INCOMPLETE
		 * keeps it but flags it, and LEAVE_UNCHANGED does nothing.
		 */
		public static final HandleType RESET = new HandleType("reset");
		public static final HandleType LEAVE_UNCHANGED = new HandleType("leaveUnchanged");
		public static final HandleType MARK_AS_INCOMPLETE = new HandleType("markAsIncomplete");


		private HandleType(String descr) {
			super(descr);
		}
	}


	/**
	 * Computes the handling for tracking settings.
	 */
	private HandleType handleTrackingInfo(RecipientsForm rForm, TrackingType mailType,
										  TargetGroup tGroup, Headers mailHeaders) {
		// A tracking type the form no longer supports always resets, whatever the other checks
		// would say.
		if (!rForm.isTrackingTypeSupported(mailType)) {
			return HandleType.RESET;
		}
		// For unique, blind and personal track types, we do not have anything
		// to check. Just leave unchanged.
		//
		// This is a bit dirty, since we know here that unique tracking does
		// not depend on header or target group information.
		else if (mailType == TrackingType.BLIND || mailType == TrackingType.UNIQUE ||
				 mailType == TrackingType.PERSONAL) {
			return HandleType.LEAVE_UNCHANGED;
		}

		// If we are here, we have to check the recipient selection as well
		// as new header field settings. While changed recipients
		// must not get a reset of the sending information, we will declare
		// them as outdated.
		if (rForm instanceof TargetGroupRecipientsForm) {
			// Handle target group modifications.
			TargetGroup aTG = ((TargetGroupRecipientsForm) rForm
					).getmTargetGroupDetails().getmTargetGroup();
			// An unchanged target group leaves tracking alone. A null group in the form or a
			// different group falls through to RESET.
			if (aTG != null && aTG.equals(tGroup)) {
				return HandleType.LEAVE_UNCHANGED;
			}
		}
		else {
			// Handle header field modifications.
			Headers formHeaders = rForm.getmHeaders();
			// Equal headers only mark the tracking as incomplete. Changed headers fall through to
			// RESET.
			if (formHeaders.equals(mailHeaders)) {
				return HandleType.MARK_AS_INCOMPLETE;
			}
		}

		return HandleType.RESET;
	}


	/**
	 * This checks if the target group has been used in test sendings and if
	 * the user has modified it.
	 * @throws InternalServerException
	 */
	private HandleType handleTestSendInfo(RecipientsForm rForm, RecipientsType rType,
										  TargetGroup tGroup, Headers mailHeaders,
										  CacheScope cs) throws InternalServerException {
		// aTG stays null unless the form is a TargetGroupRecipientsForm.
		TargetGroup aTG = null;
		if (rForm instanceof TargetGroupRecipientsForm) {
			// Handle target group modifications.
			aTG = ((TargetGroupRecipientsForm) rForm
					).getmTargetGroupDetails().getmTargetGroup();
		}

		// Migration is checked only when a previous target group exists and the type is
		// TARGET_GROUP or SIMPLE_HOSTED.
		if (tGroup != null && (rType == RecipientsType.TARGET_GROUP
							   || rType == RecipientsType.SIMPLE_HOSTED)) {
			// The previous target group has been used.
			// In this case, we need to check if the user has changed it.
			// NOTE: if the header field set changes, we cannot change the
			//       records in the test sending table, so we will leave the
			//       recipients unchanged.
			if (Util.areObjectsEqual(tGroup, aTG)) {
				return HandleType.LEAVE_UNCHANGED;
			}

			// If the source is incomplete or the header field set has
			// changed, skip the migration.
			if (tGroup instanceof TargetGroupHostedRecipientList) {
				// Handle migration to hosted recipient list.
				UserColumns
					columns = ((TargetGroupHostedRecipientList)tGroup)
											.getmColumnsOfSelectedList();

				// Check if we can migrate at all.
				if (aTG instanceof TargetGroupHostedRecipientList) {
					// Migration needs a complete old source, non-null columns equal to the new
					// group's columns, and equal header fields. Failing any of these resets.
					if (!tGroup.getSource().isComplete(cs)
						|| columns == null
						|| !columns.equals(
								((TargetGroupHostedRecipientList)aTG)
										.getmColumnsOfSelectedList())
						|| !tGroup.getmHeaders().areHeaderFieldsEqual(aTG.getmHeaders())) {
						return HandleType.RESET;
					}

					// We could migrate.
					// Check if we have to declare the prior migration result
					// as outdated. This is the case if the user has selected
					// another list.
					if (!((HostedRecipientListSource)tGroup.getSource()).getmListSeqNo()
							.equals(((HostedRecipientListSource)aTG.getSource()).getmListSeqNo())) {
						// Same columns but a different list sequence number means the earlier
						// migration result is outdated but can be redone.
						return HandleType.MARK_AS_INCOMPLETE;
					}
					else {
						// Same result, no overhead.
						return HandleType.LEAVE_UNCHANGED;
					}
				}
				else if (columns != null && columns.sizeOfMulti() > 0) {
					// No success since the old source is multi-column and
					// we will not ever get that anymore.
					return HandleType.RESET;
				}
			}
			else if (tGroup instanceof TargetGroupDatasetMembers) {
				// Handle migration to hosted object dataset.
				UserColumns
					columns = ((TargetGroupDatasetMembers)tGroup)
										.getColumnsOfHostedObject();

				// Check if we can migrate at all.
				if (aTG instanceof TargetGroupDatasetMembers) {
					if (!tGroup.getSource().isComplete(cs)
						|| columns == null
						|| !columns.equals(
								((TargetGroupDatasetMembers)aTG)
										.getColumnsOfHostedObject())
						|| !tGroup.getmHeaders().areHeaderFieldsEqual(aTG.getmHeaders())) {
						return HandleType.RESET;
					}

					// We could migrate.
					// Check if we have to declare the prior migration result
					// as outdated. This is the case if the user has selected
					// another list now.
					if (!((DatasetMembersSource)tGroup.getSource()).getmContainerSeqNo()
							.equals(((DatasetMembersSource)aTG.getSource()).getmContainerSeqNo())) {
						return HandleType.MARK_AS_INCOMPLETE;
					}
					else {
						// Same result, no overhead.
						return HandleType.LEAVE_UNCHANGED;
					}
				}
				else if (columns.sizeOfMulti() > 0) {
					// No success since the old source is multi-column and
					// we will not ever get that anymore.
					return HandleType.RESET;
				}
			}
		}

		// Also reached when a new group of another class has no multi columns. A new hosted list
		// or dataset-members group always ends in RESET here.
		if (!(aTG instanceof TargetGroupHostedRecipientList)
				&& !(aTG instanceof TargetGroupDatasetMembers)) {
			// Now check for simple changes if we did test sending lately.
			if (Util.areObjectsEqual(mailHeaders, rForm.getmHeaders())) {
		        // Only unchanged headers keep the test sending info, marked incomplete.
		        return HandleType.MARK_AS_INCOMPLETE;
			}
		}

		return HandleType.RESET;
	}


}
