/*
 * Creates A/B-split mail jobs from the job-creation dialog and copies existing A/B-split jobs.
 * createNewJob checks the user's right, reads an optional target group from the session and enters
 * the global gatekeeper before building the job. If a static target group was chosen, it then
 * converts that group into the job's recipients and stores the job under a write lock. It ends by
 * putting the first variant's ID into the session so the job list can preselect it. The static
 * copyJob works on the job cache directly, and every refusal reaches the caller as
 * JobCannotBeCopiedException.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ABSplitJobSummaryForm;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.ZCopyInfo;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.recipients.form.TargetGroupDatasetMembersRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupHostedRecipientListRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitTargetGroupRecipients;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDatasetMembers;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupHostedRecipientList;

import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

/**
 * Support for the creation of A/B Split jobs.
 */
public class CreateABSplitJobAction extends CreateNewJobAction {

    public CreateABSplitJobAction() {
        super("createABSplitJob", "createJob.msg.abSplitJobDefaultTitle");
    }

    /**
     * Builds the dialog's view data with the A/B-split dialog title key; that class starts with
     * the sampling split type.
     */
    @Override protected CreateABSplitJobViewData createNewViewData()
        throws InternalServerException,
        Struts2ModelDrivenActionBase.GetModelAbortedException
    {
        return new CreateABSplitJobViewData(
            mCurrentUser,
            mSession,
            mBundle,
            "createJobDialog.title.abSplitJob",
            mDefaultJobTitleKey);
    }


    /**
     * Returns true only for A/B-split view data; the session argument is not consulted.
     */
    protected boolean isValidViewDataInstance(Object iNestedData,
                                              HttpSession iSession)
    {
        return iNestedData instanceof CreateABSplitJobViewData;
    }


    /** 
     * Creates a new A/B-split job, using the currently selected target group
     * as initial recipients if one is requested.
     *
     * @throws InternalServerException in case an error occurs while storing
     *      the new job.
     * @throws InvalidUsageException in case the current user does not have the
     *      user right to create A/B-split jobs.
     */
    @Override protected void createNewJob(
            CreateNewJobViewData.InitialRecipientsType iInitialRecipientsType)
        throws ActionException, InternalServerException, InvalidUsageException
    {
        // Checked first, so a user without the right gets InvalidUsageException before anything is
        // read from the session or created.
        if (!mCurrentUser.isABSplitJobsAllowed()) {
            throw new InvalidUsageException();
        }
        
        // The group is read from the session only for the TARGET_GROUP choice; for any other
        // choice it is null and no recipients are set below.
        final TargetGroup initialTargetGroup =
            iInitialRecipientsType == CreateNewJobViewData.InitialRecipientsType.TARGET_GROUP
            ? (TargetGroup)LUIMain.getFromSessionSafely(mSession, CreateNewJobViewData.RECIPIENTS_TARGET_GROUP_SESSION_KEY)
            : null;
        
        // try-with-resources releases the gatekeeper even when storing fails.
        try (
            Gatekeeper myGatekeeper = LUIMain.GATEKEEPER.enter();
        ) {
            ABSplitJob newJob =
                (ABSplitJob)createNewJob(LUIMain.getJobCache());


            // If a target group is currently selected, use it as initial
            // recipients.
            if (initialTargetGroup != null) {
                // The write lock on the new job keeps the recipient assignment and the store
                // together; the job is only stored again here when a target group was given.
                try(
                    Sync.Lock lock = Sync.getWriteLock(newJob);
                ) {
                    initRecipients(newJob, initialTargetGroup);
                    newJob.store(mCurrentUser, false);
                }
            }
            
            // Records the first variant's ID, not the A/B job itself, in the session.
            mSession.setAttribute(JobListAction.INITIALLY_SELECTED_VARIANT_SESSION_KEY, newJob.getFirstVariantJob().getmID());
        }
        catch(ZXObjectStoreException e) {
            // Store failures are wrapped with the createJob.err.header message key for display.
            throw new InternalServerException(
                "Error when storing the new job",
                "createJob.err.header",
                e);
        }
    }
    

