/*
 * Defines attribute validation for password placeholders. It offers no allowed control types and
 * no default type, returning null for both. It accepts the attribute set that a text placeholder
 * supports for a required input.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;

public class PasswordPlaceholderAttributeValidator
    extends AttributeValidator
{
    /**
     * PasswordPlaceholder uses this constructor to carry its input type and disabled settings,
     * while the public one takes only the placeholder name.
     */
    protected PasswordPlaceholderAttributeValidator(String pPlaceholderName, UserColumnInputType pInputType, boolean pDisabled, boolean pVariableDisabledState)
    {
        super(pPlaceholderName, pInputType, pDisabled, pVariableDisabledState) ;
    }

    public PasswordPlaceholderAttributeValidator(String pPlaceholderName)
    {
        super(pPlaceholderName) ;
    }

    /**
     * Nothing needs preparing before validation for this placeholder.
     */
    @Override
    protected void initMembersForValidation()
    {
    }

    @Override
    protected EnumSet<CustomizableControlType> getAllowedTypes()
    {
        return null ;
    }

    @Override
    public CustomizableControlType getDefaultType()
    {
        return null ;
    }

    @Override
    public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes()
    {
        return TextPlaceholder.getSupportedAttributesForValidation(UserColumnInputType.REQUIRED) ;
    }
}
