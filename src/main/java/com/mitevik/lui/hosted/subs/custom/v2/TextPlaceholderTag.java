/*
 * A page tag: its setters collect tag attributes, and createPlaceholder combines them with the
 * inherited fields and the page tag's resolver settings into a TextPlaceholder. The setters must
 * run before createPlaceholder, since it reads the fields at that moment.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.PropertyPlaceholderBaseTag;

public class TextPlaceholderTag extends PropertyPlaceholderBaseTag {

    /**
     * Request parameter whose token replaces the bean value in the rendered input.
     */
    private String mRequestValueName;

    private String mEmptyValuePlaceholderText;

    private String mAutoCompleteAttribute;

    private boolean mEmail;

    @Override
    public PlaceholderBase createPlaceholder(PlaceholderContainerTag tag) {
        // numeric is always false from this tag, so it never renders a number field. The required
        // attribute is set exactly when the input type is REQUIRED.
        return new TextPlaceholder(
                mName,
                mForm,
                mProperty,
                mRequestValueName,
                mPlaceholderRequired,
                mInputType,
                mDisabled,
                mEmptyValuePlaceholderText,
                mAutoCompleteAttribute,
                mVariableDisabledState,
                mDefaultAttributes,
                mDescriptionKey,
                mPageTag.isDraftBlockContentResolverNeeded(),
                mPageTag.getBlockTag(),
                mEmail, false, 
                mInputType == UserColumnInputType.REQUIRED
                );
    }

    public void setRequestValueName(String aRequestValueName) {
        mRequestValueName = aRequestValueName;
    }

    public void setEmptyValuePlaceholderText(String aEmptyValuePlaceholderText) {
        mEmptyValuePlaceholderText = aEmptyValuePlaceholderText;
    }

    public void setAutoCompleteAttribute(String aAutoCompleteAttribute) {
        mAutoCompleteAttribute = aAutoCompleteAttribute;
    }

    public void setEmail(boolean aEmail) {
        mEmail = aEmail;
    }


}
