/*
 * Sends one mail job, test mail, simple notification or forward-to-friend mailing, and records
 * what happened. The constructor sorts the data into a Type, builds an HTML or plain message, and
 * picks a recipients writer from the runtime class of the recipients. run works on a new thread or
 * on the caller's thread and dispatches by Type. The shared doSending path validates DKIM,
 * prepares the message, writes the recipient and message data sets, and submits one distribution
 * command per recipient chunk, reading the accepted count from each response. Failures are stored
 * in mSendException rather than thrown; for mail jobs, handleAfterSending turns the outcome into
 * job state, journal entries, rescheduling and notifications, while daily and monthly delivery
 * counters live in the registry under one static lock.
 */
package com.mitevik.lui.model.sender;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ByteCountingOutputStream;
import com.mitevik.lib.io.ByteCountingOutputStream.TooManyBytesException;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.ExceptionAwareIterator.IteratorException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.SystemStatisticsCollector;
import com.mitevik.lui.form.TestSendFormWrapper;
import com.mitevik.lui.form.TestSendWrapperBase;
import com.mitevik.lui.form.WelcomeMailTestWrapper;
import com.mitevik.lui.hosted.model.BounceRemovalTask;
import com.mitevik.lui.hosted.model.BouncedAddressRemover;
import com.mitevik.lui.hosted.model.ForwardToFriendMailData;
import com.mitevik.lui.hosted.model.ZXListNotFoundAtLISTSERVException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.CacheScopeHubSettings;
import com.mitevik.lui.model.DropInElementCache.DropInReplacementException;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.ListservConnection.BadListservCommandException;
import com.mitevik.lui.model.ListservConnection.BadListservPasswordException;
import com.mitevik.lui.model.ListservConnection.ListservIOException;
import com.mitevik.lui.model.ListservConnection.MissingListservPasswordException;
import com.mitevik.lui.model.ListservConnection.NoListservDefinedException;
import com.mitevik.lui.model.LoginStatusProcessor;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.SimpleMailData;
import com.mitevik.lui.model.StandardServerRunMode;
import com.mitevik.lui.model.UserHubSettings;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.ABSplitJob.SplitException;
import com.mitevik.lui.model.it019.AutoSelectSettings;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.ConditionalContentSettings;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;
import com.mitevik.lui.model.it019.MailAttachment;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobComponentLifeCycleEvent;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.model.it019.SenderInfo;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZAuthorizeSendData;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.model.sysdropin.RecipientSpecificDataProviderWrapper;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.preferences.form.PushServicePreferencesForm;
import com.mitevik.lui.recipients.model.OnDemandRecipients;
import com.mitevik.lui.recipients.model.SendableRecipientsInfo;
import com.mitevik.lui.recipients.model.SimpleHostedRecipientsSource;
import com.mitevik.lui.recipients.model.it019.ABSplitJobVariantRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitJobVariantRecipients.IllegalNewVariantJobStateException;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.recipients.model.it019.ListRecipients;
import com.mitevik.lui.recipients.model.it019.ListservListRecipients;
import com.mitevik.lui.recipients.model.it019.ListservSelectRecipients;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.SimpleHostedRecipients;
import com.mitevik.lui.recipients.model.it019.TargetGroupRecipients;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.rmi.NotBoundException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.MessagingException;

/**
 * Class responsible for the actual sending of a mail job. The sending can be
 * done in the same or in a different thread. For the actual sending, the
 * {@link MessageBase} and {@link RecipientsWriterBase} sub-classes are invoked.
 */
public class MailJobSender implements Runnable, MailUtil.UniqueMergeFieldNameGenerator {

    /**
     * The data being sent. Its runtime class fixes mMyType in the constructor, and the mail-job
     * paths cast it to MailJob on that basis.
     */
    protected SendableMailData mJob;

    /**
     * Optional provider for customized settings.
     */
    private CustomizationInfoProvider mListInfoProvider;

    /**
     * The user who authorized the sending.
     */
    protected User mSendAuthorizer;

    /**
     * The hub settings used by the recipients writer.
     */
    protected UserHubSettings mUserHubSettings;

    /**
     * The DD identifier of the data portion of the message DD.
     */
    protected String mDDIdentifierDATA;

    /**
     * Flag which tells if the message had to be prepared (no resume sending
     * info present).
     */
    private boolean mMustPrepareMessage;
    
    /**
     * Class that holds the metadata for the current mailing (mail content, and
     * the wrapper class to create the actual mail).
     */
    protected MessageBase mMessage;

    /**
     * Writes the recipients list as a DD and then sends it out to the
     * LISTSERV instance. For each type of recipient source, there is a separate
     * sub-class.
     */
    protected RecipientsWriterBase mWriter;

    /**
     * The recipients to send to; their type selects the recipients writer.
     */
    private final Object mRecipients;

    /**
     * Fixed at construction. It selects the dispatch method in run and most branches of
     * handleAfterSending and handleSendException.
     */
    private final Type mMyType;

    /**
     * Stores the number of recipients accepted by LISTSERV.
     */
    private int mValidRecipientsAcceptedCount;

    /**
     * Suffix for generated merge field names. It is only incremented, never reset, so each name
     * handed out by one sender differs from the ones before it.
     */
    private int mSysDropInFieldNameCounter;
    /**
     * Set in run's finally block just before notifyAll, so waitForSendSuccess can return without
     * waiting once delivery has ended.
     */
    private boolean mSendingFinished;
    /**
     * Set by abort() without taking the monitor. doSending and doDemoSending check it once, after
     * the recipients are written, and handleAfterSending checks it for paused staggered blocks.
     */
    private boolean mAbort;
    /**
     * True only when an abort request was seen before the message data were written.
     * handleAfterSending then treats the delivery as failed.
     */
    private boolean mWasAborted;
    /**
     * Failure of this delivery; null means success. The dispatch methods and run store into it,
     * handleSendException may replace it with its cause, and startSendingAndWait and
     * waitForSendSuccess read it.
     */
    private Throwable mSendException;

    /**
     * Used only by the direct SMTP connection in doDemoSending.
     */
    private static final int DEFAULT_SMTP_PORT = 25;
    /**
     * getNextSysDropInFieldName appends the counter to this prefix, giving UNKNOWN0, UNKNOWN1 and
     * so on.
     */
    public static final String SYS_DROP_IN_FIELD_NAME_PREFIX = "UNKNOWN";

    //
    // Serializes access to the mail delivery limit counters in the registry.
    //
    private static final Object MAIL_DELIVERY_LIMIT_SYNC = new Object();

    /**
     * Describes the different types of sendable data objects which may be sent
     * via MailJobSender.
     */
    public enum Type {
        /**
         * A mail job that has not been handled yet.
         */
        STANDARD_JOB(true, false),
        /**
         * A handled mail job delivered to on-demand recipients.
         */
        ON_DEMAND(true, true),
        /**
         * A handled mail job in extended delivery.
         */
        EXTENDED(true, true),
        /**
         * A forward-to-friend mailing.
         */
        FORWARD_TO_FRIEND(false, true),
        /**
         * A test send wrapper.
         */
        TEST_SEND(false, false),
        /**
         * A SimpleMailData object.
         */
        SIMPLE_MAIL(false, false);

        /**
         * Is TRUE for a real mail job.
         */
        public final boolean mForMailJob;

        /**
         * Is TRUE if the sent data is already handled when being sent.
         */
        public final boolean mForHandledJob;

        /**
         * Of the six constants, only STANDARD_JOB has mForMailJob true and mForHandledJob false.
         * isNormalDeliveryOfUnhandledJob tests exactly that pair.
         */
        Type(boolean forMailJob, boolean forHandledJob) {
            mForMailJob = forMailJob;
            mForHandledJob = forHandledJob;
        }

        /**
         * Compares the rendered message size with the hub's maximum. The test is strictly greater,
         * so with a limit of 1,000,000 a message of 1,000,000 bytes passes and one of 1,000,001
         * throws, carrying the limit for the error text. SIMPLE_MAIL and FORWARD_TO_FRIEND are
         * never checked.
         */
        public void validateMessageSize(long pRecipientsSize, @NotNull UserHubSettings pUserHubSettings) throws TooManyBytesException {
            // no size limit for simple and forward-to-friend mails
            if (this == SIMPLE_MAIL || this == FORWARD_TO_FRIEND) return;
            if (pRecipientsSize > pUserHubSettings.getmMaxMessageSize()) {
                throw new TooManyBytesException("Too many bytes written to output stream", pUserHubSettings.getmMaxMessageSize());
            }
        }
    }

    /*--------------------------------------
    // The constructors
    //-------------------------------------*/

    public MailJobSender(
            SendableMailData pJob,
            Object pJobRecipients,
            User pSendAuthorizer,
            int pContentVariantRef,
            boolean pAllowSpecialDIHandling,
            boolean pSkipRecipientsCheck,
            String pDemoLinePlain,
            String pDemoLineHTML,
            String pXMTPropOverride) {
        // Delegates to the full constructor with no extra text drop-ins and no CSS override.
        this(pJob, pJobRecipients, pSendAuthorizer, pContentVariantRef,
                pAllowSpecialDIHandling,
                pSkipRecipientsCheck, pDemoLinePlain, pDemoLineHTML, pXMTPropOverride, null, null);
    }

