/*
 * Turns a text placeholder into HTML markup: either a read-only value or an input element inside a
 * wrapper div. defineReplacement resolves the style attributes first. It then picks one of two
 * public static builders by input type. The validator created here gets its allowed attributes
 * from getSupportedAttributesForValidation, so the attributes a page may set and the markup
 * emitted both depend on the same input type. Bound values are written as tokens from
 * BlockTagBase.create rather than as literal text.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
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
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class TextPlaceholder extends PropertyPlaceholderBase{
    private final String mOverrideValueRequestParamName;
    /**
     * The email flag takes precedence over numeric. mMandatory is kept apart from the mandatory
     * flag given to the superclass and controls only the required attribute.
     */
    private final boolean mEmail;
    private final boolean mNumeric;
    private final boolean mMandatory;
    
    /**
     * Attributes allowed for every input type except READ_ONLY. The set is filled from an EnumSet,
     * so it iterates in enum declaration order, not in the order listed.
     */
    private static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_EDITABLE_FIELD = new LinkedHashSet<CustomizableControlStyleAttributeBase> (EnumSet.of(
            CustomizableControlStyleAttribute.emptyvalueplaceholdertext, 
            CustomizableControlStyleAttribute.autocomplete, 
            CustomizableControlStyleAttribute.size,
            CustomizableControlStyleAttribute.styleid, 
            CustomizableControlStyleAttribute.styleclass
            ));
    
    /**
     * mandatory goes to the superclass, while mandatory2 is stored as mMandatory; the tag derives
     * mandatory2 from the input type being REQUIRED.
     */
    public TextPlaceholder(String hit, String aScopeName, String property, String aOverrideValueRequestParamName, boolean mandatory, UserColumnInputType inputType, boolean fixedDisabledState, String emptyValuePlaceholderText, String autoCompleteAttribute, boolean variableDisabledState, String defaultAttributes, String descriptionKey, boolean draftBlockContentResolverNeeded, BlockTagBase blockTag, boolean email, boolean numeric, boolean mandatory2 ){
        super(hit, aScopeName, property, mandatory, inputType, fixedDisabledState, emptyValuePlaceholderText, autoCompleteAttribute, variableDisabledState, defaultAttributes, descriptionKey, draftBlockContentResolverNeeded, blockTag);
        mOverrideValueRequestParamName = aOverrideValueRequestParamName;
        mEmail = email;
        mNumeric = numeric;
        mMandatory = mandatory2;
    }

    @Override
    protected AttributeValidatorBase createAttributeValidator() {
        return new TextPlaceholderAttributeValidator(mName, mInputType, mDisabled, mVariableDisabledState);
    }

    @Override
    protected BlockContent defineReplacement(ParsedAttributesBase parsedAttributes, PageBlockContentResolverBase pageBlockContentResolver, PlaceholderBase placeholderBase, String definedReplacement, boolean valueMandatory, PlaceholderContainerTag placeholderContainerTag, ListContainer record, CustomizationInfoProvider infoProvider, HttpServletRequest request, boolean checkErrors, CustomizationId customizationId) throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException {
        ParsedAttributesBase attributes = parsedAttributes;
        try {
            // An empty list means the page gave no attributes, so the default attribute string is
            // parsed instead. parsedAttributes itself must not be null. A validation failure
            // becomes ZXUnableToReplacePlaceholderException carrying the same error list.
            if (attributes.isEmpty()) {
                attributes = mAttributeValidator.parseAttributeList(mName, mDefaultAttributes, true);
            }
        } catch (AttributeValidationException ex) {
            throw new ZXUnableToReplacePlaceholderException(ex.mValidationErrors);
        }

        // styleid becomes the element id in both branches; when it is null, no id is written.
        final String btnID = attributes.get(CustomizableControlStyleAttribute.styleid);

        // Read-only fields render the bean value without a form control; every other input type
        // gets an editable input.
        if( mInputType == UserColumnInputType.READ_ONLY ){
            try {
                return new BlockContent(
                    getContentForReadOnlyValue( btnID, getStyleClass(attributes), mProperty, mForm, null ).toString()
                );
            } catch (JspException e) {
        	// no PageContext is passed here; the checked exception is rethrown as an Error
        	throw new Error(e);
            }
        }else{
            // aErrorField is true here, so an error marker for mProperty follows the input.
            return getContentForTextInputControl(attributes, true, null, btnID);
        }
    }

    /**
     * The span wrapper is written only when an id or a class is given; with both null the output
     * is the bare text. A null property yields "---" instead of a looked-up value. pageContext may
     * be null, which is what defineReplacement passes.
     */
    public static StringBuilder getContentForReadOnlyValue( final String btnID, final String btnClasses, final String mProperty, final String mForm, final PageContext pageContext) throws JspException {
        final StringBuilder sb = new StringBuilder();
        if( btnID != null || btnClasses != null ){
            sb.append("<span");
            if( btnID != null ){
                sb.append(" id");
                sb.append("=\"");
                sb.append(btnID);
                sb.append('"');
            }
            if( btnClasses != null ){
                sb.append(" class");
                sb.append("=\"");
                sb.append(btnClasses);
                sb.append('"');
            }
            sb.append('>');
        }

        if( mProperty != null ) {
            sb.append(
                    BlockTagBase.getTextReadOnlyContent(
                            pageContext,
                            BlockTagBase.createAttributes(
                                    mForm,
                                    mProperty)));
        }else{
            sb.append("---");
        }

        if( btnID != null || btnClasses != null ){
            sb.append("</span>");
        }

        return sb;
    }

    private BlockContent getContentForTextInputControl(ParsedAttributesBase parsedAttributes, boolean aErrorField, String aAdditionalAttributes, String btnID) {
        StringBuilder contentSd = getContentForText(parsedAttributes, mForm, btnID, mProperty, null, mDisabled, mEmptyValuePlaceholderText, mAutoCompleteAttribute, mOverrideValueRequestParamName, aErrorField, aAdditionalAttributes, mNumeric, mEmail, mMandatory);
        return new BlockContent(contentSd.toString());
    }

    /**
     * Builds the markup of a text input field inside a wrapper div.
     * @param parsedAttributes style attributes; can be null.
     * @param btnID value of the id attribute; can be null, if not needed.
     * @param numeric the field is rendered with type "number"
     * @param email the field is rendered with type "email"
     * @param mandatory the field gets the "required" attribute
     */
    public static StringBuilder getContentForText(final ParsedAttributesBase parsedAttributes, final String scopeName, final String btnID, final String property, final String defaultValue, final boolean disabled, final String emptyValuePlaceholderText, final String autoCompleteDefault, final String requestParamName, final boolean aErrorField, final String aAdditionalAttributes, final boolean numeric, final boolean email, boolean mandatory){
        // A missing property means no name attribute, so the field must then be disabled. This is
        // checked only when assertions are enabled.
        assert property != null || disabled;

        final StringBuilder sd = new StringBuilder();

        // wrapper div
        sd.append("<div class='mitevik_lma_inputWrapperTextField'>");
        sd.append("<input ");
        if (btnID != null) {
            sd.append("id=\"").append(btnID).append("\" ");
        }
        // If email and numeric are both true, the type is "email". Otherwise numeric picks
        // "number", and the fallback is "text".
        if( email ){
            sd.append("type=\"email\"");
        }else{
            sd.append("type=\"").append(numeric ? "number" : "text").append('"');
        }
        if( mandatory ){
            sd.append(" required");
        }
        // size has no fallback and is written only when the attributes carry it. autocomplete
        // below passes autoCompleteDefault as its fallback.
        String value = getStringAttribute(parsedAttributes, CustomizableControlStyleAttribute.size, null);
        if( value != null){
            sd.append(" size");
            sd.append("=\"");
            sd.append(value);
            sd.append('"');
        }
        value = getStringAttribute(parsedAttributes, CustomizableControlStyleAttribute.autocomplete, autoCompleteDefault);
        if( value != null){
            sd.append(" autocomplete");
            sd.append("=\"");
            sd.append(value);
            sd.append('"');
        }
        // The value comes from the first available source: a request-parameter token, then a bean
        // token from scopeName and property, then the HTML-encoded defaultValue. With none of
        // these, the output is value="".
        if( property != null ){
            sd.append(" name");
            sd.append("=\"");
            sd.append(property);
            sd.append('"');
            sd.append(" value=\"");
            if( requestParamName != null ){
                sd.append(BlockTagBase.create("#request:", requestParamName));
            }else if( scopeName != null ){
                sd.append(BlockTagBase.create("#bean:", scopeName, property));
            }else if( defaultValue != null ){
                sd.append(Util.encodeHTMLString(defaultValue));
            }
            sd.append('"');
        }

        // The class is taken from disabledclass or enabledclass according to the disabled flag,
        // with styleclass as the fallback. A null parsedAttributes makes the fallback null as
        // well.
        CustomizableControlStyleAttribute attributeName;
        if( disabled ){
            attributeName = CustomizableControlStyleAttribute.disabledclass;
        }else{
            attributeName = CustomizableControlStyleAttribute.enabledclass;
        }
        value = PropertyPlaceholderBase.getStringAttribute(parsedAttributes, attributeName, parsedAttributes == null ? null : parsedAttributes.get(CustomizableControlStyleAttribute.styleclass));

        if( value != null){
            sd.append(" class=\"");
            sd.append(value);
            sd.append('"');
        }
        // Placeholder text is evaluated only in the enabled branch, so a disabled field never gets
        // a placeholder attribute.
        if( disabled){
            sd.append(" disabled");
        }else{
            value = getStringAttribute(parsedAttributes, CustomizableControlStyleAttribute.emptyvalueplaceholdertext, emptyValuePlaceholderText);
            if( value != null){
                sd.append(" placeholder=\"");
                sd.append(value);
                sd.append('"');
            }
        }
        sd.append('>');

        // If aErrorField is true, the marker is tied to the property and aAdditionalAttributes is
        // ignored. Only without an error field do the additional attributes get a marker of their
        // own.
        if (aErrorField) {
            appendErrorFieldMarker(sd, false, property, null);
        }else if (aAdditionalAttributes != null) {
            appendErrorFieldMarker(sd, false, null, aAdditionalAttributes);
        }

        /// Close wrapping
        sd.append("</div>");
        return sd;
    }
    
    /**
     * The map holds disabledclass with its language-independent default. A READ_ONLY type gets an
     * empty map unless type-specific aliases are requested.
     */
    public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(UserColumnInputType aInputType, boolean createTypeSpecificAliases) {
        final HashMap<CustomizableControlStyleAttributeBase, String> res = new HashMap<> ();
        if( createTypeSpecificAliases || aInputType != UserColumnInputType.READ_ONLY ) {
            res.put(CustomizableControlStyleAttribute.disabledclass, CustomizableControlStyleAttribute.disabledclass.mLanguageIndependentDefault);
        }
        
        return res;
    }
    
    /**
     * READ_ONLY uses the inherited read-only set; every other type uses the editable-field set
     * above.
     */
    public static HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributesForValidation(UserColumnInputType aInputType) {
        if( aInputType == UserColumnInputType.READ_ONLY ) {
            return ATTRIBUTES_FOR_READ_ONLY_VALUE;
        }
        return ATTRIBUTES_FOR_EDITABLE_FIELD;
    }

}
