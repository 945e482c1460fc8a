/*
 * Validates the attributes of a single-select placeholder, taking the allowed control types, the
 * default type and the supported attribute set from SingleSelectPlaceholder.
 * initMembersForValidation resolves the control type and sets the display type: list for a
 * dropdown, grid for any other type. validateValue reads that display type later. For grid
 * display, the defaultvalueposition attribute is checked against the PositionOfDefaultValue
 * constants, and every other attribute goes to the superclass check.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.ResourceBundle;

public class SingleSelectPlaceholderAttributeValidator extends SelectionTypePropertyPlaceholderAttributeValidator {
    /**
     * Internal constructor - for inheritors only
     *
     * @param pName placeholder name
     * @param pInputType User column input type
     * @param pForceValueAttributeAllowed if '_force' attribute is allowed
     * @param pVariableDisabledState if disable/enable attribute is allowed for the placeholder
     */
    protected SingleSelectPlaceholderAttributeValidator(String pName,
            UserColumnInputType pInputType,
            boolean pForceValueAttributeAllowed,
            boolean pVariableDisabledState) {
        super(pName, pInputType, pForceValueAttributeAllowed, pVariableDisabledState);
    }

    public SingleSelectPlaceholderAttributeValidator(UserColumnDefinition pDefinition) {
        super(pDefinition);
    }

    protected EnumSet<CustomizableControlType> getAllowedTypes() {
        return SingleSelectPlaceholder.ALLOWED_TYPES;
    }

    public CustomizableControlType getDefaultType() {
        return SingleSelectPlaceholder.DEFAULT_TYPE;
    }

    protected void initMembersForValidation() throws AttributeValidationException {
        // Read-only columns skip type resolution, so mType and mDisplayType keep whatever values
        // they held before this call.
        if (mInputType != UserColumnInputType.READ_ONLY) {
            initType(null);
            if (mType == com.mitevik.lui.hosted.subs.model.CustomizableControlType.dropdown) {
                mDisplayType = DisplayType.LIST;
            } else {
                mDisplayType = DisplayType.GRID;
            }
        }
    }

    public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes() {
        // The result depends on mType, which initMembersForValidation resolves for columns that
        // are not read-only, so it reflects the resolved type only after that call.
        return SingleSelectPlaceholder.getSupportedAttributes(mType, mInputType, mVariableDisabledState, false);
    }

    protected void validateValue(CustomizableControlStyleAttributeBase pAttrb, String pValue, ResourceBundle pBundle) {
        if (pAttrb == CustomizableControlStyleAttribute.defaultvalueposition) {
            // With list display the position value is accepted without any check. pBundle is not
            // passed to validateEnumValue, so this check does not use the caller's bundle.
            if (mDisplayType == DisplayType.GRID) {
                validateEnumValue(pAttrb.toString(), pValue, SingleSelectPlaceholder.PositionOfDefaultValue.class);
            }

        } else {
            super.validateValue(pAttrb, pValue, pBundle);
        }
    }
}
