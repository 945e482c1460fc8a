/*
 * Builds the mail-header-style selector for a hosted subscriber page: a dropdown or radio group
 * that offers the seven ListservListMailHeaderLayout values, each labelled from a tag attribute
 * and passed a page bundle key alongside. defineReplacement uses the tag's attributes, falling
 * back to the stored default attribute string when there are none, and hands them to the static
 * getContent. getContent builds one SingleSelectionDescriptor from those attributes. Without a
 * list container it returns a plain placeholder string; with one it renders a select tag or a
 * radio grid. getSystemDefaultAttributes builds the same attribute set, with every label read from
 * a bundle.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.ListservListMailHeaderLayout;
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

public class MailHeaderStyleControlPlaceholder extends PropertyPlaceholderBase
{
	/**
	 * Key to get normal From header label text from properties file
	 */
	public final static String NORMAL_TEXT_KEY = "hosted/subs.msg.mailHeaderStyleDefaultTextNormal";
	/**
	 * Key to get From header label text from properties file to include in subject
	 */
	public final static String SUBJECT_TEXT_KEY = "hosted/subs.msg.mailHeaderStyleDefaultTextSubject";
	/**
	 * Key to get From header label text from properties file for individual full To header mode
	 */
	public final static String FULL822_TEXT_KEY = "hosted/subs.msg.mailHeaderStyleDefaultTextFull822";
    /**
     * Key to get From header label text from properties file for individual short To header mode
     */
    public final static String SHORT822_TEXT_KEY = "hosted/subs.msg.mailHeaderStyleDefaultTextShort822";
	/**
	 * Key to get From header label text from properties file to include in mail body too
	 */
	public final static String DUAL_TEXT_KEY = "hosted/subs.msg.mailHeaderStyleDefaultTextDual";
	/**
	 * Key to get From header label text from properties file for ietf mode
	 */
	public final static String IETF_TEXT_KEY = "hosted/subs.msg.mailHeaderStyleDefaultTextIETF";
    /**
     * Key to get short From header label text from properties file
     */
    public final static String SHORT_TEXT_KEY = "hosted/subs.msg.mailHeaderStyleDefaultTextShort";
	/**
	 * Default placeholder type
	 */
	public final static CustomizableControlType DEFAULT_TYPE = CustomizableControlType.dropdown;
	/**
	 * Separator to spread input elements to new line 
	 */
	protected final static String DEFAULT_SEPARATOR = "<br>";
	
	/**
	 * Superset of acceptable placeholder types
	 */
	public static final EnumSet<CustomizableControlType> ALLOWED_TYPES = EnumSet.of(CustomizableControlType.dropdown, CustomizableControlType.radiobuttons);
    
    public MailHeaderStyleControlPlaceholder(String tagName, String form, String property, boolean required, UserColumnInputType inputType, boolean disabled, boolean variableDisabledState, String defaultAttributes, String descriptionKey, boolean draftBlockContentResolverNeeded, BlockTagBase blockTag)
    {
        // Passes null for the parent argument between property and required; every other argument
        // goes through unchanged.
        super(tagName, form, property, null, required, inputType, disabled, variableDisabledState, defaultAttributes, descriptionKey, draftBlockContentResolverNeeded, blockTag);
    }
    
    @Override
	protected AttributeValidatorBase createAttributeValidator()
	{
        // The validator is built from this placeholder's name, input type and disabled flags.
        return new MailHeaderStyleControlPlaceholderAttributeValidator(mName, mInputType, mDisabled, mVariableDisabledState);
	}

	@Override
	protected BlockContentBase defineReplacement(ParsedAttributesBase tagAttributes, PageBlockContentResolverBase pageCustomBlockResolver, PlaceholderBase ownerPlaceholder, String pageDefinition, boolean mayResolveRecursive, PlaceholderContainerTag owningTag, ListContainer container, CustomizationInfoProvider customizationInfoProvider, HttpServletRequest httpRequest, boolean draft, CustomizationId customizationId) 
	throws ZXUnableToReplacePlaceholderException
	, PageBlockContentResolverBase.PlaceholderReplacementException
	, PageBlockContentResolverBase.InvalidPlaceholderException
	, InternalServerException
	{
		try
		{
			// An empty tag parses the stored default attribute string instead. A parse error there
			// throws AttributeValidationException, which the catch below rethrows as
			// ZXUnableToReplacePlaceholderException carrying the validation errors.
			if(tagAttributes.isEmpty())
			{
		        tagAttributes = mAttributeValidator.parseAttributeList(mName, mDefaultAttributes, true);
			}
			
			// These assertions require a bound property and an enabled control; they are only
			// checked when the JVM runs with assertions enabled.
			assert mProperty != null;
			assert !mDisabled;

			// Field, page context and preselected value are all null, so getContent takes its
			// field == null branch and returns the dynamic placeholder text rather than rendered
			// HTML.
			return getContent(mForm, mProperty, null, tagAttributes, HostedUtil.getSubscriberPageBundle(container), null, null);
		}
		catch (AttributeValidationException e)
		{
			throw new ZXUnableToReplacePlaceholderException(e.mValidationErrors);
		}
		catch (JspException | InternalServerException e)
		{
			// not expected without list container and page context
			throw new Error("Not supposed to happen", e);
		}
	}
    
	/**
	 * Shared by defineReplacement and any caller that has a list container; the same descriptor
	 * and the same seven options are built whichever of the three outputs is returned.
	 */
	public static BlockContentBase getContent(String form, String property, ListContainer field, ParsedAttributesBase parsedAttributes, ResourceBundle pageResourceBundle, PageContext context, SelectionDescriptorBase.ZPreselectedValueWrapper selectedWrapper) throws InternalServerException, JspException
	{
		String typeStr = parsedAttributes.get(CustomizableControlStyleAttribute.type);
		// A missing type attribute means dropdown. A string that names no CustomizableControlType
		// constant makes valueOf throw IllegalArgumentException, which is not caught here.
		CustomizableControlType type = (typeStr == null) ? DEFAULT_TYPE : CustomizableControlType.valueOf(typeStr);
		SingleSelectionDescriptor selectionDescriptor = new SingleSelectionDescriptor(property, form);
        // Indexes 0 to 6 set the option order. Each option's value is the layout's toString, and
        // it gets the matching text attribute, which may be null, along with the page bundle and
        // its key. The final flag is true only for the SHORT and INDIVIDUAL_TO_SHORT options.
        selectionDescriptor.addOptionParam(0, ListservListMailHeaderLayout.NORMAL.toString(), parsedAttributes.get(CustomizableControlStyleAttribute.normaltext), pageResourceBundle, NORMAL_TEXT_KEY, false);
        selectionDescriptor.addOptionParam(1, ListservListMailHeaderLayout.WITH_SUBJECT_TAG.toString(), parsedAttributes.get(CustomizableControlStyleAttribute.subjecttext), pageResourceBundle, SUBJECT_TEXT_KEY, false);
        selectionDescriptor.addOptionParam(2, ListservListMailHeaderLayout.IETF.toString(), parsedAttributes.get(CustomizableControlStyleAttribute.ietftext), pageResourceBundle, IETF_TEXT_KEY, false);
        selectionDescriptor.addOptionParam(3, ListservListMailHeaderLayout.ADDITIONAL_IN_MAILBODY.toString(), parsedAttributes.get(CustomizableControlStyleAttribute.dualtext), pageResourceBundle, DUAL_TEXT_KEY, false);
        selectionDescriptor.addOptionParam(4, ListservListMailHeaderLayout.SHORT.toString(), parsedAttributes.get(CustomizableControlStyleAttribute.shorttext), pageResourceBundle, SHORT_TEXT_KEY, true);
        selectionDescriptor.addOptionParam(5, ListservListMailHeaderLayout.INDIVIDUAL_TO_FULL.toString(), parsedAttributes.get(CustomizableControlStyleAttribute.full822text), pageResourceBundle, FULL822_TEXT_KEY, false);
        selectionDescriptor.addOptionParam(6, ListservListMailHeaderLayout.INDIVIDUAL_TO_SHORT.toString(), parsedAttributes.get(CustomizableControlStyleAttribute.short822text), pageResourceBundle, SHORT822_TEXT_KEY, true);
		// The separator only matters for radio buttons. If the attribute is absent, "<br>" is
		// used, which puts each radio button on its own line.
		if(type == CustomizableControlType.radiobuttons)
		{
			String separator = parsedAttributes.get(CustomizableControlStyleAttribute.separator);
			selectionDescriptor.setRadioSeparator(separator != null ? separator : DEFAULT_SEPARATOR);
		}

		if(field == null)
		{
			// without owner simple body placeholder is returned
			String placeholderText = selectionDescriptor.getDynamicPlaceholder((type == CustomizableControlType.radiobuttons), false);
			return new BlockContent(placeholderText);
		}
		else if(type == CustomizableControlType.dropdown)
		{
			// select box for the list container
			String selectBox = selectionDescriptor.getSelectTag(false, field, null, context, selectedWrapper, null, false);
			return new BlockContent(selectBox);
		}
		else
		{
			// Every type other than dropdown ends here. With the two types in ALLOWED_TYPES, that
			// means radiobuttons, rendered as a radio grid.
			String radios = selectionDescriptor.getRadioGrid(field, null, context, selectedWrapper, null, false);
			return new BlockContent(radios);
		}
	}

	/**
	 * Passing null selects DEFAULT_TYPE, so the result holds a dropdown type and no separator
	 * entry.
	 */
	public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(ResourceBundle bundle)
	{
		return getSystemDefaultAttributes(bundle, null);
	}

	public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(ResourceBundle bundle, CustomizableControlType controlType)
	{
		// For example, passing radiobuttons gives nine entries: the type, seven label texts and
		// the "<br>" separator. Passing null or dropdown gives eight.
		CustomizableControlType type = controlType != null ? controlType : DEFAULT_TYPE;
		
        HashMap<CustomizableControlStyleAttributeBase, String> attributes = new HashMap<CustomizableControlStyleAttributeBase, String>();
        attributes.put(CustomizableControlStyleAttribute.type, type.toString());
        // Each getString throws MissingResourceException if the bundle lacks the key, so a bundle
        // without any one of the seven label keys fails the whole call.
        attributes.put(CustomizableControlStyleAttribute.normaltext, bundle.getString(NORMAL_TEXT_KEY));
        attributes.put(CustomizableControlStyleAttribute.subjecttext, bundle.getString(SUBJECT_TEXT_KEY));
        attributes.put(CustomizableControlStyleAttribute.ietftext, bundle.getString(IETF_TEXT_KEY));
        attributes.put(CustomizableControlStyleAttribute.dualtext, bundle.getString(DUAL_TEXT_KEY));
        attributes.put(CustomizableControlStyleAttribute.shorttext, bundle.getString(SHORT_TEXT_KEY));
        attributes.put(CustomizableControlStyleAttribute.full822text, bundle.getString(FULL822_TEXT_KEY));
        attributes.put(CustomizableControlStyleAttribute.short822text, bundle.getString(SHORT822_TEXT_KEY));
        // The separator is added only for radio buttons, matching getContent, which reads it only
        // for that type.
        if (type == CustomizableControlType.radiobuttons)
        {
        	attributes.put(CustomizableControlStyleAttribute.separator, DEFAULT_SEPARATOR);
        }
        return attributes;
	}
}
