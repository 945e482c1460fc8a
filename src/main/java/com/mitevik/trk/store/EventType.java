/*
 * Kinds of tracking events, each with a one-byte code, plus two overlapping groupings. isOpen
 * covers every type except ACTION and EMAIL_FORWARD, and isClick covers CLICK and SOCIAL_SHARE, so
 * those two types fall in both groups. The static block counts each group once at class load. The
 * two statement helpers bind the codes of a group to consecutive JDBC parameters.
 */
package com.mitevik.trk.store;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public enum EventType {
    OPEN_UP((byte) 0), CLICK((byte) 1), ACTION((byte) 2), SOCIAL_SHARE((byte) 3), SOCIAL_SUBSCRIBE((byte) 4), EMAIL_FORWARD((byte) 5), UNSUBSCRIBE((byte) 6);

    public final byte mCode;

    public final static int COUNT_OF_OPEN_EVENT_TYPES;

    public final static int COUNT_OF_CLICK_EVENT_TYPES;

    static {
        // With the seven constants this yields 5 open types and 2 click types, matching how many
        // parameters each statement helper binds.
        int nOpenEventCount = 0;
        int nClickEventCount = 0;
        EventType[] adeValues = values();
        for(EventType deValue : adeValues) {
            if(deValue.isOpen()) {
                ++nOpenEventCount;
            }
            if(deValue.isClick()) {
                ++nClickEventCount;
            }
        }
        COUNT_OF_OPEN_EVENT_TYPES = nOpenEventCount;
        COUNT_OF_CLICK_EVENT_TYPES = nClickEventCount;
    }

    private EventType(byte nCode) {
        mCode = nCode;
    }

    public boolean isOpen() {
        return this != ACTION
                && this != EMAIL_FORWARD;
    }

    public boolean isClick() {
        return this == CLICK
            || this == SOCIAL_SHARE;
    }

    /**
     * @param nCode
     *      event type code
     * @return EventType with the given code, or null if there is none
     */
    public static EventType fromCode(byte nCode) {
        EventType[] adeValues = values();
        for(EventType deValue : adeValues) {
            if(deValue.mCode == nCode) {
                return deValue;
            }
        }
        return null;
    }

    /**
     * Binds each open type's code to consecutive parameter indices starting at autoInc, in
     * declaration order, and returns the next free index. With autoInc 3, it binds codes 0, 1, 3,
     * 4 and 6 to indices 3–7 and returns 8.
     */
    public static int setOpenTypesIntoStatement(PreparedStatement insertOpenEventStmt, int autoInc)
        throws SQLException {
        int autoIncrement = autoInc;
        EventType[] adeValues = values();
        for(EventType deValue : adeValues) {
            if(deValue.isOpen()) {
                insertOpenEventStmt.setByte(autoIncrement++, deValue.mCode);
            }
        }
        return autoIncrement;
    }

    /**
     * With autoInc 1, it binds code 1 to index 1 and code 3 to index 2, then returns 3.
     */
    public static int setClickTypesIntoStatement(PreparedStatement insertClickEventStmt, int autoInc)
        throws SQLException {
        int autoIncrement = autoInc;
        EventType[] adeValues = values();
        for(EventType deValue : adeValues) {
            if(deValue.isClick()) {
                insertClickEventStmt.setByte(autoIncrement++, deValue.mCode);
            }
        }
        return autoIncrement;
    }
}
