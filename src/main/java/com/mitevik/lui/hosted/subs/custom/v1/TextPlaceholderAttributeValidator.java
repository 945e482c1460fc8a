/*
 * Validates a text placeholder's style attributes. The allowed set comes from
 * `TextPlaceholder.getSupportedAttributesForValidation`, using the input type and
 * variable-disabled-state flag given at construction. No control types are declared: both type
 * hooks return null and nothing extra is initialised.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;

public class TextPlaceholderAttributeValidator extends AttributeValidator
{
    public TextPlaceholderAttributeValidator(String errorContext, UserColumnInputType inputType, boolean disabled, boolean variableDisabledState)
    {
        super(errorContext, inputType, disabled, variableDisabledState);
    }

    protected void initMembersForValidation()
    {
    }

    protected EnumSet<CustomizableControlType> getAllowedTypes()
    {
        return null;
    }

    public CustomizableControlType getDefaultType()
    {
        return null;
    }

    public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes()
    {
        return TextPlaceholder.getSupportedAttributesForValidation(mInputType, mVariableDisabledState);
    }
    
    protected void handleNotAllowedAttributes()
    {
        // Known style attributes that are not allowed are handled before the base class handling
        // runs.
        handleKnownButNotAllowedStyles();
        super.handleNotAllowedAttributes();
    }
}
