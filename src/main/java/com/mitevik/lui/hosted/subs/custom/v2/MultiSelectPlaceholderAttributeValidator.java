/*
 * Validates multi-select placeholder attributes using the allowed types and default type defined
 * by MultiSelectPlaceholder. After the base validation setup, it maps the chosen control type to a
 * grid or list display type. The supported attributes depend on that type and never include
 * advanced ones.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;

public class MultiSelectPlaceholderAttributeValidator
        extends SelectionTypePropertyPlaceholderAttributeValidator
{
    /**
     * Protected constructor used by MultiSelectPlaceholder. The public one below builds the
     * validator from a UserColumnDefinition instead.
     */
    protected MultiSelectPlaceholderAttributeValidator(String aPlaceholderName, UserColumnInputType aInputType, boolean aStaticallyDisabled, boolean aVariableDisabledState)
    {
        super(aPlaceholderName, aInputType, aStaticallyDisabled, aVariableDisabledState);
    }

    public MultiSelectPlaceholderAttributeValidator(UserColumnDefinition aDefinition)
    {
        super(aDefinition);
    }

    @Override
    protected EnumSet<CustomizableControlType> getAllowedTypes()
    {
        return MultiSelectPlaceholder.ALLOWED_TYPES;
    }

    @Override
    public CustomizableControlType getDefaultType()
    {
        return MultiSelectPlaceholder.DEFAULT_TYPE;
    }

    /**
     * <li>mType
     * <li>mDisplayType
     *
     * @throws AttributeValidationException
     */
    @Override
    protected void initMembersForValidation()
            throws AttributeValidationException
    {
        // The base initialization runs first, and mType is read after it. Any value other than
        // checkboxgrid, including null, gives the LIST display type.
        super.initMembersForValidation();

        if (mType == CustomizableControlType.checkboxgrid)
        {
            mDisplayType = DisplayType.GRID;
        }
        else
        {
            mDisplayType = DisplayType.LIST;
        }
    }

    @Override
    public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes()
    {
        // advanced attributes are never included here
        return MultiSelectPlaceholder.getSupportedAttributes(mType, false);
    }
}
