package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.AttributeValidationError;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.ResourceBundle;

/**
 * Attribute validator class for block tag of AttributeValidator.
 */
public class CheckboxPlaceholderAttributeValidator extends AttributeValidator {
    /** The flag that shows that block placeholder supportsdisplay of mType of content. */
    private boolean mDisplayTypeChangeable;

    /** The flag to allow "please select value" option. */
    private boolean mPleaseSelectValueAllowed;

    private static final AttributeValidationError SELECT_ATTRIBUTE_NOT_ALLOWED =
        new AttributeValidationError("hosted/customization.err.illegalSelectAttributeInPlaceholderForInternalPage");

    private static final AttributeValidationError EMPTY_SELECT_ATTRIBUTE_VALUE =
        new AttributeValidationError("hosted/customization.err.emptySelectAttributeValueInPlaceholder");

    /**
     * Constructs a new instance of AttributeValidator class.
     *
     * @param placeholderName the placeholder name
     * @param inputType the target user column input type
     * @param mDisplayTypeChangeable the flag that says that block placeholder supports configurable mType of display
     * @param mPleaseSelectValueAllowed the flag to allow the "please select" option
     * @param disabled the flag to indicate that current placeholder should be disabled because all
     *      usages of corresponding user column on this page is disabled. If true then issue warning when
     *      user tries to enable disabled-field-level.
     * @param variableDisabledState the flag to define if disabled state of placeholder can be changed by block tag attributes.
     */
    public CheckboxPlaceholderAttributeValidator(String placeholderName, UserColumnInputType inputType,
        boolean mDisplayTypeChangeable, boolean mPleaseSelectValueAllowed, boolean disabled, boolean variableDisabledState) {

        super(placeholderName, inputType, disabled, variableDisabledState);

        this.mPleaseSelectValueAllowed = mPleaseSelectValueAllowed;
        this.mDisplayTypeChangeable = mDisplayTypeChangeable;
    }

    @Override
    protected EnumSet<CustomizableControlType> getAllowedTypes() {
        return CheckboxPlaceholder.ALLOWED_TYPES;
    }

    @Override
    public CustomizableControlType getDefaultType() {
        return CheckboxPlaceholder.DEFAULT_TYPE;
    }

    @Override
    protected void initMembersForValidation() throws AttributeValidationException {
        // Only a type-changeable placeholder reads the type attribute. For the others,
        // getSupportedAttributes ignores mType and returns the checkbox set.
        if (mDisplayTypeChangeable) {
            initType(null);
        }
    }

    @Override
    protected boolean isAttributeRequired(CustomizableControlStyleAttributeBase attribute) {
        // The yes and no labels are required for radiogrid and dropdown, which show both options.
        // For a checkbox the yes label is optional, and no does not apply.
        if (attribute == CustomizableControlStyleAttribute.yes) {
            return mType == CustomizableControlType.radiogrid || mType == CustomizableControlType.dropdown;
        }
        if (attribute == CustomizableControlStyleAttribute.no) {
            return mType == CustomizableControlType.radiogrid || mType == CustomizableControlType.dropdown;
        }
        return super.isAttributeRequired(attribute);
    }

    @Override
    public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes() {
        // Get list of supported attributes for current placeholder.
        return CheckboxPlaceholder.getSupportedAttributes(mType, mDisplayTypeChangeable, mPleaseSelectValueAllowed);
    }

    @Override
    protected void handleNotAllowedAttributes() {
        if (mDisplayTypeChangeable) {
            // A dropdown that doesn't allow please-select reports a select attribute with its own
            // message naming the type. getAndRemove also drops that attribute from the parsed
            // attributes.
            if (mType == CustomizableControlType.dropdown && !mPleaseSelectValueAllowed) {
                if (mParsedAttributes.getAndRemove(CustomizableControlStyleAttribute.select) != null) {
                    addError(SELECT_ATTRIBUTE_NOT_ALLOWED,
                        CustomizableControlStyleAttribute.type + "=\"" + CustomizableControlType.dropdown + "\"",
                        CustomizableControlStyleAttribute.select.toString());
                }
            }
        }
        // The base check runs afterwards for every placeholder, whether or not select was handled
        // here.
        super.handleNotAllowedAttributes();
    }

    @Override
    protected void validateValue(CustomizableControlStyleAttributeBase attribute, String value, ResourceBundle resBundle) {
        if (attribute == CustomizableControlStyleAttribute.align) {
            // align and order must each name an enum constant, for example "horizontal" or
            // "yesno".
            validateEnumValue(attribute.toString(), value, CheckboxPlaceholder.Alignment.class);
        }
        if (attribute == CustomizableControlStyleAttribute.order) {
            validateEnumValue(attribute.toString(), value, CheckboxPlaceholder.Order.class);
        }
        // An empty yes or no label is rejected even where the attribute is optional.
        if (attribute == CustomizableControlStyleAttribute.yes && value.isEmpty()) {
            addError(ILLEGAL_EMPTY_VALUE, attribute.toString());
        }
        if (attribute == CustomizableControlStyleAttribute.no && value.isEmpty()) {
            addError(ILLEGAL_EMPTY_VALUE, attribute.toString());
        }
        // An empty select label is an error only when please-select is allowed.
        if (mPleaseSelectValueAllowed && attribute == CustomizableControlStyleAttribute.select && value.isEmpty()) {
            addError(EMPTY_SELECT_ATTRIBUTE_VALUE, attribute.toString());
        }
        super.validateValue(attribute, value, resBundle);
    }
}
