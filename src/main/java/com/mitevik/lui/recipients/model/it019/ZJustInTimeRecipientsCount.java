package com.mitevik.lui.recipients.model.it019;

import java.io.Serializable;

/**
 * ZJustInTimeRecipientsCount
 *
 * Immutable counts of unique (accepted) and other (duplicates, bad) recipients as last known from just in time analysis
 */
public class ZJustInTimeRecipientsCount implements Serializable {
    private static final long serialVersionUID = -6171374998585699860L;

    /** Timestamp of count retrieval */
    public final long mCountTimestamp = System.currentTimeMillis();
    /** Number of unique (accepted) recipients */
    public final long mUniqueCount;
    /** Number of duplicate recipients */
    public final long mDuplicatesCount;
    /** Number of 'bad' recipients */
    public final long mBadCount;


    /**
     * Constructor
     */
    public ZJustInTimeRecipientsCount(long pUniqueCount, long pDuplicatesCount, long pBadCount) {
        mUniqueCount = pUniqueCount;
        mDuplicatesCount = pDuplicatesCount;
        mBadCount = pBadCount;
    }


    /**
     * Equality includes the retrieval timestamp, so two counts with identical numbers taken in
     * different milliseconds are not equal.
     */
    @Override
    public boolean equals(Object pOther) {
        if ( !(pOther instanceof ZJustInTimeRecipientsCount) )
            return false;
        ZJustInTimeRecipientsCount that = (ZJustInTimeRecipientsCount) pOther;
        return  this.mCountTimestamp == that.mCountTimestamp &&
               this.mUniqueCount == that.mUniqueCount &&
               this.mDuplicatesCount == that.mDuplicatesCount
               &&
               this.mBadCount == that.mBadCount;
    }


    @Override
    public int hashCode() {
        int result = (int) (mCountTimestamp ^ (mCountTimestamp >>> 32));
        result = 31 * result + (int) (mUniqueCount ^ (mUniqueCount >>> 32));
        result = 31 * result + (int) (mDuplicatesCount ^ (mDuplicatesCount >>> 32));
        result = 31 * result + (int) (mBadCount ^ (mBadCount >>> 32));
        return result;
    }


}