    /**
     * The order of steps matters. The type comes first, then the message, then the writer, because
     * the writer choice asks mMessage.isDemo(). The tracking merge field is defined only once both
     * message and writer exist. The hub settings are read from the writer last. An unsupported job
     * class or recipients class throws Error.
     */
    public MailJobSender(
            SendableMailData pJob,
            Object pJobRecipients,
            User pSendAuthorizer,
            int pContentVariantRef,
            boolean pAllowSpecialDIHandling,
            boolean pSkipRecipientsCheck,
            String pDemoLinePlain,
            String pDemoLineHTML,
            String pXMTPropOverride,
            HashMap<String, String> pAdditionalDefinedTextDropIns,
            String pCSSToOverride) {
        // Checked only with assertions enabled. For a MailJob, outside the SpamChecker subclass,
        // the state must be BEING_PROCESSED. Otherwise it must be HANDLED_OK with either an
        // extended repeat type or on-demand settings that are a welcome mail or carry an external
        // trigger token. In Java && binds tighter than ||, which is how the conditions group.
        assert !(pJob instanceof MailJob)
                || (this instanceof SpamChecker
                || ((MailJob) pJob).getmState() == StateType.BEING_PROCESSED
                || ((MailJob) pJob).getmState() == StateType.HANDLED_OK
                && (((MailJob) pJob).getmScheduleInfo().getmRepeatType() == DeliveryRepeatType.EXTENDED
                || ((MailJob) pJob).getmRecipients().getmOnDemandDeliverySettings() != null
                && (((MailJob) pJob).getmRecipients().getmOnDemandDeliverySettings().isWelcomeMail()
                || ((MailJob) pJob).getmRecipients().getmOnDemandDeliverySettings().mExternalTriggerToken != null)));

        mSendAuthorizer = pSendAuthorizer;
        mJob = pJob;
        mRecipients = pJobRecipients;

        // The checks run in order and the first match wins, so an object matching several classes
        // takes the earliest type.
        if (mJob instanceof ForwardToFriendMailData) {
            mMyType = Type.FORWARD_TO_FRIEND;
        } else if (mJob instanceof SimpleMailData) {
            mMyType = Type.SIMPLE_MAIL;
        } else if (mJob instanceof TestSendWrapperBase) {
            mMyType = Type.TEST_SEND;
        } else if (mJob instanceof MailJob) {
            // A MailJob that is not yet HANDLED_OK is a fresh delivery. A handled one is ON_DEMAND
            // when its recipients are OnDemandRecipients, and EXTENDED otherwise.
            if (((MailJob) mJob).getmState() != StateType.HANDLED_OK) {
                mMyType = Type.STANDARD_JOB;
            } else {
                if (pJobRecipients instanceof OnDemandRecipients) {
                    mMyType = Type.ON_DEMAND;
                } else {
                    mMyType = Type.EXTENDED;
                }
            }
        } else {
            throw new Error();
        }

        // MessagePlain is built without the XMT property override that MessageHTML receives.
        if (mJob.isContentHTML()) {
            mMessage = new MessageHTML(this, pJob, pJobRecipients, pContentVariantRef, pSendAuthorizer, pDemoLinePlain, pDemoLineHTML, pXMTPropOverride, pAdditionalDefinedTextDropIns, pCSSToOverride);
        } else {
            mMessage = new MessagePlain(this, pJob, pJobRecipients, pContentVariantRef, pSendAuthorizer, pDemoLinePlain, pDemoLineHTML, pAdditionalDefinedTextDropIns, pCSSToOverride);
        }

        // List and job-response recipients whose headers are ignored go to the bulk writer. These
        // two tests come first, so they win over the later branches for any object that also
        // matches one of those.
        if (mRecipients instanceof ListRecipients && ((ListRecipients) mRecipients).getmHeaders().getmHeaderUsageType() == HeaderUsageType.IGNORE) {
            mWriter = new BulkRecipientsWriter(this, mJob, (ListRecipients) mRecipients, pSendAuthorizer, pAllowSpecialDIHandling, pSkipRecipientsCheck);
        } else if (mRecipients instanceof JobResponseRecipients && ((JobResponseRecipients) mRecipients).getHeaderUsageType() == HeaderUsageType.IGNORE) {
            mWriter = new BulkRecipientsWriter(this, mJob, (JobResponseRecipients) mRecipients, pSendAuthorizer, pAllowSpecialDIHandling, pSkipRecipientsCheck);
        } else if (mRecipients instanceof SendableRecipientsInfo) {
            if (mMessage.isDemo()) {
                mWriter = new DemoRecipientsWriter(this, mJob, (SendableRecipientsInfo) mRecipients, pSendAuthorizer, pAllowSpecialDIHandling);
            } else {
                // Only HostedRecipientListRecipients can have a hosted source. A standard-post
                // source uses the standard-submit writer, and every other case falls through to
                // ListRecipientsWriter.
                HostedRecipientListSource source = mRecipients instanceof HostedRecipientListRecipients ? ((HostedRecipientListRecipients) mRecipients).getSource() : null;
                if (source != null && source.isStandardPost()) {
                    mWriter = new HostedListservListStandardSubmitRecipientsWriter(this, mJob, (HostedRecipientListRecipients) mRecipients, pSendAuthorizer, pAllowSpecialDIHandling);
                } else {
                    mWriter = new ListRecipientsWriter(this, mJob, (SendableRecipientsInfo) mRecipients, pSendAuthorizer, pAllowSpecialDIHandling, pSkipRecipientsCheck);
                }
            }
        } else if (mRecipients instanceof ListservListRecipients) {
            // A classic list with STANDARD contribution type is submitted normally. Every other
            // contribution type uses the special submit writer.
            if (((ListservListRecipients) mRecipients).getmListservList().getmListContributionType() == ListContributionType.STANDARD) {
                mWriter = new ClassicListservListStandardSubmitRecipientsWriter(this, mJob, (ListservListRecipients) mRecipients, pSendAuthorizer, pAllowSpecialDIHandling);
            } else {
                mWriter = new ListservSpecialSubmitWriter(this, mJob, (ListservListRecipients) mRecipients, pSendAuthorizer, pAllowSpecialDIHandling, pSkipRecipientsCheck);
            }
        } else if (mRecipients instanceof ListservSelectRecipients) {
            mWriter = new ListservSelectWriter(this, mJob, (ListservSelectRecipients) mRecipients, pSendAuthorizer, pAllowSpecialDIHandling, pSkipRecipientsCheck);
        } else if (mRecipients instanceof String[]) {
            if (mMessage.isDemo()) {
                mWriter = new DemoRecipientsWriter(this, mJob, (String[]) mRecipients, pSendAuthorizer, pAllowSpecialDIHandling);
            } else {
                mWriter = new ArrayRecipientsWriter(this, mJob, (String[]) mRecipients, pSendAuthorizer, pAllowSpecialDIHandling);
            }
        } else {
            throw new Error();
        }

        // Runs after message and writer are both set, so the recipient ID merge field exists
        // before any data is written.
        if (mJob.isTrackingOn()) {
            mMessage.defineRecipientIDMergeField();
        }

        // Only a STANDARD_JOB registers itself on its job. handleAfterSending clears the
        // registration again when delivery ends.
        if (this.isNormalDeliveryOfUnhandledJob()) {
            assert mJob instanceof MailJob;
            ((MailJob) mJob).setmMailJobSender(this);
        }

        // Message size and delivery limits are checked against the same hub settings that the
        // writer resolved for this sender and recipients.
        mUserHubSettings = mWriter.getmUserHubSettings();
    }

    /*--------------------------------------
    // Public Interface
    //-------------------------------------*/

    public void startSendingAndContinue() {
        // Starts a background delivery with no customization provider.
        startSendingAndContinue(null);
    }

    /**
     * Stores the provider, which the message and writer can read through getListInfoProvider, then
     * starts a thread named after the job ID and returns at once. Callers learn the outcome from
     * waitForSendSuccess.
     */
    public void startSendingAndContinue(CustomizationInfoProvider pListInfoProvider) {
        mListInfoProvider = pListInfoProvider;
        new Thread(this, "MailJobSender:" + mJob.getmID()).start();
    }

    /**
     * Synchronous delivery with no customization provider.
     */
    public void startSendingAndWait() throws Exception {
        startSendingAndWait(null);
    }

    /**
     * Runs the delivery on the caller's thread, then rethrows the stored failure. Exceptions are
     * thrown as they are, and any other Throwable, such as an Error, is wrapped in an
     * InternalServerException.
     */
    public void startSendingAndWait(CustomizationInfoProvider pListInfoProvider) throws Exception {
        mListInfoProvider = pListInfoProvider;
        run();
        if (mSendException instanceof Exception) {
            throw (Exception) mSendException;
        } else if (mSendException != null) {
            throw new InternalServerException("Error during job delivery", mSendException);
        }
    }

    public  CustomizationInfoProvider getListInfoProvider() {
        return this.mListInfoProvider;
    }

    /**
     * The whole delivery holds this object's monitor. Synchronized getters such as
     * getRecipientsCount therefore block until it ends. A waiter that got the monitor first is
     * woken by the notifyAll in the finally block.
     */
    @SuppressWarnings("unchecked")
    public synchronized void run() {
        try {
            // The gatekeeper is entered for the whole delivery and released by try-with-resources
            // before the outer catch runs.
            try (final Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
                // mForMailJob covers STANDARD_JOB, ON_DEMAND and EXTENDED. The last else branch
                // therefore handles only TEST_SEND.
                if (mMyType.mForMailJob) {
                    doSendMailJob();
                } else if (mMyType == Type.SIMPLE_MAIL) {
                    doSendSimpleMail();
                } else if (mMyType == Type.FORWARD_TO_FRIEND) {
                    doSendForwardToFriendMailing();
                } else {
                    doSendTestDelivery();
                }

            } finally {
                // mMustPrepareMessage is set in doSending, so transient attachment references are
                // released only when this run prepared the message itself, and never for a
                // TestSendFormWrapper. A failed release is ignored so the remaining attachments
                // are still released.
                if (mMustPrepareMessage && !(mJob instanceof TestSendFormWrapper)) {

                    @SuppressWarnings("unchecked")
                    Vector<MailAttachment> mailAttachments = mJob.getContentMailAttachments();
                    if (mailAttachments != null && !mailAttachments.isEmpty()) {
                        for (MailAttachment ma : mailAttachments) {
                            try {
                                ma.releaseTransientRef();
                            } catch (ZXObjectStoreException e) {
                                // no can do
                            }
                        }

                    }
                }
                // Set before notifyAll so a woken waitForSendSuccess sees the finished state.
                mSendingFinished = true;
                notifyAll();
            }
        } catch (Error | RuntimeException ex) {
            mSendException = ex;
            new InternalServerException("Unable to send mail job", ex).logException(LUIMain.sLogger, "");
        }
    }

    /*--------------------------------------
    // Private methods
    //-------------------------------------*/

    private synchronized void doSendMailJob() {
        // Delivers STANDARD_JOB, ON_DEMAND and EXTENDED jobs. Every Exception or Error is kept in
        // mSendException, and handleAfterSending runs in the finally block whatever the outcome.
        assert mMyType.mForMailJob;

        MailJob realJob = (MailJob) mJob;
        boolean bounceHandlingStarted = false;
        try {
            LUIMain.sLogger.log(
                    realJob.getmOuterRecipients(),
                    mSendAuthorizer,
                    mMyType == Type.EXTENDED ? "Extended delivery sending started" : "Sending Started");

            // Runs before any cleanup. If it throws, none of the resets below happen and the
            // failure goes straight to handleAfterSending.
            realJob.validateAndPrepareBeforeSending(mSendAuthorizer, false);

            // Only a fresh start resets anything. A delivery resuming from stored chunk info keeps
            // its delivery stats, bounce data and rejected count, and handled jobs never reset
            // them.
            if (!mWriter.hasResumeSendingInfo() && !mMyType.mForHandledJob) {

                try {
                    MailJobUtil.deleteDeliveryStatsForJob(realJob.getmID());
                } catch (SQLException e) {
                    LUIMain.sLogger.logAndNotify("Job " + realJob.getmID() + ": Error after send exception, while cleaning up entries in delivery stats table: " + Util.getStackTrace(e));
                }

                // Bounce removal is set up only when the registry settings enable it and the job
                // has bounce info and hosted recipients. Old entries are deleted before the job is
                // added again, and the flag lets the catch block undo the entries if sending then
                // fails.
                if (BouncedAddressRemover.readBounceSettingsFromRegistry(mSendAuthorizer).mRemoveBounces && realJob.isBounceInfoAvailable() && realJob.hasHostedRecipients()) {
                    bounceHandlingStarted = true;
                    try {
                        BounceRemovalTask.removeAllBounceDataForJob(realJob.getmID());
                    } catch (SQLException e) {
                        LUIMain.sLogger.logAndNotify("Job " + realJob.getmID() + ": Error after send exception, while cleaning up entries in bounce handling jobs table: " + Util.getStackTrace(e));
                    }
                    BounceRemovalTask.addJob(mSendAuthorizer, realJob);
                }

                realJob.resetRejectedRecipientsCount();
            }

            // Only logs how current the target group clone is and never stops the send. With a
            // clone timestamp of 1000 and a cached group modified at 1500, the log says OUTDATED.
            // A missing cached group is logged as deleted. Simple-send sources are skipped.
            if (realJob.getmOuterRecipients() instanceof TargetGroupRecipients) {
                TargetGroupRecipients tgr = (TargetGroupRecipients) realJob.getmOuterRecipients();
                String tgID = tgr.getmTargetGroupSeqNo();
                long tgTimestamp = tgr.getmTargetGroupTimestamp();
                TargetGroup tg = tgr.getmTargetGroup();
                if (tg != null) {
                    String tgName = tg.getmGeneralInfo().getmName();
                    TargetGroupContainer originalTGCon = LUIMain.getTargetGroupCache().getEntry(mSendAuthorizer, tgID);

                    boolean isSimpleSend = false;
                    RecipientsSource rsource = tg.getSource();
                    if(rsource instanceof SimpleHostedRecipientsSource) {
                        SimpleHostedRecipientsSource shrs = (SimpleHostedRecipientsSource)rsource;
                        isSimpleSend = shrs.isSimpleSend();
                    }

                    if( !isSimpleSend) {
    
                        if (originalTGCon == null) {
                            LUIMain.sLogger.log(mSendAuthorizer, "Mail Job " + realJob.getmID() + ": OUTDATED Target Group Clone '" + tgName + "', cloned at " + new Date(tgTimestamp) + ", target group (" + tgID + ") deleted");
                        } else {
                            long originalTimestamp = originalTGCon.getmModificationTimestamp();
                            if (originalTimestamp > tgTimestamp) {
                                LUIMain.sLogger.log(mSendAuthorizer, "Mail Job " + realJob.getmID() + ": OUTDATED Target Group Clone '" + tgName + "' (" + tgID + "), cloned at " + new Date(tgTimestamp) + ", target group updated at " + new Date(originalTimestamp));
                            } else {
                                LUIMain.sLogger.log(mSendAuthorizer, "Mail Job " + realJob.getmID() + ": CURRENT Target Group '" + tgName + "' (" + tgID + ")");
                            }
                        }
                    }
                }
            }

            doSending();
        } catch (Exception | Error e) {
            // Bounce data set up for this attempt is removed again, so a failed send leaves no
            // bounce entries for the job.
            if (bounceHandlingStarted) {
                try {
                    BounceRemovalTask.removeAllBounceDataForJob(realJob.getmID());
                } catch (SQLException ex) {
                    LUIMain.sLogger.logAndNotify("Job " + realJob.getmID() + ": Error after send exception, while cleaning up entries in bounce handling jobs table: " + Util.getStackTrace(ex));
                }
            }
            mSendException = e;
        } finally {
            handleAfterSending();
        }
    }

