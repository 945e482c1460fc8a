package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.DataConverter;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingInfo;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.trk.store.EventType;

import java.util.Date;
import java.util.EnumMap;

/**
 * Holds information about desired tracked elements in content varnt.
 */
public class TrackedElementsInfo
{
    /**
     * Defines possible state of event according to both tracking info in tracking cookie in content and
     * content itself.
     */
    public enum EventPossible
    {
        /**
         * Impossible
         */
        NO,

        /**
         * Possible in any case
         */
        YES,

        /**
         * Possibility is unknown because for some social networks data from server is needed, which may not achieved in current conditions.
         * Default setting of tracking cookie and content variant's content provides no information.
         * So in pre-delivery state we can't collect all event types points. Only OpenUp event should be reported, if this event is
         * possible if current delivery state (i.e. tracking URL exists in current content).
         */
        PRE_DELIVERY_UNKNOWN,

        /**
         * Possibility is unknown because for some social networks data from server is needed, which may not achieved in current conditions.
         * Default setting of tracking cookie and content variants content can provide some information
         */
        POST_DELIVERY_UNKNOWN,
    }

    /**
     * Keyed by event type for original recipients only; a type that startInit does not put has no
     * entry, so lookups return null.
     */
    private final EnumMap<EventType, EventPossible> mEventsByOriginalRecipients = new EnumMap<EventType, EventPossible>(EventType.class);
    /**
     * Same keys, but for recipients at any forward level; a value here is never weaker than in the
     * original-recipients map.
     */
    private final EnumMap<EventType, EventPossible> mEventsByAllForwardLevels = new EnumMap<EventType, EventPossible>(EventType.class);

    private final Integer mContentVariantRef;

    /**
     * @param pJob must be in the handled job list
     * @param pContentVariantRef content variant whose tracked elements are examined
     */
    public TrackedElementsInfo(@NotNull final MailJob pJob, Integer pContentVariantRef) throws InternalServerException
    {
        // The read lock covers every read of pJob below, so all flags come from one job state;
        // try-with-resources releases it even when a call throws.
        try (Sync.Lock pJobLock = Sync.getReadLock(pJob))
        {
            TrackingInfo trackingInfo = pJob.getmTrackingInfo();
            // Checked only when assertions are enabled; otherwise an unhandled job still builds an
            // instance.
            assert (pJob.getmState().mMatchingJobList == JobListType.HANDLED);
    
            mContentVariantRef = pContentVariantRef;
            Date sendDate = pJob.getmSendDate();
            // A null send date counts as before both upgrades, so every event gated on these two
            // flags stays NO.
            boolean addtionalSocialMediaTrakcingEvent = ((sendDate != null) && DataConverter.isTimestampAfterUpgradeToNewSocialMediaTrackingEvents(sendDate.getTime()));
            boolean addtionalUnsubscribeTrakcingEvent = ((sendDate != null) && DataConverter.isTimestampAfterUpgradeToUnsubscribeTrackingEvents(sendDate.getTime()));
    
            boolean isContentVariantClickTracked = pJob.getContentVariants().hasTrackedLinks(mContentVariantRef);
            boolean isForwardToFriendPossible = pJob.isForwardToFriendPossible(mContentVariantRef);
            boolean isSharingPossible = pJob.isSharingPossible(mContentVariantRef);
            boolean isConversionsPossible = pJob.isConversionsPossible(mContentVariantRef);
            boolean isUnsubscribeRatePossible = pJob.isUnsubscribeRateSupported(mContentVariantRef);
    
            // Must run first: the steps below only raise entries from NO, and they read the CLICK
            // and OPEN_UP values set here.
            startInit(
                addtionalSocialMediaTrakcingEvent,
                addtionalUnsubscribeTrakcingEvent,
                trackingInfo.ismOpenUpTracking(),
                isContentVariantClickTracked,
                isForwardToFriendPossible,
                isSharingPossible,
                isConversionsPossible,
                isUnsubscribeRatePossible
                );
    
            // An action tracking cookie makes ACTION possible on both levels, overriding the NO
            // set in startInit.
            if (pJob.getActionTrackingCookieInfo() != null)
            {
                mEventsByOriginalRecipients.put(EventType.ACTION, EventPossible.YES);
                mEventsByAllForwardLevels.put(EventType.ACTION, EventPossible.YES);
            }

            // Drop-ins raise CLICK only while it is still NO, so an existing value is never
            // lowered.
            if (pJob.getmContent().isUserDropInsPresent(false) && (mEventsByAllForwardLevels.get(EventType.CLICK) == EventPossible.NO))
            {
                mEventsByOriginalRecipients.put(EventType.CLICK, EventPossible.YES);
                mEventsByAllForwardLevels.put(EventType.CLICK, EventPossible.YES);
            }
    
            // Only the all-forward-levels map changes here; OPEN_UP for original recipients keeps
            // the value from startInit.
            if (addtionalSocialMediaTrakcingEvent && (mEventsByAllForwardLevels.get(EventType.OPEN_UP) == EventPossible.NO))
            {
                // Special case whe OpenUp may be not explicitly configure, but in content some Socal Meia stated to publish media refs for
                // public view in browser on some URL. View on such URL will be fired by cookie to init OpenUp event
                if (pJob.getPublishMediaRefsForPublicViewInBrowser() != null)
                {
                    mEventsByAllForwardLevels.put(EventType.OPEN_UP, EventPossible.YES);
                }
                else if (pJob.isPublishingPossible(pContentVariantRef))
                {
                    // OpenUp is known to be possible for all appropriate Social Medias, but actual need of reporting of OpenUp event must
                    // be decided by actual configuration of publishing task in each Social Media
                    mEventsByAllForwardLevels.put(EventType.OPEN_UP, EventPossible.POST_DELIVERY_UNKNOWN);
                }
            }
        }
    }

