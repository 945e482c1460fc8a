package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.CompletionReporter;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.recipients.model.HostedRecipientsIterator;

import java.sql.Connection;

/**
 * Reports the progress of iterating HostedRecipients. prepare() obtains the total subscriber count of the hosted
 * object; progress is the number of recipients the iterator has consumed relative to that total, and is reported as
 * complete when the total is zero, exceeded, or the work is complete.
 */
public class HostedRecipientsCompletionReporter
        extends CompletionReporter {

    private int mTotalSteps;

    private HostedRecipientsIterator mHostedRecipientsIterator;

    public HostedRecipientsCompletionReporter(String aName) {
        super(aName, true);
    }

    public void prepare(HostedObjectBase aObject, HostedRecipientsIterator aHostedRecipientsIterator,
                        Connection aConnection) throws InternalServerException {
        // The long subscriber count is narrowed to int.
        int totalRecipients = (int) aObject.getTotalSubscriberCount(aConnection);

        mHostedRecipientsIterator = aHostedRecipientsIterator;
        // These checks run only when assertions are enabled.
        assert totalRecipients >= 0;
        assert totalRecipients >= mHostedRecipientsIterator.getInnerCount();

        mTotalSteps = totalRecipients;
    }

    @Override
    public double getProgress() {
        // Progress is 0 before prepare has supplied an iterator.
        int consumed = mHostedRecipientsIterator == null ? 0 : mHostedRecipientsIterator.getInnerCount();

        // A total of zero would make the division undefined, and a consumed count above the total
        // would exceed 1, so both report 1.
        if (mTotalSteps == 0 || mTotalSteps < consumed || isComplete()) {
            return 1.;
        }
        else {
            // For example, 250 consumed of 1000 gives 0.25.
            return (double) consumed / (double) mTotalSteps;
        }
    }

    @Override
    public void cancelWork() {
        // The iterator is aborted before the base class cancels the work.
        if (mHostedRecipientsIterator != null) {
            mHostedRecipientsIterator.abort();
        }

        super.cancelWork();
    }
}