    /**
     * Runs once for every mail-job delivery. It classifies the result as failed, paused staggered
     * block or success. It then sets notification flags, stores or closes the job, handles
     * A/B-split auto-select, social media publishing and extended rescheduling, and sends
     * notifications last, after the job has been stored.
     */
    private void handleAfterSending() {
        MailJob realJob = (MailJob) mJob;
        // Matches the registration in the constructor, which only unhandled jobs receive.
        if (!mMyType.mForHandledJob) {
            realJob.setmMailJobSender(null);
        }
        realJob.setmSendCounter(null);

        boolean closeJob = false;
        boolean statePaused = false;
        ScheduleInfo schedule = realJob.getmScheduleInfo();

        // A delivery counts as unsuccessful on an exception, on abort, or when nothing was either
        // accepted or rejected. For example, 0 accepted plus 0 rejected falls into this branch
        // even without an exception.
        if (mSendException != null
                || mValidRecipientsAcceptedCount + mWriter.getmValidRecipientsRejectedCount() == 0
                || mWasAborted) {

            // Only a STANDARD_JOB changes state here. On-demand and extended deliveries keep
            // HANDLED_OK whatever happens.
            if (mMyType == Type.STANDARD_JOB) {
                // doSending throws this on purpose for on-demand simple hosted sources. It means
                // setup is done, so the job is closed as handled instead of failed.
                if (mSendException instanceof SimpleHostedRecipients.InitialSendingException) {
                    realJob.setmState(StateType.HANDLED_OK);
                    closeJob = true;

                    LUIMain.sLogger.log(
                            realJob,
                            mSendAuthorizer,
                            "On-demand delivery initialized, emails will be sent when triggered");

                    realJob.addEntryToJournal(
                            mSendAuthorizer,
                            MailJobComponentLifeCycleEvent.ON_DEMAND_DELIVERY_INITIALIZED,
                            null,
                            null);

                } else if (mSendException instanceof ListRecipients.InvalidZeroRecipientsException
                        && schedule.getmRepeatType() != DeliveryRepeatType.NORMAL) {
                    // not valid for this job yet but for a later one.
                    // we technically handled this one.
                    realJob.setmState(StateType.HANDLED_OK);
                    closeJob = true;

                    LUIMain.sLogger.log(
                            realJob,
                            mSendAuthorizer,
                            "Sending succeeded (" + mMyType + "), " + mValidRecipientsAcceptedCount + " recipient(s)");

                    realJob.addEntryToJournal(
                            mSendAuthorizer,
                            MailJobComponentLifeCycleEvent.DELIVERED,
                            null,
                            null);
                } else {
                    realJob.setmState(StateType.FAILED);
                }
            }

            // Records why the job was not closed. A stored exception is checked first, then an
            // abort, and last zero recipients, which extended deliveries do not report.
            if (!closeJob) {
                if (mSendException != null) {
                    handleSendException(realJob);
                } else if (mWasAborted) {
                    LUIMain.sLogger.log(
                            realJob,
                            mSendAuthorizer,
                            "Sending was aborted by user");

                    // The cached user's name is preferred. Without it, the stored ref is used. A
                    // group-scoped user is shown as group/name or group/ref.
                    User actualSender = LUIMain.getUserCache().getUser(mSendAuthorizer.getmRef());

                    if (actualSender != null) {
                        realJob.setmSendFailureDescription(
                                new ZErrorInfo("app.err.sendingAbortedByUser",
                                        actualSender.isGroupScope() ? actualSender.getmGroupName() + "/" + actualSender.getmName() : actualSender.getmName()));
                    } else {
                        realJob.setmSendFailureDescription(
                                new ZErrorInfo("app.err.sendingAbortedByUser",
                                        mSendAuthorizer.isGroupScope() ? mSendAuthorizer.getmGroupName() + "/" + mSendAuthorizer.getmRef() : mSendAuthorizer.getmRef().toString()));
                    }
                } else if (mMyType != Type.EXTENDED) {

                    LUIMain.sLogger.logUndeliveredJob(
                            realJob,
                            mSendAuthorizer,
                            "Mail job was not delivered because no valid recipients were found at the time of sending, which may be caused by various reasons depending on the recipients type of the mail job");

                    realJob.setmSendFailureDescription(new ZErrorInfo("app.err.jobNotSendDueToZeroRecipients"));
                }

                // Handled jobs get no journal entry for a failed delivery.
                if (!mMyType.mForHandledJob) {
                    realJob.addEntryToJournal(
                            mSendAuthorizer,
                            MailJobComponentLifeCycleEvent.DELIVERY_FAILED,
                            null,
                            null);
                }
            }
        } else if (mWriter.hasStaggeredSendingSettings() && mWriter.hasResumeSendingInfo() && !mWriter.getmResumeSendingInfo().areAllChunksProcessed()) {
            LUIMain.sLogger.log(realJob, mSendAuthorizer, "Staggered sending block succeeded, " + mValidRecipientsAcceptedCount + " recipient(s) so far");

            statePaused = true;

            if (!mAbort) {

                ZAuthorizeSendData oldSendData = realJob.getmAuthorizeSendData();
                assert oldSendData.mSendTime > -1 || oldSendData.mAutoSelectTime != null;

                // The wait time is in minutes (as the staggered sending settings take it): 120
                // gives now + 7,200,000 ms. The long literals keep the product from overflowing int.
                long sendAtTimeStamp = System.currentTimeMillis() + mWriter.getStaggeredWaitTime() * 60L * 1000L;

                // The new authorize data keeps the old form. An explicit send time keeps the
                // authorizer ref, and an auto-select form gets the new time as its auto-select
                // time.
                if (oldSendData.mSendTime > -1) {
                    realJob.setmAuthorizeSendData(
                            new ZAuthorizeSendData(
                                    sendAtTimeStamp,
                                    oldSendData.mSendAuthorizerUserRef
                            )
                    );
                } else {
                    realJob.setmAuthorizeSendData(
                            new ZAuthorizeSendData(
                                    Long.valueOf(sendAtTimeStamp)
                            )
                    );
                }
                // If queueing fails, the job stays SENDING_PAUSED and the error is only logged.
                realJob.setmState(StateType.SENDING_PAUSED);

                try {
                    LUIMain.getSendQueue().addJob(realJob, false);
                } catch (InternalServerException e) {
                    e.logException(LUIMain.sLogger, realJob, null, "Error while trying to reschedule paused staggered job");
                }
            } else {
                // An abort during staggered sending only records the failure description.
                // statePaused stays true and the state set earlier is not changed here.
                LUIMain.sLogger.log(realJob, mSendAuthorizer, "Sending was aborted by user");
                User actualSender = LUIMain.getUserCache().getUser(mSendAuthorizer.getmRef());

                if (actualSender != null) {
                    realJob.setmSendFailureDescription(
                            new ZErrorInfo("app.err.sendingAbortedByUser",
                                    actualSender.isGroupScope() ? actualSender.getmGroupName() + "/" + actualSender.getmName() : actualSender.getmName()));
                } else {
                    realJob.setmSendFailureDescription(
                            new ZErrorInfo("app.err.sendingAbortedByUser",
                                    mSendAuthorizer.isGroupScope() ? mSendAuthorizer.getmGroupName() + "/" + mSendAuthorizer.getmRef() : mSendAuthorizer.getmRef().toString()));
                }
            }
        } else {
            // job was sent successfully. we did not have any issue and we are actually done.
            if (!mMyType.mForHandledJob) {
                // Only unhandled jobs move to HANDLED_OK and get a DELIVERED journal entry.
                // Handled jobs just log and update statistics.
                realJob.setmState(StateType.HANDLED_OK);

                closeJob = true;
                realJob.addEntryToJournal(
                        mSendAuthorizer,
                        MailJobComponentLifeCycleEvent.DELIVERED,
                        null,
                        null);
            }
            LUIMain.sLogger.log(
                    realJob,
                    mSendAuthorizer,
                    "Sending succeeded (" + mMyType + "), " + mValidRecipientsAcceptedCount + " recipient(s)");

            SystemStatisticsCollector stats = LUIMain.getSystemStatisticsCollector();
            // Statistics are updated only when a collector is configured. A store failure is
            // logged and does not affect the job outcome.
            if (stats != null) {
                try {
                    stats.updateSentStatistics(mValidRecipientsAcceptedCount);
                } catch (ZXObjectStoreException e) {
                    LUIMain.sLogger.logAndNotify(realJob, mSendAuthorizer, "Error when trying to update the sent statistics: " + Util.getStackTrace(e));
                }
            }
        }

        boolean sendDeliveryNotification = false;
        boolean sendTrackingStatisticsNotification = false;

        // No notifications while paused. For a NORMAL schedule or the first job of a REPEATED
        // chain, unhandled jobs always notify delivery and notify statistics if handled OK. Later
        // REPEATED jobs also need accepted recipients and the job's repeat flags.
        if (!statePaused) {
            if (realJob.getmAutoRepeatPosInChain() == 0 && schedule.getmRepeatType() == DeliveryRepeatType.REPEATED
                    || schedule.getmRepeatType() == DeliveryRepeatType.NORMAL) {
                // first or only delivery was either successful or not
                sendDeliveryNotification
                        = !mMyType.mForHandledJob;
                sendTrackingStatisticsNotification
                        = realJob.getmState() == StateType.HANDLED_OK && !mMyType.mForHandledJob;
            } else if (schedule.getmRepeatType() == DeliveryRepeatType.REPEATED) {
                // second or higher delivery
                sendDeliveryNotification
                        =
                        !mMyType.mForHandledJob
                        && mValidRecipientsAcceptedCount > 0
                        && realJob.isSendDeliveryNotificationsAlsoForRepeatedDelivery();

                sendTrackingStatisticsNotification
                        =
                        realJob.getmState() == StateType.HANDLED_OK
                        && !mMyType.mForHandledJob
                        && mValidRecipientsAcceptedCount > 0
                        && realJob.isSendStatisticsNotificationsAlsoForRepeatedDelivery();
            } else {
                // extended delivery
                sendDeliveryNotification
                        =
                        !mMyType.mForHandledJob
                        || mValidRecipientsAcceptedCount > 0
                        && realJob.getmState() == StateType.HANDLED_OK
                        && realJob.isSendDeliveryNotificationsAlsoForRepeatedDelivery();

                sendTrackingStatisticsNotification
                        =
                        realJob.getmState() == StateType.HANDLED_OK
                        && (!mMyType.mForHandledJob || mValidRecipientsAcceptedCount > 0 && realJob.isSendStatisticsNotificationsAlsoForRepeatedDelivery());
            }
        }

        if (sendTrackingStatisticsNotification) {
            User curAuthorizer = realJob.getmOwner();
            if (curAuthorizer != null) {
                int waitTime = PushServicePreferencesForm.getStatisticsNotificationAfterDeliveryWaitHours(PreferencesUser.getPreferences(curAuthorizer));
                // Hours become milliseconds with the cast to long done before multiplying, so
                // large values do not overflow int. With 48 hours the timestamp is now +
                // 172,800,000 ms. Without an owner, no timestamp is set.
                realJob.setmReadyForReportingTimestamp(System.currentTimeMillis() + ((long) waitTime) * 60 * 60 * 1000);
            }
        }

        try {
            // A job marked for closing is closed according to its state. Otherwise the job and,
            // when it is a variant, its A/B-split parent summary are refreshed and the job is
            // stored.
            if (closeJob) {
                if (realJob.getmState() == StateType.HANDLED_OK) {
                    realJob.closeAsOK(mSendAuthorizer, null);
                } else {
                    realJob.closeAsFailed(mSendAuthorizer, null);
                }
            } else {
                JobCache jobCache = LUIMain.getJobCache();
                jobCache.updateJobSummary(realJob, DummyConnection.GET_INTERNAL_CONNECTION);
                String absplitID = ABSplitJob.getParentABSplitJobID(realJob.getmID());
                if (absplitID != null) {
                    jobCache.updateABSplitJobSummary(absplitID);
                }

                realJob.storeWithLogging(mSendAuthorizer);
            }
        } catch (InternalServerException e) {
            e.logException(LUIMain.sLogger, realJob, null, "Severe error when trying to store send result in job");
        } catch (ZXObjectStoreException e) {
            LUIMain.sLogger.logAndNotify(realJob, "Severe error when trying to store send result in job: " + Util.getStackTrace(e));
        }

        // When a variant of an A/B-split job finishes, the main job may be scheduled. That needs
        // the main job to be AUTHORIZED with auto-select settings, this job not to be the main
        // job, and every variant to be HANDLED_OK.
        String absplitjobid = ABSplitJob.getParentABSplitJobID(realJob.getmID());
        if (absplitjobid != null) {
            ABSplitJob abSplitJob = null;
            try {
                abSplitJob = LUIMain.getJobCache().getParentABSplitJob(realJob);
            } catch (InternalServerException e) {
                e.logException(LUIMain.sLogger, realJob, null, "Error while trying to load parent A/B-split job");
            }

            AutoSelectSettings autoSelectSettings
                    = abSplitJob != null ? abSplitJob.getmAutoSelectSettings() : null;
            MailJob mainVariantJob = abSplitJob == null ? null : abSplitJob.getmMainJob();
            if (mainVariantJob != null
                    && mainVariantJob.getmState() == StateType.AUTHORIZED
                    // -> not already on a scheduler
                    && autoSelectSettings != null
                    && !mainVariantJob.getmID().equals(realJob.getmID())) {

                // The loop stops at the first variant not HANDLED_OK. With no variants at all,
                // competingJobState stays null and the second test fails, so nothing is scheduled.
                boolean allJobsSent = true;
                StateType competingJobState = null;
                Iterator<MailJob> variantJobs = abSplitJob.getVariantJobs();
                while (variantJobs.hasNext()) {
                    MailJob competingJob = variantJobs.next();
                    competingJobState = competingJob.getJobState();
                    if (competingJobState != StateType.HANDLED_OK) {
                        allJobsSent = false;
                        break;
                    }
                }
                if (allJobsSent && competingJobState == StateType.HANDLED_OK) {
                    try {
                        // The multi-job lock is taken before the main job's write lock and both
                        // are released in reverse order. The auto-select time is checked again
                        // under the locks, so two variants finishing together set it only once.
                        try (final Sync.Lock sl = Sync.getLock(JobCache.MULTI_JOB_LOCK, mSendAuthorizer);
                                final Sync.Lock sl2 = Sync.getWriteLock(mainVariantJob)) {

                            if (mainVariantJob.getmAuthorizeSendData().mAutoSelectTime == null) {

                                assert mainVariantJob.getmState() == StateType.AUTHORIZED : "Wrong main job state";

                                long autoselectTimeStamp
                                        = autoSelectSettings.getAutoSelectTime(realJob.getmSendDate().getTime());

                                mainVariantJob.setmAuthorizeSendData(new ZAuthorizeSendData(Long.valueOf(autoselectTimeStamp)));
                                mainVariantJob.storeWithLogging(mainVariantJob.getmOwner());
                            }
                        }
                        // Triggered schedules are not queued here, but both summaries are
                        // refreshed either way.
                        if (mainVariantJob.getmScheduleInfo().getmScheduleType() != ScheduleType.TRIGGERED) {
                            LUIMain.getSendQueue().addJob(mainVariantJob, false);
                        }
                        JobCache jobCache = LUIMain.getJobCache();
                        jobCache.updateJobSummary(mainVariantJob, DummyConnection.GET_INTERNAL_CONNECTION);
                        jobCache.updateABSplitJobSummary(absplitjobid);
                    } catch (ZXObjectStoreException e) {
                        LUIMain.sLogger.logAndNotify(mainVariantJob, "Error while processing auto-select for main variant of A/B-split job: " + Util.getStackTrace(e));
                    } catch (InternalServerException e) {
                        e.logException(LUIMain.sLogger, mainVariantJob, null, "Error while processing auto-select for main variant of A/B-split job");
                    }

                }
            }
        }

        // Only a fresh delivery that ended HANDLED_OK records the forward-to-friend placeholder.
        if (realJob.getmState() == StateType.HANDLED_OK
                && !mMyType.mForHandledJob) {

            try {
                publishToSocialMedia(realJob);
            } catch (ZXObjectStoreException e) {
                LUIMain.sLogger.logAndNotify(realJob, "Error while trying to publish to social media: " + Util.getStackTrace(e));
            }
        }

        if (!statePaused) {
            // Extended jobs that succeeded get their next send time and are queued again. If the
            // next time lies beyond the extended period, the stop date is set to now and the
            // summary refreshed. Triggered extended deliveries are not queued.
            if (schedule.getmRepeatType() == DeliveryRepeatType.EXTENDED
                    && realJob.getmState() == StateType.HANDLED_OK) {
                try {
                    realJob.getmScheduleInfo().prepareNextSendTimeForExtendedDelivery();
                    LUIMain.getSendQueue().addJob(realJob, false);
                } catch (InternalServerException e) {
                    e.logException(LUIMain.sLogger, realJob, null, "Error while trying to add extended-delivery job to send queue");
                } catch (ScheduleInfo.ScheduledTimeExceedsExtendedPeriodException e) {

                    realJob.getmScheduleInfo().setmExtendedDeliveryStopDate(new GregorianCalendar());
                    try {
                        LUIMain.getJobCache().updateJobSummary(realJob, DummyConnection.GET_INTERNAL_CONNECTION);

                        LUIMain.sLogger.log(
                                mJob,
                                mSendAuthorizer,
                                "Reached threshold date/time, job is not added to queue again.");

                    } catch (InternalServerException ex) {
                        ex.logException(LUIMain.sLogger, realJob, null, "Error while processing end-of-repeat cycle for job");
                    }
                } catch (ScheduleInfo.TriggeredExtendedDeliveryEncounteredException te) {
                    // triggered extended delivery: the job is not added to the queue here.
                }
            }
        }
        // Notifications are sent last, after the job and its summaries have been stored.
        if (sendDeliveryNotification) {
            realJob.sendDeliveryNotification();
        }
        if (sendTrackingStatisticsNotification) {
            realJob.sendTrackingStatisticsNotification(null);
        }
    }

