/*
 * Base for triggerable actions on a hosted list or list container, which identifies its target by
 * sequence numbers rather than by object references.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;

public abstract class TriggerableHostedObjectBaseAction extends TriggerableAction
{
    protected String mContainerSeqNo;
    protected String mListSeqNo;
    private static final long serialVersionUID = 7773475803190912856L;
    
    protected TriggerableHostedObjectBaseAction(HostedObjectBase pHostedObject)
    {
        super(pHostedObject.getmOwner());
        this.mContainerSeqNo = pHostedObject.getListContainerSeqNo();
        // The list number is set only for list objects; for a container it stays null, which
        // subclasses read as targeting the container itself.
        if ((pHostedObject instanceof HostedListBase)) {
            this.mListSeqNo = pHostedObject.getmSeqNo();
        }
    }
    
    protected TriggerableHostedObjectBaseAction(String pListContainerSeqNo, String pListSeqNo, CacheScope pOwner)
    {
        super(pOwner);
        this.mContainerSeqNo = pListContainerSeqNo;
        this.mListSeqNo = pListSeqNo;
    }
}
