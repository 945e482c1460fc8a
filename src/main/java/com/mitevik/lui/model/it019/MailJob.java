/*
 * Represents one mail delivery job as an aggregate. The job object keeps identity, lifecycle
 * state, auto-repeat chain data, statistics and view-in-browser data, and it holds six components:
 * recipients, content, sender, tracking, test send and schedule. These components are stored,
 * archived, marked modified and checked for completeness together, but each is persisted under its
 * own key. Mutators take the job's Sync write lock and raise mIsModified, which store() checks
 * before rewriting the job object. State changes check mState first, then write a journal entry,
 * persist the job and refresh the job cache summary. Locks are taken in this order: multi-job
 * lock, parent A/B split job, this job, then components; detectPossibleDeadlock checks that order.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.Counter;
import com.mitevik.lib.util.FilteredIterator;
import com.mitevik.lib.util.IteratorChain;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Sync.Lock;
import com.mitevik.lib.util.SynchronizedMemoryCache;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.function.ConsumerXA;
import com.mitevik.lui.DataConverter;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExternallyTriggeredAction;
import com.mitevik.lui.dataConversion.ToV51Converter;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.db.tables.AutoRepeatInfoTable;
import com.mitevik.lui.db.tables.FollowUpJobsTable;
import com.mitevik.lui.db.tables.JobRightsTable;
import com.mitevik.lui.db.tables.JobVariantsTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.db.tables.ShortURLTable;
import com.mitevik.lui.form.MailJobJournalFilterForm;
import com.mitevik.lui.form.SenderInfoForm;
import com.mitevik.lui.hosted.model.ForwardToFriendData;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.BounceProcessor;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.DropInReplacer;
import com.mitevik.lui.model.HTMLBinaryUtil;
import com.mitevik.lui.model.HardBounceProcessorForDeliveryStatsTable;
import com.mitevik.lui.model.JobArchiveInputStream;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.MailJobArchiveOutputStream;
import com.mitevik.lui.model.MailJobSummary;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.NotificationsQueue;
import com.mitevik.lui.model.TeamCollaborationFacade;
import com.mitevik.lui.model.sender.ContentTransformerResultInfoForDelivery;
import com.mitevik.lui.model.sender.MailJobSender;
import com.mitevik.lui.model.sender.MessageBase;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingSettings;
import com.mitevik.lui.model.sysdropin.SysDropIn;
import com.mitevik.lui.model.sysdropin.SysDropInBase;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.LandingPages;
import com.mitevik.lui.model.v06.MailJobVariant;
import com.mitevik.lui.model.v06.MailJobVariantCollection;
import com.mitevik.lui.model.v06.NotificationAboutJobDelivery;
import com.mitevik.lui.model.v06.NotificationAboutJobStatistics;
import com.mitevik.lui.model.v06.NotifyRecipient;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.model.v06.TrackingPreset;
import com.mitevik.lui.preferences.PreferencesScope;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.preferences.TrackingPreferencesFacade;
import com.mitevik.lui.preferences.form.PushServicePreferencesForm;
import com.mitevik.lui.recipients.form.TargetGroupHostedRecipientListRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.RejectionReason;
import com.mitevik.lui.recipients.model.it019.ABSplitDatasetMembersRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitHostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitJobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitJobVariantRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitTargetGroupRecipients;
import com.mitevik.lui.recipients.model.it019.CSVListRecipients;
import com.mitevik.lui.recipients.model.it019.DBListRecipients;
import com.mitevik.lui.recipients.model.it019.DatasetMembersRecipients;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.JobResponseConditions;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.recipients.model.it019.ListservListRecipients;
import com.mitevik.lui.recipients.model.it019.ListservListTopicsType;
import com.mitevik.lui.recipients.model.it019.ListservSelectRecipients;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.recipients.model.it019.TargetGroupRecipients;
import com.mitevik.lui.report.model.QuickReport;
import com.mitevik.lui.report.model.ZLinkInfo;
import com.mitevik.lui.report.model.it012.ActionTrackingSettings;
import com.mitevik.lui.report.model.it012.ActionTrackingTag;
import com.mitevik.lui.servlet.ViewInBrowserServlet;
import com.mitevik.lui.targetGroups.model.it019.GeneralInfo;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupHostedRecipientList;
import com.mitevik.lui.templates.model.it028.TemplateHTMLBinaryPlaceholderMultiValue;
import com.mitevik.lui.templates.model.it028.TemplateHTMLBinaryPlaceholderValue;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValue;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValueKey;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;
import com.mitevik.lui.tracking.form.TrackingInfoForm;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.Predicate;

import javax.servlet.http.HttpSession;

public class MailJob extends MailJobComponent implements ArchivableJob, AbstractJob, SendableMailData
{
    /**
     * Jobs are written with writeObject into archives and read back with readObject, so this value
     * has to stay fixed for serialized jobs to remain readable.
     */
    private static final long serialVersionUID = 1948974418949211737L;
    
    /**
     * Job ID, used as the suffix of the store key. store(String) swaps it briefly so that the
     * persisted copy carries the target ID.
     */
    private volatile String mID;
    /**
     * Optional prefix. getmFullID and appendLogMessagePart render it as prefix-ID, and a null
     * prefix yields the bare ID.
     */
    private volatile String mIDPrefix;
    private volatile String mTitle;
    /**
     * Set once in the constructor from LUIMain.getInstanceID(). A job read back from an archive
     * keeps the value it was written with.
     */
    private final String mCreatorInstanceID;
    /**
     * Transient, so it is not serialized. loadJob sets it from its argument, and changeOwner
     * resets it to "0".
     */
    private transient volatile String mFolderSeqNo;
    /**
     * Transient owner that loadJob restores from its argument. changeOwner may set it to null,
     * which leaves the job ownerless, so readers copy it into a local before using it.
     */
    @Nullable
    private transient volatile User mOwner;
    /**
     * Lifecycle state. Transitions are guarded in revokeSendAuthorization, retrySending, reopenJob
     * and closeAsHandled, and the state's matching job list decides whether content variants are
     * kept.
     */
    private volatile StateType mState;
    /**
     * Tracker reference, -1 until setmTrackerJobRef assigns one. applyContentVariantInfo passes it
     * to the jobs table for new variants.
     */
    private volatile int mTrackerJobRef = -1;
    private volatile boolean mDemoJob;
    private volatile boolean mReImportedJob;
    
    /**
     * Starts at -1 and is only read in this class.
     */
    private volatile int mAutoRepeatChainDisplayID = -1;
    
    /**
     * Identifies the auto-repeat chain. isLastJobInAutoRepeatChain matches it against the chain ID
     * column.
     */
    private volatile String mAutoRepeatChainID;
    /**
     * Position in the auto-repeat chain. revokeSendAuthorization records revoke info only when it
     * is above 0.
     */
    private volatile int mAutoRepeatPosInChain;
    
    /**
     * Initialized from the owner's default preferences, with false as the fallback.
     */
    private volatile boolean mKeepTestDeliveryState;

    /**
     * Extra delivery notify recipients. getDeliveryNotifyRecipients merges them with the owner's
     * preference list.
     */
    private volatile Vector<NotifyRecipient> mCustomDeliveryNotifyRecipients;
    /**
     * Stored negated: true means notify on the initial delivery only. The public setter and getter
     * flip the value, and unlike its neighbours the field is not volatile.
     */
    private           boolean                mSendDeliveryNotificationsOnInitialDeliveryOnly;
    /**
     * Extra statistics notify recipients, merged with the owner's preference list by
     * getStatisticsNotifyRecipients.
     */
    private volatile Vector<NotifyRecipient> mCustomStatisticsNotifyRecipients;
    /**
     * Negated like its delivery counterpart: true means statistics notifications are sent for the
     * initial delivery only.
     */
    private           boolean                mSendStatisticsNotificationsOnInitialDeliveryOnly;
    
    private volatile GregorianCalendar mDueDate;
    
    /**
     * Auto-archive threshold. readFromArchive sets it to Integer.MAX_VALUE so that a reimported
     * job is not archived again at once.
     */
    private volatile int mAutoArchiveThreshold;
    
    /**
     * Twelve random characters from initViewInBrowserPassword. They form the last segment of
     * getViewInBrowserPath.
     */
    private volatile String mViewInBrowserPassword;//initialized when needed
    private volatile String mViewInBrowserCharset;
    /**
     * applyViewInBrowserURLs sets it when enabling. When disabling, it clears it unless HTML
     * content allows drop-in emails.
     */
    private volatile String mViewInBrowserUrl;
    
    /**
     * Maps a delivery statistics reference to its short URL ID. It is set back to null when the
     * last entry is removed, so null and empty both mean no public view-in-browser URL.
     */
    private volatile TreeMap<Integer, String> mShortURLIds;
    /**
     * Parameter name under which enablePublicViewInBrowser appends encrypted forward-to-friend
     * data; null skips that parameter.
     */
    private volatile String mForwardToFriendVIBPlaceholder;      
    
    /** IDs of all jobs being predecessors of this job */
    private volatile TreeSet<String> mJobSequencePredecessorIds;
    /**
     * Authorization data. retrySending replaces it, and for schedules other than timed auto it
     * reuses the previous authorizer reference from it.
     */
    private volatile ZAuthorizeSendData mAuthorizeSendData;
    private volatile MailJobExportOriginInfo mExportOrigin;
    
    /**
     * Rejected recipient counts per reason. The map is null until the first
     * setRejectedRecipientsCount and again after resetRejectedRecipientsCount; the getters count
     * null as zero.
     */
    private volatile EnumMap<RejectionReason, Integer> mRejectedRecipientsCount;
    private volatile BufferedMailJobEventCounts mBufferedEventCounts;
    
    /**
     * Transient, so it is false after loading. When true, getWorkflowStepState treats content
     * through test send as complete, and reopenJob accepts authorized jobs.
     */
    private transient volatile boolean mSettingsDefinedAutomatically;
    
    /**
     * Custom expected open rate. When it is null, getExpectedViewRate falls back to the owner's
     * scope preferences.
     */
    private volatile Double mCustomExpectedOpenRate;
    private volatile Double mCustomExpectedBounceRate;
    private volatile Double mCustomExpectedClickRate;
    
    /**
     * Timestamp used by sendTrackingStatisticsNotification when the caller supplies none.
     */
    private volatile Long mReadyForReportingTimestamp;
    
    private volatile Date mSendDate;
    private volatile int mSentRecipientsCount;
    /**
     * Failure description. closeAsHandled overwrites it only when it is given one, and
     * retrySending and reopenJob clear it.
     */
    private volatile ZErrorInfo mSendFailureDescription;
    private volatile BounceInfo mBounceStatistics;
    /**
     * Resume data for a delivery. closeAsHandled and reopenJob call cleanupComplete on it before
     * dropping it.
     */
    private volatile ResumeSendingInfo mResumeSendingInfo;    
    /**
     * Token of the registered externally triggered action, replaced by
     * createNewDeliveryTriggerToken.
     */
    private volatile String mDeliveryTriggerToken;
    
    //for each tag ID (key) it is the tag name (value)
    private volatile Hashtable<Integer, String> mActionTrackingTags;
    /**
     * Cookie info for action tracking; setting it does not mark the job modified.
     */
    private volatile String mActionTrackingCookieInfo;
    
    /**
     * Transient counter for sending; setting it does not mark the job modified.
     */
    private transient volatile Counter mSendCounter;
    
    /**
     * Transient sender of a running delivery. setmMailJobSender asserts that it alternates between
     * null and non-null, and stopSending aborts it.
     */
    private transient volatile MailJobSender mMailJobSender;
    
    /**
     * Transient components. loadJob reads each one from its own store key, and the archive readers
     * read them from the stream after the job object. mRecipients may be a TargetGroupRecipients
     * wrapper around the inner recipients.
     */
    private transient volatile RecipientsBase mRecipients;
    private transient volatile Content mContent;    
    /**
     * Set by setAnyLandingPageContainsSubscribeURL. isConversionsPossible accepts it instead of a
     * subscribe URL in the variant.
     */
    private volatile boolean mAnyLandingPageContainsSubscribeURL;
    @NotNull
	private volatile MailJobVariantCollection mContentVariants = new MailJobVariantCollection();
    private transient volatile TrackingInfo mTrackingInfo;
    private transient volatile SenderInfo mSender;
    private transient volatile TestSendInfo mTestSendInfo;    
    private transient volatile com.mitevik.lui.model.v06.ScheduleInfo mScheduleInfo;
    
    /**
     * Transient facade, re-created after every load and archive read.
     */
    private transient volatile TeamCollaborationFacade mCollaboration;

    /**
     * STORE_KEY_PREFIX plus the job ID is the store key of the job object. The session keys are
     * built from the string form of MailJob.class, which starts with "class ". The separators are
     * tab, carriage return, line feed, space, comma and semicolon.
     */
    public static final String
    STORE_KEY_PREFIX = "it.MailJob.",
    SESSION_KEY = MailJob.class + ".#SESSION_KEY", //session attribute = currently selected job
    FOLLOW_UP_SOURCE_JOB_SESSION_KEY = MailJob.class + ".#FOLLOW_UP_SOURCE_SESSION_KEY", //session attribute = source mail job of currently created follow-up job
    ALLOWED_NOTIFY_ADDRESS_SEPARATORS = "\t\r\n ,;";
    
    /**
     * Titles longer than this are shortened in readFromArchive and createTitle.
     */
    public static final int MAX_TITLE_LENGTH = 255;
    
    @Deprecated
    private String mNotifyAddresses;
    /**
     * Lock-target classes treated as a lower level than MailJob. The static block extends this set
     * with the lower-level sets of each listed class.
     */
    @SuppressWarnings("rawtypes")
    public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES_FOR_MAIL_JOB = Util.asHashSet(new Class[]{MailJobComponent.class,
            ListContainerCache.MultiContainerLock.class, User.class});
    /**
     * The same set without MailJobComponent and its supertypes. detectPossibleDeadlock checks
     * locked components itself, against their owning job.
     */
    private static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES_FOR_MAIL_JOB_WITHOUT_MAIL_JOB_COMPONENT = new HashSet<Class<? extends Sync.LockTargetBase>>();
    /**
     * Deprecated fields read only by convertToV51 and convertToV47. convertToV51 sets two of them
     * to null.
     */
    @Deprecated
    private volatile String mViewInBrowserContent;
    @Deprecated
    private volatile String mAltTextForFTFMessageAfterSocialMediaPublishing;
    @Deprecated
    private volatile Integer mUnsubscribeCount;
    /**
     * Runs after the field initializers above, so the first set exists before it is extended and
     * filtered.
     */
    static
    {
        LOWER_LEVEL_LOCK_CLASSES_FOR_MAIL_JOB.addAll(MailJobComponent.LOWER_LEVEL_LOCK_CLASSES);
        LOWER_LEVEL_LOCK_CLASSES_FOR_MAIL_JOB.addAll(ListContainerCache.MultiContainerLock.LOWER_LEVEL_LOCK_CLASSES);
        LOWER_LEVEL_LOCK_CLASSES_FOR_MAIL_JOB.addAll(User.LOWER_LEVEL_LOCK_CLASSES);
	// Filtering runs after all three addAll calls, so the second set reflects every lower-level
	// class added.
	for (Class<? extends Sync.LockTargetBase> c: MailJob.LOWER_LEVEL_LOCK_CLASSES_FOR_MAIL_JOB)
        {
            // isAssignableFrom is true for MailJobComponent itself and for every class or
            // interface it extends, so all of those are left out.
            if (!c.isAssignableFrom(MailJobComponent.class))
            {
        	MailJob.LOWER_LEVEL_LOCK_CLASSES_FOR_MAIL_JOB_WITHOUT_MAIL_JOB_COMPONENT.add(c);
            }
        }	
    }
  
    /**
     * Works like Predicate, but test may throw the checked exceptions that job response condition
     * checks raise. getHostedObjectRecipientsSource takes one, passed as a method reference.
     */
    private interface JobResponseConditionPredicate
    {
        boolean test(JobResponseConditions conditions) throws InternalServerException, JobResponseRecipients.OriginalJobDeletedException;
    }
    
    /**
     * Creates a NEW job from the owner's default preferences, without persisting it; store() does
     * that. pOwner must be non-null because preferences, recipient types and the tracking preset
     * are read from it.
     */
    public MailJob(String pID, String pIDPrefix, String pTitle, String pFolderSeqNo, GregorianCalendar pDueDate, 
        int pAutoArchiveThreshold, @NotNull User pOwner, ABSplitJob fromSplit) 
    throws InternalServerException, RecipientsType.RecipientsTypeRestrictionException, SQLException
    {
	// The job is the root component, so its own owning job is null; writeToArchive asserts this.
	super(null);
	PreferencesUser userPrefs = PreferencesUser.getPreferences(pOwner);
		
        mID = pID;
        mIDPrefix = pIDPrefix;
        mTitle = pTitle;
        mCreatorInstanceID = LUIMain.getInstanceID();
        mFolderSeqNo = pFolderSeqNo;
        mDueDate = pDueDate;
	// Read from the owner's defaults before the components exist.
	mKeepTestDeliveryState = userPrefs.getDefaultEntry(PreferencesUser.Key.JOB__KEEP_TEST_DELIVERY_STATE, false);
        
        mAutoArchiveThreshold = pAutoArchiveThreshold;
	mOwner = pOwner;
        mState = StateType.NEW;

	// Created first, since the sender and the collaboration facade only need the job reference.
	mSender = new SenderInfo(this);
	mCollaboration = new TeamCollaborationFacade(this);
	
	// An A/B split variant takes its recipients from the parent split, so the preference-driven
	// choice below is skipped.
	if (fromSplit != null)
        {
	    mRecipients = new ABSplitJobVariantRecipients(this,fromSplit);
        }
	else
	{
	    // The preferred type is looked up by name; an unknown or missing name falls back to
	    // Defaults.RECIPIENT_TYPE.
	    String strRecipientType = (String) userPrefs.getDefaultEntry(PreferencesUser.Key.JOB__RECIPIENTS__TYPE);
	    RecipientsType rType = RecipientsType.getTypeByName(strRecipientType);
	    if (rType == null)
	    {
	        rType = Defaults.RECIPIENT_TYPE;
	    }
	    // Asks first with true. If that is restricted for this owner, it asks again with false,
	    // and a restriction on the second call propagates out of the constructor.
	    try
	    {
	        rType = rType.getFirstEnabledForStandardMailJob(pOwner, true);
	    }
	    catch (RecipientsType.RecipientsTypeRestrictionException ex)
	    {
	        rType = rType.getFirstEnabledForStandardMailJob(pOwner, false);
	    }
	
	    // Each recipients type maps to its own class; any type not listed below gets
	    // CSVListRecipients.
	    if (rType == RecipientsType.LISTSERV_LIST)
            {
        	mRecipients = new ListservListRecipients(this);
            }
	    else if (rType == RecipientsType.LISTSERV_SELECT)
            {
        	mRecipients = new ListservSelectRecipients(this);
            }
	    else if (rType == RecipientsType.SIMPLE_HOSTED)
	    {
		//simple hosted recipients are set up as target group recipients
		mRecipients = new TargetGroupRecipients(this);
		// The empty target group, with an empty GeneralInfo, is pushed through the same form path
		// a user edit takes, so the recipients are filled by beanToModel rather than set directly.
		TargetGroupRecipientsForm hostedRecipientsForm = new TargetGroupRecipientsForm(null);
		TargetGroupHostedRecipientListRecipientsDetailsForm detailsForm = 
	    		new TargetGroupHostedRecipientListRecipientsDetailsForm(this.mEditLockHolderSession);
	        try
	        {
	            detailsForm.setmTargetGroup(new TargetGroupHostedRecipientList(new GeneralInfo("",""), false));
	            hostedRecipientsForm.setmTargetGroupDetails(detailsForm);
	            mRecipients.beanToModel(hostedRecipientsForm, pOwner, false);
	        }
	        catch (ActionFormModelBase.ModelExternallyModifiedException ex)
	        {
	            // A concurrent-modification failure cannot be resolved during construction, so it
	            // becomes an internal error.
	            throw new InternalServerException("Unable to prepare recipients for new mail job", ex);
	        }    		
	    }
	    else if (rType == RecipientsType.TARGET_GROUP)
            {
        	mRecipients = MailJobUtil.createEmptyTargetGroupRecipients(this);
            }
	    else if (rType == RecipientsType.LUI_DB)
            {
        	mRecipients = new DBListRecipients(this);
            }
	    else if (rType == RecipientsType.JOB_RESPONSE)
            {
		mRecipients = new JobResponseRecipients(this);
            }
	    else
            {
		mRecipients = new CSVListRecipients(this);
            }
	}

	// Content is built before the test send info because the test send info takes the content's
	// subject.
	mContent = new PlainContent(this,userPrefs);
	mTestSendInfo = new TestSendInfo(this,userPrefs.getDefaultEntry(
		PreferencesUser.Key.JOB__TEST_SENDING__TESTLINE,""),mContent.getmSubject());
	
	// An owner tracking preset wins; otherwise the tracking settings are read from the owner's
	// preferences.
	TrackingPreset preset = pOwner.getTrackingPreset();
	if (preset != null)
        {
	    mTrackingInfo = new TrackingInfo(this, preset, mOwner);
        }
	else
	{
	    TrackingPreferencesFacade trackCustom = new TrackingPreferencesFacade();
	    trackCustom.read(userPrefs);
	    mTrackingInfo = new TrackingInfo(this, trackCustom, mOwner);
	}
	
	// The schedule type comes from preferences, falling back to Defaults.SCHEDULE_TYPE.
	mScheduleInfo = new com.mitevik.lui.model.v06.ScheduleInfo(this, userPrefs.getDefaultEntry(
    		PreferencesUser.Key.JOB__SCHEDULE__TYPE,Defaults.SCHEDULE_TYPE));
        // Runs last because it uses mID, mOwner and the variant check, which are all set above.
        initUserRights(userPrefs);
        // Marks the new job so that the first store writes the job object.
        mIsModified = true;
    }
    
    /**
     * Only EXTENDED repeat jobs qualify. An authorized A/B split variant qualifies only while its
     * parent split has no auto-select settings. Other jobs qualify when AUTHORIZED, FAILED or
     * HANDLED_OK.
     */
    public boolean isEditAutoRepeatSettingsSupported() throws InternalServerException
    {
    	try (Lock mailJobReadLock = Sync.getReadLock(this))
    	{
    		if (mScheduleInfo.getmRepeatType() == DeliveryRepeatType.EXTENDED)
    		{
	    		if (isABSplitVariantJob() && (mState == StateType.AUTHORIZED)	)
				{
	    			ABSplitJob abSplit = LUIMain.getJobCache().getABSplitJob(getParentABSplitJobID());
					return (abSplit.getmAutoSelectSettings() == null);
				}
				
				return (mState == StateType.AUTHORIZED)
		    		||
		    		(mState == StateType.FAILED)
		    		||
		    		(mState == StateType.HANDLED_OK);
    		}
    		else
    		{
    			return false;	
    		}
    	}
    }
    
    /**
     * Active means HANDLED_OK with EXTENDED repeat, a stop date that is null or still in the
     * future, and a repeat-until date that is null or still in the future. Example: a null stop
     * date with repeat-until tomorrow gives true; repeat-until yesterday gives false.
     */
    public boolean isActiveAutoRepeatDelivery()
    {
    	try (Lock mailJobReadLock = Sync.getReadLock(this))
    	{
    		boolean result = (mState == StateType.HANDLED_OK) && (mScheduleInfo.getmRepeatType() == DeliveryRepeatType.EXTENDED);
    		
    		if (!result)
    		{
    			return false;
    		}
    		
    		GregorianCalendar currentDate = new GregorianCalendar();
    		GregorianCalendar repeatUntil = mScheduleInfo.getmRepeatUntil(); 
			result = (mScheduleInfo.getmExtendedDeliveryStopDate() == null) || mScheduleInfo.getmExtendedDeliveryStopDate().after(currentDate);
			return result && ((repeatUntil == null) || repeatUntil.after(currentDate));
		}
    }
    
    /**
     * Suspended needs a stop date already in the past; the repeat-until date is not consulted. A
     * stop date equal to the current millisecond makes neither this method nor
     * isActiveAutoRepeatDelivery true.
     */
    public boolean isSuspendedAutoRepeatDelivery()
    {
	try (Lock mailJobReadLock = Sync.getReadLock(this))
    	{
	    boolean result = (mState == StateType.HANDLED_OK) && (mScheduleInfo.getmRepeatType() == DeliveryRepeatType.EXTENDED);
    		
	    if (!result)
	    {
		return false;
	    }
		
	    result = (mScheduleInfo.getmExtendedDeliveryStopDate() != null) && (mScheduleInfo.getmExtendedDeliveryStopDate().getTimeInMillis() < System.currentTimeMillis());
	    return result;
	}
    }

    /**
     * Reads the chain's rows ordered by position descending and keeps the first job ID, which is
     * the one at the highest position. Example: positions 1, 2 and 3 with the job at 3 gives true,
     * and with the job at 2 gives false. A database error becomes an InternalServerException.
     */
    public static boolean isLastJobInAutoRepeatChain(MailJob job) throws InternalServerException
    {
    	String lastJobID = null;
        	    	 
        String queryString = 
        	    	 "select "+
        	    	 AutoRepeatInfoTable.Col.JOB_ID+
        	    	 ", "+
        	     	 AutoRepeatInfoTable.Col.POS_IN_CHAIN+
        	     	 " from "+
        	     	 AutoRepeatInfoTable.name()+
        	     	 " where "+
        	     	 AutoRepeatInfoTable.Col.CHAIN_ID+
        	     	 "=? order by "+AutoRepeatInfoTable.Col.POS_IN_CHAIN+
        	     	 " desc";
    	    	 
        // Lets the database plugin limit the result to one row; only the first row is read in any
        // case.
        queryString = LUIMain.getMainDBPlugin().optimizeSQLForLimitedResultRows(queryString, 1);
    	    	
        try (Connection conn = LUIMain.getMainDBConnection())
        {
        	try (PreparedStatement stmt = conn.prepareStatement(queryString))
        	{
        	    stmt.setString(1,job.getmAutoRepeatChainID());
        	
        	    try (ResultSet rs = stmt.executeQuery())
        	    {
        	        if (rs.next())
        	        {
			    lastJobID = rs.getString(1);
        	        }
        	    }
        	}
        }
        catch (SQLException e)
        {
	    throw new InternalServerException(e);
        }
	    
        // When no row is found, lastJobID stays null for this comparison.
        return Util.areObjectsEqual(lastJobID, job.getmID());                	    	   
    }
    
    /**
     * Identifies the job's own journal entries as JOB entries.
     */
    @Override
    protected MailJobComponentType getComponentType()
    {
	return MailJobComponentType.JOB;
    }
    
    /**
     * @param pFilterForm optional parameter specifying what events shall be put into the journal
     * @return A TreeSet of journal entries of all mail job components, ordered by their timestamps; 
     * or null if no entries pass the filter
     */
    public TreeSet<MailJobComponentJournalEntry> getFullJournal(MailJobJournalFilterForm pFilterForm)
    {
    	// Entries are ordered by timestamp; entries with the same timestamp are all kept, in the
    	// order in which they are added.
    	try (Lock mailJobReadLock = Sync.getReadLock(this))
    	{
    		// The comparator keeps state: an IdentityHashMap numbers entries in the order it first
    		// sees them. Distinct entries with equal timestamps therefore never compare as 0, and
    		// none is dropped as a duplicate; only the very same object compares equal to itself.
    		TreeSet<MailJobComponentJournalEntry> journalEntries = new TreeSet<MailJobComponentJournalEntry>(
    				new Comparator<MailJobComponentJournalEntry>()
    				{
    					// Grows by one for each distinct entry and lives as long as this TreeSet.
    					private final IdentityHashMap<MailJobComponentJournalEntry, Integer> mSeenOrder = new IdentityHashMap<MailJobComponentJournalEntry, Integer>();

    					public int compare(MailJobComponentJournalEntry o1, MailJobComponentJournalEntry o2)
    					{
    						if (o1.mTimestamp < o2.mTimestamp) return -1;
    						if (o1.mTimestamp > o2.mTimestamp) return 1;
    						// The entry already in the set is numbered before the new one.
    						int order2 = seenOrderOf(o2);
    						// Example: A and B share a timestamp. Inserting A into the empty set
    						// compares A with itself, so A is numbered 0. Inserting B compares B
    						// with A; A keeps 0, B gets 1, and the positive result sorts B after
    						// A.
    						return Integer.compare(seenOrderOf(o1), order2);
    					}

    					// On first sight an entry gets the next number, equal to the current map
    					// size; later calls return the stored number.
    					private int seenOrderOf(MailJobComponentJournalEntry pEntry)
    					{
    						Integer order = mSeenOrder.get(pEntry);
    						if (order == null)
    						{
    							order = mSeenOrder.size();
    							mSeenOrder.put(pEntry, order);
    						}
    						return order;
    					}
    				}
    		);
    	
    		// The add order fixes the order among equal timestamps: job entries first, then
    		// recipients, content, sender, tracking, test send and schedule. The outer recipients
    		// object is used here, not the inner one from getmRecipients.
    		MailJobUtil.addEntriesToJournal(journalEntries, getJournalEntries(), pFilterForm);
    	
    		MailJobUtil.addEntriesToJournal(journalEntries, mRecipients.getJournalEntries(), pFilterForm);
    	
    		MailJobUtil.addEntriesToJournal(journalEntries, mContent.getJournalEntries(), pFilterForm);
    	
    		MailJobUtil.addEntriesToJournal(journalEntries, mSender.getJournalEntries(), pFilterForm);
    	
    		MailJobUtil.addEntriesToJournal(journalEntries, mTrackingInfo.getJournalEntries(), pFilterForm);
    	
    		MailJobUtil.addEntriesToJournal(journalEntries, mTestSendInfo.getJournalEntries(), pFilterForm);
    	
    		MailJobUtil.addEntriesToJournal(journalEntries, mScheduleInfo.getJournalEntries(), pFilterForm);

    		// An empty result is reported as null, not as an empty set.
    		return (journalEntries.isEmpty() ? null : journalEntries);
    	}
    }

    /**
     * Collects the distinct user strings of all journal entries, sorted by the TreeSet. An empty
     * journal yields an empty set, not null.
     */
    public TreeSet<String> getUserStringsFromJournal()
    {
    	TreeSet<String> userStrings = new TreeSet<String>();
    	    	
    	TreeSet<MailJobComponentJournalEntry> fullJournal = getFullJournal(null);
    	if (fullJournal != null)
        {
    		for (MailJobComponentJournalEntry entry: fullJournal)		
	        {
	    		userStrings.add(entry.mUserInfo);
	        }
        }
    	    	
    	return userStrings;
    }
        
    /**
     * Lists the component types whose journal is non-null, in fixed order from JOB to SCHEDULE.
     */
    public Vector<MailJobComponentType> getComponentTypesFromJournal()
    {
    	try (Lock mailJobReadLock = Sync.getReadLock(this))
    	{
    		Vector<MailJobComponentType> retVal = new Vector<MailJobComponentType>();
		
    		if (getJournalEntries() != null) retVal.add(MailJobComponentType.JOB);
		
    		if (mRecipients.getJournalEntries() != null) retVal.add(MailJobComponentType.RECIPIENTS);
    	
    		if (mContent.getJournalEntries() != null) retVal.add(MailJobComponentType.CONTENT);
    	
    		if (mSender.getJournalEntries() != null) retVal.add(MailJobComponentType.SENDER);

    		if (mTrackingInfo.getJournalEntries() != null) retVal.add(MailJobComponentType.TRACKING);

    		if (mTestSendInfo.getJournalEntries() != null) retVal.add(MailJobComponentType.TEST_SEND);

    		if (mScheduleInfo.getJournalEntries() != null) retVal.add(MailJobComponentType.SCHEDULE);

    		return retVal;
    	}
	}
    
    public MailJobExportOriginInfo getmExportOrigin()
    {
	return mExportOrigin;
    }
    
    /**
     * Every call marks the job modified, even with an unchanged value.
     */
    public void setmExportOrigin(MailJobExportOriginInfo pExportOrigin)
    {
	try (Lock mailJobWriteLock = Sync.getWriteLock(this))
    	{
	    mExportOrigin = pExportOrigin;
	    mIsModified = true;
    	}	
    }
    
    /**
     * Reads the IDs of follow-up jobs whose source is this job. The result is empty, not null,
     * when there are none, and SQL errors are wrapped.
     */
    @NotNull
    public Collection<String> getFollowUpJobIDs(Connection pConn) throws InternalServerException
    {
	// ConnectionGetter wraps the given connection, and its mConn is used for every statement.
	try (ConnectionGetter conn = new ConnectionGetter(pConn))
        {
	    try (PreparedStatement s = conn.mConn.prepareStatement(
		    "select "+FollowUpJobsTable.Col.FOLLOWUP_JOB_ID+
		    " from "+FollowUpJobsTable.get().getName()+
		    " where "+FollowUpJobsTable.Col.JOB_ID+"=?"))
            {
		s.setString(1, mID);
		Vector<String> followUpJobIDs = new Vector<String>();
		try (ResultSet rs = s.executeQuery())
		{
		    while (rs.next())
    		    {
			String followUpJobID = rs.getString(1);
			followUpJobIDs.add(followUpJobID);
    		    }
		}
				
		return followUpJobIDs;
            }
        }
	catch (SQLException ex)
	{
	    throw new InternalServerException("Unable to update follow-up job relations",ex);
	}
    }
    
    /**
     * Points this job's recipients and predecessor set from one source job to a replacement. For
     * A/B split variants the parent split is write-locked before this job; for other jobs absJob
     * stays null.
     */
    public void replaceSourceJob(String pOriginalSourceJobID, MailJob pReplacementJob, @Nullable CacheScope pCacheScope) throws InternalServerException
    {
	RecipientsBase innerRecipients = getmRecipients();
	
	ABSplitJob absJob = null;
	if (ABSplitJob.isVariantJobID(getmID()))
	{
	    //the AB split jobs recipients define those of the variant job
	    absJob = ((ABSplitJobVariantRecipients)innerRecipients).getmParentRecipients().getmMyJob();
	}
	RecipientsBase outerRecipients = getmOuterRecipients();
	
	try (Lock writeLock1 = Sync.getWriteLock(absJob); Lock writeLock2 = Sync.getWriteLock(this))
	{
	    // The outer recipients object receives the replacement, not the inner one.
	    outerRecipients.replaceSourceJob(pOriginalSourceJobID, pReplacementJob, pCacheScope);
    	
	    // A predecessor entry is swapped only when the old ID is present.
	    if (mJobSequencePredecessorIds != null)
	    {
		if (mJobSequencePredecessorIds.contains(pOriginalSourceJobID))
		{
		    mJobSequencePredecessorIds.remove(pOriginalSourceJobID);
		    mJobSequencePredecessorIds.add(pReplacementJob.getmID());
		}
	    }
	}
    }
    
    /**
     * Collects the IDs this job depends on: the recipients' source jobs, the linked predecessors
     * and, for REPEATED schedules, the preceding job in the auto-repeat chain. Returns null when
     * none of these yields an ID.
     */
    @Nullable
    public Collection<String> getSourceJobIDs(@Nullable CacheScope pCacheScope, Connection pConn) throws SQLException, InternalServerException
    {	
	RecipientsBase recip = getmRecipients();
	ABSplitJob myABSplitJob = null;
	// Variant jobs read-lock the parent split before this job.
	if (ABSplitJob.isVariantJobID(getmID()))
	{
	    //the A/B split job must be locked before this variant job
	    ABSplitRecipients absplitRecip = ((ABSplitJobVariantRecipients)recip).getmParentRecipients();
	    myABSplitJob = absplitRecip.getmMyJob();
	}
	
	Collection<String> ret = null;
	try (Lock sourceRecipLock = Sync.getReadLock(myABSplitJob); Lock myLock = Sync.getReadLock(this))
	{
	    ret = recip.getSourceJobIDs(pCacheScope);
		
	    //take into account linked follow-up jobs
	    if (mJobSequencePredecessorIds != null)
            {
	        // The recipients may return null, so a set is created only when predecessors must be
	        // added.
	        if (ret == null)
                {
		    ret = new TreeSet<String>();
                }
		ret.addAll(mJobSequencePredecessorIds);
            }
	    //choose repeat-predecessor as dependency, if job is repeatable
	    if (this.getmScheduleInfo().getmRepeatType() == DeliveryRepeatType.REPEATED)
	    {
	    	String previousJobID = null;
	    	 
	    	// Self-join on the chain ID that lists rows of the same chain with a lower position
	    	// than this job, highest position first. Example: this job at position 4 with other
	    	// rows at 1 and 2 gives 2 as the first row, which is the one kept.
	    	String queryString = 
	    			"select autorpt_right."+
	    	    	 AutoRepeatInfoTable.Col.JOB_ID+
	    	    	 " from "+
	    	    	 AutoRepeatInfoTable.name()+
	    	    	 " autorpt_left, "+
	    	    	 AutoRepeatInfoTable.name()+
	    	    	 " autorpt_right where autorpt_left."+
	    	    	 AutoRepeatInfoTable.Col.CHAIN_ID+
	    	    	 " = autorpt_right."+
	    	    	 AutoRepeatInfoTable.Col.CHAIN_ID+
	    	    	 " and autorpt_left."+
	    	    	 AutoRepeatInfoTable.Col.JOB_ID+
	    	    	 " =? and autorpt_right."+
	    	    	 AutoRepeatInfoTable.Col.POS_IN_CHAIN+
	    	    	 " < autorpt_left."+
	    	    	 AutoRepeatInfoTable.Col.POS_IN_CHAIN+
	    	    	 " order by autorpt_right."+
	    	    	 AutoRepeatInfoTable.Col.POS_IN_CHAIN+
	    	    	 " DESC";
	    	    	 
	    	    	
	    	try (ConnectionGetter conn = new ConnectionGetter(pConn))
	        {
	    	    try (PreparedStatement pstmt = conn.mConn.prepareStatement(queryString))
	    	    {
	    		pstmt.setString(1,this.getmID());
	    	    		
	    		try (ResultSet rs = pstmt.executeQuery())
	    	        {
	    		    if (rs.next())
	    		    {
	    			previousJobID = rs.getString(1);
	    		    }
	    	        }
	    		// Only the first row counts; a job at the start of the chain has no row and adds
	    		// nothing.
	    		if (previousJobID != null)
	    		{
	    		    if (ret == null)
	                    {
	    			ret = new TreeSet<String>();
	                    }
	    		    ret.add(previousJobID);
	    		}
	    	    }
	        }
	    }
	}
	
	return ret;
    }
    
    /**
     * Reads the volatile set once, so a concurrent reset to null cannot strike between the null
     * check and the lookup.
     */
    public boolean isPredecessorJobID(String pJobID)
    {
	TreeSet<String> jobIDs = mJobSequencePredecessorIds;
	return jobIDs != null && jobIDs.contains(pJobID);
    }
    
    /**
     * Removes a predecessor and resets the set to null when it becomes empty, so null stays the
     * only form of no predecessors. setModified marks every component, so the following store
     * rewrites the whole job.
     */
    public void removePredecessorJobID(String pJobID) throws ZXObjectStoreException
    {
	try (Lock myWriteLock = Sync.getWriteLock(this))
	{
	    if (mJobSequencePredecessorIds != null)
            {
		mJobSequencePredecessorIds.remove(pJobID);
		if (mJobSequencePredecessorIds.isEmpty())
		{
		    mJobSequencePredecessorIds = null;
		}
            }
	    this.setModified();
	    this.store();
	}
    }
    
    /**
     * Adds a predecessor, creating the set on first use, and persists the job at once.
     */
    public void addPredecessorJobID(String pJobID) throws ZXObjectStoreException
    {
	try (Lock myWriteLock = Sync.getWriteLock(this))
	{
	    if (mJobSequencePredecessorIds == null)
            {
	        mJobSequencePredecessorIds = new TreeSet<String>();
            }
	    mJobSequencePredecessorIds.add(pJobID);
	    this.setModified();
	    this.store();
	}
    }
    
    /**
     * Rewrites the follow-up table rows in which this job is the follow-up: deletes them, inserts
     * one row per ID from getSourceJobIDs, then commits. The multi-job lock is taken before this
     * job's write lock.
     */
    public void updateSourceFollowUpRowsInDB(@Nullable CacheScope pCacheScope, Connection pConn) 
    throws SQLException, InternalServerException
    {
	try (Lock jobMultiLock = Sync.getLock(JobCache.MULTI_JOB_LOCK, this.getmOwner()))
	{
	    try (Lock writeLock = Sync.getWriteLock(this))
	    {
		try (ConnectionGetter conn = new ConnectionGetter(pConn))
                {
        	    //remove any already existing relations where this job is a follow-up
        	    try (PreparedStatement s = conn.mConn.prepareStatement(
        		    "delete from "+FollowUpJobsTable.get().getName()+
        		    " where "+FollowUpJobsTable.Col.FOLLOWUP_JOB_ID+"=?"))
                    {
        		s.setString(1, mID);
        		s.executeUpdate();
                    }
            	    
        	    //insert new entries for the job sources
        	    Collection<String> sourceJobIDs = getSourceJobIDs(pCacheScope, conn.mConn);
        	    if (sourceJobIDs != null)
                    {
        		// The table's insert statement takes the source job ID as parameter 1 and this
        		// job's ID as parameter 2.
        		try (PreparedStatement s = conn.mConn.prepareStatement(FollowUpJobsTable.get().getTableDefinition().getInsertSQL()))
                        {
            		for (String sourceJobID: sourceJobIDs)
                        {
            		    s.setString(1, sourceJobID);
            		    s.setString(2, this.getmID());
            		    s.executeUpdate();
                        }
                        }
		    }
		    // The delete and the inserts are committed together here.
		    conn.commit();
                }
            }
        }
    }
    
    /**
     * Applies the owner's default collaboration rights. For each user ref in the preference table
     * whose user still exists and shares the owner's scope, that user's rights on this job are
     * set. A null preference entry applies nothing.
     */
    public void initUserRights(PreferencesUser pPrefs) throws SQLException
    {
	try (Lock myLock = Sync.getWriteLock(this))
    	{
	    //complete collaboration rights if set in default preferences
	    @SuppressWarnings("unchecked")
	    Hashtable<Integer, Integer> collaborationPrefs = (Hashtable<Integer, Integer>) 
		    pPrefs.getDefaultEntry(PreferencesUser.Key.JOB__COLLABORATION);
	    if (collaborationPrefs != null)
            {
	        Enumeration<Integer> userRefs = collaborationPrefs.keys();
		while (userRefs.hasMoreElements())
                {
		    Integer userRef = userRefs.nextElement();
		    User user = LUIMain.getUserCache().getUser(userRef);
            	    if (user != null)
                    {
        		if (user.isSameScope(mOwner))
    			{
			    Integer rightFlag = collaborationPrefs.get(user.getmRef());
			    if (rightFlag != null)
        		    {
				int rightFlags = rightFlag;
				
				// MANAGE_VARIANTS only allowed for A/B split variant jobs
				if (!isABSplitVariantJob())
				{
				    // The mask clears only MANAGE_VARIANTS. Example: flags holding MANAGE_VARIANTS
				    // plus one other right keep only that other right.
				    rightFlags = rightFlags & ~(UserRightType.MANAGE_VARIANTS.mValue);
				}

				user.setRightsForJob(mID, new UserRightType(rightFlags));
        		    }
    			}
                    }
                }
            }
	}
    }
    
    /**
     * Copies each group member's rights from the source job to this job. Members with no rights on
     * the source job get null rights here. SQL, remote and store errors are wrapped.
     */
    public void initUserRightsDuringJobCopy(String pSrcJobID) throws InternalServerException
    {	
	try
	{
	    try (Lock myWriteLock = Sync.getWriteLock(this))
	    {
	        Vector<UserAccount> accounts = LUIMain.getAccountValidator().getAccountsInGroup(getmOwner());
	        for (int i=0; i < accounts.size(); i++)
                {
		    UserAccount account = accounts.elementAt(i);
		    User user = LUIMain.getUserCache().getUser(account.getmSeqNo());
		    if (user != null)
                    {
			UserRightType srcJobRights = user.getRightsForJob(pSrcJobID);
			if (srcJobRights != null)
        		{
                	    // Non-owners keep the source job's bit mask unchanged.
                	    int dstJobRights = srcJobRights.mValue; 
                	    if (user.hasUserRight(UserRightType.ROLE_OWNER))
                	    {
                		//if this user is owner, remove assign and delete rights taken over from the source job
                            	dstJobRights = (dstJobRights 
                                		& ~(UserRightType.ASSIGN.mValue) 
                                		& ~(UserRightType.DELETE_HANDLED.mValue) 
                                		& ~(UserRightType.DELETE_NEW.mValue));
                	    }
            	    	    user.setRightsForJob(mID, new UserRightType(dstJobRights));
                	}
        		else
                	{
                	    user.setRightsForJob(mID, null);
                	}
                    }
                }
	    }
	}
	catch (SQLException | ZXRemoteException | ZXObjectStoreException ex)
	{
	    throw new InternalServerException(ex);
	}
    }
    
    /**
     * @param pEntry entry of job cache for the job to load
     * @return job loaded from disk or null if not found
     */
    public static MailJob loadJob(String pJobID, SynchronizedMemoryCache.LoadingEntry<MailJob> pEntry, User pOwner, String pFolderSeqNo) throws InternalServerException
    {
        // The job object and each of the six components come from separate store keys: the job
        // under STORE_KEY_PREFIX plus the ID, each component under its own prefix plus the ID. The
        // transient owner and folder number come from the arguments, and the collaboration facade
        // is rebuilt.
        try
        {
            MailJob mailJob = (MailJob) LUIMain.getStore().get(STORE_KEY_PREFIX + pJobID);
            if (mailJob == null) return null;
            // The cache entry receives the job before its components are read.
            pEntry.mValue = mailJob;

            mailJob.mOwner = pOwner;
            mailJob.mFolderSeqNo = pFolderSeqNo;

            mailJob.mRecipients = (RecipientsBase) LUIMain.getStore().get("it.Recipients." + pJobID);
            mailJob.mContent = (Content) LUIMain.getStore().get("it.Content." + pJobID);
            mailJob.mSender = (SenderInfo) LUIMain.getStore().get("it.SenderInfo." + pJobID);
            mailJob.mTrackingInfo = (TrackingInfo) LUIMain.getStore().get("it.TrackingInfo." + pJobID);
            mailJob.mTestSendInfo = (TestSendInfo) LUIMain.getStore().get("it.TestSendInfo." + pJobID);
            mailJob.mScheduleInfo = (com.mitevik.lui.model.v06.ScheduleInfo) LUIMain.getStore().get("it.ScheduleInfo." + pJobID);

            mailJob.mCollaboration = new TeamCollaborationFacade(mailJob);
            
            // A serialized job that lacked this field deserializes with null, since field
            // initializers do not run on deserialization.
            if (mailJob.mContentVariants == null)
            {
        	mailJob.mContentVariants = new MailJobVariantCollection();
            }

            return mailJob;
        }
        catch (ZXObjectStoreException e)
        {
            throw new InternalServerException("Unable to load mail job with id " + 
        	    pJobID, e);
        }
    }
    
    /**
     * True when the job or any of its six components is modified; evaluation stops at the first
     * true.
     */
    @Override
    public boolean isModified()
    {
    	try (Lock mailJobReadLock = Sync.getReadLock(this))
    	{
    		return super.isModified() ||
        
    				mRecipients.isModified() ||
        
    				mContent.isModified() ||
        
    				mSender.isModified() ||
        
		    		mTrackingInfo.isModified() ||
        
		    		mTestSendInfo.isModified() ||
        
    				mScheduleInfo.isModified();
    	}
    }

    /**
     * Marks the job and every component modified, including the inner recipients of a target group
     * wrapper, which are a separate object and are marked on their own.
     */
    @Override
    public MailJobComponent setModified()
    {
    	try (Lock mailJobWriteLock = Sync.getWriteLock(this))
    	{
	    	mIsModified = true;
	    	mRecipients.setModified();
	    	if ((mRecipients instanceof TargetGroupRecipients) && (((TargetGroupRecipients)mRecipients).getmInnerRecipients() != null))
	    	{
	    	    ((TargetGroupRecipients)mRecipients).getmInnerRecipients().setModified();
	    	}
	    	mContent.setModified();
	    	mSender.setModified();
	    	mTrackingInfo.setModified();
	    	mTestSendInfo.setModified();
	    	mScheduleInfo.setModified();
    	}
    	return this;
    }
    
    /**
     * Complete only when all six components report complete; the job's own fields play no part.
     */
    @Override
    public boolean ismComplete()
    {
    	try (Lock mailJobReadLock = Sync.getReadLock(this))
    	{
	    	return mRecipients.ismComplete() &&
	    	
	    	       mContent.ismComplete() &&
	    	       
	    	       mSender.ismComplete() &&
	    	       
	    	       mTrackingInfo.ismComplete() &&
	    	       
	    	       mTestSendInfo.ismComplete() &&
	    	       
	    	       mScheduleInfo.ismComplete();   
	    }
    }
    
    /**
     * Each workflow step depends on all earlier ones. A step returns its own state when asked for,
     * and when it is incomplete every later step is DISABLED. Any state other than NEW disables
     * all steps. Example: with recipients complete and content incomplete, TRACKING gives DISABLED
     * and CONTENT gives INCOMPLETE.
     */
    public WorkflowStateType getWorkflowStepState(WorkflowStepType pStep)
    {
        if (mState != StateType.NEW)
	{
	    return WorkflowStateType.DISABLED;
	}
	
	//1. recipients: active if in status new; complete if recipients info is complete
	WorkflowStateType recipStepState = mRecipients.ismComplete()
		? WorkflowStateType.COMPLETE
			: WorkflowStateType.INCOMPLETE;
	if (pStep == WorkflowStepType.RECIPIENTS) return recipStepState;
	// Recipients are checked even when settings are defined automatically.
	if (recipStepState == WorkflowStateType.INCOMPLETE) return WorkflowStateType.DISABLED;
	
	//for A/B split variant jobs the schedule step only depends on the schedule info
	if (isABSplitVariantJob() && pStep == WorkflowStepType.SCHEDULE)
	{
	    // For variants the schedule step becomes reachable once recipients are complete, and the
	    // automatic-settings flag is not consulted.
	    WorkflowStateType scheduleStepState = mScheduleInfo.ismComplete()?
		    				WorkflowStateType.COMPLETE :
		    				WorkflowStateType.INCOMPLETE;
	    
	    return scheduleStepState;
	}
	
	//2. content: complete if content info is complete or settings are defined automatically
	WorkflowStateType contentStepState = !mSettingsDefinedAutomatically && !mContent.ismComplete()
	    				? WorkflowStateType.INCOMPLETE
	    					: WorkflowStateType.COMPLETE;
	
	if (pStep == WorkflowStepType.CONTENT) return contentStepState;
	if (contentStepState == WorkflowStateType.INCOMPLETE) return WorkflowStateType.DISABLED;
	
	//3. analytics: complete if analytics info is complete or settings are defined automatically
	WorkflowStateType analyticsStepState = !mSettingsDefinedAutomatically && !mTrackingInfo.ismComplete()
		    						? WorkflowStateType.INCOMPLETE
		    						: WorkflowStateType.COMPLETE;
    	    
	if (pStep == WorkflowStepType.TRACKING) return analyticsStepState;
	if (analyticsStepState == WorkflowStateType.INCOMPLETE) return WorkflowStateType.DISABLED;
	    
	//4. sender: complete if sender info is complete or settings are defined automatically
	WorkflowStateType senderStepState = !mSettingsDefinedAutomatically && !mSender.ismComplete()
		    				? WorkflowStateType.INCOMPLETE
		    				: WorkflowStateType.COMPLETE;
    	    
	if (pStep == WorkflowStepType.SENDER) return senderStepState;
	if (senderStepState == WorkflowStateType.INCOMPLETE) return WorkflowStateType.DISABLED;
    	    
	//5. schedule: complete if schedule info is complete or settings are defined automatically;
	//   skipped for the test send step of A/B split variant jobs
	if (!isABSplitVariantJob() || pStep != WorkflowStepType.TEST_SEND)
	{
	    WorkflowStateType scheduleStepState = !mSettingsDefinedAutomatically && !mScheduleInfo.ismComplete()
	    				? WorkflowStateType.INCOMPLETE
        					: WorkflowStateType.COMPLETE;
    	    
	    if (pStep == WorkflowStepType.SCHEDULE) return scheduleStepState;
	    if (scheduleStepState == WorkflowStateType.INCOMPLETE)
	    {
		return WorkflowStateType.DISABLED;
	    }
	}
    	    
    	//6. test send: complete if info is complete or settings are defined automatically
    	WorkflowStateType testSendStepState =!mSettingsDefinedAutomatically && !mTestSendInfo.ismComplete() 
		    						? WorkflowStateType.INCOMPLETE 
		    							: WorkflowStateType.COMPLETE;
		    
    	if (pStep == WorkflowStepType.TEST_SEND) return testSendStepState;
		    
    	//7. send authorization
    	if (testSendStepState == WorkflowStateType.INCOMPLETE)
    	{
    	    return WorkflowStateType.DISABLED;
    	}
    	// Authorization shares the test send state, since every earlier step was complete to reach
    	// this line.
    	if (pStep == WorkflowStepType.AUTHORIZE)
    	{
    	    return testSendStepState;
    	}
    	
    	// Reached only for a step value not handled above.
    	throw new Error("unknown workflow step");
    }
	    
    /**
     * Withdraws an authorization, for AUTHORIZED jobs only. The job leaves the send queue and
     * returns to NEW. For REPEATED schedules past the chain start (position above 0), the schedule
     * records revoke info. A journal entry, a logged store and a summary refresh follow.
     */
    public void revokeSendAuthorization(User pAuthorizer) throws MailJobUtil.IncorrectJobStateException, ZXObjectStoreException, InternalServerException
    {
    	try (Lock mailJobWriteLock = Sync.getWriteLock(this))
    	{
    	    if (mState != StateType.AUTHORIZED) throw new MailJobUtil.IncorrectJobStateException(this, mState);

    	    LUIMain.getSendQueue().removeJob(this);
    		
    	    setmState(StateType.NEW);
            
            if (mScheduleInfo.getmRepeatType() == DeliveryRepeatType.REPEATED)
            {
            	if(mAutoRepeatPosInChain > 0)
            	{
            		mScheduleInfo.storeAutoRepeatRevokeAuthorizationInfo();            		
            	}
            }
                
	    addEntryToJournal(pAuthorizer, MailJobComponentLifeCycleEvent.AUTHORIZATION_REVOKED, null, null);
    	    
    	    storeWithLogging(pAuthorizer);
    	    
    	    LUIMain.getJobCache().updateJobSummary(this, DummyConnection.GET_INTERNAL_CONNECTION);
    	}
	}
    
    /**
     * Only a job BEING_PROCESSED can be stopped. The running sender, if any, is told to abort;
     * mState is not changed here.
     */
    public void stopSending() throws MailJobUtil.IncorrectJobStateException
    {
	try (Lock mailJobWriteLock = Sync.getWriteLock(this))
        {
	    if (mState != StateType.BEING_PROCESSED) throw new MailJobUtil.IncorrectJobStateException(this, mState);
	    
	    if (mMailJobSender != null)
	    {
		mMailJobSender.abort();
	    }
	}
    }
    
    /**
     * Replaces the delivery trigger token of a TRIGGERED job. The action registered under the old
     * token is reused when it exists, and the job is stored afterwards.
     */
    public void createNewDeliveryTriggerToken()
    throws ZXObjectStoreException, MailJobUtil.IncorrectJobStateException
    {
        try (Lock mailJobWriteLock = Sync.getWriteLock(this))
        {
    	    // Since && binds tighter than ||, this throws unless the schedule is TRIGGERED and the
    	    // job is either AUTHORIZED or HANDLED_OK with EXTENDED repeat.
    	    if 
    	    (
    	    	(mScheduleInfo.getmScheduleType() != ScheduleType.TRIGGERED)
        		||
    		!((mState == StateType.HANDLED_OK) && (mScheduleInfo.getmRepeatType() == DeliveryRepeatType.EXTENDED))
    		&& !(mState == StateType.AUTHORIZED)
    	    )
    	    {
                throw new MailJobUtil.IncorrectJobStateException(this, mState);
            }
            
            TriggerableAction currentTriggerAction = ExternallyTriggeredAction.getAction(mDeliveryTriggerToken);
            
            //create a new action only if none is registered for the current token
            if (currentTriggerAction == null)
            {
		currentTriggerAction = new TriggerableMailJobDelivery(this);
            }
            
            //always reset the token, to invalidate any previously obtained URL
        	ExternallyTriggeredAction.unRegisterAction(mDeliveryTriggerToken);
		mDeliveryTriggerToken = ExternallyTriggeredAction.registerAction(currentTriggerAction, null);
            
    	    mIsModified = true;
    	    store();
    	}
	}
    
    /**
     * Returns the next extended delivery time in epoch milliseconds, or -1 when the schedule has
     * none.
     */
    public long getNextExtendedDeliverySendTime()
    {
	ZonedDateTime nextSendTime = mScheduleInfo.getNextExtendedDeliverySendTime();
	
	return nextSendTime == null ? -1 : nextSendTime.toInstant().toEpochMilli();	
    }
    
    /**
     * Requeues a FAILED job. The job becomes AUTHORIZED with its failure description cleared and
     * is stored. After the lock is released, its summary is refreshed and it is added to the send
     * queue. Returns true whenever it does not throw.
     */
    public boolean retrySending(User pAuthorizer) throws MailJobUtil.IncorrectJobStateException, ZXObjectStoreException,InternalServerException
    {
	try (Lock mailJobWriteLock = Sync.getWriteLock(this))
	{
	    if (mState != StateType.FAILED) throw new MailJobUtil.IncorrectJobStateException(this, mState);
	    
	    //for repeated deliveries the existing authorization is kept
	    if (mScheduleInfo.getmRepeatType() != DeliveryRepeatType.REPEATED)
	    {
    		  // Timed auto schedules get authorization data without an authorizer. Other schedules
    		  // reuse the previous authorizer reference, so mAuthorizeSendData must be non-null in
    		  // that case.
    		  if (mScheduleInfo.getmScheduleType() == ScheduleType.TIMED_AUTO)
	       	{
	       		setmAuthorizeSendData(new ZAuthorizeSendData(System.currentTimeMillis()));
	       	}
    		  else
    		  {
	       		  setmAuthorizeSendData(new ZAuthorizeSendData(System.currentTimeMillis(),mAuthorizeSendData.mSendAuthorizerUserRef));
    		  }	    		
	    }
	    
	    setmState(StateType.AUTHORIZED);
	    setmSendFailureDescription(null);
    	    
    	    storeWithLogging(pAuthorizer);
	}
	
        // The summary and send queue updates run outside the job lock.
        LUIMain.getJobCache().updateJobSummary(this, DummyConnection.GET_INTERNAL_CONNECTION);//update job in lists	
	
	LUIMain.getSendQueue().addJob(this, false);
    	
    	return true;
	}
    
    /* turns a job back to new state (only possible if state is failed, or authorized with automatically defined settings)*/
    public void reopenJob(User pUser) 
    throws MailJobUtil.IncorrectJobStateException, ZXObjectStoreException, SQLException, InternalServerException
    {
	// Locks are taken as the multi-job lock first, then this job's write lock.
	try (Lock multiLock = Sync.getLock(JobCache.MULTI_JOB_LOCK, pUser)) //we lock on other jobs, so take multi-job lock
        {
	    try (Lock writeLock = Sync.getWriteLock(this))
    	{
		// Passes for FAILED jobs, and for AUTHORIZED jobs only when settings were defined
		// automatically. Example: AUTHORIZED with the flag false throws.
		if (mState != StateType.FAILED && (mState != StateType.AUTHORIZED || !mSettingsDefinedAutomatically)) throw new MailJobUtil.IncorrectJobStateException(this, mState);
		    	
		//cleanup
		this.setmState(StateType.NEW);
		// Results of the earlier delivery attempt are cleared: failure description, rejected
		// counts, send date and resume data.
		this.setmSendFailureDescription(null);
		this.resetRejectedRecipientsCount();
		this.mSendDate = null;
		if (mResumeSendingInfo != null) 
		{
		    mResumeSendingInfo.cleanupComplete();
		    mResumeSendingInfo = null;
		}

		try
		{
		    // Runs the test-mode validation and preparation again on the reopened job.
		    this.validateAndPrepareBeforeSending(pUser, true);
		}
		catch(MessageForUserException mfue) {}// validation problems are ignored here
		this.addEntryToJournal(pUser, MailJobComponentLifeCycleEvent.JOB_REOPENED, null, null);
    	    
        	this.storeWithLogging(pUser);
    	
        	LUIMain.getJobCache().updateJobSummary(this, DummyConnection.GET_INTERNAL_CONNECTION);
    	
        	// The job's profile catalog entry and profile table are dropped after the state change
        	// is persisted.
        	try (Connection conn = LUIMain.getMainDBConnection())
    		{
        	    MailJobUtil.deleteProfileCatalogEntryAndProfileTableForJob(mID, -1, conn);
    		}
	    }
        }
    }
    
    public void closeAsFailed(@Nullable User pUser, @Nullable ZErrorInfo pSendFailureInfo) throws InternalServerException
    {
	closeAsHandled(StateType.HANDLED_FAILED, pUser, null, pSendFailureInfo);
    }
    
    public void closeAsOK(@Nullable User pUser, @Nullable MailJobComponentLifeCycleEvent pEvent) throws InternalServerException
    {
    	closeAsHandled(StateType.HANDLED_OK, pUser, pEvent, null);        
    }
    
    private void closeAsHandled(@NotNull StateType pStateType, @Nullable User pUser, 
    		@Nullable MailJobComponentLifeCycleEvent pEvent, @Nullable ZErrorInfo pSendFailureInfo) throws InternalServerException
    {
	// Callers must pass a state whose matching job list is HANDLED.
	assert pStateType.mMatchingJobList == JobListType.HANDLED;
	
	JobCache jobCache = LUIMain.getJobCache();

	ABSplitJob absJob = null;
	String absSplitJobID = ABSplitJob.getParentABSplitJobID(mID);
	if (absSplitJobID != null)
	{
	    absJob = jobCache.getABSplitJob(absSplitJobID);
	}

    	// The parent A/B split job, if any, is write-locked before this job; its summary is
    	// refreshed and it is stored along with this job.
    	try (Lock absSplitJobWriteLock = Sync.getWriteLock(absJob))
    	{
	    try (Lock writeLock = Sync.getWriteLock(this))
	    {
		setmState(pStateType);
		
		// A journal entry is written only when an event is given; closeAsFailed passes none.
		if (pEvent != null) addEntryToJournal(pUser, pEvent, null, null);

		// A null failure info keeps any existing description.
		if (pSendFailureInfo != null)
		{
		    setmSendFailureDescription(pSendFailureInfo);
		}

		if (mResumeSendingInfo != null)
		{
		    mResumeSendingInfo.cleanupComplete();
		    mResumeSendingInfo = null;
		}

		// Content autosaves are discarded, and the content is marked modified so the final
		// storeWithLogging rewrites it.
		mContent.removeAllAutoSaves();
		mContent.setModified();

		GregorianCalendar currentTime = new GregorianCalendar();            
		// Data protection cleanup runs unless an EXTENDED delivery may still repeat. Non-EXTENDED
		// jobs are cleaned up, and EXTENDED ones only after their repeat-until date has passed.
		// Example: EXTENDED with no repeat-until date is not cleaned up.
		if ((mScheduleInfo.getmRepeatType() != DeliveryRepeatType.EXTENDED) || 
			((mScheduleInfo.getmRepeatUntil() != null) && currentTime.after(mScheduleInfo.getmRepeatUntil())))
		{
		    cleanupForDataProtection();
		}

		jobCache.updateJobSummary(this, DummyConnection.GET_INTERNAL_CONNECTION);
		if (absJob != null)
		{
		    jobCache.updateABSplitJobSummary(absJob.getmID());
		    absJob.store(pUser, true);
		}

		storeWithLogging(pUser);
	    }	    
	}
	catch (ZXObjectStoreException e)
	{
	    // Store failures become InternalServerException naming the target state.
	    throw new InternalServerException("Error setting job to state" + pStateType, e);
	}
	
    }
    
    /**
     * Stores under the job's own ID and logs success for the given cache scope.
     */
    @Override
    public void storeWithLogging(@Nullable CacheScope pCacheScope) throws ZXObjectStoreException
    {
	try (Lock writeLock = Sync.getWriteLock(this))
    	{
	    this.store(mID);
	    LUIMain.sLogger.log(this, pCacheScope, "job stored successfully");
    	}
	}

    @Override
    public void store() throws ZXObjectStoreException
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
    	{
    	    this.store(mID);
    	}
	}
    
    /**
     * Writes the job object only when it is modified, clearing the flag first. The components are
     * asked to store under the same ID on every call.
     */
    @Override
    public void store(String pID) throws ZXObjectStoreException
    {
	try (Lock writeLock = Sync.getWriteLock(this))
    	{
    	    if (mIsModified)
            {
		mIsModified = false;
		    
		//the job is stored under the given ID, but keeps its own ID
		String storedJobID = mID;
		// Example: store("123") on job "77" writes key it.MailJob.123 whose stored mID is "123",
		// after which mID is "77" again. The write lock keeps other lock-holding code from seeing
		// the temporary value.
		mID = pID;
		LUIMain.getStore().put(STORE_KEY_PREFIX + pID,this);
		mID = storedJobID;
            }
    	    
    	    mRecipients.store(pID);
    	    mContent.store(pID);
    	    mSender.store(pID);
    	    mTrackingInfo.store(pID);
    	    mTestSendInfo.store(pID);
    	    mScheduleInfo.store(pID);
    	}
	}

    /**
     * Writes the job object followed by its six components, in the fixed order
     * postProcessArchivedJob reads them back. The assert checks that this is a root job with no
     * owning job.
     */
    @Override
    public void writeToArchive(MailJobArchiveOutputStream pArchive) throws IOException
    {
	try (Lock myReadLock = Sync.getReadLock(this))
        {
	    assert mMyJob == null;
	    
	    pArchive.writeObject(this);
	    mRecipients.writeToArchive(pArchive);
	    mContent.writeToArchive(pArchive);
	    mSender.writeToArchive(pArchive);
	    mTrackingInfo.writeToArchive(pArchive);
	    mTestSendInfo.writeToArchive(pArchive);
	    mScheduleInfo.writeToArchive(pArchive);
        }
    }    
    
    /**
     * Restores a job from an archive as a reimported job. Components are read after the job
     * object, a job response condition loses its job ID, an ID is chosen, the title is capped,
     * auto-archiving is disabled and a journal entry is added. The result is not stored here.
     */
    public static MailJob readFromArchive(JobArchiveInputStream pArchiveIn, 
	String pJobID, SynchronizedMemoryCache<String, MailJob> pCache, User pCreator) 
    throws IOException, InternalServerException
    {
	try 
	{
	    MailJob mailJob = (MailJob) pArchiveIn.readObject();
	    // Reimported jobs are excluded from bounce reading and from the tracking parameter of
	    // public view-in-browser URLs.
	    mailJob.mReImportedJob = true;

	    postProcessArchivedJob(pCache, mailJob, pArchiveIn);
	    
	    //the job ID of the job response conditions of a reimported job is reset here
	    if (mailJob.mRecipients.getmRecipientsType() == RecipientsType.JOB_RESPONSE)
            {
		try
		{
		    // The private mJobID field is cleared through reflection, and any failure becomes an
		    // Error.
		    Field jobRespCondsJobIDField = JobResponseConditions.class.getDeclaredField("mJobID");
		    jobRespCondsJobIDField.setAccessible(true);
		    jobRespCondsJobIDField.set(
		    	    ((JobResponseRecipients)mailJob.mRecipients).getmConditions(), 
			    null);
		}
		catch (Exception ex)
		{
		    //not going to happen, class and attribute both exist
		    throw new Error(ex);
		}
            }
	    
	    // Drops the temporary cache entry that postProcessArchivedJob placed while the components
	    // were read.
	    pCache.remove("ARCHIVEDJOB");
	    // A given ID wins. Otherwise a new one is generated, with the archived ID offered as a
	    // hint only when restoring a job from this same instance.
	    if(pJobID != null)
	    {
		mailJob.mID = pJobID;
	    }
	    else
	    {
		mailJob.mID = MailJobUtil.getNewJobID(pArchiveIn.isRestoreOfJobFromThisInstance() ? mailJob.getmID() : null);
	    }
	    // Example: a 300-character title is cut to MAX_TITLE_LENGTH, 255, by
	    // createShortTextVersion.
	    if (mailJob.getmTitle().length() > MAX_TITLE_LENGTH)
	    {
		mailJob.setmTitle(Util.createShortTextVersion(mailJob.getmTitle(), MAX_TITLE_LENGTH, 10));
	    }
	    //set to infinity, so the reimported archived job does not immediately archive itself again
	    mailJob.setmAutoArchiveThreshold(Integer.MAX_VALUE);
	    
	    mailJob.addEntryToJournal(pCreator, MailJobComponentLifeCycleEvent.JOB_FROM_ARCHIVE, null, null);
	    
	    return mailJob;
	}
	catch (ClassNotFoundException ex)
	{
	    throw new IOException("Could not read job from archive, class not found: " + ex);
	}
    }
            
    /**
     * Reads a job from an export file like readFromArchive does, but keeps its ID, title and
     * threshold, adds no journal entry and does not mark it reimported.
     */
    public static MailJob readFromExportFile(JobArchiveInputStream pArchiveIn, SynchronizedMemoryCache<String, MailJob> pCache) throws IOException
    {
	try
	{
	    MailJob mailJob = (MailJob) pArchiveIn.readObject();

	    postProcessArchivedJob(pCache, mailJob, pArchiveIn);	    

	    pCache.remove("ARCHIVEDJOB");

	    return mailJob;
	}
	catch (ClassNotFoundException ex)
	{
	    throw new IOException("Could not read job from export file, class not found: " + ex);
	}	
    }
    
    /**
     * Holds the job under the fixed ARCHIVEDJOB key while the six components are read, in the
     * order writeToArchive wrote them; callers remove the key afterwards. The transient facade and
     * a null variant collection are restored as in loadJob.
     */
    private static void postProcessArchivedJob(SynchronizedMemoryCache<String, MailJob> pCache,
	    MailJob pMailJob, JobArchiveInputStream pArchiveIn) throws IOException, ClassNotFoundException
    {
	pCache.put("ARCHIVEDJOB", pMailJob);
	pMailJob.mRecipients = (RecipientsBase) pArchiveIn.readObject();
	pMailJob.mContent = (Content) pArchiveIn.readObject();
	pMailJob.mSender = (SenderInfo) pArchiveIn.readObject();
	pMailJob.mTrackingInfo = (TrackingInfo) pArchiveIn.readObject();
	pMailJob.mTestSendInfo = (TestSendInfo) pArchiveIn.readObject();
	pMailJob.mScheduleInfo = (com.mitevik.lui.model.v06.ScheduleInfo) pArchiveIn.readObject();

	pMailJob.mCollaboration = new TeamCollaborationFacade(pMailJob);
	
	if (pMailJob.mContentVariants == null)
        {
	    pMailJob.mContentVariants = new MailJobVariantCollection();
        }
    }
    
    public int getmTrackerJobRef()
    {
        return mTrackerJobRef;
    }
    
    /**
     * The flag is sticky: it is raised when the value changes and not cleared here. Several
     * setters below follow the same pattern.
     */
    public void setmTrackerJobRef(int pTrackerJobRef)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
    	{
	        mIsModified = mIsModified || (pTrackerJobRef != mTrackerJobRef);
	        mTrackerJobRef = pTrackerJobRef;
    	}
    }
 
    public ZAuthorizeSendData getSendAuthorizer()
    {
        return mAuthorizeSendData;
    }
    
    @Override
    public String getmID()
    {
        return mID;
    }
    
    public Counter getmSendCounter() 
    {
        return mSendCounter;
    }
    
    /**
     * The counter is transient, so setting it does not mark the job modified.
     */
    public void setmSendCounter(Counter pSendCounter) 
    {
        try (Lock writeLock = Sync.getWriteLock(this))
    	{
    	    mSendCounter = pSendCounter;
    	}
    }

    @Override
    public String getmIDPrefix()
    {
        return mIDPrefix;
    }
    
    /**
     * Reads the prefix once so the null check and the concatenation see the same value. Example:
     * prefix AB and ID 12 give AB-12.
     */
    @Override
    public String getmFullID()
    {
	String localIDPrefix = mIDPrefix;
	return (localIDPrefix == null) ? mID : (localIDPrefix + "-" + mID);
    }
    
    public ZErrorInfo getmSendFailureDescription()
    {
        return mSendFailureDescription;
    }
    
    /**
     * Every call marks the job modified, also with a null description.
     */
    public void setmSendFailureDescription(ZErrorInfo pSendFailureInfo)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
    	{
    	    mIsModified = true;
    	    mSendFailureDescription = pSendFailureInfo;
    	}
    }
    
    public void setmIDPrefix(String pIDPrefix)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
    	{
    		mIsModified = mIsModified || (!Util.areObjectsEqual(mIDPrefix,pIDPrefix));
    		mIDPrefix = pIDPrefix;
    	}
    }

    @Override
    public String getmTitle()
    {
        return mTitle;
    }
    
    /**
     * Calls mTitle.equals, so the current title must be non-null when this runs.
     */
    public void setmTitle(String pTitle)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
    	{
    	    mIsModified = mIsModified || (!mTitle.equals(pTitle));
    	    mTitle = pTitle;
    	}
	}
    
    public String getmCreatorInstanceID()
    {
        return mCreatorInstanceID;
    } 
    
    public String getmFolderSeqNo()
    {
        return mFolderSeqNo;
    }
    
    /**
     * The folder number is transient and not persisted, so the job is not marked modified.
     */
    public void setmFolderSeqNo(String pFolderSeqNo)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
    	{
    	    mFolderSeqNo = pFolderSeqNo;
    	}
    }
    
    @Override
    public String getmDeliveryTriggerToken()
    {
    	return mDeliveryTriggerToken;
    }
    
    public void setmDeliveryTriggerToken(String pDeliveryTriggerToken)
	{
    	try (Lock writeLock = Sync.getWriteLock(this))
    	{
	    	mIsModified = mIsModified 
	    		|| (!Util.areObjectsEqual(mDeliveryTriggerToken,pDeliveryTriggerToken));
	    	mDeliveryTriggerToken = pDeliveryTriggerToken;
    	}
	}

    public StateType getmState()
    {
        return mState;
    }
    
    /**
     * Cleans up the outer recipients, and also the inner ones when a target group wrapper keeps
     * them as a separate object.
     */
    public void cleanupForDataProtection() throws InternalServerException
    {
    	RecipientsBase outerRecipients = getmOuterRecipients();
    	outerRecipients.cleanupForDataProtection();
    	RecipientsBase innerRecipients = getmRecipients();
    	if (innerRecipients != outerRecipients)
    	{
    	    LUIMain.sLogger.log(outerRecipients, "Must also cleanup inner recipients.");
    	    innerRecipients.cleanupForDataProtection();
    	}
    }
    
    @Override
    @Nullable
    public User getmOwner()
    {
        return mOwner;
    }
    
    /**
     * The owner is transient, so this does not mark the job modified; changeOwner performs a full
     * owner change.
     */
    public void setmOwner(User pOwner)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
    	{
    	    mOwner = pOwner;
    	}
    }
    
    public boolean ismDemoJob()
    {
    	return mDemoJob;
    }
    
    public void setmDemoJob(boolean pDemoJob)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
    	{
    	    mIsModified = mIsModified || (pDemoJob != mDemoJob);
    	    mDemoJob = pDemoJob;
    	}
    }
    
    public boolean ismReImportedJob()
    {
    	return mReImportedJob;
    }
    
    public String getmAutoRepeatChainID()
    {
        return mAutoRepeatChainID;
    }
    
    public void setmAutoRepeatChainID(String pAutoRepeatChainID)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
    	{
    	    mIsModified = mIsModified || (!Util.areObjectsEqual(mAutoRepeatChainID,pAutoRepeatChainID));
    	    mAutoRepeatChainID = pAutoRepeatChainID;
    	}
    }
    
    public int getmAutoRepeatChainDisplayID()
    {
        return mAutoRepeatChainDisplayID;
    }
    
    public int getmAutoRepeatPosInChain()
    {
        return mAutoRepeatPosInChain;
    }
    
    public void setmAutoRepeatPosInChain(int pAutoRepeatPosInChain)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
    	{
    	    mIsModified = mIsModified || (mAutoRepeatPosInChain != pAutoRepeatPosInChain);
    	    mAutoRepeatPosInChain = pAutoRepeatPosInChain;
    	}
    }
    
    public ZAuthorizeSendData getmAuthorizeSendData()
    {
        return mAuthorizeSendData;
    }
    
    /**
     * Every call marks the job modified.
     */
    public void setmAuthorizeSendData(ZAuthorizeSendData pAuthorizeSendData)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
    	{
    	    mIsModified = true;
    	    mAuthorizeSendData = pAuthorizeSendData;
    	}
    }
    
    public Date getmSendDate()
    {
    	return mSendDate;
    }
    
    /**
     * pSendDate must be non-null because equals is called on it.
     */
    public void setmSendDate(Date pSendDate)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
    	{
    	    mIsModified = mIsModified || (!pSendDate.equals(mSendDate));
    	    mSendDate = pSendDate;
    	}
    }
    
    public Long getmReadyForReportingTimestamp()
    {
    	return mReadyForReportingTimestamp;
    }
    
    public void setmReadyForReportingTimestamp(Long pTimestamp)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
    	{
    	    // Objects.equals handles null on either side.
    	    mIsModified = mIsModified || !Objects.equals(mReadyForReportingTimestamp, pTimestamp);
    	    mReadyForReportingTimestamp = pTimestamp;
    	}
    }
    
    /**
     * Returns -1 when no bounce statistics exist yet.
     */
    public long getBouncesValidUntil()
    {
    	return (mBounceStatistics == null) ? -1 : mBounceStatistics.getBouncesValidUntil();
    }
    
    public boolean ismKeepTestDeliveryState()
    {
    	return mKeepTestDeliveryState;
    }
    
    public void setmKeepTestDeliveryState(boolean pKeepTestDeliveryState)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
    	{
    	    mIsModified = mIsModified || (mKeepTestDeliveryState != pKeepTestDeliveryState);
    	    mKeepTestDeliveryState = pKeepTestDeliveryState;
    	}
    }
    
    /**
     * Reads the owner and the custom recipients without locking, and retries until the owner's ref
     * after the read matches the one read before. The list is thus merged with the owner it was
     * read with. Example: an owner change between the two reads triggers one more pass, and two
     * null owners end the loop.
     */
    public TreeSet<NotifyRecipient> getDeliveryNotifyRecipients() throws InternalServerException
    {
	User currentMJUser;
	Vector<NotifyRecipient> currentCustomRecipients;
	//repeat until the owner has not changed while reading the custom recipients
	do
	{
	    currentMJUser = mOwner;
	    currentCustomRecipients = mCustomDeliveryNotifyRecipients;
	}
	while 
	(
	    ((mOwner != null) || (currentMJUser != null))
	    	&& 
	    ((mOwner == null) || (currentMJUser == null) || !mOwner.getmRef().equals(currentMJUser.getmRef()))
	);
		
    	return MailJobUtil.getFullListOfNotifyRecipients(
    		currentMJUser, currentCustomRecipients, PreferencesUser.Key.PUSH_SERVICE__JOB_DELIVERY_NOTIFY_RECIPIENTS);
    }
    
    /**
     * Uses the same consistency loop as getDeliveryNotifyRecipients, for the statistics list.
     */
    public TreeSet<NotifyRecipient> getStatisticsNotifyRecipients() throws InternalServerException
    {
	User currentMJUser;
	Vector<NotifyRecipient> currentCustomRecipients;
	//repeat until the owner has not changed while reading the custom recipients
	do
	{
	    currentMJUser = mOwner;
	    currentCustomRecipients = mCustomStatisticsNotifyRecipients;
	}
	while 
	(
	    ((mOwner != null) || (currentMJUser != null))
	    	&& 
	    ((mOwner == null) || (currentMJUser == null) || !mOwner.getmRef().equals(currentMJUser.getmRef()))
	);

    	return MailJobUtil.getFullListOfNotifyRecipients(
        	currentMJUser, currentCustomRecipients, PreferencesUser.Key.PUSH_SERVICE__JOB_STATISTICS_NOTIFY_RECIPIENTS);
    }
    
    public Vector<NotifyRecipient> getmCustomDeliveryNotifyRecipients()
    {
    	return mCustomDeliveryNotifyRecipients;
    }
    
    public void setmCustomDeliveryNotifyRecipients(Vector<NotifyRecipient> pNotifyRecipients)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
    	{
    	    mIsModified = mIsModified || (!Util.areObjectsEqual(mCustomDeliveryNotifyRecipients,pNotifyRecipients));
    	    mCustomDeliveryNotifyRecipients = pNotifyRecipients;
    	}
    }
    
    /**
     * The field holds the negation, so field equal to argument means a change. Example: field
     * false and argument false sets the field to true and marks the job modified.
     */
    public void setSendDeliveryNotificationsAlsoForRepeatedDelivery(boolean pSendAlsoForRepeatedDelivery)
    {
	try (Lock writeLock = Sync.getWriteLock(this))
        {
	    mIsModified = mIsModified || (mSendDeliveryNotificationsOnInitialDeliveryOnly == pSendAlsoForRepeatedDelivery);
	    //the setter is positively named, the field negatively
	    mSendDeliveryNotificationsOnInitialDeliveryOnly = !pSendAlsoForRepeatedDelivery;
        }
    }
    
    public boolean isSendDeliveryNotificationsAlsoForRepeatedDelivery()
    {
	return !mSendDeliveryNotificationsOnInitialDeliveryOnly;
    }
    
    public Vector<NotifyRecipient> getmCustomStatisticsNotifyRecipients()
    {
    	return mCustomStatisticsNotifyRecipients;
    }
    
    public void setmCustomStatisticsNotifyRecipients(Vector<NotifyRecipient> pNotifyRecipients)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
    	{
    	    mIsModified = mIsModified || (!Util.areObjectsEqual(mCustomStatisticsNotifyRecipients,pNotifyRecipients));
    	    mCustomStatisticsNotifyRecipients = pNotifyRecipients;
    	}
    }
    
    /**
     * Uses the same negated storage and change test as the delivery setter.
     */
    public void setSendStatisticsNotificationsAlsoForRepeatedDelivery(boolean pSendAlsoForRepeatedDelivery)
    {
	try (Lock writeLock = Sync.getWriteLock(this))
        {
	    mIsModified = mIsModified || (mSendStatisticsNotificationsOnInitialDeliveryOnly == pSendAlsoForRepeatedDelivery);
	    //the setter is positively named, the field negatively
	    mSendStatisticsNotificationsOnInitialDeliveryOnly = !pSendAlsoForRepeatedDelivery;
        }
    }
    
    public boolean isSendStatisticsNotificationsAlsoForRepeatedDelivery()
    {
	return !mSendStatisticsNotificationsOnInitialDeliveryOnly;
    }
    
    /**
     * Returns the custom rate first, then the owner's scope preference with 12.0 as its default.
     * With no owner the result is 12.0.
     */
    public double getExpectedViewRate()
    {
	Double localCustomRate = mCustomExpectedOpenRate;
	if (localCustomRate != null)
        {
	    return localCustomRate.doubleValue();
        }
    	
	User localMJOwner = mOwner;
	if (localMJOwner == null)
        {
	    return 12.0;
        }
	
	PreferencesScope prefs = PreferencesScope.getPreferences(localMJOwner);
	double value = prefs.getDefaultEntry(PreferencesScope.Key.JOB_STATISTICS__THRESHOLD_OPEN_RATE, 
		Double.valueOf(12.0));

	return value;
    }
    
    public Double getCustomExpectedOpenRate()
    {
	return mCustomExpectedOpenRate;
    }

    /**
     * setModified also marks every component, so the next store rewrites them all.
     */
    public void setCustomExpectedOpenRate(Double pCustomExpectedOpenRate)
    {
	try (Lock writeLock = Sync.getWriteLock(this))
        {
	    mCustomExpectedOpenRate = pCustomExpectedOpenRate;
	    this.setModified();
        }
    }

    /**
     * Returns the custom bounce rate first, then the owner's scope preference with 4.0 as its
     * default, or 4.0 when there is no owner.
     */
    public double getExpectedBounceRate()
    {
	Double localCustomRate = mCustomExpectedBounceRate;
	if (localCustomRate != null)
        {
	    return localCustomRate.doubleValue();
        }
	
	User localMJOwner = mOwner;
	if (localMJOwner == null)
	{
	    return 4.0;
	}

	PreferencesScope prefs = PreferencesScope.getPreferences(localMJOwner);
	double value = prefs.getDefaultEntry(PreferencesScope.Key.JOB_STATISTICS__THRESHOLD_BOUNCE_RATE, 
		Double.valueOf(4.0));

	return value;
    }
    
    public Double getCustomExpectedBounceRate()
    {
	return mCustomExpectedBounceRate;
    }

    public void setCustomExpectedBounceRate(Double pCustomExpectedBounceRate)
    {
	try (Lock writeLock = Sync.getWriteLock(this))
        {
	    mCustomExpectedBounceRate = pCustomExpectedBounceRate;
	    this.setModified();
        }	
    }
    
    /**
     * Follows the same fallback chain, with 1.0 as the default click rate.
     */
    public double getExpectedClickRate()
    {
	Double localCustomRate = mCustomExpectedClickRate;
	if (localCustomRate != null)
        {
	    return localCustomRate.doubleValue();
        }

	User localMJOwner = getmOwner();
	if (localMJOwner == null)
	{
	    return 1.0;
	}

	PreferencesScope prefs = PreferencesScope.getPreferences(localMJOwner);
	double value = prefs.getDefaultEntry(PreferencesScope.Key.JOB_STATISTICS__THRESHOLD_CLICK_RATE, 
		Double.valueOf(1.0));

	return value;
    }
    
    public Double getCustomExpectedClickRate()
    {
	return mCustomExpectedClickRate;
    }
    
    public void setCustomExpectedClickRate(Double pCustomExpectedClickRate)
    {
	try (Lock writeLock = Sync.getWriteLock(this))
        {
	    mCustomExpectedClickRate = pCustomExpectedClickRate;
	    this.setModified();
        }
    }
    
    public GregorianCalendar getmDueDate()
    {
        return mDueDate;
    }
    
    public void setmDueDate(GregorianCalendar pDueDate)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
    	{
    	    mIsModified = mIsModified || (!Util.areObjectsEqual(mDueDate,pDueDate));
    	    mDueDate = pDueDate;
    	}
    }
    
    public int getmAutoArchiveThreshold()
    {
        return mAutoArchiveThreshold;
    }
    
    public void setmAutoArchiveThreshold(int pAutoArchiveThreshold)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
    	{
    	    mIsModified = mIsModified || (mAutoArchiveThreshold != pAutoArchiveThreshold);
    	    mAutoArchiveThreshold = pAutoArchiveThreshold;
    	}
    }
    	    
    public String getmViewInBrowserUrl() 
    {
        return mViewInBrowserUrl;
    }
    
    public String getmViewInBrowserPassword() 
    {
        return mViewInBrowserPassword;
    }
        
    //initialize password for view in browser access in the case it has not been created yet
    public void initViewInBrowserPassword()
    {
	// Creates the 12-character password once; later calls keep it, so paths from
	// getViewInBrowserPath stay the same.
	try (Lock writeLock = Sync.getWriteLock(this))
        {
	    if (mViewInBrowserPassword == null)
            {
		mViewInBrowserPassword = Util.createRandomPassword(12);
		mIsModified = true;
            }
        }
    }
    
    public String getmForwardToFriendVIBPlaceholder()
    {
	return mForwardToFriendVIBPlaceholder;
    }
    
    /**
     * Not marked modified, so the value reaches the store only with a later store of a modified
     * job.
     */
    public void setmForwardToFriendVIBPlaceholder(String pIBForwardToFriendVIBPlaceholder)
    {
	try (Lock writeLock = Sync.getWriteLock(this))
        {
	    mForwardToFriendVIBPlaceholder = pIBForwardToFriendVIBPlaceholder;
        }	
    }
    
    /**
     * True when the most recent content variant has view-in-browser content.
     */
    public boolean isPublicViewInBrowserSupported()
    {
	return mContentVariants.getContentForViB(mContentVariants.getMostRecentContentVariantRef()) != null;
    }
    
    /**
     * Null and empty maps both mean no public URL.
     */
    public boolean isAtLeastOnePublicViewInBrowserUrlEnabled()
    {
	TreeMap<Integer, String> shortURLIds = mShortURLIds;
	return shortURLIds != null && !shortURLIds.isEmpty();
    }
    
    public boolean isPublicViewInBrowserUrlEnabled(int pDeliveryStatReference)
    {
	TreeMap<Integer, String> shortURLIds = mShortURLIds;
	if(shortURLIds != null)
	{
	    return shortURLIds.containsKey(pDeliveryStatReference);
	}
	
	return false;
    }
    	
    public Iterator<Integer> getPublishMediaRefsForPublicViewInBrowser()
    {
	TreeMap<Integer, String> shortURLIds = mShortURLIds;
	// Null when no URLs exist; otherwise a read-only iterator over the live key set, in ascending
	// order.
	return shortURLIds == null ? null : new ReadOnlyIterator(shortURLIds.keySet().iterator());
    }
    
    /**
     * Orders media refs by the user's sharing application settings first, then adds the remaining
     * refs in ascending key order. Example: settings listing apps 7 then 3, with short URLs for 1,
     * 3 and 7, give [7, 3, 1]. Returns null when no short URLs exist.
     */
    public Vector<Integer> getPublishMediaRefsForPublicViewInBrowserInUserDefinedOrder(SocialMediaSharingSettings psmSharingSettings)
    {
        TreeMap<Integer, String> shortURLIds = mShortURLIds;
        if(shortURLIds == null)
        {
            return null;
        }
        
        Vector<Integer> mediaRefs = new Vector<Integer>();
        for(SocialMediaSharingApplicationSettings appSettings : psmSharingSettings.getApplicationSettings())
        {
	    SocialMediaApplicationType appType = appSettings.getType();
	    if(appType != null && shortURLIds.containsKey(appType.mRef))
	    {
		mediaRefs.add(appType.mRef);
	    }
        }
        
        //now add the remaining enabled media refs
        for(Integer socMediaRefkey : shortURLIds.keySet())
        {
	    if(!mediaRefs.contains(socMediaRefkey))
	    {
		mediaRefs.add(socMediaRefkey);
	    }        
        }
        
        return mediaRefs;
    }
    
    public String getPublicViewInBrowserShortUrlId(int pDeliveryStatReference)
    {
	TreeMap<Integer, String> shortURLIds = mShortURLIds;
	return shortURLIds == null ? null : shortURLIds.get(pDeliveryStatReference);
    }
    
    /**
     * @return null if no URL has been defined
     */
    public MailJobUtil.ZSocialMediaPublishInfo getPublicViewInBrowserUrlInfo(int pDeliveryStatReference, int pContentVariantRef)
    {
	// Looks up the short URL ID for the reference and builds its publish info with the variant's
	// view-in-browser path.
	String shortURLId = getPublicViewInBrowserShortUrlId(pDeliveryStatReference);
	if (shortURLId == null)
        {
	    return null;
        }

	return MailJobUtil.getShortURLForJobAndId(shortURLId, pDeliveryStatReference, this.getViewInBrowserPath(pContentVariantRef), mOwner);
    }
        
    /**
     * Creates a public view-in-browser short URL for one delivery statistics reference and records
     * its ID. The parameter string is built in this order: a0=PUB plus the reference; encrypted
     * forward-to-friend data if a placeholder exists; m= plus the reference when tracking is on
     * for a job that is not reimported; then the caller's parameters. Example: reference 5, no
     * placeholder, tracking on and no extra parameters give a0=PUB5&m=5.
     */
    public void enablePublicViewInBrowser(			
		int pDeliveryStatReference, @Nullable String pSpecificParams, int pContentVariantRef)
	    throws InternalServerException, ZXObjectStoreException, ShortURLTable.ParamsTooLongException, SQLException
    {
	String aParamsForViB;
	try (Lock writeLock = Sync.getWriteLock(this))
        {
	    StringBuilder paramsForViB = new StringBuilder();
	    paramsForViB.append("a0=")
		.append("PUB")
		.append(pDeliveryStatReference);
	
	    String ftfPlaceholder = this.getmForwardToFriendVIBPlaceholder();
	    if(ftfPlaceholder != null)
	    {
		ForwardToFriendData ftfData = new ForwardToFriendData(this.getmID(),
								      pContentVariantRef,
							  		  "PUB"+pDeliveryStatReference,
							  		  -1L,
							  		  1,
							  		  null);
		
		String encryptedForwardToFriendParams = ftfData.getmEncryptedData();
	    
		paramsForViB.append('&')
			    .append(ftfPlaceholder)
			    .append('=')
			    .append(encryptedForwardToFriendParams);
	    }

	    TrackingInfo trackingInfo = getmTrackingInfo();
	    if (!ismReImportedJob() && trackingInfo.isTrackingOn())
            {
		paramsForViB.append('&').append("m").append('=').append(pDeliveryStatReference);
            }	

	    if (pSpecificParams != null) 
            {
		paramsForViB.append('&').append(pSpecificParams);
            }

	    aParamsForViB = paramsForViB.toString();
	
	    // The character 0 is put in front of the ID that the short URL table returns before it is
	    // resolved.
	    String queuedAndGotSid = "0" + ShortURLTable.get().
		    createAndGetIDForViewInBrowserParams(aParamsForViB, getmID(), pDeliveryStatReference);
		
	    MailJobUtil.ZSocialMediaPublishInfo socialMediaPublishInfo = MailJobUtil.getShortURLForJobAndId(queuedAndGotSid, 
			pDeliveryStatReference, this.getViewInBrowserPath(pContentVariantRef), mOwner);
		
	    if (mShortURLIds == null)
            {
		mShortURLIds = new TreeMap<Integer, String>();
            }
	    // Stores the ID from the publish info, replacing any earlier ID for the same reference.
	    mShortURLIds.put(pDeliveryStatReference, socialMediaPublishInfo.mShortUrlId);

        	// Cached report results are dropped, then the job is stored.
        	mContentVariants.clearReportResultBuffers();
        
        	mIsModified = true;
        	store();        	
        }
	catch (ZXRemoteException ex)
	{
	    throw new InternalServerException(ex);
	}
    }
    
    /**
     * Deletes the short URL mapping of one reference and removes it from the job. An unknown
     * reference changes nothing and stores nothing.
     */
    public void disablePublicViewInBrowserURL(int pDeliveryStatReference) throws InternalServerException
    {
	try (Lock writeLock = Sync.getWriteLock(this))
        {
	    String shortURLID = mShortURLIds == null ? null : mShortURLIds.get(pDeliveryStatReference);

	    if (shortURLID != null)
	    {
        	//delete original short URL mapping
        	ShortURLTable.get().deleteForID(shortURLID);

        	//remove reference in job
        	mShortURLIds.remove(pDeliveryStatReference);
        	// Resets the map to null so that null stays the only form of no URLs.
        	if (mShortURLIds.isEmpty()) 
                {
        	    mShortURLIds = null;
                }

        	mContentVariants.clearReportResultBuffers();
        	mIsModified = true;        	
        	store();        		
	    }	    
        }
	catch (SQLException | ZXObjectStoreException ex)
	{
	    throw new InternalServerException("Unable to disable public view URL",ex);
	}
    }
    
    /**
     * Counts one unsubscribe on the content variants and marks the job modified without storing
     * it.
     */
    public void increaseUnsubscribeCount(Integer unsubscribeURLRef) throws InternalServerException
    {
	try (Lock writeLock = Sync.getWriteLock(this))
        {
	    mIsModified = true;
	    mContentVariants.increaseUnsubscribeCount(mID, unsubscribeURLRef);
        }
    }
    
    public int getmSentRecipientsCount()
    {
        return mSentRecipientsCount;
    }
    
    public void setmSentRecipientsCount(int pSentRecipientsCount)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
    	{
    	    mIsModified = mIsModified || (mSentRecipientsCount != pSentRecipientsCount);
    	    mSentRecipientsCount = pSentRecipientsCount;
    	}
    }
    
    public BounceInfo getmBounceStatistics()
    {
        return mBounceStatistics;
    }
    
    /**
     * A null argument, or any value not equal to the current one, counts as a change.
     */
    public void setmBounceStatistics(BounceInfo pBounceStatistics)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
        {
	    mIsModified = mIsModified || (pBounceStatistics == null)
		    	|| !pBounceStatistics.equals(mBounceStatistics);
	    mBounceStatistics = pBounceStatistics;
        }
    }
   
    /**
     * Refreshes the bounce statistics of a delivered job when they are missing or outdated.
     * Sandbox systems, reimported jobs and jobs not in HANDLED_OK are skipped. The reference date
     * is the send date, the most recent extended delivery for EXTENDED schedules, or now for
     * on-demand delivery.
     */
    public void updateBounceInfo(@NotNull User pMJOwner, MailJobSummary pJob)
	    throws ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException, InternalServerException, BounceProcessor.UnableToParseBounceDataException
    {
	if (RegistryHub.isSandBoxSystem())
	{
	    return;
	}
    	try (Lock writeLock = Sync.getWriteLock(this))    	    
    	{
    	    Date asOf;
    	    if (!isInStateToReadBounces()) return; 
    	    
    	    asOf = mSendDate;
    	    
    	    // Example: an EXTENDED job first sent on day 1 and last delivered on day 9 is checked
    	    // for outdatedness against day 9.
    	    if(mScheduleInfo.getmRepeatType() == DeliveryRepeatType.EXTENDED)
    	    {
				asOf = new Date(mScheduleInfo.getMostRecentExtendedDeliveryTime());
    	    }
    	    //set send date for on demand delivery
    	    else if (mRecipients.getmOnDemandDeliverySettings() != null)
    	    {
    	    	asOf = new Date();
    	    }

    	    if (mBounceStatistics == null || mBounceStatistics.isOutdated(asOf))
    	    {	            	    
    	    	try
    	    	{
    	    		BounceInfo info;
    	    		try
    	    		{
    	    			// DataConverter decides from the send timestamp, and from whether the
    	    			// summary has a container sequence number, whether bounces are counted
    	    			// with a processor over the delivery stats table. getmSendDate must be
    	    			// non-null here.
    	    			boolean jobHasBeenDeliveredInVersionWhereBounceInfoWasStoredInDeliveryStats = 
    	    				DataConverter.isTimestampAfterUpgradeToBounceInfoInDeliveryStatsTable(this.getmSendDate().getTime(), (pJob.getContainerSeqNo() != null));
    	    		
    	    			if (jobHasBeenDeliveredInVersionWhereBounceInfoWasStoredInDeliveryStats)
    	    			{
		    			try(Connection mainDbconn = LUIMain.getMainDBConnection(); HardBounceProcessorForDeliveryStatsTable hardBounceProcForStoredBounceData = new HardBounceProcessorForDeliveryStatsTable(mainDbconn, getmID()))
		    			{    	    		
		    				info = BounceProcessor.getProcessor(pMJOwner).countBounces(this, hardBounceProcForStoredBounceData);
		    			}
	    				}
					else
					{
						info = BounceProcessor.getProcessor(pMJOwner).countBounces(this, null);
					}
    	    		}
    	    		catch (BounceProcessor.NoBouncesFoundException e)
    	    		{
    	    			// When no bounces are found, an empty BounceInfo is recorded, so the job
    	    			// still gets statistics and a valid period.
    	    			info = new BounceInfo(); // no bounces stored
    	    		}
	    	    	
				// The valid period is computed against the previous statistics before they are
				// replaced.
				info.calculateValidPeriod(mBounceStatistics);
				setmBounceStatistics(info);
				this.store();
	    	    	
				// Compares with the summary's count and rewrites the summary row only on a
				// mismatch.
				if ((mBounceStatistics != null) && (mBounceStatistics.getTotalCount() != pJob.getmBounceCount()))
				{
					pJob.initFromJobAndUpdateDB(this, DummyConnection.GET_INTERNAL_CONNECTION);
				}
	    	    	
				LUIMain.sLogger.log(this, pMJOwner, "Bounce information updated");
    	    	}
	    	catch (SQLException | ZXObjectStoreException ex)
	    	{
	    		throw new InternalServerException("Unable to update bounce info for job",ex);
	    	}	            
    	    } 
    	}
    }

	/**
	 * Returns hard-bounced addresses since the given date, or null when the job is not in a state
	 * to read bounces.
	 */
	public BounceProcessor.ZBouncedAddressesResult getHardBouncedAddressesSince(String sinceFromDateInclusive) 
		throws BounceProcessor.NoBouncesFoundException, ListservConnection.ListservIOException, SQLException, BounceProcessor.UnableToParseBounceDataException, 
		InternalServerException, ListservConnection.NoListservDefinedException
	{
		try (Lock mailJobReadLock = Sync.getReadLock(this))
		{
			if (isInStateToReadBounces())
			{
				return BounceProcessor.getProcessor(this.mOwner).getHardBouncedAddressesSince(this, sinceFromDateInclusive);
			}
	    }
	    
	    return null;
	}
    
    /**
     * Bounces are read only for delivered jobs that were not reimported.
     */
    private boolean isInStateToReadBounces()
    {
	return !mReImportedJob && (mState == StateType.HANDLED_OK);
    }
    
    /**
     * A sender-specific bounce address means no bounce info is available here.
     * ListservListRecipients provide it only for DISTRIBUTE lists, and all other recipients
     * provide it.
     */
    public boolean isBounceInfoAvailable()
    {
		String senderBounceAddress = mSender.getmBounceAddress();						
		if(senderBounceAddress != null && !senderBounceAddress.isEmpty())
		{		    
		    return false;
		}
		else
		{
		    // LISTSERV_LIST jobs only provide bounce info for lists of contribution type DISTRIBUTE
		    if (mRecipients instanceof ListservListRecipients)
			{
			    ListservListRecipients listservRecipients = (ListservListRecipients)mRecipients;
			    return (listservRecipients.getmListservList().getmListContributionType() == ListContributionType.DISTRIBUTE);
			}		    
		    else
		    {
			return true;
		    }
		}
    }
    
    public void setmState(StateType pState)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
        {
	    mIsModified = mIsModified || (pState != mState);
	    mState = pState;
        }
    }
    
    //basically extracts the inner recipients object of target group recipients
    public RecipientsBase getmRecipients()
    {
	// Reads the field once, so the type check and the unwrap use the same object.
	RecipientsBase localRecipients = mRecipients;
	return (localRecipients instanceof TargetGroupRecipients)
	    ? ((TargetGroupRecipients)localRecipients).getmInnerRecipients()
	    : localRecipients;
    }
    
    /**
     * Returns the stored object as is, which may be a target group wrapper.
     */
    public RecipientsBase getmOuterRecipients()
    {
	return mRecipients;
    }
    
    public void setmRecipients(RecipientsBase pRecipients)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
        {
            mIsModified = true;
            mRecipients = pRecipients;
        }
    }
    
    /**
     * Replaces the recipients with a target group built from the given container.
     */
    public void initializeRecipientsForWelcomeMailJob(@NotNull ListContainer pSourceContainer, 
	    @Nullable CacheScope pCacheScope, @NotNull ResourceBundle pMessages) throws InternalServerException
    {
	try (Lock writeLock = Sync.getWriteLock(this))
	{
            mIsModified = true;
            mRecipients = new TargetGroupRecipients(this, pSourceContainer, pCacheScope, pMessages);
	}
    }
    
    public Content getmContent()
    {
        return mContent;
    }
    
    public void setmContent(Content pContent)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
        {
            mIsModified = true;
            mContent = pContent;
        }
    }

    public void setmSenderInfo(SenderInfo pSenderInfo)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
        {
            mIsModified = true;
            mSender = pSenderInfo;
        }
    }

    public void setmTrackingInfo(TrackingInfo pTrackingInfo)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
        {
            mIsModified = true;
            mTrackingInfo = pTrackingInfo;
        }
    }
    
    public void setmTestSendInfo(TestSendInfo pTestSendInfo)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
        {
            mIsModified = true;
            mTestSendInfo = pTestSendInfo;
        }
    }
    
    public void setmScheduleInfo(com.mitevik.lui.model.v06.ScheduleInfo pScheduleInfo)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
        {
            mIsModified = true;
            mScheduleInfo = pScheduleInfo;
        }
    }
    
    public boolean ismSettingsDefinedAutomatically()
    {
        return mSettingsDefinedAutomatically;
    }

    /**
     * The flag is transient, so the job is not marked modified.
     */
    public void setmSettingsDefinedAutomatically(boolean pSettingsDefinedAutomatically)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
        {
            this.mSettingsDefinedAutomatically = pSettingsDefinedAutomatically;
        }
    }
    
    public SenderInfo getmSender()
    {
    	return mSender;
    }
    
    public TrackingInfo getmTrackingInfo()
    {
    	return mTrackingInfo;
    }
    
    public TestSendInfo getmTestSendInfo()
    {
    	return mTestSendInfo;
    }
    
    public com.mitevik.lui.model.v06.ScheduleInfo getmScheduleInfo()
    {
    	return mScheduleInfo;
    }

    public TeamCollaborationFacade getmCollaboration()
    {
	return mCollaboration;
    }

    
    public MailJobSender getmMailJobSender()
    {
        return mMailJobSender;
    }
    
    /**
     * The assert requires the sender to alternate: from null to a sender, then from that sender
     * back to null.
     */
    public void setmMailJobSender(MailJobSender pMailJobSender)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
        {
	    assert ((pMailJobSender != null) && (mMailJobSender == null))
		|| ((pMailJobSender == null) && (mMailJobSender != null)) :
		    "Try to set sender to null when already was null or to not null when already was not null";
	    
	    mMailJobSender = pMailJobSender;
        }
    }

    //only call in state handled ok
    public MailJobTrackingEventDistributionReport getTrackingEventsOverviewReport(User pUser, Integer pVariantRef) 
    throws InternalServerException
    {
	assert mState == StateType.HANDLED_OK;
	
	return mContentVariants.getTrackingEventsOverviewReport(pUser, this, pVariantRef);
    }
    
    public DistributionReportResultBuffer getTrackingEventsOverviewReportResultBuffer(Integer pVariantRef)
    {
	return mContentVariants.getTrackingEventsOverviewReportResultBuffer(pVariantRef);
    }
       
    /**
     * Runs under the job's write lock through doForVariantXA. The buffer is cleared only when
     * outdated, but the job is marked modified and stored in either case.
     */
    public void discardTrackingEventOverviewResultBufferIfOutdated(Connection pConn, int pVariantRef, User pUser) throws InternalServerException
    {
	doForVariantXA(pVariantRef, variant ->
	{
	    try
	    {
		if (variant.isTrackingEventOverviewResultBufferOutdated(pConn, pUser))
		{
	    	    variant.setTrackingEventsOverviewReportResultBuffer(null);
		}

		this.setModified();
		this.store();
	    }
	    catch (SQLException | ZXObjectStoreException ex)
	    {
		throw new InternalServerException("Unable to discard report result buffer for mail job",ex);
	    }    	    
	});
    }
    
    /**
     * Sets the variant's overview buffer and stores the job.
     */
    public void setTrackingEventOverviewResultBuffer(DistributionReportResultBuffer pBuffer, int pVariantRef) throws InternalServerException
    {
	doForVariantXA(pVariantRef, variant ->
	{
	    try
	    {
		variant.setTrackingEventsOverviewReportResultBuffer(pBuffer);

		this.setModified();
		this.store();
	    }
	    catch (ZXObjectStoreException ex)
	    {
		throw new InternalServerException("Unable to store job after setting report result buffer",ex);
	    }
	});
    }
    
    public BufferedMailJobEventCounts getmBufferedEventCounts()
    {
	return mBufferedEventCounts;
    }
    
    /**
     * Sets job-level counts; the int overload below sets counts on one variant instead.
     */
    public void updateBufferedEventCountsAndStore(BufferedMailJobEventCounts pBufferedEventCounts) throws ZXObjectStoreException
    {
	try (Lock writeLock = Sync.getWriteLock(this))
	{
	    mBufferedEventCounts = pBufferedEventCounts;
	    
	    this.setModified();
	    this.store();
	}
    }
    
    public BufferedMailJobEventCounts getBufferedEventCounts(Integer pVariantRef)
    {
	return mContentVariants.getBufferedEventCounts(pVariantRef);
    }

    public void updateBufferedEventCountsAndStore(int pVariantRef, BufferedMailJobEventCounts pBufferedEventCounts) throws InternalServerException
    {
	doForVariantXA(pVariantRef, variant ->
	{
	    try
	    {
		variant.setBufferedEventCounts(pBufferedEventCounts);

		this.setModified();
		this.store();
	    }
	    catch (ZXObjectStoreException ex)
	    {
		throw new InternalServerException("Unable to store job after updating report result buffer",ex);
	    }
	});
    }    
    
    /**
     * Any buffer that is not a SumReportResultBuffer is cast to DistributionReportResultBuffer, so
     * only those two kinds may be passed.
     */
    public void setReportResultDataBuffer(int pVariantRef, ReportResultDataBuffer<?> pBuffer) throws InternalServerException
    {
	doForVariantXA(pVariantRef, variant ->
	{
	    try
	    {
		if (pBuffer instanceof SumReportResultBuffer)
		{
		    variant.setSumReportResultBuffer((SumReportResultBuffer)pBuffer);
		}
		else
		{
		    variant.setDistributionReportResultBuffer((DistributionReportResultBuffer)pBuffer);
		}

		this.setModified();
		this.store();
	    }
	    catch (ZXObjectStoreException ex)
	    {
		throw new InternalServerException("Unable to store job after setting report result buffer",ex);
	    }
	});
    }
    
    public SumReportResultBuffer getSumReportResultBuffer(Integer pVariantRef)
    {
	return mContentVariants.getSumReportResultBuffer(pVariantRef);
    }
    
    public DistributionReportResultBuffer getDistributionReportResultBuffer(Integer pVariantRef)
    {
	return mContentVariants.getDistributionReportResultBuffer(pVariantRef);
    }
    
    /**
     * Follows the overview buffer pattern: clear the buffer when outdated, store the job
     * regardless.
     */
    public void discardSumReportResultBufferIfOutdated(Connection pConn, int pVariantRef, QuickReport pReport) throws InternalServerException
    {
	doForVariantXA(pVariantRef, variant ->
	{
	    try
	    {
		if (isSumReportResultBufferOutdated(variant, pConn, pReport))
		{
    		    variant.setSumReportResultBuffer(null);
		}

		this.setModified();
		this.store();
	    }
	    catch (SQLException | ZXObjectStoreException ex)
	    {
		throw new InternalServerException("Unable to discard report result buffer for mail job",ex);
	    }    	    
	});
    }
    
    /**
     * A missing variant or missing buffer counts as outdated. Otherwise the buffer checks itself
     * against the report's event data sources.
     */
    public boolean isSumReportResultBufferOutdated(MailJobVariant pVariant, Connection pConn, QuickReport pReport) throws SQLException
    {
	SumReportResultBuffer buffer = pVariant == null ? null : pVariant.getSumReportResultBuffer();

	return (buffer == null) 
		|| buffer.isBufferOutdated(pConn, pReport.getEventDataSources(), false);
    }
    
    public void discardDistributionReportResultBufferIfOutdated(Connection pConn, int pVariantRef, QuickReport pReport) throws InternalServerException
    {
	doForVariantXA(pVariantRef, variant ->
	{
	    try
	    {
		if (isDistributionReportResultBufferOutdated(variant, pConn, pReport))
		{
    		    variant.setDistributionReportResultBuffer(null);
		}

		this.setModified();
		this.store();
	    }
	    catch (SQLException | ZXObjectStoreException ex)
	    {
		throw new InternalServerException("Unable to discard report result buffer for mail job",ex);
	    }    	    
	});
    }
    
    public boolean isDistributionReportResultBufferOutdated(MailJobVariant pVariant, Connection pConn, QuickReport pReport) throws SQLException
    {
	DistributionReportResultBuffer buffer = pVariant == null ? null : pVariant.getDistributionReportResultBuffer();

	return (buffer == null) 
		|| buffer.isBufferOutdated(pConn, pReport.getEventDataSources(), false);
    }
    
    /**
     * Requires the caller's write lock. Enabling ensures a password exists and takes the
     * recipients' URL. Disabling clears the URL unless the content is HTML and drop-in email is
     * allowed, in which case the previous URL stays. The job is stored in every case, with errors
     * wrapped.
     */
    @Override
    public void applyViewInBrowserURLs(MessageBase pMsg, MessageBase.ViewInBrowserURLs pURLs, boolean pDropInEmailAllowed, boolean pEnable) throws InternalServerException
    {
	assert Sync.hasWriteLock(this);
		
	if (pEnable)
    	{
    		initViewInBrowserPassword();	
    		mViewInBrowserUrl = pURLs.getUrlForEmailRecipients();
    	}
        else if (!(mContent instanceof HTMLContent) || !pDropInEmailAllowed )
        {
            mViewInBrowserUrl = null;
        }
   	
        try
        {
	    mIsModified = true;
	    this.store(mID);
        }
        catch (ZXObjectStoreException ex)
        {
            throw new InternalServerException("Unable to store job with view-in-browser URL",ex);
        }
    }
    
    /**
     * Builds view-in-browser content from raw content. Returns null when conditional blocks would
     * be unsupported after drop-in replacement, and raises a user message when the job has no
     * owner. Merge fields in the content and alt text are replaced using the job's drop-in tags.
     */
    @Nullable
    public MailJobVariant.ContentData getViewInBrowserContent(MessageBase pMsg, String pContent, String altText) throws MessageForUserException
    {
    	if(!Content.hasNoUnsupportedConditionalBlocksAfterDropInReplacement(pContent))
    	{
    		return null;
    	}
    	
    	User localOwner = mOwner;    	    	
    	if(localOwner == null)
    	{
    		throw new MessageForUserException("app.err.sendExceptionAuthorizerHasMoved");
    	}
    	
    	String openingTag = getContentDropInOpeningTag();
	    String closingTag = getContentDropInClosingTag();
    	StringBuilder contentBuilder = new StringBuilder(pContent);
    	StringBuilder altTextBuilder = (altText == null) ? null : new StringBuilder(altText);

    	pMsg.replaceMergeFieldPlaceholders(
    		new StringBuilder[] { contentBuilder, altTextBuilder },
    		openingTag,
    		closingTag);    
	     	    
    	if (mContent instanceof HTMLContent)
        {
            //remove the block enclosed by the "<!--[-->" and "<!--]-->" comments
            int unnecessaryCommentStart = contentBuilder.indexOf("<!--[-->");
            int unnecessaryCommentEnd;
            // Removes only the first such block, both markers included. Example:
            // a<!--[-->x<!--]-->b becomes ab. Without a closing marker after the opening one,
            // nothing is removed.
            if (unnecessaryCommentStart > -1
                    && (unnecessaryCommentEnd = contentBuilder.indexOf("<!--]-->", unnecessaryCommentStart)) > unnecessaryCommentStart)
            {
                contentBuilder.delete(unnecessaryCommentStart, unnecessaryCommentEnd + "<!--]-->".length());
            }
        }
        else
	    {
	    	// Plain content is turned into viewable HTML in place.
	    	ContentTransformationUtil.convertPlainToViewableHTML(contentBuilder);
	    }
    	
    	return new MailJobVariant.ContentData(contentBuilder.toString(), altTextBuilder == null ? null : altTextBuilder.toString());
    }
    
    /**
     * Builds encodedID/password; the password comes from initViewInBrowserPassword.
     */
    @Override
    public String getViewInBrowserPath(@Nullable Integer pContentVariantRef)
    {
        StringBuilder pathBuilder = new StringBuilder();
        String encodedID = ViewInBrowserServlet.RequestData.encodeJobIDForURL(mID, pContentVariantRef);
        pathBuilder.append(encodedID)
        	.append("/")
        	.append(mViewInBrowserPassword);
        return pathBuilder.toString();
    }
    
    @Override
    public String getViewInBrowserCharset()
    {
        return mViewInBrowserCharset;
    }    
    
    @Override
    public String getViewInBrowserURL() 
    {
        return mViewInBrowserUrl;
    }
    
    @Override
    public void setViewInBrowserCharset(String pViewInBrowserCharset)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
    	{
    	    mViewInBrowserCharset = pViewInBrowserCharset;
    	}
    }

    /**
     * True when the recipients draw on a hosted list or dataset, either directly, through an A/B
     * split, or through job response conditions. OriginalJobDeletedException counts as false.
     */
    public boolean hasHostedRecipients() throws InternalServerException
    {
		try
		{
	    	return (getHostedObjectRecipientsSource(
					recipients -> 
					(recipients instanceof HostedRecipientListRecipients) || 
					(recipients instanceof DatasetMembersRecipients), 
					recipients -> 
					(recipients instanceof ABSplitHostedRecipientListRecipients) || 
			    	(recipients instanceof ABSplitDatasetMembersRecipients),
	    			JobResponseConditions::isHostedObjectSource) 
						!= null);
		}
		catch (JobResponseRecipients.OriginalJobDeletedException ex)
		{
	    	return false;
		}
    }
    
    /**
     * Reads the user from the session under User.SESSION_KEY and validates in test mode.
     */
    public void validateBeforeTestDelivery(HttpSession pSession) throws MessageForUserException, InternalServerException
    {
		validateAndPrepareBeforeSending((User)pSession.getAttribute(User.SESSION_KEY), true);
    }
    
	/**
	 * Validates the job for a test or real delivery and prepares its recipients, content and
	 * sender. Locks are taken as the multi-job lock, then the parent A/B split job of a variant,
	 * then this job. Failures reach the caller as MessageForUserException, with a test-specific or
	 * send-specific message key.
	 */
	public void validateAndPrepareBeforeSending(User pUser, boolean pTest) throws MessageForUserException, InternalServerException
    {    
		ABSplitJob absParentJobForVarJob =  null;
		if (isABSplitVariantJob())
		{
		    absParentJobForVarJob = LUIMain.getJobCache().getParentABSplitJob(this);
		}
			
		try (Lock multiJobReadLock = Sync.getLock(JobCache.MULTI_JOB_LOCK, pUser))
		{
			//lock the parent A/B split job of the variant, if we have one
			try (Lock writeJobLockOfAbSplitJob = Sync.getWriteLock(absParentJobForVarJob))
			{
				try (Lock writeLock = Sync.getWriteLock(this))
				{
					assert pUser != null : "Illegal null cache scope";

					try
					{
						RecipientsBase innerRecipients = getmRecipients();

						innerRecipients.validateAndPrepareBeforeSending();
						
						// Recipients still incomplete after preparation are reported as a deleted
						// database connection.
						if (!innerRecipients.ismComplete())
						{
							throw new Recipients.ValidateBeforeSendingException(
								new MessageForUserException(pTest ? "app.err.databaseConnectionDeleted" : "app.err.sendExceptionDatabaseConnectionDeleted"));
						}

						if(pTest)
						{
							getmTrackingInfo().prepareBeforeTestSending();
							Content content = getmContent();
							content.validateBeforeTestSending(pUser.isUnsubscribeURLRefOptional());							
						}
						else
						{
							// To deliver a job all its predecessor jobs must have been delivered.
							if (mJobSequencePredecessorIds != null)
							{
								JobCache jCache = LUIMain.getJobCache();

								// Predecessors missing from the cache are skipped; any other
								// predecessor not in HANDLED_OK blocks delivery.
								for (String jobId: mJobSequencePredecessorIds)
								{
									MailJob precessorJob = jCache.getJob(jobId);
									if (precessorJob != null && precessorJob.getmState() != StateType.HANDLED_OK)
									{
										throw new Recipients.ValidateBeforeSendingException(new MessageForUserException("app.err.sendExceptionSourceOfFollowUpJobYetUndelivered", 
												new String[] {precessorJob.getmTitle(), jobId}));
									}
								}
							}
						}
						
						// The outer recipients verify external resources, and OK_UNCHANGED lets
						// validation continue.
						Pair<ExternalResourceVerificationResult,ZErrorInfo> verRes = ((Recipients)getmOuterRecipients()).validateAndPrepareForSending(pUser, pTest);

						if (verRes.mFirst != ExternalResourceVerificationResult.OK_UNCHANGED)
						{
							if (verRes.mSecond != null)
							{
								//resource not found or message for user
								throw new Recipients.ValidateBeforeSendingException(new MessageForUserException(verRes.mSecond.mErrorKey,verRes.mSecond.mMergeValues),true);
							}
							else //external resource has been updated; reset the recipients
							{
								// A changed hosted resource resets the source conditions, also
								// those of the parent A/B split recipients. The outer, parent and
								// inner target group recipients are marked incomplete, then
								// stored, and the change is reported.
								Recipients recipientsToReset = (Recipients)getmOuterRecipients();
								((HostedObjectRecipientsSource)recipientsToReset.getmSource()).reset(new HostedRecipientConditionTreeParameterList());
								if (recipientsToReset instanceof ABSplitJobVariantRecipients)
								{
									ABSplitRecipients recipientsOfAbSplitJob = ((ABSplitJobVariantRecipients)recipientsToReset).getmParentRecipients();
									if (recipientsOfAbSplitJob.getmSource() instanceof HostedObjectRecipientsSource)
									{
										((HostedObjectRecipientsSource)recipientsOfAbSplitJob.getmSource()).reset(new HostedRecipientConditionTreeParameterList());
									}
									if (recipientsOfAbSplitJob instanceof ABSplitTargetGroupRecipients)
									{
										ABSplitTargetGroupRecipients abSplitTGRecipients = (ABSplitTargetGroupRecipients)recipientsOfAbSplitJob;
										
										// The wrapper is locked before its inner recipients.
										try (Lock writeLockTgRecipients = Sync.getWriteLock(abSplitTGRecipients))
										{
											try (Lock writeLockTgRecipientsInner = Sync.getWriteLock(abSplitTGRecipients.getmInnerRecipients()))
											{
												abSplitTGRecipients.setmComplete(false);
											}
										}
									}
								}
								recipientsToReset.setmComplete(false);
								if (recipientsToReset instanceof TargetGroupRecipients)
								{
									Recipients innerTGRecipients = ((TargetGroupRecipients)recipientsToReset).getmInnerRecipients();
									innerTGRecipients.setmComplete(false);
								}
								recipientsToReset.setModified();
								try
								{
									recipientsToReset.store();
								}
								catch (ZXObjectStoreException ex)
								{
									throw new InternalServerException("Unable to reset mail job after having detected changed subscriber list",ex);
								}
								
								// The message key depends on whether the user may create
								// multi-list datasets.
								if (pUser.isCreateOfMultiListDatasetsAllowed())
								{
									throw new Recipients.ValidateBeforeSendingException(new MessageForUserException(pTest ? "hosted.err.testDeliveryExceptionListOrGroupDefinitionChanged" 
											: "hosted.err.sendExceptionListOrGroupDefinitionChanged"),true);									
								}
								else
								{
									throw new Recipients.ValidateBeforeSendingException(new MessageForUserException(pTest ? "hosted.err.testDeliveryExceptionListDefinitionChanged" 
											: "hosted.err.sendExceptionListDefinitionChanged"),true);									
								}
							}
						}
						
						if (pTest)
						{
							if (mContent.containsInvalidHostedAttachmentUrl())
							{
								throw new MessageForUserException("content/editContent.err.containsInvalidHostedAttachmentUrls");	
							}
						}
						else
						{
							// Real deliveries drop unused hosted attachments and refresh the
							// sender from its profile.
							mContent.removeUnusedHostedAttachments();
							prepareSenderBeforeDelivery();
						}
					}
					catch (Recipients.ValidateBeforeSendingException ex)
					{
						// Wrapped user messages are unwrapped. Missing list, segment and dataset
						// each map to their own key below.
						throw ex.mMessageForUserException;
					}
					catch (HostedListBase.ListNotFoundException ex)
					{
						throw new MessageForUserException("app.err.sendExceptionHostedRecipientListNotFound");
					}
					catch (SubscriberListSegment.SegmentNoLongerAvailableException ex)
					{
						throw new MessageForUserException("app.err.sendExceptionSegmentNotFound");
					}
					catch (ListContainer.DatasetNotFoundException ex)
					{
						throw new MessageForUserException("app.err.sendExceptionDatasetNotFound");
					}
				}
			}
		}		
    }
    
	@Override
	public boolean isVisibleToDisabledScope() 
	{
		// True only when an owner exists and that owner's scope is disabled.
		User localOwner = mOwner;
		return (localOwner != null) && localOwner.isScopeDisabled();
	}
	
	/**
	 * Sums the counts of all reasons. Example: 2 for one reason and 3 for another give 5; a null
	 * map gives 0.
	 */
	@Override
	public int getRejectedRecipientsCount()
	{
		EnumMap<RejectionReason, Integer> localRejectedRecipientsCounts = mRejectedRecipientsCount;
		if (localRejectedRecipientsCounts == null)
        {
            return 0;
        }
		
		int totalRejectedRecipientsCount = 0;
		for (Integer rejCount: localRejectedRecipientsCounts.values())
		{
			totalRejectedRecipientsCount += rejCount.intValue();
		}
		
		return totalRejectedRecipientsCount;
	}
	
	@Override
	public int getRejectedRecipientsCount(RejectionReason pRejectionReason)
	{
		EnumMap<RejectionReason, Integer> localRejectedRecipientsCounts = mRejectedRecipientsCount;
		if (localRejectedRecipientsCounts == null)
        {
			return 0;
        }
		Integer rejected = localRejectedRecipientsCounts.get(pRejectionReason);
		return rejected != null ? rejected.intValue() : 0;
	}
	
	/**
	 * The assert requires each reason to be set once between resets; the map is created on first
	 * use.
	 */
	@Override
	public void setRejectedRecipientsCount(RejectionReason pRejectionReason, int pCount)
	{
		try (Lock writeLock = Sync.getWriteLock(this))
        {
			assert (mRejectedRecipientsCount == null) || !mRejectedRecipientsCount.containsKey(pRejectionReason) :
		    "Illegal existing rejected recipients count for reason: " + pRejectionReason;
			if (mRejectedRecipientsCount == null)
	        {
	        	mRejectedRecipientsCount = new EnumMap<RejectionReason, Integer>(RejectionReason.class);
	        }
			mRejectedRecipientsCount.put(pRejectionReason, pCount);
			mIsModified = true;
        }	
	}
	
	/**
	 * Marks the job modified only when counts existed.
	 */
	@Override
	public void resetRejectedRecipientsCount()
	{
		try (Lock writeLock = Sync.getWriteLock(this))
        {
			if (mRejectedRecipientsCount != null)
			{
				mRejectedRecipientsCount = null;
				mIsModified = true;
			}
        }
	}
	
    /**
     * Queues a delivery notification for the owner; an ownerless job sends none. Synchronizing on
     * the queue keeps getNextId and add together with respect to other code that synchronizes on
     * the same queue. Queue errors are logged and notified, not thrown.
     */
    public void sendDeliveryNotification()
    {
		NotificationsQueue queue = NotificationsQueue.getInstance();
		synchronized (queue)
        {
			try (Lock mailJobReadLock = Sync.getReadLock(this))
			{
				User localOwner = getmOwner();
				if (localOwner == null) return;
	
				assert (mState == StateType.FAILED)
				|| (mState == StateType.HANDLED_FAILED)
				|| (mState == StateType.HANDLED_OK);
	
				Integer seqNo = queue.getNextId();
				queue.add(new NotificationAboutJobDelivery(seqNo,this.getmID(), localOwner.getmRef(), System.currentTimeMillis()));
			}
			catch (InternalServerException ex)
	        {
				LUIMain.sLogger.logAndNotify("Unable to send delivery notification message: " + Util.getStackTrace(ex));
	        }
        }
    }
        
    /**
     * Queues a statistics notification with the supplied timestamp, or the stored one when none is
     * supplied. Nothing is queued when the owner or the timestamp is missing.
     */
    public void sendTrackingStatisticsNotification(@Nullable Long pReadyForReportingTimestamp)
    {
    	NotificationsQueue queue = NotificationsQueue.getInstance();
    	synchronized (queue)
        {
    		try (Lock mailJobReadLock = Sync.getReadLock(this))
    		{
    			assert mState == StateType.HANDLED_OK;
	
    			User localOwner = getmOwner();
    			//use the supplied timestamp, if any
    			Long localTimeStamp = (pReadyForReportingTimestamp == null) ? getmReadyForReportingTimestamp() : pReadyForReportingTimestamp;
    			if ((localOwner == null) || (localTimeStamp == null))
    			{
    				return;
    			}
	
    			try
    			{
		            Integer seqNo = queue.getNextId();
		    	    		queue.add(new NotificationAboutJobStatistics(seqNo,
	    			    	localOwner.getmRef(), 
	    			    	this.getmID(), 
	    			    	this.getMostRecentContentVariantRef(),
	    			    	localTimeStamp
    			    ));
    			} 
    			catch (InternalServerException ise)
    			{
    				LUIMain.sLogger.logAndNotify("Unable do send tracking statistics notification message: " + Util.getStackTrace(ise));
    			}
    		}
        }
    }
    
    /**
     * Triggerable when the schedule is TRIGGERED and the job is either authorized and not yet in
     * the send queue, or an active auto-repeat delivery.
     */
    public boolean isTriggerable()
    {
		return (mScheduleInfo.getmScheduleType() == ScheduleType.TRIGGERED)
		&&
		(
			(
				(mState == StateType.AUTHORIZED) 
			&& 
				!LUIMain.getSendQueue().containsJob(mID)
			)
			||
			//schedule can be repeated
			this.isActiveAutoRepeatDelivery()
		);
    }
    
    /**
     * Appends, after the parent's part, a space, the optional prefix with a dash, the ID, and the
     * state in parentheses. Example with prefix AB and ID 12: AB-12 followed by the state in
     * parentheses.
     */
    @Override
    public StringBuilder appendLogMessagePart(StringBuilder pLogMessageBuilder)
    {
        super.appendLogMessagePart(pLogMessageBuilder);
        pLogMessageBuilder.append(' ');
        String localIDPrefix = mIDPrefix;
        if (localIDPrefix != null)
        {
    	    pLogMessageBuilder.append(localIDPrefix).append('-');
        }
        pLogMessageBuilder.append(mID).append(" (").append(mState.toString()).append(')');
        return pLogMessageBuilder;
    }
    
    public ResumeSendingInfo getmResumeSendingInfo()
    {
    	return mResumeSendingInfo;
    }
    
    public void setmResumeSendingInfo(ResumeSendingInfo pResumeSendingInfo)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
        {
	    mIsModified = true;
	    mResumeSendingInfo = pResumeSendingInfo;
        }
    }
    
    /**
     * Asks the content variants whether the variant contains a forward-to-friend URL.
     */
    public boolean isForwardToFriendPossible(Integer pVariantRef) throws InternalServerException
    {
	try (Lock mailJobReadLock = Sync.getReadLock(this))
        {
	    return this.getContentVariants().containsForwardToFriendURL(pVariantRef);
        }	
    }
    
    /**
     * Sharing also requires publishing to be possible for the variant.
     */
    public boolean isSharingPossible(Integer pVariantRef) throws InternalServerException
    {
	try (Lock mailJobReadLock = Sync.getReadLock(this))
        {
	    if (!this.isPublishingPossible(pVariantRef))
	    {
		return false;
	    }

	    return this.getContentVariants().containsSocialSharingURL(pVariantRef);
        }
    }
    
    /**
     * Publishing is impossible when the variant's main content has conditional blocks that are
     * unsupported with the content's drop-in tags.
     */
    public boolean isPublishingPossible(Integer pVariantRef)
    {
	try (Lock mailJobReadLock = Sync.getReadLock(this))
        {
	    return !this.getContentVariants().isMainContentWithUnsupportedConditionalBlocks(
		    pVariantRef, mContent.getmDropInOpeningTag(), mContent.getmDropInClosingTag());
        }
    }
    
    /**
     * A subscribe URL in any landing page is enough; otherwise the variant must contain one.
     */
    public boolean isConversionsPossible(Integer pVariantRef)
    {
	try (Lock mailJobReadLock = Sync.getReadLock(this))
        {
	    MailJobVariantCollection variants = this.getContentVariants();
	
	    return mAnyLandingPageContainsSubscribeURL || variants.containsSubscribeURL(pVariantRef);
        }
    }
    
    public boolean isAnyLandingPageContainsSubscribeURL()
    {
    	return mAnyLandingPageContainsSubscribeURL;
    }
    
    /**
     * Set without a lock and without raising the modified flag.
     */
    public void setAnyLandingPageContainsSubscribeURL(boolean pEnabled)
    {	
    	mAnyLandingPageContainsSubscribeURL = pEnabled;
    }
    
    /**
     * The assert rejects jobs whose state still belongs to the NEW list.
     */
    public boolean isUnsubscribeRateSupported(Integer pVariantRef)
    {
    	try (Lock mailJobReadLock = Sync.getReadLock(this))
        {
			assert mState.mMatchingJobList != JobListType.NEW;
        
			MailJobVariantCollection variants = this.getContentVariants();
			return variants.containsUnsubscribeURL(pVariantRef);
        }
    }
    
    /**
     * Updates hosted objects for the job response recipients of this job and, recursively, of its
     * follow-up jobs. This runs under the multi-job lock with a single database connection.
     */
    public void updateHostedObjectsForJobResponse() 
    throws InternalServerException, SQLException
    {
    	try (Connection conn = LUIMain.getMainDBConnection())
        {
    	    try (Lock cacheLock = Sync.getLock(JobCache.MULTI_JOB_LOCK, mOwner))
            {
               updateHostedObjectsForJobResponse(new TreeSet<String>(), conn);
            }
        }
    }
        
    /**
     * The visited set stops repeats and cycles. Example: A has follow-up B and B has follow-up A;
     * A and B are each handled once, and the second visit to A returns at once. Follow-up job
     * locks are taken while this job's write lock is still held.
     */
    private void updateHostedObjectsForJobResponse(TreeSet<String> pTouchedJobs, Connection pConn) 
    throws InternalServerException
    {
    	try (Lock onJobLock = Sync.getWriteLock(this))
        {
            if (pTouchedJobs.contains(this.mID))
            {
        	//already been here
        	return;
            }
            pTouchedJobs.add(this.mID);
    	    
            // Only Recipients objects are updated and recursed from; for other recipients types
            // the walk ends here.
            if (mRecipients instanceof Recipients)
            {
        	((Recipients)mRecipients).updateHostedObjectsForJobResponse();
    	    
        	//update all follow-up jobs of this job recursively
        	JobCache jCache = LUIMain.getJobCache();
        	Collection<String> followUpJobIDs = getFollowUpJobIDs(pConn);
        	for (String followUpJobID: followUpJobIDs)
            {
        	    MailJob followUpJob = jCache.getJob(followUpJobID);
        	    if (followUpJob != null)
                {
        		followUpJob.updateHostedObjectsForJobResponse(pTouchedJobs, pConn);
                }
            }
            }
        }
    }
    
    /**
     * Finds the hosted object source behind the recipients. A variant looks at its parent A/B
     * split recipients, either their target group inner recipients or their job response
     * conditions. Other jobs look at their outer recipients in the same way. The matching
     * predicate decides, and null means no match.
     */
    private HostedObjectRecipientsSource getHostedObjectRecipientsSource(
	Predicate<Recipients> innerRecipientsCheck, Predicate<ABSplitRecipients> absplitRecipientsCheck,
	JobResponseConditionPredicate jobConditionsCheck)
    throws InternalServerException, JobResponseRecipients.OriginalJobDeletedException
    {
    	HostedObjectRecipientsSource retVal = null;
    	
    	if (this.isABSplitVariantJob())
    	{
    	    ABSplitJobVariantRecipients recip = (ABSplitJobVariantRecipients)this.getmRecipients();
    	    ABSplitRecipients absSplitRecip = recip.getmParentRecipients();
    		if (absSplitRecip instanceof ABSplitTargetGroupRecipients)
    	    {
    	    	ABSplitRecipients targetGroupInnerRecip = ((ABSplitTargetGroupRecipients)absSplitRecip).getmInnerRecipients();
    	    	if (absplitRecipientsCheck.test(targetGroupInnerRecip))
    		{
    		    retVal = (HostedObjectRecipientsSource)targetGroupInnerRecip.getmSource(); 
    		}
    	    }
    	    else if (absSplitRecip instanceof ABSplitJobResponseRecipients)
    	    {
    	    	JobResponseConditions jobRespConds = ((ABSplitJobResponseRecipients)absSplitRecip).getmConditions();
    	    	if (jobConditionsCheck.test(jobRespConds))
    		{
    		    retVal = jobRespConds;
    		}
    	    }
    	}
    	else
    	{
        	RecipientsBase finalRecip = getmOuterRecipients();
        	if (finalRecip instanceof TargetGroupRecipients)
        	{
            	Recipients innerRecip = ((TargetGroupRecipients)finalRecip).getmInnerRecipients();
            	if (innerRecipientsCheck.test(innerRecip))
        		{
        		    retVal = (HostedObjectRecipientsSource)innerRecip.getmSource(); 
    	    	}
            }
        	else if (finalRecip instanceof JobResponseRecipients)
    	    {
    		JobResponseConditions jobRespConds = ((JobResponseRecipients)finalRecip).getmConditions();
    		if (jobConditionsCheck.test(jobRespConds))
    		{
    		    retVal = jobRespConds;
    		}
    	    }
    	}
    	return retVal;
    }
    
    @Override
    public boolean isDeleted()
    {
	return mState == StateType.DELETED;
    }
    
    /**
     * Only users with the creator role on this job may archive it.
     */
    @Override
    public boolean canBeArchivedByThisUser(User pUser)
    {
	return pUser.hasRightForJob(mID, UserRightType.ROLE_CREATOR);
    }
    
    @Override
    public String getSenderName()
    {
	return mSender.getmName();
    }

    @Override
    public String getSenderAddress()
    {
	return mSender.getmAddress();
    }
    
    /**
     * When the sender refers to a profile, reloads the sender settings from the current profile
     * through the form path. A deleted profile sets the reference to -1 and is reported to the
     * user. The sender component is locked here, so the job lock must already be held.
     */
    @Override
    public void prepareSenderBeforeDelivery() throws MessageForUserException, InternalServerException
    {
    	String jobSenderProfileSeqNo = mSender.getmProfileSeqNo();
    	if (jobSenderProfileSeqNo != null)
    	{
    	    SenderProfile jobSenderProfile = LUIMain.getProfileCache().getEntry(mOwner, jobSenderProfileSeqNo);
    	    try (Lock writeLock = Sync.getWriteLock(mSender))
    	    {
    		if (jobSenderProfile == null)
            {
        	       mSender.setmProfileSeqNo("-1");
        	       throw new MessageForUserException("app.err.sendExceptionProfileDeleted");
            }
    		
    		SenderInfoForm currentProfileForm = new SenderInfoForm();
    		currentProfileForm.loadFromProfile(jobSenderProfile);
    		//the form does not set the seq no, must do that manually
    		currentProfileForm.setmProfileSeqNo(jobSenderProfileSeqNo);
        	
    		try
    		{
    		    mSender.beanToModel(currentProfileForm, mOwner, true, true);
    		}
    		catch (ActionFormModelBase.ModelExternallyModifiedException ex)
    		{
    		    throw new Error("Not supposed to happen",ex);
    		}
            }
        }    	
    }

    @Override
    public boolean isSenderUseCustomDKIMSetting()
    {
	return mSender.ismUseCustomDKIMSetting();
    }
    
    @Override
    public boolean isSenderSignForDKIM()
    {
	return mSender.ismSignForDKIM();
    }

    @Override
    public String getSenderBounceAddress()
    {
	return mSender.getmBounceAddress();
    }

    @Override
    public String getSenderReplyToAddress()
    {
	return mSender.getmReplyToAddress();
    }
    
    @Override
    public String getSenderToHeaderOverride()
    {
	return mSender.getmToHeaderOverride();
    }

    @Override
    public String getSenderListUnsubscribeHeader()
    {
	return mSender.getmListUnsubscribeHeader();
    }

    @Override
    public PetrifiableVector<XHeaderField> getSenderXHeaders()
    {
	return mSender.getmXHeaders();
    }

    /**
     * The type is derived from the inner recipients.
     */
    @Override
    public RecipientsType getRecipientsType()
    {
	return MailJobUtil.getRecipientsType(getmRecipients());
    }

    /**
     * Null unless the inner recipients are of the LISTSERV_LIST type.
     */
    @Override
    public String getRecipientsListservListName()
    {
	RecipientsBase innerRecipients = getmRecipients();
		
	if (MailJobUtil.getRecipientsType(innerRecipients) != RecipientsType.LISTSERV_LIST)
	{
		return null;
	}
		
	return ((ListservListRecipients)innerRecipients)
		    .getmListservList()
		    .getmListservListName();
    }

    /**
     * ListservListRecipients report their own contribution type, hosted recipient lists with a
     * standard-post source report STANDARD, and all others give null.
     */
    @Override
    public ListContributionType getRecipientsListContributionType()
    {
	RecipientsBase innerRecipients = getmRecipients();
		
	if (MailJobUtil.getRecipientsType(innerRecipients) == RecipientsType.LISTSERV_LIST)
	{
	    ListservListRecipients listservRecipients = (ListservListRecipients)innerRecipients;
	    return listservRecipients.getmListservList().getmListContributionType();
	}
	else if ((innerRecipients instanceof HostedRecipientListRecipients) &&
	    ((HostedRecipientListRecipients)innerRecipients).getmSource().isStandardPost())
	{
	    return ListContributionType.STANDARD;
	}
	else
	{
	    return null;
	}
    }

    @Override
    public ListservListTopicsType getRecipientsListservListTopicsType()
    {
	RecipientsBase innerRecipients = getmRecipients();
		
	if (MailJobUtil.getRecipientsType(innerRecipients) != RecipientsType.LISTSERV_LIST)
	{
		return null;
	}
		
	return ((ListservListRecipients)innerRecipients)
		    .getmListservList()
		    .getmListservListTopicsType();
    }
    
    @Override
    public String[] getRecipientsSelectedTopics()
    {
	RecipientsBase innerRecipients = getmRecipients();
		
	if (MailJobUtil.getRecipientsType(innerRecipients) != RecipientsType.LISTSERV_LIST)
	{
		return null;
	}
		
	return ((ListservListRecipients)innerRecipients)
		    .getmListservList()
		    .getmSelectedTopics();
    }
    
    /**
     * Only valid for ListservListRecipients, as the assert checks.
     */
    @Override
    public boolean isRecipientsTopicsDefinedInXLSVHeader()
    {
	RecipientsBase innerRecipients = getmRecipients();
	assert (innerRecipients instanceof ListservListRecipients) : "Invalid method call";
		    
	return ((ListservListRecipients)innerRecipients)
		    .getmListservList()
		    .ismTopicsDefinedInXLSVHeader();
    }

    /**
     * Only Recipients carry headers; other types return null.
     */
    @Override
    public Headers getRecipientsHeaders()
    {
    	RecipientsBase innerRecipients = getmRecipients();
        if (innerRecipients instanceof Recipients)
        {
            return ((Recipients)innerRecipients).getmHeaders();
        }
        return null;
    }

    /**
     * Name field indexes come from the hosted recipient list if there is one, otherwise from the
     * dataset source of target group dataset recipients, otherwise null.
     */
    @Override
    public int[] getRecipientsNameFieldIndexes() throws InternalServerException, HostedListBase.ListNotFoundException
    {
	HostedListBase hostedRecipientsList = getRecipientsHostedList();
	if (hostedRecipientsList != null)
	{
	    return hostedRecipientsList.getmNameColumnIndexes();
	}
	
	RecipientsBase topLevelRecipients = getmOuterRecipients();
	if (!(topLevelRecipients instanceof TargetGroupRecipients))
	{
	    return null;
	}
	
	Recipients innerRecipients = ((TargetGroupRecipients)topLevelRecipients).getmInnerRecipients();
	if (!(innerRecipients instanceof DatasetMembersRecipients))
	{
	    return null;
	}
	
	DatasetMembersSource innerSource = (DatasetMembersSource)innerRecipients.getmSource();
	return innerSource.getmNameColumnIndexes();
    }

    /**
     * Uses the same owner consistency loop as the notify getters, so the source and the owner
     * passed to getHostedList match. OriginalJobDeletedException is reported as a missing list.
     */
    @Override
    public HostedListBase getRecipientsHostedList() throws InternalServerException, HostedListBase.ListNotFoundException
    {
	try
	{
	    User localOwner;
	    HostedObjectRecipientsSource source;
	    //repeat until the owner has not changed while determining the source
	    do
	    {
		localOwner = mOwner;
		source = getHostedObjectRecipientsSource(
	        recipients -> recipients instanceof HostedRecipientListRecipients, 
	        recipients -> recipients instanceof ABSplitHostedRecipientListRecipients, 
	        JobResponseConditions::isHostedRecipientListSource);
	    }
	    while (((mOwner != null) || (localOwner != null))
		    && ((mOwner == null) || (localOwner == null) || !mOwner.getmRef().equals(localOwner.getmRef())));

		if (source == null)
		{
		    return null;
		}
		
		return source.getHostedList(localOwner);
	}
	catch (JobResponseRecipients.OriginalJobDeletedException ex)
	{
	    //in this situation we still throw the exception about a hosted list not being available
	    throw new HostedListBase.ListNotFoundException();
	}
    }
    
    /**
     * Dataset counterpart of getRecipientsHostedList. OriginalJobDeletedException is reported as a
     * missing dataset, and a list-not-found here becomes an Error.
     */
    @Override
    public ListContainer getRecipientsDataset() throws InternalServerException, ListContainer.DatasetNotFoundException
    {
	try
        {
	    User localOwner;
	    HostedObjectRecipientsSource source;
	    //repeat until the owner has not changed while determining the source
	    do
	    {
		localOwner = mOwner;
		source = getHostedObjectRecipientsSource(
    		    recipients -> recipients instanceof DatasetMembersRecipients, 
    		    recipients -> recipients instanceof ABSplitDatasetMembersRecipients, 
    		    JobResponseConditions::isDatasetMembersSource);
	    }
	    while (((mOwner != null) || (localOwner != null))
		    && ((mOwner == null) || (localOwner == null) || !mOwner.getmRef().equals(localOwner.getmRef())));

            	if (source == null)
            	{
            	    return null;
            	}

            	return source.getListContainer(localOwner);
	}
	catch (JobResponseRecipients.OriginalJobDeletedException ex)
        {
	    //in this situation we still throw the exception about a dataset not being available
	    throw new ListContainer.DatasetNotFoundException();
	}
	catch (HostedListBase.ListNotFoundException ex)
	{
	    throw new Error(ex);
	}
    }

    @Override
    public String getContentSubject()
    {
	return mContent.getmSubject();
    }

    @Override
    @Nullable
    public Vector<MailAttachment> getContentMailAttachments()
    {
    	return mContent.getmAttachments();
    }

    @Override
    @Nullable
    public TreeMap<String, HostedAttachment> getContentHostedAttachments()
    {
    	return mContent.getmHostedAttachments();
    }

    @Override
    public String getContentCharset()
    {
    	return mContent.getmCharset();
    }

    /**
     * The cast requires plain content; HTML jobs use getContentHTMLCode.
     */
    @Override
    public String getContentPlainText()
    {
	return ((PlainContent)mContent).getmText();
    }

    @Override
    public String getContentHTMLCode()
    {
	return ((HTMLContent)mContent).getHTMLCode();
    }

    /**
     * Adds the given tracked links to all content variants
     * 
     * @param pClickThroughTrackingLinks link information
     */
    public void addTrackedLinksToAllVariants(Vector<ZLinkInfo> pClickThroughTrackingLinks)
    {
	// Marks the job modified without storing it.
	try (Lock writeLock = Sync.getWriteLock(this))
        {
	    mContentVariants.addTrackedLinksToAllVariants(pClickThroughTrackingLinks);
	    mIsModified = true;
        }	
    }
    
    @Override
    public boolean isContentDropInsResolvedDynamically()
    {
	return mScheduleInfo.ismResolveDropInsDynamically();
    }

    @Override
    public DropInReplacer.DropInNotEmptyChecker getContentDropInNotEmptyChecker()
    {
	return mContentVariants.getDropInNotEmptyChecker(mContentVariants.getMostRecentContentVariantRef());
    }
    
    @Override
    public String getContentMainWithUserDropInsReplaced()
    {
	return mContentVariants.getMainContentWithUserDropInsReplaced(mContentVariants.getMostRecentContentVariantRef());
    }
    
    @Override
    public String getContentAltTextWithUserDropInsReplaced()
    {
	return mContentVariants.getAltTextWithUserDropInsReplaced(mContentVariants.getMostRecentContentVariantRef());
    }
    
    @Override
    public String getContentSubjectWithUserDropInsReplaced()
    {
	return mContentVariants.getSubjectWithUserDropInsReplaced(mContentVariants.getMostRecentContentVariantRef());
    }    
    
    @NotNull
    public MailJobVariantCollection.ContentVariantInfo getContentVariantInfo(
	    @NotNull MailJobVariant.ContentData pContentData, 
	    String pSubject)
    {
	//only a handled job with replaced content can have a previous content variant
	if ((mState.mMatchingJobList == JobListType.HANDLED) 
	    	&& 
	    ((getContentMainWithUserDropInsReplaced() != null) 
	    		|| 
	    	(getContentAltTextWithUserDropInsReplaced() != null)))
        {
	    return mContentVariants.getContentVariantInfo(pContentData, pSubject);
        }

	// Any other job gets a ContentVariantInfo with ref 0.
	return new MailJobVariantCollection.ContentVariantInfo(0, true);
    }
    
    /**
     * Counts one extra variant for an active auto-repeat job that resolves drop-ins dynamically.
     * Example: one stored variant plus that case gives 2, so the result is true.
     */
    public boolean hasMoreThanOneContentVariant()
    {
	int number = mContentVariants.size();
	     
	if (isActiveAutoRepeatDelivery() && mScheduleInfo.ismResolveDropInsDynamically()) 
        {
	    number++;
        }
	
	return (number > 1);
    }
    
    @NotNull
    public MailJobVariantCollection getContentVariants()
    {
	return mContentVariants;
    }
    
    /**
     * Records delivered content as a content variant, and the caller must hold the write lock. A
     * job not yet in the HANDLED list starts a fresh collection, dropping earlier variants. A new
     * variant of a HANDLED_OK job also gets a tracking row, which needs a non-null send date.
     */
    public void applyContentVariantInfo(
		@Nullable String pTrackerJobRef, 
		@NotNull MailJobVariantCollection.ContentVariantInfo pContentVariantInfo,
		@NotNull ContentTransformerResultInfoForDelivery pTransformerResultInfo,
		@NotNull String pSubject,
		@NotNull MailJobVariant.ContentData pUnconverted,
		@NotNull MailJobVariant.ContentData pConverted,
		@Nullable MailJobVariant.ContentData pViB,
		@Nullable HashMap<String, Boolean> pUserDropInsReplaced,
		long pDeliveryTimestamp
	) throws SQLException, InternalServerException
    {    	 
    	assert Sync.hasWriteLock(this);	
    	
    	if (mState.mMatchingJobList != JobListType.HANDLED)
        {
    	    mContentVariants = new MailJobVariantCollection();
        }
    	mContentVariants.applyContentVariantInfo(mID, pTrackerJobRef, pContentVariantInfo,  pTransformerResultInfo, pSubject, pUnconverted, pConverted, pViB, pUserDropInsReplaced, pDeliveryTimestamp);
    	    	
    	if (!pContentVariantInfo.existingVariant() && (mState == StateType.HANDLED_OK))
        { 
    	    JobsTable.get().addContentVariantTrackingInfoForJob(
	    	mTrackerJobRef, 
	    	this.getmID(), 
	    	this.getmFullID(), 
	    	pContentVariantInfo.contentVariantRef(), 
	    	this.getmSendDate().getTime(),
	    	this.getTrackingType(),
	    	DummyConnection.GET_INTERNAL_CONNECTION);
        }
    	
    	// Logs new variants, and re-sends of variants whose ref is above 0.
    	if (!pContentVariantInfo.existingVariant())
		{
		    LUIMain.sLogger.log(this,"Adding new content variant, ref is " + pContentVariantInfo.contentVariantRef());
		}
        else if(pContentVariantInfo.contentVariantRef() > 0)
        {
            LUIMain.sLogger.log(this,"Re-sending content variant with ref " + pContentVariantInfo.contentVariantRef());
        }
    }
    
    /**
     * Runs the work on one variant under this job's write lock.
     */
    private void doForVariantXA(int pVariantRef, @NotNull ConsumerXA<MailJobVariant> pWork) throws InternalServerException
    {
        try (Lock writeLock = Sync.getWriteLock(this))
    	{
	    mContentVariants.doForVariantXA(pVariantRef, pWork);
    	}
    }
    
    @Override
    public HTMLBinary getContentHTMLBinary(String cid)
    {
	return ((HTMLContent)mContent).getBinary(cid);
    }
    
    @Override
    public Collection<String> getContentBinaryCIDs()
    {
	if (mContent instanceof HTMLContent)
	{
	    return ((HTMLContent)mContent).getBinaryCIDs();
	}
	else
	{
	    return null;
	}
    }

    @Override
    public TemplatePlaceholderValues getContentTemplatePlaceholderValues()
    {
    	return mContent.getmPlaceholderValues();
    }
    
    @Override
    public ConditionalContentSettings getContentConditionalContentSettings()
    {
    	Content localContent = mContent;
    	return (localContent instanceof HTMLContent)
		    ? ((HTMLContent)localContent).getmConditionalContentSettings()
		    : null;
    }

    @Override
    public String getContentAltText()
    {
	return ((HTMLContent)mContent).getmAltText();
    }

    @Override
    public boolean isContentHTML()
    {
	return mContent instanceof HTMLContent;
    }

    @Override
    public boolean isContentDropInsEnabled()
    {
	return mContent.ismUseDropIns();
    }

    @Override
    public String getContentDropInOpeningTag()
    {
	return mContent.getmDropInOpeningTag();
    }

    @Override
    public String getContentDropInClosingTag()
    {
	return mContent.getmDropInClosingTag();
    }
    
    @Override
	public Integer getContentUnsubscribeLinkRef() 
	{
		return mContent.getmUnsubscribeLinkRef();
	}

    /**
     * Only STANDARD contribution recipients get an RSS abstract; the others get null.
     */
    @Override
    public String getContentRSSAbstract()
    {
	try (Lock readLock = Sync.getReadLock(this))
	{	
	    if (this.getRecipientsListContributionType() != ListContributionType.STANDARD)
	    {
		return null;
	    }
	    return mContent.getmRSSAbstract();
	}
    }

    @Override
    public HTMLContentEditMode getContentHTMLEditMode()
    {
	return ((HTMLContent)mContent).getmEditMode(); 
    }

    @Override
    public boolean isContentAutoCSSInlining()
    {
	return (mContent instanceof HTMLContent) && ((HTMLContent)mContent).ismAutoCSSInlining();
    }

    @Override
    public Boolean isContentAllImagesInline()
    {
	return (mContent instanceof HTMLContent) ? ((HTMLContent)mContent).ismAllImagesInline() : null;
    }

    @Override
    @Nullable
    public FontList getContentWebFonts()
    {
	return (mContent instanceof HTMLContent) ? ((HTMLContent)mContent).getmWebFonts() : null;
    }

    @Override
    public boolean hasContentLandingPages()
    {
	return mContent.hasLandingPages();
    }

    @Override
    @Nullable
    public LandingPages getContentLandingPages()
    {
	return mContent.getmLandingPages();	
    }

    @Override
    @Deprecated
    public Collection<String> getContentHostedImageIDs()
    {
	return (mContent instanceof HTMLContent) ? ((HTMLContent)mContent).getmHostedImageIDs() : null;
    }

    @Override
    public boolean isTrackingOpenUp()
    {
	return mTrackingInfo.ismOpenUpTracking();
    }
    
    /**
     * Checks the outer recipients object, so a target group wrapper answers for itself.
     */
    public boolean isTrackingTypeSupportedByRecipients(TrackingType pTrackingType)
    {
	RecipientsBase localRecipients = mRecipients;
	return (localRecipients instanceof Recipients) && ((Recipients)localRecipients).isTrackingTypeSupported(pTrackingType);
    }
    
    
    @Override
    public boolean isTrackingOn()
    {
	return mTrackingInfo.isTrackingOn();
    }

    @Override
    public TrackingType getTrackingType()
    {
    	return mTrackingInfo.getmType();
    }

    @Override
    public Vector<String> getTrackingAnonymousColumnList()
    {
    	return mTrackingInfo.getmAnonymousColumnList();
    }
    
    @Override
    public ZDropInTrackingInfo getTrackingDropInTrackingInfo()
    {
    	return mTrackingInfo.getmDropInTrackingInfo();
    }

    @Override
    public String getActionTrackingCookieInfo()
    {
	return mActionTrackingCookieInfo;
    }
    
    @Override
    public void setActionTrackingCookieInfo(String pActionTrackingCookieInfo)
    {
    	try (Lock writeLock = Sync.getWriteLock(this))
    	{
	    this.mActionTrackingCookieInfo = pActionTrackingCookieInfo;
    	}
    }

    public boolean isABSplitVariantJob()
    {
        return ABSplitJob.isVariantJobID(mID);
    }

    public String getParentABSplitJobID()
    {
    	return ABSplitJob.getParentABSplitJobID(mID);
    }
    
    /**
     * Transfers the job to a new owner or to none. Nothing happens when both owners are null or
     * share a ref. Otherwise the folder resets to 0, a journal entry is added and rights are
     * reassigned; on a scope change, notify recipients and database sources are converted too.
     * Store, SQL and remote errors are wrapped.
     */
    public void changeOwner(User pNewOwner) throws InternalServerException
    {
    	try (Lock mailJobWriteLock = Sync.getWriteLock(this))
        {
	    User localOwner = mOwner;
			
	    if ((localOwner == null) && (pNewOwner == null) || (((localOwner != null) && (pNewOwner != null)) && localOwner.getmRef().equals(pNewOwner.getmRef())))
	    {
		return;
	    }
	    
	    mOwner = pNewOwner;
	
	    mFolderSeqNo = "0";
	    // The journal names the new owner, or the old one when the job becomes ownerless.
	    addEntryToJournal((pNewOwner != null) ? pNewOwner : localOwner, MailJobComponentLifeCycleEvent.OWNERSHIP_CHANGED, null, null);
    
            LUIMain.getJobCache().updateJobSummary(this, DummyConnection.GET_INTERNAL_CONNECTION);
    
	    // On a scope change, the old owner's action tracking tags are copied into the job.
	    if ((localOwner != null) && !localOwner.isSameScope(pNewOwner))
	    {
		this.addActionTrackingTags(ActionTrackingSettings.get(localOwner));
	    }
        		
	    this.store();
		
	    // The old owner is non-null here, since two null owners returned early.
	    if (pNewOwner == null)
	    {
		localOwner.setRightsForJob(mID, null);
		LUIMain.sLogger.log(mID + ": Job is now ownerless");
	    }
	    else
	    {
		// Variants give the new owner the A/B creator role, other jobs the creator role.
		UserRightType newOwnerRole = ABSplitJob.isVariantJobID(mID) ? UserRightType.ROLE_AB_CREATOR : UserRightType.ROLE_CREATOR;
		pNewOwner.setRightsForJob(mID, newOwnerRole);
	    	    
		if (localOwner == null) //no owner before: remove the rights of all accounts of other groups
	    	{
		    String creatorAccountGroup = pNewOwner.getmGroup();
		    Iterator<UserAccount> accountIter = LUIMain.getAccounts();
		    while (accountIter.hasNext())
	    	    {
			UserAccount account = accountIter.next();
			// Accounts without a group keep their rights.
			if ((account.getmGroup() != null) && !account.getmGroup().equals(creatorAccountGroup))
        		{
			    User user = LUIMain.getUserCache().getUser(account.getmSeqNo());
			    if (user != null)
                	    {
				user.setRightsForJob(mID, null);
                	    }
        		}
	    	    }
	        }
		else
		{
		    String oldOwnerAccountGroup = localOwner.getmGroup();
		    // Without an old group, or when the group stays the same, only the old owner loses
		    // rights; otherwise every member of the old group does.
		    if ((oldOwnerAccountGroup == null) || oldOwnerAccountGroup.isEmpty() || oldOwnerAccountGroup.equals(pNewOwner.getmGroup()))
		    {
			localOwner.setRightsForJob(mID, null);
		    }
		    else
		    {
			Vector<UserAccount> accounts = LUIMain.getGroupMembers(localOwner);
			for (int i=0; i < accounts.size(); i++)
                    	{
			    UserAccount acc = accounts.elementAt(i);
			    User user = LUIMain.getUserCache().getUser(acc.getmSeqNo());
			    if(user != null)
			    {
                            	user.setRightsForJob(mID, null);
			    }
                    	}
		    }
		}
		    
		if ((localOwner == null) || !localOwner.isSameScope(pNewOwner))
	    	{
        	    // Addresses that the new scope blocks are collected, then added to the new owner's
        	    // custom notify addresses.
        	    TreeSet<String> blockedNotifyAddresses = new TreeSet<String>();
        	    setmCustomDeliveryNotifyRecipients(MailJobUtil.convertNotifyRecipientsToNewScope(pNewOwner, mCustomDeliveryNotifyRecipients, blockedNotifyAddresses));
        	    setmCustomStatisticsNotifyRecipients(MailJobUtil.convertNotifyRecipientsToNewScope(pNewOwner, mCustomStatisticsNotifyRecipients, blockedNotifyAddresses));
        	    PushServicePreferencesForm.addToCustomNotifyAddresses(PreferencesUser.getPreferences(pNewOwner), blockedNotifyAddresses);
            	    
        	    RecipientsBase outerRecipients = getmOuterRecipients();
        	    RecipientsSource outerSource = null;
        	    RecipientsSource innerSource = null;
        	    // A target group wrapper has both an outer and an inner source; plain Recipients
        	    // have only an inner one.
        	    if (outerRecipients instanceof TargetGroupRecipients)
        	    {
        		outerSource = ((TargetGroupRecipients)outerRecipients).getmSource();
        		innerSource = ((TargetGroupRecipients)outerRecipients).getmInnerRecipients().getmSource();
        	    }
        	    else if (outerRecipients instanceof Recipients)
        	    {
        		innerSource = ((Recipients)outerRecipients).getmSource();
        	    }
            	    
        	    if (outerSource instanceof DatabaseSource)
        	    {
        		((DatabaseSource)outerSource).convertAfterMoveToNewScope(localOwner, pNewOwner);
        	    }    
        	    if (innerSource instanceof DatabaseSource)
        	    {
        		((DatabaseSource)innerSource).convertAfterMoveToNewScope(localOwner, pNewOwner);
        	    }

        	    this.store();
            	}
        	    
		LUIMain.sLogger.log(pNewOwner, "Account is now new owner of job " + mID);
	    }
        }
	catch (ZXObjectStoreException | SQLException | ZXRemoteException ex)
        {
	    throw new InternalServerException("Error changing job owner", ex);
        }
    
    }

    /**
     * Replaces this job's rights rows with copies of the other job's rows, keeping each user
     * reference and right, and commits once.
     */
    public void copyRightsFromOther(MailJob pAlreadyExistingJob) throws SQLException
    {
	try (Connection conn = LUIMain.getMainDBConnection())
        {
	    try (PreparedStatement delStmt = conn.prepareStatement("delete from "+JobRightsTable.name()+" where job_id=?"))
            {
		delStmt.setString(1,mID);
		delStmt.executeUpdate();
            }
	    
	    try (PreparedStatement insertStmt = conn.prepareStatement("insert into "+JobRightsTable.name()+" values (?,?,?)"))
            {
		try (PreparedStatement selectSrcRightsStmt = conn.prepareStatement(
			"select user_ref, job_right from "+JobRightsTable.name()+
                		" where job_id=?"))
                {
		    selectSrcRightsStmt.setString(1, pAlreadyExistingJob.getmID());
            	    ResultSet srcRights = selectSrcRightsStmt.executeQuery();
            	    while (srcRights.next())
                    {
            		insertStmt.setInt(1, srcRights.getInt(1));
            		insertStmt.setString(2,mID);
            		insertStmt.setInt(3, srcRights.getInt(2));            	    		
            		insertStmt.executeUpdate();
                    }
                }
            }
	    conn.commit();
        }
    }
    
    /**
     * Null when there are no tags; otherwise an iterator over the live key set.
     */
    public Iterator<Integer> getActionTrackingTagIDs()
    {
	Hashtable<Integer, String> localTags = mActionTrackingTags;
	return (localTags == null) ? null : localTags.keySet().iterator();
    }
    
    public String getActionTrackingTag(int pTagID)
    {
	Hashtable<Integer, String> localTags = mActionTrackingTags;
	return (localTags == null) ? null : localTags.get(pTagID);
    }
    
    /**
     * Adds the channel's active and deleted tags. The table is created only when there is at least
     * one tag, and an ID seen again overwrites the earlier name. The job is marked modified in
     * every case.
     */
    public void addActionTrackingTags(ActionTrackingSettings pChannel)
    {
	try (Lock writeLock = Sync.getWriteLock(this))
    	{
	    Iterator<?> tags = new IteratorChain(pChannel.getActionTags(), pChannel.getDeletedActionTags());
	    if (tags.hasNext() && (mActionTrackingTags == null))
            {
	        mActionTrackingTags = new Hashtable<Integer,String>();
            }
	    while (tags.hasNext())
            {
	        ActionTrackingTag tag = (ActionTrackingTag) tags.next();
	        mActionTrackingTags.put(tag.getmID(), tag.getmName());
            }
	    mIsModified = true;
    	}
	}
    
    /**
     * Example: title Spring and full ID AB-12 give Spring (ID: AB-12), HTML-encoded. With
     * pShorten, the title is first shortened to 50 characters.
     */
    public String getSelectedJobMessageForPageHeader(boolean pShorten)
    {	
	String jobTitle = this.getmTitle();
		
	if (pShorten)
	{
	    jobTitle = Util.createShortTextVersion(jobTitle, 50, 10);
	}
		
	String strJobHead = jobTitle +  " (ID: " + this.getmFullID() + ")";
		
	return Util.encodeHTMLString(strJobHead);
    }

	@Override
	public StateType getJobState()
	{
	    return this.getmState();
	}

	@Override
	public Hashtable<String,HTMLBinary> getContentHTMLBinariesForReplacedDropIns()
	{
	    return ((HTMLContent)mContent).getmHTMLBinariesForReplacedDropIns();
	}
	
	/**
	 * Copies the variant settings (tracking, sender, test send) from one delivered variant job of the same A/B split
	 * and the content from another one; the persistent references of the current attachments are released.
	 * 
	 * @param pVariantSettingsJob Job with desired variant settings
	 * @param pContentJob Job with desired content
	 * 
	 * @throws InternalServerException
	 */
	public void copyVariantSettings(@NotNull MailJob pVariantSettingsJob, @NotNull MailJob pContentJob, boolean pKeepTestSending) throws InternalServerException 
	{
		// The asserts require this job to be write-locked, both source jobs to be locked and
		// delivered, and all three jobs to belong to the same A/B split.
		assert Sync.hasWriteLock(this);
		assert Sync.hasLock(pVariantSettingsJob);
		assert Sync.hasLock(pContentJob);
		assert pVariantSettingsJob.getmState() == StateType.HANDLED_OK;
		assert pContentJob.getmState() == StateType.HANDLED_OK;
		assert (getParentABSplitJobID() != null);
		assert getParentABSplitJobID().equals(pVariantSettingsJob.getParentABSplitJobID());
		assert getParentABSplitJobID().equals(pContentJob.getParentABSplitJobID());
		
		try
		{
		    LUIMain.sLogger.log(this, "Copying variant settings from " + pVariantSettingsJob.getmID() + " and content from " + pContentJob.getmID());
		    Vector<MailAttachment> thisAttachments = mContent.getmAttachments();
		    for(int i = 0; i < thisAttachments.size(); ++i)
		    {
		        thisAttachments.elementAt(i).releasePersistentRef();
		    }
		    for (HostedAttachment attachment : mContent.getmHostedAttachments().values())
		    {
		        attachment.releasePersistentRef();
		    }
		
		    // The new content copies the content job's content but takes its subject from the
		    // settings job.
		    if (pContentJob.isContentHTML())
		    {
				mContent = new HTMLContent(this, (HTMLContent) pContentJob.getmContent(), pVariantSettingsJob.getContentSubject());
		    }
		    else
		    {
				mContent = new PlainContent(this, (PlainContent) pContentJob.getmContent(), pVariantSettingsJob.getContentSubject());
		    }

		    mContentVariants = new MailJobVariantCollection();
    
		    mTrackingInfo = new TrackingInfo(this, pVariantSettingsJob.getmTrackingInfo());
		    mSender = new SenderInfo(this, pVariantSettingsJob.getmSender());
		    // The current tracker job ref of the test send info is kept, and the test send info is
		    // reset when settings and content come from different jobs.
		    mTestSendInfo = new TestSendInfo(this, pVariantSettingsJob.getmTestSendInfo(), getmTestSendInfo().getmTrackerJobRef(), pKeepTestSending);
		    if(pVariantSettingsJob != pContentJob)
		    {
		        mTestSendInfo.resetInfo(false);
		    }
		    
	        mIsModified = true;
		}
		catch (ZXObjectStoreException ex)
		{
		    throw new InternalServerException("Error during auto-create of job settings from other job", ex);
		}
	}
	
	/**
	 * Fills the {0} placeholder of the resource pattern with the variant title, shortening the
	 * title so the result fits MAX_TITLE_LENGTH. Example: the pattern Copy of {0} has 11
	 * characters, so 255 - (11 - 3) = 247 characters remain for the title.
	 */
	public static String createTitle(@NotNull ResourceBundle pResources, @NotNull String pResourceKey, @NotNull String pVariantTitle)
    {
        String title = pResources.getString(pResourceKey);
        int allowedVariantTitleLength = MAX_TITLE_LENGTH - (title.length() - "{0}".length());
        if (pVariantTitle.length() > allowedVariantTitleLength)
        {
            pVariantTitle = Util.createShortTextVersion(pVariantTitle, allowedVariantTitleLength, 10);
        }	
        return Util.format(title, new Object[] {pVariantTitle});
    }
    
	@Override
	public Integer getMostRecentContentVariantRef()
	{
	    return mContentVariants.getMostRecentContentVariantRef();
	}

    /**
     * Converts stored job data. Non-EXTENDED schedules are switched to resolving drop-ins
     * dynamically, and a not yet handled REPEATED job becomes EXTENDED and leaves its auto-repeat
     * chain. Handled jobs then get content variant 0 rebuilt from their content, links and social
     * media records, and saved to the variants table. The deprecated fields and click-through
     * links are cleared at the end.
     */
    public void convertToV51(JobCache pJobCache, Connection pMainDBConn) 
    throws InternalServerException, MessageForUserException, DropInElementCache.DropInReplacementException, SQLException, MailJobSummary.MailJobSummaryNotFoundException, InvalidRecursiveReplacementException, ZXObjectStoreException
    {
    	DeliveryRepeatType repeatType = mScheduleInfo.getmRepeatType();
    	if (repeatType != DeliveryRepeatType.EXTENDED)
    	{
    		try
    		{
    			// Fields are written through reflection, and any failure becomes an Error.
    			Field resolveDropInsDynField = com.mitevik.lui.model.v06.ScheduleInfo.class.getDeclaredField("mResolveDropInsDynamically");
    			resolveDropInsDynField.setAccessible(true);
				resolveDropInsDynField.set(this.mScheduleInfo, true);

				if ((mState.mMatchingJobList != JobListType.HANDLED) 
				    && (repeatType == DeliveryRepeatType.REPEATED))
				{
					//a not yet handled repeated job is converted to an extended one and removed from its auto-repeat chain
					Field repeatTypeField = com.mitevik.lui.model.v06.ScheduleInfo.class.getDeclaredField("mRepeatType");
					repeatTypeField.setAccessible(true);
    				repeatTypeField.set(this.mScheduleInfo, DeliveryRepeatType.EXTENDED);

    				// Summaries of this job and of its former chain predecessor are updated, then
    				// committed on the given connection.
    				pJobCache.updateJobSummary(this, pMainDBConn);    			

					String previousAutoRepeatJobID = pJobCache.removeJobFromAutoRepeatChain(this,pMainDBConn);
					if (previousAutoRepeatJobID != null)
					{
		    			pJobCache.updateJobSummary(previousAutoRepeatJobID, pMainDBConn);
					}    				
					
					pMainDBConn.commit();
				}    			
			}
			catch (IllegalAccessException | NoSuchFieldException ex)
			{
				//not going to happen
				throw new Error(ex);
			}
    	}
    	
    	if (getmState().mMatchingJobList == JobListType.HANDLED)
    	{
    		try (Lock writeLock = Sync.getWriteLock(this))
    		{
        		Vector<TrackedLink> allLinksWithTrackingInfo = mTrackingInfo.getmClickThroughTrackingLinks();
    		
        		ToV51Converter.ConversionDropInReplacer dropInReplacer = null;
    		
        		String convertedMainContent = null;
        		String convertedAltTextContent = null;
        		String subjectOfMainContent = null;
        		String unconvertedContent = null;
        		String unconvertedAltTextContent = null;
    		
        		String openingTag = this.getContentDropInOpeningTag();
        		String closingTag = this.getContentDropInClosingTag();
        		if (mContent instanceof HTMLContent)
        		{
        			HTMLContent htmlContent = (HTMLContent)mContent;
    		
        			// With drop-ins, the subject, the HTML and any non-empty alt text are replaced
        			// using the stored drop-in results. Without drop-ins, they are taken as
        			// stored.
        			if (mContent.ismUseDropIns())
        			{
                		StringBuilder subjectOfMainContentBuilder = new StringBuilder(htmlContent.getmSubject());
                		StringBuilder unconvertedContentBuilder = new StringBuilder(htmlContent.getHTMLCode());
            		
                		StringBuilder unconvertedAltTextContentBuilder = null;
                		String altTextStored = htmlContent.getmAltText();
                		if ((altTextStored != null) && !altTextStored.isEmpty())
                		{
        	    			unconvertedAltTextContentBuilder = new StringBuilder(altTextStored);
                		}
            		
                		Hashtable<String,HTMLBinary> replacedDropInBinaries = htmlContent.getmHTMLBinariesForReplacedDropIns();
    			
                		dropInReplacer = new ToV51Converter.ConversionDropInReplacer(openingTag,closingTag,replacedDropInBinaries, getmOwner(), mContent.getmDropInResults(),  mTrackingInfo.getmDropInTrackingInfo());
                		dropInReplacer.doReplace(unconvertedContentBuilder, unconvertedAltTextContentBuilder, subjectOfMainContentBuilder, "dummy");
            		
                		subjectOfMainContent = subjectOfMainContentBuilder.toString();
                		unconvertedContent = unconvertedContentBuilder.toString();
    				
                		if (unconvertedAltTextContentBuilder != null)
    				{
    					unconvertedAltTextContent = unconvertedAltTextContentBuilder.toString();
    				}
        			}
        			else
        			{
        	    		subjectOfMainContent = mContent.getmSubject();
        	    		unconvertedContent = htmlContent.getHTMLCode();
        	    		unconvertedAltTextContent = htmlContent.getmAltText();
        			}
    		
        			// Links are converted into tracked link form, once for the HTML and once for
        			// any alt text.
        			ToV51Converter.LegacyLinkConverter linkConverter = new ToV51Converter.LegacyLinkConverter(unconvertedContent, true, ContentType.HTML, allLinksWithTrackingInfo);
        			convertedMainContent = linkConverter.getModifiedSource();

    				if (unconvertedAltTextContent != null)
    				{
    					ToV51Converter.LegacyLinkConverter altTextLinkConverter = new ToV51Converter.LegacyLinkConverter(unconvertedAltTextContent, false, ContentType.HTML, allLinksWithTrackingInfo);
    					convertedAltTextContent = altTextLinkConverter.getModifiedSource();
    				}
        		}
        		else if (mContent instanceof PlainContent)
        		{
        			PlainContent plainContent = (PlainContent)mContent;
        			if (mContent.ismUseDropIns())
        			{
        	    		StringBuilder subjectOfMainContentBuilder = new StringBuilder(plainContent.getmSubject());
        	    		StringBuilder unconvertedContentBuilder = new StringBuilder(plainContent.getmText());
    	    		
        	    		dropInReplacer = new ToV51Converter.ConversionDropInReplacer(openingTag,closingTag, getmOwner(), mContent.getmDropInResults(),  mTrackingInfo.getmDropInTrackingInfo());
        	    		dropInReplacer.doReplace(unconvertedContentBuilder, null, subjectOfMainContentBuilder, "dummy");
            		
        	    		subjectOfMainContent = subjectOfMainContentBuilder.toString();
        	    		unconvertedContent = unconvertedContentBuilder.toString();
        			}
        			else
        			{
        	    		subjectOfMainContent = mContent.getmSubject();
        	    		unconvertedContent = plainContent.getmText();
        			}        		
    		
        			ToV51Converter.LegacyLinkConverter linkConverter = new ToV51Converter.LegacyLinkConverter(unconvertedContent, false, ContentType.PLAIN, allLinksWithTrackingInfo);
        			convertedMainContent = linkConverter.getModifiedSource();
        		}
        		else
        		{
        			//not going to happen
        			throw new Error();
        		}
    		
        		ContentTransformerResultInfoForDelivery trackingContentInfo = new ContentTransformerResultInfoForDelivery();
        		
        		Vector allValidLinksWithTrackingInfo = TrackingInfoForm.getLinkInfos(allLinksWithTrackingInfo);
    		
        		// Drop-in flags are derived only when drop-ins were replaced.
        		if (dropInReplacer != null)
        		{
        			String concatenatedContentItems = subjectOfMainContent + unconvertedContent + unconvertedAltTextContent;
        			boolean containsFTF = SysDropInBase.containsSystemDropIn(concatenatedContentItems, SysDropIn.FORWARD_TO_FRIEND_URL, openingTag, closingTag);
        			boolean containsSocialMediaDropIn = SysDropInBase.containsSystemDropIn(concatenatedContentItems, SysDropIn.SOCIAL_MEDIA, openingTag, closingTag);
        			boolean containsSharingSpecificDropIn = SysDropInBase.containsShareUrlForSocialMediaSystemDropIn(concatenatedContentItems, openingTag, closingTag);
        			// A social media drop-in is resolved against the social media applications
        			// recorded for the job.
        			if (containsSocialMediaDropIn)
        			{
        				//complete the found drop-ins by the social media applications the job has been published to
        				if (containsSharingSpecificDropIn)
                        {
							// With a sharing-specific drop-in, forward-to-friend is also assumed
							// when the job was published to the EMAIL application.
							if (!containsFTF)
							{
				    			try (PreparedStatement getMediaApplicationStmt = pMainDBConn.prepareStatement("select 1 from "+
									TableList.getTable(TableID.JOB_SOCIAL_MEDIA_APPLICATIONS_MAP_TABLE, 51).getName()+
									" where job_id=? and media_application_ref=?"))
								{
									getMediaApplicationStmt.setString(1, mID);
									getMediaApplicationStmt.setInt(2, SocialMediaApplicationType.EMAIL.mRef);
									containsFTF = getMediaApplicationStmt.executeQuery().next();
								}
							}
        				}
                		else if (containsFTF)
                		{
    	    				// With forward-to-friend but no sharing-specific drop-in, social
    	    				// sharing counts only when some application other than EMAIL was used.
    	    				try (PreparedStatement getMediaApplicationStmt = pMainDBConn.prepareStatement("select 1 from "+
    	    					TableList.getTable(TableID.JOB_SOCIAL_MEDIA_APPLICATIONS_MAP_TABLE, 51).getName()+
    	    					" where job_id=? and media_application_ref<>?"))
    						{
    		    				getMediaApplicationStmt.setString(1, mID);
    		    				getMediaApplicationStmt.setInt(2, SocialMediaApplicationType.EMAIL.mRef);
    		    				containsSocialMediaDropIn = getMediaApplicationStmt.executeQuery().next();
    						}
    					}
                		else
                		{						
    	    				// Otherwise the applications are read in ascending ref order. If the
    	    				// first is EMAIL, forward-to-friend is set and social sharing depends
    	    				// on a further row; if not, both flags stay as found.
    	    				try (PreparedStatement getMediaApplicationStmt = pMainDBConn.prepareStatement("select media_application_ref from "+
    	    					TableList.getTable(TableID.JOB_SOCIAL_MEDIA_APPLICATIONS_MAP_TABLE, 51).getName()+
    	    					" where job_id=? order by media_application_ref"))
    						{
    		    				getMediaApplicationStmt.setString(1, mID);
    		    				ResultSet mediaApplicationResultSet = getMediaApplicationStmt.executeQuery();
    		    				if (mediaApplicationResultSet.next() && 
    		    						(mediaApplicationResultSet.getInt(1) == SocialMediaApplicationType.EMAIL.mRef))
    		    				{
    		    					containsFTF = true;
    		    					containsSocialMediaDropIn = mediaApplicationResultSet.next();
    		    				}
    						}
    					}
        			}
        			else
        			{
        				// Without a social media drop-in, only a sharing-specific drop-in counts
        				// as social sharing.
        				containsSocialMediaDropIn = containsSharingSpecificDropIn;
        			}
        			
        			trackingContentInfo.setForwardToFriendURLFound(containsFTF);
        			trackingContentInfo.setSocialSharingURLFound(containsSocialMediaDropIn);
        			trackingContentInfo.setSubscribeURLFound(SysDropInBase.containsSystemDropIn(concatenatedContentItems, SysDropIn.SUBSCRIBE_URL, openingTag, closingTag));
        			trackingContentInfo.setUnsubscribeURLFound(SysDropInBase.containsSystemDropIn(concatenatedContentItems, SysDropIn.UNSUBSCRIBE_URL, openingTag, closingTag));
        			
       				// Links found inside replaced drop-ins are added to the tracked links.
       				TrackingInfo.addTrackedLinkInfos(allValidLinksWithTrackingInfo, dropInReplacer.getLinksFoundInDropIns());
        		}
    		
        		trackingContentInfo.setTrackedLinks(allValidLinksWithTrackingInfo);

    			try
        		{
    				// Variant 0 is built from the unconverted and converted content and the
    				// deprecated view-in-browser content; getmSendDate must be non-null.
    				this.applyContentVariantInfo(
        				null, 
        				new MailJobVariantCollection.ContentVariantInfo(0, true), 
        				trackingContentInfo, 
        				subjectOfMainContent, 
        				new MailJobVariant.ContentData(unconvertedContent, unconvertedAltTextContent), 
        				new MailJobVariant.ContentData(convertedMainContent, convertedAltTextContent), 
        				new MailJobVariant.ContentData(mViewInBrowserContent, mAltTextForFTFMessageAfterSocialMediaPublishing), 
        				dropInReplacer != null ? dropInReplacer.getReplacedDropInsNotEmpty() : null, 
        				this.getmSendDate().getTime()
        				);
    				MailJobVariant firstVariant = getContentVariants().getVariant(0);
    				// The deprecated unsubscribe count moves to the first variant before that
    				// variant is written to the variants table.
    				firstVariant.setUnsubscribeCountDuringToV51DataConversion(mUnsubscribeCount);
        				
					JobVariantsTable.get().insertOrUpdateVariant(mID, 0, firstVariant);    				
        		}
    			catch (SQLException ex)
    			{
    				throw new InternalServerException(ex);
    			}
    		}
    	}

		// The deprecated fields are cleared whether or not a variant was built.
		mAltTextForFTFMessageAfterSocialMediaPublishing = null;
		mUnsubscribeCount = null;
    	
    	// The tracking component is locked separately while its click-through links are cleared.
    	try (Lock writeLock = Sync.getWriteLock(mTrackingInfo))
		{
			mTrackingInfo.setmClickThroughTrackingLinks(null);
		}
    }
    
    /**
     * Converts HTML content and rewrites image references in the deprecated view-in-browser
     * content so they point to hosted image URLs. The job is stored only when something changed.
     * Any error, including runtime exceptions and Errors, is logged instead of thrown.
     */
    public void convertToV47()
    {
	assert mContent instanceof HTMLContent;
	try (Lock writeLock = Sync.getWriteLock(this))
        {
	    boolean isModified = ((HTMLContent) mContent).convertToV47();
	    
	    if(mViewInBrowserContent != null)
	    {
		//references to inline images of the view-in-browser content are replaced with references to hosted images
		HashMap<String, String> oldInlineCIDToNewHostedImageIDMap = new HashMap<String, String>();
		// Each inline CID of the content, of replaced drop-ins and of template placeholders later
		// maps to itself.
		Vector<String> inlineImageCIDs = new Vector<String>(((HTMLContent) mContent).getBinaryCIDs());
		Hashtable<String, HTMLBinary> dropInBinaries = ((HTMLContent) mContent).getmHTMLBinariesForReplacedDropIns();
		if(dropInBinaries != null)
		{
		    inlineImageCIDs.addAll(dropInBinaries.keySet());
		}
		TemplatePlaceholderValues placeholderValues = mContent.getmPlaceholderValues();
		if (placeholderValues != null)
		{
		    Collection<String> placeholderBasedCIDs = placeholderValues.getAdditionalInlineBinaryCIDs();
		    if (placeholderBasedCIDs != null)
		    {
        		inlineImageCIDs.addAll(placeholderBasedCIDs);
		    }

            	    Iterator<TemplatePlaceholderValueKey> iterator = placeholderValues.getKeys();
            	    while (iterator.hasNext())
            	    {
            		TemplatePlaceholderValueKey key = iterator.next();
            		TemplatePlaceholderValue placeholderValue = placeholderValues.get(key);
            		// Multi-value placeholder images get one key per index. The new CID keeps the
            		// old CID after its first HTMLBinaryUtil.CID_PREFIX_LENGTH characters.
            		if (placeholderValue instanceof TemplateHTMLBinaryPlaceholderMultiValue)
            		{
            		    TemplateHTMLBinaryPlaceholderMultiValue multiValue = (TemplateHTMLBinaryPlaceholderMultiValue)placeholderValue;
            		    for (int i=0; i < multiValue.getValueCount();i++)
                        {
            			String imageCID = multiValue.getImageCID(i);
            			if (imageCID != null)
                            {
                                String newImageCID = "L-Soft" + imageCID.substring(HTMLBinaryUtil.CID_PREFIX_LENGTH);
                                oldInlineCIDToNewHostedImageIDMap.put("L-Soft-" + key.getmPlaceholderName() + "-MUL-" + i, newImageCID);            			
                            }
                        }
            		}
            		else if (placeholderValue instanceof TemplateHTMLBinaryPlaceholderValue)
            		{
            		    TemplateHTMLBinaryPlaceholderValue value = (TemplateHTMLBinaryPlaceholderValue)placeholderValue;
            		    String imageCID = value.getImageCID();
            		    if (imageCID != null)
                        {
                            String newImageCID = "L-Soft" + imageCID.substring(HTMLBinaryUtil.CID_PREFIX_LENGTH);
                            oldInlineCIDToNewHostedImageIDMap.put("L-Soft-" + key.getmPlaceholderName(), newImageCID);
                        }
            		}
            	    }
		}
		// Plain CIDs are put last, so a CID equal to a placeholder key maps to itself.
		for (String cid: inlineImageCIDs)
		{
		    oldInlineCIDToNewHostedImageIDMap.put(cid, cid);
		}
		
		if (!oldInlineCIDToNewHostedImageIDMap.isEmpty())
		{
		    String publicSubscriberPagesServer = HostedUtil.getSubscriberPagesServerContext(mOwner);
		    String originalViewInBrowserContent = mViewInBrowserContent;
		
		    // For each key, four reference forms are replaced with the new hosted image URL: the
		    // hosted-image form of the key, the hosted-image form of the new CID, the cid: form,
		    // and the earlier view-in-browser image URL.
		    for (String imageBinaryKey: oldInlineCIDToNewHostedImageIDMap.keySet())
		    {
			String newImageCID = oldInlineCIDToNewHostedImageIDMap.get(imageBinaryKey);
			String oldImageURL = publicSubscriberPagesServer + "/vibimg/" + imageBinaryKey + "/" + LUIMain.getInstanceID() + "/" + mID + "/" + mViewInBrowserPassword;
			String oldInlineImageToReplace = "cid:" + imageBinaryKey;
			String oldHostedImageToReplace = "L-Soft.Hosted.Image:" + imageBinaryKey.substring("L-Soft".length());
			String newHostedImageToReplace = "L-Soft.Hosted.Image:" + newImageCID.substring("L-Soft".length());
			String newImageURL = publicSubscriberPagesServer + "/img/pic?t=HTML_IMAGE&lui=" + LUIMain.getInstanceID() + "&j=" + mID + "&i=" + newImageCID.substring("L-Soft".length());
				    
			mViewInBrowserContent = mViewInBrowserContent
				.replace(oldHostedImageToReplace, newImageURL)
				.replace(newHostedImageToReplace, newImageURL)
				.replace(oldInlineImageToReplace, newImageURL)
				.replace(oldImageURL, newImageURL);
		    }
		    
		    // The job counts as modified only when the content text actually changed.
		    mIsModified = !originalViewInBrowserContent.equals(mViewInBrowserContent);
		    isModified |= mIsModified;
		}
	    }
            
            if(isModified)
            {
        	this.store();
        	LUIMain.sLogger.log(mMyJob, "HTML images converted successfully");
            }
                    
        }
	catch (InternalServerException | IOException | RuntimeException | Error | ZXObjectStoreException ex)
        {
    	    LUIMain.sLogger.log(mMyJob, " Error during conversion of HTML images. Reason:\r\n" + Util.getStackTrace(ex));
        }
    }
    
    /**
     * Checks the locks already held before this job is locked. Every held MailJobComponent that is
     * not itself a MailJob needs its owning job locked too. If it is not, a warning states whether
     * the component belongs to this job or to another. Lower-level and same-level checks follow,
     * and the assert fails when any check reported a problem.
     */
    @Override
    public void detectPossibleDeadlock(Sync.LockedObjectList pLockedObjects, boolean pIsAttemptedLock)
    {
	boolean containsFault = false;
	
	//locked MailJob instances themselves are skipped
	Iterator<?> lockedComponents = new FilteredIterator(pLockedObjects.getLockedObjectsOfClasses(new Class[]{MailJobComponent.class}),
		o -> !(o instanceof MailJob));
	while (lockedComponents.hasNext())
        {
    	    MailJobComponent jc = (MailJobComponent)lockedComponents.next();
    	    // A component held without its job means the job-before-component order was not kept.
    	    if (!Sync.hasLock(jc.mMyJob))
            {
    		containsFault = true;
    		if (jc.mMyJob == this)
                {
    		    LUIMain.sLogger.logAndNotify("DEADLOCK WARNING: Trying to lock MailJob, while already holding lock of "+
    			                         ((Object) jc).getClass().getName()+" of the same MailJob.\r\n"+
    			                         "To resolve this: Must lock the MailJob before locking any of its MailJobComponents.\r\n"+
                                                 Util.getStackTrace());
                }
    		else
                {
    		    LUIMain.sLogger.logAndNotify("DEADLOCK WARNING: Trying to lock MailJob, while already holding lock of "+
    			                         ((Object) jc).getClass().getName()+" of another MailJob, without holding lock of that other MailJob.\r\n"+
                                                 "To resolve this: Must lock the MailJob that owns the already locked MailJobComponent, "+
                                                 "before locking its MailJobComponent(s) and then this MailJob.\r\n"+
                                                 Util.getStackTrace());
                }
            }
        }

	// Components were checked above, so their classes are left out of the lower-level check.
	containsFault |= !Sync.checkNoLowerLevelLockWarnings(
			"MailJob", pLockedObjects, MailJob.LOWER_LEVEL_LOCK_CLASSES_FOR_MAIL_JOB_WITHOUT_MAIL_JOB_COMPONENT, LUIMain.sLogger);
	// Same-level check for MailJob locks, with the multi-job lock passed along.
	containsFault |= !Sync.checkNoSameLevelLockWarnings(pLockedObjects,MailJob.class,JobCache.MULTI_JOB_LOCK,LUIMain.sLogger);
	
	assert !containsFault;
    }
}
