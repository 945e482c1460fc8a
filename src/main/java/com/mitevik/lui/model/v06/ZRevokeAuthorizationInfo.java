package com.mitevik.lui.model.v06;

import java.io.Serializable;

/**
 * Encapsulates the last known timestamps, used for authorization
 *  when user tries to modify data view settings structure.
 *
 */
public class ZRevokeAuthorizationInfo implements Serializable
{
    static final long serialVersionUID = 8345033932026938133L;

    /**
     * All four parameters are long and independent, so swapped arguments compile silently. Keep
     * the order recipients, content, tracking, sender.
     */
    public final long mRecipientsTimestamp;
    public final long mContentTimestamp;
    public final long mTrackingTimestamp;
    public final long mSenderTimestamp;

    public ZRevokeAuthorizationInfo(long recipientsTimestamp, long contentTimestamp, long trackingTimestamp, long senderTimestamp) {
        mRecipientsTimestamp = recipientsTimestamp;
        mContentTimestamp = contentTimestamp;
        mTrackingTimestamp = trackingTimestamp;
        mSenderTimestamp = senderTimestamp;
    }

}
