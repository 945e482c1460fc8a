/*
 * Device category stored as one byte code per tracking event, with a lookup from stored byte back
 * to the constant.
 */
package com.mitevik.trk.store;

import com.mitevik.lib.util.NotNull;

public enum EventDeviceType {
    IGNORE((byte) -1),

    OTHER((byte) 0), // for full-size device version

    MOBILE((byte) 1);

    public final byte mByteCode;

    private EventDeviceType(byte nByteCode) {
        mByteCode = nByteCode;
    }

    /**
     * Never returns null: an unknown code such as 7 maps to OTHER. IGNORE is returned only for -1.
     */
    @NotNull
    public static EventDeviceType fromCode(byte nByteCode) {
        EventDeviceType[] adeValues = values();
        for(EventDeviceType deValue : adeValues) {
            if(deValue.mByteCode == nByteCode) {
                return deValue;
            }
        }
        return OTHER;
    }
}
