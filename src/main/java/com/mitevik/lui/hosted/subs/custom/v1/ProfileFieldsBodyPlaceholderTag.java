/*
 * JSP tag with a closing counterpart that creates a ProfileFieldsBodyPlaceholder, taking draft use
 * and the block tag from the enclosing page tag.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

public class ProfileFieldsBodyPlaceholderTag extends PlaceholderBaseTag {
    public ProfileFieldsBodyPlaceholderTag() {
        mPlaceholderHasClosingCounterpart = true;
    }

    @Override
    public PlaceholderBase createPlaceholder(PlaceholderContainerTag mContainerTag) {
        return new ProfileFieldsBodyPlaceholder(
                mName,
                mDescriptionKey,
                mPageTag.isDraftBlockContentResolverNeeded(),
                mPageTag.getBlockTag());
    }
}
