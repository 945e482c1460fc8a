package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.WorkflowStateType;
import com.mitevik.lui.model.it019.WorkflowStepType;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.ZOnDemandDeliverySettings;
import com.mitevik.lui.recipients.model.it019.CSVListRecipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;

/**
 * Information about the visibility of job menu entries in OngoingJobs page.
 */
public class MailJobEditMenuDisplayInfo
{
    /**
     * @visibleForTesting
     */
	public final boolean mHasAnyJobRight;
    /**
     * @visibleForTesting
     */
	public final boolean mHasAuthorizeRight;
    /**
     * @visibleForTesting
     */
	public final boolean mHasChangeJobInfoRight;
    /**
     * @visibleForTesting
     */
	public final boolean mHasAssignRight;
    /**
     * @visibleForTesting
	 */
	public final StateType mJobState;
    /**
     * @visibleForTesting
	 */
	public final int mContentVariantRef;
    /**
     * @visibleForTesting
	 */
	public final boolean mHasDeleteHandledRight;
    /**
     * @visibleForTesting
	 */
	public final boolean mHasDeleteNewRight;
    /**
     * @visibleForTesting
	 */
	public final boolean mHasManageVariantsRight;
    /**
     * @visibleForTesting
     */
	public final String mJobID;
    /**
     * @visibleForTesting
     */
	public final boolean mHasAlreadyProcessedRecipients;
    /**
     * @visibleForTesting
     */
	public final boolean mIsAuthorizeSendingPossible;
    /**
     * @visibleForTesting
     */
	public final boolean mIsNotJustInTimeCSV;
    /**
     * @visibleForTesting
     */
	public final boolean mIsActiveExtendedDelivery;
    /**
     * @visibleForTesting
     */
	public final boolean mIsSuspendedAutoRepeatDelivery;
    /**
     * @visibleForTesting
     */
	public final boolean mIsJobWithMultipleVariants;
    /**
     * @visibleForTesting
     */
	public final boolean mIsOnDemandDeliveryEnabled;
    /**
     * @visibleForTesting
     */
	public final boolean mIsOnDemandDeliverySupported;
	
    /**
     * @visibleForTesting
	 */
	public final boolean mIsJobTriggerable;

	/** true: job is a variant of an A/B split */
	public final boolean mIsABSplitVariant;

	/** true: the A/B split is completed */
	public final boolean mIsSplitCompleted;

	/** true: job is the main job of an A/B split */
	public final boolean mIsABSplitMainJob;

	/** true: variants of the A/B split are delivered individually */
	public final boolean mIsIndividualVariantDelivery;

	/** true: main job of the A/B split is authorized */
	public final boolean mIsMainJobAuthorized;

    /** true: reopening the parent job is possible */
    public final boolean mIsReopenParentPossible;
    /** true: closing the parent job is possible */
	public final boolean mIsCloseParentPossible;
    /**
     * true: job recipients are a "just in time" CSV file.
     */
    public final boolean mIsJustInTimeCSVRecipients;

    /**
     * Create display info for menu entry visibility determination; A/B split data is taken from the job cache.
     * @param aJob job to display the drop-down menu for 
     * @param aUser user who views job's menu
     * @param aContentVariantRef content variant reference
     * @throws InternalServerException if the A/B split data cannot be obtained
     */
	public MailJobEditMenuDisplayInfo(@NotNull final MailJob aJob, @NotNull final User aUser, final int aContentVariantRef) throws InternalServerException
    {
        // The parent A/B split info comes from the job cache. A null result means the job is no
        // variant, and the other constructor treats it as no split.
        this(aJob, aUser, aContentVariantRef, LUIMain.getJobCache().getParentABSplitJob(aJob));
    }
    
