/*
 * Reads and upgrades open-up events in the V2 store format. They hold only the shared fields, so
 * the inherited write from TrackingEventV2 serialises them unchanged. readFromV2Stream reads the
 * base fields, including the device-type byte, then skips to the end of the 237-byte row;
 * convertFromOld copies a V1 open-up and marks its device type OTHER.
 */
package com.mitevik.trk.store.dataConversion.v2;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.report.model.TrackingEventBase;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventType;
import com.mitevik.trk.store.dataConversion.v1.OpenUpEventV1;

import java.io.DataInputStream;
import java.io.IOException;

public class OpenUpEventV2
    extends TrackingEventV2
{
	
    /**
     * The base alone, 232 bytes.
     */
    public final static int MAX_OPEN_UP_ROW_LENGTH = EventConversionUtilV2.getBaseRowLength(100, 16);
            

    private OpenUpEventV2(final long time, final int jobRef, final String userID, byte[] clientIPAddress, @NotNull final EventDeviceType deviceType) {
        super(EventType.OPEN_UP, jobRef, userID, time, clientIPAddress, deviceType);
    }

    public static OpenUpEventV2 readFromV2Stream(final DataInputStream ds)
        throws IOException
    {
        final long time = ds.readLong();
    	int jobRef = ds.readInt();
    	String userID = TrackingEventBase.readString(ds);
        byte[] clientIPAddress = TrackingEventBase.readIPAddressArray(ds);
        EventDeviceType deviceType = EventDeviceType.fromCode(ds.readByte());
        
        int rowLenght = EventConversionUtilV2.getBaseRowLength(userID.length(), clientIPAddress.length);
        // A 10-char ID with an IPv4 address takes 40 bytes, leaving 197 to skip.
        ds.skipBytes(MAX_ROW_LENGTH - rowLenght);

        return new OpenUpEventV2(time, jobRef, userID, clientIPAddress, deviceType);
    }    

    public static OpenUpEventV2 convertFromOld(OpenUpEventV1 oldOpenUp)
    {
        return new OpenUpEventV2 (
        		oldOpenUp.mTime,
        		oldOpenUp.mJobRef,
        		oldOpenUp.mUserID,
        		oldOpenUp.mClientIPAddress,
        		EventDeviceType.OTHER
        		);
    }
    
}