    /**
     * Welcome mail tests only prepare the message, which surfaces content errors without sending.
     * Other tests send through LISTSERV, or by SMTP in demo mode. Only the listed checked
     * exceptions are stored; runtime exceptions reach run.
     */
    private synchronized void doSendTestDelivery() {
        assert mMyType == Type.TEST_SEND;

        try {
            if (mJob instanceof WelcomeMailTestWrapper) {
                // welcome mail test: only prepare the message.
                mMessage.prepare();
            } else {

                LUIMain.sLogger.log(mJob, mSendAuthorizer, "Test sending started");

                if (!mMessage.isDemo()) {
                    doSending();
                } else {
                    doDemoSending();
                }

                LUIMain.sLogger.log(mJob, mSendAuthorizer, "Test sending finished, " + mValidRecipientsAcceptedCount + " test recipient(s)");
            }
        } catch (IOException e) {
            mSendException = e;
        } catch (NoListservDefinedException e) {
            mSendException = e;
        } catch (MissingListservPasswordException e) {
            mSendException = e;
        } catch (BadListservPasswordException e) {
            mSendException = e;
        } catch (BadListservCommandException e) {
            mSendException = e;
        } catch (InternalServerException e) {
            mSendException = e;
        } catch (ListservIOException e) {
            mSendException = e;
        } catch (HostedListBase.ListNotFoundException e) {
            mSendException = e;
        } catch (ListContainer.DatasetNotFoundException e) {
            mSendException = e;
        } catch (SplitException e) {
            mSendException = e;
        } catch (IllegalNewVariantJobStateException e) {
            mSendException = e;
        } catch (IteratorException e) {
            mSendException = e;
        } catch (DropInReplacementException e) {
            mSendException = e;
        } catch (NotBoundException e) {
            mSendException = e;
        } catch (MessageForUserException e) {
            mSendException = e;
        } catch (MessagingException e) {
            mSendException = e;
        } catch (ZXObjectStoreException e) {
            mSendException = e;
        } catch (ZXListNotFoundAtLISTSERVException e) {
            mSendException = e;
        } catch (ListRecipients.ValidZeroRecipientsDuringExtendedDeliveryException ext) {
            mSendException = ext;
        }
    }

    private synchronized void doSendSimpleMail() {
        // Like the test path, but without the welcome-mail case. There is no handleAfterSending
        // for simple mail, so a failure shows up only in mSendException.
        assert mMyType == Type.SIMPLE_MAIL;

        try {
            LUIMain.sLogger.log(mJob, mSendAuthorizer, "Simple sending started");

            if (!mMessage.isDemo()) {
                doSending();
            } else {
                doDemoSending();
            }

            LUIMain.sLogger.log(mJob, mSendAuthorizer, "Simple sending finished, " + mValidRecipientsAcceptedCount + " recipient(s)");

        } catch (IOException e) {
            mSendException = e;
        } catch (NoListservDefinedException e) {
            mSendException = e;
        } catch (MissingListservPasswordException e) {
            mSendException = e;
        } catch (BadListservPasswordException e) {
            mSendException = e;
        } catch (BadListservCommandException e) {
            mSendException = e;
        } catch (InternalServerException e) {
            mSendException = e;
        } catch (ListservIOException e) {
            mSendException = e;
        } catch (HostedListBase.ListNotFoundException e) {
            mSendException = e;
        } catch (ListContainer.DatasetNotFoundException e) {
            mSendException = e;
        } catch (SplitException e) {
            mSendException = e;
        } catch (IllegalNewVariantJobStateException e) {
            mSendException = e;
        } catch (IteratorException e) {
            mSendException = e;
        } catch (DropInReplacementException e) {
            mSendException = e;
        } catch (NotBoundException e) {
            mSendException = e;
        } catch (MessageForUserException e) {
            mSendException = e;
        } catch (MessagingException e) {
            mSendException = e;
        } catch (ZXObjectStoreException e) {
            mSendException = e;
        } catch (ZXListNotFoundAtLISTSERVException e) {
            mSendException = e;
        } catch (ListRecipients.ValidZeroRecipientsDuringExtendedDeliveryException ext) {
            mSendException = ext;
        }
    }

    private synchronized void doSendForwardToFriendMailing() {
        // Always uses the real LISTSERV path, never demo mode.
        assert mMyType == Type.FORWARD_TO_FRIEND;

        try {
            LUIMain.sLogger.log(mJob, mSendAuthorizer, "Forward-to-friend mailing started");

            doSending();

            LUIMain.sLogger.log(mJob, mSendAuthorizer, "Forward-to-friend sending finished, " + mValidRecipientsAcceptedCount + " recipient(s)");
        } catch (IOException e) {
            mSendException = e;
        } catch (NoListservDefinedException e) {
            mSendException = e;
        } catch (MissingListservPasswordException e) {
            mSendException = e;
        } catch (BadListservPasswordException e) {
            mSendException = e;
        } catch (BadListservCommandException e) {
            mSendException = e;
        } catch (InternalServerException e) {
            mSendException = e;
        } catch (ListservIOException e) {
            mSendException = e;
        } catch (HostedListBase.ListNotFoundException e) {
            mSendException = e;
        } catch (ListContainer.DatasetNotFoundException e) {
            mSendException = e;
        } catch (SplitException e) {
            mSendException = e;
        } catch (IllegalNewVariantJobStateException e) {
            mSendException = e;
        } catch (IteratorException e) {
            mSendException = e;
        } catch (DropInReplacementException e) {
            mSendException = e;
        } catch (NotBoundException e) {
            mSendException = e;
        } catch (MessageForUserException e) {
            mSendException = e;
        } catch (MessagingException e) {
            mSendException = e;
        } catch (ZXObjectStoreException e) {
            mSendException = e;
        } catch (ZXListNotFoundAtLISTSERVException e) {
            mSendException = e;
        } catch (ListRecipients.ValidZeroRecipientsDuringExtendedDeliveryException e) {
            mSendException = e;
        }

        if (mSendException != null) {
            // No MailJob exists here, so null is passed as the job. This is the only caller of
            // handleSendException outside handleAfterSending.
            handleSendException(null);
        }
    }

