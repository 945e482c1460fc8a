/*
 * Serialises V2 events as fixed-size rows. write emits the shared fields in the order the V2
 * readers expect and returns how many bytes it wrote; subclasses call it first, append their own
 * fields and add their sizes. writeWithFixedLength then pads with zero bytes up to MAX_ROW_LENGTH,
 * so a reader can skip to the next row after reading its fields.
 */
package com.mitevik.trk.store.dataConversion.v2;

import com.mitevik.lib.util.NotNull;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventType;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class TrackingEventV2
    extends TrackingEventBaseV2
{
	
    public final static int 			MAX_ROW_LENGTH = Math.max(OpenUpEventV2.MAX_OPEN_UP_ROW_LENGTH, Math.max(ClickEventV2.MAX_CLICK_ROW_LENGTH, ActionEventV2.MAX_ACTION_ROW_LENGTH));

    /**
     * Zero-filled by Java array defaults, and used only as a source of padding bytes.
     */
    private static final byte[] 		FIXED_LENGTH_EMPTY_CONTENT = new byte[MAX_ROW_LENGTH];

    protected TrackingEventV2(
        final 		EventType 		type,
        final 		int 			jobRef,
        final 		String 			userID,
        final 		long 			time,
        final 		byte[] 			clientIPAddress,
        @NotNull 	EventDeviceType deviceType
    )
    {
        super(type, jobRef, userID, time, clientIPAddress, deviceType);
    }

    public void writeWithFixedLength(final DataOutputStream ds) throws IOException {
    	final int rowLength = this.write(ds);
    	if (rowLength < MAX_ROW_LENGTH) 
    	{
    		ds.write(FIXED_LENGTH_EMPTY_CONTENT,0, MAX_ROW_LENGTH - rowLength);
    	}
    }
    
    public int write(final DataOutputStream ds)
    		throws IOException
    {
    	//V2 TrackingEventBase
    	ds.writeLong(getTime());
        ds.writeInt(getJobRef());
        String userID = getUserID();
        ds.writeShort(userID.length());
        // UTF-16LE gives exactly 2 bytes per Java char, which is what the userIDLength*2 term
        // counts.
        ds.write(userID.getBytes("UTF-16LE"));
        byte[] clientIPAddress = getClientIPAddress();
        ds.writeByte(clientIPAddress.length);
        ds.write(clientIPAddress);
        
        ds.writeByte(this.getDeviceType().mByteCode);
        
        return getBaseRowLength(userID.length(), clientIPAddress.length);
    }
    
    /**
     * Must match EventConversionUtilV2.getBaseRowLength, which the readers use, or the written
     * padding and the skipped bytes differ.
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
