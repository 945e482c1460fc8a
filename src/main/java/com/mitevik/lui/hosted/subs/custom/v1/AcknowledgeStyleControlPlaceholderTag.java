/*
 * JSP tag that builds an AcknowledgeStyleControlPlaceholder from its own attributes and from the
 * draft flag and block tag of the enclosing page tag.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.PropertyPlaceholderBaseTag;

public class AcknowledgeStyleControlPlaceholderTag extends PropertyPlaceholderBaseTag {

    public AcknowledgeStyleControlPlaceholderTag() {
        // The input type starts as REQUIRED; any later setInputType call replaces it.
        setInputType(UserColumnInputType.REQUIRED.toString());
    }

    @Override
    public PlaceholderBase createPlaceholder(PlaceholderContainerTag parentPlaceholderTag) {
        return new AcknowledgeStyleControlPlaceholder(mName, mForm, mProperty, mPlaceholderRequired, mInputType, mDisabled, mVariableDisabledState, mDefaultAttributes, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag());
    }

}