    /**
     * The shared delivery sequence: DKIM check, message preparation unless resuming, recipient
     * finalization, recipients data set, then, unless aborted, message data and submission, and
     * finally count updates. The finally block deletes every data set this call created and drops
     * incomplete resume info, whether delivery succeeded or not.
     */
    private synchronized void doSending()
            throws ListservIOException, MessagingException, MessageForUserException, NotBoundException,
            DropInReplacementException, IteratorException, InternalServerException, BadListservPasswordException, BadListservCommandException, IOException, NoListservDefinedException, MissingListservPasswordException, IllegalNewVariantJobStateException, ListContainer.DatasetNotFoundException, HostedListBase.ListNotFoundException, SplitException, ZXObjectStoreException, ZXListNotFoundAtLISTSERVException, ListRecipients.ValidZeroRecipientsDuringExtendedDeliveryException {
        // Reset so the finally block deletes only a data set written by this call.
        mDDIdentifierDATA = null;
        try {
            mWriter.validateDKIM();

            // Also read by run's finally block to decide whether to release attachment references.
            mMustPrepareMessage = !mWriter.hasResumeSendingInfo();

            if (mMustPrepareMessage) {
                mMessage.prepare();
            }

            if (mRecipients instanceof SendableRecipientsInfo) {
                if (mRecipients instanceof ABSplitJobVariantRecipients) {
                    ABSplitJobVariantRecipients.initFinalRecipients((ABSplitJobVariantRecipients) mRecipients, mSendAuthorizer);
                } else if (mRecipients instanceof SimpleHostedRecipients && ((SimpleHostedRecipients) mRecipients).getSource().isOnDemandDelivery()) {
                    // Thrown on purpose as a signal. doSendMailJob stores it and
                    // handleAfterSending closes the job as handled on-demand.
                    SimpleHostedRecipients.InitialSendingException sie = new SimpleHostedRecipients.InitialSendingException();

                    throw sie;
                }
            }

            Integer usedContentVariantRef = mMessage.getContentVariantRef();

            // Written before the abort check, so an abort requested while recipients are being
            // written stops the delivery before any message data are written.
            String ddIdentifierTO = mWriter.writeRecipientsDD(usedContentVariantRef);

            if (!mAbort) {
                writeMessageData();

                writeRecipients(ddIdentifierTO);

                if (mMyType.mForMailJob) {

                    MailJob realJob = (MailJob) mJob;

                    try (final Sync.Lock sl = Sync.getWriteLock(realJob)) {

                        // Handled jobs add to their stored total, fresh jobs start from zero. A
                        // handled job with 500 sent and 20 accepted now becomes 520. For staggered
                        // blocks the accepted count already includes earlier blocks, so the total
                        // is replaced, not doubled.
                        realJob.setmSentRecipientsCount(
                                (mMyType.mForHandledJob ? realJob.getmSentRecipientsCount() : 0) + mValidRecipientsAcceptedCount);

                        ScheduleInfo schedule = realJob.getmScheduleInfo();
                        // Extended and on-demand deliveries record each success with its content
                        // variant and store the job at once.
                        if (schedule.getmRepeatType() == DeliveryRepeatType.EXTENDED || mMyType == Type.ON_DEMAND) {
                            schedule.recordExtendedDeliverySuccess(mValidRecipientsAcceptedCount, usedContentVariantRef);
                            realJob.getContentVariants().getVariant(usedContentVariantRef).addToSentRecipientsCount(mValidRecipientsAcceptedCount);
                            realJob.store();
                        }

                        // The DKIM decision of the writer is kept on the sender of fresh jobs
                        // only.
                        if (!mMyType.mForHandledJob) {
                            SenderInfo sender = realJob.getmSender();
                            sender.setmSignForDKIM(mWriter.isSignForDKIM());
                            sender.setModified();
                            sender.store();
                        }
                    }
                }

                // Once every chunk has been processed, the stored mail content and resume info are
                // removed and the job is saved without them.
                if (mWriter.hasResumeSendingInfo() && mWriter.getmResumeSendingInfo().areAllChunksProcessed()) {
                    mWriter.getmResumeSendingInfo().removeProcessedMailContent();
                    mWriter.deleteResumeSendingInfo();
                    ((MailJob) mJob).setmResumeSendingInfo(null);
                    ((MailJob) mJob).store();
                }
            } else {
                mWasAborted = true;
            }
        } finally {
            // Deletes every recipient data set, then the message data set.
            for (String writtenIdentifierTO : mWriter.getmDDIdentifiersTO()) {
                mWriter.deleteDD(writtenIdentifierTO);
            }
            if (mDDIdentifierDATA != null) {
                mWriter.deleteDD(mDDIdentifierDATA);
            }

            String singleDDIdentifierTO = mWriter.getmDDIdentifier();
            // The writer's single identifier is deleted only if it was not already deleted above,
            // so no data set is deleted twice.
            if (singleDDIdentifierTO != null && !mWriter.getmDDIdentifiersTO().contains(singleDDIdentifierTO) && !singleDDIdentifierTO.equals(mDDIdentifierDATA)) {
                mWriter.deleteDD(singleDDIdentifierTO);
            }
            // Resume info left incomplete by a failure before the data were completed is cleaned
            // up and deleted.
            if (mWriter.hasResumeSendingInfo() && !mWriter.getmResumeSendingInfo().isComplete()) {
                mWriter.getmResumeSendingInfo().cleanupIncomplete();
                mWriter.deleteResumeSendingInfo();
            }
        }
    }

    /**
     * With complete resume info, the data set is rebuilt from the stored mail content. Otherwise
     * the message is rendered in memory, its size checked, conditional blocks inserted, and the
     * bytes written as the data part. The resulting identifier goes into mDDIdentifierDATA for
     * submission and cleanup.
     */
    private void writeMessageData() throws MessagingException, InternalServerException, ListContainer.DatasetNotFoundException, HostedListBase.ListNotFoundException, ListservIOException, NoListservDefinedException, IOException, ZXObjectStoreException {
        if (mWriter.hasResumeSendingInfo() && mWriter.getmResumeSendingInfo().isComplete()) {
            mDDIdentifierDATA = mWriter.getmResumeSendingInfo().makeDDFromMailContent(mWriter.getmSendConnection());
        } else {
            // A fresh job uses its scheduled send date as the sent date. Every other type uses the
            // current time.
            if (mMyType == Type.STANDARD_JOB) {
                mMessage.setSentDate(((MailJob) mJob).getmSendDate());
            } else {
                mMessage.setSentDate(new Date());
            }
            try {
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                ByteCountingOutputStream limitCheckingStream = new ByteCountingOutputStream(byteOut);

                mMessage.writeTo(limitCheckingStream);

                // The whole message is rendered into memory before the size check runs.
                mMyType.validateMessageSize(limitCheckingStream.getmByteCount(), mUserHubSettings);

                limitCheckingStream.flush();

                byte[] riskyData = byteOut.toByteArray();

                byte[] safeData = prepareConditionalContent(riskyData);

                ByteArrayInputStream byteIn = new ByteArrayInputStream(safeData);

                // ISO-8859-1 maps each byte to exactly one char, so the bytes pass through the
                // reader unchanged.
                mWriter.writeToDDMultiLineAsISO1(new InputStreamReader(byteIn, "ISO8859_1"));

            } catch (TooManyBytesException tooManyBytesException) {
                // Caught first so it keeps its type and handleSendException can report the size
                // limit instead of a general preparation error.
                throw tooManyBytesException;
            } catch (IOException e) {
                throw new InternalServerException("Unable to prepare conditional block message", e);
            }

            mDDIdentifierDATA = mWriter.finishDDPart();

            // Completing the resume info stores the prepared content, so later staggered blocks
            // rebuild the data from it instead of rendering again.
            if (mWriter.hasResumeSendingInfo()) {
                mWriter.completeResumeSendingInfoAndSetIntoJob();
            }
        }
    }

