/*
 * Reads, writes and upgrades action events in the V2 store format, which adds a device-type byte
 * after the client address. write appends the action ID after the base fields that TrackingEventV2
 * writes and returns the byte count, which writeWithFixedLength then pads; readFromV2Stream reads
 * the same order back and skips that padding. convertFromOld maps a decoded V1 action to V2 and
 * fills in OTHER for the device type, which V1 rows do not hold.
 */
package com.mitevik.trk.store.dataConversion.v2;

import com.mitevik.lib.util.NotNull;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventType;
import com.mitevik.trk.store.TrackingEvent;
import com.mitevik.trk.store.dataConversion.v1.ActionEventV1;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ActionEventV2
    extends TrackingEventV2
{
    public final int                    mActionID;
    
    /**
     * 232 base bytes for a 100-char ID and a 16-byte address, plus 4, gives 236.
     */
    public final static int             MAX_ACTION_ROW_LENGTH = EventConversionUtilV2.getBaseRowLength(100, 16) + getAdditionalRowLength();
    
    
    private ActionEventV2(final long time, final int jobRef, final String userID, byte[] clientIPAddress, @NotNull final EventDeviceType deviceType, final int actionID) {
        super(EventType.ACTION, jobRef, userID, time, clientIPAddress, deviceType);
        this.mActionID = actionID;
    }

    @Override
    public int write(final DataOutputStream ds)
        throws IOException
    {
        int baseRowLength = super.write(ds);

        //add new data
        ds.writeInt(mActionID);
        
        // The returned count must equal what getAdditionalRowLength adds on the read side, or the
        // written padding and the skipped bytes fall out of step.
        return baseRowLength + getAdditionalRowLength();
    }

    public static int getAdditionalRowLength()
    {
        return 4;
    }

    public static ActionEventV2 readFromV2Stream(final DataInputStream ds) throws IOException
    {
    	final long time = ds.readLong();
    	int jobRef = ds.readInt();
        String userID = TrackingEvent.readString(ds);
        byte[] clientIPAddress = TrackingEvent.readIPAddressArray(ds);
        EventDeviceType deviceType = EventDeviceType.fromCode(ds.readByte());
        
        final int actionID = ds.readInt();
        int rowLenght = EventConversionUtilV2.getBaseRowLength(userID.length(), clientIPAddress.length) + getAdditionalRowLength();
        ds.skipBytes(MAX_ROW_LENGTH - rowLenght);
        
        return new ActionEventV2(time, jobRef, userID, clientIPAddress, deviceType, actionID);
    }
    
    public static ActionEventV2 convertFromOld(ActionEventV1 oldAction)
    {
        return new ActionEventV2 (
        		oldAction.mTime,
        		oldAction.mJobRef,
        		oldAction.mUserID,
        		oldAction.mClientIPAddress,
        		EventDeviceType.OTHER,
        		oldAction.mActionID
        		);
    }    
}
