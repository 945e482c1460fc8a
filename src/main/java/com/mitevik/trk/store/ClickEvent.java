/*
 * Tracking event of type CLICK that adds an int URL reference and a body-type byte after the
 * common tracking-event fields. Both stream constructors read the common fields in the same order
 * and then these two values. write appends them in that order after the superclass output and
 * returns the total byte count. convertFromOld builds an event from a version-2 instance.
 */
package com.mitevik.trk.store;

import com.mitevik.lib.util.NotNull;
import com.mitevik.trk.store.dataConversion.v2.ClickEventV2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *
 *          Click Track Event Storage.
 * see super class for details.
 */
public class ClickEvent extends TrackingEvent {
    public final int mURLRef;

    public final byte mBodyType;

    /**
     * The base length from getBaseRowLength for the arguments 100 and 16, plus the 5 bytes added
     * by this class.
     */
    public final static int MAX_CLICK_ROW_LENGTH = getBaseRowLength(100, 16)
            + getAdditionalRowLength();



    public ClickEvent(long nTime, int nJobRef, int nInstanceID, String sUserID, byte[] sourceIPAddress,
                              @NotNull EventDeviceType deviceType,
                              int nURLRef, byte nBodyType) {
        super(EventType.CLICK,
              nJobRef,
              nInstanceID,
              sUserID,
              nTime,
              sourceIPAddress,
              deviceType);
        mURLRef = nURLRef;
        mBodyType = nBodyType;
    }

    public ClickEvent(DataInputStream dataInputStream)
        throws IOException {
        // Arguments are evaluated left to right; the int and the byte must follow the device code,
        // in the same order write emits them.
        this(dataInputStream.readLong(),
             dataInputStream.readInt(),
             dataInputStream.readInt(),
             readString(dataInputStream),
             readIPAddressArray(dataInputStream),
             EventDeviceType.fromCode(dataInputStream.readByte()),
             dataInputStream.readInt(),
             dataInputStream.readByte());
    }

    public ClickEvent(RandomAccessFile randomAccessFile)
        throws IOException {
        this(randomAccessFile.readLong(),
             randomAccessFile.readInt(),
             randomAccessFile.readInt(),
             readString(randomAccessFile),
             readIPAddressArray(randomAccessFile),
             EventDeviceType.fromCode(randomAccessFile.readByte()),
             randomAccessFile.readInt(),
             randomAccessFile.readByte());
    }

    @Override
    public int write(DataOutputStream dataOutputStream)
        throws IOException {
        // The returned size is the superclass's count plus 5: the int first, then the byte.
        int nRowSize = super.write(dataOutputStream);
        dataOutputStream.writeInt(mURLRef);
        dataOutputStream.writeByte(mBodyType);
        return nRowSize
               + getAdditionalRowLength();
    }

    /**
     * Must equal the bytes write appends; the max row length and the returned row size both depend
     * on it.
     */
    public static int getAdditionalRowLength() {
        return 4 // int
               + 1; // byte
    }

    /**
     * Instance ID is always 0 in converted events.
     */
    public static ClickEvent convertFromOld(ClickEventV2 oldInstance) {
        return new ClickEvent(oldInstance.getTime(),
                oldInstance.getJobRef(),
                0,
                oldInstance.getUserID(),
                oldInstance.getClientIPAddress(),
                oldInstance.getDeviceType(),
                oldInstance.mURLRef,
                oldInstance.mBodyType);
    }
}
