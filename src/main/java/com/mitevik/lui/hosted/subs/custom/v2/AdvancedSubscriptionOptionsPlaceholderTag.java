/*
 * JSP tag that marks itself as having a closing counterpart and creates a replace-with-body
 * placeholder for the advanced subscription options area.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

public class AdvancedSubscriptionOptionsPlaceholderTag extends PlaceholderBaseTag
{
    public AdvancedSubscriptionOptionsPlaceholderTag()
    {
        // Set in the constructor so the flag holds before any tag callback runs.
        mPlaceholderHasClosingCounterpart = true;
    }

    @Override
    public PlaceholderBase createPlaceholder(PlaceholderContainerTag tag)
    {
        // The false argument rejects unknown customization areas.
        return new ReplaceWithBodyPlaceholder(mName, 
            false /* unknowCustomizationAreaAllowed */, mDescriptionKey, 
            mPageTag.isDraftBlockContentResolverNeeded(),
            mPageTag.getBlockTag());
    }
}
