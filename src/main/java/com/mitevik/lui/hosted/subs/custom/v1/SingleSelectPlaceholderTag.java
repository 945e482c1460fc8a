/*
 * JSP tag that builds a SingleSelectPlaceholder from its inherited tag attributes and an optional
 * attribute name. It takes the draft-resolver flag and the block tag from the enclosing page tag.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.PropertyPlaceholderBaseTag;

public class SingleSelectPlaceholderTag extends PropertyPlaceholderBaseTag {
    private String mAttrName;

    public PlaceholderBase createPlaceholder(PlaceholderContainerTag pContainer) {
        // When setAttrName was never called, the placeholder name is used as the attribute name.
        return new SingleSelectPlaceholder(
                mName, mForm, mProperty, mForceValueAttr, mDisabled, mVariableDisabledState,
                mAttrName != null ? mAttrName : mName, mPlaceholderRequired, mInputType, mDescriptionKey, mDefaultAttributes,
                mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag()
                );
    }

    public void setAttrName(String pAttrName) {
        mAttrName = pAttrName;
    }

}
