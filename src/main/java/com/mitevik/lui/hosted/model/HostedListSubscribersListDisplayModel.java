/*
 * Decides whether a subscriber list display model can be reused for a given hosted list. It checks
 * that the list's container is not being converted, that the parent model accepts the container,
 * and that the list's user columns timestamp matches the first one seen.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

public class HostedListSubscribersListDisplayModel extends HostedObjectSubscribersListDisplayModel
{
    public HostedListSubscribersListDisplayModel()
    {

    }

    /**
     * @return Returns the originalListColumnsTimeStamp.
     */
    public long getOriginalListColumnsTimeStamp()
    {
        return mOriginalListColumnsTimeStamp;
    }

    /**
     * @param originalListColumnsTimeStamp The originalListColumnsTimeStamp to set.
     */
    public void setOriginalListColumnsTimeStamp(long originalListColumnsTimeStamp)
    {
        mOriginalListColumnsTimeStamp = originalListColumnsTimeStamp;
    }
    /** -1 if not set */
    private long mOriginalListColumnsTimeStamp = -1;
    @Override
    public boolean isUsableWith(HostedObjectBase hostedList) throws InternalServerException
    {
        ListContainer listContainer = hostedList.getListContainer();
        if (listContainer.noAccessBecauseOfConversionOfContainerOrList())
        {
            return false;
        }


        boolean usableForParent = super.isUsableWith(listContainer);
        // -1 means no timestamp yet: the first call stores the list's current timestamp and
        // returns true even if the parent check failed; e.g. stored -1 and list stamp 500 give
        // stored 500 and true, and a later list stamp of 600 gives false.
        if (mOriginalListColumnsTimeStamp==-1)
        {
            mOriginalListColumnsTimeStamp = hostedList.getmUserColumnsTimeStamp();
            return true;
        }

        return usableForParent && mOriginalListColumnsTimeStamp == hostedList.getmUserColumnsTimeStamp();
    }
}
