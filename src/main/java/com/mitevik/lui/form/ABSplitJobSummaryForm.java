/*
 * Builds, from an A/B-split job plus its variant and main mail jobs, the snapshot a summary page
 * reads: completion states per workflow step, variant jobs sorted into new, unhandled and handled
 * sets, permission flags and the authorize link. initFromJob is the entry point. A null job gets
 * placeholder values with variants A and B; otherwise it runs the init helpers under the job's
 * read lock in a fixed order, because each later helper reads fields set by an earlier one. The
 * getters then only read those fields, and getActiveWorkflowStep and getWorkflowStepState derive
 * the current step from them plus the live job. Session unbinding is passed on to the nested
 * recipients form.
 */
package com.mitevik.lui.form;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.TaskPerformerThread;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.action.SelectABSplitJobDetailAction;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.TreeOfTrees;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.ArchivableJob;
import com.mitevik.lui.model.it019.AutoSelectSettings;
import com.mitevik.lui.model.it019.JobFolderNodeContent;
import com.mitevik.lui.model.it019.JobFolderTree;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.WorkflowStateType;
import com.mitevik.lui.model.it019.WorkflowStepType;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.NotifyRecipient;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.recipients.form.CSVListRecipientsForm;
import com.mitevik.lui.recipients.form.DBListRecipientsForm;
import com.mitevik.lui.recipients.form.JobResponseRecipientsForm;
import com.mitevik.lui.recipients.form.RecipientsFormBase;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;
import com.mitevik.lui.recipients.model.it019.ABSplitCSVListRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitDBListRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitJobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipientsBase;
import com.mitevik.lui.recipients.model.it019.ABSplitTargetGroupRecipients;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.res.LUIResources;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.struts.action.ActionForm;

/**
 * Implements HttpSessionBindingListener so that when this form leaves the session, valueUnbound
 * can hand the unbind on to the nested recipients form. Every field except mBundle is written by
 * initFromJob and its helpers or by the few setters. None are recomputed when the job changes, so
 * a stale form shows stale state until initFromJob runs again.
 */