    /**
     * Create display info for menu entry visibility determination
     * @param aJob job to display the drop-down menu for 
     * @param aUser user who views job's menu
     * @param aContentVariantRef content variant reference
     * @param aParentJobInfo info about A/B split data - <code>null</code> if the given job is no A/B split variant
     * @pre aJob != null
     * @pre aUser != null
     */
	public MailJobEditMenuDisplayInfo(@NotNull final MailJob aJob, @NotNull final User aUser, final int aContentVariantRef, @Nullable final ParentJobInfo aParentJobInfo)
    {
        mJobID = aJob.getmID();
		mContentVariantRef = aContentVariantRef;
        mIsJobWithMultipleVariants = aJob.hasMoreThanOneContentVariant();
        mJobState = aJob.getmState();

		// set up A/B split data from the given parent job info
		if (aParentJobInfo != null) {
			mIsABSplitVariant = true;
			// The main job of a split also gets non-null parent info, so mIsABSplitMainJob being
			// true always implies mIsABSplitVariant is true.
			mIsABSplitMainJob = aJob.getmID().equals(aParentJobInfo.getMainJobID());
			mIsSplitCompleted = aParentJobInfo.isSplitCompleted();
			mIsIndividualVariantDelivery = aParentJobInfo.isIndividualVariantDelivery();
			mIsReopenParentPossible = aParentJobInfo.isReopenPossible();
			mIsCloseParentPossible = aParentJobInfo.isClosePossible();
			mIsMainJobAuthorized = aParentJobInfo.isMainJobAuthorized();
		} else {
			mIsABSplitVariant = false;
			mIsABSplitMainJob = false;
            mIsSplitCompleted = false;
            mIsIndividualVariantDelivery = false;
            mIsReopenParentPossible = false;
            mIsCloseParentPossible = false;
            mIsMainJobAuthorized = false;
		}

        final UserRightType lagUserRightType = aUser.getRightsForJob(mJobID);
        
        // Null rights mean the user holds no right on this job.
        mHasAnyJobRight = lagUserRightType != null;
        mHasAuthorizeRight = User.checkRights(UserRightType.AUTHORIZE, lagUserRightType);
        mHasChangeJobInfoRight = User.checkRights(UserRightType.CHANGE_JOB_INFO, lagUserRightType);
        mHasAssignRight = User.checkRights(UserRightType.ASSIGN, lagUserRightType);
    	mHasManageVariantsRight = User.checkRights(UserRightType.MANAGE_VARIANTS, lagUserRightType);
        mHasDeleteHandledRight = User.checkRights(UserRightType.DELETE_HANDLED, lagUserRightType);
        mHasDeleteNewRight = User.checkRights(UserRightType.DELETE_NEW, lagUserRightType);
     
        final RecipientsBase lagRecipients = aJob.getmRecipients();
        // CSV file of the recipients, if any
        CSVFile lagCSVFile;
        // Only CSVListRecipients carry a CSV file. Every other recipient type counts as not "just
        // in time".
        if (lagRecipients instanceof CSVListRecipients) {
            lagCSVFile = ((CSVListRecipients) lagRecipients).getmCSVFile();
        }
        else {
            lagCSVFile = null;
        }
        mIsJustInTimeCSVRecipients = lagCSVFile != null && lagCSVFile.ismJustInTime();
        // This is the exact negation of the flag above, so it is also true when the recipients are
        // not CSV at all.
        mIsNotJustInTimeCSV = !mIsJustInTimeCSVRecipients;
        
        // is AUTHORIZE step enabled on job?
        mIsAuthorizeSendingPossible = aJob.getWorkflowStepState(WorkflowStepType.AUTHORIZE) != WorkflowStateType.DISABLED;

        // on demand delivery settings are retrieved only for a job which is no A/B split variant, is in Handled stage and the user has recipient rights
        boolean lagRetrieveZOnDemand = !mIsABSplitVariant && mJobState.mMatchingJobList == JobListType.HANDLED && User.checkRights(UserRightType.RECIPIENTS, lagUserRightType);

        // On every path where the settings are not read, both on-demand flags stay false.
        // mIsOnDemandDeliveryEnabled is true only when mIsOnDemandDeliverySupported is also true.
        if (lagRetrieveZOnDemand) {
            final ZOnDemandDeliverySettings lagOnDemandSettings = lagRecipients.getmOnDemandDeliverySettings();
            if (lagOnDemandSettings != null) {
                // on demand delivery is not supported for welcome mails
                mIsOnDemandDeliverySupported = !lagOnDemandSettings.isWelcomeMail();
                // Delivery counts as enabled only when an external trigger token exists and
                // delivery is not suspended.
                mIsOnDemandDeliveryEnabled = mIsOnDemandDeliverySupported && lagOnDemandSettings.mExternalTriggerToken != null && !lagOnDemandSettings.mDeliverySuspended;
            } else {
                mIsOnDemandDeliverySupported = false;
                mIsOnDemandDeliveryEnabled = false;
            }
        } else {
        	mIsOnDemandDeliverySupported = false;
            mIsOnDemandDeliveryEnabled = false;
        }

        mIsSuspendedAutoRepeatDelivery = aJob.isSuspendedAutoRepeatDelivery();
        mIsActiveExtendedDelivery = aJob.isActiveAutoRepeatDelivery();

        mIsJobTriggerable = aJob.isTriggerable();

        // Missing resume info counts as zero processed recipients. This flag is what separates
        // RETRY from RESUME for a failed job.
        mHasAlreadyProcessedRecipients = aJob.getmResumeSendingInfo() != null && aJob.getmResumeSendingInfo().getmAlreadyProcessedRecipientsCount() > 0;
    }

