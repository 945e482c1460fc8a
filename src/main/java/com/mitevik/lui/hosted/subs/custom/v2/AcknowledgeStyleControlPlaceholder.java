/*
 * Builds the acknowledgement-style choice control, which offers four fixed options (NONE,
 * SHORT_CONFIRMATION, MESSAGE_COPY, MESSAGE_COPY_AND_CONFIRMATION) as a dropdown by default or as
 * radio buttons. defineReplacement falls back to the placeholder's default attributes when none
 * were given, then calls the static getContent. getContent emits a dynamic placeholder string when
 * it has no customization draft, and otherwise renders a select tag or a radio grid.
 * getSystemDefaultAttributes builds the default attribute map, taking option labels from the same
 * resource keys that getContent passes for each option.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.ListservListAcknowledgeType;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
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

public class AcknowledgeStyleControlPlaceholder extends PropertyPlaceholderBase
{
    /**
     * Resource keys for the four option labels. Both getContent and getSystemDefaultAttributes use
     * them.
     */
    public static final String NONE_TEXT_KEY =
        "hosted/subs.msg.acknowledgeStyleDefaultTextNone";
    public static final String SHORT_CONFIRMATION_TEXT_KEY =
        "hosted/subs.msg.acknowledgeStyleDefaultTextShortConfirmation";
    public static final String MESSAGE_COPY_TEXT_KEY =
        "hosted/subs.msg.acknowledgeStyleDefaultTextMessageCopy";
    public static final String MESSAGE_COPY_AND_CONFIRMATION_TEXT_KEY =
        "hosted/subs.msg.acknowledgeStyleDefaultTextMessageCopyAndConfirmation";
    /**
     * Used when the type attribute is absent and returned by the validator as its default.
     */
    public static final CustomizableControlType DEFAULT_TYPE = 
        CustomizableControlType.dropdown;
    /**
     * Put between radio buttons when no separator attribute is given.
     */
    protected static final String DEFAULT_SEPARATOR = "<br>";

    /**
     * Only these two control types are offered to the validator.
     */
    public static final EnumSet<CustomizableControlType> ALLOWED_TYPES = 
        EnumSet.of(CustomizableControlType.dropdown, 
        CustomizableControlType.radiobuttons);

    public AcknowledgeStyleControlPlaceholder(String name, String form, 
        String property, boolean required, UserColumnInputType inputType, 
        boolean disabled, boolean variableDisabledState, 
        String defaultAttributes, String descriptionKey, 
        boolean draftPageBlockContentResolverNeeded, BlockTagBase blockTag)
    {
        // No data type or predefined type, since the control is not backed by a user column.
        super(name, form, property, required, inputType, disabled, 
            null    /* dataType */, 
            null    /* predefinedType */, 
            variableDisabledState, defaultAttributes, descriptionKey, 
            draftPageBlockContentResolverNeeded, blockTag);
    }

    @Override
    protected AttributeValidatorBase createAttributeValidator()
    {
        return new AcknowledgeStyleControlPlaceholderAttributeValidator(
            mName, mInputType, mDisabled ,mVariableDisabledState);
    }

    @Override
    protected BlockContent defineReplacement(ParsedAttributesBase attributes, 
            PageBlockContentResolverBase resolver, 
            PlaceholderBase placeholder, 
            String replacementString, boolean editing, 
            PlaceholderContainerTag placeholderContainerTag, 
            ListContainer customizationDraft, 
            CustomizationInfoProvider customizationInfoProvider, 
            HttpServletRequest request, boolean previewing, 
            CustomizationId customizationId)
        throws ZXUnableToReplacePlaceholderException, 
        PageBlockContentResolverBase.PlaceholderReplacementException, 
        PageBlockContentResolverBase.InvalidPlaceholderException, 
        InternalServerException
    {
        try
        {
            // An empty attribute set is replaced by the parsed default attributes. A parse failure
            // surfaces as ZXUnableToReplacePlaceholderException carrying the validation errors.
            if (attributes.isEmpty())
            {
                attributes = mAttributeValidator.parseAttributeList(mName, 
                    mDefaultAttributes, true);
            }
            assert mProperty != null;
            assert !mDisabled;

            // The third argument fills getContent's customizationDraft parameter with null, so
            // getContent takes its dynamic-placeholder branch. The bundle is still taken from this
            // method's customizationDraft.
            return getContent(mForm, mProperty, null /* preselectedField */, 
                attributes, HostedUtil.getSubscriberPageBundle(customizationDraft), 
                null, null);
        }
        catch (AttributeValidationException eValidate)
        {
            throw new ZXUnableToReplacePlaceholderException(
                eValidate.mValidationErrors);
        }
        catch (InternalServerException e)
        {
            // Checked exceptions from getContent are rethrown as Error, so callers see them as
            // unchecked.
            throw new Error("Not supposed to happen", e);
        }
        catch (JspException e)
        {
            throw new Error("Not supposed to happen", e);
        }
    }

    public static BlockContent getContent(String form, String property, 
        ListContainer customizationDraft, 
        ParsedAttributesBase attributes, ResourceBundle bundle, 
        PageContext pageContext, 
        SelectionDescriptorBase.ZPreselectedValueWrapper preselectedValueWrapper)
        throws InternalServerException, JspException
    {
        String name = property;

        // The select name is the property itself, and the optional styleid attribute is passed to
        // the descriptor.
        SingleSelectionDescriptor d = 
            new SingleSelectionDescriptor(name, form, 
            attributes.get(CustomizableControlStyleAttribute.styleid));

        String typeStr = attributes.get(CustomizableControlStyleAttribute.type);
        // A missing type gives dropdown. An unknown name makes valueOf throw
        // IllegalArgumentException.
        CustomizableControlType type = typeStr == null ? DEFAULT_TYPE : 
            CustomizableControlType.valueOf(typeStr);

        // Options sit at indexes 0 to 3, each valued with its acknowledge type's string form. Each
        // gets its label attribute together with the bundle and its default text key.
        d.addOptionParam(0, ListservListAcknowledgeType.NONE.toString(), 
            attributes.get(CustomizableControlStyleAttribute.none), bundle, 
            NONE_TEXT_KEY, false /* dynamicallyConfigurable */);
        d.addOptionParam(1, ListservListAcknowledgeType.SHORT_CONFIRMATION.toString(), 
            attributes.get(CustomizableControlStyleAttribute.shortconfirmation), 
            bundle, SHORT_CONFIRMATION_TEXT_KEY, false /* dynamicallyConfigurable */);
        d.addOptionParam(2, ListservListAcknowledgeType.MESSAGE_COPY.toString(), 
            attributes.get(CustomizableControlStyleAttribute.messagecopy), bundle, 
            MESSAGE_COPY_TEXT_KEY, false /* dynamicallyConfigurable */);
        d.addOptionParam(3, 
            ListservListAcknowledgeType.MESSAGE_COPY_AND_CONFIRMATION.toString(), 
            attributes.get(CustomizableControlStyleAttribute.messagecopyandconfirmation), 
            bundle, MESSAGE_COPY_AND_CONFIRMATION_TEXT_KEY, 
            false /* dynamicallyConfigurable */);
        
        // A separator is set only for radio buttons. For example, with no separator attribute the
        // buttons are separated by "<br>".
        if (type == CustomizableControlType.radiobuttons)
        {
            String sep = attributes.get(CustomizableControlStyleAttribute.separator);

            d.setRadioSeparator(sep != null ? sep : DEFAULT_SEPARATOR);
        }

        // With no draft, the method returns early with the descriptor's dynamic placeholder text,
        // flagged for radio buttons when that type was chosen, and renders no markup.
        if (customizationDraft == null)
        {
            String p = d.getDynamicPlaceholder(type == CustomizableControlType.radiobuttons, 
                false /* addNone */);
            return new BlockContent(p);
        }

        if (type == CustomizableControlType.dropdown)
        {
            // The wrapper start, select tag and wrapper end must be appended in this order into
            // one builder.
            StringBuilder bu = new StringBuilder();

            d.appendWrapperStart(bu);
            bu.append(d.getSelectTag(false /* placeholderTag */,
                customizationDraft, null /* searchFieldList */, pageContext, 
                preselectedValueWrapper, null /* forWebView */,
                false /* dataCentralFormat */));
            d.appendWrapperEnd(bu, null /* customWrapper */, null /* nullRadioValue */);

            return new BlockContent(bu.toString());
        }
        else
        {
            // Every non-dropdown type reaches here, and the allowed types leave only radio
            // buttons.
            String domTreeStr = d.getRadioGrid(customizationDraft, null /* searchFieldList */,
                pageContext, preselectedValueWrapper, null /* forWebView */,
                false /* dataCentralFormat */);
            return new BlockContent(domTreeStr);
        }
    }

    public static HashMap<CustomizableControlStyleAttributeBase, String> 
        getSystemDefaultAttributes(ResourceBundle bundle)
    {
        // Null type means the defaults for dropdown.
        return getSystemDefaultAttributes(null /* type */, bundle);
    }

    public static HashMap<CustomizableControlStyleAttributeBase, String> 
        getSystemDefaultAttributes(CustomizableControlType type, 
        ResourceBundle bundle)
    {
        if (type == null)
        {
            type = DEFAULT_TYPE;
        }

        HashMap<CustomizableControlStyleAttributeBase, String> m = 
            new HashMap<CustomizableControlStyleAttributeBase, String>();

        // The type entry holds type.toString(), which getContent reads back through valueOf. A
        // dropdown map ends with five entries, and a radiobuttons map has six, adding separator
        // "<br>".
        m.put(CustomizableControlStyleAttribute.type, type.toString());
        m.put(CustomizableControlStyleAttribute.none, 
            bundle.getString(NONE_TEXT_KEY));
        m.put(CustomizableControlStyleAttribute.shortconfirmation, 
            bundle.getString(SHORT_CONFIRMATION_TEXT_KEY));
        m.put(CustomizableControlStyleAttribute.messagecopy, 
            bundle.getString(MESSAGE_COPY_TEXT_KEY));
        m.put(CustomizableControlStyleAttribute.messagecopyandconfirmation, 
            bundle.getString(MESSAGE_COPY_AND_CONFIRMATION_TEXT_KEY));
        if (type == CustomizableControlType.radiobuttons)
        {
            m.put(CustomizableControlStyleAttribute.separator, DEFAULT_SEPARATOR);
        }
        return m;
    }
 // end of getSystemDefaultAttributes
}
