/*
 * A JSP tag whose setters collect the password field settings. createPlaceholder copies those
 * settings into a new PasswordPlaceholder, together with the page tag's draft flag and block tag.
 * The constructor fixes the required flag and input type.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.PropertyPlaceholderBaseTag;

public class PasswordPlaceholderTag
    extends PropertyPlaceholderBaseTag
{
    /**
     * If set to true, the input gets a value placeholder for the form property.
     */
    private boolean mShowPasswordPlaceholder ;

    /**
     * Passed on as the default placeholder text. It is ignored when the field is disabled, and
     * null writes nothing unless an attribute supplies text.
     */
    private String mEmptyValuePlaceholderText;

    /**
     * Passed on as the default autocomplete value, and null writes no autocomplete unless an
     * attribute gives one.
     */
    private String mAutoCompleteAttribute ;

    /**
     * Every password tag is marked required with the REQUIRED input type in the constructor,
     * because this class has no setter for either.
     */
    public PasswordPlaceholderTag()
    {
        mPlaceholderRequired = true ;
        mInputType = UserColumnInputType.REQUIRED;
    }

    /**
     * The draft flag and block tag are read from the mPageTag field rather than the pPageTag
     * argument, so that field must already be set when this is called.
     */
    public PlaceholderBase createPlaceholder(PlaceholderContainerTag pPageTag)
    {
        return new PasswordPlaceholder(
            mName,
            mForm,
            mProperty,
            mShowPasswordPlaceholder,
            mDisabled,
            mVariableDisabledState,
            mEmptyValuePlaceholderText,
            mAutoCompleteAttribute,
            mDefaultAttributes,
            mDescriptionKey,
            mPageTag.isDraftBlockContentResolverNeeded(),
            mPageTag.getBlockTag()
        ) ;
    }

    public boolean isShowPasswordPlaceholder()
    {
        return mShowPasswordPlaceholder ;
    }

    public void setShowPasswordPlaceholder(boolean pShowPasswordPlaceholder)
    {
        mShowPasswordPlaceholder = pShowPasswordPlaceholder ;
    }

    public String getEmptyValuePlaceholderText()
    {
        return mEmptyValuePlaceholderText;
    }

    public void setEmptyValuePlaceholderText(String pEmptyValuePlaceholderText)
    {
        mEmptyValuePlaceholderText = pEmptyValuePlaceholderText;
    }

    public String getAutoCompleteAttribute()
    {
        return mAutoCompleteAttribute ;
    }

    public void setAutoCompleteAttribute(String pAutoCompleteAttribute)
    {
        mAutoCompleteAttribute = pAutoCompleteAttribute ;
    }
}
