/*
 * Turns a text placeholder into HTML for a customized page: either a read-only value, optionally
 * wrapped in a styled span, or an `<input type="text">` bound to a form property.
 * `defineReplacement` first falls back to the placeholder's default attribute string when no
 * attributes were written on the placeholder, then branches on the input type. The static helpers
 * build the input markup and report system default attributes and supported style attributes.
 * `TextPlaceholderAttributeValidator` calls these helpers, so validation and rendering draw on the
 * same attribute sets.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import javax.servlet.http.HttpServletRequest;

public class TextPlaceholder extends PropertyPlaceholderBase
{
    /**
     * Request parameter whose value overrides the bean value in the rendered input; null means the
     * bean value is used.
     */
    private final String mOverrideValueRequestParamName;
    /**
     * Chooses the default input size when no size attribute is given: 10 when numeric, 60
     * otherwise.
     */
    private final boolean mIsNumeric;

    /**
     * Attribute sets are LinkedHashSets built from EnumSets, so they iterate in enum declaration
     * order. They are shared static instances handed out directly to callers, who must not modify
     * them. Fixed-state controls take a single styleclass. Variable-state controls take separate
     * enabled and disabled classes instead.
     */
    private static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_FIXED_DISABLED_STATE =
            new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(CustomizableControlStyleAttribute.size, CustomizableControlStyleAttribute.styleclass));
    private static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_VARIABLE_DISABLED_STATE =
            new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(CustomizableControlStyleAttribute.size,
                                                                                CustomizableControlStyleAttribute.disabledclass,
                                                                                CustomizableControlStyleAttribute.enabledclass));
    /**
     * Derived-field variants leave out size and keep only the class attributes.
     */
    private static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_VARIABLE_DISABLED_STATE_DERIVED_FIELD =
            new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(CustomizableControlStyleAttribute.disabledclass,
                                                                                CustomizableControlStyleAttribute.enabledclass));
    private static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_FIXED_DISABLED_STATE_DERIVED_FIELD =
            new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(CustomizableControlStyleAttribute.styleclass));

    public TextPlaceholder(String name, String form, String property, String forceValueAttr, String overrideValueRequestParamName,
                           boolean isNumeric, boolean placeholderRequired, UserColumnInputType inputType,
                           boolean disabled, boolean variableDisabledState,
                           String defaultAttributes, String descriptionKey, boolean draftBlockContentResolverNeeded, BlockTagBase inBlockTag)
    {
        super(name, form, property, forceValueAttr, placeholderRequired, inputType, disabled, variableDisabledState, defaultAttributes, descriptionKey, draftBlockContentResolverNeeded, inBlockTag);

        mOverrideValueRequestParamName = overrideValueRequestParamName;
        mIsNumeric = isNumeric;
    }

    protected AttributeValidatorBase createAttributeValidator()
    {
        return new TextPlaceholderAttributeValidator(mName, mInputType, mDisabled, mVariableDisabledState);
    }

    protected BlockContentBase defineReplacement(ParsedAttributesBase parsedAttributes, PageBlockContentResolverBase pageBlockContentResolver, PlaceholderBase parentPlaceholder, String parentPlaceholderName, boolean isNestedPlaceholder, PlaceholderContainerTag childBasedPlaceholders, ListContainer listContainer, CustomizationInfoProvider customizationInfoProvider, HttpServletRequest request, boolean inDraftMode, CustomizationId customizationId) throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException
    {
        try
        {
            // Attributes written on the placeholder itself take precedence. The defaults are
            // parsed only when none were given.
            if(parsedAttributes.isEmpty())
            {
                //if no attribute definition on the placeholder itself, use default attributes if any
                parsedAttributes = mAttributeValidator.parseAttributeList(mName, mDefaultAttributes, true);
            }

        }
        catch (AttributeValidationException e)
        {
            // Validation errors from the default attribute string are passed on as a replacement
            // failure instead of being rendered.
            throw new ZXUnableToReplacePlaceholderException((e).mValidationErrors);
        }

        if(mInputType == UserColumnInputType.READ_ONLY)
            return getContentForReadOnlyValue(parsedAttributes);
        else
            return getContentForTextInputControl(parsedAttributes, true, null);
    }

    /**
     * Output is the value alone, or the value inside `<span class="...">` when a style class
     * resolves. The value comes from the forced page attribute first, then the read-only value tag
     * for form and property. When neither is set, the output is the literal "---".
     */
    private BlockContent getContentForReadOnlyValue(ParsedAttributesBase parsedAttributes) {
        StringBuilder result = new StringBuilder();

        String styleClass = getStyleClass(parsedAttributes);
        if(styleClass != null)
        {
            result.append("<span class=\"").append(styleClass).append("\">");
        }
        
        if(mForceValueAttr != null)
        {
            result.append(BlockTagBase.create("#page:", mForceValueAttr));
        }
        else if(mProperty != null)
            result.append(BlockTagBase.create("#textReadOnlyValue:", mForm, mProperty));
        else
        {
            result.append("---");
        }

        if(styleClass != null)
        {
            result.append("</span>");
        }
        
        return new BlockContent(result.toString());
    }

    private BlockContent getContentForTextInputControl(ParsedAttributesBase parsedAttributes, boolean setSelector, String mabsProperty) {
        StringBuilder result;
        // Bean and property come from this placeholder's form and property, with no default value.
        // `setSelector` is passed as `setErrorFieldPlaceholder`.
        result = getContentForText(parsedAttributes, mForm, mProperty, null, mDisabled, mIsNumeric, mForceValueAttr, mOverrideValueRequestParamName, setSelector, mabsProperty);
        return new BlockContent(result.toString());
    }

    /**
     * Builds the input tag in this order: size, value/name, class, disabled, then the closing
     * bracket and an optional error marker. Because it is public and static, callers may pass a
     * null `parsedAttributes`, in which case no styleclass fallback exists. Example: a non-numeric
     * field with property "email", a bean, and no attributes gives `<input type="text" size="60"
     * name="email" value="` followed by the bean tag and `">`.
     */
    public static StringBuilder getContentForText(ParsedAttributesBase parsedAttributes, String bean, String property, String defaultValue, boolean disabled, boolean isNumeric, String forceValueAttr, String overrideValueRequestParamName, boolean setErrorFieldPlaceholder, String mabsProperty)
    {
        // A control without a property has nothing to bind to, so it must be disabled. The check
        // runs only when assertions are enabled.
        assert property != null || disabled;
        
        StringBuilder result = new StringBuilder();
        result.append("<input type=\"text\"");
        result.append(" size=\"").append(getStringAttribute(parsedAttributes, CustomizableControlStyleAttribute.size, getDefaultSize(isNumeric))).append('"');
        // A forced value is written without a name attribute, so browsers do not submit the field.
        if(forceValueAttr != null)
        {
            result.append(" value=\"");
            result.append(BlockTagBase.create("#page:", forceValueAttr));
            result.append('"');
        }
        else if(property != null)
        {
            result.append(" name=\"").append(property).append('"');
            result.append(" value=\"");
            // Value precedence is the request override, then the bean property, then the
            // HTML-encoded default. With none of them the value is empty.
            if(overrideValueRequestParamName != null)
                result.append(BlockTagBase.create("#request:", overrideValueRequestParamName));
            else
                if(bean != null)
                    result.append(BlockTagBase.create("#bean:", bean, property));
                else if(defaultValue != null)
                    result.append(Util.encodeHTMLString(defaultValue));
            result.append('"');
        }

        // Uses disabledclass or enabledclass according to the disabled flag, with styleclass as
        // the fallback. Example: a disabled control with only styleclass="x" gets class="x".
        String styleClass = getStringAttribute(parsedAttributes, disabled ? CustomizableControlStyleAttribute.disabledclass : CustomizableControlStyleAttribute.enabledclass, parsedAttributes == null ? null : parsedAttributes.get(CustomizableControlStyleAttribute.styleclass));
        if(styleClass != null)
        {
            result.append(" class=\"").append(styleClass).append('"');
        }
        if(disabled)
        {
            result.append(" disabled");
        }

        result.append('>');
        // The error marker binds to `property` when requested. Otherwise it binds to
        // `mabsProperty` if that is given. Otherwise no marker is added.
        if(setErrorFieldPlaceholder)
            appendErrorFieldMarker(result, false, property, null);
        else if(mabsProperty != null)   //error marker bound to another field than 'property'
            appendErrorFieldMarker(result, false, null, mabsProperty);

        return result;
    }


    /**
     * A READ_ONLY input type yields an empty map unless `insertForReadOnly` is set. In every other
     * case the map holds the size for the numeric flag and the disabledclass default.
     */
    public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(UserColumnInputType inputType, boolean isNumeric, boolean insertForReadOnly)
    {
        HashMap<CustomizableControlStyleAttributeBase, String> result = new HashMap<CustomizableControlStyleAttributeBase, String>();
        if(insertForReadOnly || inputType != UserColumnInputType.READ_ONLY)
        {
            result.put(CustomizableControlStyleAttribute.size, getDefaultSize(isNumeric));
            result.put(CustomizableControlStyleAttribute.disabledclass, CustomizableControlStyleAttribute.disabledclass.mLanguageIndependentDefault);
        }
        return result;
    }

    /**
     * Picks one of four sets from two flags. For example, variable state on a derived field gives
     * {disabledclass, enabledclass}.
     */
    public static HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributesForDefaultDefinition(boolean variableDisabledState, boolean derivedField)
    {
        return variableDisabledState ?
                (derivedField ? ATTRIBUTES_FOR_VARIABLE_DISABLED_STATE_DERIVED_FIELD : ATTRIBUTES_FOR_VARIABLE_DISABLED_STATE) :
                (derivedField ? ATTRIBUTES_FOR_FIXED_DISABLED_STATE_DERIVED_FIELD : ATTRIBUTES_FOR_FIXED_DISABLED_STATE);
    }

    /**
     * READ_ONLY uses the inherited read-only set regardless of disabled state. Other input types
     * use the full fixed or variable set, including size.
     */
    public static HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributesForValidation(UserColumnInputType inputType, boolean variableDisabledState)
    {
        if(inputType == UserColumnInputType.READ_ONLY)
            return ATTRIBUTES_FOR_READ_ONLY_VALUE;
        else
            return variableDisabledState ? ATTRIBUTES_FOR_VARIABLE_DISABLED_STATE : ATTRIBUTES_FOR_FIXED_DISABLED_STATE;
    }

    public static String getDefaultSize(boolean isNumeric)
    {
        return isNumeric ? "10" : "60";
    }
}
