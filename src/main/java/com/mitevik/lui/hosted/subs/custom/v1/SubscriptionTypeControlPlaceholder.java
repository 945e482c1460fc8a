/*
 * Builds the subscription type selector for list builder pages, shown as either a dropdown or a
 * set of radio buttons. Each instance stores the index flag and hands it to its attribute
 * validator. When the resolver asks for a replacement, defineReplacement parses the default
 * attribute string if the template gave no attributes, then calls getContent without a container,
 * so the result is a dynamic placeholder rather than finished markup. getContent is static so
 * callers that pass a container and page context get a select tag or radio grid instead.
 * getSystemDefaultAttributes supplies a full attribute set, with texts from the bundle, for a
 * chosen style.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriptionType;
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

/**
 * Placeholder that renders the subscription type selection control in the
 * list builder templates.
 * 
 */
public class SubscriptionTypeControlPlaceholder extends PropertyPlaceholderBase
{
	/**
	 * ResourceBundle keys for the default descriptions of the subscription
	 * types. The resource bundle can be obtained using
	 * {@code HostedUtil.getSubscriberPageBundle(container)}.
	 * 
	 */
	public static final String NORMAL_TEXT_KEY = "hosted/subs.msg.subscriptionTypeDefaultTextNormal",
		DIGEST_HTML_TEXT_KEY = "hosted/subs.msg.subscriptionTypeDefaultTextDigestHtml",
		DIGEST_MIME_TEXT_KEY = "hosted/subs.msg.subscriptionTypeDefaultTextDigestMime",
		DIGEST_PLAIN_TEXT_KEY = "hosted/subs.msg.subscriptionTypeDefaultTextDigestPlain",
		INDEX_HTML_TEXT_KEY = "hosted/subs.msg.subscriptionTypeDefaultTextIndexHtml",
		INDEX_PLAIN_TEXT_KEY = "hosted/subs.msg.subscriptionTypeDefaultTextIndexPlain",
		SEPARATOR = "separator";
	
	/**
	 * Used whenever the type attribute is absent, both when rendering and when building system
	 * defaults, and the validator reports the same value.
	 */
	public static final CustomizableControlType DEFAULT_TYPE = CustomizableControlType.dropdown;
	/**
	 * Markup placed between radio buttons when the separator attribute is not given.
	 */
	protected static final String DEFAULT_SEPARATOR = "<br>";
	/**
	 * Shared with the attribute validator as the only control styles it accepts.
	 */
	public static final EnumSet<CustomizableControlType> ALLOWED_TYPES =
		EnumSet.of(CustomizableControlType.dropdown, CustomizableControlType.radiobuttons);
	
	/**
	 * Whether the two index subscription types are offered; it is fixed per instance and passed to
	 * both the validator and getContent.
	 */
	private final boolean
		mIndexAvailable;

	/**
	 * The superclass gets null as its fourth argument, and indexAvailable is kept in this class
	 * instead.
	 */
	public SubscriptionTypeControlPlaceholder(String name, String form, String property, boolean indexAvailable, boolean required,
			UserColumnInputType inputType, boolean disabled, boolean variableDisabledState,
			String defaultAttributes, String descriptionKey, boolean draftBlockContentResolverNeeded, BlockTagBase blockTag)
	{
		super(name, form, property, null, required, inputType, disabled, variableDisabledState, defaultAttributes,
				descriptionKey, draftBlockContentResolverNeeded, blockTag);
		mIndexAvailable = indexAvailable;
	}
	
	/**
	 * Built with this placeholder's index flag, so the supported attributes can depend on whether
	 * index types are offered.
	 */
	@Override
	protected AttributeValidatorBase createAttributeValidator()
	{
		return new SubscriptionTypeControlPlaceholderAttributeValidator(mName, mInputType, mDisabled, mVariableDisabledState, mIndexAvailable);
	}

	@Override
	protected BlockContentBase defineReplacement(ParsedAttributesBase attributes, PageBlockContentResolverBase pageBlockContentResolver,
			PlaceholderBase placeholder, String owner, boolean hasDraft, PlaceholderContainerTag content, ListContainer container,
			CustomizationInfoProvider pageGlobals, HttpServletRequest request, boolean removeEmpty, CustomizationId id)
			throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException,
			PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException
	{
		try
		{
			// With no attributes given, the stored default attribute string is parsed through the
			// same validator, so invalid defaults surface as the validation failure handled below.
			if(attributes.isEmpty())
				attributes = mAttributeValidator.parseAttributeList(mName, mDefaultAttributes, true);
			// Both asserts are checked only when the JVM runs with assertions enabled; otherwise
			// execution goes straight on to getContent.
			assert mProperty != null;
			assert !mDisabled;
			// Passing a null container and page context makes getContent return a dynamic
			// placeholder, whichever of the two control styles is chosen.
			return getContent(mForm, mProperty, null, mIndexAvailable, attributes, HostedUtil.getSubscriberPageBundle(container),
					null, null);
		}
		catch(AttributeValidationException e)
		{
			// Validation errors from parsing the attributes are carried into the replacement
			// failure.
			throw new ZXUnableToReplacePlaceholderException(e.mValidationErrors);
		}
		catch(JspException e)
		{
			// A JspException from getContent is rethrown as an unchecked Error rather than
			// declared.
			throw new Error("Not supposed to happen", e);
		}
		catch(InternalServerException e)
		{
			// Any InternalServerException raised in this block also becomes an Error, even though
			// the method declares that exception.
			throw new Error("Not supposed to happen", e);
		}
	}