public class ABSplitJobSummaryForm
    extends ActionForm
    implements HttpSessionBindingListener
{
    
    public static final String NAME = "abSplitJobForm";
    
    private String                         mJobID;
    private String                         mFullJobID;
    private String                         mTitle;
    private String                         mFolder;
    protected Vector<NotifyRecipient> mDeliveryNotifyRecipients;
    protected Vector<NotifyRecipient> mStatisticsNotifyRecipients;
    private boolean                        mReImported;
    /**
     * Auto-archive age in days. A job value of 0 is replaced by the owner's default age in
     * initABSplitJobInfo. Integer.MAX_VALUE makes isAutoArchiveActive return false.
     */
    private int                            mAutoArchiveThreshold;
    /**
     * Latest send time in epoch milliseconds over all variant jobs and the main job. It starts at
     * 0 and is only ever raised, never lowered. getDaysUntilAutoArchive counts days from it.
     */
    private long                           mLastSendDate;
    
    private boolean                      mIndividualVariantDelivery;
    /**
     * Set by initRecipientsState to COMPLETE or IN_PROGRESS and by the null-job branch to
     * IN_PROGRESS. It is passed into every JobInfo, where it gates the tracking step.
     */
    private CompletionState              mRecipientsState;
    private RecipientsType               mRecipientsType;
    /**
     * Count of final recipients. It is -1 when target-group recipients have no target group; any
     * value of -1 or lower makes mRecipientCountDefined false.
     */
    private long                         mFinalRecipientsCount;
    private boolean                      mSplitCompleted;
    /**
     * The three variant sets are TreeSets ordered by JobInfo.compareTo, that is by job ID. A
     * second JobInfo with an ID already present is treated as a duplicate and not added.
     */
    private TreeSet<JobInfo>             mNewVariantJobs;
    private TreeSet<JobInfo>             mUnhandledVariantJobs;
    private TreeSet<JobInfo>             mHandledVariantJobs;
    /**
     * Sum of the three set sizes after initVariantJobsInfo. A variant whose state fits none of the
     * sets is not counted.
     */
    private int                          mTotalVariantJobsCount;
    private ABSplitJob.CombinedJobState  mVariantJobState;
    /**
     * COMPLETE when every variant whose state maps to the NEW job list is ready for authorize.
     * With no such variant the check passes trivially and the value is COMPLETE.
     */
    private CompletionState              mVariantJobsDefinedState;
    /**
     * DISABLED until every NEW-list variant has a complete test send; after that COMPLETE or
     * IN_PROGRESS by schedule completeness.
     */
    private CompletionState              mVariantJobsScheduleState;
    /**
     * Rights of the first variant job the iterator returns. initJobRights applies them as the
     * rights for all variants.
     */
    private UserRightType                mRightsForVariantJobs;
    /**
     * True exactly when the job has a main job. This decides whether initMainJobInfo fills the
     * main-job fields or resets them.
     */
    private boolean                      mSamplingEnabled;
    private JobInfo                      mMainJob;
    private CompletionState              mMainJobDefinitionState;
    private CompletionState              mMainJobScheduleState;
    private ScheduleType                 mMainJobScheduleType;
    private long                         mMainJobSendScheduleTime;
    /**
     * Defaults of 75 and 1000 are restored by initMainJobInfo whenever the job has no main job.
     * Otherwise the job's own values are copied in.
     */
    private int                          mMinimumMainJobRecipientsPercentage = 75;
    private int                          mMaximumSamplingJobRecipientsCount = 1000;
    /**
     * Only setmMainJobSelected and the resets in initFromJob and initMainJobInfo write this;
     * nothing here reads it from the job. isScheduleAndAuthorizeStepVisible reads it.
     */
    private boolean                      mMainJobSelected;
    /**
     * Null when the job has no auto-select settings or no main job. COMPLETE needs a statistics
     * type that the job supports for the user.
     */
    private CompletionState              mAutoSelectionSettingsState;
    private AutoSelectSettings           mAutoSelectSettings;
    private boolean                      mJobInfoEditingAllowed;
    private boolean                      mHasManageVariantsRight;
    private boolean                      mHasEditRightForAnyWorkflowPageStep;
    private boolean                      mRecipientsEditingAllowed;
    private boolean                      mRecipientsViewingAllowed;
    private boolean                      mVariantJobsScheduleSendingAllowed;
    private boolean                      mMainJobScheduleSendingAllowed;
    private boolean                      mVariantJobsAuthorizeSendingAllowed;
    private boolean                      mMainJobAuthorizeSendingAllowed;    
    /**
     * Text key, target path and enabled flag of the authorize link. Chosen in initFromJob from
     * three cases: no main job, new variants present, or neither.
     */
    private ZLinkInfo                    mAuthorizeDeliveryLinkInfo;
    private boolean                      mRecipientsDetailsVisible;
    /**
     * Computed at the end of initRecipientsInfo from mFinalRecipientsCount and, for just-in-time
     * sources, the send progress of the jobs.
     */
    private boolean                      mRecipientCountDefined;
    /**
     * Replaced on every initRecipientsInfo call. The previous form, if it listens for session
     * binding, gets its unbind on a background task first.
     */
    private RecipientsFormBase           mRecipientsForm;
    private String mMessageBodyMainJobCopySourceID;
    private String mRestOfModelMainJobCopySourceID;
    private boolean mMainJobUnchangedCopy;
    /**
     * Used for the notify-recipient display lists, the auto-select message and
     * JobResponseRecipientsForm. The null-job branch of initFromJob takes its default title from
     * the session bundle instead.
     */
    private final ResourceBundle mBundle;
    private boolean mActiveStepPopupOpenOnLoad;
    
    public ABSplitJobSummaryForm( ResourceBundle bundle )
    {
        mBundle = bundle;
    }
    
    /**
     * The shown init code assigns COMPLETE, IN_PROGRESS, DISABLED or null but never FAILED. The
     * icon methods still map FAILED.
     */
    public static enum CompletionState
    {
        COMPLETE, 
        IN_PROGRESS, 
        FAILED, 
        DISABLED
    }
    
    /**
     * Picks the set that getVariantJobs returns. ALL merges the three sets into one.
     */
    public static enum ABSplitJobListType
    {
        ALL, NEW, UNHANDLED, HANDLED
    }
    
    /**
     * Declaration order is significant. getWorkflowStepState compares ordinals, so steps before
     * the active one show ENABLED and steps after it show DISABLED. Reordering the constants
     * changes what the page shows.
     */
    public static enum WorkflowStep
    {
          AB_JOB_INFO
        , RECIPIENTS
        , DEFINE_SAMPLING
        , SCHEDULE_SAMPLING
        , AUTHORIZE_SAMPLING
        , DEFINE_MAIN
        , SCHEDULE_MAIN
        , AUTHORIZE_MAIN
        , COMPLETE
    }  
    
    /**
     * Each state carries a style class name, an icon context and whether the background is
     * inverted. DISABLED and CURRENT share the inverted icon context and background; ENABLED uses
     * the default ones.
     */
    public static enum WorkflowStepState
    {
          DISABLED( "workflowStepDisabled", "invertedXXLarge", true )
        , ENABLED( "workflowStepEnabled", "defaultXXLarge", false )
        , CURRENT( "workflowStepCurrent", "invertedXXLarge", true )
        ;
        
        public final String mClassName;
        public final String mIconContext;
        public final boolean mInvertedBackground;
        
        WorkflowStepState( String className, String iconContext, boolean invertedBackground )
        {
            mClassName = className;
            mIconContext = iconContext;
            mInvertedBackground = invertedBackground;
        }
    }

    /**
     * Fills every display field from the job, or with defaults for a job not yet saved when job is
     * null. user and session are dereferenced on both paths. A folder node missing from the job
     * folder tree becomes an InternalServerException. Call this before any getter or
     * getActiveWorkflowStep, since they read only the fields set here.
     */
    public void initFromJob( ABSplitJob job, User user, HttpSession session )
        throws InternalServerException, InvalidUsageException
    {
        // No job yet: two NEW placeholder variants A and B, recipients in progress and a disabled
        // authorize link with an empty path. Fields not set here keep their Java defaults (null,
        // false, 0), so getActiveWorkflowStep(null) returns RECIPIENTS.
        if (job == null)
        {
            mAuthorizeDeliveryLinkInfo =
                new ZLinkInfo("abSplitJobs/summary.link.authorizeSamplingVariants",
                              "",
                              false);
            
            // The default title comes from the session's bundle, not from mBundle.
            LUIResources bundle = LUIMain.getBundle( session );
                    
            mJobID = "";                                
            mTitle = bundle.getString( "createJob.msg.abSplitJobDefaultTitle" );
            mVariantJobState = ABSplitJob.CombinedJobState.NEW;
            mJobInfoEditingAllowed = true;
            mHasManageVariantsRight = true;
            mHasEditRightForAnyWorkflowPageStep = true;
            mReImported = false;
            mRecipientsDetailsVisible = false;
            mRecipientsEditingAllowed = true;
            mRecipientsViewingAllowed = false;
            mRecipientsState = CompletionState.IN_PROGRESS;
            mMainJobSelected = false;
            mVariantJobsScheduleSendingAllowed = true;
            mVariantJobsScheduleState = CompletionState.IN_PROGRESS;
            mSamplingEnabled = false;
            mIndividualVariantDelivery = false;
            mNewVariantJobs = new TreeSet<JobInfo>();
            // Both placeholders carry the default title. The TreeSet orders them by ID, A before
            // B.
            mNewVariantJobs.add( new JobInfo("A", mTitle) );
            mNewVariantJobs.add( new JobInfo("B", mTitle) );
            mVariantJobsDefinedState = CompletionState.IN_PROGRESS;
            mUnhandledVariantJobs = new TreeSet<JobInfo>();
            mHandledVariantJobs = new TreeSet<JobInfo>();
            // The new job's folder is the selected tree node when that node is a job folder.
            // Otherwise it is the anchor of the jobs-by-folders subtree. No selection, or a
            // selected non-folder node, both fall back to the anchor.
            ExplorerTreeViewState treeViewState = ExplorerTreeUtil.getTreeViewFromSession( session );
            TreeViewState.SelectedNode selectedNode = treeViewState.getmSelectedNode();
            String selectedNodeSeqNo = selectedNode == null ? null : selectedNode.getmNodeSeqNo();
            ExplorerTree tree = (ExplorerTree)treeViewState.getmTree();
            try
            {
                // For a selected folder node the seq no is reduced with
                // TreeOfTrees.extractSubtreeNodeSeqNo, so the lookup below in the user's job
                // folder tree gets a node number of that subtree.
                String jobsByFoldersAnchorSeqNo = 
                    selectedNodeSeqNo == null
                    || !(tree.getNodeContent(selectedNodeSeqNo) instanceof JobFolderNodeContent)
                    ? tree.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.JOBS_BY_FOLDERS)
                    : TreeOfTrees.extractSubtreeNodeSeqNo(selectedNodeSeqNo);
                    // The path is built in the per-user JOBS shared tree, which can differ from
                    // the explorer tree used to choose the node above.
                    JobFolderTree jobFolderTree =
                        (JobFolderTree)ScopeSharedTreeType.JOBS.get(user);
                    mFolder =
                        jobFolderTree.getPathToNode( jobsByFoldersAnchorSeqNo, false, null );
            }
            catch( TreeViewTree.NodeNotFoundException e )
            {
                throw new InternalServerException("Error getting job folder", e);
            }
        }
        else
        {
            // The job's read lock is held across all helpers so they read one consistent state of
            // the A/B job. The helpers lock each variant job and the main job in addition. The
            // lock is closed when the block ends, including when a helper throws.
            try(Sync.Lock lock = Sync.getReadLock(job))
            {
                // These are copied before initMainJobInfo runs, because its definition-state rules
                // test mMessageBodyMainJobCopySourceID.
                mMessageBodyMainJobCopySourceID = job.getMessageBodyMainJobCopySourceID();
                mRestOfModelMainJobCopySourceID = job.getRestOfModelMainJobCopySourceID();
                mMainJobUnchangedCopy = job.isMainJobUnchangedCopy();
                // Order matters. initABSplitJobInfo sets mVariantJobState, which
                // initRecipientsState reads. mRecipientsState feeds each JobInfo built in
                // initVariantJobsInfo. initRecipientsInfo sets mSplitCompleted for
                // initMainJobInfo. initJobRights needs all of them.
                initABSplitJobInfo( job, user );
                // One table of recipient counts keyed by job ID serves every variant and the main
                // JobInfo. Each JobInfo looks up its own ID in it.
                final Hashtable recipientsCountsPerJob = job.getRecipientsCountsPerJob();
                initRecipientsState( job );
                initVariantJobsInfo( job, user, recipientsCountsPerJob );
                initRecipientsInfo( job, session );
                initMainJobInfo( job, recipientsCountsPerJob, user );
                // Runs last because it combines the rights taken from the first variant in
                // initVariantJobsInfo with the recipients, variant and main-job states.
                initJobRights();
                // Null when the job has no variant job; the rights are then null too and are
                // passed to User.checkRights as they are.
                final MailJob firstVariantJob = job.getFirstVariantJob();
                final UserRightType rightsForFirstVariantJob =
                    firstVariantJob == null
                    ? null
                    : user.getRightsForJob(firstVariantJob.getmID());
                final MailJob mainJob = job.getmMainJob();

                // Link choice. Without a main job the parent link opens variant authorization.
                // With a main job and NEW variants the sampling-variants link opens the same
                // detail. Otherwise the main-variant link opens main authorization. Both variant
                // links are enabled only when the job reports variants ready for authorize and the
                // first variant's rights include AUTHORIZE.
                if (mainJob == null)
                {
                    mAuthorizeDeliveryLinkInfo =
                        new ZLinkInfo("abSplitJobs/summary.link.authorizeParent",
                                      "/abSplitJobs/selectDetail.do?detail="
                                      + SelectABSplitJobDetailAction.Detail.AUTHORIZE_SENDING_VARIANT_JOBS,
                                      job.isReadyForVariantAuthorize() && User.checkRights( UserRightType.AUTHORIZE, rightsForFirstVariantJob ));
                }
                else if (hasNewVariantJobs())
                {
                    mAuthorizeDeliveryLinkInfo =
                        new ZLinkInfo("abSplitJobs/summary.link.authorizeSamplingVariants",
                                      "/abSplitJobs/selectDetail.do?detail="
                                      + SelectABSplitJobDetailAction.Detail.AUTHORIZE_SENDING_VARIANT_JOBS,
                                      job.isReadyForVariantAuthorize() && User.checkRights( UserRightType.AUTHORIZE, rightsForFirstVariantJob ));
                }
                else
                {
                    // The main job's authorize link is enabled only when three things hold. The
                    // variants are settled (auto-select complete, or without auto-select all
                    // variants handled). The main job's authorize step is not DISABLED. The user
                    // holds AUTHORIZE on the main job itself.
                    final boolean variantAuthorized =
                        (mAutoSelectSettings != null && mAutoSelectSettings.isComplete())
                        ||
                        mAutoSelectSettings == null && job.getVariantJobState() == ABSplitJob.CombinedJobState.HANDLED;
                    // This link targets the AUTHORIZE_SENDING_MAIN detail and checks rights on the
                    // main job itself, not on the variants.
                    mAuthorizeDeliveryLinkInfo =
                        new ZLinkInfo("abSplitJobs/summary.link.authorizeMainVariant",
                                      "/abSplitJobs/selectDetail.do?detail="
                                      + SelectABSplitJobDetailAction.Detail.AUTHORIZE_SENDING_MAIN,
                                      variantAuthorized
                                      &&
                                      mainJob.getWorkflowStepState( WorkflowStepType.AUTHORIZE ) != WorkflowStateType.DISABLED
                                      &&
                                      User.checkRights( UserRightType.AUTHORIZE, user.getRightsForJob( mainJob.getmID() ) ) );
                }
            }
        }
    }

    /**
     * Copies identity, title, notify recipients, re-import flag, archive age, delivery mode and
     * folder path from the job. The notify lists and the archive owner come from the first variant
     * job, so the job must have one.
     */
    private void initABSplitJobInfo( ABSplitJob job, User user )
        throws InternalServerException
    {
        mJobID = job.getmID();
        mVariantJobState = job.getVariantJobState();
        mFullJobID = job.getmFullID();
        mTitle = job.getmTitle();
        // Fresh Vectors keep the form's list objects apart from the variant's own lists. Earlier
        // contents are dropped on each call.
        mDeliveryNotifyRecipients = new Vector<NotifyRecipient>();
        mDeliveryNotifyRecipients.addAll( job.getFirstVariantJob().getDeliveryNotifyRecipients() );
        mStatisticsNotifyRecipients = new Vector<NotifyRecipient>();
        mStatisticsNotifyRecipients.addAll( job.getFirstVariantJob().getStatisticsNotifyRecipients() );
        mReImported = job.ismReImported();
        mAutoArchiveThreshold = job.getmAutoArchiveThreshold();
        // 0 marks an unset age. For example, a stored 0 with an owner default of 30 yields 30
        // days; a stored 14 stays 14.
        if (mAutoArchiveThreshold == 0)
        {
            mAutoArchiveThreshold = ArchivableJob.getDefaultAutoArchiveAge(job.getFirstVariantJob().getmOwner());
        }
        mIndividualVariantDelivery = job.ismIndividualVariantDelivery();
        try
        {
            // The folder path is resolved in the user's JOBS tree from the job's folder seq no. A
            // missing node becomes an InternalServerException.
            JobFolderTree jobFolderTree =
                (JobFolderTree)ScopeSharedTreeType.JOBS.get(user);
            mFolder =
                jobFolderTree.getPathToNode( job.getmFolderSeqNo(), false, null );
        }
        catch( TreeViewTree.NodeNotFoundException e )
        {
            throw new InternalServerException("Error getting job folder", e);
        }
    }
    
    /**
     * Picks the recipients form class that matches the model's recipients subclass and fills it
     * with modelToBean. It sets detail visibility, final count, split flag and whether the source
     * is just-in-time, then derives mRecipientCountDefined. A subclass not handled here stops with
     * an Error.
     */
    private void initRecipientsInfo( ABSplitJob job, final HttpSession session )
        throws InternalServerException, InvalidUsageException
    {
        ABSplitRecipientsBase recipients = job.getmRecipients();
        mRecipientsType = recipients.getmRecipientsType();
        // The old form is captured in a final local because the lambda needs an effectively final
        // value and mRecipientsForm is reassigned right after. Its unbind runs on a task queued
        // with TaskPerformerThread for immediate execution, not on this thread.
        if (mRecipientsForm != null
            &&
            mRecipientsForm instanceof HttpSessionBindingListener)
        {
            final RecipientsFormBase oldForm = mRecipientsForm;
            TaskPerformerThread.addTaskForImmediateExecution
                (() ->
                {
                    ((HttpSessionBindingListener)oldForm).valueUnbound
                        (new HttpSessionBindingEvent
                             (session,
                              oldForm.getFormName()));
                    return -1L;
                });
        }
        mRecipientsForm = null;
        // The user comes from the session here, not from the user passed to initFromJob; the form
        // constructors take it.
        User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
        final boolean justInTime;
        if (recipients instanceof ABSplitCSVListRecipients)
        {
            mRecipientsForm = new CSVListRecipientsForm(user);
            recipients.modelToBean(mRecipientsForm);
            // Details show once the variants are all handled or the recipients model reports
            // complete. The same rule repeats in each branch.
            mRecipientsDetailsVisible =
                mVariantJobState == ABSplitJob.CombinedJobState.HANDLED
                || recipients.ismComplete();
            mFinalRecipientsCount = ((ABSplitCSVListRecipients)recipients).getFinalRecipientsCount();
            mSplitCompleted = recipients.ismSplitCompleted();
            justInTime = ((ABSplitCSVListRecipients)recipients).getmSource().isJustInTime();
        }
        else if (recipients instanceof ABSplitDBListRecipients)
        {
            mRecipientsForm = new DBListRecipientsForm(user);
            recipients.modelToBean(mRecipientsForm);
            mRecipientsDetailsVisible =
                mVariantJobState == ABSplitJob.CombinedJobState.HANDLED
                || recipients.ismComplete();
            mFinalRecipientsCount = ((ABSplitDBListRecipients)recipients).getFinalRecipientsCount();
            mSplitCompleted = recipients.ismSplitCompleted();
            justInTime = ((ABSplitDBListRecipients)recipients).getmSource().isJustInTime();
        }
        else if( recipients instanceof ABSplitJobResponseRecipients )
        {
            // Job-response recipients are always treated as just-in-time, so their count counts as
            // defined only after sending progresses.
            mRecipientsForm =
                new JobResponseRecipientsForm(mBundle, HostedUtil.getSubscriberPagesServerContext(user)); 
            recipients.modelToBean( mRecipientsForm );
            mRecipientsDetailsVisible = 
                mVariantJobState == ABSplitJob.CombinedJobState.HANDLED
                || recipients.ismComplete();
            mFinalRecipientsCount = ((ABSplitJobResponseRecipients)recipients).getFinalRecipientsCount();
            mSplitCompleted = recipients.ismSplitCompleted();
            justInTime = true;
        }
        else if( recipients instanceof ABSplitTargetGroupRecipients )
        {
            mRecipientsForm = new TargetGroupRecipientsForm(session);
            // Without a target group seq no the model is not copied into the form. The count is
            // set to -1, which makes mRecipientCountDefined false, and the details stay hidden.
            if (((ABSplitTargetGroupRecipients)recipients).getmTargetGroupSeqNo() != null)
            {
                recipients.modelToBean( mRecipientsForm );
                mRecipientsDetailsVisible = 
                    mVariantJobState == ABSplitJob.CombinedJobState.HANDLED
                    || recipients.ismComplete();
                mFinalRecipientsCount = ((ABSplitTargetGroupRecipients)recipients).getFinalRecipientsCount();
                justInTime = ((ABSplitTargetGroupRecipients)recipients)
                    .getmTargetGroup()
                    .getSource()
                    .isJustInTime();
            }
            else
            {
                mRecipientsDetailsVisible = false;
                mFinalRecipientsCount = -1;
                justInTime = false;
            }
            mSplitCompleted = recipients.ismSplitCompleted();
        }
        else
        {
            throw new Error();
        }
        final ABSplitJob.CombinedJobState state =
            job.getVariantJobState();
        // Needs a count of 0 or more. For just-in-time sources some variant must also be handled,
        // or some job failed, processing or paused. For example, a non-just-in-time CSV list with
        // 500 recipients is defined in any state. A just-in-time one with 500 and all variants NEW
        // is not.
        mRecipientCountDefined =
            mFinalRecipientsCount > -1
            &&
            (!justInTime
             ||
             (state == ABSplitJob.CombinedJobState.HANDLED
              ||
              state == ABSplitJob.CombinedJobState.HANDLED_AND_NEW
              ||
              state == ABSplitJob.CombinedJobState.HANDLED_AND_UNHANDLED
              ||
              job.hasJobInState( StateType.FAILED )
              ||
              job.hasJobInState( StateType.BEING_PROCESSED )
              ||
              job.hasJobInState( StateType.SENDING_PAUSED )));

    }
    
    /**
     * Reads mVariantJobState, so initABSplitJobInfo must run first. Handled variants count as
     * complete recipients even when the recipients model does not say so.
     */
    private void initRecipientsState( ABSplitJob job )
    {
        mRecipientsState =
              mVariantJobState == ABSplitJob.CombinedJobState.HANDLED
              || job.getmRecipients().ismComplete()
            ? CompletionState.COMPLETE
            : CompletionState.IN_PROGRESS;       
    }
    
    /**
     * Rebuilds the three variant sets, locking each variant while its JobInfo is built. Only
     * variants whose state maps to the NEW job list feed the authorize, schedule and test
     * aggregates. The aggregates become mVariantJobsDefinedState and mVariantJobsScheduleState.
     */
    private void initVariantJobsInfo( ABSplitJob job, User user, Hashtable<String, Long> recipientsCountPerJob )
    {
        boolean first = true;
        boolean allReadyForAuthorize = true;
        boolean allTestJobsComplete = true;
        boolean allScheduleCompleteDefined = true;
        Iterator iter = job.getVariantJobs();
        mNewVariantJobs = new TreeSet<JobInfo>();
        mUnhandledVariantJobs = new TreeSet<JobInfo>();
        mHandledVariantJobs = new TreeSet<JobInfo>();
        while (iter.hasNext())
        {
            MailJob variantJob = (MailJob)iter.next();
            try(Sync.Lock lock = Sync.getReadLock(variantJob))
            {
                if (first)
                {
                    // Only the first variant's rights are read; the rest are assumed to match.
                    mRightsForVariantJobs = user.getRightsForJob( variantJob.getmID() );
                    first = false;
                }
                JobInfo jobInfo = new JobInfo( variantJob, mRecipientsState, recipientsCountPerJob );
                // A state mapping to the HANDLED or UNHANDLED list goes to that set. Otherwise
                // only StateType.NEW goes to the new set. Any other state whose list is NEW lands
                // in no set but still counts in the aggregates below.
                if (jobInfo.getmStateType().mMatchingJobList == JobListType.HANDLED)
                {
                    mHandledVariantJobs.add( jobInfo );
                }
                else if (jobInfo.getmStateType().mMatchingJobList == JobListType.UNHANDLED)
                {
                    mUnhandledVariantJobs.add( jobInfo );
                }
                else if (jobInfo.getmStateType() == StateType.NEW)
                {
                    mNewVariantJobs.add( jobInfo );
                }
                // Bitwise AND on booleans keeps a flag false once any NEW-list variant fails its
                // check. It does not short-circuit, so every variant is evaluated.
                if (jobInfo.getmStateType().mMatchingJobList == JobListType.NEW)
                {
                    allReadyForAuthorize &= jobInfo.isReadyForAuthorize();
                    allScheduleCompleteDefined &= jobInfo.isScheduleCompleteDefined();
                    allTestJobsComplete &= jobInfo.isTestStatusComplete();                
                }
                // Handled variants give their actual send date and unhandled ones their scheduled
                // send time, so mLastSendDate may lie in the future.
                if (jobInfo.getmSendDate() != null
                    &&
                    jobInfo.getmSendDate().getTime() > mLastSendDate)
                {
                    mLastSendDate = jobInfo.getmSendDate().getTime();
                }
            }
        }
        // Example: all tests complete and one schedule open gives IN_PROGRESS. Any test incomplete
        // gives DISABLED, whatever the schedules.
        mVariantJobsScheduleState = 
            allTestJobsComplete
            ? allScheduleCompleteDefined ? CompletionState.COMPLETE : CompletionState.IN_PROGRESS
            : CompletionState.DISABLED;
        mVariantJobsDefinedState = 
            allReadyForAuthorize
            ? CompletionState.COMPLETE
            : CompletionState.IN_PROGRESS;
        mTotalVariantJobsCount = mNewVariantJobs.size() + mUnhandledVariantJobs.size() + mHandledVariantJobs.size();
    }

    /**
     * Fills the main-job fields when the job has a main job, else resets them to defaults. The
     * definition state depends on mSplitCompleted and mMessageBodyMainJobCopySourceID, so
     * initRecipientsInfo and the copy-source reads must come first. The schedule state depends on
     * the definition state.
     */
    private void initMainJobInfo( ABSplitJob job, Hashtable<String, Long> recipientsCountPerJob, User user ) 
        throws InternalServerException
    {
        mSamplingEnabled = job.getmMainJob() != null;
        if (mSamplingEnabled)
        {
            MailJob mainJob = job.getmMainJob();
            mAutoSelectSettings = job.getmAutoSelectSettings();
            // COMPLETE needs both a chosen statistics type and job support for that type for this
            // user. A chosen but unsupported type stays IN_PROGRESS.
            if( mAutoSelectSettings != null )
            {
                if( mAutoSelectSettings.mStatisticsType != null
                    && job.isStatisticsTypeSupported(mAutoSelectSettings.mStatisticsType, user) )
                {
                    mAutoSelectionSettingsState = CompletionState.COMPLETE;
                }
                else
                {
                    mAutoSelectionSettingsState = CompletionState.IN_PROGRESS;
                }
            }
            else
            {
                mAutoSelectionSettingsState = null;
            }
            // Reads the main job under its own read lock, nested inside the A/B job's lock taken
            // in initFromJob.
            try (Sync.Lock lock = Sync.getReadLock( mainJob ))
            {
                ScheduleInfo schedule = mainJob.getmScheduleInfo();
                mMainJob = new JobInfo( mainJob, mRecipientsState, recipientsCountPerJob );
                // Before the split completes, only a chosen statistics type makes the definition
                // complete; support for the user is not checked on this path.
                if( !mSplitCompleted )
                {
                    if( mAutoSelectSettings != null
                        && mAutoSelectSettings.mStatisticsType != null )
                    {
                        mMainJobDefinitionState = CompletionState.COMPLETE;
                    }
                    else
                    {
                        mMainJobDefinitionState = CompletionState.IN_PROGRESS;
                    }
                }
                else
                {
                    // After the split the checks run in order, and the first match wins.
                    // Auto-select settings without a statistics type give IN_PROGRESS. A copied
                    // message body with the main job ready gives COMPLETE. Complete auto-selection
                    // gives COMPLETE. Anything else gives IN_PROGRESS.
                    if( mAutoSelectSettings != null && mAutoSelectSettings.mStatisticsType == null )
                    {
                        mMainJobDefinitionState = CompletionState.IN_PROGRESS;
                    }
                    else if (mMessageBodyMainJobCopySourceID != null
                             &&
                             mMainJob.isReadyForAuthorize())
                    {
                        mMainJobDefinitionState = CompletionState.COMPLETE;
                    }
                    else if( mAutoSelectionSettingsState == CompletionState.COMPLETE )
                    {
                        mMainJobDefinitionState = CompletionState.COMPLETE;
                    }
                    else
                    {
                        if( mAutoSelectionSettingsState == null
                            || mAutoSelectionSettingsState == CompletionState.IN_PROGRESS )
                        {
                            mMainJobDefinitionState = CompletionState.IN_PROGRESS;
                        }
                        else
                        {
                            mMainJobDefinitionState = CompletionState.DISABLED;
                        }                                    
                    }                           
                }

                // Scheduling opens only after the definition is complete. A complete schedule
                // keeps its type and, for TIMED only, its send time in milliseconds; otherwise the
                // time is -1. An open schedule shows TIMED with -1.
                if( mMainJobDefinitionState != CompletionState.COMPLETE )
                {
                    mMainJobScheduleState = CompletionState.DISABLED;
                }
                else
                {
                    if( schedule.ismComplete() )
                    {
                        mMainJobScheduleState = CompletionState.COMPLETE;
                        mMainJobScheduleType = mainJob.getmScheduleInfo().getmScheduleType();
                        mMainJobSendScheduleTime =
                            mMainJobScheduleType != ScheduleType.TIMED
                            ? -1
                            : schedule.getmSendTime().getTimeInMillis();
                    }
                    else
                    {
                        mMainJobScheduleState = CompletionState.IN_PROGRESS;
                        mMainJobScheduleType = ScheduleType.TIMED;
                        mMainJobSendScheduleTime = -1;
                    }
                }
                // The percentage and count limits come from the job only on this path; the reset
                // branch restores 75 and 1000.
                mMinimumMainJobRecipientsPercentage =
                    job.getmMinimumMainJobRecipientsPercentage();                           
                mMaximumSamplingJobRecipientsCount =
                    job.getmMaximumSamplingJobRecipientsCount();
                if (mMainJob.getmSendDate() != null
                    &&
                    mMainJob.getmSendDate().getTime() > mLastSendDate)
                {
                    mLastSendDate = mMainJob.getmSendDate().getTime();
                }
            }
        }
        else
        {
            // Resets every main-job field, so a form reused for a job without a main job keeps no
            // values from an earlier call.
            mMainJobSelected = false;
            mAutoSelectSettings = null;
            mMainJob = null;
            mMainJobDefinitionState = null;
            mMainJobScheduleState = null;
            mAutoSelectionSettingsState = null;
            mMainJobScheduleType = ScheduleType.TIMED;
            mMainJobSendScheduleTime = -1;
            mMinimumMainJobRecipientsPercentage = 75;
            mMaximumSamplingJobRecipientsCount = 1000;
        }
    }
    
    /**
     * Turns the first variant's rights and the computed states into page flags. Without the
     * SCHEDULE right all four schedule and authorize flags are false, the authorize ones included.
     * This runs only on the non-null job path.
     */
    private void initJobRights()
    {
        mJobInfoEditingAllowed = User.checkRights( UserRightType.CHANGE_JOB_INFO, mRightsForVariantJobs );
        mHasManageVariantsRight = User.checkRights( UserRightType.MANAGE_VARIANTS, mRightsForVariantJobs );
        mHasEditRightForAnyWorkflowPageStep = 
               User.checkRights( UserRightType.CONTENT, mRightsForVariantJobs )
            || User.checkRights( UserRightType.TRACKING, mRightsForVariantJobs )
            || User.checkRights( UserRightType.SENDER_DEFINITION, mRightsForVariantJobs )
            || User.checkRights( UserRightType.TEST_SEND, mRightsForVariantJobs );
        // Recipients stay editable only while the variants are NEW and the user has the RECIPIENTS
        // right. Viewing only needs complete recipients.
        mRecipientsEditingAllowed =
                mVariantJobState == ABSplitJob.CombinedJobState.NEW
             && ( mRecipientsState == CompletionState.IN_PROGRESS || mRecipientsState == CompletionState.COMPLETE )
             && User.checkRights( UserRightType.RECIPIENTS, mRightsForVariantJobs );
        mRecipientsViewingAllowed = 
            mRecipientsState == CompletionState.COMPLETE;
            
        if( User.checkRights( UserRightType.SCHEDULE, mRightsForVariantJobs ) )
        {
            mVariantJobsScheduleSendingAllowed =
                   mRecipientsState == CompletionState.COMPLETE
                && ( mVariantJobsScheduleState == CompletionState.IN_PROGRESS
                  || mVariantJobsScheduleState == CompletionState.COMPLETE );
            mMainJobScheduleSendingAllowed =
                   mMainJob != null && mMainJob.getmStateType() == StateType.NEW
                && mRecipientsState == CompletionState.COMPLETE
                && ( mMainJobScheduleState == CompletionState.IN_PROGRESS
                  || mMainJobScheduleState == CompletionState.COMPLETE );

            // Variant authorization is allowed for a fully defined set of variants in two cases:
            // all variants NEW with recipients complete, or a state of HANDLED_AND_NEW.
            mVariantJobsAuthorizeSendingAllowed =
                   mVariantJobsDefinedState == CompletionState.COMPLETE
                && ( ( mVariantJobState == ABSplitJob.CombinedJobState.NEW 
                    && mRecipientsState == CompletionState.COMPLETE ) 
                  || mVariantJobState == ABSplitJob.CombinedJobState.HANDLED_AND_NEW );
            // Main authorization needs the main job still NEW and fully defined, and the variants
            // past NEW: HANDLED, UNHANDLED or HANDLED_AND_UNHANDLED.
            mMainJobAuthorizeSendingAllowed =
                   mMainJob != null && mMainJob.getmStateType() == StateType.NEW
                && mMainJobDefinitionState == CompletionState.COMPLETE
                && ( mVariantJobState == ABSplitJob.CombinedJobState.HANDLED 
                     || mVariantJobState == ABSplitJob.CombinedJobState.UNHANDLED
                     || mVariantJobState == ABSplitJob.CombinedJobState.HANDLED_AND_UNHANDLED );
        }
        else
        {
            mVariantJobsScheduleSendingAllowed = false;
            mMainJobScheduleSendingAllowed = false;
            mVariantJobsAuthorizeSendingAllowed = false;
            mMainJobAuthorizeSendingAllowed = false;
        }
    }
    
    public String getmJobID()
    {
        return mJobID;
    }

    public String getmFullJobID()
    {
        return mFullJobID;
    }

    public String getmTitle()
    {
        return mTitle;
    }

    public boolean ismReImported()
    {
        return mReImported;
    }

    public boolean ismSamplingEnabled()
    {
        return mSamplingEnabled;
    }

    public AutoSelectSettings getmAutoSelectSettings()
    {
        return mAutoSelectSettings;
    }

    public String getmFolder()
    {
        return mFolder;
    }
    
    public String getDeliveryNotifyRecipientsList()
        throws ZXObjectStoreException, ZXRemoteException
    {
        // Joins the recipients' display names with ", " using mBundle. Store and remote errors
        // from that lookup pass up to the caller.
        return NotifyRecipient.toDisplayList( mDeliveryNotifyRecipients, mBundle, ", " );
    }

    public String getStatisticsNotifyRecipientsList()
        throws ZXObjectStoreException, ZXRemoteException
    {
        return NotifyRecipient.toDisplayList( mStatisticsNotifyRecipients, mBundle, ", " );
    }

    public RecipientsType getmRecipientsType()
    {
        return mRecipientsType;
    }

    public boolean ismSplitCompleted()
    {
        return mSplitCompleted;
    }

    public ZLinkInfo getAuthorizeDeliveryLinkInfo()
    {
        return mAuthorizeDeliveryLinkInfo;
    }

    public String getMessageBodyMainJobCopySourceID()
    {
        return mMessageBodyMainJobCopySourceID;
    }

    public String getRestOfModelMainJobCopySourceID()
    {
        return mRestOfModelMainJobCopySourceID;
    }

    public boolean isMainJobUnchangedCopy()
    {
        return mMainJobUnchangedCopy;
    }

    /**
     * Without settings or a statistics type, returns the undefined message. Otherwise the key is
     * the prefix plus the type's resource key name; a name "x" gives key
     * abSplitJobs/summary.msg.x.
     */
    public String getMessageForAutoSelectMetric()
    {
        if( mAutoSelectSettings == null
            || mAutoSelectSettings.mStatisticsType == null )
        {
            return mBundle.getString(
                "abSplitJobs/summary.msg.autoSelectUndefined" );
        }
        else
        {
            return mBundle.getString(
               "abSplitJobs/summary.msg."
                + mAutoSelectSettings.mStatisticsType.mResourceKeyName );
        }
    }

    // Iterator of JobInfo objects, sorted by job ID.
    public Iterator<JobInfo> getVariantJobs( ABSplitJobListType jobListType )
    {
        // A null argument fails at the switch with a NullPointerException. ALL merges into a new
        // TreeSet, so a job ID present in two sets appears once.
        switch( jobListType )
        {
            case NEW:
                return mNewVariantJobs.iterator();
            case UNHANDLED:
                return mUnhandledVariantJobs.iterator();
            case HANDLED:
                return mHandledVariantJobs.iterator();
            case ALL:
                TreeSet<JobInfo> allVariantJobs = new TreeSet<JobInfo>();
                allVariantJobs.addAll( mNewVariantJobs );
                allVariantJobs.addAll( mUnhandledVariantJobs );
                allVariantJobs.addAll( mHandledVariantJobs );
                return allVariantJobs.iterator();
        }
        throw new Error( "Illegal JobListType" );
    }

    /**
     * True only when there are no NEW variants and every unhandled variant is FAILED. No unhandled
     * variants at all also gives true.
     */
    public boolean isVariantPickerEnabled()
    {
        if( hasNewVariantJobs() )
        {
            return false;
        }
        else
        {
            for( JobInfo oneJob : mUnhandledVariantJobs )
            {
                if( oneJob.getmStateType() != StateType.FAILED )
                {
                    return false;
                }
            }
            return true;
        }
    }

    public boolean hasNewVariantJobs()
    {
        return !mNewVariantJobs.isEmpty();
    }

    public boolean hasUnhandledVariantJobs()
    {
        return !mUnhandledVariantJobs.isEmpty();
    }

    /**
     * Looks only in the unhandled set and only for StateType.FAILED; handled variants are not
     * checked.
     */
    public boolean hasFailedVariantJobs()
    {
        for( JobInfo oneJob : mUnhandledVariantJobs )
        {
            if( oneJob.getmStateType() == StateType.FAILED )
            {
                return true;
            }
        }
        return false;
    }

    public boolean hasHandledVariantJobs()
    {
        return !mHandledVariantJobs.isEmpty();
    }
    
    public int getmMinimumMainJobRecipientsPercentage()
    {
        return mMinimumMainJobRecipientsPercentage;
    }
    
    public int getmMaximumSamplingJobRecipientsCount()
    {
        return mMaximumSamplingJobRecipientsCount;
    }
    
    public JobInfo getmMainJob()
    {
        return mMainJob;
    }

    public CompletionState getRecipientsState()
    {
        return mRecipientsState;
    }

    public String getRecipientsStateIconName()
    {
        return getStepStateIconName(mRecipientsState);
    }

    public String getVariantJobsStateIconName()
    {
        return getStepStateIconName(mVariantJobsDefinedState);
    }

    public ABSplitJob.CombinedJobState getVariantJobState()
    {
        return mVariantJobState;
    }
        
    public String getVariantJobsScheduleStateIconName() 
    {
        return getStepStateIconName(mVariantJobsScheduleState);
    }
    
    public CompletionState getVariantJobsScheduleState()
    {
        return mVariantJobsScheduleState;
    }

    /**
     * Checks run in order and the first match wins. Recipients completeness, the main job state
     * and the variant state come from the live job; the rest comes from fields set by initFromJob,
     * which should have run for the same job. Example: recipients complete, variants defined and
     * scheduled, variant authorize allowed and a NEW variant present gives AUTHORIZE_SAMPLING.
     */
    public @NotNull WorkflowStep getActiveWorkflowStep( ABSplitJob job ) 
        throws InternalServerException
    {
       if( job == null || !job.getmRecipients().ismComplete() )
       {
           return WorkflowStep.RECIPIENTS;
       }
       // A failed unhandled variant sends the user back to variant definition even when every
       // variant is defined.
       if( mVariantJobsDefinedState == CompletionState.IN_PROGRESS || hasFailedVariantJobs() )
       {
           return WorkflowStep.DEFINE_SAMPLING;
       }
       if( mVariantJobsScheduleState == CompletionState.IN_PROGRESS )
       {
           return WorkflowStep.SCHEDULE_SAMPLING;
       }
       if( mVariantJobsAuthorizeSendingAllowed && hasNewVariantJobs() )
       {
           return WorkflowStep.AUTHORIZE_SAMPLING;
       }            
       if( mMainJobDefinitionState == CompletionState.IN_PROGRESS )
       {
           return WorkflowStep.DEFINE_MAIN;
       }
       StateType mainJobState = job.getMainJobState();
       // && binds tighter than ||. Scheduling stays the step when auto-select lacks a delivery
       // type, or when the main job's authorize workflow step is not COMPLETE. job.getmMainJob()
       // is non-null here because the flag requires mMainJob.
       if( mMainJobScheduleSendingAllowed )
       {
           if( mAutoSelectSettings != null 
               && mAutoSelectSettings.mDeliveryType == null
               || job.getmMainJob().getWorkflowStepState(WorkflowStepType.AUTHORIZE) != WorkflowStateType.COMPLETE )
           {
               return WorkflowStep.SCHEDULE_MAIN;
           }            
           if( mainJobState == StateType.NEW )
           {
               return WorkflowStep.AUTHORIZE_MAIN;
           }
       }
       // A main job past NEW completes the workflow. With no main job or a NEW one, the variant
       // state decides below.
       if( mainJobState != null && mainJobState != StateType.NEW )
       {
           return WorkflowStep.COMPLETE;
       }
       ABSplitJob.CombinedJobState variantJobState = job.getVariantJobState();
       if( variantJobState == ABSplitJob.CombinedJobState.HANDLED_AND_UNHANDLED
           || variantJobState == ABSplitJob.CombinedJobState.HANDLED
           || variantJobState == ABSplitJob.CombinedJobState.UNHANDLED )
       {
          return WorkflowStep.COMPLETE;
       }
       else
       {
           return WorkflowStep.AB_JOB_INFO;
       }
    }
    
    /**
     * Recomputes the active step on every call. Example: active SCHEDULE_SAMPLING (ordinal 3)
     * makes RECIPIENTS (1) ENABLED and DEFINE_MAIN (5) DISABLED.
     */
    public WorkflowStepState getWorkflowStepState( ABSplitJob job, final WorkflowStep step )
        throws InternalServerException
    {
        WorkflowStep activeStep = getActiveWorkflowStep( job );
        return
            activeStep == step
            ? WorkflowStepState.CURRENT
            : activeStep.ordinal() > step.ordinal() 
              ? WorkflowStepState.ENABLED
              : WorkflowStepState.DISABLED;
    }
    
    public boolean isScheduleAndAuthorizeStepVisible()
    {
        // Visible while a main job is selected or any variant is still NEW.
        return mMainJobSelected || hasNewVariantJobs();  
    }
    
    public String getMainJobStateIconName()
    {
        return getStepStateIconName(mMainJobDefinitionState);
    }

    public String getMainJobScheduleStateIconName()
    {
        return getStepStateIconName(mMainJobScheduleState);
    }

    public boolean isMainJobDefinedCompletely()
    {
        return mMainJobDefinitionState == CompletionState.COMPLETE;
    }
    
    public String getAutoSelectionSettingsStateIconName()
    {
        return getStepStateIconName(mAutoSelectionSettingsState);
    }

    /**
     * Null, IN_PROGRESS and DISABLED all map to the incomplete icon.
     */
    private String getStepStateIconName(CompletionState step)
    {
        if (step == CompletionState.FAILED)
        {
            return "abSplit.failed";
        }
        else if (step == CompletionState.COMPLETE)
        {
            return "abSplit.complete";
        }
        else
        {
            return "abSplit.incomplete";
        }
    }   
    
    public int getmTotalVariantJobsCount()
    {
        return mTotalVariantJobsCount;
    }

    public boolean ismIndividualVariantDelivery()
    {
        return mIndividualVariantDelivery;
    }

    public boolean ismJobInfoEditingAllowed()
    {
        return mJobInfoEditingAllowed;
    }

    public boolean hasManageVariantsRight()
    {
        return mHasManageVariantsRight;
    }

    public boolean hasEditRightForAnyWorkflowPageStep()
    {
        return mHasEditRightForAnyWorkflowPageStep;
    }

    public boolean ismRecipientsEditingAllowed()
    {
        return mRecipientsEditingAllowed;
    }

    public boolean ismRecipientsViewingAllowed() 
    {
        return mRecipientsViewingAllowed;
    }

    public boolean ismVariantJobsScheduleSendingAllowed()
    {
        return mVariantJobsScheduleSendingAllowed;
    }

    public boolean ismMainJobScheduleSendingAllowed()
    {        
        return mMainJobScheduleSendingAllowed;
    }

    public boolean ismVariantJobsAuthorizeSendingAllowed()
    {
        return mVariantJobsAuthorizeSendingAllowed;
    }

    public boolean ismMainJobAuthorizeSendingAllowed()
    {
        return mMainJobAuthorizeSendingAllowed;
    }

    public void setmMainJobSelected( boolean mainJobSelected )
    {
        mMainJobSelected = mainJobSelected;
    }

    public boolean ismMainJobSelected()
    {
        return mMainJobSelected;
    }
        
    public boolean isMainJobHandledOrAuthorized()
    {
        return mMainJob != null && mMainJob.getmStateType() != StateType.NEW;
    }

    public boolean areAllVariantJobsNew()
    {
        return mUnhandledVariantJobs.isEmpty() && mHandledVariantJobs.isEmpty();
    }
    
    public boolean areAllVariantJobsHandled()
    {
        return mUnhandledVariantJobs.isEmpty() && mNewVariantJobs.isEmpty();
    }
    
    public ScheduleType getmMainJobScheduleType()
    {
        return mMainJobScheduleType;
    }
    
    public long getmMainJobSendScheduleTime()
    {
        return mMainJobSendScheduleTime;
    }
    
    public ScheduleType getmVariantJobsScheduleType()
    {
        // Picks the first JobInfo by ID from the new set, else the unhandled set, else the handled
        // set. With all three empty, TreeSet.first throws NoSuchElementException.
        JobInfo anyVariantJob = 
            !mNewVariantJobs.isEmpty() 
            ?  mNewVariantJobs.first() 
            : !mUnhandledVariantJobs.isEmpty() 
              ? mUnhandledVariantJobs.first() 
              : mHandledVariantJobs.first();
        return anyVariantJob.mScheduleType;
    }
    
    public long getmVariantJobsSendScheduleTime()
    {
        // Same choice of variant as getmVariantJobsScheduleType. The result is -1 unless that
        // variant has a complete TIMED schedule with a send time.
        JobInfo anyVariantJob = 
            !mNewVariantJobs.isEmpty() 
            ?  mNewVariantJobs.first() 
            : !mUnhandledVariantJobs.isEmpty() 
              ? mUnhandledVariantJobs.first() 
              : mHandledVariantJobs.first();
        return anyVariantJob.mSendScheduleTime;
    }
    
    public long getmFinalRecipientsCount()
    {
        return mFinalRecipientsCount;
    }
    
    public boolean isVariantJobsScheduleComplete()
    {
        return mVariantJobsScheduleState == CompletionState.COMPLETE;
    }

    public void setVariantJobsScheduleIncomplete()
    {
        // Changes only this field. The flags set by initJobRights are not recomputed until
        // initFromJob runs again.
        mVariantJobsScheduleState = CompletionState.IN_PROGRESS;
    }
    
    public boolean isMainJobScheduleComplete()
    {
        return mMainJobScheduleState == CompletionState.COMPLETE;
    }
    
    public boolean ismRecipientsDetailsVisible() 
    {
        return mRecipientsDetailsVisible;
    }

    public boolean ismRecipientCountDefined()
    {
        return mRecipientCountDefined;
    }

    public CSVListRecipientsForm getmCSVListRecipients() 
    {
        // Each typed getter returns the nested form only when it has that class, and null
        // otherwise.
        return mRecipientsForm instanceof CSVListRecipientsForm
                ? (CSVListRecipientsForm)mRecipientsForm
                : null;
    }

    public JobResponseRecipientsForm getmJobResponseRecipients() 
    {
        return mRecipientsForm instanceof JobResponseRecipientsForm
                ? (JobResponseRecipientsForm)mRecipientsForm
                : null;
    }

    public TargetGroupRecipientsForm getmTargetGroupRecipients() 
    {
        return mRecipientsForm instanceof TargetGroupRecipientsForm
                ? (TargetGroupRecipientsForm)mRecipientsForm
                : null;
    }

    public DBListRecipientsForm getmDBListRecipients() 
    {
        return mRecipientsForm instanceof DBListRecipientsForm
                ? (DBListRecipientsForm)mRecipientsForm
                : null;
    }

    public RecipientsFormBase getRecipientsForm()
    {
        // CSV and LUI_DB map to their getters; any other type goes to the target-group getter.
        // That getter returns null unless the form is a TargetGroupRecipientsForm.
        return mRecipientsType == RecipientsType.CSV
               ? getmCSVListRecipients()
               : mRecipientsType == RecipientsType.LUI_DB
                   ? getmDBListRecipients()
                   : getmTargetGroupRecipients();
    }

    @Override
    public void valueBound( HttpSessionBindingEvent event )
    {
        // does nothing
    }

    @Override
    public void valueUnbound( HttpSessionBindingEvent event )
    {
        // While a user switch is active the unbind is not passed on, so the nested form gets no
        // unbind.
        if (LoginAction.isUserSwitchActive(event.getSession()))
        {
            return;
        }
        // Unlike the asynchronous unbind in initRecipientsInfo, this passes the unbind on
        // synchronously, using the nested form's own name.
        if (mRecipientsForm != null
            &&
            mRecipientsForm instanceof HttpSessionBindingListener)
        {
            ((HttpSessionBindingListener)mRecipientsForm)
                .valueUnbound(new HttpSessionBindingEvent
                                  (event.getSession(),
                                   mRecipientsForm.getFormName()));
        }
    }

    public boolean isActiveStepPopupOpenOnLoad()
    {
        return mActiveStepPopupOpenOnLoad;
    }

    public void setActiveStepPopupOpenOnLoad(boolean activeStepPopupOpenOnLoad)
    {
        mActiveStepPopupOpenOnLoad = activeStepPopupOpenOnLoad;
    }

    /**
     * Indicates whether auto archive is active for this A/B-split job. If any
     * of the following is true, then auto archive is considered inactive, and
     * this method returns false.
     * 
     * <ul>
     * <li>Not all variant jobs have been handled yet, or the main job has not
     * been handled yet.</li><br/>
     * 
     * <li>There was a Re-Import into this A/B-split job.</li><br/>
     * 
     * <li>Auto Archive has been disabled: the auto archive threshold equals
     * {@link Integer#MAX_VALUE}.</li>
     * </ul>
     * 
     * @return true if auto archive is active, false otherwise.
     */
    public boolean isAutoArchiveActive()
    {
        // A job without a main job passes the main-job condition.
        return mVariantJobState == ABSplitJob.CombinedJobState.HANDLED
            && (mMainJob == null
                || mMainJob.getmStateType().mMatchingJobList == JobListType.HANDLED)
            && !mReImported
            && mAutoArchiveThreshold != Integer.MAX_VALUE;
    }

    /**
     * Whole days since mLastSendDate, rounded down, taken from the archive age and floored at 0.
     * Example: age 30 and last send 10.5 days ago gives 10 days passed and returns 20. The int
     * cast is in range because daysPassed is below the age. A zero mLastSendDate counts days since
     * the epoch and returns 0.
     */
    public int getDaysUntilAutoArchive()
    {
        long now = System.currentTimeMillis();
        long timePassed = now - mLastSendDate;
        long daysPassed = timePassed / ( 24L * 60 * 60 * 1000 );
        if (daysPassed >= mAutoArchiveThreshold)
        {
            return 0;
        }
        else
        {
            return mAutoArchiveThreshold - (int)daysPassed;
        }
    }

    /**
     * Immutable link description: resource key for the text, target path and enabled flag.
     */
    public static class ZLinkInfo
    {
        public final String mLinkTextKey;
        public final String mLinkPath;
        public final boolean mEnabled;

        public ZLinkInfo( String linkTextKey, String linkPath, boolean enabled )
        {
            mLinkTextKey = linkTextKey;
            mLinkPath = linkPath;
            mEnabled = enabled;
        }
    }

    /**
     * Snapshot of one mail job's workflow progress: content, tracking, sender and test states,
     * schedule, send date and recipient count. The states chain: tracking needs recipients and
     * content complete, and test needs tracking and sender complete. Ordering and equality in
     * TreeSets come from compareTo on the job ID.
     */
    public static class JobInfo
        implements Comparable<JobInfo>
    {        
        private final String     mJobID;
        private final String     mFullJobID;
        private final String     mTitle;
        private final StateType  mState;
        private final CompletionState mContentState;        
        private final CompletionState mTrackingState;
        private final CompletionState mSenderState;
        private final CompletionState mTestState;
        private final ScheduleType mScheduleType;
        private final long mSendScheduleTime;
        private Date mSendDate;
        private final long mRecipientsCount;
        private final CompletionState mScheduleState;
        
        //For incomplete aBJob
        private JobInfo( String jobID, String title ) 
        {
            mJobID = jobID;
            mFullJobID = jobID;
            mTitle = title;
            mContentState = CompletionState.IN_PROGRESS;
            mTrackingState = CompletionState.DISABLED;
            mSenderState = CompletionState.IN_PROGRESS;
            mTestState = CompletionState.DISABLED;
            mSendDate = null;
            mState = StateType.NEW;
            mRecipientsCount = 0;
            mScheduleState = CompletionState.IN_PROGRESS;
            mScheduleType = ScheduleType.IMMEDIATELY;
            mSendScheduleTime = 0;
        }
        
        /**
         * Must be called while holding the mail job's read lock, as the callers do.
         */
        private JobInfo( MailJob job, CompletionState recipientsState, Hashtable<String, Long> recipientsCountPerJob )
        {
            mJobID = job.getmID();
            mFullJobID = job.getmFullID();
            mTitle = job.getmTitle();
            mState = job.getmState();
            mSendDate = null;
            // Handled jobs carry their actual send date; unhandled ones carry their scheduled send
            // time if one is set. Every other state leaves it null.
            if (mState.mMatchingJobList == JobListType.HANDLED)
            {
                mSendDate = job.getmSendDate();
            }
            else if (mState.mMatchingJobList == JobListType.UNHANDLED)
            {
                Calendar cal = job.getmScheduleInfo().getmSendTime();
                if (cal != null)
                {
                    mSendDate = cal.getTime();
                }
            }
            // && binds tighter than ||. Content is complete when the content model says so, or
            // when it is legacy-complete and the test send is complete.
            mContentState = job.getmContent().ismComplete()
                            ||
                            job.getmContent().isPre11LegacyComplete()
                            &&
                            job.getmTestSendInfo().ismComplete()
                ? CompletionState.COMPLETE
                : CompletionState.IN_PROGRESS;
            mSenderState = 
                job.getmSender().ismComplete()
                ? CompletionState.COMPLETE
                : CompletionState.IN_PROGRESS;
            mTrackingState = 
                recipientsState == CompletionState.COMPLETE 
                && mContentState == CompletionState.COMPLETE
                ? job.getmTrackingInfo().ismComplete()
                    ? CompletionState.COMPLETE
                    : CompletionState.IN_PROGRESS
                : CompletionState.DISABLED;
            mTestState = 
                   mTrackingState == CompletionState.COMPLETE
                && mSenderState == CompletionState.COMPLETE
                ? job.getmTestSendInfo().ismComplete()
                    ? CompletionState.COMPLETE
                    : CompletionState.IN_PROGRESS
                : CompletionState.DISABLED;
            // With a table present it must hold an entry for this job ID; unboxing a missing entry
            // throws NullPointerException. With no table the count is -1.
            mRecipientsCount = recipientsCountPerJob == null ? -1 : recipientsCountPerJob.get(mJobID);
            ScheduleInfo schedule = job.getmScheduleInfo();
            // An incomplete schedule still counts as complete when the job's settings were defined
            // automatically. Send time is -1 unless the schedule is TIMED with a send time.
            if (!schedule.ismComplete() && !job.ismSettingsDefinedAutomatically())
            {
                mScheduleState = CompletionState.IN_PROGRESS;
                mScheduleType = ScheduleType.TIMED;
                mSendScheduleTime = -1;
            }
            else
            {
                mScheduleState = CompletionState.COMPLETE;
                mScheduleType = schedule.getmScheduleType();
                mSendScheduleTime =
                    mScheduleType != ScheduleType.TIMED || schedule.getmSendTime() == null
                    ? -1
                    : schedule.getmSendTime().getTimeInMillis();
            }
        }    

        public String getmJobID()
        {
            return mJobID;
        }

        public String getmFullJobID()
        {
            return mFullJobID;
        }

        public String getmTitle()
        {
            return mTitle;
        }
            
        public Date getmSendDate()
        {
            return mSendDate;
        }

        public StateType getmStateType()
        {
            return mState;
        }

        public ScheduleType getmScheduleType()
        {
            return mScheduleType;
        }       
        
        public long getmSendScheduleTime() 
        {
            return mSendScheduleTime;
        }
        
        public long getmRecipientsCount()
        {
            return mRecipientsCount;
        }
        
        public boolean isScheduleCompleteDefined()
        {
            return mScheduleState == CompletionState.COMPLETE;
        }
        
        public boolean isTestStatusComplete()
        {
            return mTestState == CompletionState.COMPLETE;
        }

        public String getContentStateIconName()
        {
            return getCompletionStateIconName(mContentState);
        }

        public String getTrackingStateIconName()
        {
            return getCompletionStateIconName(mTrackingState);
        }

        public String getSenderStateIconName()
        {
            return getCompletionStateIconName(mSenderState);
        }

        public String getTestStateIconName()
        {
            return getCompletionStateIconName(mTestState);
        }
        
        public CompletionState getTestState()
        {
            return mTestState;
        }

        public boolean isReadyForAuthorize()
        {
            // Ready only when all four steps are COMPLETE. Since each step gates the next, one
            // open step keeps the job not ready.
            return mContentState == CompletionState.COMPLETE
                   && mTrackingState == CompletionState.COMPLETE
                   && mSenderState == CompletionState.COMPLETE
                   && mTestState == CompletionState.COMPLETE;
        }

        private static String getCompletionStateIconName(CompletionState jobState)
        {
            // FAILED and DISABLED share one icon. A null state fails at the switch with a
            // NullPointerException.
            switch (jobState)
            {
                case COMPLETE:
                    return "abSplit.workflowStepFinished";
                case IN_PROGRESS:
                    return "abSplit.workflowStepInProgress";
                case FAILED:
                case DISABLED:
                    return "abSplit.workflowStepDisabled";
                default:
                    throw new Error();
            }
        }

        public String getJobStateIconName()
        {
            // AUTHORIZED, BEING_PROCESSED and SENDING_PAUSED share the unhandled icon. Every state
            // not named here, NEW included, gets the handled icon.
            if (mState == StateType.AUTHORIZED 
                ||
                mState == StateType.BEING_PROCESSED
                ||
                mState == StateType.SENDING_PAUSED)
            {
                return "abSplit.unhandledState";
            }
            else if (mState == StateType.FAILED)
            {
                return "abSplit.unhandledFailedState";
            }
            else if (mState == StateType.HANDLED_FAILED)
            {
                return "abSplit.handledFailedState";
            }
            else
            {
                return "abSplit.handledState";
            }
        }

        public String getJobStateIconLabelKey()
        {
            // FAILED and HANDLED_FAILED share one label. Every state not named here, NEW included,
            // gets the completed label.
            if (mState == StateType.AUTHORIZED)
            {
                return "abSplitJobs/summary.tool.stateAuthorized";
            }
            else if (mState == StateType.BEING_PROCESSED)
            {
                return "abSplitJobs/summary.tool.stateBeingProcessed";
            }
            else if (mState == StateType.SENDING_PAUSED)
            {
                return "abSplitJobs/summary.tool.statePaused";
            }
            else if (mState == StateType.FAILED
                     ||
                     mState == StateType.HANDLED_FAILED)
            {
                return "abSplitJobs/summary.tool.stateFailed";
            }
            else
            {
                return "abSplitJobs/summary.tool.stateCompleted";
            }
        }

        @Override
        public int compareTo(@NotNull JobInfo other)
        {
            // Plain String order, so "A" sorts before "B" but "10" sorts before "9". Equal IDs
            // compare as 0, which makes TreeSets treat them as one job.
            return mJobID.compareTo(other.getmJobID());
        }
    }
}
