/*
 * Holds the checkbox settings that the setters receive from tag attributes. createPlaceholder
 * hands them, along with the inherited name, form, property, input type, disabled and
 * default-attribute fields and the page tag's draft flag and block tag, to a new
 * CheckboxPlaceholder.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.PropertyPlaceholderBaseTag;

public class CheckboxPlaceholderTag extends PropertyPlaceholderBaseTag {

    /**
     * Each of these fields stays at its Java default (false or null) unless its setter is called
     * before createPlaceholder.
     */
    private boolean mForceChecked;
    private boolean mDisplayTypeChangeable;
    private boolean mValueForNoChoiceAllowed;
    private String mDefaultTrueChoiceDisplayText;
    private String mDefaultFalseChoiceDisplayText;

    /**
     * The arguments are passed by position, so this order must match the CheckboxPlaceholder
     * constructor exactly. The parent container is not used here.
     */
    public PlaceholderBase createPlaceholder(PlaceholderContainerTag parent) {
        return new CheckboxPlaceholder(mName, mForm, mProperty, mDisplayTypeChangeable, mValueForNoChoiceAllowed,
                mForceChecked, mPlaceholderRequired, mInputType, mDisabled, mVariableDisabledState, mDefaultAttributes,
                mDescriptionKey, mDefaultTrueChoiceDisplayText, mDefaultFalseChoiceDisplayText,
                mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag());
    }

    public void setForceChecked(boolean forceChecked) {
        mForceChecked = forceChecked;
    }

    public void setValueForNoChoiceAllowed(boolean valueForNoChoiceAllowed) {
        mValueForNoChoiceAllowed = valueForNoChoiceAllowed;
    }

    public void setDisplayTypeChangeable(boolean displayTypeChangeable) {
        mDisplayTypeChangeable = displayTypeChangeable;
    }

    public void setDefaultTrueChoiceDisplayText(String defaultTrueChoiceDisplayText) {
        mDefaultTrueChoiceDisplayText = defaultTrueChoiceDisplayText;
    }

    public void setDefaultFalseChoiceDisplayText(String defaultFalseChoiceDisplayText) {
        mDefaultFalseChoiceDisplayText = defaultFalseChoiceDisplayText;
    }

}
