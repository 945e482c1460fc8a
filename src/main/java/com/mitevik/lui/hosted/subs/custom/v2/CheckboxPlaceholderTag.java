/*
 * Creates the CheckboxPlaceholder for this tag from the tag's name, form, property, required,
 * input type, disabled and default-attribute settings, taking the draft flag and parent block tag
 * from the enclosing page tag.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.PropertyPlaceholderBaseTag;

/**
 * Checkbox Tag Handler.
 */
public class CheckboxPlaceholderTag extends PropertyPlaceholderBaseTag {
    @Override
    public PlaceholderBase createPlaceholder(PlaceholderContainerTag parentCustomTag) {
        return new CheckboxPlaceholder(mName, mForm, mProperty, mPlaceholderRequired, mInputType, mDisabled, mVariableDisabledState, mDefaultAttributes, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag());
    }
}
