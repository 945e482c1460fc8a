/*
 * Validates the attributes of a multi-select placeholder by reusing the selection-type validator
 * and supplying the multi-select details. The allowed and default control types come from
 * MultiSelectPlaceholder constants. The display type is derived from mType, which is read only
 * after the base initialisation has run. The supported attribute set is computed from the resolved
 * type and the disabled state.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;

public class MultiSelectPlaceholderAttributeValidator extends SelectionTypePropertyPlaceholderAttributeValidator
    {
    protected MultiSelectPlaceholderAttributeValidator(
            String name,
            UserColumnInputType inputType,
            boolean forceAttribute,
            boolean supportsValueAttribute)
    {
        super(name, inputType, forceAttribute, supportsValueAttribute);
    }

    public MultiSelectPlaceholderAttributeValidator(UserColumnDefinition usrColDef)
        {
        super(usrColDef);
        }

    protected EnumSet<CustomizableControlType> getAllowedTypes()
        {
        return MultiSelectPlaceholder.ALLOWED_TYPES;
        }

    public CustomizableControlType getDefaultType()
        {
        return MultiSelectPlaceholder.DEFAULT_TYPE;
        }

    @Override
    protected void initMembersForValidation() throws AttributeValidationException
        {
        super.initMembersForValidation();
        // checkboxgrid gives the grid display, and every other type, list included, gives LIST.
        if (mType == CustomizableControlType.checkboxgrid)
            {
            mDisplayType = DisplayType.GRID;
            }
        else
            {
            mDisplayType = DisplayType.LIST;
            }
        }

    /**
     * The result depends on mType and mVariableDisabledState as they stand after validation
     * initialisation, and the third argument is always false.
     */
    public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes()
        {
        return
                MultiSelectPlaceholder.getSupportedAttributes(mType, mVariableDisabledState,  false);
        }
    }
