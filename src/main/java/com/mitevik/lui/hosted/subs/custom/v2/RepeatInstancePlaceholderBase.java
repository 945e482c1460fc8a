/*
 * Abstract placeholder whose replacement is only a marker tag built from "#repeatInstance:" and
 * its own name, whatever attributes, content or request it is given. Subclasses provide
 * writeContent, which produces the real output at render time. writeContent receives the writer,
 * resolver, list container, customization id and page context. Anything a subclass needs at render
 * time must come from those arguments or from state the subclass kept itself.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
====================================================================================

	Base for repeat instance placeholder
	(this is pseudo-placeholder stub which only leaves a repeat instance marker;
	the actual content is written by writeContent)

====================================================================================
*/
public abstract class RepeatInstancePlaceholderBase extends CustomPlaceholderBase
{
	protected RepeatInstancePlaceholderBase( final String name, boolean optional, boolean placeholderRequired, String descriptionKey, boolean draftBlockContentResolverNeeded, BlockTagBase blockTag )
	{
		// Passes every argument straight to the parent; this level adds no state.
		super( name, optional, placeholderRequired, descriptionKey, draftBlockContentResolverNeeded, blockTag );
	}

	@Override
	protected BlockContentBase defineReplacement( ParsedAttributesBase attrs, PageBlockContentResolverBase contentResolver, PlaceholderBase placeholder, String content, boolean isUserPlaceholder, PlaceholderContainerTag placeholderTag, ListContainer cont, CustomizationInfoProvider custInfo, HttpServletRequest req, boolean isCustomizerRole, CustomizationId custId ) throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException, InvalidRecursiveReplacementException, AttributeValidationException
	{
		// All arguments are ignored, so two instances with the same mName produce identical
		// markers.
		return new BlockContent( BlockTagBase.create( "#repeatInstance:", mName ) );
	}

	/**
	 * Implementations produce their output through the given writer, resolver or page context;
	 * nothing is returned.
	 */
	public abstract void writeContent( JspWriter out, PageBlockContentResolverBase contentResolver, ListContainer cont, CustomizationId custId, PageContext pageContext ) throws JspException, IOException, InternalServerException;
}