    /**
     * Checks the delivery limits for resumable mail jobs, then submits one command per recipient
     * data set. It adds up the accepted counts from the responses and, for resumable mail jobs,
     * writes the daily and monthly counters back to the registry. Any rejected chunk ends the call
     * with an exception.
     */
    private void writeRecipients(String pRecipientsDDIdentifier)
            throws MessageForUserException, ListservIOException, BadListservCommandException, NoListservDefinedException,
            BadListservPasswordException, MissingListservPasswordException, ZXObjectStoreException, ZXListNotFoundAtLISTSERVException, HostedListBase.ListNotFoundException, InternalServerException {
        // A prefix "AB" with ID "123" gives "AB-123". The instance ID is appended again in each
        // command.
        final String sendJobName
                = mJob.getmIDPrefix() == null ? mJob.getmID() : mJob.getmIDPrefix() + "-" + mJob.getmID();

        // Counts from earlier staggered blocks, zero on a first run. chunkNum numbers only this
        // call's chunks, starting at 1.
        int recCountSavedBefore = !mWriter.hasResumeSendingInfo() ? 0 : mWriter.getmResumeSendingInfo().getmAlreadyProcessedRecipientsCount();
        int chunkNum = 1;
        int chunkNumSavedBefore = !mWriter.hasResumeSendingInfo() ? 0 : mWriter.getmResumeSendingInfo().getmAlreadyProcessedChunksCount();

        // Only resumable mail jobs read and write the registry counters, so only they share the
        // static lock. Other deliveries lock a private object and never block each other.
        Object sync = mWriter.hasResumeSendingInfo() && mMyType.mForMailJob
                ? MAIL_DELIVERY_LIMIT_SYNC : new Object();

        synchronized (sync) {

            LUIReg.Key limiterKey = LUIReg.Key.MAIL_DELIVERIES.subkeyForScope(mSendAuthorizer);
            int deliveredTodaySavedBefore = 0;
            int deliveredThisMonthSavedBefore = 0;
            GregorianCalendar timeNow = new GregorianCalendar();

            // The counters are reused only while still current. Today's count applies only with
            // the same year and day of year, this month's only with the same year and month. A
            // last delivery yesterday in the same month keeps the month count and restarts today
            // at 0.
            if (mWriter.hasResumeSendingInfo() && mMyType.mForMailJob) {
                Long limiterTimeStamp = (Long) LUIMain.getRegistry().get(limiterKey, LUIReg.Entry.LAST_DELIVERY_TIMESTAMP);
                if (limiterTimeStamp != null) {
                    GregorianCalendar limiterCal = new GregorianCalendar();
                    limiterCal.setTimeInMillis(limiterTimeStamp.longValue());

                    if (limiterCal.get(Calendar.YEAR) == timeNow.get(Calendar.YEAR)) {
                        if (limiterCal.get(Calendar.DAY_OF_YEAR) == timeNow.get(Calendar.DAY_OF_YEAR)) {
                            deliveredTodaySavedBefore = getAmountAlreadyDelivered(mSendAuthorizer, LUIReg.Entry.AMOUNT_DELIVERED_TODAY);
                        }

                        if (limiterCal.get(Calendar.MONTH) == timeNow.get(Calendar.MONTH)) {
                            deliveredThisMonthSavedBefore = getAmountAlreadyDelivered(mSendAuthorizer, LUIReg.Entry.AMOUNT_DELIVERED_THIS_MONTH);
                        }
                    }
                }
                // Checked only before the first chunk is processed. A total above a configured
                // limit counts as a limit too small, which is checked before the remaining quota.
                // With a daily limit of 1000, 800 delivered today and 300 recipients,
                // todayAvailable is 200 and the daily-exceeded error is thrown. Integer.MAX_VALUE
                // skips the remaining-quota tests.
                if (mWriter.getmResumeSendingInfo().getmAlreadyProcessedRecipientsCount() == 0) {
                    int thisMonthAvailable = Math.max(0, mUserHubSettings.getmMonthlyMailLimit() - deliveredThisMonthSavedBefore);
                    int todayAvailable = Math.max(0, mUserHubSettings.getmDailyMailLimit() - deliveredTodaySavedBefore);

                    int recCount = mWriter.getmResumeSendingInfo().getmTotalCount();

                    if (recCount > mUserHubSettings.getmMonthlyMailLimit()) {
                        if (recCount > mUserHubSettings.getmDailyMailLimit()) {
                            throw new MessageForUserException(
                                    "app.err.scopeMonthlyAndDailyLimitTooSmall",
                                    new String[]{
                                        String.valueOf(recCount),
                                        String.valueOf(mUserHubSettings.getmDailyMailLimit()),
                                        String.valueOf(mUserHubSettings.getmMonthlyMailLimit())});
                        }
                        throw new MessageForUserException(
                                "app.err.scopeMonthlyLimitTooSmall",
                                new String[]{
                                    String.valueOf(recCount),
                                    String.valueOf(mUserHubSettings.getmMonthlyMailLimit())});
                    } else if (recCount > mUserHubSettings.getmDailyMailLimit()) {
                        throw new MessageForUserException(
                                "app.err.scopeDailyLimitTooSmall",
                                new String[]{
                                    String.valueOf(recCount),
                                    String.valueOf(mUserHubSettings.getmDailyMailLimit())});
                    } else if (mUserHubSettings.getmMonthlyMailLimit() < Integer.MAX_VALUE && recCount > thisMonthAvailable) {
                        throw new MessageForUserException(
                                "app.err.scopeMonthlyLimitExceeded",
                                new String[]{
                                    String.valueOf(recCount),
                                    String.valueOf(thisMonthAvailable),
                                    String.valueOf(mUserHubSettings.getmMonthlyMailLimit())});
                    } else if (mUserHubSettings.getmDailyMailLimit() < Integer.MAX_VALUE && recCount > todayAvailable) {
                        throw new MessageForUserException(
                                "app.err.scopeDailyLimitExceeded",
                                new String[]{
                                    String.valueOf(recCount),
                                    String.valueOf(todayAvailable),
                                    String.valueOf(mUserHubSettings.getmDailyMailLimit())});
                    }
                }
            }

            int recipientsCountThisChunk = 0;

            // This writer's cached recipient counts are flushed before any chunk is submitted.
            if (mWriter instanceof HostedListservListStandardSubmitRecipientsWriter) {

                ((HostedListservListStandardSubmitRecipientsWriter) mWriter).flushRecipientsCountCacheAtLISTSERV();
            }

            //
            // The recipients loop.
            //

            for (String writtenIdentifierTO : mWriter.getmDDIdentifiersTO()) {

                // Each command combines this chunk's recipient data set, the shared message data
                // set, the job name with instance ID and the recipients data set identifier.
                String response
                        = mWriter.getmSendConnection().doTCPGUISendWithTicket("MAKEDD(TO "
                                + writtenIdentifierTO
                                + ") MAKEDD(DATA "
                                + mDDIdentifierDATA
                                + ") MAESTRO-DAYLIM() WM: JOBNAME "
                                + sendJobName
                                + "-"
                                + LUIMain.getInstanceID()
                                + " "
                                + pRecipientsDDIdentifier, 0);
                // The header is everything before the first CRLF, and the trimmed rest is the
                // body. A response without CRLF has an empty body and is treated as a failure.
                int eolPos = response.indexOf("\r\n");
                String responseHeader;
                String responseBody;
                if (eolPos > -1) {
                    responseHeader = response.substring(0, eolPos);
                    responseBody = response.substring(eolPos + 2).trim();
                } else {
                    responseHeader = response;
                    responseBody = "";
                }
                // A chunk counts as transferred when the body contains the count marker. The count
                // is the first whitespace-delimited token after it, so "***RCPTCOUNT*** 250 ok"
                // gives 250. An empty or non-numeric token is logged and counted as 0, but the
                // chunk still counts as transferred.
                if (responseBody.indexOf("***RCPTCOUNT***") != -1) {

                    int rcptCountThisLoop = 0;
                    int i;
                    try {
                        String sVal = responseBody.substring(responseBody.indexOf("***RCPTCOUNT***")
                                + "***RCPTCOUNT***".length()).trim();
                        for (i = 0; i < sVal.length(); i += 1) {
                            if (Character.isWhitespace(sVal.charAt(i))) {
                                break;
                            }
                        }
                        if (i == 0) {
                            throw new NumberFormatException();
                        } else {
                            rcptCountThisLoop = Integer.parseInt(sVal.substring(0, i));
                        }
                    } catch (NumberFormatException nfe) {
                        LUIMain.sLogger.logAndNotify(mJob, mSendAuthorizer,
                                "Unable to parse recipients count from LISTSERV response: ["
                                + responseBody + "]");
                    }

                    recipientsCountThisChunk += rcptCountThisLoop;

                    final int totalChunkCount;
                    // With resume info, each transferred chunk is removed from it and the job is
                    // stored at once, so the saved state reflects every chunk sent so far.
                    if (mWriter.hasResumeSendingInfo()) {
                        mWriter.getmResumeSendingInfo().removeProcessedChunk(writtenIdentifierTO, rcptCountThisLoop);
                        ((MailJob) mJob).setModified();
                        ((MailJob) mJob).store();
                        totalChunkCount = mWriter.getmResumeSendingInfo().getTotalChunkCount();
                    } else {
                        // With 3 data sets in this call and 4 chunks from earlier blocks, the
                        // total is 7, and this call's second chunk is logged as chunk 6 of 7.
                        totalChunkCount = mWriter.getmDDIdentifiersTO().size() + chunkNumSavedBefore;
                    }

                    LUIMain.sLogger.log(
                            mJob,
                            mSendAuthorizer,
                            "DISTRIBUTE-chunk " + (chunkNum + chunkNumSavedBefore)
                            + " of " + totalChunkCount
                            + " transferred successfully with " + rcptCountThisLoop + " recipients.");
                } else {
                    LUIMain.sLogger.log(
                            mJob,
                            mSendAuthorizer,
                            "DISTRIBUTE-chunk " + (chunkNum + chunkNumSavedBefore)
                            + " of " + (mWriter.getmDDIdentifiersTO().size() + chunkNumSavedBefore)
                            + " not transferred successfully (see below for reason)."
                            + (chunkNum > 1
                            // something previously was transferred successfully.
                            ? "\r\nPrevious chunks which have been transferred successfully may"
                            + " be delivered to their recipients even though"
                            + " the job as a whole is now regarded as 'failed'."
                            + "\r\nThe 'Resume Sending' command can be used to attempt"
                            + " a second delivery of the failed chunk and all other"
                            + " pending (unprocessed) chunks of the job."
                            + " If this attempt succeeds, the job will no longer be"
                            + " regarded as 'failed'." : ""));

                    // On a quota response, the number after the marker and before the first
                    // carriage return is the size of this mailing. The header text after the last
                    // space before its first '/' holds the label and the day and month tokens.
                    if (responseBody.indexOf("***QUOTA***") != -1) {
                        String quotaInfo = responseBody.substring(12).trim();
                        int crPos = quotaInfo.indexOf((char) 13);
                        if (crPos > -1) {
                            quotaInfo = quotaInfo.substring(0, crPos);
                        }

                        int userEnd = responseHeader.indexOf('/');
                        int userStart = responseHeader.lastIndexOf(' ', userEnd);
                        if (userStart > -1) {
                            validateQuotaAndThrowMessageExceptionIfExceeded(
                                    responseHeader.substring(userStart + 1), Integer.parseInt(quotaInfo));
                        }
                    }
                    if (responseBody.isEmpty()) {
                        responseBody = "Unknown problem. Possibly missing DISTRIBUTE right for client address?";
                    }

                    // When all addresses were discarded, the failure becomes a zero-recipients
                    // case, which handleAfterSending and handleSendException treat differently
                    // from other errors.
                    if (responseBody.contains("Distribution aborted - no valid recipient")) {
                        LUIMain.sLogger.log(mJob, mSendAuthorizer,
                                "LISTSERV has discarded all given recipient email addresses, maybe because they are on the suppression list configured via the SPAM_FEEDBACK_EXCLUDE_LIST setting?");
                        throw new ListRecipients.InvalidZeroRecipientsException("recipients.err.allRecipientsDiscardedByLISTSERV");
                    }
                    // Any other failure ends the loop, so later chunks are not submitted. The body
                    // is HTML-encoded before it goes into the user message.
                    throw new MessageForUserException(
                            "app.err.sendException",
                            new String[]{Util.encodeHTMLStringNotNull(responseBody)});

                }
                chunkNum++;
            }
            // Includes recipients from earlier staggered blocks. The max keeps the value from
            // going below zero.
            mValidRecipientsAcceptedCount
                    = Math.max(0, recCountSavedBefore + recipientsCountThisChunk);

            // Reached only if every chunk succeeded. A failure leaves the counters as they were.
            // With 200 saved today, 1500 this month and 300 accepted now, they become 500 and
            // 1800.
            if (mWriter.hasResumeSendingInfo() && mMyType.mForMailJob) {
                LUIMain.getRegistry().put(limiterKey, LUIReg.Entry.LAST_DELIVERY_TIMESTAMP, timeNow.getTimeInMillis());
                LUIMain.getRegistry().put(limiterKey, LUIReg.Entry.AMOUNT_DELIVERED_TODAY, deliveredTodaySavedBefore + recipientsCountThisChunk);
                LUIMain.getRegistry().put(limiterKey, LUIReg.Entry.AMOUNT_DELIVERED_THIS_MONTH, deliveredThisMonthSavedBefore + recipientsCountThisChunk);
            }
        }
    }

