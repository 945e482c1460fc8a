/*
 * Maps the openToEveryone template tag, which needs a matching closing tag, to an
 * OpenForEveryonePlaceholder.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

public class OpenToEveryonePlaceholderTag extends PlaceholderBaseTag {
    public OpenToEveryonePlaceholderTag() {
        this.mPlaceholderHasClosingCounterpart = true;
        setName("openToEveryone");
    }

    @Override
    public PlaceholderBase createPlaceholder(PlaceholderContainerTag options) {
        // The options' placeholder becomes the parent, and the draft-resolver need and block tag
        // come from the enclosing page tag.
        return new OpenForEveryonePlaceholder(mName, mPlaceholderRequired, mDescriptionKey, options.getPlaceholder(), mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag());
    }

}
