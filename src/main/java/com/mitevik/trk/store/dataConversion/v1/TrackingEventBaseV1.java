/*
 * Holds the header fields shared by every V1 event as public finals, which the V2 converters copy
 * directly.
 */
package com.mitevik.trk.store.dataConversion.v1;

import com.mitevik.trk.store.EventType;

abstract class TrackingEventBaseV1
{
    public final EventType mType;
    public final long mTime;
    public final int mJobRef;
    public final String mUserID;
    public final byte[] mClientIPAddress;

    
    
    protected TrackingEventBaseV1(
        final EventType type,
        final int jobRef,
        final String userID,
        final long time,
        final byte[] clientIPAddress
    )
    {
        mType = type;
        mJobRef = jobRef;
        
        // User IDs are cut to 100 chars so that a row never exceeds the size computed with a
        // 100-char ID; a null ID throws here.
        String localUserID = userID;
        if (localUserID.length()> 100) {
            localUserID = localUserID.substring(0, 100);
        }
        mUserID = localUserID;
        
        mTime = time;
        mClientIPAddress = clientIPAddress;
    }
}
