/*
 * Builds a read-only snapshot of one mail job for a summary page and exposes it through getters.
 * The job-bound constructor runs while the caller holds read locks. It first derives a fixed set
 * of per-step rights from each workflow step's state and the user's job rights. It then copies the
 * job, recipients, content, tracking, sender and schedule data into fields, in that order, because
 * later steps read fields set by earlier ones. The static create method takes the locks, picks a
 * concrete subclass from the job's state, and returns it. addToRequest, getFromRequest and close
 * manage the form as a request attribute, and close also unbinds the recipients form.
 */
package com.mitevik.lui.form;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Counter;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.ViewMailJobVariantInfo;
import com.mitevik.lui.model.it019.AutoRepeatIntervalUnitType;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.JobFolderTree;
import com.mitevik.lui.model.it019.MailAttachment;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingMode;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.WorkflowStateType;
import com.mitevik.lui.model.it019.WorkflowStepType;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.NotifyRecipient;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.model.v06.ViewJobPageType;
import com.mitevik.lui.recipients.form.CSVListRecipientsForm;
import com.mitevik.lui.recipients.form.DBListRecipientsForm;
import com.mitevik.lui.recipients.form.JobResponseRecipientsForm;
import com.mitevik.lui.recipients.form.ListservListRecipientsForm;
import com.mitevik.lui.recipients.form.ListservSelectRecipientsForm;
import com.mitevik.lui.recipients.form.RecipientsFormBase;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;
import com.mitevik.lui.recipients.form.StaggerAwareRecipientsForm;
import com.mitevik.lui.recipients.form.TargetGroupHostedRecipientListRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;
import com.mitevik.lui.recipients.model.SimpleHostedRecipientsSource;
import com.mitevik.lui.recipients.model.it019.ABSplitHostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitJobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitJobVariantRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipientsBase;
import com.mitevik.lui.recipients.model.it019.ABSplitTargetGroupRecipients;
import com.mitevik.lui.recipients.model.it019.CSVListRecipients;
import com.mitevik.lui.recipients.model.it019.DBListRecipients;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ListservListRecipients;
import com.mitevik.lui.recipients.model.it019.ListservSelectRecipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.recipients.model.it019.TargetGroupRecipients;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Base class for all job summary page displays
 */
