/*
 * Base for the subscriber forms that tie a request to a container and, optionally, one list. The
 * container is kept as the raw request string. The list is a CustomizationId, set from a full list
 * id string or from a HostedListBase. The owner is a CacheScope that is decoded from, and encoded
 * back to, its string form. isSameHostedObject compares a mail job against these values.
 */
package com.mitevik.lui.hosted.subs.form;

import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.model.MailJobSummary;
import com.mitevik.lui.model.it019.CacheScope;

import org.apache.struts.action.ActionForm;

public class ListBaseForm
    extends ActionForm
    implements ContainerAwareForm
{
    /**
     * Request parameter names matching the mOwner and mContainer properties.
     */
    public static final String
        OWNER_PARAM = "mOwner",
        CONTAINER_PARAM = "mContainer";
    protected String
        mContainer;
    protected CustomizationId
        mListCustomizationId;
    private CacheScope
        mOwner;

    public ListBaseForm(HostedListBase pmList) {
        if (pmList != null) {
            mListCustomizationId = pmList.getCustomizationId();
        }
    }

    public String getmContainer() {
        return mContainer;
    }

    public void setmContainer(String pmContainer) {
        mContainer = pmContainer;
    }

    public CustomizationId getmListCustomizationId() {
        return mListCustomizationId;
    }

    public void initListCustomizationId(CustomizationId pmListCustomizationId) {
        mListCustomizationId = pmListCustomizationId;
    }

    public String getmListId() {
        return (
            mListCustomizationId == null
            ?
            null
            :
            mListCustomizationId.getFullListId()
        );
    }

    /**
     * An id that CustomizationId rejects is rethrown unchecked, so a bad mListId parameter fails
     * the request instead of leaving the old id in place.
     */
    public void setmListId(String pmListId) {
        try {
            mListCustomizationId = new CustomizationId(pmListId);
        }
        catch (CustomizationId.InvalidFullListIdException e) {
            throw new RuntimeException(e);
        }
    }

    public String getmOwner() {
        return CacheScope.encodeCacheScope(mOwner);
    }

    public CacheScope getOwner() {
        return mOwner;
    }

    public void setmOwner(String pmOwner) {
        mOwner = CacheScope.decodeCacheScope(pmOwner);
    }

    public CacheScope getmOwnerScope() {
        return mOwner;
    }

    /**
     * The container must match as strings, so mContainer "42" matches seq no 42 but "042" does
     * not. Then the two list ids must both be present and equal, or both absent; a job for a list
     * never matches a form without one, and the reverse.
     */
    public boolean isSameHostedObject(MailJobSummary pmJob) {
        Integer
            cid = pmJob.getContainerSeqNo();
        if (cid == null || !String.valueOf(cid).equals(mContainer)) {
            return false;
        }
        Integer
            lid = pmJob.getListSeqNo();
        return (
            lid != null && mListCustomizationId != null
            ?
            String.valueOf(lid).equals(mListCustomizationId.mID)
            :
            (
                lid == null && mListCustomizationId == null
            )
        );
    }

}
