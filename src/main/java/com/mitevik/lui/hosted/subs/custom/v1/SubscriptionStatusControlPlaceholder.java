/*
 * Builds the subscription-status selector, which offers a mail option with value "false" and a
 * no-mail option with value "true", as a dropdown or radio buttons. defineReplacement falls back
 * to the parsed default attributes when none are supplied, then delegates to the static
 * getContent. getContent reads type, option texts and separator from the attributes, fills a
 * SingleSelectionDescriptor and returns its markup. Without a layout list container it uses the
 * descriptor's dynamic-placeholder output; with one it renders a select tag or a radio grid.
 * getSystemDefaultAttributes produces the starting attribute map from bundle texts.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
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

public class SubscriptionStatusControlPlaceholder
extends PropertyPlaceholderBase
{
	/**
	 * Bundle keys for the two option labels. getContent passes them to addOptionParam alongside
	 * any custom text, and getSystemDefaultAttributes reads them directly.
	 */
	public static final String MAIL_TEXT_KEY = "hosted/subs.msg.subscriptionStatusDefaultTextMail"; 
	public static final String NOMAIL_TEXT_KEY = "hosted/subs.msg.subscriptionStatusDefaultTextNoMail"; 
	
	/**
	 * Values are inverted relative to the names: the mail option submits "false" and the no-mail
	 * option submits "true", so the bound property holds true for no-mail.
	 */
	protected static final String MAIL_VALUE = "false";
	protected static final String NOMAIL_VALUE = "true";
	
	public static final CustomizableControlType DEFAULT_TYPE = CustomizableControlType.dropdown;
	/**
	 * Used only for radio buttons, and only when no separator attribute is given.
	 */
	protected static final String DEFAULT_SEPARATOR = " ";

	//can handle only dropdown and radiobuttons
	public static final EnumSet<CustomizableControlType> ALLOWED_TYPES = EnumSet.of(
		CustomizableControlType.dropdown,
		CustomizableControlType.radiobuttons
	);

	public SubscriptionStatusControlPlaceholder(
		String pName,
		String pForm, 
		String pProperty,
		boolean pRequiredValueSupplied,
		UserColumnInputType pInputType,
		boolean pDisabled,
		boolean pVariableDisabledState,
		String pDefaultAttributes,
		String pDescriptionKey, 
		boolean pDraftNeeded, 
		BlockTagBase pBlockTag
	) {
		super(
			pName, 
			pForm, 
			pProperty, 
			null,
			pRequiredValueSupplied,
			pInputType, 
			pDisabled, 
			pVariableDisabledState,
			pDefaultAttributes,
			pDescriptionKey, 
            pDraftNeeded, 
			pBlockTag
		); 
	}

	@Override
	protected AttributeValidatorBase createAttributeValidator() {
		// The validator receives the input type and disabled flags, and checks types against
		// ALLOWED_TYPES and attributes against what ExposedListOption.SUBSCRIPTION_STATUS
		// supports.
		return new SubscriptionStatusControlPlaceholderAttributeValidator(
			mName,
			mInputType, 
			mDisabled,
			mVariableDisabledState
		);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected BlockContentBase defineReplacement(
		ParsedAttributesBase pAttributesWithPlaceholderValues,
		PageBlockContentResolverBase pPageBlockContentResolverBase,
		PlaceholderBase pPlaceholder, 
		String pPageKey, 
		boolean pIsDraft,
		PlaceholderContainerTag pContainer, 
		ListContainer pLayoutListContainer,
		CustomizationInfoProvider pCustomizationInfoProvider, 
		HttpServletRequest pRequest,
		boolean pFromStoredContent, 
		CustomizationId pCustomizationId
	)
	throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException,
		PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException
	{
		try {
			ParsedAttributesBase a = pAttributesWithPlaceholderValues;
			// An empty parsed set is replaced by parsing mDefaultAttributes with the same
			// validator, so the control still gets a type and option texts.
			if (a.isEmpty()) {
				a = mAttributeValidator.parseAttributeList(mName, mDefaultAttributes, true);
			}
			
			// These assertions state that this path expects a bound property and an enabled
			// control; they are checked only when assertions are enabled in the JVM.
			assert mProperty != null;
			assert !mDisabled;
			
			// No layout container, page context or preselected value is passed, so getContent
			// always takes its dynamic-placeholder branch here.
			return getContent(
				mForm, 
				mProperty, 
				a, 
				HostedUtil.getSubscriberPageBundle(pLayoutListContainer),
				null,
				null,
				null
			);
		} catch (AttributeValidationException e) {
			// Validation errors from the default attribute string are reported as a replacement
			// failure that carries the same error list.
			throw new ZXUnableToReplacePlaceholderException(e.mValidationErrors);
		} catch (JspException je) {
			// Checked exceptions from getContent are wrapped in Error here, so they propagate
			// unchecked instead of through the declared exceptions.
			throw new Error(
				"Does not happen",
				je
			);
		} catch (InternalServerException ie) {
			throw new Error(
				"Does not happen",
				ie
			);
		}
	}
	
	public static BlockContentBase getContent(
		String pForm,
		String pProperty,
		ParsedAttributesBase a,
		ResourceBundle pBundle,
		ListContainer pLayoutListContainer,
		PageContext pPageContext,
		SelectionDescriptorBase.ZPreselectedValueWrapper pPreselectedValue
	)
	throws InternalServerException, JspException
	{
		// A missing type attribute falls back to dropdown; a value that is not an enum constant
		// name makes valueOf throw IllegalArgumentException.
		String sType = a.get(CustomizableControlStyleAttribute.type);
		CustomizableControlType type = 
			sType==null?
				DEFAULT_TYPE
				:
				CustomizableControlType.valueOf(sType)
		;
		
		String msgMail = a.get(CustomizableControlStyleAttribute.mailtext);
		String msgNoMail = a.get(CustomizableControlStyleAttribute.nomailtext);
		
		SingleSelectionDescriptor d = new SingleSelectionDescriptor(
			pProperty, 
			pForm 
		);
		
		// The indexes fix the option order: mail first at 0, no-mail second at 1.
		d.addOptionParam(
			0,
			MAIL_VALUE,
			msgMail,
			pBundle,
			MAIL_TEXT_KEY,
			false
		);
		d.addOptionParam(
			1,
			NOMAIL_VALUE,
			msgNoMail,
			pBundle,
			NOMAIL_TEXT_KEY,
			false
		);

		if (
			type == CustomizableControlType.radiobuttons
		) {
			// A separator is applied only for radio buttons; with the separator attribute missing,
			// the single-space DEFAULT_SEPARATOR is used.
			String sSeparator = a.get(CustomizableControlStyleAttribute.separator);
			d.setRadioSeparator(
				sSeparator != null?
					sSeparator
					:
					DEFAULT_SEPARATOR
			);
		}
		
		// There are three outcomes. A null container calls getDynamicPlaceholder, whose first
		// argument is true for radio buttons. A container with a dropdown gives getSelectTag, and
		// a container with any other type gives getRadioGrid.
		return pLayoutListContainer == null?
			new BlockContent(
				d.getDynamicPlaceholder(
					type != CustomizableControlType.dropdown,
					false
				)
			)
			:
			type == CustomizableControlType.dropdown?
				new BlockContent(
					d.getSelectTag(false, pLayoutListContainer, null, pPageContext, pPreselectedValue, null, false)
				)
				:
				new BlockContent(
					d.getRadioGrid(pLayoutListContainer, null, pPageContext, pPreselectedValue, null, false)
				)
		;
	}
	
	public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(
		ResourceBundle pBundle
	) {
		// Passing a null type makes the overload below fall back to DEFAULT_TYPE.
		return getSystemDefaultAttributes(null, pBundle);
	}

	public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(
		CustomizableControlType pType, 
		ResourceBundle pBundle
	) {
		if (pType == null) {
			pType = DEFAULT_TYPE;
		}
		
		HashMap<CustomizableControlStyleAttributeBase, String> h = 
			new HashMap<CustomizableControlStyleAttributeBase, String>();
		
		h.put(
			CustomizableControlStyleAttribute.type,
			pType.toString()
		);
		
		// ResourceBundle.getString throws MissingResourceException if either key is absent from
		// pBundle.
		h.put(
			CustomizableControlStyleAttribute.mailtext,
			pBundle.getString(MAIL_TEXT_KEY)
		);
		h.put(
			CustomizableControlStyleAttribute.nomailtext,
			pBundle.getString(NOMAIL_TEXT_KEY)
		);

		
		// The separator entry is added only for radio buttons, so a dropdown map has exactly three
		// entries: type, mailtext and nomailtext.
		if (
			pType == CustomizableControlType.radiobuttons
		) {
			h.put(
				CustomizableControlStyleAttribute.separator,
				DEFAULT_SEPARATOR 
			);
		}
		
		return h;
	}
}
