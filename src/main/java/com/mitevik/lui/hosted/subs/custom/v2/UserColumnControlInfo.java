/*
 * Control info for a user-defined profile column, built from a UserColumnDefinition. The column's
 * data type drives each type-specific choice: which validator is created, which placeholder class
 * supplies the system default attributes, and which control types are allowed. The constructor
 * passes display details and flags from the definition to the base. It then computes defaults for
 * the current control type and, separately, reads the system default control type from the
 * defaults for a null type. Text-only predefined fields get localized yes/no values laid over
 * those defaults.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.PredefinedProfileFieldType;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.UserColumnControlInfoBase;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.ResourceBundle;

public class UserColumnControlInfo extends UserColumnControlInfoBase {

    /**
     * A READ_ONLY input type and the CONSENT_TO_TERMS data type become two of the boolean flags
     * passed to the base; the flag between them is always false.
     */
    public UserColumnControlInfo(final int mUserColumnIndex, final UserColumnDefinition mUserColumnDefinition, final
    ResourceBundle mSubscriberPagesBundle) {
        super(mUserColumnDefinition.getmName()
                , "hosted/editCustomizableControlDisplayDetails.msg.userDefinedField"
                , new ZCustomizableControlDisplayDetails(mUserColumnDefinition.getmDisplayName(),
                mUserColumnDefinition.getmDescription(), mUserColumnDefinition.getmDefaultAttributes())
                , mSubscriberPagesBundle,
                mUserColumnDefinition.getmInputType() == UserColumnInputType.READ_ONLY,
                false,
                mUserColumnDefinition.getmType() == UserColumnDataType.CONSENT_TO_TERMS,
                mUserColumnIndex,
                mUserColumnDefinition);

        // Defaults for the current control type, taken through the override below, which picks the
        // source by data type.
        mSystemDefaultAttributeValues = getSystemDefaultAttributesForType(getCustomControlType(), mSubscriberPagesBundle, true);
        // Asking with a null type gives the defaults whose type entry names the system default
        // control type. Example: an entry "checkboxgrid" sets mSystemDefaultControlType to
        // CustomizableControlType.checkboxgrid. A null map or a missing entry leaves it null, and
        // a string that is not a constant name makes valueOf throw IllegalArgumentException.
        HashMap<CustomizableControlStyleAttributeBase, String> systemDefaultAttributeValues = getSystemDefaultAttributesForType(null,
        mSubscriberPagesBundle, true);
        String defaultType = systemDefaultAttributeValues == null ? null : systemDefaultAttributeValues.get(CustomizableControlStyleAttribute.type);
        this.mSystemDefaultControlType = defaultType == null ? null : CustomizableControlType.valueOf(defaultType);
    }

    @Override
    protected AttributeValidatorBase defineAndInitValidator() {
        AttributeValidator validator;
        // Branches are checked in order: boolean types first, then the multi- and single-value
        // suggestion lists, then STRING and LONG; any other data type ends in an Error.
        if (mDataType.isBoolean()) {
            validator = new CheckboxPlaceholderAttributeValidator(mFieldName, mInputType, true, true, false, false);
        } else if (mDataType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
            validator = new MultiSelectPlaceholderAttributeValidator(mFieldName, mInputType, false, false);
        } else if (mDataType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
            validator = new SingleSelectPlaceholderAttributeValidator(mFieldName, mInputType, false, false);
        } else if (mDataType == UserColumnDataType.STRING || mDataType == UserColumnDataType.LONG) {
            validator = new TextPlaceholderAttributeValidator(mFieldName, mInputType, false, false);
        } else {
            throw new Error("Unsupported field type " + mDataType + " for default style attribute validation");
        }
        // initType applies mCustomAttributes to the new validator; because this method declares no
        // checked exception, a validation failure is rethrown as an Error.
        try {
            validator.initType(mCustomAttributes);
        } catch (AttributeValidationException e) {
            /* should never happen */
            throw new Error("not supposed to happen", e);
        }
        return validator;
    }

    @Override
    public ParsedAttributesBase createParsedAttributes() {

        return new ParsedAttributes(null);
    }

    /**
     * Static dispatch on data type: boolean types go to the checkbox defaults and the two
     * suggestion-list types to the multi- and single-select defaults. Every other type, STRING and
     * LONG included, goes to the text defaults, so unlike defineAndInitValidator no type is
     * rejected here. Only the single-select source uses the bundle, and only the text source uses
     * forDefaults.
     */
    private
    static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(UserColumnDataType
                                                                                                     dataType,
                                                                                             UserColumnInputType
                                                                                                     inputType,
                                                                                             CustomizableControlType
                                                                                                     type,
                                                                                             ResourceBundle
                                                                                                     subscriberPagesBundle,
                                                                                             boolean forDefaults) {
        if (dataType.isBoolean()) {
            return CheckboxPlaceholder.getSystemDefaultAttributes(type);
        } else if (dataType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
            return MultiSelectPlaceholder.getSystemDefaultAttributes(type);
        } else if (dataType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
            return SingleSelectPlaceholder.getSystemDefaultAttributes(inputType, type, subscriberPagesBundle);
        } else {
            return TextPlaceholder.getSystemDefaultAttributes(inputType, forDefaults);
        }
    }

    @Override
    protected HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributesForType(CustomizableControlType type, ResourceBundle subscriberPagesBundle, boolean forDefaults) {
        HashMap<CustomizableControlStyleAttributeBase, String> attributes = getSystemDefaultAttributes(mDataType, mInputType, type, subscriberPagesBundle, forDefaults);

        // For a TEXT_ONLY predefined field with any type other than checkbox, null included, yes
        // gets the plain-format message and no the HTML-format message. Both are read from the
        // instance bundle mSubscriberPagesBundle, not the parameter, and overwrite what the
        // placeholder class returned.
        if (mPredefinedType == PredefinedProfileFieldType.TEXT_ONLY && type != CustomizableControlType.checkbox) {
            /* provide localized default values for this field type */
            attributes.put(CustomizableControlStyleAttribute.yes, mSubscriberPagesBundle.getString("hosted/subs.msg.mailFormatPlain"));
            attributes.put(CustomizableControlStyleAttribute.no, mSubscriberPagesBundle.getString("hosted/subs.msg.mailFormatHTML"));
        }

        return attributes;
    }

    @Override
    public EnumSet<CustomizableControlType> getAllowedTypes() {
        // Same data-type order as the validator choice, but STRING, LONG and any other type get
        // null here instead of a set.
        if (mDataType.isBoolean()) {
            return CheckboxPlaceholder.ALLOWED_TYPES;
        } else if (mDataType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
            return MultiSelectPlaceholder.ALLOWED_TYPES;
        } else if (mDataType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
            return SingleSelectPlaceholder.ALLOWED_TYPES;
        } else {
            return null;
        }
    }
}
