/*
 * Fixes the common V1 row size that every V1 reader pads to.
 */
package com.mitevik.trk.store.dataConversion.v1;

import com.mitevik.trk.store.EventType;

abstract class TrackingEventV1
    extends TrackingEventBaseV1
{
    /**
     * Taken as the largest subtype maximum, 236 from clicks, so that any V1 row fits in one slot.
     */
    public final static int MAX_ROW_LENGTH = Math.max(OpenUpEventV1.MAX_OPEN_UP_ROW_LENGTH, Math.max(ClickEventV1.MAX_CLICK_ROW_LENGTH, ActionEventV1.MAX_ACTION_ROW_LENGTH));

    protected TrackingEventV1(
        final EventType type,
        final int jobRef,
        final String userID,
        final long time,
        byte[] clientIPAddress
    )
    {
        super(type, jobRef, userID, time, clientIPAddress);
    }
}
