package com.mitevik.trk.store.dataConversion.v1;

public class EventConversionUtilV1
{
    @Deprecated
    public static final String NAME_PREFIX = "Events_";


    private EventConversionUtilV1()
    {
    }
    
    /**
     * Bytes a V1 row uses before the type-specific fields. Each user ID char takes two bytes, so
     * (100, 16) gives 231.
     */
    public static int getBaseRowLength(int userIDLength, int ipLength) {
        return
            8+              //long  time 
            4+              //int   jobRef
            2+              //short userIDLength
            userIDLength*2+ //char  userID
            1+              //byte ipIPAddress array title
            ipLength        //byte ip
           ;
    }
}
