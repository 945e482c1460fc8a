/*
 * Holds the subscriber sequence numbers picked for an on-demand delivery, optional merge values to
 * be appended to each recipient's own values, and a force-delivery flag.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lui.hosted.model.SubscribersOrMembersListSelectionState;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

public class OnDemandRecipientList
{
    public final Collection<Long> mSelectedSubscribers;
    private final Vector<String> mOnDemandMergeValues;
    public final boolean mForceDelivery;

    public OnDemandRecipientList( long selectedSubscriber, Vector<String> onDemandMergeValues, boolean forceDelivery )
    {
        // Immutable one-element list; only this constructor takes the forceDelivery value from its
        // caller.
        mSelectedSubscribers = Collections.singletonList(selectedSubscriber);
        this.mOnDemandMergeValues = onDemandMergeValues;
        this.mForceDelivery = forceDelivery;
    }

    public OnDemandRecipientList( SubscribersOrMembersListSelectionState selectedSubscribers, Vector<String> onDemandMergeValues)
    {
        /* copy the selected subscribers into a Vector instead of keeping a reference to the state */
        mSelectedSubscribers = new Vector<Long>();
        // A null iterator leaves the selection empty.
        for (Iterator<Long> it = selectedSubscribers.getSelectedSubscriberSeqNos(false); it != null && it.hasNext();)
        {
            this.mSelectedSubscribers.add(it.next());
        }
        this.mOnDemandMergeValues = onDemandMergeValues;
        this.mForceDelivery = false;
    }

    /**
     * Appends to the very vector passed in and returns it, so the on-demand values follow the
     * recipient's own values.
     */
    public Vector<Object> addOnDemandMergeValues( Vector<Object> mergeValues )
    {
        if (mOnDemandMergeValues != null)
        {
            mergeValues.addAll(mOnDemandMergeValues);
        }

        return mergeValues;
    }

    /** whether there are on demand merge values */
    public boolean hasOnDemandMergeValues()
    {
        // True for any non-null vector, even an empty one.
        return mOnDemandMergeValues != null;
    }
}
