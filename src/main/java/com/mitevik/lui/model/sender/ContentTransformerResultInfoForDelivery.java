/*
 * Adds forward-to-friend, social sharing and unsubscribe flags to the transformation result, and
 * merges a primary result with an optional secondary one into a new object.
 */
package com.mitevik.lui.model.sender;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.model.it019.TrackingInfo;
import com.mitevik.lui.report.model.ZLinkInfo;

import java.util.Vector;

public class ContentTransformerResultInfoForDelivery
        extends ContentTransformerResultInfo
{
    
    private boolean mForwardToFriendURLFound;
    private boolean mSocialSharingURLFound;
    private boolean mUnsubscribeURLFound;
    
    public boolean isForwardToFriendURLFound()
    {
        return mForwardToFriendURLFound;
    }
    
    public void setForwardToFriendURLFound(boolean _forwardToFriendURLFound)
    {
        mForwardToFriendURLFound = _forwardToFriendURLFound;
    }
    
    public boolean isSocialSharingURLFound()
    {
        return mSocialSharingURLFound;
    }
    
    public void setSocialSharingURLFound(boolean _shareURLFound)
    {
        mSocialSharingURLFound = _shareURLFound;
    }
    
    public boolean isUnsubscribeURLFound()
    {
        return mUnsubscribeURLFound;
    }
    
    public void setUnsubscribeURLFound(boolean _unsubscribeURLFound)
    {
        mUnsubscribeURLFound = _unsubscribeURLFound;
    }
    

    /**
     * Each flag of the merged result is true when either input has it; with a null secondary the
     * result copies primary's flags and links.
     */
    public static ContentTransformerResultInfoForDelivery getCombined(
            @NotNull ContentTransformerResultInfoForDelivery primary, @Nullable ContentTransformerResultInfoForDelivery secondary)
    {
        ContentTransformerResultInfoForDelivery rv = new ContentTransformerResultInfoForDelivery();
        rv.setForwardToFriendURLFound(primary.isForwardToFriendURLFound()    || (secondary != null && secondary.isForwardToFriendURLFound()));
        rv.setSocialSharingURLFound(primary.isSocialSharingURLFound()        || (secondary != null && secondary.isSocialSharingURLFound()));
        rv.setSubscribeURLFound(primary.isSubscribeURLFound()                || (secondary != null && secondary.isSubscribeURLFound()));
        rv.setUnsubscribeURLFound(primary.isUnsubscribeURLFound()            || (secondary != null && secondary.isUnsubscribeURLFound()));
        // A new vector keeps the primary result's list unchanged; primary's tracked links must be
        // set, as the Vector copy constructor rejects null.
        Vector<ZLinkInfo> trackedLinks = new Vector<>(primary.getTrackedLinks());
        if (secondary != null)
        {
            // Secondary links join through TrackingInfo.addTrackedLinkInfos rather than a plain
            // addAll.
            TrackingInfo.addTrackedLinkInfos(trackedLinks, secondary.getTrackedLinks());
        }
        rv.setTrackedLinks(trackedLinks);
        return rv;
    }
    
}
