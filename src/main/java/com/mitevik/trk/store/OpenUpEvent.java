/*
 * Tracking event of type OPEN_UP that adds no fields of its own, so it is stored with only the
 * common tracking-event layout. Both stream constructors read that layout: time, job ref, instance
 * ID, user string, IP bytes and device code byte. It has no write override, so serialization is
 * left to the superclass. convertFromOld builds an event from a version-2 instance.
 */
package com.mitevik.trk.store;

import com.mitevik.lib.util.NotNull;
import com.mitevik.trk.store.dataConversion.v2.OpenUpEventV2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *
 *          Open-Up Track Event Storage.
 * see super class for details.
 */
public class OpenUpEvent extends TrackingEvent {
    /**
     * With no extra fields, the maximum row length is just the base length from getBaseRowLength
     * for the arguments 100 and 16.
     */
    public final static int MAX_OPEN_UP_ROW_LENGTH = getBaseRowLength(100, 16);

    public OpenUpEvent(long nTime, int nJobRef, int nInstanceID, String sUserID, byte[] sourceIPAddress,
                       @NotNull EventDeviceType deviceType) {
        super(EventType.OPEN_UP,
              nJobRef,
              nInstanceID,
              sUserID,
              nTime,
              sourceIPAddress,
              deviceType);
    }

    public OpenUpEvent(DataInputStream dataInputStream)
        throws IOException {
        // The reads stop after the device code byte because this type appends nothing further.
        this(dataInputStream.readLong(),
             dataInputStream.readInt(),
             dataInputStream.readInt(),
             readString(dataInputStream),
             readIPAddressArray(dataInputStream),
             EventDeviceType.fromCode(dataInputStream.readByte()));
    }

    public OpenUpEvent(RandomAccessFile randomAccessFile)
        throws IOException {
        this(randomAccessFile.readLong(),
             randomAccessFile.readInt(),
             randomAccessFile.readInt(),
             readString(randomAccessFile),
             readIPAddressArray(randomAccessFile),
             EventDeviceType.fromCode(randomAccessFile.readByte()));
    }

    /**
     * Instance ID is always 0 in converted events.
     */
    public static OpenUpEvent convertFromOld(OpenUpEventV2 oldInstance) {
        return new OpenUpEvent(oldInstance.getTime(),
                oldInstance.getJobRef(),
                0,
                oldInstance.getUserID(),
                oldInstance.getClientIPAddress(),
                oldInstance.getDeviceType());
    }
}
