/*
 * Reads, writes and upgrades click events in the V2 store format, carrying a URL reference and a
 * body-type byte after the base fields. write emits those 5 bytes after the base that
 * TrackingEventV2 writes and reports the total; readFromV2Stream reads them in the same order and
 * skips to the end of the fixed-size row. convertFromOld copies a V1 click and sets its device
 * type to OTHER.
 */
package com.mitevik.trk.store.dataConversion.v2;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.report.model.TrackingEventBase;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventType;
import com.mitevik.trk.store.dataConversion.v1.ClickEventV1;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ClickEventV2
    extends TrackingEventV2
{

    public final int                    mURLRef;
    public final byte                   mBodyType;
    
    /**
     * 232 + 5 = 237, the largest V2 row, so it sets MAX_ROW_LENGTH for all V2 events.
     */
    public final static int             MAX_CLICK_ROW_LENGTH = EventConversionUtilV2.getBaseRowLength(100, 16) + getAdditionalRowLength();
    
    
    private ClickEventV2(final long time, final int jobRef, final String userID, byte[] clientIPAddress, @NotNull final EventDeviceType deviceType, final int urlRef, final byte bodyType) {
        super(EventType.CLICK, jobRef, userID, time, clientIPAddress, deviceType);
        this.mURLRef = urlRef;
        this.mBodyType = bodyType;
    }

    @Override
    public int write(final DataOutputStream ds)
        throws IOException
    {
        int baseRowLength = super.write(ds);

        //add new data
        ds.writeInt(mURLRef);
        // The int is written before the byte, and readFromV2Stream depends on that order.
        ds.writeByte(mBodyType);
        
        return baseRowLength + getAdditionalRowLength();
    }

    public static int getAdditionalRowLength()
    {
        return 5;
    }

    public static ClickEventV2 readFromV2Stream(final DataInputStream ds)
        throws IOException
    {
        final long time = ds.readLong();
    	int jobRef = ds.readInt();
        String userID = TrackingEventBase.readString(ds);
        byte[] clientIPAddress = TrackingEventBase.readIPAddressArray(ds);
        EventDeviceType deviceType = EventDeviceType.fromCode(ds.readByte());

        final int urlRef = ds.readInt();
        final byte bodyType = ds.readByte();
        
        // Example: a 5-char user ID with a 4-byte address gives 30 base bytes plus 5, which is 35,
        // so 237 - 35 = 202 padding bytes are skipped.
        int rowLenght = EventConversionUtilV2.getBaseRowLength(userID.length(), clientIPAddress.length) + getAdditionalRowLength();
        ds.skipBytes(MAX_ROW_LENGTH - rowLenght);
        
        return new ClickEventV2(time, jobRef, userID, clientIPAddress, deviceType, urlRef, bodyType);
        
    } 
    
    public static ClickEventV2 convertFromOld(ClickEventV1 oldClick)
    {
        return new ClickEventV2 (
        		oldClick.mTime,
        		oldClick.mJobRef,
        		oldClick.mUserID,
        		oldClick.mClientIPAddress,
        		EventDeviceType.OTHER,
        		oldClick.mURLRef,
        		oldClick.mBodyType
        		);
    }    
}
