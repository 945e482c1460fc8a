/*
 * A page tag that collects textarea attributes and creates a TextareaPlaceholder from them and
 * from the page tag's resolver settings.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.PropertyPlaceholderBaseTag;

public class TextareaPlaceholderTag extends PropertyPlaceholderBaseTag {

    private String mEmptyValuePlaceholderText;

    public void setEmptyValuePlaceholderText(String emptyValuePlaceholderText) {
        mEmptyValuePlaceholderText = emptyValuePlaceholderText;
    }

    @Override
    public PlaceholderBase createPlaceholder(PlaceholderContainerTag tag) {
        // Only the required flag, placeholder text, default attributes and description key are
        // passed on. Input type, disabled state and request parameter are not.
        return new TextareaPlaceholder(
                mName, 
                mForm, 
                mProperty, 
                mPlaceholderRequired,
                mEmptyValuePlaceholderText,
                mDefaultAttributes,
                mDescriptionKey,
                mPageTag.isDraftBlockContentResolverNeeded(), 
                mPageTag.getBlockTag()
                );
    }

}
