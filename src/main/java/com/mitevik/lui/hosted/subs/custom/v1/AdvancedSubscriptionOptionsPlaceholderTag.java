package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

//This custom tag creates a placeholder with a closing counterpart that is replaced with its body.
public class AdvancedSubscriptionOptionsPlaceholderTag extends PlaceholderBaseTag {
    public AdvancedSubscriptionOptionsPlaceholderTag() {
        // Set in the constructor so every instance expects a closing counterpart.
        mPlaceholderHasClosingCounterpart = true;
    }

    @Override
    public PlaceholderBase createPlaceholder(PlaceholderContainerTag parentPlaceholderTag) {
        // Each call creates a new placeholder, taking the draft setting and block tag from the
        // enclosing page tag.
        return new ReplaceWithBodyPlaceholder(mName, false, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag());
    }
}