    /**
     * Sends the test through a raw SMTP conversation with the external host on port 25, checking
     * the reply after each command. It addresses LISTSERV with a DISTRIBUTE subject, streams the
     * demo recipients and then the message, and ends the data with CRLF.CRLF. The socket and
     * streams are closed by try-with-resources, including on abort.
     */
    private synchronized void doDemoSending()
            throws MessagingException, MessageForUserException, NotBoundException, IOException,
            DropInReplacementException, IteratorException, InternalServerException, ListservIOException, NoListservDefinedException, ZXObjectStoreException, ListRecipients.ValidZeroRecipientsDuringExtendedDeliveryException {
        LUIMain.sLogger.log(mJob, mSendAuthorizer, "Test sending in demo mode");

        mMessage.prepare();

        LUIMain.sLogger.log(mJob, mSendAuthorizer, "Test send SMTP connection to " + mUserHubSettings.getSendConnection().mExternalHost + ":25");

        try (Socket sock = new Socket(mUserHubSettings.getSendConnection().mExternalHost, DEFAULT_SMTP_PORT);
                DataOutputStream os = new DataOutputStream(sock.getOutputStream());
                BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));) {
            validateReply(in);
            // greeting
            os.writeBytes("HELO " + LUIMain.getHostName() + "\r\n");
            validateReply(in);
            // from
            os.writeBytes("MAIL FROM:<" + mUserHubSettings.getSendConnection().mClientAddress + ">\r\n");
            validateReply(in);
            // recipient
            os.writeBytes("RCPT TO:<listserv@"
                    + RecipientsWriterBase.getHostNameForEMailAddress(mUserHubSettings.getSendConnection().mExternalHost)
                    + ">\r\n");
            validateReply(in);
            // data header
            os.writeBytes("DATA\r\n");
            validateReply(in);
            // DISTRIBUTE address
            os.writeBytes("To: listserv@"
                    + RecipientsWriterBase.getHostNameForEMailAddress(mUserHubSettings.getSendConnection().mExternalHost)
                    + "\r\n");
            // From
            os.writeBytes("From: " + mUserHubSettings.getSendConnection().mClientAddress + "\r\n");
            // Subject
            os.writeBytes("Subject: DISTRIBUTE: ");
            // The subject is encoded with the message charset and written as raw bytes after the
            // ASCII prefix.
            byte[] subjectBytes = mMessage.getSubject().getBytes(mMessage.getmCharset());
            os.write(subjectBytes);
            os.writeBytes("\r\n\r\n");

            // write recipient stream to socket output stream
            mValidRecipientsAcceptedCount
                    = ((DemoRecipientsWriter) mWriter).writeDemoStream(os);

            // On abort the message data, the terminating dot and QUIT are all skipped.
            if (!mAbort) {
                // write message to socket output stream
                mMessage.setSentDate(new Date()); // current date
                // The wrapper adjusts header line ends and doubles leading dots in the body before
                // the bytes reach the socket.
                OutputStream mpsOutStream = new MailPreparationStream(os);
                mMessage.writeTo(mpsOutStream);
                os.writeBytes("\r\n.\r\n");
                validateReply(in);
                // close connection
                os.writeBytes("QUIT\r\n");
                validateReply(in);
            } else {
                mWasAborted = true;
            }
        }
    }

    /**
     * Turns mSendException into log entries and failure details. Handled types only log, and only
     * EXTENDED records the error on the schedule. Fresh jobs get a failure description on the job.
     * The exception classes are tested from most specific to the general fallback.
     */
    private void handleSendException(MailJob realJob) {
        // Only one level of SplitException or IteratorException wrapping is removed.
        if (mSendException instanceof SplitException || mSendException instanceof IteratorException) {
            mSendException = mSendException.getCause();
        }

        // An InternalServerException is logged here, then replaced by its cause if it has one. If
        // it has none, it stays an InternalServerException, and the fallback below skips logging
        // its stack trace a second time.
        if (mSendException instanceof InternalServerException) {
            ((InternalServerException) mSendException).logException(LUIMain.sLogger, "Send failure with internal server error");
            Throwable cause = mSendException.getCause();
            if (cause != null) {
                mSendException = cause;
            }
        }

        Integer usedContentVariantRef = mMessage.getContentVariantRef();

        // If the message never chose a content variant, the job's most recent variant is used.
        if (usedContentVariantRef == null) {
            usedContentVariantRef = realJob.getMostRecentContentVariantRef();
        }

        // This exception is a MessageForUserException, so its message key and merge values become
        // the failure description. Handled jobs ignore it.
        if (mSendException instanceof ListRecipients.InvalidZeroRecipientsException) {
            if (!mMyType.mForHandledJob) {
                MessageForUserException e = (MessageForUserException) mSendException;
                LUIMain.sLogger.logUndeliveredJob(realJob, mSendAuthorizer, "Mail job was not delivered because no valid recipients were found at the time of sending, which may be caused by various reasons depending on the recipients type of the mail job");
                if (realJob != null) {
                    realJob.setmSendFailureDescription(new ZErrorInfo(e.getMessageKey(), e.getMergeValues()));
                }
            }
        } else if (mSendException instanceof MessageForUserException) {
            MessageForUserException e = (MessageForUserException) mSendException;
            String errorMsg = Util.format(LUIMain.getDefaultBundle(), e.getMessageKey(), (Object[]) e.getMergeValues());
            if (mMyType.mForHandledJob) {
                LUIMain.sLogger.log(realJob, "Delivery error during extended delivery period: " + errorMsg);
                if (mMyType == Type.EXTENDED) {
                    realJob.getmScheduleInfo().recordExtendedDeliveryError(errorMsg, usedContentVariantRef);
                }

            } else {
                LUIMain.sLogger.logJobDeliveryError(realJob, mSendAuthorizer, "Sending failed with exception " + errorMsg);

                if (realJob != null) {
                    realJob.setmSendFailureDescription(new ZErrorInfo(e.getMessageKey(), e.getMergeValues()));
                }
            }

        } else if (mSendException instanceof ListRecipients.ValidZeroRecipientsDuringExtendedDeliveryException) {
            realJob.getmScheduleInfo().recordExtendedDeliverySuccess(0, usedContentVariantRef);
        } else if (mSendException instanceof DropInReplacementException) {

            if (mMyType.mForHandledJob) {
                LUIMain.sLogger.log(realJob, "Delivery error during extended delivery period: " + mSendException);
                if (mMyType == Type.EXTENDED) {
                    realJob.getmScheduleInfo().recordExtendedDeliveryError(
                            "<pre>"
                            + Util.getStackTrace(mSendException)
                            + "</pre>",
                            usedContentVariantRef);
                }
            } else {
                LUIMain.sLogger.logJobDeliveryError(realJob, mSendAuthorizer, "Drop in replacement failed with exception " + mSendException);
                DropInReplacementException e = (DropInReplacementException) mSendException;
                if (realJob != null) {
                    realJob.setmSendFailureDescription(new ZErrorInfo(e.getMessageKey(), e.getHTMLSafeMergeValue()));
                }
            }
        } else if (mSendException instanceof TooManyBytesException
                || (mSendException instanceof MessagingException && ((MessagingException) mSendException).getNextException() instanceof TooManyBytesException)) {

            TooManyBytesException tmbe = null;

            if (mSendException instanceof TooManyBytesException) {
                tmbe = (TooManyBytesException) mSendException;
            } else {
                tmbe = (TooManyBytesException) ((MessagingException) mSendException).getNextException();
            }

            if (mMyType.mForHandledJob) {
                LUIMain.sLogger.log(realJob, "Delivery error during extended delivery period: Send size limit exceeded. Limit is: " + tmbe.mMax);
                if (mMyType == Type.EXTENDED) {
                    realJob.getmScheduleInfo().recordExtendedDeliveryError(
                            "Delivery error during extended delivery period: Send size limit exceeded. Limit is: " + tmbe.mMax,
                            usedContentVariantRef);
                }
            } else {
                LUIMain.sLogger.logJobDeliveryError(realJob, mSendAuthorizer, "Send size limit exceeded. Limit is: " + tmbe.mMax);
                if (realJob != null) {
                    realJob.setmSendFailureDescription(new ZErrorInfo("app.err.sendSizeLimitExceeded", String.valueOf(tmbe.mMax)));
                }
            }
        } else {

            if (mMyType.mForHandledJob) {
                if (!(mSendException instanceof InternalServerException)) {
                    LUIMain.sLogger.log(realJob, "Delivery error during extended delivery period: " + Util.getStackTrace(mSendException));
                    if (mMyType == Type.EXTENDED) {
                        realJob.getmScheduleInfo().recordExtendedDeliveryError(
                                "<pre>"
                                + Util.getStackTrace(mSendException)
                                + "</pre>",
                                usedContentVariantRef);
                    }
                }
            } else {
                if (!(mSendException instanceof InternalServerException)) {
                    LUIMain.sLogger.logJobDeliveryError(realJob, mSendAuthorizer, "Sending failed with exception " + Util.getStackTrace(mSendException));
                }
                if (realJob != null) {
                    realJob.setmSendFailureDescription(new ZErrorInfo("app.err.sendException", Util.getStackTrace(mSendException)));
                }
            }
        }
    }

    /**
     * Reads one reply line. Replies starting with 2 and 35x replies, such as 354 after DATA, pass;
     * "550 no such user" throws. A null line at end of stream is not treated as an error.
     */
    private void validateReply(BufferedReader pIn) throws IOException {
        String response = pIn.readLine(); // null at end of stream

        if ((response != null) && !(response.startsWith("2") || (response.startsWith("35")))) // 354 is the intermediate reply to DATA
        {
            throw new IOException("Error in SMTP protocol. Reply was: " + response);
        }
    }

    /**
     * Wraps the second part of each multipart/related and multipart/alternative
     * section of the message into a conditional block (".BB condition" ...
     * ".EB"). The condition is either the text-only column of the recipients
     * dataset or the configured condition for the HTML page. Plain text content
     * and content without condition is returned unchanged.
     *
     * @param pContent the message content
     *
     * @return modified input content
     *
     * @throws InternalServerException
     */
    private byte[] prepareConditionalContent(byte[] pContent)
            throws InternalServerException, ListContainer.DatasetNotFoundException, HostedListBase.ListNotFoundException {

        // A text-only column takes precedence over the configured HTML condition. A column named
        // PLAIN gives the condition "&PLAIN;=F".
        if (!mJob.isContentHTML()) {
            // plain text content
            return pContent;
        }

        // The container comes from the recipients dataset, or else from the hosted list. Without
        // either, only the configured condition can apply.
        ListContainer container = null;
        try {
            container = mJob.getRecipientsDataset();
            if (container == null) {
                HostedListBase list = mJob.getRecipientsHostedList();
                if (list != null) {
                    container = list.getListContainer();
                }
            }
        } catch (ZXObjectStoreException e) {
            throw new InternalServerException("Unable to get subscriber dataset", e);
        }

        ConditionalContentSettings ccs = mJob.getContentConditionalContentSettings();
        String condition = null;

        String texsOnlyColumnName = container == null ? null : container.getmUserColumns().getTextOnlyColumnName();

        if (texsOnlyColumnName != null) {
            condition = "&" + texsOnlyColumnName + ";=F";
        } else {
            condition = ccs == null ? null : ccs.getmConditionForHTMLPage();
        }

        if (condition == null) {
            return pContent;
        }

        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream(pContent.length + 100);
            OutputStreamWriter os = new OutputStreamWriter(byteOut, "ISO8859_1");
            BufferedReader in
                    = new BufferedReader(
                            new InputStreamReader(
                                    new ByteArrayInputStream(pContent), "ISO8859_1"));
            String line;
            String mpReltdPartsSeparator = null;
            String mpAlterPartsSeparator = null;
            boolean mpRelt = false;
            boolean mpAlter = false;

            int mpRelatedPartsCount = 0;
            int mpAlterPartsCount = 0;

            // The content is rewritten line by line, and each output line ends with CRLF. The
            // boundary is read from the line after the Content-Type header, between its first and
            // last quote, so boundary="abc" gives "--abc". ".BB condition" goes before the second
            // part's boundary and ".EB" before the closing "--abc--".
            while ((line = in.readLine()) != null) {
                if (line.startsWith("Content-Type: multipart/related;")) {
                    mpRelt = true;
                    os.write(line);
                    os.write("\r\n");
                    // The boundary parameter is expected on the line right after the multipart
                    // Content-Type header.
                    line = in.readLine();
                    mpReltdPartsSeparator = "--"
                            + line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
                } else if (line.startsWith("Content-Type: multipart/alternative;")) {
                    mpAlter = true;
                    os.write(line);
                    os.write("\r\n");
                    line = in.readLine();
                    mpAlterPartsSeparator = "--"
                            + line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
                } else if (mpRelt && line.startsWith(mpReltdPartsSeparator)) {
                    if (line.endsWith("--")) {
                        // multipart/related end
                        os.write(".EB\r\n");
                    } else {
                        mpRelatedPartsCount += 1;
                        if (mpRelatedPartsCount == 2) {
                            // first part is TEXT part, second is HTML (and third is maybe gif/jpg)
                            os.write(".BB ");
                            os.write(condition);
                            os.write("\r\n");
                        }
                    }
                } else if (mpAlter && line.startsWith(mpAlterPartsSeparator)) {
                    if (line.endsWith("--")) {
                        // multipart/alternative end
                        os.write(".EB\r\n");
                    } else {
                        mpAlterPartsCount += 1;
                        if (mpAlterPartsCount == 2) {
                            // first part is TEXT part
                            os.write(".BB ");
                            os.write(condition);
                            os.write("\r\n");
                        }
                    }
                }
                os.write(line);
                os.write("\r\n");
            }
            os.flush();
            return byteOut.toByteArray();
        } catch (UnsupportedEncodingException e) {
            // can NOT happen
            throw new Error(e);
        } catch (IOException e) {
            throw new InternalServerException("Error preparing condition content", e);
        }

    }

    /**
     * Looks for the forward-to-friend provider among the cached recipient-specific providers,
     * takes its first field name and maps it to a placeholder ID, so ID 7 becomes "a7". Without a
     * match the placeholder is null, and the job is stored either way.
     */
    private void publishToSocialMedia(MailJob pRealJob) throws ZXObjectStoreException {

        String vibPlaceholder = null;

        Hashtable<String,Integer> mergeFNToPlaceholderID = mMessage.getmMergeFieldToVIBPlaceholderMapping();
        Hashtable<String,RecipientSpecificDataProviderWrapper> caches = mMessage.getmCachedRecipientSpecificDropInDataProviders();

        if (caches != null) {
            for (String pc : caches.keySet()) {
                if ("ForwardToFriendDataProvider".equals(pc)) {
                    RecipientSpecificDataProviderWrapper apc = caches.get(pc);

                    Iterator<String> fNames = apc.getFieldNames();
                    if (fNames.hasNext()) {
                        String fName = fNames.next();
                        if (mergeFNToPlaceholderID.containsKey(fName)) {
                            vibPlaceholder = String.valueOf('a') + mergeFNToPlaceholderID.get(fName);
                        }
                    }
                }
            }
        }

        pRealJob.setmForwardToFriendVIBPlaceholder(vibPlaceholder);
        pRealJob.store();

    }

    /*--------------------------------------
    // Public methods
    //-------------------------------------*/

    public synchronized boolean waitForSendSuccess() {

        // Waits only once. After a wake-up or an interrupt, it returns whatever mSendException
        // holds at that moment.
        if (!mSendingFinished) {
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }

        return mSendException == null;

    }

    /**
     * Generates names until one is not already a merge field of the recipients headers. If
     * UNKNOWN0 exists, the loop skips it, returns UNKNOWN1 and leaves the counter at 2.
     */
    public synchronized String getNextSysDropInFieldName() {
        StringBuilder result = null;
        Vector mergeFields = mJob.getRecipientsHeaders().getHeaderFields().getMergeFieldNames();
        // let's check if the mfn is not already used
        do {
            result = new StringBuilder(SYS_DROP_IN_FIELD_NAME_PREFIX);
            result.append(mSysDropInFieldNameCounter++);
        } while (mergeFields.contains(result.toString()));
        return result.toString();
    }

    /**
     * Only sets the flag. It takes effect at the next abort check in doSending, doDemoSending or
     * handleAfterSending.
     */
    public void abort() {
        mAbort = true;
    }

    /**
     * Reports whether an abort was requested. This can be true even when delivery had already
     * passed its abort checks and completed normally.
     */
    public boolean wasAborted() {
        return mAbort;
    }

    /**
     * Synchronized like run, so another thread calling this during delivery blocks until run ends
     * and then sees the final count.
     */
    public synchronized int getRecipientsCount() {
        return mValidRecipientsAcceptedCount;
    }

    public synchronized Type getType() {
        return this.mMyType;
    }

    /**
     * True only for STANDARD_JOB.
     */
    public synchronized boolean isNormalDeliveryOfUnhandledJob() {
        return mMyType.mForMailJob && !mMyType.mForHandledJob;
    }

    public synchronized MessageBase getmMessage() {
        return mMessage;
    }

    public synchronized RecipientsWriterBase getmWriter() {
        return mWriter;
    }

    public synchronized SendableMailData getmJob() {
        return mJob;
    }

    public synchronized String getmRecipientIDMergeField() {
        return mMessage.getmRecipientIDMergeField();
    }

    /**
     * The prefix is ignored. Every name comes from the same counter as getNextSysDropInFieldName.
     */
    public synchronized String getUniqueMergeFieldName(String pMergeFieldNamePrefix) {
        return getNextSysDropInFieldName();
    }

    /**
     * Sends simple mail synchronously to the given addresses, which become a String[] and so pick
     * the array or demo writer. On a sandbox system it returns without sending. A missing user or
     * a run mode not cleared for delivery fails before any message is built. The zero-recipients
     * exception is rethrown as it is, and every other failure is wrapped.
     */
    public static void sendSimpleMailData(SimpleMailData data, User pUser, String... pAdditionalRecipients) throws ZXNotificationMailSendException, ListRecipients.InvalidZeroRecipientsException {
        if (RegistryHub.isSandBoxSystem()) {
            return;
        }
        if (pUser == null) {
            throw new ZXNotificationMailSendException("Could not send notification email because owner does not exist.");
        }
        LoginStatusProcessor.ZStandardServerStatus serverStatus = pUser.getRefreshStandardServerStatusForDelivery();

        if (!serverStatus.mRunMode.mOKForDelivery) {
            throw new ZXNotificationMailSendException("Could not send notification email, because run mode of " + pUser.getUserInfoTextForLogging() + " is not OK for delivery: " + serverStatus.mRunMode);
        }
        try (final Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {

            String plainOverrideText = null;
            String htmlOverrideText = null;
            // Only the DEMO run mode loads the demo lines from the default bundle.
            if (serverStatus.mRunMode == StandardServerRunMode.DEMO) {
                plainOverrideText = LUIMain.getDefaultBundle().getString("runmode.msg.demoLinePlain");
                htmlOverrideText = LUIMain.getDefaultBundle().getString("runmode.msg.demoLineHTML");
            }

            MailJobSender job = new MailJobSender(data, pAdditionalRecipients, pUser, -1, false, false, null, plainOverrideText, htmlOverrideText);

            job.startSendingAndWait(null);
        } catch (ListRecipients.InvalidZeroRecipientsException e) {
            throw e;
        } catch (Exception e) {
            throw new ZXNotificationMailSendException(e);
        }
    }

    /**
     * Returns how many more mails the scope may send today, as the smaller of the daily and
     * monthly remainders and never below 0. With a day limit of 1000 and 300 sent, and a month
     * limit of 5000 and 4800 sent, it returns 200. When both limits are Integer.MAX_VALUE, it
     * returns Long.MAX_VALUE.
     */
    public static long getMailDeliveryLimit(CacheScope pScope) {
        synchronized (MAIL_DELIVERY_LIMIT_SYNC) {

            try {
                int deliveredToday = 0;
                int deliveredThisMonth = 0;
                GregorianCalendar timeNow = new GregorianCalendar();
                Long limiterTimeStamp = (Long) LUIMain.getRegistry().get(LUIReg.Key.MAIL_DELIVERIES.subkeyForScope(pScope), LUIReg.Entry.LAST_DELIVERY_TIMESTAMP);
                if (limiterTimeStamp != null) {
                    GregorianCalendar limiterCal = new GregorianCalendar();
                    limiterCal.setTimeInMillis(limiterTimeStamp.longValue());

                    // Stale counters count as zero, using the same same-day and same-month rules
                    // that writeRecipients applies before it writes them.
                    if (limiterCal.get(Calendar.YEAR) == timeNow.get(Calendar.YEAR)) {
                        if (limiterCal.get(Calendar.DAY_OF_YEAR) == timeNow.get(Calendar.DAY_OF_YEAR)) {
                            deliveredToday = getAmountAlreadyDelivered(pScope, LUIReg.Entry.AMOUNT_DELIVERED_TODAY);
                        }

                        if (limiterCal.get(Calendar.MONTH) == timeNow.get(Calendar.MONTH)) {
                            deliveredThisMonth = getAmountAlreadyDelivered(pScope, LUIReg.Entry.AMOUNT_DELIVERED_THIS_MONTH);
                        }
                    }
                }

                int dayLimit = new CacheScopeHubSettings(pScope).getmDailyMailLimit();
                int monthLimit = new CacheScopeHubSettings(pScope).getmMonthlyMailLimit();

                if (dayLimit == Integer.MAX_VALUE && monthLimit == Integer.MAX_VALUE) {
                    return Long.MAX_VALUE;
                } else {
                    // If only one limit is Integer.MAX_VALUE, its remainder stays huge and the
                    // other limit decides. A day limit of MAX_VALUE and 200 left this month gives
                    // 200.
                    int dayLeft = dayLimit - deliveredToday;
                    int monthLeft = monthLimit - deliveredThisMonth;
                    return Math.max(0, Math.min(dayLeft, monthLeft));
                }
            } catch (ZXObjectStoreException e) {
                // the likelihood of this happening is small. and really unrecoverable.
                throw new Error("can not happen", e);
            }
        }
    }

    /**
     * Returns the amount of recipients so far delivered for the given scope.
     *
     * @param pScope which scope to check
     * @param pKey which key to check. Has to be an amount delivered key.
     *
     * @return the amount stored in the registry. if none, 0.
     */
    private static int getAmountAlreadyDelivered(
            CacheScope pScope, LUIReg.Entry pKey) throws ZXObjectStoreException {

        // Absent entries read as 0, so a scope that has never delivered starts from zero.
        Integer result
                = (Integer) LUIMain.getRegistry().get(LUIReg.Key.MAIL_DELIVERIES.subkeyForScope(pScope), pKey);
        if (result == null) {
            result = Integer.valueOf(0);
        }

        return result.intValue();
    }

    /**
     * Parses the daily and the monthly quota token (used/max) that follow the
     * label of the given line and throws a MessageForUserException if the given
     * number of mails does not fit into a quota.
     *
     * @param pLabellediLine label followed by the daily and the monthly quota token
     * @param pMailThisTime number of mails to be sent
     *
     * @throws MessageForUserException if a quota is too small or exceeded
     */
    private static void validateQuotaAndThrowMessageExceptionIfExceeded(String pLabellediLine, int pMailThisTime)
            throws MessageForUserException {

        // The first token is skipped as the label. Then come the day token and the month token.
        StringTokenizer st = new StringTokenizer(pLabellediLine, " ");
        if (st.hasMoreTokens()) {
            st.nextToken(); // eat the label
        }

        String thisDayToken
                = st.hasMoreTokens() ? st.nextToken() : null;
        String thisMonthToken
                = st.hasMoreTokens() ? st.nextToken() : null;

        int slashIdx;

        String monthsWone = null;
        String monthsWtwo = null;
        int monthMax = 0;
        int monthWasted = 0;

        int dayMax = 0;
        int dayWasted = 0;

        // In each token, the number after the slash becomes the maximum, and the number before it
        // is subtracted from that, never below 0. For "120/500 900/10000" and 450 mails: dayMax
        // 500, dayWasted 380, monthMax 10000, monthWasted 9100. 450 exceeds 380, so the
        // daily-exceeded error is thrown.
        slashIdx = thisMonthToken == null ? -1 : thisMonthToken.indexOf('/');
        if (slashIdx > -1) {
            monthsWone = thisMonthToken.substring(0, slashIdx);
            monthsWtwo = thisMonthToken.substring(slashIdx + 1);

            monthMax = Integer.parseInt(monthsWtwo);
            monthWasted = Integer.parseInt(monthsWone);
            monthWasted = Math.max(0, monthMax - monthWasted);
        }

        String dayWone = null;
        String dayWtwo = null;

        slashIdx = thisDayToken == null ? -1 : thisDayToken.indexOf('/');
        if (slashIdx > -1) {
            dayWone = thisDayToken.substring(0, slashIdx);
            dayWtwo = thisDayToken.substring(slashIdx + 1);

            dayMax = Integer.parseInt(dayWtwo);
            dayWasted = Integer.parseInt(dayWone);
            dayWasted = Math.max(0, dayMax - dayWasted);
        }

        // A maximum of 0, meaning a missing or slash-less token, disables the tests that use it.
        // Limits too small for the whole mailing are checked before remaining quota, and month
        // before day.
        if (monthMax != 0
                && pMailThisTime > monthMax) {
            if (dayMax == 0) {
                throw new MessageForUserException(
                        "app.err.sendQuotaMonthlyLimitTooSmall",
                        new String[]{
                            String.valueOf(pMailThisTime),
                            String.valueOf(monthMax)});
            } else {
                throw new MessageForUserException(
                        "app.err.sendQuotaMonthlyAndDailyLimitTooSmall",
                        new String[]{
                            String.valueOf(pMailThisTime),
                            String.valueOf(dayMax),
                            String.valueOf(monthMax)});
            }
        } else if (dayMax != 0 && pMailThisTime > dayMax) {
            throw new MessageForUserException(
                    "app.err.sendQuotaDailyLimitTooSmall",
                    new String[]{
                        String.valueOf(pMailThisTime),
                        String.valueOf(dayMax)});
        } else if (monthMax != 0 && pMailThisTime > monthWasted) {
            throw new MessageForUserException(
                    "app.err.sendQuotaMonthlyLimitExceeded",
                    new String[]{
                        String.valueOf(pMailThisTime),
                        String.valueOf(monthWasted),
                        String.valueOf(monthMax)});
        } else if (dayMax != 0 && pMailThisTime > dayWasted) {
            throw new MessageForUserException(
                    "app.err.sendQuotaDailyLimitExceeded",
                    new String[]{
                        String.valueOf(pMailThisTime),
                        String.valueOf(dayWasted),
                        String.valueOf(dayMax)});
        }
    }

    /**
     * Wraps the SMTP output in two phases. In the header phase, a held CRLF followed by space or
     * tab is dropped, which joins folded lines. A blank line emits CRLF CR and switches to the
     * body phase, where the following LF completes the separator. In the body, a dot right after
     * LF is written twice.
     */
    private static class MailPreparationStream
            extends java.io.OutputStream {

        private final OutputStream mWrappedStream;
        /**
         * 0 means no pending line end, 1 means a CR was seen and, in headers, held back, and 2
         * means a line break was seen.
         */
        private int mCRLFState;
        private boolean mProcessHeaders;

        private MailPreparationStream(OutputStream pWrappedStream) {
            mWrappedStream = pWrappedStream;
            mProcessHeaders = true;
        }

        /**
         * Headers hold back CR and CRLF until the next byte decides what to write. The body passes
         * every byte through, adding one extra dot after a line feed.
         */
        @Override
        public void write(int pByte) throws IOException {
            if (mProcessHeaders) {
                switch (pByte) {
                    case '\n':
                        if (mCRLFState == 1) {
                            mCRLFState = 2;
                            return;
                        }
                        break;

                    case '\r':
                        // Two CRs in a row: the earlier held CR is written and the new one is
                        // held.
                        if (mCRLFState == 1) {
                            mWrappedStream.write('\r');
                        } else if (mCRLFState == 2) {
                            mWrappedStream.write('\r');
                            mWrappedStream.write('\n');
                            mWrappedStream.write('\r');
                            mProcessHeaders = false;
                        }
                        mCRLFState = 1;
                        return;

                }

                // A held lone CR is written before the byte. A held CRLF is written unless the
                // byte is space or tab.
                if (mCRLFState == 1) {
                    mWrappedStream.write('\r');
                } else if (mCRLFState == 2) {
                    if (pByte != (int) ' ' && pByte != (int) '\t') {
                        mWrappedStream.write('\r');
                        mWrappedStream.write('\n');
                    }
                }

                mCRLFState = 0;
                mWrappedStream.write(pByte);
            } else {
                switch (pByte) {
                    case '\r':
                        mCRLFState = 1;
                        break;

                    case '\n':
                        mCRLFState = 2;
                        break;

                    // The case falls through to default, so the state resets after the dot is
                    // doubled.
                    case '.':
                        if (mCRLFState == 2) {
                            mWrappedStream.write('.');
                        }

                    default:
                        mCRLFState = 0;
                }

                mWrappedStream.write(pByte);
            }
        }
    }

    /**
     * Thrown by sendSimpleMailData for a missing user, an unsuitable run mode, or a wrapped
     * delivery failure.
     */
    public static class ZXNotificationMailSendException extends Exception {

        public ZXNotificationMailSendException(String pMessage) {
            super(pMessage);
        }

        public ZXNotificationMailSendException(Exception pCause) {
            super(pCause);
        }
    }
}
