/*
 * Builds the HTML for a required password input inside a wrapper div. The tag class supplies the
 * settings, and the attribute validator built from the same name, input type and disabled flags
 * parses the default attribute string. That parsing happens when a placeholder arrives with no
 * attributes of its own. The resulting attributes select the id, size, autocomplete, class and
 * placeholder text, and the input is followed by an error marker for the property.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.util.EnumMap;

import javax.servlet.http.HttpServletRequest;

public class PasswordPlaceholder
    extends PropertyPlaceholderBase
{
    /**
     * If set to true, the input gets a value placeholder for the form property.
     */
    private boolean mShowPasswordPlaceholder ;

    public PasswordPlaceholder(
        String pName,
        String pForm,
        String pProperty,
        boolean pShowPasswordPlaceholder,
        boolean pDisabled,
        boolean pVariableDisabledState,
        String pEmptyValuePlaceholderText,
        String pAutoCompleteAttribute,
        String pDefaultAttributes,
        String pDescriptionKey,
        boolean pDraft,
        BlockTagBase pBlockTag
    )
    {
        // The base class always receives a fixed true and UserColumnInputType.REQUIRED, so a
        // password field is required whatever the tag was given.
        super(
            pName,
            pForm,
            pProperty,
            true,
            UserColumnInputType.REQUIRED,
            pDisabled,
            pEmptyValuePlaceholderText,
            pAutoCompleteAttribute,
            pVariableDisabledState,
            pDefaultAttributes,
            pDescriptionKey,
            pDraft,
            pBlockTag
        ) ;

        mShowPasswordPlaceholder = pShowPasswordPlaceholder ;
    }

    @Override
    protected AttributeValidatorBase createAttributeValidator()
    {
        // The validator gets the same name, input type and disabled settings that the base
        // constructor stored, so default attributes are parsed under the same rules.
        return new PasswordPlaceholderAttributeValidator(mName, mInputType, mDisabled, mVariableDisabledState) ;
    }

    protected BlockContent defineReplacement
    (
        ParsedAttributesBase pParsedAttributes,
        PageBlockContentResolverBase pBlockContentResolver,
        PlaceholderBase pPlaceholder,
        String pResolverPrefix,
        boolean pUseDraftResolver,
        PlaceholderContainerTag pPlaceholderContainerTag,
        ListContainer pListContainer,
        CustomizationInfoProvider pCustomizationInfoProvider,
        HttpServletRequest pRequest,
        boolean pRepeated,
        CustomizationId pCustomizationId
    )
        throws
            ZXUnableToReplacePlaceholderException,
            PageBlockContentResolverBase.PlaceholderReplacementException,
            PageBlockContentResolverBase.InvalidPlaceholderException,
            InternalServerException
    {
        // A field may only lack a property name when it is disabled, and this check runs only with
        // assertions enabled.
        assert(mProperty != null || mDisabled) ;

        ParsedAttributesBase lParsedAttributes = pParsedAttributes ;
        try
        {
            // no attributes given: use default ones from attribute string
            if (lParsedAttributes.isEmpty())
            {
                // parse default attributes
                lParsedAttributes =
                    mAttributeValidator.parseAttributeList(mName, mDefaultAttributes, true) ;
            }
        }
        catch (AttributeValidationException lException)
        {
            // Validation errors found in the default attribute string are carried into the
            // replacement exception, so a bad default list stops rendering instead of producing an
            // input.
            throw new ZXUnableToReplacePlaceholderException(lException.mValidationErrors) ;
        }

        // write HTML code
        StringBuilder lBuilder = new StringBuilder() ;

        lBuilder.append("<div class='mitevik_lma_inputWrapperTextField'>") ;
        // The required attribute is always written, in line with the REQUIRED input type.
        lBuilder.append("<input type=\"password\" required") ; 

        // The style id, if present, becomes the element id, and size is written only when given.
        String lStyleId = lParsedAttributes.get(CustomizableControlStyleAttribute.styleid) ;
        if (lStyleId != null)
        {
            lBuilder.append(" id=\"").append(lStyleId).append('"') ;
        }

        String lSize = getStringAttribute(lParsedAttributes, CustomizableControlStyleAttribute.size, null) ;
        if (lSize != null)
        {
            lBuilder.append(" size=\"").append(lSize).append('"') ;
        }

        // The tag's autocomplete value is passed as the default argument. For example, a tag value
        // of off with no autocomplete attribute writes autocomplete="off".
        String lAutoComplete =
            getStringAttribute(lParsedAttributes, CustomizableControlStyleAttribute.autocomplete, mAutoCompleteAttribute) ;
        if (lAutoComplete != null)
        {
            lBuilder.append(" autocomplete=\"").append(lAutoComplete).append('"') ;
        }

        // Without a property the input has no name, which is allowed only for disabled fields per
        // the assertion above.
        if (mProperty != null)
        {
            lBuilder.append(" name=\"").append(mProperty).append('"') ;
        }

        // The value is a #passwordBean: block tag built from the form and property, not literal
        // password text.
        if (mShowPasswordPlaceholder)
        {
            lBuilder.append(" value=\"") ;
            lBuilder.append(BlockTagBase.create("#passwordBean:", mForm, mProperty)) ;
            lBuilder.append('"') ;
        }

        // When getStyleClass returns null, no class attribute is written.
        String lMergedStyleClass = getStyleClass(lParsedAttributes) ;

        if (lMergedStyleClass != null)
        {
            lBuilder.append(" class=\"").append(lMergedStyleClass).append('"') ;
        }

        // A disabled field never gets placeholder text. An enabled one uses the attribute's text,
        // with the tag's text passed as the default.
        if (mDisabled)
        {
            lBuilder.append(" disabled") ;
        }
        else
        {
            String lEmptyValuePlaceholderText =
                getStringAttribute(lParsedAttributes, CustomizableControlStyleAttribute.emptyvalueplaceholdertext, mEmptyValuePlaceholderText) ;
            if (lEmptyValuePlaceholderText != null)
            {
                lBuilder.append(" placeholder=\"").append(lEmptyValuePlaceholderText).append('"') ;
            }
        }

        lBuilder.append('>') ;

        // The error marker sits after the input and inside the wrapper div, keyed by the property
        // name.
        appendErrorFieldMarker(
            lBuilder,
            false,
            mProperty,
            null
        ) ;

        lBuilder.append("</div>") ;

        return new BlockContent(lBuilder.toString()) ;
    }

    /**
     * Each call returns a new map holding only disabledclass, set to its language-independent
     * default, so a caller can change it without affecting other calls.
     */
    public static EnumMap<CustomizableControlStyleAttribute, String> getSystemDefaultAttributes()
    {
        EnumMap<CustomizableControlStyleAttribute, String> lSystemDefaultAttributes =
            new EnumMap<CustomizableControlStyleAttribute, String>(CustomizableControlStyleAttribute.class);

        // set default for disabledclass
        lSystemDefaultAttributes.put(
            CustomizableControlStyleAttribute.disabledclass,
            CustomizableControlStyleAttribute.disabledclass.mLanguageIndependentDefault
        ) ;

        return lSystemDefaultAttributes ;
    }
}
