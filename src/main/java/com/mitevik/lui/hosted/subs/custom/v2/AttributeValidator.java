/*
 * Validates the attribute list of a v2 customizable placeholder. It works out the control type and
 * checks it against the allowed set. Every attribute is optional, and only the size value is
 * checked, as a positive integer. initType fills mParsedAttributes and mType, which the error
 * builders and handleKnownButNotAllowedStyles then read, so it runs first through
 * initMembersForValidation. Subclasses supply the allowed and default types. Style class
 * attributes are removed from the parsed set and reported with an error that depends on whether
 * the field is read-only, variably disabled, always disabled or always enabled.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.AttributeResolverBase;
import com.mitevik.lui.hosted.subs.model.AttributeValidationError;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

import java.util.EnumSet;
import java.util.ResourceBundle;

abstract public class AttributeValidator extends AttributeValidatorBase {
	//
	//validation errors
	static final protected AttributeValidationError ILLEGAL_EMPTY_VALUE = new AttributeValidationError("hosted/customization.err.illegalEmptyValueInPlaceholder");
	/**
	 * Message keys that handleKnownButNotAllowedStyles picks from for fields that are not
	 * read-only, one per disabled-state case.
	 */
	private static final AttributeValidationError INVALID_STYLE_IN_VARIABLE_DISABLED_FIELD = new AttributeValidationError("hosted/customization.err.invalidStyleAttributeInVariableDisabledInPlaceholder");
	private static final AttributeValidationError INVALID_STYLE_IN_ALWAYS_DISABLED_FIELD = new AttributeValidationError("hosted/customization.err.invalidStyleAttributeInAlwaysDisabledInPlaceholder");
	private static final AttributeValidationError INVALID_STYLE_IN_ALWAYS_ENABLED_FIELD = new AttributeValidationError("hosted/customization.err.invalidStyleAttributeInAlwaysEnabledInPlaceholder");

	protected AttributeValidator(String name, UserColumnInputType inputType, boolean disabled, boolean variableDisabledState) {
		// The base constructor takes its arguments in a different order: input type, variable
		// disabled flag, disabled flag, then name.
		super(inputType, variableDisabledState, disabled, name);
	}
	protected AttributeValidator(UserColumnDefinition definition) {
		// A column definition supplies name and input type, and the field counts as not disabled
		// with a variable disabled state. Stray styles therefore report
		// INVALID_STYLE_IN_VARIABLE_DISABLED_FIELD unless the input is read-only.
		this(definition.getmName(), definition.getmInputType(), false, true);
	}
	protected AttributeValidator(String name) {
		// A name alone gives REQUIRED input with the same disabled flags as the column
		// constructor.
		this(name, UserColumnInputType.REQUIRED, false, true);
	}

	@Override
	protected AttributeResolverBase createResolver() {
		return new AttributeResolver();
	}

	/**
	 * No attributes are required here...
	 */
	@Override
	protected boolean isAttributeRequired(CustomizableControlStyleAttributeBase attribute) {
		return false;
	}

	/**
	 * No mandatory type specifier here
	 */
	@Override
	protected void initMembersForValidation() throws AttributeValidationException {
		//just parse type
		initType(null);
	}

	@Override
	protected void validateValue(CustomizableControlStyleAttributeBase attribute, String value, ResourceBundle bundle) {
		//only size is validated
		if (attribute == CustomizableControlStyleAttribute.size) {
			// Every other attribute value passes without a check here; size must be a positive
			// integer, and a failure is reported through the base helper.
			validatePositiveIntValue(attribute, value, bundle);
		}
	}

	@Override
	protected void addUnknownAttributeForTypeError(StringBuilder badAttributeListBuilder, StringBuilder badValueListBuilder) {
		// The first detail reads like type="dropdown" for a dropdown type, so mType must already
		// have been set by initType.
		addError(
			AttributeValidationError.UNKNOWN_ATTRIBUTES_FOR_TYPE,
			CustomizableControlStyleAttribute.type + "=\"" + mType.toString() + "\"",
			badAttributeListBuilder.toString(),
			badValueListBuilder.toString()
		);
	}

	@Override
	protected void addMissingAttributeForTypeError(CustomizableControlStyleAttributeBase attribute, ResourceBundle localizedMessageBundle) {
		// The helper turns the attribute and the current type into localized text for the message.
		ZTypeAndAttributeText t = new AttributeValidatorBase.ZTypeAndAttributeText(localizedMessageBundle, attribute);
		addError(AttributeValidationError.MISSING_ATTRIBUTE_FOR_TYPE, t.mTypeText, t.mAttributeText);
	}

	@Override
	public boolean isShownWithPleaseSelectOption(UserColumnDefinition column, String customizationAttributes) throws AttributeValidationException {
		// Placeholder attributes are parsed together with the column's default attributes.
		ParsedAttributesBase ca = parseAttributeList(customizationAttributes, column.getmDefaultAttributes(), true);
		// True only for a dropdown whose select-option label attribute is present. When no type
		// attribute is given, the type falls back to CheckboxPlaceholder.DEFAULT_TYPE.
		return
			Util.safeValueOf(CustomizableControlType.class, ca.get(CustomizableControlStyleAttribute.type), CheckboxPlaceholder.DEFAULT_TYPE) == CustomizableControlType.dropdown
			&& ca.get(CheckboxPlaceholder.Option.SELECT.mLabelAttribute) != null;
	}

	public void initType(String customizationAttributes) throws AttributeValidationException {
		// Parsing happens only once: if attributes were already parsed, the argument is ignored
		// and the existing set is reused.
		if (mParsedAttributes == null) {
			mParsedAttributes = parseAttributes(customizationAttributes, DefaultLayoutVersion.V2);
		}
		//see if type is changed
		String typeAttr = mParsedAttributes.get(CustomizableControlStyleAttribute.type);
		if (typeAttr != null) {
			// Example: type="dropdown" sets mType to dropdown. If getAllowedTypes lacks dropdown,
			// an ILLEGAL_VALUE exception names the field, the type attribute, the given text and
			// the allowed types joined with ", ".
			mType = Util.safeValueOf(CustomizableControlType.class, typeAttr);
			//see if allowed
			EnumSet<CustomizableControlType> allowedTypes = getAllowedTypes();
			if (!allowedTypes.contains(mType)) {
				AttributeValidationError error = AttributeValidationError.ILLEGAL_VALUE;
				throw new AttributeValidationException(
					mValidationContext,
					error.getReplacementProblem(mValidationContext, mName, CustomizableControlStyleAttribute.type, typeAttr, Util.collectionToSeparatedList(allowedTypes, ", ", "\""))
				);
			}
		} else {
			// Without a type attribute the subclass default applies, and no allowed-type check is
			// made.
			mType = getDefaultType();
		}
	}

	/**
	 * check if user added some known but forbidden style attributes
	 */
	protected void handleKnownButNotAllowedStyles() {
		// With no attributes given there is nothing to remove or report.
		if (mParsedAttributes.isEmpty()) {
			return;
		}
		//check av styles for this placeholder
		boolean hasStyle = false;
		// Each of the three lookups removes its attribute, so all three are cleared even when the
		// first one already set the flag, and later checks no longer see them.
		if (mParsedAttributes.getAndRemove(CustomizableControlStyleAttribute.styleclass) != null) {
			hasStyle = true;
		}
		if (mParsedAttributes.getAndRemove(CustomizableControlStyleAttribute.enabledclass) != null) {
			hasStyle = true;
		}
		if (mParsedAttributes.getAndRemove(CustomizableControlStyleAttribute.disabledclass) != null) {
			hasStyle = true;
		}
		if (!hasStyle) {
			return;
		}
		//add error
		AttributeValidationError err;
		// Read-only input takes precedence over the disabled flags; otherwise the variable
		// disabled state is checked before the fixed disabled flag.
		if (mInputType == UserColumnInputType.READ_ONLY) {
			err = AttributeValidationError.INVALID_STYLE_READ_ONLY;
		} else {
			if (mVariableDisabledState) {
				err = INVALID_STYLE_IN_VARIABLE_DISABLED_FIELD;
			} else {
				if (mDisabled) {
					err = INVALID_STYLE_IN_ALWAYS_DISABLED_FIELD;
				} else {
					err = INVALID_STYLE_IN_ALWAYS_ENABLED_FIELD;
				}
			}
		}
		// One error is added per call, however many of the three attributes were present, and it
		// always lists all three attribute names.
		addError(err, CustomizableControlStyleAttribute.styleclass.toString(), CustomizableControlStyleAttribute.disabledclass.toString(), CustomizableControlStyleAttribute.enabledclass.toString());
	}

}
