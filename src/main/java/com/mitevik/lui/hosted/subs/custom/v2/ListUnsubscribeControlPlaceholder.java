/*
 * Writes a drop-down for each list of an unsubscribe repeat, so the visitor can choose to keep or
 * drop that list. defineReplacement reads the two option labels from the placeholder's attributes
 * into fields, and writeContent uses those fields, so defineReplacement must run first. The select
 * name carries the repeat index, so each iteration's choice is submitted as its own indexed
 * parameter.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class ListUnsubscribeControlPlaceholder extends RepeatInstancePlaceholderBase {

	/**
	 * Label of the option that leaves the list subscribed; that option submits an empty value.
	 */
	private String	mKeepSubscribedText;
	/**
	 * Label of the option whose submitted value is the current list's full id.
	 */
	private String	mUnsubscribeText;

	public ListUnsubscribeControlPlaceholder(String name, boolean attributesAsRequired, String description, boolean attributesAsienabled, BlockTagBase blockTag) {
		super(name, false, attributesAsRequired, description, attributesAsienabled, blockTag);
	}

	@Override
	protected AttributeValidatorBase createAttributeValidator() {
		// Only these two attributes are accepted by this placeholder's validator.
		return new SimpleAttributeListValidator(mName, EnumSet.of(CustomizableControlStyleAttribute.keepsubscribedtext, CustomizableControlStyleAttribute.unsubscribetext));
	}

	@Override
	protected BlockContentBase defineReplacement(ParsedAttributesBase parsedAttributes, PageBlockContentResolverBase resolver, PlaceholderBase previousPlaceholder, String content,
			boolean exclusive, PlaceholderContainerTag containerTag, ListContainer listContainer, CustomizationInfoProvider pageMeta, HttpServletRequest request, boolean previewMode,
			CustomizationId customizationId) throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException,
			InvalidRecursiveReplacementException, AttributeValidationException {

		mKeepSubscribedText = parsedAttributes.get(CustomizableControlStyleAttribute.keepsubscribedtext);
		mUnsubscribeText = parsedAttributes.get(CustomizableControlStyleAttribute.unsubscribetext);
		
		// The labels are stored before the base class builds the replacement, so they are ready
		// when writeContent runs.
		return super.defineReplacement(parsedAttributes, resolver, previousPlaceholder, content, exclusive, containerTag, listContainer, pageMeta, request, previewMode, customizationId);
	}

	@Override
	public void writeContent(JspWriter out, PageBlockContentResolverBase resolver, ListContainer listContainer, CustomizationId customizationId, PageContext pageContext) throws JspException, IOException {

		// Reads the same session key as the plain list repeat, but expects the unsubscribe variant
		// of the repeat info, which supplies both the index and the current list.
		RepeatPlaceholderListsForUnsubscribe.UnsubsRepeatInfo escapeRepeat = (RepeatPlaceholderListsForUnsubscribe.UnsubsRepeatInfo) pageContext.getSession().getAttribute(RepeatPlaceholderLists.SESSION_KEY);

		out.write("<select name=\"mListsToUnsubscribe[");
		// For example, at repeat index 2 the select is named mListsToUnsubscribe[2].
		out.write(String.valueOf(escapeRepeat.getmCurrentRepeatIndex()));
		out.write("]\">\r\n");
		// An empty option value marks the choice to keep the list.
		out.write("\t<option value=\"\">");
		out.write(mKeepSubscribedText);
		out.write("</option>\r\n");
		out.write("\t<option value=\"");
		// Choosing this option submits the full list id of the list in the current repeat
		// iteration.
		out.write(escapeRepeat.getmCurrentRepeatValue().getCustomizationId().getFullListId());
		out.write("\">");
		out.write(mUnsubscribeText);
		out.write("</option>\r\n");
		out.write("</select>");
		
	}

}
