/*
 * Renders a form control that lets a contact pick a subscription type, either as a dropdown or as
 * radio buttons. defineReplacement takes the parsed placeholder attributes, substituting the
 * default attribute string when none are given, and hands them to the static getContent.
 * getContent fills a SingleSelectionDescriptor with one option per subscription type and returns
 * its markup as BlockContent. getContent yields a dynamic placeholder for live pages when no
 * ListContainer is given and builds preview HTML otherwise. The index flag set at construction
 * goes to the validator and to getContent, where it decides whether the two index options appear.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriptionType;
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

/**
 * A <code>SubscriptionTypeControlPlaceholder</code> is a configurable form control that displays a list of
 * subscription types from which a contact can choose.
 */
public class SubscriptionTypeControlPlaceholder extends PropertyPlaceholderBase
{
	// keys for default labels
	public static final String NORMAL_TEXT_KEY = "hosted/subs.msg.subscriptionTypeDefaultTextNormal";
	public static final String DIGEST_HTML_TEXT_KEY = "hosted/subs.msg.subscriptionTypeDefaultTextDigestHtml";
	public static final String DIGEST_MIME_TEXT_KEY = "hosted/subs.msg.subscriptionTypeDefaultTextDigestMime";
	public static final String DIGEST_PLAIN_TEXT_KEY = "hosted/subs.msg.subscriptionTypeDefaultTextDigestPlain";
	public static final String INDEX_HTML_TEXT_KEY = "hosted/subs.msg.subscriptionTypeDefaultTextIndexHtml";
	/**
	 * getContent reads the index keys only when index is available, but getSystemDefaultAttributes
	 * always reads them, so an account bundle lacking any of the six keys makes
	 * ResourceBundle.getString throw MissingResourceException there.
	 */
	public static final String INDEX_PLAIN_TEXT_KEY = "hosted/subs.msg.subscriptionTypeDefaultTextIndexPlain";

	/** the <code>separator</code> attribute name */
	public static final String SEPARATOR = "separator";

	/**
	 * Used when getContent finds no type attribute and when getSystemDefaultAttributes receives a
	 * null type.
	 */
	public static final CustomizableControlType DEFAULT_TYPE = CustomizableControlType.dropdown;

	/** default separator placed between radio buttons */
	protected static final String DEFAULT_SEPARATOR = "<br>";

	/** the control types that are allowed as values of the <code>type</code> attribute */
	public static final EnumSet<CustomizableControlType> ALLOWED_TYPES = EnumSet.of(
		CustomizableControlType.dropdown,
		CustomizableControlType.radiobuttons);

	/**
	 * indicates whether or not subscription type "index" is available
	 */
	private final boolean mIndexAvailable;

	/**
	 * Creates a new subscriptionType placeholder.
	 * @param name - the name of the placeholder
	 */
	public SubscriptionTypeControlPlaceholder(
		String name,
		String form,
		String property,
		boolean indexAvailable,
		boolean placeholderRequired,
		UserColumnInputType inputType,
		boolean disabled,
		boolean variableDisabledState,
		String defaultAttributes,
		String descriptionKey,
		boolean draftBlockContentResolverNeeded,
		BlockTagBase blockTag)
	{
		// The index flag is not passed to the superclass; it is kept in mIndexAvailable for the
		// validator and for rendering.
		super(
			name,
			form,
			property,
			placeholderRequired,
			inputType,
			disabled,
			null,	/* allowedManageableTypes */
			null,	/* allowedListTypes */
			variableDisabledState,
			defaultAttributes,
			descriptionKey,
			draftBlockContentResolverNeeded,
			blockTag);
		mIndexAvailable = indexAvailable;
	}

	/**
	 * Hands the validator the index flag in addition to the name, input type and disabled flags
	 * held by the base class.
	 */
	@Override
	protected AttributeValidatorBase createAttributeValidator()
	{
		return new SubscriptionTypeControlPlaceholderAttributeValidator(
			mName,
			mInputType,
			mDisabled,
			mVariableDisabledState,
			mIndexAvailable);
	}

