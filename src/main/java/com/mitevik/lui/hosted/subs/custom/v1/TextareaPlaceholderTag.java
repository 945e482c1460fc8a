/*
 * Tag handler that builds a `TextareaPlaceholder` from the shared property tag fields. Input type,
 * disabled and forced-value fields are not passed, so those tag attributes have no effect on a
 * textarea.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.PropertyPlaceholderBaseTag;

public class TextareaPlaceholderTag extends PropertyPlaceholderBaseTag
{
    public PlaceholderBase createPlaceholder(PlaceholderContainerTag parentPlaceholders)
    {
        return new TextareaPlaceholder(mName, mForm, mProperty, 
                mPlaceholderRequired, mDefaultAttributes, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag());
    }
}