    /**
     * Sets a baseline for OPEN_UP, CLICK, ACTION, EMAIL_FORWARD, SOCIAL_SHARE, SOCIAL_SUBSCRIBE
     * and UNSUBSCRIBE on both maps, using only YES or NO.
     */
    private void startInit(
        boolean addtionalSocialMediaTrakcingEvent,
        boolean addtionalUnsubscribeTrakcingEvent,
        boolean pIsOpenUpTracking,
        boolean isContentVariantClickTracked,
        boolean isForwardToFriendPossible,
        boolean isSharingPossible,
        boolean isConversionsPossible,
        boolean isUnsubscribeRatePossible
        )
    {
        if (pIsOpenUpTracking)
        {
            mEventsByOriginalRecipients.put(EventType.OPEN_UP, EventPossible.YES);
            mEventsByAllForwardLevels.put(EventType.OPEN_UP, EventPossible.YES);
        }
        else if (addtionalSocialMediaTrakcingEvent && isSharingPossible)
        { // In case if sharing is possible virtual url will exist which tracks OpenUp too
            // Sharing makes OpenUp possible only for forwarded copies, so original recipients stay
            // NO.
            mEventsByOriginalRecipients.put(EventType.OPEN_UP, EventPossible.NO);
            mEventsByAllForwardLevels.put(EventType.OPEN_UP, EventPossible.YES);
        }
        else
        { // No OpenUp tracking
            mEventsByOriginalRecipients.put(EventType.OPEN_UP, EventPossible.NO);
            mEventsByAllForwardLevels.put(EventType.OPEN_UP, EventPossible.NO);
        }

        mEventsByOriginalRecipients.put(EventType.CLICK, isContentVariantClickTracked ? EventPossible.YES : EventPossible.NO);
        mEventsByAllForwardLevels.put(EventType.CLICK, isContentVariantClickTracked ? EventPossible.YES : EventPossible.NO);

        mEventsByOriginalRecipients.put(EventType.ACTION, EventPossible.NO);
        mEventsByAllForwardLevels.put(EventType.ACTION, EventPossible.NO);

        mEventsByOriginalRecipients.put(EventType.EMAIL_FORWARD, (addtionalSocialMediaTrakcingEvent && isForwardToFriendPossible) ? EventPossible.YES : EventPossible.NO);
        mEventsByAllForwardLevels.put(EventType.EMAIL_FORWARD, (addtionalSocialMediaTrakcingEvent && isForwardToFriendPossible) ? EventPossible.YES : EventPossible.NO);

        // SOCIAL_SHARE is also YES when only forward-to-friend is possible, not just sharing.
        mEventsByOriginalRecipients.put(EventType.SOCIAL_SHARE, (addtionalSocialMediaTrakcingEvent && (isSharingPossible || isForwardToFriendPossible)) ? EventPossible.YES : EventPossible.NO);
        mEventsByAllForwardLevels.put(EventType.SOCIAL_SHARE, (addtionalSocialMediaTrakcingEvent && (isSharingPossible || isForwardToFriendPossible)) ? EventPossible.YES : EventPossible.NO);

        // Never possible for original recipients; only forward levels can have it, and only with
        // conversions.
        mEventsByOriginalRecipients.put(EventType.SOCIAL_SUBSCRIBE, EventPossible.NO);
        mEventsByAllForwardLevels.put(EventType.SOCIAL_SUBSCRIBE, (addtionalSocialMediaTrakcingEvent && isConversionsPossible) ? EventPossible.YES : EventPossible.NO);

        // Gated by its own upgrade timestamp, independent of the social media flag.
        mEventsByOriginalRecipients.put(EventType.UNSUBSCRIBE, (addtionalUnsubscribeTrakcingEvent && isUnsubscribeRatePossible) ? EventPossible.YES : EventPossible.NO);
        mEventsByAllForwardLevels.put(EventType.UNSUBSCRIBE, (addtionalUnsubscribeTrakcingEvent && isUnsubscribeRatePossible) ? EventPossible.YES : EventPossible.NO);
        }

