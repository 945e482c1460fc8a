/*
 * Creates mail jobs for the create-job dialog: an empty job, one seeded from a target group kept
 * in the session, or a follow-up whose recipients are the responders of an existing job.
 * createNewJob reads that source from the session and takes the gatekeeper, a multi-job lock for
 * follow-ups and the new job's write lock. It fills the new job by round-tripping each source
 * model through its form (modelToBean, then beanToModel), stores it, then updates follow-up rows
 * in the main database in one commit. Static helpers build recipient forms around fresh dataset or
 * hosted-list target groups, and copyJob duplicates a job for a designated owner, turning each
 * known failure into JobCannotBeCopiedException.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.JobResponseConditionsSourceJobEventsViewData;
import com.mitevik.lui.form.ScheduleInfoForm;
import com.mitevik.lui.form.SenderInfoForm;
import com.mitevik.lui.form.TestRecipientsForm;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListFilteredSubsetType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.ViewMailJobVariantInfo;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.SenderInfo;
import com.mitevik.lui.model.it019.TestSendInfo;
import com.mitevik.lui.model.it019.TrackingInfo;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.recipients.form.JobResponseRecipientsForm;
import com.mitevik.lui.recipients.form.ListservListRecipientsForm;
import com.mitevik.lui.recipients.form.TargetGroupDatasetMembersRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupHostedRecipientListRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ListservListRecipients;
import com.mitevik.lui.recipients.model.it019.ListservListSettings;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.recipients.model.it019.TargetGroupRecipients;
import com.mitevik.lui.targetGroups.model.it019.GeneralInfo;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDatasetMembers;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupHostedRecipientList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupListservList;
import com.mitevik.lui.tracking.form.TrackingInfoForm;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

@SuppressWarnings("serial")
public class CreateMailJobAction
extends CreateNewJobAction {

	/**
	 * Hands the base class the action name and the resource key of the default job title.
	 */
	public CreateMailJobAction() {
		super("createMailJob", "createJob.msg.mailJobDefaultTitle");
	}

	/**
	 * Fills the given recipients form with a new dataset-members target group. The group starts
	 * with an empty name and description, gets the dataset's headers and dataset when one is
	 * given, a fresh sequence number and the current time as its timestamp, then a localized name.
	 * With a null dataset the form still gets a group, but without headers or a defined dataset.
	 */
	public static void createTargetGroupWithInitialDatasetMembersFieldCondition(ListContainer sourceDataset, TargetGroupRecipientsForm ataForm, HttpSession session)
	throws InternalServerException {
		// Create appropriate target group
		try {
			TargetGroupDatasetMembers tg = new TargetGroupDatasetMembers(new GeneralInfo("", ""));
			TargetGroupDatasetMembersRecipientsDetailsForm detailsForm = new TargetGroupDatasetMembersRecipientsDetailsForm(session);
			detailsForm.setmTargetGroup(tg);
			if (sourceDataset != null) {
				detailsForm.getmTargetGroup().setmHeaders(ListContainer.determineHeaders(sourceDataset, null));	
			}
			// The number comes from the target group cache's shared synchronizer, so each form
			// built here gets its own sequence number.
			ataForm.setmTargetGroupSeqNo(LUIMain.getTargetGroupCache().mSeqNoSynchronizer.getNextSeqNo());
			ataForm.setmTargetGroupDetails(detailsForm);
			ataForm.setmTargetGroupTimestamp(System.currentTimeMillis());
			// The cast holds because the group set on the details form above is a
			// TargetGroupDatasetMembers, whose source is a DatasetMembersSource.
			DatasetMembersSource cachedSource = (DatasetMembersSource) ataForm.getmTargetGroupDetails().getmTargetGroup().getSource();
			if (sourceDataset != null) {
				cachedSource.defineDataset(sourceDataset);
			}
			// Name and description are both set to this one localized text.
			String altName = LUIMain.getBundle(session).getString("recipients/simpleHosted/sourceDetails.msg.sendToAllInDataset");
			GeneralInfo generalInfo = ataForm.getmTargetGroupDetails().getmTargetGroup().getmGeneralInfo();
			generalInfo.setmName(altName);
			generalInfo.setmDescription(altName);
			
			// A custom search condition is optional; when present it is adapted to the session
			// user's time zone preferences.
			SubscribersFilterConditionGroup condition = cachedSource.getCustomSearchCondition();
			if (condition != null) {
				condition.applyTimeZoneUserPreferences(session);	
			}
		}
		catch (DatasetMembersSource.SelectedDatasetIncompleteException e) {
			// can't happen
			throw new Error("not supposed to happen", e);
		} catch (ZXObjectStoreException e) {
			// Object store failures reach the caller as InternalServerException.
			throw new InternalServerException(e);
		}
	}
	
	@Override
	protected CreateMailJobViewData createNewViewData()
	throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException {
		// The dialog title key is fixed for mail jobs; the default-title key is the one passed to
		// the base constructor.
		return new CreateMailJobViewData(mCurrentUser, mSession, mBundle, "createJobDialog.title.mailJob", mDefaultJobTitleKey);
	}

	/**
	 * Only CreateMailJobViewData counts as valid; the session argument is not consulted.
	 */
	protected boolean isValidViewDataInstance(Object aCandidateViewData, HttpSession aSession) {
		return aCandidateViewData instanceof CreateMailJobViewData;
	}

	/**
	 * Create a new mail job.
	 */
	protected void createNewJob(CreateNewJobViewData.InitialRecipientsType aInitialRecipientsType)
	throws InternalServerException, InvalidUsageException, ActionException {
		
		// At most one of these is set, depending on the initial recipients type; for any other
		// type both stay null and the job is created with no copied recipients or settings.
		TargetGroup sourceTargetGroup = null;
		MailJob sourceMailJob = null;

		switch (aInitialRecipientsType) {
		case TARGET_GROUP: {
			sourceTargetGroup =
				(TargetGroup) LUIMain.getFromSessionSafely(mSession, CreateNewJobViewData.RECIPIENTS_TARGET_GROUP_SESSION_KEY);
			break;
		}
		case FOLLOW_UP_RECIPIENTS: {
			sourceMailJob =
				(MailJob) LUIMain.getFromSessionSafely(mSession, MailJob.FOLLOW_UP_SOURCE_JOB_SESSION_KEY);
			// The follow-up source is removed from the session as soon as it is read, so a later
			// create in the same session does not turn into a follow-up again.
			mSession.removeAttribute(MailJob.FOLLOW_UP_SOURCE_JOB_SESSION_KEY);
			break;
		}
		default:
		}	

		try {
			// Locks are nested in a fixed order: the gatekeeper, then the optional multi-job lock,
			// then the new job's write lock. Try-with-resources releases them in reverse order,
			// even when an exception is thrown.
			try (Gatekeeper il = LUIMain.GATEKEEPER.enter()) {
				// A follow-up involves both the source and the new job, so only then is the
				// multi-job lock requested; otherwise null is passed to getLock.
				JobCache.MultiJobLock followUpSrcLockName = sourceMailJob != null
						? JobCache.MULTI_JOB_LOCK
						: null;
				try (Sync.Lock lock = Sync.getLock(followUpSrcLockName, mCurrentUser)) {			
					// The base class creates and registers the job in the job cache; the cast
					// relies on this action creating mail jobs.
					MailJob targetJob = (MailJob)createNewJob(LUIMain.getJobCache());
					try (Sync.Lock l = Sync.getWriteLock(targetJob)) {
						if (sourceTargetGroup != null) {
							initRecipients(targetJob, sourceTargetGroup);
						}
						else if (sourceMailJob != null) {
							// Set before the source job's test-send settings are copied below.
							targetJob.setmKeepTestDeliveryState(true);
							
							int contentVariantRef = ViewMailJobVariantInfo.getSelectedContentVariantRef(mSession, sourceMailJob);
							// A job not sent yet has no content variant: its responses to any variant (-1)
							if (sourceMailJob.getContentVariants().getVariant(contentVariantRef) == null) {
								contentVariantRef = -1;
							}
							
							// The new job's recipients are the responders of the source job for
							// this variant reference, which may be -1 as chosen above.
							initJobResponseRecipients(targetJob, sourceMailJob, contentVariantRef, mBundle);
							
							// Each init method copies one part and stores it with logging at once;
							// the job itself is stored afterwards, still under its write lock.
							initSenderInfo(targetJob, sourceMailJob);
							initTrackingInfo(targetJob, sourceMailJob);
							initScheduleInfo(targetJob, sourceMailJob);
							initTestSendInfo(targetJob, sourceMailJob);
						}
						targetJob.store();
					}
					// Follow-up rows of both jobs are written on one connection and committed
					// together, the source job first. If either update throws, commit is never
					// reached and the SQLException becomes an InternalServerException below.
					try (Connection conn = LUIMain.getMainDBConnection()) {
						if (sourceMailJob != null) {
							sourceMailJob.updateSourceFollowUpRowsInDB(mCurrentUser, conn);
						}
						targetJob.updateSourceFollowUpRowsInDB(mCurrentUser, conn);
						conn.commit();
					}
				}
			}
		}
		catch (ZXObjectStoreException | SQLException e) {
			throw new InternalServerException("Error when storing the new job", "createJob.err.header", e);
		}
	}

	/**
	 * Gives the new job recipients taken from a target group. A listserv group's settings are
	 * handed to the form as they are; any other group is wrapped in a details form with a new
	 * sequence number and timestamp, the same way the static helpers build one.
	 */
	private void initRecipients(
			@NotNull MailJob mailJob,
			@NotNull TargetGroup targetGroup)
	throws InternalServerException {
		if (targetGroup instanceof TargetGroupListservList) {
			// Listserv target group
			// Recipient settings can be shared --> simple copy.
			ListservListRecipients recipients = new ListservListRecipients(mailJob);
			ListservListSettings lssModel = ((TargetGroupListservList) targetGroup).getmListservList();
			ListservListRecipientsForm form = new ListservListRecipientsForm(mCurrentUser);
			form.setmListservList(lssModel);
			form.setmHeaders(targetGroup.getmHeaders());
			try { 
				recipients.beanToModel(form, mCurrentUser, false);
			} catch (ActionFormModelBase.ModelExternallyModifiedException e) {
				throw new Error("not supposed to happen", e);
			}
			mailJob.setmRecipients(recipients);
		}
		else {
			// dataset or hosted list target group
			// Recipient settings cannot be shared --> we need to
			// duplicate the target group details.
			TargetGroupRecipients recipients = new TargetGroupRecipients(mailJob);
			// Every group that is not dataset members gets the hosted-recipient-list details form,
			// so this branch assumes only those two kinds reach it.
			TargetGroupDetailsForm detailsForm = (targetGroup instanceof TargetGroupDatasetMembers
					? (TargetGroupDetailsForm) new TargetGroupDatasetMembersRecipientsDetailsForm(mSession)
					: (TargetGroupDetailsForm) new TargetGroupHostedRecipientListRecipientsDetailsForm(mSession));
			try {
				detailsForm.setmTargetGroup(targetGroup);
				TargetGroupRecipientsForm ataForm = new TargetGroupRecipientsForm(mSession);
				// A new sequence number per call keeps the job's copy of the group separate from
				// the group it was built from.
				ataForm.setmTargetGroupSeqNo(LUIMain.getTargetGroupCache().mSeqNoSynchronizer.getNextSeqNo());
				ataForm.setmTargetGroupDetails(detailsForm);
				ataForm.setmTargetGroupTimestamp(System.currentTimeMillis());
				recipients.beanToModel(ataForm, mCurrentUser, false);				
			} catch (ActionFormModelBase.ModelExternallyModifiedException e) {
				throw new Error("not supposed to happen", e);
			} catch (ZXObjectStoreException e) {
				throw new InternalServerException(e);
			}
			mailJob.setmRecipients(recipients);
		}
	}

	/**
	 * Builds a job-response form for the source job and variant, loads its details, and copies it
	 * into new JobResponseRecipients. The recipients are attached to the job before
	 * updateHostedObjectsForJobResponse is called on that job, and stored with logging last.
	 */
	private void initJobResponseRecipients(
			@NotNull MailJob targetJob,
			@NotNull MailJob sourceJob,
			int contentVariantRef,
			ResourceBundle bundle)
	throws InternalServerException, SQLException, ZXObjectStoreException {
		JobResponseRecipients recipients = new JobResponseRecipients(targetJob);

		// Prepare JobResponseRecipientsForm.
		JobResponseRecipientsForm form = new JobResponseRecipientsForm(bundle, HostedUtil.getSubscriberPagesServerContext(mCurrentUser));
		JobResponseConditionsSourceJobEventsViewData conditions = form.getSourceJobEventConditions();
		conditions.setJobID(sourceJob.getmID());
		conditions.setContentVariantRef(contentVariantRef);

		// The activity to react to comes from the dialog's view data, passed in its string form.
		conditions.setActivityOnMessage_String(mViewData.getActivityOnMessage().toString());
		// Must follow the job ID and variant settings above, since the details are loaded for the
		// job they select.
		conditions.loadDetailsForSelectedJob(mCurrentUser, form);
		
		// Copy recipients using BeanToModel/ModelToBean from the JobResponseRecipientsForm.
		try { 
			recipients.beanToModel(form, mCurrentUser, false);
		} catch (ActionFormModelBase.ModelExternallyModifiedException e) {
			throw new Error("not supposed to happen", e);
		}
		targetJob.setmRecipients(recipients);
		targetJob.updateHostedObjectsForJobResponse();
		recipients.storeWithLogging(mCurrentUser);
	}

	/**
	 * Copies the source job's sender settings by writing its model into a form and reading the
	 * form into a new SenderInfo bound to the new job.
	 */
	private void initSenderInfo(
			@NotNull MailJob mailJob,
			@NotNull MailJob sourceMailJob)
	throws InternalServerException, SQLException, ZXObjectStoreException {
		// Create SenderInfo model.
		SenderInfo senderInfo = new SenderInfo(mailJob);

		SenderInfoForm form = new SenderInfoForm();
		try { 
			SenderInfo sourceSender = sourceMailJob.getmSender();
			sourceSender.modelToBean(form);
			// form.control is unselected --> we force copying using the following statement:
			form.setmChanged(true);
			senderInfo.beanToModel(form, mCurrentUser, false);
		} catch (ActionFormModelBase.ModelExternallyModifiedException e) {
			throw new Error("not supposed to happen", e);
		}
		mailJob.setmSenderInfo(senderInfo);	
		senderInfo.storeWithLogging(mCurrentUser);
	}
	
	/**
	 * Copies the source job's tracking settings through a TrackingInfoForm into a new TrackingInfo
	 * created for the current user.
	 */
	private void initTrackingInfo(
			@NotNull MailJob mailJob,
			@NotNull MailJob sourceMailJob)
	throws InternalServerException, SQLException, ZXObjectStoreException {
		// Create TrackingInfo model.
		TrackingInfo trackingInfo = new TrackingInfo(mailJob, mCurrentUser);

		TrackingInfoForm form = new TrackingInfoForm();
		try { 
			TrackingInfo sourceInfo = sourceMailJob.getmTrackingInfo();
			sourceInfo.modelToBean(form);
			// form.control is unselected --> we force copying using the following statement:
			form.setChanged(true);
			trackingInfo.beanToModel(form, mCurrentUser, false);
		} catch (ActionFormModelBase.ModelExternallyModifiedException e) {
			throw new Error("not supposed to happen", e);
		}
		mailJob.setmTrackingInfo(trackingInfo);	
		trackingInfo.storeWithLogging(mCurrentUser);
	}
	
	/**
	 * Copies the source schedule through a ScheduleInfoForm. The new model is created with the
	 * source's schedule type, and after the copy it is flagged incomplete, which the sender and
	 * tracking copies are not.
	 */
	private void initScheduleInfo(
			@NotNull MailJob mailJob,
			@NotNull MailJob sourceMailJob)
	throws InternalServerException, SQLException, ZXObjectStoreException {
		// Create ScheduleInfo model.
		ScheduleInfo scheduleInfo = new ScheduleInfo(mailJob, sourceMailJob.getmScheduleInfo().getmScheduleType());

		ScheduleInfoForm form = new ScheduleInfoForm(mSession);
		try { 
			ScheduleInfo sourceInfo = sourceMailJob.getmScheduleInfo();
			sourceInfo.modelToBean(form);
			// form.control is unselected --> we force copying using the following statement:
			form.setmChanged(true);
			scheduleInfo.beanToModel(form, mCurrentUser, false);
			scheduleInfo.setIncomplete();
		} catch (ActionFormModelBase.ModelExternallyModifiedException e) {
			throw new Error("not supposed to happen", e);
		}
		mailJob.setmScheduleInfo(scheduleInfo);	
		scheduleInfo.storeWithLogging(mCurrentUser);
	}
	
	/**
	 * Copies the test recipients through a TestRecipientsForm. Unlike the other copies no changed
	 * flag is set on the form, and the copied test-send result is replaced with an empty text.
	 */
	private void initTestSendInfo(
			@NotNull MailJob mailJob,
			@NotNull MailJob sourceMailJob)
	throws InternalServerException, SQLException, ZXObjectStoreException {
		// Create TestSendInfo model.
		TestSendInfo testSendInfo = new TestSendInfo(mailJob);

		TestRecipientsForm form = new TestRecipientsForm();
		try { 
			TestSendInfo sourceInfo = sourceMailJob.getmTestSendInfo();
			sourceInfo.modelToBean(form);
			testSendInfo.beanToModel(form, mCurrentUser, false);
			testSendInfo.setTestSendResult("", mCurrentUser);
		} catch (ActionFormModelBase.ModelExternallyModifiedException e) {
			throw new Error("not supposed to happen", e);
		}
		mailJob.setmTestSendInfo(testSendInfo);	
		testSendInfo.storeWithLogging(mCurrentUser);
	}
	
	/**
	 * Copies an existing job as a fresh job and returns it. The owner is determined first, then
	 * the source must exist and the designated owner needs CREATE rights and must see the source
	 * job. Owner, rights, processing-state and recipients-type failures are logged with their
	 * cause and rethrown as a bare JobCannotBeCopiedException; SQLException propagates unchanged.
	 */
	public static MailJob copyJob(
			String aNewTitle, 
			String aNewDescription,
			String aNewFolderSeqNo,
			GregorianCalendar aNewExpirationDate,
			String aSrcJobID,
			User aDesignatedOwner,
			HttpSession aSession)
	throws InternalServerException, SQLException, JobCannotBeCopiedException {
		MailJob newJob = null;
		JobCache jobCache = LUIMain.getJobCache();
		try {
			// Determine the new job owner:
			User newJobOwner = CreateNewJobAction.determineNewJobOwner(aDesignatedOwner);

			// A missing source job fails before any rights are checked.
			if (! jobCache.existsJob(aSrcJobID)) {
				throw new JobCannotBeCopiedException();
			}

			// Check the designated owner's rights on the source job.
			if ((! aDesignatedOwner.hasUserRight(UserRightType.CREATE)) ||
					(! aDesignatedOwner.isJobVisible(aSrcJobID))) {
				throw new JobCannotBeCopiedException();
			}

			// Copy mail job.
			String newJobID = MailJobUtil.getNewJobID();
			// A null folder keeps the copy in the source job's folder.
			if (aNewFolderSeqNo == null) {
				aNewFolderSeqNo = jobCache.getJob(aSrcJobID).getmFolderSeqNo();
			}
			newJob = jobCache.copyJobAsFreshJob(
						aSrcJobID, 
						newJobID, 
						aNewTitle, 
						aNewDescription,
						aNewFolderSeqNo,
						aNewExpirationDate,
						newJobOwner);

			// Grant the new owner the job's creator role:
			newJobOwner.setRightsForJob(newJobID, UserRightType.ROLE_CREATOR);
			
			// log event
			if (aSession != null) {
				LUIMain.sLogger.logSessionActivity(aSession, newJob, "New job created (owner: " + newJobOwner + ")");
			}
			else {
				LUIMain.sLogger.log(newJob, "New job created (owner: " + newJobOwner + ")");
			}
		}
		catch(NoDesignatedOwnerException e) {
			// we log the cause of failure, and throw a general exception with no detailed explanation
			LUIMain.sLogger.log("Unable to copy mail job " + aSrcJobID + " because " + e);
			throw new JobCannotBeCopiedException();
		}
		catch(NoRightsAssignedDesignatedOwnerException e) {
			// we log the cause of failure, and throw a general exception with no detailed explanation
			LUIMain.sLogger.log("Unable to copy mail job " + aSrcJobID + " because " + e);
			throw new JobCannotBeCopiedException();
		} catch (JobCache.JobInStateBeingProcessedCannotBeCopiedException e) {
			// we log the cause of failure, and throw a general exception with no detailed explanation
			LUIMain.sLogger.log("Unable to copy mail job " + aSrcJobID + " because " + e);
			throw new JobCannotBeCopiedException();
		} catch (RecipientsType.RecipientsTypeRestrictionException e) {
			// we log the cause of failure, and throw a general exception with no detailed explanation
			LUIMain.sLogger.log("Unable to copy mail job " + aSrcJobID + " because " + e);
			throw new JobCannotBeCopiedException();
		}
		return newJob;
	}
	
	/**
	 * Counterpart of the dataset helper for hosted lists: fills the form with a new
	 * hosted-recipient-list target group, optionally defined on the given list and built with the
	 * type-restriction flag. Here the time zone preferences are applied before the group is named.
	 */
	public static void createHostedListTargetGroupWithInitialFieldCondition(
			HostedListBase aInitSourceList,
			TargetGroupRecipientsForm aDetailsForm, 
			HttpSession aSession, 
			boolean anIgnoreRecipierntTypeRestriction)
	throws InternalServerException {
		// Create appropriate target group
		try {
			TargetGroupHostedRecipientList tg = new TargetGroupHostedRecipientList(new GeneralInfo("", ""), anIgnoreRecipierntTypeRestriction);
			TargetGroupHostedRecipientListRecipientsDetailsForm detailsForm = new TargetGroupHostedRecipientListRecipientsDetailsForm(aSession);
			detailsForm.setmTargetGroup(tg);
			if (aInitSourceList != null) {
				// Headers are taken from the list with fixed arguments null, false and true.
				detailsForm.getmTargetGroup().setmHeaders(HostedListBase.determineHeaders(aInitSourceList, null, false, true));	
			}
			aDetailsForm.setmTargetGroupSeqNo(LUIMain.getTargetGroupCache().mSeqNoSynchronizer.getNextSeqNo());
			aDetailsForm.setmTargetGroupDetails(detailsForm);
			aDetailsForm.setmTargetGroupTimestamp(System.currentTimeMillis());
			HostedRecipientListSource cachedSource = (HostedRecipientListSource) aDetailsForm.getmTargetGroupDetails().getmTargetGroup().getSource();
			if (aInitSourceList != null) {
				cachedSource.defineHostedList(aInitSourceList);
			}
			SubscribersFilterConditionGroup condition = cachedSource.getCustomSearchCondition();
			if (condition != null) {
				condition.applyTimeZoneUserPreferences(aSession);	
			}
			
			// The resource key ends with the string form of SUBSCRIBERS_FILTER_SUBSET, so the name
			// follows that subset type.
			String altName = LUIMain.getBundle(aSession).getString("recipients/simpleHosted/sourceDetails.msg.subsetType." + HostedListFilteredSubsetType.SUBSCRIBERS_FILTER_SUBSET);
			GeneralInfo generalInfo = aDetailsForm.getmTargetGroupDetails().getmTargetGroup().getmGeneralInfo();
			generalInfo.setmName(altName);
			generalInfo.setmDescription(altName);
		}
		catch (HostedRecipientListSource.SelectedHostedListIncompleteException e) {
			// can't happen
			throw new Error("not supposed to happen", e);
		}
		catch (ZXObjectStoreException e) {
			throw new InternalServerException(e);
		}
	}
}
