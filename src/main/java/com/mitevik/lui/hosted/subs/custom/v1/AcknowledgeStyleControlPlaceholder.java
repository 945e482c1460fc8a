/*
 * Builds the acknowledge-style control as a dropdown or radio group with four options, one for
 * each ListservListAcknowledgeType value. defineReplacement uses the placeholder's default
 * attribute string when the tag has no attributes, then calls the static getContent. getContent
 * fills a SingleSelectionDescriptor with the four options and, when there is no list container,
 * returns a dynamic placeholder; otherwise it renders a select tag or a radio grid.
 * getSystemDefaultAttributes produces a matching attribute map from bundle texts, for use as
 * defaults.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.ListservListAcknowledgeType;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class AcknowledgeStyleControlPlaceholder extends PropertyPlaceholderBase {

    /**
     * These four message keys are passed to every option in getContent and supply the label texts
     * in getSystemDefaultAttributes.
     */
    public static final String NONE_TEXT_KEY = "hosted/subs.msg.acknowledgeStyleDefaultTextNone";
    public static final String SHORT_CONFIRMATION_TEXT_KEY = "hosted/subs.msg.acknowledgeStyleDefaultTextShortConfirmation";
    public static final String MESSAGE_COPY_TEXT_KEY = "hosted/subs.msg.acknowledgeStyleDefaultTextMessageCopy";
    public static final String MESSAGE_COPY_AND_CONFIRMATION_TEXT_KEY = "hosted/subs.msg.acknowledgeStyleDefaultTextMessageCopyAndConfirmation";

    /**
     * Used when the type attribute is absent, both here and in the validator.
     */
    public static final CustomizableControlType DEFAULT_TYPE = CustomizableControlType.dropdown;
    /**
     * Separator between radio buttons when the attributes give none.
     */
    protected static final String DEFAULT_SEPARATOR = "<br>";

    /**
     * Returned by the validator as the set of permitted control types.
     */
    public static final EnumSet<CustomizableControlType> ALLOWED_TYPES = EnumSet.of(
        CustomizableControlType.dropdown,
        CustomizableControlType.radiobuttons
    );

    @Override
    protected AttributeValidatorBase createAttributeValidator() {
        // The validator receives this placeholder's name, input type and disabled flags.
        return new AcknowledgeStyleControlPlaceholderAttributeValidator(mName, mInputType, mDisabled, mVariableDisabledState);
    }

    public AcknowledgeStyleControlPlaceholder(String name, String form, String property,
                                              boolean isAllowedInTextMode,
                                              UserColumnInputType inputType,
                                              boolean isDisabledAllowed,
                                              boolean isVariableDisabledStateAllowed,
                                              String defaultAttributes,
                                              String descriptionKey,

                                              boolean isDraftBlockContentResolverNeeded,
                                              BlockTagBase blockTag) {
        // Passes null as the fourth argument of the superclass constructor.
        super(name, form, property, null, isAllowedInTextMode, inputType, isDisabledAllowed, isVariableDisabledStateAllowed, defaultAttributes, descriptionKey, isDraftBlockContentResolverNeeded, blockTag);
    }

    @Override
    protected BlockContentBase defineReplacement(ParsedAttributesBase attributes, PageBlockContentResolverBase pageBlockContentResolver, PlaceholderBase parentPlaceholder, String originalText, boolean convertToText, PlaceholderContainerTag parentPlaceholderTag,
                                                 ListContainer listContainer, CustomizationInfoProvider infoProvider, HttpServletRequest request, boolean ignoreDocument, CustomizationId customId)
            throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException {
        try {
            if (attributes.isEmpty()) {
                // A tag with no attributes is treated as if it carried the default attribute
                // string, parsed with the flag set to true.
                attributes = mAttributeValidator.parseAttributeList(mName, mDefaultAttributes, true);
            }

            // These assertions are checked only when the JVM runs with assertions enabled.
            assert (mProperty != null);
            assert (!mDisabled);

            // Passes null as the list container, so getContent always returns the
            // dynamic-placeholder form here; listContainer only chooses the subscriber page
            // bundle.
            return getContent(mForm, mProperty, null, attributes, HostedUtil.getSubscriberPageBundle(listContainer), null, null);

        } catch (AttributeValidationException e) {
            // Validation errors become a ZXUnableToReplacePlaceholderException carrying the same
            // error list.
            throw new ZXUnableToReplacePlaceholderException(e.mValidationErrors);
        } catch (InternalServerException | JspException e) {
            // Both exception types are wrapped in an Error, so they leave this method unchecked.
            throw new Error("Not supposed to happen", e);
        }
    }

    /**
     * Shared entry point; a null listContainer yields the dynamic placeholder and ignores
     * pageContext and preselected.
     */
    public static BlockContentBase getContent(String form, String property, ListContainer listContainer, ParsedAttributesBase attributes, ResourceBundle bundle, PageContext pageContext, SelectionDescriptorBase.ZPreselectedValueWrapper preselected) throws InternalServerException, JspException {
        SingleSelectionDescriptor singleSelectionDescriptor = new SingleSelectionDescriptor(property, form);

        String typeString = attributes.get(CustomizableControlStyleAttribute.type);
        // A type string that is not a constant name makes valueOf throw IllegalArgumentException.
        CustomizableControlType type = typeString == null ? DEFAULT_TYPE : CustomizableControlType.valueOf(typeString);

        // Positions 0 to 3 fix the option order. Each option gets its acknowledge type's string as
        // value, plus the attribute text and the bundle key.
        singleSelectionDescriptor.addOptionParam(0, ListservListAcknowledgeType.NONE.toString(), attributes.get(CustomizableControlStyleAttribute.none), bundle, NONE_TEXT_KEY, false);
        singleSelectionDescriptor.addOptionParam(1, ListservListAcknowledgeType.SHORT_CONFIRMATION.toString(), attributes.get(CustomizableControlStyleAttribute.shortconfirmation), bundle, SHORT_CONFIRMATION_TEXT_KEY, false);
        singleSelectionDescriptor.addOptionParam(2, ListservListAcknowledgeType.MESSAGE_COPY.toString(), attributes.get(CustomizableControlStyleAttribute.messagecopy), bundle, MESSAGE_COPY_TEXT_KEY, false);
        singleSelectionDescriptor.addOptionParam(3, ListservListAcknowledgeType.MESSAGE_COPY_AND_CONFIRMATION.toString(), attributes.get(CustomizableControlStyleAttribute.messagecopyandconfirmation), bundle, MESSAGE_COPY_AND_CONFIRMATION_TEXT_KEY, false);

        // Only radio buttons take a separator; a dropdown ignores any separator attribute.
        if (type == CustomizableControlType.radiobuttons) {
            String separator = attributes.get(CustomizableControlStyleAttribute.separator);

            singleSelectionDescriptor.setRadioSeparator(separator != null
                ? separator
                : DEFAULT_SEPARATOR
            );
        }


        if (listContainer == null) {
            // The boolean tells the dynamic placeholder whether to render as radio buttons.
            return new BlockContent(singleSelectionDescriptor.getDynamicPlaceholder(type == CustomizableControlType.radiobuttons, false));
        }

        // A dropdown renders a select tag and every other type renders a radio grid.
        if (type == CustomizableControlType.dropdown) {
            return new BlockContent(singleSelectionDescriptor.getSelectTag(false, listContainer, null, pageContext, preselected, null, false));
        } else {
            return new BlockContent(singleSelectionDescriptor.getRadioGrid(listContainer, null, pageContext, preselected, null, false));
        }

    }

    /**
     * Uses the default type, the dropdown.
     */
    public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(ResourceBundle bundle) {
        return getSystemDefaultAttributes(bundle, null);
    }

    /**
     * A null type falls back to DEFAULT_TYPE. A dropdown gets five entries (type plus four
     * labels), and radio buttons add the separator for six. A key missing from the bundle makes
     * getString throw MissingResourceException.
     */
    public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(ResourceBundle bundle, CustomizableControlType type) {
        if (type == null) {
            type = DEFAULT_TYPE;
        }

        HashMap<CustomizableControlStyleAttributeBase, String> attributes = new HashMap<>();

        attributes.put(CustomizableControlStyleAttribute.type, type.toString());
        attributes.put(CustomizableControlStyleAttribute.none, bundle.getString(NONE_TEXT_KEY));
        attributes.put(CustomizableControlStyleAttribute.shortconfirmation, bundle.getString(SHORT_CONFIRMATION_TEXT_KEY));
        attributes.put(CustomizableControlStyleAttribute.messagecopy, bundle.getString(MESSAGE_COPY_TEXT_KEY));
        attributes.put(CustomizableControlStyleAttribute.messagecopyandconfirmation, bundle.getString(MESSAGE_COPY_AND_CONFIRMATION_TEXT_KEY));

        if (type == CustomizableControlType.radiobuttons) {
            attributes.put(CustomizableControlStyleAttribute.separator, DEFAULT_SEPARATOR);
        }

        return attributes;
    }

}
