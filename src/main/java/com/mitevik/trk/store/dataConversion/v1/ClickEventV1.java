/*
 * Builds CLICK events, each carrying a URL reference and a body-type byte, from a DataInputStream.
 * It reads either a padded fixed-width v1 row or an older record with a different field order and
 * an IPv4 int address.
 */
package com.mitevik.trk.store.dataConversion.v1;

import com.mitevik.lib.net.NetUtil;
import com.mitevik.lui.report.model.TrackingEventBase;
import com.mitevik.trk.store.EventType;

import java.io.DataInputStream;
import java.io.IOException;

public class ClickEventV1
    extends TrackingEventV1
{
    public final int                    mURLRef;
    public final byte                   mBodyType;
    
    /**
     * Row size for a 100-character user ID and a 16-byte address, plus the 5 click bytes.
     */
    public final static int             MAX_CLICK_ROW_LENGTH = EventConversionUtilV1.getBaseRowLength(100, 16) + getAdditionalRowLength();
    
    
    private ClickEventV1(final long time, final int jobRef, final String userID, byte[] clientIPAddress, final int urlRef, final byte bodyType) {
        super(EventType.CLICK, jobRef, userID, time, clientIPAddress);
        this.mURLRef = urlRef;
        this.mBodyType = bodyType;
    }

    public static int getAdditionalRowLength()
    {
        // Five bytes: the int URL reference (4) plus the body-type byte (1).
        return 5;
    }

    public static ClickEventV1 readFromV1Stream(DataInputStream ds)
        throws IOException
    {
        long time = ds.readLong();
        int jobRef = ds.readInt();
        String userID = TrackingEventBase.readString(ds);
        byte[] clientIPAddress = TrackingEventBase.readIPAddressArray(ds);

        int urlRef = ds.readInt();
        byte bodyType = ds.readByte();
        
        // The row length includes the 5 click bytes just read, and the remainder up to the
        // inherited MAX_ROW_LENGTH is padding that gets skipped.
        int rowLenght = EventConversionUtilV1.getBaseRowLength(userID.length(), clientIPAddress.length) + getAdditionalRowLength();
        ds.skipBytes(MAX_ROW_LENGTH - rowLenght);
        return new ClickEventV1(time, jobRef, userID, clientIPAddress, urlRef, bodyType);
    } 
    
    public static ClickEventV1 convertFromOld(DataInputStream ds)
        throws IOException
    {
        long time = ds.readLong();
        int jobRef = ds.readInt();
        int oldUrlRef = ds.readInt();
        ds.readInt(); // skip old ACTION REFERRER ID
        // In the old layout the body type comes before the user ID, while the v1 row puts it last.
        byte bodyType = ds.readByte();
        String userID = ds.readUTF();
        int ipAdress = ds.readInt();
        
        return new ClickEventV1(time, jobRef, userID, NetUtil.IPv4IntToBytes(ipAdress), oldUrlRef, bodyType);
    }
}
