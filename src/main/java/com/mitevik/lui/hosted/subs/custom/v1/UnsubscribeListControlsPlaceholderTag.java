/*
 * Tag handler that is available in templates. It picks the placeholder type from the
 * fields-included flag: without fields it uses a preview-text placeholder, and with fields it uses
 * `ReplaceWithBodyPlaceholder`.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

public class UnsubscribeListControlsPlaceholderTag extends PlaceholderBaseTag
{
    /**
     * Defaults to false, which selects `UnsubscribeListControlsPlaceholder`.
     */
    private boolean mFieldsIncluded;

    public UnsubscribeListControlsPlaceholderTag() {
        setAvailableInTemplate(true);
    }

    public void setFieldsIncluded(boolean fieldsIncluded)
    {
        mFieldsIncluded = fieldsIncluded;
    }

    public PlaceholderBase createPlaceholder(PlaceholderContainerTag parentPlaceholders)
    {
        // Both branches pass the same name, required flag, description key and page block
        // settings; only the placeholder type differs.
        if(!mFieldsIncluded)
            return new UnsubscribeListControlsPlaceholder(mName, mPlaceholderRequired, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag());
        else
            return new ReplaceWithBodyPlaceholder(mName, mPlaceholderRequired, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag());
    }
}
