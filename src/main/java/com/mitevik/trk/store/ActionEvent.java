/*
 * Tracking event of type ACTION that carries one extra int, the action ID, after the fields common
 * to all tracking events. Both stream constructors read the same field sequence: time, job ref,
 * instance ID, user string, IP bytes, device code byte, then the action ID. write appends the
 * action ID after whatever the superclass writes and returns the total byte count. convertFromOld
 * builds an event from a version-2 instance.
 */
package com.mitevik.trk.store;

import com.mitevik.lib.util.NotNull;
import com.mitevik.trk.store.dataConversion.v2.ActionEventV2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *
 *          User Action Event
 *
 * Tracking event that carries the ID of the performed action.
 */
public class ActionEvent extends TrackingEvent {
    public final int mActionID;

    /**
     * Upper bound on a stored row: the base length from getBaseRowLength for the arguments 100 and
     * 16, plus the 4 bytes of the action ID.
     */
    public final static int MAX_ACTION_ROW_LENGTH = getBaseRowLength(100, 16)
                                                    + getAdditionalRowLength();

    public ActionEvent(long nTime, int nJobRef, int nInstanceID, String sUserID, byte[] sourceIPAddress,
                              @NotNull EventDeviceType deviceType,
                              int nActionId) {
        super(EventType.ACTION,
              nJobRef,
              nInstanceID,
              sUserID,
              nTime,
              sourceIPAddress,
              deviceType);
        mActionID = nActionId;
    }

    public ActionEvent(DataInputStream dataInputStream)
        throws IOException {
        // Java evaluates arguments left to right, so the reads consume the stream in exactly the
        // listed order, which must match the layout that write produces.
        this(dataInputStream.readLong(),
             dataInputStream.readInt(),
             dataInputStream.readInt(),
             readString(dataInputStream),
             readIPAddressArray(dataInputStream),
             EventDeviceType.fromCode(dataInputStream.readByte()),
             dataInputStream.readInt());
    }

    public ActionEvent(RandomAccessFile randomAccessFile)
        throws IOException {
        this(randomAccessFile.readLong(),
             randomAccessFile.readInt(),
             randomAccessFile.readInt(),
             readString(randomAccessFile),
             readIPAddressArray(randomAccessFile),
             EventDeviceType.fromCode(randomAccessFile.readByte()),
             randomAccessFile.readInt());
    }

    @Override
    public int write(DataOutputStream dataOutputStream)
        throws IOException {
        // If the superclass reports N bytes written, the result is N + 4, because only one int is
        // appended.
        int nRowSize = super.write(dataOutputStream);
        dataOutputStream.writeInt(mActionID);
        return nRowSize
               + getAdditionalRowLength();
    }

    public static int getAdditionalRowLength() {
        return 4; // int
    }

    /**
     * Converted events always get instance ID 0; the remaining values come straight from the old
     * instance.
     */
    public static ActionEvent convertFromOld(ActionEventV2 oldInstance) {
        return new ActionEvent(oldInstance.getTime(),
                oldInstance.getJobRef(),
                0,
                oldInstance.getUserID(),
                oldInstance.getClientIPAddress(),
                oldInstance.getDeviceType(),
                oldInstance.mActionID);
    }
}
