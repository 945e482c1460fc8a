/*
 * A subscription-state condition placeholder that adds nothing but its own type. The constructor
 * forwards every argument unchanged to `SubscriptionStateConditionPlaceholder`.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.BlockTagBase;

public class UnableToDetermineSubscriptionStateConditionPlaceholder extends SubscriptionStateConditionPlaceholder
{
    public UnableToDetermineSubscriptionStateConditionPlaceholder(String name, boolean placeholderRequired, String descriptionKey, boolean draftBlockContentResolverNeeded, BlockTagBase inBlockTag)
    {
        super(name, placeholderRequired, descriptionKey, draftBlockContentResolverNeeded, inBlockTag);
    }
}
