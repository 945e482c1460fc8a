/*
 * Routes each placeholder write request to the placeholder stored under the given name or repeat
 * id in mPlaceholders, casting it to the v2 type that request expects. Repeat placeholders receive
 * the whole placeholder map so their body can resolve nested placeholders, and
 * nextRepeatPlaceholderStep moves a repeat on between body writes. A missing key gives a
 * NullPointerException, and a placeholder of another type gives a ClassCastException. Profile
 * field bodies are not supported here.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Utility class to replace all placeholders in the page
 *
 */

public class BlockContent extends BlockContentBase {

	public BlockContent(String content) {
		// Content built from text alone is given no placeholder map.
		this(content, null);
	}

	public BlockContent(String content, Hashtable<String,PlaceholderBase> placeholders) {
		super(content, placeholders);
	}

	//
	// replacement methods
	//
	@Override
	public void writeRepeatPlaceholderContent(JspWriter jspWriter, String repeatId, PageBlockContentResolverBase resolver, ListContainer result, CustomizationId customizationId, PageContext pageContext) throws JspException, IOException, InternalServerException {
		// The repeat id must map to a RepeatPlaceholderBase.
		RepeatPlaceholderBase placeholder = ((RepeatPlaceholderBase)mPlaceholders.get(repeatId));
		// Passing mPlaceholders lets the repeat body look up the placeholders nested inside it.
		placeholder.writeContent(
			jspWriter,
			resolver,
			result,
			customizationId,
			pageContext,
			mPlaceholders
		);
	}

	@Override
	public void nextRepeatPlaceholderStep(String repeatId, PageContext pageContext) {
		RepeatPlaceholderBase placeholder = ((RepeatPlaceholderBase)mPlaceholders.get(repeatId));
		// The page context is handed over so the repeat can move on to its next step before the
		// body is written again.
		placeholder.nextRepeatStep(pageContext);
	}

	/**
	 * The instance placeholder writes one repeated item; it is looked up by repeat id, just like
	 * the repeat itself.
	 */
	@Override
	public void writeRepeatInstancePlaceholderContent(JspWriter jspWriter, PageBlockContentResolverBase resolver, String repeatId, ListContainer result, CustomizationId customizationId, PageContext pageContext) throws JspException, IOException, InternalServerException {
		((RepeatInstancePlaceholderBase)mPlaceholders.get(repeatId)).writeContent(jspWriter, resolver, result, customizationId, pageContext);
	}

	//
	//condition placeholders, v2
	//
	@Override
	public void writeConditionPlaceholderContent(String placeholderName, ListContainer result, PageBlockContentResolverBase resolver, CustomizationId customizationId, PageContext pageContext) throws IOException, JspException, InternalServerException {
		// Condition placeholders write into result and get no JspWriter, unlike the repeat and
		// message writers.
		ConditionPlaceholder placeholder = (ConditionPlaceholder)mPlaceholders.get(placeholderName);
		placeholder.writeContent(result, resolver, customizationId, pageContext);
	}

	@Override
	public void writeConditionSubmitButtonPlaceholderContent(String placeholderName, PageBlockContentResolverBase resolver, ListContainer result, CustomizationId customizationId, PageContext pageContext) throws IOException, JspException, InternalServerException {
		PlaceholderBase placeholder = mPlaceholders.get(placeholderName);
		// The cancel variant is tested first; any other placeholder stored under this name is cast
		// to the submit variant.
		if (placeholder instanceof ConditionAwareCancelButtonPlaceholder) {
			ConditionAwareCancelButtonPlaceholder cp = (ConditionAwareCancelButtonPlaceholder)placeholder;
			cp.writeContent(result, resolver, customizationId, pageContext);
		} else {
			ConditionAwareSubmitButtonPlaceholder sp = (ConditionAwareSubmitButtonPlaceholder)placeholder;
			sp.writeContent(result, resolver, customizationId, pageContext);
		}
	}

	@Override
	public void writeMessagePlaceholderContent(
			JspWriter jspWriter, String name, ListContainer result,
			PageContext pageContext
	) throws IOException, JspException, PageBlockContentResolverBase.ResetCustomizedMessageException {
		MessagePlaceholder messagePlaceholder = (MessagePlaceholder)mPlaceholders.get(name);
		messagePlaceholder.writeContent(jspWriter, result, pageContext);
	}

	@Override
	public void writeProfileFieldsBodyPlaceholderContent(ListContainer result, PageBlockContentResolverBase resolver,
			CustomizationId customizationId, String languageTag, PageContext pageContext) {
		// Always throws UnsupportedOperationException, so callers must not ask v2 content for
		// profile field bodies.
		throw new UnsupportedOperationException();
	}

}
