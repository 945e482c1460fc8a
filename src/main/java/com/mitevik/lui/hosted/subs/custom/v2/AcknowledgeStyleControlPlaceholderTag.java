/*
 * JSP tag that turns its attributes into an AcknowledgeStyleControlPlaceholder, with the input
 * type preset to REQUIRED.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.PropertyPlaceholderBaseTag;

public class AcknowledgeStyleControlPlaceholderTag extends PropertyPlaceholderBaseTag
{
    public AcknowledgeStyleControlPlaceholderTag()
    {
        // Set in the constructor, so an inputType attribute on the tag, applied later through the
        // setter, replaces it.
        setInputType(UserColumnInputType.REQUIRED.toString());
    }

    @Override
    public PlaceholderBase createPlaceholder(PlaceholderContainerTag tag)
    {
        // The draft-resolver flag and the block tag both come from the enclosing page tag.
        return new AcknowledgeStyleControlPlaceholder(mName, mForm, mProperty, 
            mPlaceholderRequired, mInputType, mDisabled, mVariableDisabledState, 
            mDefaultAttributes, mDescriptionKey, getPageTag().isDraftBlockContentResolverNeeded(),
            mPageTag.getBlockTag());
    }
}
