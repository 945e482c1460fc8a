/*
 * A subscription-state condition placeholder for the unknown state. Its only change from the base
 * is the content rule: mustWriteContent answers true exactly when there is no content.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.BlockTagBase;

public class UnknownSubscriptionStateConditionPlaceholder extends SubscriptionStateConditionPlaceholder
{
    public UnknownSubscriptionStateConditionPlaceholder (String name,
                                                         boolean required,
                                                         String descriptionKey,
                                                         boolean draftResolverNeeded,
                                                         BlockTagBase blockTag)
    {
        super (name, required, descriptionKey, draftResolverNeeded, blockTag);
    }

    @Override
    protected boolean mustWriteContent (boolean hasContent)
    {
        // Example: hasContent false gives true, and hasContent true gives false.
        return (!hasContent);
    }
}
