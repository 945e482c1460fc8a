/*
 * Renders a form property as an editable `<textarea>` whose cols, rows and class come from parsed
 * attributes or enum defaults. The body is the bean value tag for the form and property, followed
 * by an error marker for that property. As with text placeholders, defaults from the placeholder
 * definition are parsed only when no attributes were written on the placeholder.
 * `getSystemDefaultAttributes` reports the cols, rows and disabledclass defaults for non-read-only
 * columns.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.util.EnumMap;

import javax.servlet.http.HttpServletRequest;

public class TextareaPlaceholder extends PropertyPlaceholderBase
{
    public TextareaPlaceholder(String name, String form, String property, boolean placeholderRequired, String defaultAttributes, String descriptionKey, boolean draftBlockContentResolverNeeded, BlockTagBase inBlockTag)
    {
        // Passes no forced value, a null input type, and false for both disabled and variable
        // disabled state. The textarea is therefore always rendered editable, and the validator
        // sees the fixed-state rules.
        super(name, form, property, null, placeholderRequired, null, false, false, defaultAttributes, descriptionKey, draftBlockContentResolverNeeded, inBlockTag);
    }

    protected AttributeValidatorBase createAttributeValidator()
    {
        return new TextareaPlaceholderAttributeValidator(mName, mInputType, mDisabled, mVariableDisabledState);
    }

    protected BlockContentBase defineReplacement(ParsedAttributesBase parsedAttributes, PageBlockContentResolverBase pageBlockContentResolver, PlaceholderBase parentPlaceholder, String parentPlaceholderName, boolean isNestedPlaceholder, PlaceholderContainerTag childBasedPlaceholders, ListContainer listContainer, CustomizationInfoProvider customizationInfo, HttpServletRequest request, boolean inDraftMode, CustomizationId customizationId) throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException
    {
        try
        {
            if(parsedAttributes.isEmpty())
            {
                //if no attribute definition on the placeholder itself, use default attributes if any
                parsedAttributes = mAttributeValidator.parseAttributeList(mName, mDefaultAttributes, true);
            }
        }
        catch (AttributeValidationException e)
        {
            // Errors in the default attribute string stop the replacement instead of producing
            // partial markup.
            throw new ZXUnableToReplacePlaceholderException((e).mValidationErrors);
        }

        StringBuilder result = new StringBuilder();
        result.append("<textarea");
        // Missing cols or rows fall back to the enum's language-independent defaults, so both
        // attributes are always written.
        result.append(" cols=\"").append(getStringAttribute(parsedAttributes, CustomizableControlStyleAttribute.cols, CustomizableControlStyleAttribute.cols.mLanguageIndependentDefault)).append('"');
        result.append(" rows=\"").append(getStringAttribute(parsedAttributes, CustomizableControlStyleAttribute.rows, CustomizableControlStyleAttribute.rows.mLanguageIndependentDefault)).append('"');

        result.append(" name=\"").append(mProperty).append('"');

        String styleClass = getStyleClass(parsedAttributes);
        if(styleClass != null)
            result.append(" class=\"").append(styleClass).append('"');
        result.append('>');

        result.append(BlockTagBase.create("#bean:", mForm, mProperty));
        result.append("</textarea>");
        // The marker follows the closing tag and is bound to the same property as the field's
        // name.
        appendErrorFieldMarker(result, false, mProperty, null);

        return new BlockContent(result.toString());
    }


    /**
     * A READ_ONLY input type yields an empty map. Any other value, null included, yields cols,
     * rows and disabledclass with their language-independent defaults.
     */
    public static EnumMap<CustomizableControlStyleAttribute, String> getSystemDefaultAttributes(UserColumnInputType inputType)
    {
        EnumMap<CustomizableControlStyleAttribute, String> result = new EnumMap<CustomizableControlStyleAttribute, String>(CustomizableControlStyleAttribute.class);
        if(inputType != UserColumnInputType.READ_ONLY)
        {
            result.put(CustomizableControlStyleAttribute.cols, CustomizableControlStyleAttribute.cols.mLanguageIndependentDefault);
            result.put(CustomizableControlStyleAttribute.rows, CustomizableControlStyleAttribute.rows.mLanguageIndependentDefault);
            result.put(CustomizableControlStyleAttribute.disabledclass, CustomizableControlStyleAttribute.disabledclass.mLanguageIndependentDefault);
        }
        return result;
    }
}
