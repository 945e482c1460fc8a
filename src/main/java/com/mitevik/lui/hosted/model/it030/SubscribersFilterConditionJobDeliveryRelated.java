/*
 * Base for filter conditions tied to mail-job delivery: it holds the list container and list
 * numbers, an optional job ID and title, a content variant (-1 for any), a recent-days window (-1
 * for none) and the chosen Activity. Only the job ID and title change after construction, through
 * replaceSourceJob when a follow-up job takes over the source job's role. Subclasses supply
 * delivery verification and must override clone, since clone here throws. The Activity enum pairs
 * each filter option with an event type, a device type, a label key and two flags that subclasses
 * read.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotPersonallyTrackedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotSentToSameDatasetException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobWasDeletedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobYetUndeliveredException;
import com.mitevik.lui.hosted.model.TrackedLinkNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.UrlRefNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventType;

import java.sql.Connection;

public abstract class SubscribersFilterConditionJobDeliveryRelated implements SubscribersFilterCondition {

    private static final long serialVersionUID = -1635613469159679163L;

    // -1 if not limited to recent days
    public final int mRecentPastDaysToConsider;

    public final int mListContainerSeqNo;

    private final Integer mListSeqNo;

    /**
     * Mutable, together with mJobID, so replaceSourceJob can point the condition at another job.
     */
    private String mJobTitle;

    public final Activity mActivity;

    // null means any job
    protected String mJobID;

    // -1 if not limited to a specific content variant
    @NotNull
    protected Integer mContentVariantRef;

    protected long mConditionSeqNo;

    protected SubscribersFilterConditionJobDeliveryRelated(
        int listContainerSeqNo,
        int listSeqNo,
        String jobID,
        @Nullable Integer contentVariantRef,
        long conditionSeqNo,
        int recentPastDaysToConsider,
        String jobTitle,
        Activity activity
    ) {

        this.mListContainerSeqNo = listContainerSeqNo;
        this.mListSeqNo = listSeqNo;
        this.mJobID = jobID;
        // Null becomes -1, which keeps the @NotNull rule that subclasses depend on when they call
        // intValue without a check.
        this.mContentVariantRef = contentVariantRef == null ? -1 : contentVariantRef.intValue();
        this.mJobTitle = jobTitle;
        this.mConditionSeqNo = conditionSeqNo;
        this.mRecentPastDaysToConsider = recentPastDaysToConsider;
        this.mActivity = activity;
    }

    @Override
    public boolean isAllowedAfterHostedObjectCopy(@NotNull HostedObjectBase targetHostedObject ) {

        return false;
    }

    public int getListSeqNo() {

        return this.mListSeqNo == null ? -1 : this.mListSeqNo.intValue();
    }

    @Override
    public SubscribersFilterConditionJobDeliveryRelated clone() {

        // Replaces the interface's reflective copy; a subclass that is to be cloned must override
        // this, as SubscribersFilterConditionBouncedOrUnbounced does.
        throw new UnsupportedOperationException();
    }

    public String getJobID() {

        return this.mJobID;
    }

    public void replaceSourceJob( String oldJobID, MailJob followupJob ) {

        // oldJobID must not be null; a condition with no job, or with another job, is left
        // unchanged, and the content variant is kept even when the job is swapped.
        if( oldJobID.equals( this.mJobID ) ) {
            this.mJobID = followupJob.getmID();
            this.mJobTitle = followupJob.getmTitle();
        }
    }

    public String getJobTitle() {

        return this.mJobTitle;
    }

    /**
     * Verifies this condition and prepares it before a delivery.
     *
     * @param conn Connection
     * @param dynamicDataset whether the dataset is dynamic
     */
    public abstract void verifyAndPrepareForDelivery(
        Connection conn,
        boolean dynamicDataset
    ) throws InternalServerException,
        UrlRefNotFoundInSourceOfFollowUpJobException,
        SourceOfFollowUpJobWasDeletedException,
        SourceOfFollowUpJobYetUndeliveredException,
        SourceOfFollowUpJobNotPersonallyTrackedException,
        TrackedLinkNotFoundInSourceOfFollowUpJobException,
        SourceOfFollowUpJobNotSentToSameDatasetException;

    public enum Activity {

        /**
         * The first six options (list membership, receipt and bounce status) have
         * requirePersonalTracking false, and every option from OPENED on has it true.
         */
        SUBSCRIBED_TO_LIST(
            null, EventDeviceType.IGNORE,
            "hosted/subscribersList.option.subscribedToList",
            false, false
        ),
        NOT_SUBSCRIBED_TO_LIST(
            null, EventDeviceType.IGNORE,
            "hosted/subscribersList.option.notSubscribedToList",
            false, false
        ),
        RECIPIENT(
            null, EventDeviceType.IGNORE,
            "hosted/subscribersList.option.wasRecipient",
            false, false
        ),
        NOT_RECIPIENT(
            null, EventDeviceType.IGNORE,
            "hosted/subscribersList.option.wasNotRecipient",
            false, false
        ),
        BOUNCED(
            null, EventDeviceType.IGNORE,
            "hosted/subscribersList.option.bounced",
            false, false
        ),
        UNBOUNCED(
            null, EventDeviceType.IGNORE,
            "hosted/subscribersList.option.unbounced",
            true, false
        ),

        OPENED(
            null, EventDeviceType.IGNORE,
            "hosted/subscribersList.option.opened",
            false, true
        ),
        OPENED_ON_MOBILE(
            null, EventDeviceType.MOBILE,
            "hosted/subscribersList.option.openedOnMobile",
            false, true
        ),
        IGNORED(
            null, EventDeviceType.IGNORE,
            "hosted/subscribersList.option.ignored",
            true, true
        ),

        CLICKED_LINKS(
            EventType.CLICK, EventDeviceType.IGNORE,
            "hosted/subscribersList.option.clickedLinks",
            false, true
        ),
        CLICKED_LINKS_ON_MOBILE(
            EventType.CLICK, EventDeviceType.MOBILE,
            "hosted/subscribersList.option.clickedOnMobile",
            false, true
        ),
        IGNORED_LINKS(
            EventType.CLICK, EventDeviceType.IGNORE,
            "hosted/subscribersList.option.ignoredLinks",
            true, true
        ),

        FORWARDED_MAIL(
            EventType.EMAIL_FORWARD, EventDeviceType.IGNORE,
            "hosted/subscribersList.option.forwardedMail",
            false, true
        ),
        SHARED_MAIL(
            EventType.SOCIAL_SHARE, EventDeviceType.IGNORE,
            "hosted/subscribersList.option.sharedMail",
            false, true
        ),
        SHARED_MAIL_ON_MOBILE(
            EventType.SOCIAL_SHARE, EventDeviceType.MOBILE,
            "hosted/subscribersList.option.sharedMailMobile",
            false, true
        ),
        TRIGGERED_ACTION(
            EventType.ACTION, EventDeviceType.IGNORE,
            "hosted/subscribersList.option.triggeredAction",
            false, true
        ),
        ;

        // relevant event type, or null
        public final EventType mEventType;

        /**
         * MOBILE for OPENED_ON_MOBILE, CLICKED_LINKS_ON_MOBILE and SHARED_MAIL_ON_MOBILE, and
         * IGNORE for every other option.
         */
        public final EventDeviceType mEventDeviceType;

        // resource key of the option label
        public final String mResourceKey;

        /**
         * True only for UNBOUNCED, IGNORED and IGNORED_LINKS; getDescription in the bounce
         * condition chooses the "no activity" wording from it.
         */
        public final boolean mIgnoreTypeActivity;

        // true if only personally tracked jobs may be selected in this mode
        public final boolean mRequirePersonalTracking;

        Activity(
            EventType relevantEventType,
            EventDeviceType eventDeviceType,
            String resourceKey,
            boolean ignoreTypeActivity,
            boolean requirePersonalTracking
        ) {

            this.mEventType = relevantEventType;

            this.mEventDeviceType = eventDeviceType;

            this.mResourceKey = resourceKey;

            this.mIgnoreTypeActivity = ignoreTypeActivity;

            this.mRequirePersonalTracking = requirePersonalTracking;
        }

        // true if specific events may be selected for this activity
        public boolean isEventSelectionAllowed() {

            // True for four options only; the mobile variants and FORWARDED_MAIL share an event
            // type with some of them but are excluded.
            return
                this == Activity.CLICKED_LINKS
                    ||
                this == Activity.IGNORED_LINKS
                    ||
                this == Activity.SHARED_MAIL
                    ||
                this == Activity.TRIGGERED_ACTION
            ;
        }

    }

}