	/**
	 * The type attribute chooses the style, options are added in a fixed order, and the container
	 * decides the output. A null container gives a dynamic placeholder; otherwise a dropdown gives
	 * a select tag and any other type gives a radio grid. pageContext and preselectedValue are
	 * used only in those last two cases.
	 */
	public static BlockContentBase getContent(String form, String property, ListContainer container, boolean indexAvailable,
			ParsedAttributesBase attributes, ResourceBundle resourceBundle, PageContext pageContext,
			SelectionDescriptorBase.ZPreselectedValueWrapper preselectedValue)
			throws InternalServerException, JspException
	{
		CustomizableControlType type;
		String typeString = attributes.get(CustomizableControlStyleAttribute.type);
		// A type name that matches no enum constant makes valueOf throw IllegalArgumentException.
		if(typeString == null)
			type = DEFAULT_TYPE;
		else
			type = CustomizableControlType.valueOf(typeString);

		// Option positions 0 to 3 are always filled. For each one, the custom text from the
		// attributes (null when absent) is passed along with the bundle and its default key.
		SingleSelectionDescriptor ssd = new SingleSelectionDescriptor(property, form);
		ssd.addOptionParam(0, ListservListSubscriptionType.NORMAL.toString(),
				attributes.get(CustomizableControlStyleAttribute.normaltext), resourceBundle, NORMAL_TEXT_KEY, false);
		ssd.addOptionParam(1, ListservListSubscriptionType.DIGEST_HTML.toString(),
				attributes.get(CustomizableControlStyleAttribute.digesthtmltext), resourceBundle, DIGEST_HTML_TEXT_KEY, false);
		ssd.addOptionParam(2, ListservListSubscriptionType.DIGEST_MIME.toString(),
				attributes.get(CustomizableControlStyleAttribute.digestmimetext), resourceBundle, DIGEST_MIME_TEXT_KEY, false);
		ssd.addOptionParam(3, ListservListSubscriptionType.DIGEST_TEXT.toString(),
				attributes.get(CustomizableControlStyleAttribute.digestplaintext), resourceBundle, DIGEST_PLAIN_TEXT_KEY, false);
		// With indexAvailable false the control has four options; with it true it has six,
		// numbered 0 to 5.
		if(indexAvailable)
		{
			ssd.addOptionParam(4, ListservListSubscriptionType.INDEX_HTML.toString(),
					attributes.get(CustomizableControlStyleAttribute.indexhtmltext), resourceBundle, INDEX_HTML_TEXT_KEY, false);
			ssd.addOptionParam(5, ListservListSubscriptionType.INDEX_TEXT.toString(),
					attributes.get(CustomizableControlStyleAttribute.indexplaintext), resourceBundle, INDEX_PLAIN_TEXT_KEY, false);
		}

		// The separator is set only for radio buttons; for example, a missing separator attribute
		// puts "<br>" between the buttons.
		if(type == CustomizableControlType.radiobuttons)
		{
			String separator = attributes.get(CustomizableControlStyleAttribute.separator);
			ssd.setRadioSeparator(separator != null ? separator : DEFAULT_SEPARATOR);
		}

		// A null container takes precedence over the type, which then only sets the radio flag of
		// the dynamic placeholder.
		if(container == null)
			return new BlockContent(ssd.getDynamicPlaceholder(type == CustomizableControlType.radiobuttons, false));
		else if(type == CustomizableControlType.dropdown)
			return new BlockContent(ssd.getSelectTag(false, container, null, pageContext, preselectedValue, null, false));
		else
			return new BlockContent(ssd.getRadioGrid(container, null, pageContext, preselectedValue, null, false));
	}
	
	/**
	 * Same as the two-argument form with a null type, so the defaults describe a dropdown.
	 */
	public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(ResourceBundle resourceBundle)
	{
		return getSystemDefaultAttributes(resourceBundle, null);
	}
	
	/**
	 * Every text comes from the bundle, so a missing key makes getString throw
	 * MissingResourceException. All six texts are included whatever the index setting. For
	 * example, a null type gives seven entries with the dropdown type's string form, while
	 * radiobuttons gives eight because it adds the "<br>" separator.
	 */
	public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(ResourceBundle resourceBundle,
			CustomizableControlType type)
	{
		if(type == null)
			type = DEFAULT_TYPE;
		HashMap<CustomizableControlStyleAttributeBase, String> result = new HashMap<CustomizableControlStyleAttributeBase, String>();
		result.put(CustomizableControlStyleAttribute.type, type.toString());
		result.put(CustomizableControlStyleAttribute.normaltext, resourceBundle.getString(NORMAL_TEXT_KEY));
		result.put(CustomizableControlStyleAttribute.digesthtmltext, resourceBundle.getString(DIGEST_HTML_TEXT_KEY));
		result.put(CustomizableControlStyleAttribute.digestmimetext, resourceBundle.getString(DIGEST_MIME_TEXT_KEY));
		result.put(CustomizableControlStyleAttribute.digestplaintext, resourceBundle.getString(DIGEST_PLAIN_TEXT_KEY));
		result.put(CustomizableControlStyleAttribute.indexhtmltext, resourceBundle.getString(INDEX_HTML_TEXT_KEY));
		result.put(CustomizableControlStyleAttribute.indexplaintext, resourceBundle.getString(INDEX_PLAIN_TEXT_KEY));
		if(type == CustomizableControlType.radiobuttons)
			result.put(CustomizableControlStyleAttribute.separator, DEFAULT_SEPARATOR);
		return result;
	}
}
