/*
 * Checks the attributes written on a checkbox placeholder by hooking into the validation flow that
 * AttributeValidator drives. The two constructor flags decide whether the display type can come
 * from the attributes and whether a select attribute may carry a value. Allowed types, the default
 * type and the supported attribute set all come from CheckboxPlaceholder, and the supported set
 * also depends on the current mType. Yes and no become required only for the radiogrid and
 * dropdown types, and the subclass checks on values run before the base checks.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.AttributeValidationError;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.ResourceBundle;

public class CheckboxPlaceholderAttributeValidator extends AttributeValidator {

    /**
     * When false, initType is never called here, so mType keeps whatever value the base validator
     * gave it.
     */
    private boolean mDisplayTypeChangeable;
    /**
     * Decides whether an empty select value is reported and whether select is rejected on a
     * dropdown.
     */
    private boolean mPleaseSelectValueAllowed;

    public CheckboxPlaceholderAttributeValidator(String placeholderName, UserColumnInputType inputType,
                                                 boolean displayTypeChangeable, boolean pleaseSelectValueAllowed,
                                                 boolean variableDisabledStateAllowed, boolean variableReadOnlyAllowed) {
        super(placeholderName, inputType, variableDisabledStateAllowed, variableReadOnlyAllowed);
        mDisplayTypeChangeable = displayTypeChangeable;
        mPleaseSelectValueAllowed = pleaseSelectValueAllowed;
    }

    protected EnumSet<CustomizableControlType> getAllowedTypes() {
        return CheckboxPlaceholder.ALLOWED_TYPES;
    }

    public CustomizableControlType getDefaultType() {
        return CheckboxPlaceholder.DEFAULT_TYPE;
    }

    /**
     * The base is expected to call this before the attribute checks, because isAttributeRequired
     * and getSupportedAttributes both read the mType set here.
     */
    protected void initMembersForValidation() throws AttributeValidationException {
        if (mDisplayTypeChangeable)
            initType(null);
    }

    /**
     * Yes and no get the same rule. With type dropdown both are required, with radiogrid too, and
     * for any other type the base decides.
     */
    protected boolean isAttributeRequired(CustomizableControlStyleAttributeBase attributeName) {
        if (attributeName == CustomizableControlStyleAttribute.yes)
            return mType == CustomizableControlType.radiogrid || mType == CustomizableControlType.dropdown;
        if (attributeName == CustomizableControlStyleAttribute.no)
            return mType == CustomizableControlType.radiogrid || mType == CustomizableControlType.dropdown;
        return super.isAttributeRequired(attributeName);
    }

    public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes() {
        return CheckboxPlaceholder.getSupportedAttributes(mType, mDisplayTypeChangeable, mVariableDisabledState,
                mPleaseSelectValueAllowed);
    }

    /**
     * The same key serves both errors below. The second one fires only when please-select is
     * allowed, so it never overlaps with this error.
     */
    private static final AttributeValidationError SELECT_ATTRIBUTE_NOT_ALLOWED =
            new AttributeValidationError("hosted/customization.err.illegalSelectAttributeInPlaceholderForInternalPage");
    private static final AttributeValidationError EMPTY_SELECT_ATTRIBUTE_VALUE =
            new AttributeValidationError("hosted/customization.err.emptySelectAttributeValueInPlaceholder");

    /**
     * Select is reported only when the type can change, the resolved type is dropdown and
     * please-select is not allowed. It is removed from mParsedAttributes before super runs, so the
     * base handling no longer sees it. The two extra arguments are the text type="dropdown" and
     * the attribute name select.
     */
    protected void handleNotAllowedAttributes() {
        if (mDisplayTypeChangeable && mType == CustomizableControlType.dropdown && !mPleaseSelectValueAllowed)
            if (mParsedAttributes.getAndRemove(CustomizableControlStyleAttribute.select) != null)
                addError(SELECT_ATTRIBUTE_NOT_ALLOWED,
                        CustomizableControlStyleAttribute.type + "=\"" + CustomizableControlType.dropdown + "\"",
                        CustomizableControlStyleAttribute.select.toString());

        super.handleNotAllowedAttributes();
    }

    /**
     * The checks do not return early, so one value can add several errors, and super.validateValue
     * always runs afterwards. An empty yes or no is always an error. An empty select is an error
     * only when please-select is allowed.
     */
    protected void validateValue(CustomizableControlStyleAttributeBase name, String value, ResourceBundle bundle) {
        if (name == CustomizableControlStyleAttribute.align)
            validateEnumValue(name.toString(), value, CheckboxPlaceholder.Alignment.class);
        if (name == CustomizableControlStyleAttribute.order)
            validateEnumValue(name.toString(), value, CheckboxPlaceholder.Order.class);
        if (name == CustomizableControlStyleAttribute.yes && value.isEmpty())
            addError(ILLEGAL_EMPTY_VALUE, name.toString());
        if (name == CustomizableControlStyleAttribute.no && value.isEmpty())
            addError(ILLEGAL_EMPTY_VALUE, name.toString());
        if (mPleaseSelectValueAllowed && name == CustomizableControlStyleAttribute.select && value.isEmpty())
            addError(EMPTY_SELECT_ATTRIBUTE_VALUE, name.toString());
        super.validateValue(name, value, bundle);
    }

}
