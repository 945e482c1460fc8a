/*
 * Carries a snapshot of a mail job's event counters: total events, unique views and clicks with
 * their mobile counts, and unsubscribes. Instances are built from values or copied from another
 * instance. isRefreshNecessary tells whether a newer total exceeds the stored one.
 */
package com.mitevik.lui.model.it019;

import java.io.Serializable;

public class BufferedMailJobEventCounts implements Serializable
{
    private static final long serialVersionUID = -4662080702862506718L;

    public final int mTotalEventsCount;
    public final int mUniqueViewedCount;
    public final int mUniqueMobileViewCount;
    public final int mUniqueClickedCount;
    public final int mUniqueMobileClickedCount;
    /**
     * Boxed, so it may be null, unlike the mobile unsubscribe count.
     */
    public final Integer mUnsubscribeCount;
    public final int mMobileUnsubscribeCount;
    /**
     * Transient, so it is null after deserialization even though both constructors set it; it is
     * also the only non-final field.
     */
    public transient Integer mEventCommitCount;

    public BufferedMailJobEventCounts(
                                  int totalEventsCount,
                                  int uniqueViewedCount, int uniqueMobileViewCount,
                                  int uniqueClickedCount, int uniqueMobileClickedCount,
                                  Integer unsubscribeCount, int mobileUnsubscribeCount,
                                  int eventCommitCount)
    {
        super();
        mTotalEventsCount = totalEventsCount;
        mUniqueViewedCount = uniqueViewedCount;
        mUniqueMobileViewCount = uniqueMobileViewCount;
        mUniqueClickedCount = uniqueClickedCount;
        mUniqueMobileClickedCount = uniqueMobileClickedCount;
        mEventCommitCount = eventCommitCount;
        mUnsubscribeCount = unsubscribeCount;
        mMobileUnsubscribeCount = mobileUnsubscribeCount;
    }

    /**
     * Copies every field from counter, including the transient commit count, which is null if
     * counter was deserialized.
     */
    public BufferedMailJobEventCounts(BufferedMailJobEventCounts counter)
    {
        super();
        mTotalEventsCount = counter.mTotalEventsCount;
        mUniqueViewedCount = counter.mUniqueViewedCount;
        mUniqueMobileViewCount = counter.mUniqueMobileViewCount;
        mUniqueClickedCount = counter.mUniqueClickedCount;
        mUniqueMobileClickedCount = counter.mUniqueMobileClickedCount;
        mEventCommitCount = counter.mEventCommitCount;
        mUnsubscribeCount = counter.mUnsubscribeCount;
        mMobileUnsubscribeCount = counter.mMobileUnsubscribeCount;
    }

    /**
     * True only for a strictly larger total, e.g. 12 against a stored 10; an equal or smaller
     * total returns false.
     */
    public boolean isRefreshNecessary(int totalEventsCount)
    {

        return totalEventsCount > mTotalEventsCount;
    }

}
