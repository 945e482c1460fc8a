/*
 * Builds an ErrorsPlaceholder from the tag's name, required flag and description key, taking the
 * draft flag and block tag from mPageTag rather than from the pageTag argument, which is unused.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

public class ErrorsPlaceholderTag
extends PlaceholderBaseTag {

    @Override
    public PlaceholderBase createPlaceholder(PlaceholderContainerTag pageTag){
        return new ErrorsPlaceholder(mName, mPlaceholderRequired, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag());
    }
    
}
