package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.AttributeValidationError;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;

import java.util.ResourceBundle;

/**
 * Subclasses must set mDisplayType. While it is null, the grid-only checks and the list-only
 * rejection are all skipped.
 */
public abstract class SelectionTypePropertyPlaceholderAttributeValidator extends AttributeValidator {

	private static final AttributeValidationError INVALID_DIMENSION = new AttributeValidationError(
		"hosted/customization.err.invalidDimensionAttributesInPlaceholder");

	private static final AttributeValidationError INVALID_ROW_STYLE = new AttributeValidationError(
		"hosted/customization.err.invalidRowStyleAttributesInPlaceholder");


	//Specifies the type of display used.
	//GRID is used for display type Radiogrid,
	//List is used for display type
	//Dropdown and Radioconstruct/Table.
	protected enum DisplayType {

		GRID,
		LIST
	}

	protected DisplayType mDisplayType;

	protected SelectionTypePropertyPlaceholderAttributeValidator(
			UserColumnDefinition pUserColumnDefinition) {
		super(pUserColumnDefinition);
	}

	protected SelectionTypePropertyPlaceholderAttributeValidator(
			String pPlaceholderName, UserColumnInputType pInputType, boolean pDisabled,
			boolean pVariableDisabledState) {
		super(pPlaceholderName, pInputType, pDisabled, pVariableDisabledState);
	}

	@Override
	protected void validateValue(CustomizableControlStyleAttributeBase pAttribute, String pAttributeValue, ResourceBundle pResourceBundle) {
		//Attributes that are specific to the type of the selection list.
		//"order" is only allowed for display type GRID
		if(pAttribute == CustomizableControlStyleAttribute.order) {
			// For a non-grid display, "order" is neither checked here nor passed to the base
			// check.
			if (mDisplayType == DisplayType.GRID) {
				validateEnumValue(pAttribute.toString(), pAttributeValue, SelectionTypePropertyPlaceholder.GridOrder.class);
			}
		} else if(pAttribute == CustomizableControlStyleAttribute.maxcols) {
			// Same for maxcols: only a grid checks it.
			if(mDisplayType == DisplayType.GRID) {
				validatePositiveIntValue(pAttribute, pAttributeValue, pResourceBundle);
			}
		} else if(pAttribute == CustomizableControlStyleAttribute.maxrows) {
			// Unlike maxcols, maxrows must be a positive int for every display type.
			validatePositiveIntValue(pAttribute, pAttributeValue, pResourceBundle);
		} else {
			super.validateValue(pAttribute, pAttributeValue, pResourceBundle);
		}
	}

	@Override
	protected void handleNotAllowedAttributes() {
		//List displays additionally reject styles that are known but not allowed
		if(mDisplayType == DisplayType.LIST) {
			// Runs before the base handling so list displays reject these styles as well as the
			// generally unknown ones.
			handleKnownButNotAllowedStyles();
		}
		super.handleNotAllowedAttributes();
	}

	@Override
	protected void handleIllegalAttributeCombinations() {
		// Combination rules apply to grids only. For example, maxrows=3 with maxcols=2 yields
		// INVALID_DIMENSION. evenrowstyleclass without oddrowstyleclass, or rowstyleclass together
		// with the even/odd pair, yields INVALID_ROW_STYLE.
		if(mDisplayType == DisplayType.GRID) {
			//Ensure that not both maxrows and maxcols are set
			if(mParsedAttributes.containsKey(CustomizableControlStyleAttribute.maxrows)
				&& mParsedAttributes.containsKey(CustomizableControlStyleAttribute.maxcols)) {
				addError(INVALID_DIMENSION,
						CustomizableControlStyleAttribute.maxrows.toString(),
						CustomizableControlStyleAttribute.maxcols.toString());
			}
			//Ensure that evenrowstyleclass and oddrowstyleclass are either both set or both unset.
			//Also ensure that if rowstyleclass is set, neither evenrowstyleclass nor oddrowstyleclass is set.
			if(mParsedAttributes.containsKey(CustomizableControlStyleAttribute.evenrowstyleclass)
				!= mParsedAttributes.containsKey(CustomizableControlStyleAttribute.oddrowstyleclass)
				|| (mParsedAttributes.containsKey(CustomizableControlStyleAttribute.rowstyleclass)
						&& mParsedAttributes.containsKey(CustomizableControlStyleAttribute.evenrowstyleclass))) {
				addError(INVALID_ROW_STYLE,
						CustomizableControlStyleAttribute.rowstyleclass.toString(),
						CustomizableControlStyleAttribute.evenrowstyleclass.toString(),
						CustomizableControlStyleAttribute.oddrowstyleclass.toString());
			}
		}
	}

}
