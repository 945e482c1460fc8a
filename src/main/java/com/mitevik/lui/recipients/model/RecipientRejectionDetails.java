package com.mitevik.lui.recipients.model;

import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.AbstractJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.recipients.model.it019.ABSplitJobVariantRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipients;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * An object containing the not-rejected recipients count for a queued job
 * or an AB-Split variant job, as well as the number of rejected recipients
 * broken down per reason after the send has started.
 * 
 **/
public class RecipientRejectionDetails {
    private long mNotRejectedRecipientsCount;
    private EnumMap<RejectionReason, Long> mRejectedCountsPerReason;
    private AbstractJob mJob;
    
    @SuppressWarnings("unchecked")
    public RecipientRejectionDetails(MailJob theJob, ABSplitJob theABSplitJob, long theRecipientsCount) {
        if (theJob != null) {
            if (theJob.getmState() == StateType.HANDLED_OK) {
                // mJob is set only once the send is over or the split is done. Rejection counts
                // are gathered only then.
                mJob = theJob;
                mNotRejectedRecipientsCount = theJob.getmSentRecipientsCount();
            } else if (theJob.isABSplitVariantJob()) {
                mNotRejectedRecipientsCount = ((ABSplitJobVariantRecipients)theJob.getmRecipients()).getmRecipientsCount();
            } else {
                mNotRejectedRecipientsCount = theRecipientsCount;
            }
        } else { // We're dealing with an AB-Split parent
            if (theABSplitJob.getmRecipients().ismSplitCompleted()) {
                mJob = theABSplitJob;
                Hashtable theCountsPerJob = theABSplitJob.getRecipientsCountsPerJob();
                mNotRejectedRecipientsCount = 0;
                // The parent count is the sum of the per-variant counts, e.g. 400 and 600 give
                // 1000.
                for (Iterator<Long> it = ((Collection<Long>) theCountsPerJob.values()).iterator(); it.hasNext();) {
                    mNotRejectedRecipientsCount += it.next();
                }
            } else {
                mNotRejectedRecipientsCount = ((ABSplitRecipients)theABSplitJob.getmRecipients()).getFinalRecipientsCount();
            }
        }
        
        // Stays null when no reason has a count above zero, so callers get null rather than an
        // empty iterator.
        mRejectedCountsPerReason = null;
        if (mJob != null) { // If send has already started
            for (RejectionReason reason : RejectionReason.values()) {
                long rejectedCount = mJob.getRejectedRecipientsCount(reason);
                if (rejectedCount > 0) {
                    if (mRejectedCountsPerReason == null) {
                        mRejectedCountsPerReason = new EnumMap<RejectionReason, Long>(RejectionReason.class); 
                    }
                    mRejectedCountsPerReason.put(reason, rejectedCount);
                }
            }
        }
    }
    
    /**
     * Returns the recipients sent so far, if the send is already over (job status OK)
     * Otherwise, the recipientscount before rejections is returned. 
     */
    public long getNotRejectedRecipientsCount() {
        return mNotRejectedRecipientsCount;
    }
    
    /*
     * Returns an Iterator for all rejection reasons or null if no rejections
     * took place. Shouldn't be called when there isn't a recipients source which
     * is actually a job.
     */
	public Iterator<RejectionReason> getRejectionReasons() {
        // EnumMap keys iterate in the declaration order of RejectionReason.
        return mRejectedCountsPerReason == null? null : mRejectedCountsPerReason.keySet().iterator();
    }
    
    public long getRejectedRecipientsCount(RejectionReason theReason) {
        // Only reasons returned by getRejectionReasons may be passed. Any other reason, or a call
        // when there were no rejections, throws NullPointerException.
        return mRejectedCountsPerReason.get(theReason).longValue();
    } 
}