    /**
     * Returns the internal map itself, so callers must only read it.
     */
    private EnumMap<EventType, EventPossible> getEventsForLevel(boolean pAllForwardLevels)
    {
        return pAllForwardLevels ? mEventsByAllForwardLevels : mEventsByOriginalRecipients;
    }

    public Integer getContentVariantRef()
    {
        return mContentVariantRef;
    }

    /**
     * Returns null for an event type that has no entry.
     */
    public EventPossible getState(final EventType pEventType, final boolean pManyForwardLevels)
    {
        return (getEventsForLevel(pManyForwardLevels).get(pEventType));
    }

    public boolean isPossible(final EventType pEventType, final boolean pManyForwardLevels)
    {
        // Only YES counts; both UNKNOWN states count as not possible.
        return (getEventsForLevel(pManyForwardLevels).get(pEventType) == EventPossible.YES);
    }

    /**
     * @return <code>true</code> if any Click type events ({@link EventType#isClick()}) are possible
     */
    public boolean isClickTypeEventsPossible(final boolean pManyForwardLevels)
    {
        EnumMap<EventType, EventPossible> eventFilter = getEventsForLevel(pManyForwardLevels);
        for (EventType et : EventType.values())
        {
            if (!et.isClick())
            {
                continue;
            }

            // Types without an entry give null here and are skipped.
            if (eventFilter.get(et) == EventPossible.YES)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return <code>true</code> if any event is possible or its possibility is known only after delivery
     */
    public boolean isAnyEventsPossible(final boolean pManyForwardLevels)
    {
        for (EventPossible ep : getEventsForLevel(pManyForwardLevels).values())
        {
            // POST_DELIVERY_UNKNOWN counts as possible, PRE_DELIVERY_UNKNOWN does not.
            if ((ep == EventPossible.YES) || (ep == EventPossible.POST_DELIVERY_UNKNOWN))
            {
                return true;
            }
        }
        return false;
    }

    public boolean isAnyEventsPreDeliveryUnknownExceptOpenUp(final boolean pManyForwardLevels)
    {
        EnumMap<EventType, EventPossible> eventFilter = getEventsForLevel(pManyForwardLevels);
        for (EventType et : eventFilter.keySet())
        {
            // OpenUp is the one event reported even in pre-delivery state, so it is left out of
            // this check.
            if (et == EventType.OPEN_UP)
            {
                continue;
            }

            if (eventFilter.get(et) == EventPossible.PRE_DELIVERY_UNKNOWN)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Immutable set of visibility flags for report tabs; all false when the overview is hidden.
     */
    public static class ZDefaultReportsVisibleInfo
    {

        public final boolean mOverviewReportVisible;
        /**
         * Click type events possible
         */
        public final boolean mClickActivityVisible;
        public final boolean mPublishingReportVisible;
        public final boolean mSocialSharingReportVisible;
        public final boolean mClicksVisualizationVisible;
        public final boolean mPlainTextOnly;

        private ZDefaultReportsVisibleInfo(boolean pOverviewReportVisible, boolean pClickActivityVisible, boolean pPublishingReportVisible,
            boolean pSocialSharingReportVisible, boolean pClicksVisualizationVisible, boolean pPlainTextOnly)
        {
            mOverviewReportVisible = pOverviewReportVisible;
            mClickActivityVisible = pClickActivityVisible;
            mPublishingReportVisible = pPublishingReportVisible;
            mSocialSharingReportVisible = pSocialSharingReportVisible;
            mClicksVisualizationVisible = pClicksVisualizationVisible;
            mPlainTextOnly = pPlainTextOnly;
        }
    }

    /**
     * Defines visible reports tabs and subtabs in ZDefaultReportsVisibleInfo
     */
    public static ZDefaultReportsVisibleInfo getVisibleInfo(User pUser, MailJob pJob, TrackedElementsInfo pEventsInfo)
        throws InternalServerException
    {
        // A hidden overview hides every tab and also reports the content as not plain-text only.
        if (isOverviewReportHidden(pUser, pJob))
        {
            return (new ZDefaultReportsVisibleInfo(false, false, false, false, false, false));
        }

        Date sendDate = pJob.getmSendDate();

        // Click activity and clicks visualization use the original-recipients level, while social
        // sharing checks SOCIAL_SHARE on all forward levels. Without pEventsInfo only
        // forward-to-friend of the most recent content variant can make sharing visible.
        boolean clickActivityVisible = (pEventsInfo != null) && pEventsInfo.isClickTypeEventsPossible(false);
        boolean addtionalSocialMediaTrakcingEvent = ((sendDate != null) && DataConverter.isTimestampAfterUpgradeToNewSocialMediaTrackingEvents(sendDate.getTime()));
        // Publishing needs pEventsInfo, the newer social media events, publishing in this variant
        // and at least one enabled public view URL.
        boolean publishingReportVisible =
            ((pEventsInfo != null) && addtionalSocialMediaTrakcingEvent // Only OpenUp - based event trackings available
             && pJob.isPublishingPossible(pEventsInfo.getContentVariantRef()) && pJob.isAtLeastOnePublicViewInBrowserUrlEnabled());
     // Sharing and/or email forward.
        boolean socialSharingReportVisible = pJob.isForwardToFriendPossible(pEventsInfo == null ? pJob.getMostRecentContentVariantRef() : pEventsInfo.getContentVariantRef()) ||
                	(pEventsInfo != null) && pEventsInfo.isPossible(EventType.SOCIAL_SHARE, true); 

        // If at least one click tracked URL exists in any content variant
        boolean clicksVisualizationVisible = (pEventsInfo != null) && pEventsInfo.isPossible(EventType.CLICK, false);

        return (new ZDefaultReportsVisibleInfo(true, clickActivityVisible, publishingReportVisible, socialSharingReportVisible,
            clicksVisualizationVisible, !pJob.isContentHTML()));
    }

    /**
     * Defines possibility to by hide Overview report tab for job.
     */
    public static boolean isOverviewReportHidden(User pUser, MailJob pJob)
    {
        // The null job check comes first, so the right check never sees a null job; pUser must be
        // non-null whenever the job is HANDLED_OK.
        return pJob == null || pJob.getmState() != StateType.HANDLED_OK
                        || (!pUser.hasRightForJob(pJob.getmID(), UserRightType.VIEW_JOB) || pJob.ismDemoJob());
    }
}
