/*
 * Abstract base for placeholders that exist only for condition evaluation and contribute no markup
 * of their own. defineReplacement returns a BlockContent holding an empty string and an empty
 * Hashtable of nested placeholders. writeContent has an empty body, so nothing reaches the JSP
 * writer. Subclasses inherit both behaviours and pass their name, required flag, description key,
 * draft flag and block tag through the protected constructor.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/** Placeholder used only for condition evaluation **/
public abstract class SubscriptionStateConditionPlaceholder
extends RepeatInstancePlaceholderBase
{

	protected SubscriptionStateConditionPlaceholder(
		String pName, 
		boolean pRequired, 
		String pDescriptionKey,
		boolean pDraftNeeded, 
		BlockTagBase pBlockTag
	) {
		// The second base-class argument is fixed to true for every subclass, unlike the submit
		// button, which passes false.
		super(pName, true, pRequired, pDescriptionKey, pDraftNeeded, pBlockTag);
	}

	/**
	 @return Empty string 
	 **/
	@SuppressWarnings("deprecation")
	@Override
	protected BlockContentBase defineReplacement(
		ParsedAttributesBase pAttributesWithPlaceholderValues, 
		PageBlockContentResolverBase pPageBlockContentResolverBase,
		PlaceholderBase pPlaceholderBase, 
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
		// A new empty Hashtable is built on each call, so no nested-placeholder map is shared
		// between replacements.
		return new BlockContent("", new Hashtable<String,PlaceholderBase>());
	}

	/**
	 * The empty body means nothing is written to pOut, whatever resolver, container or page
	 * context is passed.
	 */
	@Override
	public void writeContent(
		JspWriter pOut, 
		PageBlockContentResolverBase pPageBlockContentResolver, 
		ListContainer pLayoutListContainer, 
		CustomizationId pCustomizationId, 
		PageContext pPageContext
	)
		throws JspException, IOException, InternalServerException 
	{
	}

}