    /**
     * Determine visibility of given menu entry.
     * @param aJobMenuEntryEnum {@link OngoingJobMenuEntry}
     * @return <code>true</code> means that entry has to be visible, <code>false</code> otherwise
     */
    public boolean isVisible(final OngoingJobMenuEntry aJobMenuEntryEnum){
        switch (aJobMenuEntryEnum) {
            // REVOKE - visible if user has Authorize right and state is authorized
            //    and it is no A/B split variant or it is the A/B split main job
            case REVOKE:
                return (mHasAuthorizeRight && mJobState == StateType.AUTHORIZED)
                        && (!mIsABSplitVariant
                                || mIsABSplitMainJob);
            // TRIGGER - visible if user has Authorize right and job is triggerable and
            //    for an A/B split variant: individual variant delivery or A/B split main job
            //    otherwise: job has no "just in time" CSV recipients and auto repeat delivery is not suspended
            case TRIGGER:
                // For a job outside any split, "just in time" CSV recipients or suspended auto
                // repeat delivery hide TRIGGER even when the job is triggerable.
                return mHasAuthorizeRight && mIsJobTriggerable
                        && (mIsABSplitVariant
                                ? (mIsIndividualVariantDelivery || mIsABSplitMainJob)
                                : (mIsNotJustInTimeCSV && !mIsSuspendedAutoRepeatDelivery));
            // STOP - visible if user has Authorize right and state is Being Processed or Sending Paused
            case STOP:
                return mHasAuthorizeRight && (mJobState == StateType.BEING_PROCESSED || mJobState == StateType.SENDING_PAUSED);
            // retry sending (Authorize needed) only if state is Failed and no recipients were processed 
            case RETRY:
                return mHasAuthorizeRight && mJobState == StateType.FAILED && !mHasAlreadyProcessedRecipients;
            // resume sending (Authorize needed), only if state is Failed and some recipients were processed
            case RESUME:
                // Together with RETRY, exactly one of the two entries is shown to a user with the
                // Authorize right on a failed job.
                return mHasAuthorizeRight && mJobState == StateType.FAILED && mHasAlreadyProcessedRecipients;
            // reopen (Authorize needed) only if state is Failed and it is no A/B split variant
            case REOPEN:
                return mHasAuthorizeRight && !mIsABSplitVariant && mJobState == StateType.FAILED;
            // close from failed state (Authorize needed)
            case CLOSE:
                // Unlike REOPEN, this entry is also shown for A/B split variants.
                return mHasAuthorizeRight && mJobState == StateType.FAILED;
            default:
                // Every menu entry without its own case ends here, so a new OngoingJobMenuEntry
                // constant needs a case above. A null argument throws NullPointerException at the
                // switch.
                throw new Error("Unknown method");
        }
    }
}
