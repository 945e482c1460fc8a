/*
 * Describes a user-defined column as a customizable control and picks its validator, default style
 * attributes and allowed control types from the column's data type. Booleans map to checkbox,
 * multi-value suggestion lists to multi-select, single-value suggestion lists to single-select,
 * and the rest to text. The constructor hands the column's name, display details and flags to the
 * base class, then stores two sets of system defaults: one for the control's current type and one
 * for no type. The "type" entry of the second set becomes mSystemDefaultControlType. A TEXT_ONLY
 * predefined field also gets its yes/no labels replaced with the plain and HTML mail-format texts.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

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

public class UserColumnControlInfo extends UserColumnControlInfoBase
{
    /**
     * Constructor for UserColumnControlInfo.
     *
     * @param id        ID of the user column
     * @param column    Column definition
     * @param bundle    Subscriber pages resource bundle
     */
    public UserColumnControlInfo(int id, UserColumnDefinition column,
        ResourceBundle bundle)
    {
        // The column counts as read-only only when its input type is READ_ONLY, and the consent
        // flag is true only for CONSENT_TO_TERMS columns.
        super(column.getmName(),
            "hosted/editCustomizableControlDisplayDetails.msg.userDefinedField",
            new ZCustomizableControlDisplayDetails(column.getmDisplayName(),
                column.getmDescription(), column.getmDefaultAttributes()),
            bundle, 
            column.getmInputType() == UserColumnInputType.READ_ONLY,
            false,
            column.getmType() == UserColumnDataType.CONSENT_TO_TERMS,
            id,
            column);

        // Defaults for the control type the control currently has. The override below reads
        // mDataType, mInputType and mPredefinedType, so this call must stay after super.
        mSystemDefaultAttributeValues = getSystemDefaultAttributesForType(getCustomControlType(), bundle, true);

        // A null type asks each placeholder for its defaults with no type chosen, which is how the
        // system default control type is found.
        HashMap<CustomizableControlStyleAttributeBase, String> systemDefaultAttributes = getSystemDefaultAttributesForType(null, bundle, true);
        // If the map lacks a type entry, the default control type stays null instead of failing.
        final String defaultTypeString = (systemDefaultAttributes == null) ? null : systemDefaultAttributes.get(CustomizableControlStyleAttribute.type);
        // valueOf throws IllegalArgumentException when the stored string is not a constant name of
        // CustomizableControlType.
        mSystemDefaultControlType = defaultTypeString == null ? null : CustomizableControlType.valueOf(defaultTypeString);
    }

    @Override
    protected AttributeValidatorBase defineAndInitValidator()
    {
        // The branches are checked in the same order as getSystemDefaultAttributes and
        // getAllowedTypes, so isBoolean wins before any list or text test.
        AttributeValidator v;

        if (mDataType.isBoolean())
        {
            // The fourth argument is false only for CONSENT_TO_TERMS, so a consent column and any
            // other boolean column get differently set checkbox validators.
            v = new CheckboxPlaceholderAttributeValidator(
                mFieldName, mInputType, true, 
                (mDataType != UserColumnDataType.CONSENT_TO_TERMS),
                false, 
                false /* modifyCondition */);
        }
        else if (mDataType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)
        {
            v = new MultiSelectPlaceholderAttributeValidator(
                mFieldName, mInputType,
                false, 
                false /* modifyCondition */);
        }
        else if (mDataType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
        {
            v = new SingleSelectPlaceholderAttributeValidator(
                mFieldName, mInputType,
                false, 
                false /* modifyCondition */);
        }
        else if (mDataType == UserColumnDataType.STRING ||
            mDataType == UserColumnDataType.LONG)
        {
            v = new TextPlaceholderAttributeValidator(
                mFieldName, mInputType,
                false, 
                false /* modifyCondition */);
        }
        else
        {
            // Error rather than a checked exception, so it passes through ordinary catch
            // (Exception) handlers. Any data type outside the four handled branches reaches here.
            throw new Error("Unsupported field type " + mDataType + 
                " for default style attribute validation");
        }

        try
        {
            // The column's own custom attributes set the validator's type. A validation failure
            // here is treated as impossible and rethrown as Error.
            v.initType(mCustomAttributes);
        }
        catch (AttributeValidationException e)
        {
            throw new Error("not supposed to happen", e);
        }
        return v;
    }

    @Override
    public ParsedAttributesBase createParsedAttributes()
    {
        // The parsed attributes start with no defaults.
        return new ParsedAttributes(null);
    }

    /**
     * Unlike defineAndInitValidator, the final else sends every remaining data type to the text
     * defaults, so no data type makes this throw. Checkbox and multi-select ignore inputType, and
     * text ignores type.
     */
    private static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(
            UserColumnDataType dataType,
            UserColumnInputType inputType,
            CustomizableControlType type,
            ResourceBundle bundle,
            boolean enteringHTML)
    {
        if (dataType.isBoolean())
        {
            return CheckboxPlaceholder.getSystemDefaultAttributes(type);
        }
        else if (dataType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)
        {
            return MultiSelectPlaceholder.getSystemDefaultAttributes(type);
        }
        else if (dataType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
        {
            return SingleSelectPlaceholder.getSystemDefaultAttributes(inputType, type, bundle);
        }
        else 
        {
            // The middle argument is true only for LONG columns.
            return TextPlaceholder.getSystemDefaultAttributes(
                inputType, dataType == UserColumnDataType.LONG, enteringHTML);
        }
    }

    @Override
    protected HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributesForType(
            CustomizableControlType type, 
            ResourceBundle bundle,
            boolean enteringHTML)
    {
        HashMap<CustomizableControlStyleAttributeBase, String> d =
            getSystemDefaultAttributes(mDataType, mInputType, type, bundle,
            enteringHTML);

        // A null type also passes this test, so the constructor's no-type lookup gets the override
        // too. Only an explicit checkbox type keeps the placeholder's own yes/no texts.
        if (mPredefinedType == PredefinedProfileFieldType.TEXT_ONLY &&
            type != CustomizableControlType.checkbox)
        {
            // The labels come from mSubscriberPagesBundle, not from the bundle parameter. The map
            // d returned by the placeholder is changed in place.
            d.put(CustomizableControlStyleAttribute.yes,
                mSubscriberPagesBundle.getString("hosted/subs.msg.mailFormatPlain"));
            d.put(CustomizableControlStyleAttribute.no,
                mSubscriberPagesBundle.getString("hosted/subs.msg.mailFormatHTML"));
        }
        return d;
    }

    /**
     * Returns 
     *  CheckboxPlaceholder.ALLOWED_TYPES if this field represents 
     *      a boolean value
     *  MultiSelectPlaceholder.ALLOWED_TYPES if this field represents a
     *      multi-value suggestion list
     *  SingleSelectPlaceholder.ALLOWED_TYPES if this field represents a
     *      single-value suggestion list
     *  null  for other types
     */
    @Override
    public EnumSet<CustomizableControlType> getAllowedTypes()
    {
        // STRING and LONG columns return null, the same split that selects TextPlaceholder
        // defaults above.
        if (mDataType.isBoolean())
            return CheckboxPlaceholder.ALLOWED_TYPES;
        else if (mDataType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)
            return MultiSelectPlaceholder.ALLOWED_TYPES;
        else if (mDataType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
            return SingleSelectPlaceholder.ALLOWED_TYPES;
        else
            return null;
    }
}
