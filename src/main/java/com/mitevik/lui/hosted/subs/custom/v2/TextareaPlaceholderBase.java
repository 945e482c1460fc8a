/*
 * Renders a textarea placeholder as a textarea element inside a wrapper div, followed by an error
 * marker. defineReplacement resolves the style attributes and writes the element's attributes. It
 * then chooses the text: the defined replacement if present, else the subclass's getDefaultValue.
 * That text is run through the page resolver so nested placeholders are replaced, and the nested
 * placeholders it reports are returned with the markup. Without any text, the content is a plain
 * bean token for the form and property.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.util.EnumMap;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public abstract class TextareaPlaceholderBase extends CustomPlaceholderBase {

    /**
     * Scope name of the bean; together with mProperty it forms the bean token that supplies or
     * backs the textarea content.
     */
    protected final String mForm;
    protected final String mProperty;
    protected final String mDefaultAttributes;
    /**
     * Fallback placeholder text, used only when the attributes carry no emptyvalueplaceholdertext.
     */
    protected String mEmptyValuePlaceholderText;

    protected TextareaPlaceholderBase(String hit, boolean mandatory, boolean variableEditabilityState, String descriptionKey, boolean draftBlockContentResolverNeeded, BlockTagBase blockTag, String aScopeName, String property, String defaultAttributes, String emptyValuePlaceholderText ) {
        // Delegates to the full constructor, passing mandatory as the disabled flag as well.
        this(hit, mandatory, mandatory, variableEditabilityState, descriptionKey, draftBlockContentResolverNeeded, blockTag, aScopeName, property, defaultAttributes, emptyValuePlaceholderText);
    }

    protected TextareaPlaceholderBase(String hit, boolean mandatory, boolean disabled, boolean variableEditabilityState, String descriptionKey, boolean draftBlockContentResolverNeeded, BlockTagBase blockTag, String aScopeName, String property, String defaultAttributes, String emptyValuePlaceholderText ) {
        super(hit, mandatory, disabled, variableEditabilityState, descriptionKey, draftBlockContentResolverNeeded, blockTag);
        mForm = aScopeName;
        mProperty = property;
        mDefaultAttributes = defaultAttributes;
        mEmptyValuePlaceholderText = emptyValuePlaceholderText;

    }

    /**
     * Editable textareas get cols, rows and disabledclass with their language-independent
     * defaults; READ_ONLY gets an empty map.
     */
    public static EnumMap<CustomizableControlStyleAttribute, String> getSystemDefaultAttributes(UserColumnInputType aInputType) {
        final EnumMap<CustomizableControlStyleAttribute, String> res = new EnumMap<>(CustomizableControlStyleAttribute.class);
        if( aInputType != UserColumnInputType.READ_ONLY ) {
            res.put(CustomizableControlStyleAttribute.cols, CustomizableControlStyleAttribute.cols.mLanguageIndependentDefault);
            res.put(CustomizableControlStyleAttribute.rows, CustomizableControlStyleAttribute.rows.mLanguageIndependentDefault);
            res.put(CustomizableControlStyleAttribute.disabledclass, CustomizableControlStyleAttribute.disabledclass.mLanguageIndependentDefault);
        }

        return res;

    }
    
    @Override
    protected AttributeValidatorBase createAttributeValidator() {
        // A null input type and a false variable state make the validator accept the
        // fixed-disabled-state set: cols, rows, styleclass, styleid and emptyvalueplaceholdertext.
        return new TextareaPlaceholderAttributeValidator(mName, null, false, false);
    }

    /**
     * Subclasses supply the text used when no replacement was defined; null leaves the textarea
     * bound to the bean value alone.
     */
    protected abstract String getDefaultValue(ListContainer record, CustomizationId customizationId) throws InternalServerException;

    @Override
    protected BlockContent defineReplacement(ParsedAttributesBase parsedAttributes, PageBlockContentResolverBase pageBlockContentResolver, PlaceholderBase placeholderBase, String definedReplacement, boolean valueMandatory, PlaceholderContainerTag placeholderContainerTag, ListContainer record, CustomizationInfoProvider infoProvider, HttpServletRequest request, boolean checkErrors, CustomizationId customizationId) throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException, DropInElementCache.DropInReplacementException, InvalidRecursiveReplacementException, AttributeValidationException {
        ParsedAttributesBase attributes = parsedAttributes;
        try {
            // An empty list means no attributes were given on the page, so the default attribute
            // string is parsed. A validation failure becomes ZXUnableToReplacePlaceholderException
            // with the same errors.
            if (attributes.isEmpty()) {
                attributes = mAttributeValidator.parseAttributeList(mName, mDefaultAttributes, true);
            }
        } catch (AttributeValidationException ex) {
            throw new ZXUnableToReplacePlaceholderException(ex.mValidationErrors);
        }

        final StringBuilder sb = new StringBuilder();

        // wrapper div
        sb.append("<div class='mitevik_lma_inputWrapperTextField'>");

        sb.append("<textarea");
        String value = attributes.get(CustomizableControlStyleAttribute.styleid);
        if( value != null ){
            sb.append(" id");
            sb.append("=\"");
            sb.append(value);
            sb.append('"');
        }
        // cols and rows are always written, falling back to their language-independent defaults
        // when the attributes do not set them.
        sb.append(" cols=\"").append(PropertyPlaceholderBase.getStringAttribute(attributes, CustomizableControlStyleAttribute.cols, CustomizableControlStyleAttribute.cols.mLanguageIndependentDefault) ).append('\"');
        sb.append(" rows=\"").append(PropertyPlaceholderBase.getStringAttribute(attributes, CustomizableControlStyleAttribute.rows, CustomizableControlStyleAttribute.rows.mLanguageIndependentDefault) ).append('\"');
        sb.append(" name=\"").append(mProperty).append('\"');
        value = PropertyPlaceholderBase.getStyleClass(attributes, false);
        if( value != null){
            sb.append(" class=\"");
            sb.append(value);
            sb.append('\"');
        }
        value = PropertyPlaceholderBase.getStringAttribute(attributes, CustomizableControlStyleAttribute.emptyvalueplaceholdertext, mEmptyValuePlaceholderText);
        if( value != null){
            sb.append(" placeholder=\"");
            sb.append(value);
            sb.append('\"');
        }

        sb.append('>');

        // Starts empty, so a textarea without text returns no nested placeholders; it is replaced
        // below by those the resolver found.
        Hashtable<String, PlaceholderBase> nestedIteratedTables = new Hashtable<>();

        final String ftValue;
        if( definedReplacement != null ){
            ftValue = definedReplacement;
        }else{
            ftValue = getDefaultValue(record, customizationId);
        }

        // With text, the bean token carries it as the default for the property; without text, the
        // plain bean token is used.
        if( ftValue != null ){

            // The text is resolved like page content. When no placeholderBase was passed, this
            // placeholder serves as the context. Only the content and placeholders of the result
            // are used.
            final BlockContentBase textBC = pageBlockContentResolver.doReplacements(ftValue, record, valueMandatory, placeholderBase == null ? this : placeholderBase, null, customizationId, placeholderContainerTag, request, false, checkErrors);
            nestedIteratedTables = textBC.getmPlaceholders();

            // Only one leading break is removed: "\r\nHello" becomes "Hello" and "\n\nHi" becomes
            // "\nHi". "\r\n" fails the first test because it starts with '\r'.
            String text = textBC.getmContent();

            /// Strip one leading line break, if present.
            if( text.startsWith("\n") ){
                text = text.substring(1);
            }else if( text.startsWith("\r\n") ){
                text = text.substring(2);
            }

            sb.append(
                BlockTagBase.create(
                    "#beanWithDefault:",
                    mForm, mProperty, text));
        }else{
            sb.append(
                BlockTagBase.create(
                    "#bean:",
                    mForm, mProperty));
        }
        sb.append("</textarea>");

        // The marker is appended unconditionally for mProperty.
        PropertyPlaceholderBase.appendErrorFieldMarker(sb, false, mProperty, null);

        /// Close wrapping
        sb.append("</div>");

        return new BlockContent(sb.toString(), nestedIteratedTables);
    }


}