public abstract class JobSummaryBaseForm
    implements AutoCloseable
{
    /**
     * Single request attribute key shared by addToRequest, getFromRequest and close, so all three
     * address the same slot; with one key, a request holds at most one summary form at a time.
     */
    private static final String REQUEST_KEY = JobSummaryBaseForm.class.getSimpleName();

    protected User mCurrentUser;
    /**
     * Source of every localized label built here; the constructors swallow
     * MissingResourceException, so this stays null when the bundle cannot be loaded.
     */
    protected ResourceBundle mBundle;
    protected NumberFormat mNumberFormatter;

    /**
     * Plain job identifier; getmFullJobID prepends mJobIDPrefix and a dash when a prefix exists.
     */
    protected String mJobID;
    protected String mJobIDPrefix;
    /**
     * Error info whose key and merge values are exposed separately by
     * getmSendFailureDescriptionKey and getmSendFailureDescriptionDetails; null when the job
     * carries no send failure.
     */
    protected ZErrorInfo mSendFailureDescription;
    /**
     * Filled at construction into a vector owned by this form and rendered by
     * getDeliveryNotifyRecipientsList.
     */
    protected Vector<NotifyRecipient> mDeliveryNotifyRecipients;
    /**
     * Filled the same way as the delivery list and rendered by getStatisticsNotifyRecipientsList.
     */
    protected Vector<NotifyRecipient> mStatisticsNotifyRecipients;
    /**
     * Converted from the job's calendar value to a Date, or null when the job has no due date.
     */
    protected Date mDueDate;

    // rights
    private boolean mJobInfoEditingAllowed;
    /**
     * The step rights are computed once by the job-bound constructor and then only read; the
     * unbound constructor assigns fixed values instead.
     */
    private final boolean mRecipientsEditingAllowed;
    private final boolean mRecipientsViewingAllowed;
    private final boolean mContentEditingAllowed;
    private final boolean mContentViewingAllowed;
    private final boolean mTrackingInfoEditingAllowed;
    private final boolean mTrackingInfoViewingAllowed;
    private final boolean mSenderInfoEditingAllowed;
    private final boolean mSenderInfoViewingAllowed;
    private final boolean mTestSendingAllowed;
    private final boolean mScheduleSendingAllowed;
    private final boolean mCollaborationInfoEditingAllowed;
    private final boolean mAuthorizeSendingAllowed;
    /**
     * When set, the constructor denies content, tracking, sender, authorize and schedule editing
     * regardless of user rights.
     */
    private boolean mSettingsDefinedAutomatically;

    // summary
    private String mTitle;
    /**
     * Its mMatchingJobList decides whether recipient details and permission-based tracking are
     * taken from send-time data (HANDLED) or recomputed.
     */
    private StateType mStateType; //determines if mail job is handled
    private String mFolder;
    private RecipientsType mRecipientsType;
    /**
     * Concrete form chosen by initRecipientInfo from the recipients model class; null for AB split
     * variants that are not yet handled, or when no branch matched.
     */
    private RecipientsFormBase mRecipientsForm;
    /**
     * Request this form was stored into by addToRequest; non-null means close still has an
     * attribute to remove and a recipients form to unbind.
     */
    private HttpServletRequest mFormRequest;
    private Counter mSendCounter;
    /**
     * Whether the recipients section shows details; usually the recipients form's completeness
     * flag, forced true for AB split variants.
     */
    private boolean mRecipientsDetailsVisible;
    /**
     * Created only for job response recipients, directly or through a handled AB split variant's
     * parent; null otherwise.
     */
    private JobResponseConditionsSourceJobEventsViewData mJobResponseConditionsSourceJobEventsViewData;
    private boolean mContentDefined;
    private String mSubject;
    private String mMailType; //HTML or plain text label
    private boolean mHTMLMail;
    private boolean mMailWithAltText;
    /**
     * True only for HTML mail whose alt text exists but is empty; see initContentInfo for the
     * cases.
     */
    private boolean mAltTextMissing;
    private Vector<MailAttachment> mAttachments;
    private boolean mTrackingDefined;
    private TrackingMode mTrackingMode;
    private boolean mTrackingOn;
    private boolean mOpenUpTracking;
    /**
     * Size of the tracked-link list of the content variant selected in the session, not of all
     * variants.
     */
    private int mTrackedLinksCount;
    /**
     * Localized label rather than the enum, so pages can print it directly.
     */
    private String mTrackingType;
    private boolean mDropInTracking;
    private boolean mHasDropIns;
    private boolean mSenderDefined;
    private String mSenderAddress;
    private String mSenderName;
    private String mBounceAddress;
    private String mReplyToAddress;
    /**
     * True as soon as the sender address is non-null and non-empty, independent of mSenderDefined.
     */
    private boolean mSenderInfoDetailsVisible;
    private boolean mAutomaticallyBounced;
    private boolean mUseCustomDKIMSetting;
    private boolean mSignForDKIM;
    private ScheduleType mScheduleType;
    private DeliveryRepeatType mRepeatType;
    /**
     * Only assigned for EXTENDED repeat type; stays null for every other repeat type.
     */
    private GregorianCalendar mRepeatedDeliverySuspendedSinceDate;
    private int mAutoRepeatIntervalSize;
    private AutoRepeatIntervalUnitType mAutoRepeatIntervalUnit;
    /**
     * Computed in the current user's preferred time zone, so two users can see different
     * wall-clock times for the same instant.
     */
    private ZonedDateTime mNextExtendedDeliverySendTime;
    private GregorianCalendar mRepeatUntil;
    /**
     * True if the job has source jobs or, failing that, follow-up jobs; see initJobInfo.
     */
    private boolean mHasSourceJobsForFollowUpJobs;
    /**
     * Null when the schedule info supplies no extended delivery log; each entry pairs a Long key
     * with a delivery result.
     */
    @Nullable private Vector<Pair<Long, ScheduleInfo.ZDeliveryResult>> mExtendedDeliveryLog;
    /** Count of entries additionally removed from the extended delivery log, not to display detail information */
    public int mExtendedDeliverySendLogDeletedCount;

    /**
     * Creates a new instance of type model.form.JobSummaryBaseForm.
     *
     * @param job that is shown
     * @param currentUser requesting user
     * @param session session
     * @pre -
     * @post -
     */
    protected JobSummaryBaseForm(@NotNull final MailJob job, @NotNull final User currentUser,
                                 @NotNull final HttpSession session)
        throws InternalServerException, InvalidUsageException
    {
        // the caller MUST hold a lock on the parent ab split job if the job
        // is an ab split variant job.
        assert !job.isABSplitVariantJob() || Sync.hasLock(LUIMain.getJobCache().getABSplitJob(job.getParentABSplitJobID()));

        // the caller MUST hold a read lock on the job upon entering this method
        assert Sync.hasLock(job);

        // The session's number formatter is kept so subclasses can format counts for display.
        mNumberFormatter = LUIMain.getNumberFormatter(session);
        mCurrentUser = currentUser;

        try
        {
            // A failed lookup is ignored here; every later mBundle.getString call relies on the
            // bundle having loaded.
            mBundle = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources");
        }
        catch (MissingResourceException ex)
        {
        }

        // check rights
        mJobID = job.getmID();
        mJobIDPrefix = job.getmIDPrefix();
        // getmDueDate returns a calendar that is unwrapped to a Date here, so pages only deal with
        // java.util.Date.
        mDueDate = job.getmDueDate() != null ? job.getmDueDate().getTime() : null;
        // The notify lists go into fresh vectors owned by this form, so adding to or removing from
        // them does not touch the job's own collections.
        mDeliveryNotifyRecipients = new Vector<>();
        mDeliveryNotifyRecipients.addAll(job.getDeliveryNotifyRecipients());
        mStatisticsNotifyRecipients = new Vector<>();
        mStatisticsNotifyRecipients.addAll(job.getStatisticsNotifyRecipients());

        // The raw error info is stored; the getters later split it into key and merge values.
        mSendFailureDescription = job.getmSendFailureDescription();

        // Rights for this particular job are fetched once and then tested per right with
        // User.checkRights for each step below.
        UserRightType jobRights = mCurrentUser.getRightsForJob(mJobID);
        // Job info editing depends only on the CHANGE_JOB_INFO right, not on any workflow step
        // state.
        mJobInfoEditingAllowed = User.checkRights(UserRightType.CHANGE_JOB_INFO, jobRights);

        mSettingsDefinedAutomatically = job.ismSettingsDefinedAutomatically();

        // set step rights
        mRecipientsEditingAllowed = !job.isABSplitVariantJob() && (
               (job.getWorkflowStepState(WorkflowStepType.RECIPIENTS) == WorkflowStateType.INCOMPLETE) ||
               (job.getWorkflowStepState(WorkflowStepType.RECIPIENTS) == WorkflowStateType.COMPLETE))
                && User.checkRights(UserRightType.RECIPIENTS, jobRights);
        // The pattern for the steps: editing needs the step INCOMPLETE or COMPLETE plus the
        // matching right, while viewing needs only COMPLETE. For example, RECIPIENTS COMPLETE with
        // the right on a normal job gives edit and view; INCOMPLETE gives edit only. AB split
        // variants can never edit or view recipients here, since the parent owns them.
        mRecipientsViewingAllowed = !job.isABSplitVariantJob() && job.getWorkflowStepState(WorkflowStepType.RECIPIENTS) == WorkflowStateType.COMPLETE;
        // Content editing is also blocked when settings were defined automatically; content
        // viewing below is not.
        mContentEditingAllowed = !mSettingsDefinedAutomatically && (
                (job.getWorkflowStepState(WorkflowStepType.CONTENT) == WorkflowStateType.INCOMPLETE) ||
                (job.getWorkflowStepState(WorkflowStepType.CONTENT) == WorkflowStateType.COMPLETE))
                && User.checkRights(UserRightType.CONTENT, jobRights);
        // Viewing ignores both rights and automatic settings; only a COMPLETE step matters.
        mContentViewingAllowed = job.getWorkflowStepState(WorkflowStepType.CONTENT) == WorkflowStateType.COMPLETE;
        // Read once because it gates both tracking editing and tracking viewing; when false,
        // neither is allowed whatever the step state.
        final boolean trackingStepEditable = job.getmTrackingInfo().isTrackingStepEditable();
        mTrackingInfoEditingAllowed = trackingStepEditable && !mSettingsDefinedAutomatically &&
                ((job.getWorkflowStepState(WorkflowStepType.TRACKING) == WorkflowStateType.INCOMPLETE) ||
                (job.getWorkflowStepState(WorkflowStepType.TRACKING) == WorkflowStateType.COMPLETE))
                && User.checkRights(UserRightType.TRACKING, jobRights);
        mTrackingInfoViewingAllowed = trackingStepEditable &&
                job.getWorkflowStepState(WorkflowStepType.TRACKING) == WorkflowStateType.COMPLETE;

        // Same rule as content: no automatic settings, editable step state, and the
        // SENDER_DEFINITION right.
        mSenderInfoEditingAllowed = !mSettingsDefinedAutomatically && (
                (job.getWorkflowStepState(WorkflowStepType.SENDER) == WorkflowStateType.INCOMPLETE) ||
                (job.getWorkflowStepState(WorkflowStepType.SENDER) == WorkflowStateType.COMPLETE))
                && User.checkRights(UserRightType.SENDER_DEFINITION, jobRights);
        // Sender viewing only requires a COMPLETE sender step.
        mSenderInfoViewingAllowed = job.getWorkflowStepState(WorkflowStepType.SENDER) == WorkflowStateType.COMPLETE;

        // Test sending is the one step not blocked by automatic settings or by being an AB split
        // variant.
        mTestSendingAllowed =
                ((job.getWorkflowStepState(WorkflowStepType.TEST_SEND) == WorkflowStateType.INCOMPLETE) ||
                (job.getWorkflowStepState(WorkflowStepType.TEST_SEND) == WorkflowStateType.COMPLETE))
                && User.checkRights(UserRightType.TEST_SEND, jobRights);
        //determine if sending of job is allowed
        mAuthorizeSendingAllowed = !mSettingsDefinedAutomatically && !job.isABSplitVariantJob() &&
                ((job.getWorkflowStepState(WorkflowStepType.AUTHORIZE) == WorkflowStateType.INCOMPLETE) ||
                (job.getWorkflowStepState(WorkflowStepType.AUTHORIZE) == WorkflowStateType.COMPLETE))
                && User.checkRights(UserRightType.AUTHORIZE, jobRights);
        // check if schedule can be defined
        final boolean individualVariantDelivery;
        // A variant may only be scheduled by itself when its parent AB split job has individual
        // variant delivery on.
        if (job.isABSplitVariantJob())
        {
            // (the assert puts a lock check on the parent ab split job)
            final String parentABSplitJobID = job.getParentABSplitJobID();
            // The parent is taken from the job cache; the assert at the top requires the caller to
            // hold its lock.
            individualVariantDelivery = LUIMain.getJobCache().getABSplitJob(parentABSplitJobID).ismIndividualVariantDelivery();
        }
        else
        {   // normal jobs always allow separate scheduling of variants
            individualVariantDelivery = true;
        }
        // Scheduling combines four conditions: no automatic settings, individual delivery allowed,
        // editable step state, and the SCHEDULE right.
        mScheduleSendingAllowed = !mSettingsDefinedAutomatically &&
                individualVariantDelivery &&
                ((job.getWorkflowStepState(WorkflowStepType.SCHEDULE) == WorkflowStateType.INCOMPLETE) ||
                        (job.getWorkflowStepState(WorkflowStepType.SCHEDULE) == WorkflowStateType.COMPLETE))
                        && User.checkRights(UserRightType.SCHEDULE, jobRights);

        // Collaboration editing needs a non-variant job, the ASSIGN right and a group-scoped user.
        // The job must also be NEW, or HANDLED_OK with tracking on. A HANDLED_OK job without
        // tracking is therefore excluded.
        mCollaborationInfoEditingAllowed = !job.isABSplitVariantJob() && User.checkRights(UserRightType.ASSIGN, jobRights) &&
                (
                 job.getmState().equals(StateType.NEW) ||
                 (job.getmTrackingInfo().isTrackingOn() && job.getmState().equals(StateType.HANDLED_OK)))
                 && mCurrentUser.isGroupScope();

        // init all step infos
        initJobInfo(job, mCurrentUser);
        // Order matters: initJobInfo sets mStateType, which initRecipientInfo and
        // isPermissionBasedPersonalTracking read. initRecipientInfo sets mRecipientsForm before
        // initTrackingInfo inspects it.
        initRecipientInfo(job, session);
        // The content variant selected in the session decides which variant's subject is shown.
        initContentInfo(job, ViewMailJobVariantInfo.getSelectedContentVariantRef(session, job));
        initTrackingInfo(job, session);
        initSenderInfo(job);
        // Schedule data comes last; it needs only mCurrentUser for the time zone.
        initScheduleInfo(job);
    }

    /**
     * Creates a special instance that is not bound to a mail job
     */
    protected JobSummaryBaseForm(@NotNull final User currentUser, @NotNull final HttpSession session)
    {
        // Unbound form: no job exists, so none of the init methods run and every summary field
        // keeps its default (null, false or 0).
        mNumberFormatter = LUIMain.getNumberFormatter(session);
        mCurrentUser = currentUser;

        try
        {
            mBundle = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources");
        }
        catch (MissingResourceException ex)
        {
        }

        // set step rights
        mRecipientsEditingAllowed = true;
        // Fixed rights for the unbound case: recipients, content, sender and scheduling may be
        // edited, nothing may be viewed, and test sending, tracking, collaboration and
        // authorization are denied.
        mRecipientsViewingAllowed = false;
        mContentEditingAllowed = true;
        mContentViewingAllowed = false;
        mTrackingInfoEditingAllowed = false;
        mTrackingInfoViewingAllowed = false;
        mSenderInfoEditingAllowed = true;
        mSenderInfoViewingAllowed = false;
        mTestSendingAllowed = false;
        mScheduleSendingAllowed = true;
        mCollaborationInfoEditingAllowed = false;
        mAuthorizeSendingAllowed = false;
    }

    /**
     * Creates a new instance of type JobSummaryBaseForm based on the given job.
     */
    public static JobSummaryBaseForm create(@NotNull final MailJob job, @NotNull final User currentUser,
                                            @NotNull final HttpSession session)
        throws InternalServerException, InvalidUsageException
    {
        // read locks on the parent ab split job (if any) and the job, as required by the constructor
        try (Sync.Lock onTop = Sync.getReadLock(job.isABSplitVariantJob() ? LUIMain.getJobCache().getABSplitJob(job.getParentABSplitJobID()) : null);
             Sync.Lock job01 = Sync.getReadLock(job); )
       {
            // The subclass follows the state's matching job list: NEW and UNHANDLED map to their
            // forms; HANDLED, or the DELETED state whatever its list, map to
            // HandledJobSummaryForm. The read locks taken above are released only after the
            // constructor has returned.
            if (job.getmState().mMatchingJobList == JobListType.NEW)
            {
                return new NewJobSummaryForm(job, currentUser, session);
            }
            else if (job.getmState().mMatchingJobList == JobListType.UNHANDLED)
            {
                return new UnhandledJobSummaryForm(job, currentUser, session);
            }
            else if (job.getmState().mMatchingJobList == JobListType.HANDLED ||
                    job.getmState() == StateType.DELETED)
            {
                return new HandledJobSummaryForm(job, currentUser, session);
            }
            else
            {
                // Any other state/list combination has no summary form.
                throw new IllegalStateException();
            }
        }
    }

    /**
     * @return true if the job has other jobs as source or follow-up jobs
     */
    public boolean hasSourceJobsOrFollowUpJobs()
    {
        // Computed once in initJobInfo; no database access happens here.
        return mHasSourceJobsForFollowUpJobs;
    }


    //////////////////////////////////////////////////////////////////////////////
    ////                               P R I V A T E                          ////
    //////////////////////////////////////////////////////////////////////////////


    /**
     * Initialize job info data.
     *
     * @param job
     * @param currentUser
     *
     */
    private void initJobInfo(@NotNull final MailJob job, @NotNull final User currentUser)
            throws InternalServerException
    {
        // Title, state and send counter are copied as-is; mStateType is needed by the recipient
        // and tracking steps that follow.
        mTitle = job.getmTitle();
        mStateType = job.getmState();
        mSendCounter = job.getmSendCounter();
        try
        {
            // The job folder tree is the JOBS tree shared within the current user's scope, and the
            // job's folder number is turned into a display path.
            JobFolderTree folderTree = (JobFolderTree)ScopeSharedTreeType.JOBS.get(currentUser);

            mFolder = folderTree.getPathToNode(
                    job.getmFolderSeqNo(), false, null);
        }
        catch (TreeViewTree.NodeNotFoundException e)
        {
            // A job whose folder node is missing from the tree fails the whole form with an
            // InternalServerException.
            throw new InternalServerException("Error getting job folder", e);
        }
        // The connection is closed by try-with-resources even when a query throws.
        try (Connection mainConnection = LUIMain.getMainDBConnection())
        {
            final Collection sourceJobIDs = job.getSourceJobIDs(currentUser, mainConnection);
            // A null or empty collection both count as having no source jobs.
            mHasSourceJobsForFollowUpJobs = (sourceJobIDs != null) && (!sourceJobIDs.isEmpty());
            if (!mHasSourceJobsForFollowUpJobs)
            {
                // no source jobs -> maybe follow-up jobs?
                mHasSourceJobsForFollowUpJobs = !job.getFollowUpJobIDs(mainConnection).isEmpty();
            }
        }
        catch (SQLException ex)
        {
            // Any SQL failure in either lookup is rethrown as an InternalServerException.
            throw new InternalServerException("Error getting follow up jobs", ex);
        }
    }

    /**
     * Initialize recipients data.
     *
     * @pre job != null
     * @post -
     */
    private void initRecipientInfo(@NotNull final MailJob job, @NotNull final HttpSession session) throws InternalServerException, InvalidUsageException
    {
        // The outer recipients model is used, so an AB split variant shows up here as
        // ABSplitJobVariantRecipients rather than its parent's type.
        RecipientsBase recipients = job.getmOuterRecipients();

        assert recipients != null: "recipients may not be null";

        // type
        mRecipientsType = recipients.getmRecipientsType();

        // set according form
        mRecipientsForm = null;
        // Both are reset first so a branch that builds no form leaves them null rather than
        // holding stale values.
        mJobResponseConditionsSourceJobEventsViewData = null;
        // The user is read from the session for the form constructors; the AB split branch below
        // uses mCurrentUser instead.
        User currentUser = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
        // For the simple list types, the form matches the model class, modelToBean copies the
        // data, and the form's completeness decides detail visibility.
        if (recipients instanceof CSVListRecipients)
        {
            mRecipientsForm = new CSVListRecipientsForm(currentUser);
            recipients.modelToBean(mRecipientsForm);
            mRecipientsDetailsVisible = ((CSVListRecipientsForm)mRecipientsForm).ismComplete();
        }
        else if (recipients instanceof TargetGroupRecipients)
        {
            // The source decides between the simple-send form and the general target group form.
            RecipientsSource source = ((TargetGroupRecipients)recipients).getmSource();
            if (source instanceof SimpleHostedRecipientsSource && ((SimpleHostedRecipientsSource)source).isSimpleSend())
            {
                mRecipientsForm = new SimpleHostedRecipientsForm(session);
            }
            else
            {
                mRecipientsForm = new TargetGroupRecipientsForm(session);
            }
            // only map to the form if a target group is set
            if (((TargetGroupRecipients)recipients).getmTargetGroupSeqNo() != null)
            {
                // modelToBean runs only when a target group number is set; otherwise the form
                // stays empty and details are hidden.
                recipients.modelToBean(mRecipientsForm);
                mRecipientsDetailsVisible = ((TargetGroupRecipientsForm)mRecipientsForm).ismComplete();
                // For NEW jobs with a CSV file source, details also require the file to be
                // complete. Example: form complete but file incomplete gives false. Jobs on other
                // lists keep the form's flag.
                if (mRecipientsDetailsVisible && mStateType.mMatchingJobList == JobListType.NEW
                        && source instanceof CSVFile)
                {
                    mRecipientsDetailsVisible = ((CSVFile)source).isComplete(null);
                }
            }
            else
            {
                // No target group selected yet, so there is nothing to show.
                mRecipientsDetailsVisible = false;
            }
        }
        else if (recipients instanceof DBListRecipients)
        {
            mRecipientsForm = new DBListRecipientsForm(currentUser);
            recipients.modelToBean(mRecipientsForm);
            mRecipientsDetailsVisible = ((DBListRecipientsForm)mRecipientsForm).ismComplete();
        }
        else if (recipients instanceof ListservListRecipients)
        {
            mRecipientsForm = new ListservListRecipientsForm(currentUser);
            recipients.modelToBean(mRecipientsForm);
            mRecipientsDetailsVisible = ((ListservListRecipientsForm)mRecipientsForm).ismComplete();
        }
        else if (recipients instanceof ListservSelectRecipients)
        {
            mRecipientsForm = new ListservSelectRecipientsForm();
            recipients.modelToBean(mRecipientsForm);
            mRecipientsDetailsVisible = ((ListservSelectRecipientsForm)mRecipientsForm).ismComplete();
        }
        else
        {
            // The subscriber pages context is looked up only on this path, since only job response
            // forms need it.
            final String subscriberPagesServerContext = HostedUtil.getSubscriberPagesServerContext(currentUser);
            if (recipients instanceof JobResponseRecipients)
            {
                mRecipientsForm = new JobResponseRecipientsForm(mBundle, subscriberPagesServerContext);
                recipients.modelToBean(mRecipientsForm);
                mRecipientsDetailsVisible = ((JobResponseRecipientsForm)mRecipientsForm).ismComplete();

                // Besides the form, job response recipients get a view of their conditions built
                // from the same bundle and context.
                mJobResponseConditionsSourceJobEventsViewData =
                        new JobResponseConditionsSourceJobEventsViewData(mBundle, subscriberPagesServerContext);
                mJobResponseConditionsSourceJobEventsViewData.setConditions(((JobResponseRecipients)recipients).getmConditions());
            }
            else if (recipients instanceof ABSplitJobVariantRecipients)
            {
                // A variant only gets a form once its job is HANDLED; the form is then built from
                // the parent's recipients, keyed by the parent's type.
                if (job.getJobState().mMatchingJobList == JobListType.HANDLED)
                {
                    ABSplitRecipientsBase parentRec = ((ABSplitJobVariantRecipients)recipients).getmParentRecipients();
                    RecipientsType parentRecType = parentRec.getmRecipientsType();
                    // CSV parents use the CSV list form, filled from the parent model.
                    if (parentRecType == RecipientsType.CSV)
                    {
                        mRecipientsForm = new CSVListRecipientsForm(mCurrentUser);
                        parentRec.modelToBean(mRecipientsForm);
                    }
                    else if (parentRecType == RecipientsType.LUI_DB)
                    {
                        mRecipientsForm = new DBListRecipientsForm(mCurrentUser);
                        parentRec.modelToBean(mRecipientsForm);
                    }
                    else if (parentRecType == RecipientsType.SIMPLE_HOSTED)
                    {
                        mRecipientsForm = new SimpleHostedRecipientsForm(session);
                        parentRec.modelToBean(mRecipientsForm);
                    }
                    else if (parentRecType == RecipientsType.JOB_RESPONSE)
                    {
                        mRecipientsForm = new JobResponseRecipientsForm(mBundle, subscriberPagesServerContext);
                        parentRec.modelToBean(mRecipientsForm);
                        mJobResponseConditionsSourceJobEventsViewData =
                                new JobResponseConditionsSourceJobEventsViewData(mBundle, subscriberPagesServerContext);
                        // A JOB_RESPONSE parent is cast to ABSplitJobResponseRecipients to read
                        // its conditions.
                        mJobResponseConditionsSourceJobEventsViewData.setConditions(((ABSplitJobResponseRecipients)parentRec).getmConditions());
                    }
                    else
                    {
                        // Every remaining parent type falls back to the target group form.
                        mRecipientsForm = new TargetGroupRecipientsForm(session);
                        parentRec.modelToBean(mRecipientsForm);
                    }
                }
                //always true!
                mRecipientsDetailsVisible = true;
            }
            else
            {
                // unknown type
                assert(false): "unknown recipients type";
            }
        }
    }

    /**
     * contentVariantRef picks which content variant supplies the subject for jobs that are already
     * authorized or further along.
     */
    private void initContentInfo(@NotNull final MailJob job, final int contentVariantRef)
    {
        Content content = job.getmContent();
        assert content != null: "content may not be null";

        // For HANDLED_OK, AUTHORIZED and BEING_PROCESSED, the subject comes from the chosen
        // variant with user drop-ins replaced; every other state shows the raw content subject.
        if (job.getmState() == StateType.HANDLED_OK
                || job.getmState() == StateType.AUTHORIZED
                || job.getmState() == StateType.BEING_PROCESSED)
        {
            mSubject = job.getContentVariants().getSubjectWithUserDropInsReplaced(contentVariantRef);
        }
        else
        {
            mSubject = job.getContentSubject();
        }

        // Attachments may be null; getmAttachmentCount reports that as -1, not 0.
        mAttachments = job.getContentMailAttachments();
        mHTMLMail = job.isContentHTML();
        if (mHTMLMail)
        {
            mMailType = mBundle.getString("newJobs/details.msg.contentTypeHTML");
            String altText = job.getContentAltText();
            // Alt text cases: null gives no alt text and not missing; an empty string gives alt
            // text present but missing; non-empty gives present and not missing.
            mMailWithAltText = altText != null;
            mAltTextMissing = mMailWithAltText && altText.isEmpty();
        }
        else
        {
            // Plain text mail never has alt text; mAltTextMissing keeps its default here.
            mMailType = mBundle.getString("newJobs/details.msg.contentTypePlain");
            mMailWithAltText = false;
        }
    }

    private void initTrackingInfo(@NotNull final MailJob job, final HttpSession session) throws InternalServerException
    {
        assert job.getmContent() != null: "content may not be null";
        assert job.getmTrackingInfo() != null: "tracking info may not be null";

        mTrackingDefined = job.getmTrackingInfo().ismTrackingDefined();
        mTrackingOn = job.getmTrackingInfo().isTrackingOn();
        mTrackingMode = job.getmTrackingInfo().getmTrackingMode();
        // Open-up tracking is reported only for HTML content, even if the job's flag is set for
        // plain text.
        mOpenUpTracking = job.isContentHTML() && job.isTrackingOpenUp();
        // The selected variant is read from the session again rather than passed in, matching the
        // variant used by initContentInfo.
        mTrackedLinksCount = job.getContentVariants().getTrackedLinks(ViewMailJobVariantInfo.getSelectedContentVariantRef(session, job)).size();

        // Content completeness is recorded here rather than in initContentInfo.
        mContentDefined = job.getmContent().ismComplete();
        mHasDropIns = (job.getmContent().isUserDropInsPresent(false));

        // Drop-in tracking requires both user drop-ins in the content and drop-in tracking info on
        // the job.
        mDropInTracking = mHasDropIns && job.getmTrackingInfo().getmDropInTrackingInfo() != null;
        // The tracking type is mapped to a localized label; any type not listed falls back to the
        // unknown-type label.
        TrackingType type = job.getmTrackingInfo().getmType();
        if (type == TrackingType.ANONYMOUS)
        {
            mTrackingType = mBundle.getString("newJobs/details.msg.trackingTypeAnonymous");
        }
        else if (type == TrackingType.BLIND)
        {
            mTrackingType = mBundle.getString("newJobs/details.msg.trackingTypeBlind");
        }
        else if (type == TrackingType.PERSONAL)
        {
            // Personal tracking gets a separate label when it depends on a permission column in
            // the recipient list.
            if (isPermissionBasedPersonalTracking(job))
            {
                //info variant for permission based personal
                mTrackingType = mBundle.getString("newJobs/details.msg.trackingTypePermissionBasedPersonal");
            }
            else
            {
                mTrackingType = mBundle.getString("newJobs/details.msg.trackingTypePersonal");
            }
        }
        else if (type == TrackingType.UNIQUE)
        {
            mTrackingType = mBundle.getString("newJobs/details.msg.trackingTypeUnique");
        }
        else
        {
            mTrackingType = mBundle.getString("newJobs/details.msg.unknownType");
        }
    }

    /**
     * Determines whether personal tracking is permission based, i.e. depends on a tracking permission column.
     *
     * @param job Current job
     * @return True if tracking depends on a permission column
     */
    private boolean isPermissionBasedPersonalTracking(@NotNull final MailJob job) throws InternalServerException
    {
        // Handled jobs use the flag stored at send time; unsent jobs look up the hosted list and
        // check its columns now.
        if (mStateType.mMatchingJobList == JobListType.HANDLED)
        {
            //simple case
            return job.getmTrackingInfo().ismPermissionBasedAtSendtime();
        }
        else
        {
            //select possible permission based personal cases
            ListContainer listContainer = null;
            try
            {
                RecipientsBase rec = job.getmOuterRecipients();
                // Target group forms whose details are a hosted recipient list resolve the list
                // container of the job's owner from the form's source.
                if (mRecipientsForm instanceof TargetGroupRecipientsForm)
                {
                    final TargetGroupRecipientsForm tgForm = (TargetGroupRecipientsForm)mRecipientsForm;
                    if (tgForm.getmTargetGroupDetails() instanceof TargetGroupHostedRecipientListRecipientsDetailsForm)
                    {
                        // The source is cast to HostedRecipientListSource on the strength of the
                        // details form type checked just above.
                        listContainer = ((HostedRecipientListSource)tgForm.getSource()).getmListContainer(job.getmOwner());
                    }
                }
                else if ((rec instanceof ABSplitJobVariantRecipients)
                        && (((ABSplitJobVariantRecipients)rec).getmParentRecipients() instanceof ABSplitTargetGroupRecipients)
                        && (((ABSplitTargetGroupRecipients)(((ABSplitJobVariantRecipients)rec).getmParentRecipients())).getmInnerRecipients()
                    instanceof ABSplitHostedRecipientListRecipients))
                {
                    listContainer = ((HostedRecipientListSource)((ABSplitTargetGroupRecipients)(((ABSplitJobVariantRecipients)rec).getmParentRecipients()))
                            .getmInnerRecipients().getmSource()).getmListContainer(job.getmOwner());
                }
            }
            catch (HostedListBase.ListNotFoundException ex)
            {
            }
            //permission based if the list has a tracking permission column
            return (listContainer != null) && (listContainer.getmUserColumns().getTrackingPermissionColumnName() != null);
        }
    }

    /**
     * Initialize sender data.
     *
     * @pre job != null
     * @post -
     */
    private void initSenderInfo(@NotNull final MailJob job)
    {
        // Sender fields are copied as-is; only the two flags below are derived.
        assert job.getmSender() != null: "sender may not be null";

        mSenderDefined = job.getmSender().ismComplete();
        mSenderAddress = job.getSenderAddress();
        mSenderName = job.getSenderName();
        mBounceAddress = job.getSenderBounceAddress();
        mReplyToAddress = job.getSenderReplyToAddress();
        mSenderInfoDetailsVisible = mSenderAddress != null && !mSenderAddress.isEmpty();
        // Bouncing counts as automatic when no bounce address is set and the recipients are not a
        // listserv list, or the listserv list handles bounces automatically. Example: empty bounce
        // address with CSV recipients gives true; any non-empty bounce address gives false.
        mAutomaticallyBounced = (mBounceAddress == null || mBounceAddress.isEmpty()) &&
                (job.getmRecipients().getmRecipientsType() != RecipientsType.LISTSERV_LIST
                || ((ListservListRecipients)job.getmRecipients()).getmListservList().ismAutomaticBounceHandlingInMaestro());
        // Both DKIM flags are copied unchanged from the sender model.
        mSignForDKIM = job.getmSender().ismSignForDKIM();
        mUseCustomDKIMSetting = job.getmSender().ismUseCustomDKIMSetting();
    }

    /**
     * Initialize scheduling data
     */
    private void initScheduleInfo(@NotNull final MailJob job)
    {
        ScheduleInfo scheduleInfo = job.getmScheduleInfo();
        // Schedule type and repeat data are copied; only the suspension date below is derived.
        mScheduleType = scheduleInfo.getmScheduleType();

        mRepeatType = scheduleInfo.getmRepeatType();
        mRepeatUntil = scheduleInfo.getmRepeatUntil();
        // The suspension date matters only for EXTENDED repeat; for other types it stays null.
        if (mRepeatType == DeliveryRepeatType.EXTENDED)
        {
            mRepeatedDeliverySuspendedSinceDate = scheduleInfo.getmExtendedDeliveryStopDate();

            if (mRepeatedDeliverySuspendedSinceDate == null)
            {   // to ensure this is consistently displayed, map "suspended at creation" to suspended from repeat until
                // A missing stop date falls back to the repeat-until date, so a job suspended at
                // creation shows a date. That fallback may itself be null.
                mRepeatedDeliverySuspendedSinceDate = mRepeatUntil;
            }
        }
        mAutoRepeatIntervalSize = scheduleInfo.getmAutoRepeatIntervalSize();
        mAutoRepeatIntervalUnit = scheduleInfo.getmAutoRepeatIntervalUnit();

        // The next send time is resolved in the user's preferred time zone, matching how other
        // times are presented to that user.
        mNextExtendedDeliverySendTime = scheduleInfo.getNextExtendedDeliverySendTime(TimeZoneUtil.getPreferredTimeZone(mCurrentUser));

        // The log and the count of deleted entries are read together, so the page can show the
        // entries plus a note on how many were dropped.
        mExtendedDeliveryLog = scheduleInfo.getExtendedDeliveryLog();
        mExtendedDeliverySendLogDeletedCount = scheduleInfo.getExtendedDeliverySendLogDeletedCount();
    }

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    ////                               P U B L I C                          ////
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    /** @return Gets mJobID value */
    public String getmJobID()
    {
        return mJobID;
    }

    public String getmFullJobID()
    {
        // Example: prefix "A" and id "123" give "A-123"; a null prefix gives just "123".
        return (mJobIDPrefix !=  null? mJobIDPrefix + "-" : "") + mJobID;
    }

    public Date getmDueDate()
    {
        return mDueDate;
    }


    @NotNull
    public String getDeliveryNotifyRecipientsList()
            throws ZXObjectStoreException, ZXRemoteException
    {
        // Joins the delivery recipients' display names with ", "; lookups may throw the object
        // store or remote exceptions declared here.
        return NotifyRecipient.toDisplayList(mDeliveryNotifyRecipients,
                mBundle, ", ");
    }


    @NotNull
    public String getStatisticsNotifyRecipientsList()
        throws ZXObjectStoreException, ZXRemoteException
    {
        return NotifyRecipient.toDisplayList(mStatisticsNotifyRecipients,
                mBundle, ", ");
    }

    /** @return Gets mSendFailureDescription value */
    @Nullable
    public String getmSendFailureDescriptionKey()
    {
        // Null when the job has no send failure, so pages can test the key alone.
        if (mSendFailureDescription != null)
        {
            return mSendFailureDescription.mErrorKey;
        }
        return null;
    }

    /** @return Gets mSendFailureDescription detail parameters value */
    @Nullable
    public String[] getmSendFailureDescriptionDetails()
    {
        // The merge values fill placeholders in the message named by the key; null under the same
        // condition.
        if (mSendFailureDescription != null)
        {
            return mSendFailureDescription.mMergeValues;
        }
        return null;
    }

    /**
     * This and the following rights getters return the flags fixed at construction; they do no
     * further checks.
     */
    public boolean ismJobInfoEditingAllowed()
    {
        return mJobInfoEditingAllowed;
    }

    public boolean ismRecipientsEditingAllowed()
    {
        return mRecipientsEditingAllowed;
    }

    public boolean ismRecipientsViewingAllowed()
    {
        return mRecipientsViewingAllowed;
    }

    public boolean ismContentEditingAllowed()
    {
        return mContentEditingAllowed;
    }

    public boolean ismContentViewingAllowed()
    {
        return mContentViewingAllowed;
    }

    public boolean ismTrackingInfoEditingAllowed()
    {
        return mTrackingInfoEditingAllowed;
    }

    public boolean ismTrackingInfoViewingAllowed()
    {
        return mTrackingInfoViewingAllowed;
    }

    public boolean ismSenderInfoEditingAllowed()
    {
        return mSenderInfoEditingAllowed;
    }

    public boolean ismSenderInfoViewingAllowed()
    {
        return mSenderInfoViewingAllowed;
    }

    public boolean ismTestSendingAllowed()
    {
        return mTestSendingAllowed;
    }

    public boolean ismScheduleSendingAllowed()
    {
        return mScheduleSendingAllowed;
    }

    public boolean ismCollaborationInfoEditingAllowed()
    {
        return mCollaborationInfoEditingAllowed;
    }

    public boolean ismAuthorizeSendingAllowed()
    {
        return mAuthorizeSendingAllowed;
    }

    public boolean ismSettingsDefinedAutomatically()
    {
        return mSettingsDefinedAutomatically;
    }

    /**
     * Gets current view page type from session if valid for given job details, or default otherwise
     * @param previewAllowed Boolean flag if the user may preview the job
     * @param reportAllowed Boolean flag if the user may view the report
     * @param detailsReportAllowed Boolean flag if the user may view the details report
     * @param publishingReportAllowed Boolean flag if the user may view the publishing report
     * @param sharingReportAllowed Boolean flag if the user may view the sharing report
     * @param sequenceInfoAllowed Boolean flag if the user may view the sequence information
     * @param session Current session
     * @return Valid view page type from session if valid for given job details, or
     * default otherwise
     */
    @NotNull
    public static ViewJobPageType getViewJobPageType(final boolean previewAllowed, final boolean reportAllowed,
                                                     final boolean detailsReportAllowed, final boolean publishingReportAllowed,
                                                     final boolean sharingReportAllowed, final boolean sequenceInfoAllowed,
                                                     @NotNull final HttpSession session)
    {
        // The page type last stored in the session is reused only if the user may still see that
        // page.
        ViewJobPageType pageType = (ViewJobPageType)session.getAttribute(ViewJobPageType.SESSION_KEY);
        // Example: a stored REPORT with reportAllowed false falls back to the default; a stored
        // PREVIEW with previewAllowed true is kept.
        if ((pageType == null) ||
            (pageType == ViewJobPageType.PREVIEW && !previewAllowed) ||
            (pageType == ViewJobPageType.REPORT && !reportAllowed) ||
            (pageType == ViewJobPageType.DETAILS_REPORT && !detailsReportAllowed) ||
            (pageType == ViewJobPageType.PUBLISHING_REPORT && !publishingReportAllowed) ||
            (pageType == ViewJobPageType.SHARING_REPORT && !sharingReportAllowed) ||
            (pageType == ViewJobPageType.SEQUENCE_INFO && !sequenceInfoAllowed))
        {
            // The default depends only on whether preview is allowed.
            pageType = ViewJobPageType.getDefaultViewType(previewAllowed);
        }
        return pageType;
    }

    /** @return Gets mTitle value */
    public String getmTitle()
    {
        return mTitle;
    }

    /** @return Gets mFolder value */
    public String getmFolder()
    {
        return mFolder;
    }

    /** @return Gets mRecipientsType value */
    public RecipientsType getmRecipientsType()
    {
        return mRecipientsType;
    }

    /** @return Gets mSendCounter value */
    public Counter getmSendCounter()
    {
        return mSendCounter;
    }

    /**
     * @return comma separated list of listserv list options from the recipients form,
     * or null if not a listserv list job or no options are set
     */
    public String getRecipientsListOptions()
    {
        // Null for any other form type, and also for listserv forms whose options array is null.
        if (mRecipientsForm instanceof ListservListRecipientsForm
                && ((ListservListRecipientsForm)mRecipientsForm).getmListservListOptions() != null)
        {
            final StringBuilder buffer = new StringBuilder();
            final String[] options = ((ListservListRecipientsForm)mRecipientsForm).getmListservListOptions();
            // Joins with commas and no spaces: {"a","b"} gives "a,b", and an empty array gives an
            // empty string.
            for (int i = 0; i < options.length; i++)
            {
                buffer.append(options[i]);
                if (i < options.length - 1)
                {
                    // add comma
                    buffer.append(',');
                }
            }

            return buffer.toString();
        }
        else
        {
            return null;
        }
    }

    /** @return Gets mRecipientsDetailsVisible value */
    public boolean ismRecipientsDetailsVisible()
    {
        return mRecipientsDetailsVisible;
    }

    /** @return Gets mRecipientsForm value */
    public RecipientsFormBase getRecipientsForm()
    {
        return mRecipientsForm;
    }

    public StaggerAwareRecipientsForm getStaggerAwareForm()
    {
        // Null when the recipients form does not implement StaggerAwareRecipientsForm, including
        // when no form was built.
        return mRecipientsForm instanceof StaggerAwareRecipientsForm?
                (StaggerAwareRecipientsForm)mRecipientsForm : null;
    }

    /** @return Gets mRecipientsForm value coerced to CSVListRecipientsForm */
    public CSVListRecipientsForm getmCSVListRecipients()
    {
        // Each typed getter returns null unless the form is exactly that kind, so pages can test
        // for null to pick a section.
        return mRecipientsForm instanceof CSVListRecipientsForm?
                (CSVListRecipientsForm)mRecipientsForm : null;
    }

    /** @return Gets mRecipientsForm value coerced to TargetGroupRecipientsForm */
    public TargetGroupRecipientsForm getmTargetGroupRecipients()
    {
        return mRecipientsForm instanceof TargetGroupRecipientsForm?
                (TargetGroupRecipientsForm)mRecipientsForm : null;
    }

    /** @return Gets mRecipientsForm value coerced to ListservListRecipientsForm */
    public ListservListRecipientsForm getmListservListRecipients()
    {
        return mRecipientsForm instanceof ListservListRecipientsForm?
                (ListservListRecipientsForm)mRecipientsForm : null;
    }

    /** @return Gets mRecipientsForm value coerced to DBListRecipientsForm */
    public DBListRecipientsForm getmDBListRecipients()
    {
        return mRecipientsForm instanceof DBListRecipientsForm?
                (DBListRecipientsForm)mRecipientsForm : null;
    }

    /**
     * @return mRecipientsForm's value coerced to ListservSelectRecipientsForm,
     * or null if that recipients form is not assigned
     */
    public ListservSelectRecipientsForm getmListservSelectRecipients()
    {
        return mRecipientsForm instanceof ListservSelectRecipientsForm?
                (ListservSelectRecipientsForm)mRecipientsForm : null;
    }

    /** @return Gets mJobResponseConditionsSourceJobEventsViewData value */
    public JobResponseConditionsSourceJobEventsViewData getmJobResponseConditionsSourceJobEventsViewData()
    {
        return mJobResponseConditionsSourceJobEventsViewData;
    }

    /** @return Gets mContentDefined value */
    public boolean ismContentDefined()
    {
        return mContentDefined;
    }

    /** @return Gets mSubject value */
    public String getmSubject()
    {
        return mSubject;
    }

    /** @return Gets mMailType value */
    public String getmMailType()
    {
        return mMailType;
    }

    /** @return Gets mHTMLMail value */
    public boolean ismHTMLMail()
    {
        return mHTMLMail;
    }

    /** @return Gets mMailWithAltText value */
    public boolean ismMailWithAltText()
    {
        return mMailWithAltText;
    }

    /** @return Gets mAltTextMissing value */
    public boolean ismAltTextMissing()
    {
        return mAltTextMissing;
    }

    /** @return Gets the number of attachments, or -1 if there are none set */
    public int getmAttachmentCount()
    {
        // -1 separates "no attachment list" from an empty list, which returns 0.
        if (mAttachments == null) return -1;
        return mAttachments.size();
    }

    /** @return Gets mAttachments value */
    public MailAttachment getmAttachments(int i)
    {
        // Out-of-range indexes and a null list both return null instead of throwing.
        if (mAttachments == null || i < 0 || i >= mAttachments.size()) return null;
        return mAttachments.elementAt(i);
    }

    /** @return Gets mTrackingDefined value */
    public boolean ismTrackingDefined()
    {
        return mTrackingDefined;
    }

    /** @return Gets mTrackingOn value */
    public boolean ismTrackingOn()
    {
        return mTrackingOn;
    }

    /** @return Gets mTrackingMode value */
    public TrackingMode getmTrackingMode()
    {
        return mTrackingMode;
    }

    /** @return Gets mOpenUpTracking value */
    public boolean ismOpenUpTracking()
    {
        return mOpenUpTracking;
    }

    /** @return Gets mTrackedLinksCount value */
    public int getmTrackedLinksCount()
    {
        return mTrackedLinksCount;
    }

    /** @return Indicates whether link tracking page property is to be converted to a drop-in */
    public boolean ismDropInTracking()
    {
        return mDropInTracking;
    }

    /** @return Indicates whether head or body contain user drop-ins */
    public boolean ismHasDropIns()
    {
        return mHasDropIns;
    }

    /** @return Gets mTrackingType value */
    public String getmTrackingType()
    {
        return mTrackingType;
    }

    /** @return Gets mSenderDefined value */
    public boolean ismSenderDefined()
    {
        return mSenderDefined;
    }

    /** @return Gets mSenderAddress value */
    public String getmSenderAddress()
    {
        return mSenderAddress;
    }

    /** @return Gets mSenderName value */
    public String getmSenderName()
    {
        return mSenderName;
    }

    /** @return Gets mBounceAddress value */
    public String getmBounceAddress()
    {
        return mBounceAddress;
    }

    /** @return Gets mReplyToAddress value */
    public String getmReplyToAddress()
    {
        return mReplyToAddress;
    }

    /** @return Gets mSenderInfoDetailsVisible value */
    public boolean ismSenderInfoDetailsVisible()
    {
        return mSenderInfoDetailsVisible;
    }

    /** @return Gets mAutomaticallyBounced value */
    public boolean ismAutomaticallyBounced()
    {
        return mAutomaticallyBounced;
    }

    /** @return Gets mSignForDKIM value */
    public boolean ismSignForDKIM()
    {
        return mSignForDKIM;
    }

    /** @return Gets mUseCustomDKIMSetting value */
    public boolean ismUseCustomDKIMSetting()
    {
        return mUseCustomDKIMSetting;
    }

    /** @return Gets mRepeatType value */
    public DeliveryRepeatType getmRepeatType()
    {
        return mRepeatType;
    }

    /** @return Gets mScheduleType value */
    public ScheduleType getmScheduleType()
    {
        return mScheduleType;
    }

    /**
     * @return If mRepeatType == EXTENDED, the point in time from which on the job was
     * always suspended, or null if the repeated delivery is not extended or the suspension is not certain.
     */
    public GregorianCalendar getmRepeatedDeliverySuspendedSinceDate()
    {
        // Can be null for EXTENDED jobs too, when neither a stop date nor a repeat-until date
        // exists.
        return mRepeatedDeliverySuspendedSinceDate;
    }

    public ZonedDateTime getNextExtendedDeliverySendTime()
    {
        return mNextExtendedDeliverySendTime;
    }

    /**
     * Only for extended send, send history log for each delivery
     * @return a null (unknown) vector if this is not an extended delivery; the extended delivery log
     * otherwise
     */
    @Nullable
    public Vector<Pair<Long, ScheduleInfo.ZDeliveryResult>> getExtendedDeliveryLog()
    {
        // The same reference read from the schedule info, returned unchanged.
        return mExtendedDeliveryLog;
    }

    public int getExtendedDeliverySendLogDeletedCount()
    {
        // Counts log entries dropped so far, for a summary note next to the log.
        return mExtendedDeliverySendLogDeletedCount;
    }

    /** @return Gets mAutoRepeatIntervalSize value */
    public int getmAutoRepeatIntervalSize()
    {
        return mAutoRepeatIntervalSize;
    }

    /** @return Gets mAutoRepeatIntervalUnit value */
    public AutoRepeatIntervalUnitType getmAutoRepeatIntervalUnit()
    {
        return mAutoRepeatIntervalUnit;
    }

    /** @return Gets mRepeatUntil value */
    public GregorianCalendar getmRepeatUntil()
    {
        return mRepeatUntil;
    }

    /**
     * Getter for stateType
     * @return stateType
     */
    public StateType getmStateType()
    {
        return mStateType;
    }

    /**
     * Makes sure that no references from this form to user defined forms exist anymore, i.e.
     * removes any value binding.
     */
    @Override
    public void close()
    {
        // Only acts if addToRequest was called. It sends the recipients form, if it listens for
        // session binding, an unbound event named after the form. It then removes the request
        // attribute. Clearing mFormRequest makes a second call do nothing.
        if (mFormRequest != null)
        {
            if (mRecipientsForm instanceof HttpSessionBindingListener)
            {
                ((HttpSessionBindingListener)mRecipientsForm).valueUnbound(new HttpSessionBindingEvent(mFormRequest.getSession(),
                        mRecipientsForm.getFormName()));
            }

            mFormRequest.removeAttribute(REQUEST_KEY);
            mFormRequest = null;
        }
    }

    /**
     * To ensure that this form is properly cleaned up, it must be stored using this method (instead of
     * placing it directly into the request attributes)
     */
    public void addToRequest(final HttpServletRequest request)
    {
        // Stores this form under the shared key, replacing any other summary form already in the
        // request, and remembers the request so close can undo it.
        mFormRequest = request;
        mFormRequest.setAttribute(REQUEST_KEY, this);
    }

    /**
     * Alternative way for getting the form from the request
     */
    public static <T extends JobSummaryBaseForm> T getFromRequest(final HttpServletRequest request)
    {
        // Unchecked cast: null when nothing was stored, and a ClassCastException at the caller if
        // the stored form is not the expected subclass.
        return (T)request.getAttribute(REQUEST_KEY);
    }
}
