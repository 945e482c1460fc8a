package com.mitevik.trk.store.dataConversion.v2;

public class EventConversionUtilV2
{
    @Deprecated
    public static final String NAME_PREFIX = "EventsV2_";


    private EventConversionUtilV2()
    {
    }
    
    /**
     * The V1 base plus one device-type byte, so (100, 16) gives 232. This must equal
     * TrackingEventV2.getBaseRowLength, which write returns.
     */
    public static int getBaseRowLength(int userIDLength, int ipLength) {
        return
            8+              //long  mTime 
            4+              //int   mJobRef
            2+              //short userIDLength
            userIDLength*2+ //char  userID
            1+              //byte ipIPAddress array title
            ipLength+       //byte ip array
            1               //EventDeviceType
           ;
    }
}