    /** Creates A/B Split job copy.
     *  @param session user's session (can be null)
     */
    public static ABSplitJob copyJob(
            String iIDPrefix,
            String iNewTitle,
            String iFolderSeqNo,
            GregorianCalendar iNewStartTime,
            String iSrcJobID,
            User iCurrentUser,
            HttpSession session,
            ResourceBundle bundle,
            HashMap<String, MailJob> iMailJobCache)
        throws InternalServerException,
               SQLException,
               JobCannotBeCopiedException
    {
        final JobCache jobCache = LUIMain.getJobCache();
        try {
            User newJobOwner;
            // The owner is resolved before any checks; its two failure exceptions are caught below
            // and converted.
            newJobOwner = determineNewJobOwner(iCurrentUser);
            
            // A missing source job, like the rights and visibility checks below, throws without
            // writing a log entry, unlike the caught exceptions.
            if (!jobCache.existsABSplitJob(iSrcJobID)) {
                throw new JobCannotBeCopiedException();
            }
            
            ABSplitJob copiedAsABSplitJob =
                jobCache.getABSplitJob(iSrcJobID);
            // Visibility is checked on the source's first variant ID, so a user who cannot see
            // that variant cannot copy the job.
            if (!iCurrentUser.hasUserRight(UserRightType.CREATE)
                || !iCurrentUser.isJobVisible(copiedAsABSplitJob.getFirstVariantJob().getmID()))
            {
                throw new JobCannotBeCopiedException();
            }
            
            final String newJobID = MailJobUtil.getNewJobID();
            
            // With no folder given, the copy goes into the source job's folder.
            String folderSeqNo = iFolderSeqNo;
            if (folderSeqNo == null) {
                folderSeqNo = jobCache.getABSplitJob(iSrcJobID).getmFolderSeqNo();
            }
            
            final ABSplitJob newJob =
                jobCache.copyABSplitJob(
                    iSrcJobID,
                    newJobID,
                    new ZCopyInfo(
                        iIDPrefix, 
                        iNewTitle,
                        folderSeqNo,
                        iNewStartTime,
                        newJobOwner),
                    bundle,
                    iMailJobCache);
            
            // The session is optional; without one only a plain log entry is written and no
            // session state changes.
            if (session != null) {
                session.setAttribute(JobListAction.INITIALLY_SELECTED_VARIANT_SESSION_KEY, newJob.getFirstVariantJob().getmID());
                final ABSplitJobSummaryForm form =
                    (ABSplitJobSummaryForm)session.getAttribute("abSplitJobForm");
                // A summary form already in the session has its main-job selection cleared; a
                // missing form is skipped.
                if (form != null) {
                    form.setmMainJobSelected(false);
                }
                
                LUIMain.sLogger.logSessionActivity(
                    session,
                    newJob,
                    "New AB-Split job created (owner: " + newJobOwner.getmName() + ")");
            }
            else {
                LUIMain.sLogger.log(
                    newJob,
                    "New AB-Split job created (owner: " + newJobOwner.getmName() + ")");
            }

            return newJob;
        }
        catch(NoRightsAssignedDesignatedOwnerException
              | NoDesignatedOwnerException
              | JobCache.JobInStateBeingProcessedCannotBeCopiedException
              | RecipientsType.RecipientsTypeRestrictionException e)
        {
            // The cause is logged here because the exception the caller receives carries no
            // detail.
            LUIMain.sLogger.log(
                "Unable to copy A/B-split job " + iSrcJobID + " because " + e);
            throw new JobCannotBeCopiedException();
        }
    }


    /**
     * Only dataset-member and hosted-recipient-list target groups are converted; for any other
     * target group the job's recipients are left as they were.
     */
    private void initRecipients(ABSplitJob job, TargetGroup targetGroup)
        throws InternalServerException
    {
        // Only try to add static recipient lists.
        if ((targetGroup instanceof TargetGroupDatasetMembers)
            || (targetGroup instanceof TargetGroupHostedRecipientList))
        {
            final ABSplitRecipients recipients =
                new ABSplitTargetGroupRecipients(job);
            final TargetGroupDetailsForm detailsForm;
            // The details form subclass must match the target group subclass; the two instanceof
            // branches cover exactly the two accepted types.
            if (targetGroup instanceof TargetGroupDatasetMembers) {
                detailsForm = new TargetGroupDatasetMembersRecipientsDetailsForm(mSession);
            }
            else {
                detailsForm = new TargetGroupHostedRecipientListRecipientsDetailsForm(mSession);
            }

            try {
                detailsForm.setmTargetGroup(targetGroup);
                
                // A new sequence number is taken from the target group cache's synchronizer for
                // the recipients form.
                final String targetGroupSeqNo =
                    LUIMain.getTargetGroupCache()
                        .mSeqNoSynchronizer.getNextSeqNo();
                final TargetGroupRecipientsForm tgForm = new TargetGroupRecipientsForm(mSession);
                tgForm.setmTargetGroupSeqNo(targetGroupSeqNo);
                tgForm.setmTargetGroupDetails(detailsForm);
                // The timestamp is set to now, which is why an externally-modified conversion
                // failure is treated as impossible below.
                tgForm.setmTargetGroupTimestamp(System.currentTimeMillis());

                // Fills the new recipients object from the freshly built form for the current
                // user.
                recipients.beanToModel(tgForm, mCurrentUser, false);

            } catch (ActionFormModelBase.ModelExternallyModifiedException e) {
                // A freshly built form cannot be stale, so this case is escalated to an Error
                // rather than reported to the user.
                throw new Error("not supposed to happen", e);
            } catch (ZXObjectStoreException e) {
                throw new InternalServerException(e);
            }

            // The recipients are attached only after the conversion succeeded; on an exception the
            // job keeps its earlier recipients.
            job.setmRecipients(recipients);
        }
    }


}
