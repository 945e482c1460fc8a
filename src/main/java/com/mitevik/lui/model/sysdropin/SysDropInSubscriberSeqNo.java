/*
 * Supplies the subscriber sequence number as a recipient-specific merge value, taken as a string
 * from the SubscriberSeqNoDataProvider handed to the superclass.
 */
package com.mitevik.lui.model.sysdropin;

/**
 * The &*SUBSCRIBER_SEQNO; used to identify the recipient.
 *
 */
public class SysDropInSubscriberSeqNo extends SysDropInRecipientSpecific {

    public SysDropInSubscriberSeqNo() {
        super(new SubscriberSeqNoDataProvider());
    }

    @Override
    public String getProcessedMergeValue(RecipientSpecificData recipientSpecificData) {
        // The data must be a RecipientSpecificDataString, or the cast throws ClassCastException.
        return ((RecipientSpecificDataString) recipientSpecificData).mValue;
    }

    @Override
    public boolean isLogicallyEqualProcessor(RecipientSpecificDataToMergeValueProcessor processor) {
        // The class declares no fields, so any instance counts as the same processor.
        return processor instanceof SysDropInSubscriberSeqNo;
    }
}
