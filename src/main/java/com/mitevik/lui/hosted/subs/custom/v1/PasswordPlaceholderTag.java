/*
 * JSP tag that creates a PasswordPlaceholder from its attributes. It always marks the placeholder
 * required with input type REQUIRED, and adds a showPasswordPlaceholder flag set through its bean
 * setter.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.PropertyPlaceholderBaseTag;

public class PasswordPlaceholderTag extends PropertyPlaceholderBaseTag {
    private boolean mShowPasswordPlaceholder;
 
    public PasswordPlaceholderTag() {
        mPlaceholderRequired = true;
        mInputType = UserColumnInputType.REQUIRED;
    }

    @Override
    public PlaceholderBase createPlaceholder(PlaceholderContainerTag mContainerTag) {
        // Draft use and the block tag come from the enclosing page tag, so mPageTag must be set
        // before this is called.
        return new PasswordPlaceholder(
                mName,
                mForm,
                mProperty,
                mShowPasswordPlaceholder,
                mDisabled,
                mVariableDisabledState,
                mDefaultAttributes,
                mDescriptionKey,
                mPageTag.isDraftBlockContentResolverNeeded(),
                mPageTag.getBlockTag());
    }

    public boolean isShowPasswordPlaceholder() {
        return mShowPasswordPlaceholder;
    }

    public void setShowPasswordPlaceholder(boolean showPasswordPlaceholder) {
        mShowPasswordPlaceholder = showPasswordPlaceholder;
    }
}
