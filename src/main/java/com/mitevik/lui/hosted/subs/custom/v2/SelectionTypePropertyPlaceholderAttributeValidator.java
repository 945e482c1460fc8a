/*
 * Adds the style-attribute rules shared by selection placeholders, switching on whether the
 * control is shown as a grid or as a list. mDisplayType is set by subclasses, and while it is null
 * neither the grid-only nor the list-only rule applies.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;

import java.util.ResourceBundle;

public abstract class SelectionTypePropertyPlaceholderAttributeValidator extends AttributeValidator {
	protected static enum DisplayType {
		GRID, LIST;
	}

	protected DisplayType mDisplayType;

	protected SelectionTypePropertyPlaceholderAttributeValidator(UserColumnDefinition colDef) {
		super(colDef);
	}

	protected SelectionTypePropertyPlaceholderAttributeValidator(String userColumnName, UserColumnInputType inputType,
			boolean useFormat, boolean variableDisabledState) {
		super(userColumnName, inputType, useFormat, variableDisabledState);
	}

	@Override
	protected void validateValue(CustomizableControlStyleAttributeBase attr, String value, ResourceBundle languageBundle) {
		// responsivecols is checked as a positive integer only for grids. For a list or an unset
		// display type its value passes without any check.
		if (attr == CustomizableControlStyleAttribute.responsivecols) {
			if (mDisplayType == DisplayType.GRID) {
				validatePositiveIntValue(attr, value, languageBundle);
			}
		} else if (attr == CustomizableControlStyleAttribute.maxrows) {
			validatePositiveIntValue(attr, value, languageBundle);
		} else {
			super.validateValue(attr, value, languageBundle);
		}
	}

	@Override
	protected void handleNotAllowedAttributes() {
		// List displays first report styles that are known but not allowed, and then the base
		// class does its own handling.
		if (mDisplayType == DisplayType.LIST) {
			handleKnownButNotAllowedStyles();
		}
		super.handleNotAllowedAttributes();
	}

}
