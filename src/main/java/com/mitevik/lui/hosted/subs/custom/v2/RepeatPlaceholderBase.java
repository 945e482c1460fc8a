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
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * This implementation of a <b>repeat</b> tag is not used for repeating the content of page
 * blocks, but for repeating the code for various list level placeholders (e.g. for all
 * lists contained in a red zone "lists" placeholder, or for the name of the current area node).<p>
 *
 * As a subclass of CustomPlaceholderBase, this class therefore plays the role of the [<b>repeat</b>]
 * command block and at the same time plays the role of the embedded repeat tag.
 *
 */
public abstract class RepeatPlaceholderBase extends CustomPlaceholderBase
{
	protected String mRepeatContent;
	
	protected RepeatPlaceholderBase(String name, boolean isBlockLevel, String defaultStyle, boolean isContentLevel, BlockTagBase blockTag)
		{super(name, true, isBlockLevel, defaultStyle, isContentLevel, blockTag);}

	public abstract void writeContent(JspWriter out, PageBlockContentResolverBase pWriter, ListContainer container, CustomizationId signupAreaCid, PageContext pageContext, Hashtable<String, PlaceholderBase> foundPlaceholders)
		throws JspException, IOException, InternalServerException;

	public abstract void nextRepeatStep(PageContext pageContext);

	protected BlockContentBase defineReplacement(ParsedAttributesBase attrMap, PageBlockContentResolverBase pWriter, PlaceholderBase placeholder, String repeatContent, boolean omitComment, PlaceholderContainerTag pTag, ListContainer container, CustomizationInfoProvider provider, HttpServletRequest request, boolean forPreview, CustomizationId signupAreaCid)
		throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException, InvalidRecursiveReplacementException, AttributeValidationException
	{try
	{
		BlockContent block = (BlockContent)pWriter.doReplacements(repeatContent, container, omitComment, (placeholder != null) ? placeholder : this, null, signupAreaCid, pTag, request, false, forPreview);	// TBD: Should DropInElemDefinition depend on whether the repeat tag is in a global or layout-specific block?
		mRepeatContent = BlockTagBase.create("#repeatStep:", mName) + block.getmContent();
		return new BlockContent(BlockTagBase.create("#repeat:", mName), block.getmPlaceholders());
	}
		catch (DropInElementCache.DropInReplacementException except)
		{throw new InternalServerException("Unexpected drop-in replacement errors", except);}	// should not have occurred for a replacement in a repeat tag...
	}

}
