/*
 * Holds a snapshot of bounce counts, split into soft and hard counts per reason, with the time it
 * was taken and how long it stays valid. A new snapshot takes its validity from the previous one
 * through calculateValidPeriod, which grows the period by doubling. isOutdated and
 * getBouncesValidUntil then measure that period from mDate. Custom deserialization folds the
 * counts of two deprecated fields into mCountsPerReason when a stream lacks that field.
 */
package com.mitevik.lui.model.it019;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;

public class BounceInfo implements Serializable
{
    static final long serialVersionUID = 1353329162320071390L;
    
    /**
     * Each constant's mCode equals its ordinal, from 0 to 7, so the count arrays can be indexed by
     * either.
     */
    public enum BounceReason
    {
        REASON_UNKNOWN(0),
        REASON_ADDRESS(1),
        REASON_MAILBOX(2),
        REASON_MAIL_SYSTEM(3),
        REASON_NETWORK(4),
        REASON_PROTOCOL(5),
        REASON_CONTENT(6),
        REASON_SECURITY(7);
        
        public final int mCode;
        private BounceReason(int aCode)
        {
            mCode = aCode;
        }
    }
    /**
     * Two parallel arrays with one slot per BounceReason, indexed by mCode; a new instance holds
     * all zeros.
     */
    public static class CountArray implements Serializable
    {
        static final long serialVersionUID = -8737985612446842170L;
        
        public final int mSoftBounceCount[] = new int[BounceReason.values().length];
        public final int mHardBounceCount[] = new int[BounceReason.values().length];
        
        /**
         * Sums soft and hard counts over every reason. For example, soft 2 and hard 1 for ADDRESS
         * plus hard 3 for NETWORK gives 6.
         */
        public int getTotalCount()
        {
            int count = 0;
            
            for (int i = 0; i < mHardBounceCount.length; ++i)
            {
                count += mHardBounceCount[i] + mSoftBounceCount[i];
            }
            
            return count;
        }
        
        /**
         * Equal only to another CountArray with the same soft and the same hard value for every
         * reason.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof CountArray))
                return false;
            
            for (BounceReason br : BounceReason.values())
            {
                if (((CountArray)obj).mSoftBounceCount[br.mCode] != mSoftBounceCount[br.mCode])
                    return false;
            }

            for (BounceReason br : BounceReason.values())
            {
                if (((CountArray)obj).mHardBounceCount[br.mCode] != mHardBounceCount[br.mCode])
                    return false;
            }
            
            return true;
        }
    }

    // Durations in milliseconds
    private static final long MIN_DURATION_OF_VALID_PERIOD = 112500L;
    /**
     * The maximum of 230,400,000 ms (64 hours) is exactly 2048 times the minimum of 112,500 ms, so
     * doubling from the minimum lands on it after eleven steps.
     */
    private static final long MAX_DURATION_OF_VALID_PERIOD = 64L * 60L * 60L * 1000L;
    /**
     * Thirty days, compared by isOutdated against the caller's bounce rate date.
     */
    private static final long MAX_BOUNCE_REFRESH_PERIOD = 30L * 24L * 60L * 60L * 1000L;

    private Date mDate;
    /**
     * Cached from the counts at construction; later writes into the public count arrays do not
     * update it.
     */
    private int mTotalCount;
    private CountArray mCountsPerReason;
    /**
     * Milliseconds counted from mDate; stays 0 until calculateValidPeriod or setBouncesValidUntil
     * sets it.
     */
    private long mDurationOfValidPeriod;
    
    @Deprecated
    private CountArray mCountOfPreviousSeconds;
    @Deprecated
    private CountArray mCountOfCurrentSecond;
    
    // Migrates counts stored in the deprecated fields into mCountsPerReason
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        // Must run first, so that the deprecated fields and a possibly missing mCountsPerReason
        // are populated before migration.
        ois.defaultReadObject();
        
