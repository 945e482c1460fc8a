/*
 * Tag handler that collects a text placeholder's tag attributes and builds a `TextPlaceholder`
 * from them. The two extra attributes, request value name and numeric flag, are set through
 * setters before `createPlaceholder` is called.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.PropertyPlaceholderBaseTag;

public class TextPlaceholderTag extends PropertyPlaceholderBaseTag
{
    /**
     * Passed on as the override request parameter name. Null leaves the bean value in use.
     */
    private String mRequestValueName;
    /**
     * Defaults to false, which gives the non-numeric default size of 60.
     */
    private boolean mIsNumeric;

    public PlaceholderBase createPlaceholder(PlaceholderContainerTag parentPlaceholders)
    {
        return new TextPlaceholder(mName, mForm, mProperty, mForceValueAttr, mRequestValueName, mIsNumeric,
                mPlaceholderRequired, mInputType, mDisabled, mVariableDisabledState, mDefaultAttributes, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag());
    }

    public void setRequestValueName(String requestValueName) {
        this.mRequestValueName = requestValueName;
    }

    public void setIsNumeric(boolean numeric)
    {
        mIsNumeric = numeric;
    }
}
