/*
 * Wraps a notification for a user's message list by keeping its id, its petrified content and the
 * time the entry was created.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;

import java.io.Serializable;

public class NotifyMessageListEntry
        implements Comparable<NotifyMessageListEntry>, Serializable {

    private static final long serialVersionUID = -4957404090070278816L;

    public final int mNotificationId;

    public final NotifyMessageContentData mNotifyMessageContentData;

    public final long mAddedAtTimeStamp = System.currentTimeMillis();

    public NotifyMessageListEntry(Notification pNotification)
            throws InternalServerException {
        mNotificationId = pNotification.mId;
        mNotifyMessageContentData = pNotification.getContentData();
        // Petrifying the content once it is held in the list entry keeps it in the state it had
        // when added.
        mNotifyMessageContentData.petrify();
    }

    @Override
    public int compareTo(@NotNull NotifyMessageListEntry pRHS) {
        // Arguments are reversed, so newer entries sort first; for equal times the higher
        // notification id comes first, e.g. ids 5 and 9 added in the same millisecond order as 9,
        // then 5.
        int lCompare = Long.compare(pRHS.mAddedAtTimeStamp, mAddedAtTimeStamp);
        return lCompare == 0
                ? Integer.compare(pRHS.mNotificationId, mNotificationId)
                : lCompare;
    }

}
