/*
 * Renders a customizable page placeholder as an HTML input button whose caption comes from the
 * parsed text attribute and is HTML-escaped before output. The constructor stores the button name,
 * CSS class, disabled setting and preview flag, and createAttributeValidator limits the accepted
 * attributes to text. defineReplacement picks one of three markup shapes and wraps the string in a
 * BlockContent. The preview flag overrides everything else. Otherwise a non-null button name gives
 * a named submit input, whose disabled state is either static or driven by an expression, and with
 * no name a plain button is emitted.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.util.EnumSet;

import javax.servlet.http.HttpServletRequest;

public class SubmitButtonPlaceholder extends CustomPlaceholderBase{

	/**
	 * Form field name of the submit input; when it is null and the preview flag is off, a nameless
	 * plain button is rendered instead.
	 */
	private String mButtonName;
	private String mButtonStyleClass;
	/**
	 * Compared case-insensitively as a three-way setting: "true" disables statically, "false" or
	 * null leaves the button enabled, and any other text is treated as an expression naming the
	 * form for dynamic disabling.
	 */
	private String mDisabled;
	/**
	 * When true, defineReplacement ignores the name and disabled setting and renders a button that
	 * only shows an alert.
	 */
	private boolean mDisabledInPreview;

	public SubmitButtonPlaceholder(
		String pName,
		String pButtonName, 
		String pButtonStyleClass,
		String pDisabled,
		boolean pDisabledInPreview, 
		boolean pPlaceholderRequired,
		String pDescriptionKey,
		boolean pDraftNeeded, 
		BlockTagBase pBlockTag
	){
		super(pName, false, pPlaceholderRequired, pDescriptionKey, pDraftNeeded, pBlockTag);
		this.mButtonName=pButtonName;
		this.mButtonStyleClass=pButtonStyleClass;
		this.mDisabled=pDisabled;
		this.mDisabledInPreview=pDisabledInPreview;
	}
	

	/**
	 * Only the text attribute is accepted, so the caption is the sole customizable style attribute
	 * of this button.
	 */
	@Override
	protected AttributeValidatorBase createAttributeValidator() {
		return new SimpleAttributeListValidator(
			this.mName,
			EnumSet.of(CustomizableControlStyleAttribute.text)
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
	) throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException,
	PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException {
		
		// Escaping is needed because the caption is written inside a double-quoted value
		// attribute, where a raw quote would end the attribute early.
		String val=escapeAttributeValue(pAttributesWithPlaceholderValues.get(CustomizableControlStyleAttribute.text));
		StringBuilder sb = new StringBuilder();
		// The preview check runs first, so a preview render never produces a submit input even
		// when a button name is set.
		if (mDisabledInPreview) {
			//render disabled button that performs a no-op on click and displays a message saying why
			String alertText = LUIMain.getBundle(pRequest.getSession()).getString("hosted/customization.alert.buttonDisabledInPreview");
			sb.append("<input type=\"button\" value=\"").append(val).append('\"');
			if (mButtonStyleClass!=null) {
				sb.append(" class=\"").append(mButtonStyleClass).append('\"');
			}
			// The alert text is JavaScript-encoded because it sits inside a single-quoted string
			// literal; "return false" stops the click from doing anything further.
			sb.append(" onclick=\"alert('").append(Util.encodeStringForJavaScript(alertText)).append("'); return false\"");
			sb.append('>');
		//render button that can be disabled dynamically
		} else if (mButtonName != null) {
			sb.append("<input type=\"submit\" name=\"").append(mButtonName).append('\"');
			if (mButtonStyleClass!=null) {
				sb.append(" class=\"").append(mButtonStyleClass).append('\"');
			}
			sb.append(" value=\"").append(val).append('\"');
			// For example, "TRUE" adds the bare disabled attribute, "false" or null adds nothing,
			// and "f1" appends the tag that BlockTagBase.create builds from the #dynbuttondisable:
			// prefix and that expression.
			if ("true".equalsIgnoreCase(mDisabled)) {
				//initially disabled
				sb.append(" disabled");
			} else if (mDisabled != null && !"false".equalsIgnoreCase(mDisabled)) {
				//initially enabled but disabled dynamically by supplied expression
				sb.append(' ').append(
					BlockTagBase.create("#dynbuttondisable:", mDisabled)
				);
			}
			sb.append('>');
			//if button state is determined dynamically then we need to explicitly enable it on load
			if (mDisabled != null && !"false".equalsIgnoreCase(mDisabled) && !"true".equalsIgnoreCase(mDisabled)) {
				sb
					.append("<script>document.").append(mDisabled).append(".elements[\"")
					.append(mButtonName).append("\"].disabled=false;</script>");
			}
		//render normal button with no dynamic functionality
		} else {
			// Without a button name only the static "true" setting has an effect; an expression
			// value in mDisabled adds nothing here.
			sb.append("<input type=\"button\" value=\"").append(val).append('\"');
			if (mButtonStyleClass!=null) {
				sb.append(" class=\"").append(mButtonStyleClass).append('\"');
			}
			if ("true".equalsIgnoreCase(mDisabled)) {
				//initially disabled
				sb.append(" disabled");
			}
			sb.append('>');
		}
		
		return new BlockContent(sb.toString());
	}

	/**
	 * Replaces the five HTML-special characters; for example Say "Hi" & go becomes Say
	 * &quot;Hi&quot; &amp; go. Null in gives null out. The initial capacity is the input length,
	 * and the builder grows when entities lengthen the text.
	 */
	private static String escapeAttributeValue(String pValue) {
		if (pValue == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(pValue.length());
		for (int i = 0; i < pValue.length(); i++) {
			char c = pValue.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
