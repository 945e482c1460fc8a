/*
 * Builds ACTION events from a DataInputStream, either from a fixed-width v1 row or from an older
 * record layout whose IPv4 int becomes a byte array.
 */
package com.mitevik.trk.store.dataConversion.v1;

import com.mitevik.lib.net.NetUtil;
import com.mitevik.trk.store.EventType;
import com.mitevik.trk.store.TrackingEvent;

import java.io.DataInputStream;
import java.io.IOException;

public class ActionEventV1
    extends TrackingEventV1
{
    public final int                    mActionID;
    
    /**
     * Row size for a 100-character user ID and a 16-byte address, plus the 4-byte action ID.
     */
    public final static int             MAX_ACTION_ROW_LENGTH = EventConversionUtilV1.getBaseRowLength(100, 16) + getAdditionalRowLength();
    
    
    private ActionEventV1(final long time, final int jobRef, final String userID, byte[] clientIPAddress, final int actionID) {
        super(EventType.ACTION, jobRef, userID, time, clientIPAddress);
        this.mActionID = actionID;
    }

    public static int getAdditionalRowLength()
    {
        // Four bytes: the single int action ID written after the base fields.
        return 4;
    }

    public static ActionEventV1 readFromV1Stream(DataInputStream ds)
        throws IOException
    {
        long time = ds.readLong();
        int jobRef = ds.readInt();
        String userID = TrackingEvent.readString(ds);
        byte[] clientIPAddress = TrackingEvent.readIPAddressArray(ds);
        
        int actionID = ds.readInt();
        int rowLenght = EventConversionUtilV1.getBaseRowLength(userID.length(), clientIPAddress.length) + getAdditionalRowLength();
        // Padding fills each row to the inherited MAX_ROW_LENGTH, so skipping the difference
        // leaves the stream at the start of the next row.
        ds.skipBytes(MAX_ROW_LENGTH - rowLenght);
        return new ActionEventV1(time, jobRef, userID, clientIPAddress, actionID);
    }   

    public static ActionEventV1 convertFromOld(DataInputStream ds)
        throws IOException
    {
        long time = ds.readLong();
        int jobRef = ds.readInt();
        
        int oldActionID = ds.readInt();
        // Old records carry an extra int here, and it must still be read so the user ID that
        // follows is read from the right place.
        ds.readInt(); // skip old ACTION_TYPE_ID
        String userID = ds.readUTF();
        int ipAdress = ds.readInt();
        
        return new ActionEventV1(time, jobRef, userID, NetUtil.IPv4IntToBytes(ipAdress), oldActionID);
    }
}
