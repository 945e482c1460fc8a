/*
 * Builds the HTML of a cancel button for the placeholder named cancelButton, which allows text as
 * its only attribute. The button uses the configured style class or a default. Its click handler
 * either shows a localized alert when disabled in preview or goes to the back URL.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

import java.util.EnumSet;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public abstract class CancelButtonPlaceholderBase extends CustomPlaceholderBase {

	/**
	 * The name that both cancel placeholder variants register under, also set by the tag.
	 */
	public final static String NAME = "cancelButton";
	/**
	 * Null means the default utility button class is used.
	 */
	protected String mButtonStyleClass;
	/**
	 * When true, clicking shows an alert instead of navigating.
	 */
	protected boolean mDisabledInPreview;

	protected CancelButtonPlaceholderBase(boolean hidden, boolean required, String descriptionKey, boolean placeholderSupportNeeded, BlockTagBase blockTag, String buttonStyleClass, boolean disabledInPreview) {
		super(NAME, hidden, required, descriptionKey, placeholderSupportNeeded, blockTag);
		mButtonStyleClass = buttonStyleClass;
		mDisabledInPreview = disabledInPreview;
	}

	@Override
	protected AttributeValidatorBase createAttributeValidator() {
		// Only text is accepted; the validator reports any other attribute.
		return new SimpleAttributeListValidator(mName, EnumSet.of(CustomizableControlStyleAttribute.text));
	}

	protected String getContent(ParsedAttributesBase parsedPlaceholderAttributes, HttpServletRequest httpRequest) {
		String cancelBtnText = parsedPlaceholderAttributes.get(CustomizableControlStyleAttribute.text);
		StringBuilder alinkBuilder = new StringBuilder();
			String buttonStyle = mButtonStyleClass;
			if(buttonStyle == null) {
				buttonStyle = "mitevik_lma_utilityButton";
			}
			StringBuilder onClick = new StringBuilder();
			String disabledMessage;
			if (mDisabledInPreview) {
				// The alert text comes from the session's bundle and is escaped for JavaScript,
				// since it sits inside a single-quoted string.
				ResourceBundle localizedMessageBundle = LUIMain.getBundle(httpRequest.getSession());
				disabledMessage = localizedMessageBundle.getString("hosted/customization.alert.buttonDisabledInPreview");
				onClick.append(" onclick=\"alert('").append(Util.encodeStringForJavaScript(disabledMessage)).append("'); return false\"");
			} else {
				// The target is the value BlockTagBase.create gives for the #backURL token; return
				// false stops any further handling of the click.
				onClick.append(" onclick=\"location.href='").append(BlockTagBase.create("#backURL")).append("'; return false\"");
			}
			// Example: text Cancel, no style class and not in preview gives <input type="button"
			// value="Cancel" class="mitevik_lma_utilityButton" onclick="location.href='…'; return
			// false">.
			alinkBuilder
				.append("<input type=\"button\" value=\"").append(escapeHtmlAttribute(cancelBtnText)).append("\"")
				.append(" class=\"").append(buttonStyle).append("\"")
				.append(onClick)
				.append('>')
			;
		return alinkBuilder.toString();
	}

	/**
	 * Escapes the five characters that are special in a double-quoted attribute: Tom & "J" becomes
	 * Tom &amp; &quot;J&quot;. Null stays null.
	 */
	private static String escapeHtmlAttribute(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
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