        // Null only when the stream carried no value for this field. In that case both deprecated
        // arrays are summed into a new CountArray and then cleared to null.
        if (mCountsPerReason == null)
        {
            mCountsPerReason = new CountArray();
            if (mCountOfPreviousSeconds != null)
            {
                if (mCountOfPreviousSeconds.mSoftBounceCount != null)
                {
                    for (BounceReason br : BounceReason.values())
                    {
                        mCountsPerReason.mSoftBounceCount[br.mCode] += mCountOfPreviousSeconds.mSoftBounceCount[br.mCode];
                    }
                }
                
                if (mCountOfPreviousSeconds.mHardBounceCount != null)
                {
                    for (BounceReason br : BounceReason.values())
                    {
                        mCountsPerReason.mHardBounceCount[br.mCode] += mCountOfPreviousSeconds.mHardBounceCount[br.mCode];
                    }
                }
                
                mCountOfPreviousSeconds = null;
            }
            
            if (mCountOfCurrentSecond != null)
            {
                if (mCountOfCurrentSecond.mSoftBounceCount != null)
                {
                    for (BounceReason br : BounceReason.values())
                    {
                        mCountsPerReason.mSoftBounceCount[br.mCode] += mCountOfCurrentSecond.mSoftBounceCount[br.mCode];
                    }
                }
                
                if (mCountOfCurrentSecond.mHardBounceCount != null)
                {
                    for (BounceReason br : BounceReason.values())
                    {
                        mCountsPerReason.mHardBounceCount[br.mCode] += mCountOfCurrentSecond.mHardBounceCount[br.mCode];
                    }
                }
                
                mCountOfCurrentSecond = null;
            }
        }
    }

    public BounceInfo()
    {
        this(new CountArray());
    }
    
    /**
     * Keeps the given array itself rather than a copy, and stamps the current time as mDate.
     */
    public BounceInfo(CountArray bounceCounts)
    {
        mCountsPerReason = bounceCounts;
        mTotalCount = mCountsPerReason.getTotalCount();
        mDate = new Date();
    }
    
    public Date getmDate()
    {
        return mDate;
    }
    
    /**
     * Indexes by ordinal, which matches mCode for every reason.
     */
    public int getCount(BounceReason reason)
    {
        return mCountsPerReason.mHardBounceCount[reason.ordinal()] + mCountsPerReason.mSoftBounceCount[reason.ordinal()];
    }

    public int getTotalCount()
    {
        return mTotalCount;
    }

    public long getDurationOfValidPeriod()
    {
        return mDurationOfValidPeriod;
    }

    public long getBouncesValidUntil()
    {
        return mDate.getTime() + mDurationOfValidPeriod;
    }

    /**
     * Stores the target as an offset from mDate. For example, mDate 1000 and target 5000 give
     * 4000; a target at or before mDate gives 0.
     */
    public void setBouncesValidUntil(long bouncesValidUntil)
    {
        if (bouncesValidUntil > mDate.getTime())
            mDurationOfValidPeriod = bouncesValidUntil - mDate.getTime();
        else
            mDurationOfValidPeriod = 0;
    }

    /**
     * A null date counts as outdated. If that date is more than 30 days old and the period has
     * reached its maximum, the result is false. Otherwise the info is outdated once now passes
     * mDate plus the period.
     */
    public boolean isOutdated(Date bounceRateDate)
    {
        if (bounceRateDate == null)
            return true;
        
        long now = System.currentTimeMillis();
        if (now > bounceRateDate.getTime() + MAX_BOUNCE_REFRESH_PERIOD && mDurationOfValidPeriod == MAX_DURATION_OF_VALID_PERIOD)
            return false;
        
        return (now > getBouncesValidUntil());
    }
    
    // Doubles the previous valid period until it covers the time since the previous info or reaches the maximum
    public void calculateValidPeriod(BounceInfo oldBounceInfo)
    {
        // Leaves the period unchanged when there is no previous info or the total count has grown.
        if (oldBounceInfo == null || mTotalCount > oldBounceInfo.mTotalCount) return;

        mDurationOfValidPeriod = oldBounceInfo.mDurationOfValidPeriod;
        long now = System.currentTimeMillis();

        // Starting from an old period of 0, the loop sets 112,500 ms, then doubles to 225,000,
        // 450,000 and so on. It stops at the first value that keeps now within that span of the
        // old mDate, or on reaching 64 hours.
        while (true)
        {
            if (mDurationOfValidPeriod < MIN_DURATION_OF_VALID_PERIOD)
            {
                mDurationOfValidPeriod = MIN_DURATION_OF_VALID_PERIOD;
            }
            else
            {
                if (mDurationOfValidPeriod < MAX_DURATION_OF_VALID_PERIOD)
                    mDurationOfValidPeriod = mDurationOfValidPeriod * 2;
            }

            if (mDurationOfValidPeriod >= MAX_DURATION_OF_VALID_PERIOD) break;

            if (now <= oldBounceInfo.mDate.getTime() + mDurationOfValidPeriod) break;
        }
    }
    
    /**
     * Compares counts, creation time and period, but not mTotalCount.
     */
    @Override
    public boolean equals(Object obj)
    {
        return (obj instanceof BounceInfo)
                && ((BounceInfo)obj).mCountsPerReason.equals(mCountsPerReason)
                && ((BounceInfo)obj).mDate.equals(mDate)
                && ((BounceInfo)obj).mDurationOfValidPeriod == mDurationOfValidPeriod;
    }
}
