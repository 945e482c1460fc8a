/*
 * Holds one block's template text, with its "<<...>>" markers, and an optional table of
 * placeholders. It declares the callbacks that BlockTagBase.writeContent calls when it meets one
 * of these markers: repeat, repeat-step, repeat-instance, condition, condition-aware button,
 * message or profile-fields-body. Each callback gets the marker text after its prefix as the
 * placeholder name, plus the page context of the current render.
 */
package com.mitevik.lui.hosted.subs.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public abstract class BlockContentBase {
	
	protected String mContent;
	
	/**
	 * Null when the one-argument constructor is used, so callers of getmPlaceholders must allow
	 * for null.
	 */
	protected Hashtable<String, PlaceholderBase> mPlaceholders;

	protected BlockContentBase(
		String content)
	{
		this(content, null);
	}

	protected BlockContentBase(
		String content,
		Hashtable<String, PlaceholderBase> placeholders)
	{
		super();

		mContent = content;

		mPlaceholders = placeholders;
	}

	/**
	 * Returns the stored template itself; the tag scans it again for markers on every render.
	 */
	public String getmContent() {
		return mContent;
	}
	
	/**
	 * Returns the table itself rather than a copy, so changes a caller makes to it show up in this
	 * block.
	 */
	public Hashtable<String, PlaceholderBase> getmPlaceholders() {
		return mPlaceholders;
	}
	
	public abstract void writeRepeatPlaceholderContent(
		JspWriter out,
		String placeholderName,
		PageBlockContentResolverBase resolver,
		ListContainer container,
		CustomizationId customizationUniqueId,
		PageContext pageContext)
		throws JspException, IOException, InternalServerException;
	
	/**
	 * Reached through a "#repeatStep:" marker; unlike the repeat writers it gets no writer or
	 * resolver, only the name and the page context.
	 */
	public abstract void nextRepeatPlaceholderStep(
		String placeholderName,
		PageContext pageContext);
	
	public abstract void writeRepeatInstancePlaceholderContent(
		JspWriter out,
		PageBlockContentResolverBase resolver,
		String placeholderName,
		ListContainer container,
		CustomizationId customizationUniqueId,
		PageContext pageContext)
		throws JspException, IOException, InternalServerException;
	
	/**
	 * The condition, condition-aware button and profile-fields-body callbacks receive no
	 * JspWriter, only the page context.
	 */
	public abstract void writeConditionPlaceholderContent(
		String placeholderName,
		ListContainer container,
		PageBlockContentResolverBase resolver,
		CustomizationId customizationUniqueId,
		PageContext pageContext)
		throws IOException, JspException, InternalServerException;

	public abstract void writeConditionSubmitButtonPlaceholderContent(
		String placeholderName,
		PageBlockContentResolverBase resolver,
		ListContainer container,
		CustomizationId customizationUniqueId,
		PageContext pageContext)
		throws IOException, JspException, InternalServerException;
	
	/**
	 * The only callback whose ResetCustomizedMessageException the tag catches; the tag then
	 * removes the customized message pages of that type and reloads the page.
	 */
	public abstract void writeMessagePlaceholderContent(
		JspWriter out,
		String placeholderName,
		ListContainer container,
		PageContext pageContext)
		throws IOException, JspException, PageBlockContentResolverBase.ResetCustomizedMessageException;

	public abstract void writeProfileFieldsBodyPlaceholderContent(
		ListContainer container,
		PageBlockContentResolverBase resolver,
		CustomizationId customizationUniqueId,
		String placeholderName,
		PageContext pageContext)
		throws IOException, JspException, InternalServerException;
	
}
