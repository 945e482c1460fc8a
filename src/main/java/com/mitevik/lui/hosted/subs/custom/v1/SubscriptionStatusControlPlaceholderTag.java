/*
 * JSP tag that builds a SubscriptionStatusControlPlaceholder from the name, form, property, input
 * type, disabled flags, default attributes and description key set on it. The draft requirement
 * and block tag come from the enclosing page tag.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.PropertyPlaceholderBaseTag;

public class SubscriptionStatusControlPlaceholderTag 
extends PropertyPlaceholderBaseTag
{
    /**
     * Set in the constructor, so an inputType attribute set later through the inherited setter
     * replaces this default.
     */
    public SubscriptionStatusControlPlaceholderTag()
    {
        //this control is REQUIRED by default
        setInputType(UserColumnInputType.REQUIRED.toString());
    }
    
    @Override
    public PlaceholderBase createPlaceholder(PlaceholderContainerTag pContainer)
    {
        // mPlaceholderRequired fills the placeholder's pRequiredValueSupplied parameter.
        return new SubscriptionStatusControlPlaceholder(
            mName, 
            mForm,
            mProperty,
            mPlaceholderRequired,
            mInputType,
            mDisabled,
            mVariableDisabledState,
            mDefaultAttributes,
            mDescriptionKey,
            mPageTag.isDraftBlockContentResolverNeeded(), 
            mPageTag.getBlockTag()
        );
    }
}
