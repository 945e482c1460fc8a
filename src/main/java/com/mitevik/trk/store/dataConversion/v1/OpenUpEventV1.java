/*
 * Builds OPEN_UP events, which carry only the base fields, from either a padded v1 row or an older
 * record layout read from a DataInputStream.
 */
package com.mitevik.trk.store.dataConversion.v1;

import com.mitevik.lib.net.NetUtil;
import com.mitevik.lui.report.model.TrackingEventBase;
import com.mitevik.trk.store.EventType;

import java.io.DataInputStream;
import java.io.IOException;

public class OpenUpEventV1
    extends TrackingEventV1
{
    /**
     * Open-up rows have no extra fields, so this is just the base row size for a 100-character
     * user ID and a 16-byte address.
     */
    public final static int MAX_OPEN_UP_ROW_LENGTH = EventConversionUtilV1.getBaseRowLength(100, 16);
            

    private OpenUpEventV1(final long time, final int jobRef, final String userID, byte[] clientIPAddress) {
        super(EventType.OPEN_UP, jobRef, userID, time, clientIPAddress);
    }

    
    public static OpenUpEventV1 readFromV1Stream(DataInputStream ds)
        throws IOException
    {
        long time = ds.readLong();
        int jobRef = ds.readInt();
        String userID = TrackingEventBase.readString(ds);
        byte[] clientIPAddress = TrackingEventBase.readIPAddressArray(ds);
        
        // No additional length is added here, so every byte after the base fields up to
        // MAX_ROW_LENGTH is skipped.
        int rowLenght = EventConversionUtilV1.getBaseRowLength(userID.length(), clientIPAddress.length);
        ds.skipBytes(MAX_ROW_LENGTH - rowLenght);
        return new OpenUpEventV1(time, jobRef, userID, clientIPAddress);
    }     
    
    public static OpenUpEventV1 convertFromOld(DataInputStream ds)
        throws IOException
    {
        long time = ds.readLong();
        int jobRef = ds.readInt();
        ds.readInt();     // skip old BROWSER ID
        String userID = ds.readUTF();
        int ipAdress = ds.readInt();
        
        // No padding is skipped after the old record's IPv4 int.
        return new OpenUpEventV1(time, jobRef, userID, NetUtil.IPv4IntToBytes(ipAdress));        
    }
}