	/**
	 * Returns the content that should be used to replace the block placeholder.
	 * @param attributes - attribute name-value pairs
	 */
	@Override
	protected BlockContent defineReplacement(
		ParsedAttributesBase attributes,
		PageBlockContentResolverBase pageBlockContentResolver,
		PlaceholderBase placeholder,
		String dropInElementName,
		boolean previewMode,
		PlaceholderContainerTag parentBlock,
		ListContainer parentBlockListContainer,
		CustomizationInfoProvider placeholderOwner,
		HttpServletRequest request,
		boolean isDraftBlockContentResolverNeeded,
		CustomizationId customizationId)
		throws
		ZXUnableToReplacePlaceholderException,
		PageBlockContentResolverBase.PlaceholderReplacementException,
		PageBlockContentResolverBase.InvalidPlaceholderException,
		InternalServerException
	{
		// Checked JSP and server exceptions from getContent are rethrown as Error rather than
		// passed on, so a caller never sees them as InternalServerException from this method.
		try {
			// without explicit attributes, fall back to the default attributes
			if (attributes.isEmpty()) {
				// An empty attribute set is replaced by parsing mDefaultAttributes; if that string
				// fails validation, the AttributeValidationException is caught below like any
				// other attribute error.
				attributes = mAttributeValidator.parseAttributeList(mName, mDefaultAttributes, true);
			}

			// These assertions run only with -ea; otherwise a null property reaches the
			// SingleSelectionDescriptor unchecked.
			assert (mProperty != null);
			assert (! mDisabled);
			// A null listContainer sends getContent down the live-page branch. pageContext and the
			// preselected value wrapper are null because only the preview branches use them, and
			// the bundle comes from the parent block's list container.
			return getContent(
				mForm,
				mProperty,
				null,	// listContainer (only needed for previewMode)
				mIndexAvailable,
				attributes,
				HostedUtil.getSubscriberPageBundle(parentBlockListContainer),
				null,
				null);
		}
		catch (AttributeValidationException e) {
			throw new ZXUnableToReplacePlaceholderException(e.mValidationErrors);
		}
		catch (JspException e) {
			throw new Error("Not supposed to happen", e);
		}
		catch (InternalServerException e) {
			throw new Error("Not supposed to happen", e);
		}
	}

	/**
	 * Retrieves the HTML content for subscription type control, based on attributes
	 */
	public static BlockContent getContent(
		String form,
		String property,
		ListContainer listContainer,	/* only in previewMode */
		boolean indexAvailable,
		ParsedAttributesBase attributes,
		ResourceBundle listContainerBundle,
		PageContext pageContext,
		SelectionDescriptorBase.ZPreselectedValueWrapper zPreselectedValueWrapper
		)
		throws InternalServerException, JspException
	{
		// A missing type gives the dropdown default; any other value must match an enum constant
		// name exactly, since valueOf throws IllegalArgumentException otherwise, for example for
		// "Dropdown" with a capital letter.
		String typeSpec = attributes.get(CustomizableControlStyleAttribute.type);

		CustomizableControlType controlType =
			typeSpec == null ? DEFAULT_TYPE : CustomizableControlType.valueOf(typeSpec);

		SingleSelectionDescriptor controlDescriptor;
		// The styleid attribute may be absent, in which case null is passed to the descriptor.
		controlDescriptor = new SingleSelectionDescriptor(
			property,
			form,
			attributes.get(CustomizableControlStyleAttribute.styleid));

		// Each option gets its position, the subscription type's string form as value, the label
		// attribute, the bundle and a default key. The four non-index options are always added, so
		// the control offers four choices, or six with index.
		controlDescriptor.addOptionParam(
			0,
			ListservListSubscriptionType.NORMAL.toString(),
			attributes.get(CustomizableControlStyleAttribute.normaltext),
			listContainerBundle,
			NORMAL_TEXT_KEY,
			false /* base64Encoded */);
		controlDescriptor.addOptionParam(
			1,
			ListservListSubscriptionType.DIGEST_HTML.toString(),
			attributes.get(CustomizableControlStyleAttribute.digesthtmltext),
			listContainerBundle,
			DIGEST_HTML_TEXT_KEY,
			false /* base64Encoded */);
		controlDescriptor.addOptionParam(
			2,
			ListservListSubscriptionType.DIGEST_MIME.toString(),
			attributes.get(CustomizableControlStyleAttribute.digestmimetext),
			listContainerBundle,
			DIGEST_MIME_TEXT_KEY,
			false /* base64Encoded */);
		controlDescriptor.addOptionParam(
			3,
			ListservListSubscriptionType.DIGEST_TEXT.toString(),
			attributes.get(CustomizableControlStyleAttribute.digestplaintext),
			listContainerBundle,
			DIGEST_PLAIN_TEXT_KEY,
			false /* base64Encoded */);
		// With indexAvailable false, positions 4 and 5 are skipped and the index label attributes
		// are ignored even if set.
		if(indexAvailable) {
			controlDescriptor.addOptionParam(
				4,
				ListservListSubscriptionType.INDEX_HTML.toString(),
				attributes.get(CustomizableControlStyleAttribute.indexhtmltext),
				listContainerBundle,
				INDEX_HTML_TEXT_KEY,
				false /* base64Encoded */);
			controlDescriptor.addOptionParam(
				5,
				ListservListSubscriptionType.INDEX_TEXT.toString(),
				attributes.get(CustomizableControlStyleAttribute.indexplaintext),
				listContainerBundle,
				INDEX_PLAIN_TEXT_KEY,
				false /* base64Encoded */);
		}

		// the attributes "separator" is relevant to "radiobuttons" only
		if (controlType == CustomizableControlType.radiobuttons) {
			// Example: type radiobuttons with no separator attribute puts "<br>" between buttons;
			// for dropdowns this attribute is never read.
			String separator = attributes.get(CustomizableControlStyleAttribute.separator);
			controlDescriptor.setRadioSeparator((separator != null) ? separator : DEFAULT_SEPARATOR);
		}

		// The live-page case, as used by defineReplacement; the boolean tells the descriptor
		// whether to produce radio buttons rather than a select box.
		if (listContainer == null) {
			// build the placeholder for live pages
			return new BlockContent(
				controlDescriptor.getDynamicPlaceholder(
					(controlType == CustomizableControlType.radiobuttons), false /* includeAjax */));
		}

		// build the content that should be displayed on the preview page

		if (controlType == CustomizableControlType.dropdown) {
			// Preview dropdown: the select tag is placed between the descriptor's wrapper start
			// and end, with no user event or list label.
			StringBuilder buffer = new StringBuilder();
			controlDescriptor.appendWrapperStart(buffer);
			buffer.append(
				controlDescriptor.getSelectTag(
					false /* isMultiSelectBox */,
					listContainer,
					null /* extraContent */,
					pageContext,
					zPreselectedValueWrapper,
					null /* submitOnSubmit */,
					false /* eventHandlerWrapperProhibited */));
			controlDescriptor.appendWrapperEnd(
				buffer,
				null	/* userEvent */,
				null	/* listLabelBase64 */);
			return new BlockContent(buffer.toString());
		}

		// In preview, every type other than dropdown falls through to the radio grid.
		return new BlockContent(
			controlDescriptor.getRadioGrid(
				listContainer,
				null /* extraContent */,
				pageContext,
				zPreselectedValueWrapper,
				null /* submitOnSubmit */,
				false /* eventHandlerWrapperProhibited */));
	}

