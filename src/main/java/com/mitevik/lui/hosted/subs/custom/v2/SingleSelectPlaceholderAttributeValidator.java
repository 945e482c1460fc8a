/*
 * Validates single-select style attributes. Allowed and default types come from
 * SingleSelectPlaceholder, and the supported set is looked up for the resolved type and input
 * type. defaultvalueposition is checked against PositionOfDefaultValue only for grids, and every
 * other attribute goes to the shared selection rules.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.ResourceBundle;

public class SingleSelectPlaceholderAttributeValidator extends SelectionTypePropertyPlaceholderAttributeValidator {

	protected SingleSelectPlaceholderAttributeValidator(String userColumnName, UserColumnInputType inputType,
			boolean useFormat, boolean variableDisabledState) {
		super(userColumnName, inputType, useFormat, variableDisabledState);
	}
	public SingleSelectPlaceholderAttributeValidator(UserColumnDefinition colDef) {
		super(colDef);
	}
	@Override
	protected EnumSet<CustomizableControlType> getAllowedTypes() {
		return SingleSelectPlaceholder.ALLOWED_TYPES;
	}

	@Override
	public CustomizableControlType getDefaultType() {
		return SingleSelectPlaceholder.DEFAULT_TYPE;
	}

	@Override
	protected void initMembersForValidation() throws AttributeValidationException {
		// Read-only input skips type resolution, so neither mType nor mDisplayType is set here.
		if (mInputType != UserColumnInputType.READ_ONLY) {
			// initType may throw AttributeValidationException. Any resolved type other than
			// dropdown, which among the allowed types is radiogrid, counts as a grid.
			initType(null);
			if (mType == CustomizableControlType.dropdown) {
				mDisplayType = DisplayType.LIST;
			} else {
				mDisplayType = DisplayType.GRID;
			}
		}
	}

	@Override
	public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes() {
		// Passing false gives read-only input the read-only set and leaves out attributes meant
		// only for the default-style GUI.
		return SingleSelectPlaceholder.getSupportedAttributes(mType, mInputType, false);
	}

	@Override
	protected void validateValue(CustomizableControlStyleAttributeBase attr, String value, ResourceBundle languageBundle) {
		if (attr == CustomizableControlStyleAttribute.defaultvalueposition) {
			// Outside a grid the value is not checked at all. In a grid it is compared with the
			// constants first, last, above and below.
			if (mDisplayType == DisplayType.GRID) {
				validateEnumValue(attr.toString(), value, SingleSelectPlaceholder.PositionOfDefaultValue.class);
			}
		} else {
			super.validateValue(attr, value, languageBundle);
		}
	}
}
