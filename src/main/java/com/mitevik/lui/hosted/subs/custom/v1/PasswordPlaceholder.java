/*
 * Replaces its template marker with an HTML password input. defineReplacement falls back to the
 * placeholder's default attribute list when the template gives no attributes. It then builds the
 * input tag from size, name, an optional bean-backed value, a style class and the disabled flag,
 * and follows it with an error marker for the property. Attribute checks are delegated to
 * PasswordPlaceholderAttributeValidator, and getSystemDefaultAttributes supplies the default size
 * and disabledclass values.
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

public class PasswordPlaceholder extends PropertyPlaceholderBase {
    public static final String PASSWORD_PLACEHOLDER = "********";

    /**
     * When true, the input gets a value attribute made from a #passwordBean: block tag for the
     * form and property.
     */
    private boolean mShowPasswordPlaceholder;

    public PasswordPlaceholder(String mName, String mForm, String mProperty, boolean mShowPasswordPlaceholder, boolean mDisabled, boolean mVariableDisabledState, String mDefaultAttributes, String mDescriptionKey, boolean mUseDraft, BlockTagBase mBlockTag) {
        // Passes null as forceValueAttr, true as required and REQUIRED as input type, so every
        // password placeholder is required whatever the tag says.
        super(mName, mForm, mProperty, null, true, UserColumnInputType.REQUIRED, mDisabled, mVariableDisabledState,
                mDefaultAttributes, mDescriptionKey, mUseDraft, mBlockTag);

        this.mShowPasswordPlaceholder = mShowPasswordPlaceholder;
    }

    @Override
    protected AttributeValidatorBase createAttributeValidator() {
        return new PasswordPlaceholderAttributeValidator(mName,
                mInputType,
                mDisabled,
                mVariableDisabledState);
    }

    @Override
    protected BlockContentBase defineReplacement(ParsedAttributesBase mParsedAttributes,
                                                 PageBlockContentResolverBase mResolver,
                                                 PlaceholderBase mParcedPlaceholderParent,
                                                 String mPageTemplate,
                                                 boolean mClearFieldMarkerNeeded,
                                                 PlaceholderContainerTag mParsedPlaceholderContainer,
                                                 ListContainer mList,
                                                 CustomizationInfoProvider mProvider,
                                                 HttpServletRequest mRequest,
                                                 boolean mFromDraft,
                                                 CustomizationId mCustomizationId)
            throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException {
        // With assertions enabled, a placeholder without a property must be disabled. The name
        // attribute and the error marker below are both skipped when the property is null.
        assert mProperty != null || mDisabled;

        try {
            // Attributes from the template take precedence, and the default attribute list is
            // parsed only when none were given. A parse failure becomes
            // ZXUnableToReplacePlaceholderException carrying the validation errors.
            if (mParsedAttributes.isEmpty())
                mParsedAttributes = mAttributeValidator.parseAttributeList(mName, mDefaultAttributes, true);
        } catch (AttributeValidationException x) {
            throw new ZXUnableToReplacePlaceholderException(x.mValidationErrors);
        }

        StringBuilder mBuffer = new StringBuilder();
        mBuffer.append("<input type=\"password\"");

        // Size falls back to DEFAULT_TEXT_SIZE, giving size="60" when no size attribute is set.
        mBuffer.append(" size=\"").append(
                getStringAttribute(mParsedAttributes, CustomizableControlStyleAttribute.size, DEFAULT_TEXT_SIZE)
        ).append('"');
        if (mProperty != null) {
            mBuffer.append(" name=\"").append(mProperty).append('"');
        }

        if (mShowPasswordPlaceholder) {
            mBuffer.append(" value=\"");
            // The value is a block tag built from the form and property names, not a literal
            // password.
            mBuffer.append(BlockTagBase.create("#passwordBean:", mForm, mProperty));
            mBuffer.append('"');
        }

        // Uses disabledclass or enabledclass depending on mDisabled, falling back to styleclass;
        // no class attribute is written when none of these is set.
        String mStyleClass = getStyleClass(mParsedAttributes);
        if (mStyleClass != null) {
            mBuffer.append(" class=\"").append(mStyleClass).append('"');
        }

        if (mDisabled)
            mBuffer.append(" disabled");

        mBuffer.append('>');

        // Not table-based; with a property this appends a #errors: block tag for it, and with no
        // property nothing is appended.
        appendErrorFieldMarker(mBuffer, false, mProperty, null);

        return new BlockContent(mBuffer.toString());

    }

    /**
     * Builds a new map on each call, so callers can change it without affecting others.
     * disabledclass takes that attribute's language-independent default.
     */
    public static EnumMap<CustomizableControlStyleAttribute, String> getSystemDefaultAttributes() {
        EnumMap<CustomizableControlStyleAttribute, String> mAttributes = new EnumMap<CustomizableControlStyleAttribute, String>(CustomizableControlStyleAttribute.class);
        mAttributes.put(CustomizableControlStyleAttribute.size, DEFAULT_TEXT_SIZE);
        mAttributes.put(CustomizableControlStyleAttribute.disabledclass, CustomizableControlStyleAttribute.disabledclass.mLanguageIndependentDefault);
        return mAttributes;
    }

}
