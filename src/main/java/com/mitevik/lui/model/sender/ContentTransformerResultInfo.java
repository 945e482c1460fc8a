/*
 * Carries what a content transformation found: the tracked links set by processSource and whether
 * a subscribe URL was seen.
 */
package com.mitevik.lui.model.sender;

import com.mitevik.lui.report.model.ZLinkInfo;

import java.util.Vector;

public class ContentTransformerResultInfo
{
    
    protected boolean mSubscribeURLFound;
    private Vector<ZLinkInfo> mTrackedLinks;

    
    public Vector<ZLinkInfo> getTrackedLinks()
    {
        return mTrackedLinks;
    }


    /**
     * Keeps the given vector itself; processSource passes its own freshly built list.
     */
    public void setTrackedLinks(Vector<ZLinkInfo> _trackedLinks)
    {
        mTrackedLinks = _trackedLinks;
    }


    public boolean isSubscribeURLFound()
    {
        return mSubscribeURLFound;
    }
    
    
    public void setSubscribeURLFound(boolean _subscribeURLFound)
    {
        mSubscribeURLFound = _subscribeURLFound;
    }

}
