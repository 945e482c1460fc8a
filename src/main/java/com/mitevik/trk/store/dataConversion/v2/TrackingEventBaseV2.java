/*
 * Holds the fields shared by all V2 events behind read-only getters, which TrackingEventV2.write
 * reads when it serialises a row. The constructor caps the user ID so that serialised rows stay
 * within the size the row-length formulas assume.
 */
package com.mitevik.trk.store.dataConversion.v2;

import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventType;

public class TrackingEventBaseV2
{
    private final EventType       mType;
    private final int             mJobRef;
    private final String          mUserID;
    private final long            mTime;
    private final byte[]          mClientIPAddress;
    private final EventDeviceType mDeviceType;
    
    public TrackingEventBaseV2(
    		   final EventType 		type,
    	       final int 				jobRef,
    	       final String 				userID,
    	       final long 			time,
    	       final byte[] 			clientIPAddress, 
    	       final EventDeviceType 	deviceType
    )
    {
        mType = type;
        mJobRef = jobRef;
        
        // Cutting the ID to 100 chars keeps its bytes at 2 per char, at most 200, matching
        // getBaseRowLength(100, 16); a null user ID throws here.
        String localUserID = userID;
        if (localUserID.length()> 100) {
            localUserID = localUserID.substring(0, 100);
        }
        mUserID = localUserID;
        mTime = time;
        mClientIPAddress = clientIPAddress;
        mDeviceType = deviceType;
    }

    public int getJobRef() {
        return mJobRef;
    }

    public EventType getType() {
        return mType;
    }

    public long getTime() {
        return mTime;
    }

    public String getUserID() {
        return mUserID;
    }

    /**
     * Returns the stored array itself, which is also the array passed to the constructor, so a
     * change by the caller changes the event.
     */
    public byte[] getClientIPAddress() {
        return mClientIPAddress;
    }
    
    public EventDeviceType getDeviceType() {
    	return mDeviceType;
    }

}
