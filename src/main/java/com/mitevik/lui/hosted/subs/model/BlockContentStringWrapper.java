/*
 * Wraps a plain template string as block content that has no placeholder table and supports none
 * of the placeholder callbacks: each override throws UnsupportedOperationException. Its text can
 * therefore only use markers that BlockTagBase.writeContent resolves by itself, such as request,
 * page, bean and back-URL markers. A repeat, condition, message or profile-fields-body marker in
 * the text stops rendering with that exception.
 */
package com.mitevik.lui.hosted.subs.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class BlockContentStringWrapper extends BlockContentBase {

	/**
	 * Protected, so instances come only from subclasses or this package; the placeholder table
	 * stays null.
	 */
	protected BlockContentStringWrapper(String content) {
		super(content);
	}

	@Override
	public void writeRepeatPlaceholderContent(
		JspWriter out,
		String placeholderName,
		PageBlockContentResolverBase resolver,
		ListContainer container,
		CustomizationId customizationUniqueId,
		PageContext pageContext)
		throws JspException, IOException, InternalServerException
	{
		// The exception is unchecked, so doEndTag, which wraps only IOException and
		// InternalServerException, lets it pass through unchanged.
		throw new UnsupportedOperationException();
	}

	@Override
	public void nextRepeatPlaceholderStep(
		String placeholderName,
		PageContext pageContext)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeRepeatInstancePlaceholderContent(
		JspWriter out,
		PageBlockContentResolverBase resolver,
		String placeholderName,
		ListContainer container,
		CustomizationId customizationUniqueId,
		PageContext pageContext)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeConditionPlaceholderContent(
		String placeholderName,
		ListContainer container,
		PageBlockContentResolverBase resolver,
		CustomizationId customizationUniqueId,
		PageContext pageContext)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeConditionSubmitButtonPlaceholderContent(
		String placeholderName,
		PageBlockContentResolverBase resolver,
		ListContainer container,
		CustomizationId customizationUniqueId,
		PageContext pageContext)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeMessagePlaceholderContent(
		JspWriter out,
		String placeholderName,
		ListContainer container,
		PageContext pageContext)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeProfileFieldsBodyPlaceholderContent(
		ListContainer container,
		PageBlockContentResolverBase resolver,
		CustomizationId customizationUniqueId,
		String placeholderName,
		PageContext pageContext)
	{
		throw new UnsupportedOperationException();
	}

}