	/**
	 * Passing null makes the two-argument version use DEFAULT_TYPE.
	 */
	public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(
		ResourceBundle accountLanguageBundle)
	{
		return getSystemDefaultAttributes(null, accountLanguageBundle);
	}

	public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(
		CustomizableControlType type,
		ResourceBundle accountLanguageBundle)
	{
		if (type == null) {
			type = DEFAULT_TYPE;
		}

		// A new map is built on each call, so changes to it do not affect later calls.
		HashMap<CustomizableControlStyleAttributeBase, String> attributes =
			new HashMap<CustomizableControlStyleAttributeBase, String>();
		attributes.put(CustomizableControlStyleAttribute.type, type.toString());
		attributes.put(
			CustomizableControlStyleAttribute.normaltext,
			accountLanguageBundle.getString(NORMAL_TEXT_KEY));
		attributes.put(
			CustomizableControlStyleAttribute.digesthtmltext,
			accountLanguageBundle.getString(DIGEST_HTML_TEXT_KEY));
		attributes.put(
			CustomizableControlStyleAttribute.digestmimetext,
			accountLanguageBundle.getString(DIGEST_MIME_TEXT_KEY));
		attributes.put(
			CustomizableControlStyleAttribute.digestplaintext,
			accountLanguageBundle.getString(DIGEST_PLAIN_TEXT_KEY));
		// The index labels are added whatever the list offers, since this method takes no index
		// flag.
		attributes.put(
				CustomizableControlStyleAttribute.indexhtmltext,
				accountLanguageBundle.getString(INDEX_HTML_TEXT_KEY));
		attributes.put(
				CustomizableControlStyleAttribute.indexplaintext,
				accountLanguageBundle.getString(INDEX_PLAIN_TEXT_KEY));

		// Example: type radiobuttons yields eight entries, namely type, six labels and separator
		// "<br>"; a dropdown yields seven.
		if (type == CustomizableControlType.radiobuttons) {
			attributes.put(CustomizableControlStyleAttribute.separator, DEFAULT_SEPARATOR);
		}
		return attributes;
	}
}
