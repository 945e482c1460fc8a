/*
 * Holds a block's placeholders by name and sends each kind of write or step request to the
 * placeholder with that name. Every method looks the name up in mPlaceholders and casts the result
 * to the placeholder class that method expects. A name mapped to another class fails with
 * ClassCastException, and a null lookup result fails with NullPointerException. The object adds no
 * state of its own, so all rendering state lives in the placeholders, the resolver and the page
 * context.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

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
 * Page block content that delegates output to its placeholders.
 */
public
class BlockContent
	extends BlockContentBase
	{

/**
 * Creates new object with null placeholders
 *
 * @param blockName Block name
 */
	public BlockContent( String blockName )
		{
		// Leaves the placeholders null, so a block built this way has nothing for the methods
		// below to look up by name.
		this( blockName, null );
		}

/**
 * Creates new object with specified placeholders
 *
 * @param blockName		Block name
 * @param placeholders	List of placeholders belonging to the block
 */
	public BlockContent( String blockName, Hashtable<String, PlaceholderBase> placeholders )
		{
		super( blockName, placeholders );
		}

	/**
	 * The repeat placeholder also receives the whole placeholder map, so it can reach the other
	 * placeholders of this block while writing its body.
	 */
	@Override
	public void writeRepeatPlaceholderContent( JspWriter out, String placeholderName, PageBlockContentResolverBase resolver, ListContainer list, final CustomizationId customizationId, PageContext pageContext )
		throws JspException, IOException, InternalServerException
		{
		( ( RepeatPlaceholderBase )mPlaceholders.get( placeholderName ) ).writeContent( out, resolver, list, customizationId, pageContext, mPlaceholders );
		}

	/**
	 * Only the page context is passed, so the state needed for the next step is kept by the
	 * placeholder or the page context, not by this object.
	 */
	@Override
	public void nextRepeatPlaceholderStep( String placeholderName, PageContext pageContext )
		{
		( ( RepeatPlaceholderBase )mPlaceholders.get( placeholderName ) ).nextRepeatStep( pageContext );
		}

	/**
	 * Unlike writeRepeatPlaceholderContent, this call gives the placeholder no access to the other
	 * placeholders of the block.
	 */
	@Override
	public void writeRepeatInstancePlaceholderContent( JspWriter out, PageBlockContentResolverBase resolver, String placeholderName, ListContainer list, final CustomizationId customizationId, PageContext pageContext )
		throws JspException, IOException, InternalServerException
		{
		( ( RepeatInstancePlaceholderBase )mPlaceholders.get( placeholderName ) ).writeContent( out, resolver, list, customizationId, pageContext );
		}

	/**
	 * No JspWriter is passed, so the condition placeholder has only the page context to write
	 * through.
	 */
	@Override
	public void writeConditionPlaceholderContent( String placeholderName, ListContainer list, PageBlockContentResolverBase resolver, CustomizationId customizationId, PageContext pageContext )
		throws IOException, JspException, InternalServerException
		{
		( ( ConditionPlaceholder )mPlaceholders.get( placeholderName ) ).writeContent( list, resolver, customizationId, pageContext );
		}

	/**
	 * Works the same way as the condition call above, but the name must map to a
	 * ConditionAwareSubmitButtonPlaceholder.
	 */
	@Override
	public void writeConditionSubmitButtonPlaceholderContent( String placeholderName, PageBlockContentResolverBase resolver, ListContainer list, final CustomizationId customizationId, PageContext pageContext )
		throws IOException, JspException, InternalServerException
		{
		( ( ConditionAwareSubmitButtonPlaceholder )mPlaceholders.get( placeholderName ) ).writeContent( list, resolver, customizationId, pageContext );
		}

	/**
	 * Needs neither a resolver nor a customization id. ResetCustomizedMessageException thrown by
	 * the placeholder is passed on to the caller unchanged.
	 */
	@Override
	public void writeMessagePlaceholderContent( JspWriter out, String placeholderName, ListContainer list, PageContext pageContext )
		throws IOException, JspException, PageBlockContentResolverBase.ResetCustomizedMessageException
		{
		( ( MessagePlaceholder )mPlaceholders.get( placeholderName ) ).writeContent( out, list, pageContext );
		}

	/**
	 * Like the condition calls, the placeholder writes through the page context, since no
	 * JspWriter is given.
	 */
	@Override
	public void writeProfileFieldsBodyPlaceholderContent( ListContainer list, PageBlockContentResolverBase resolver, final CustomizationId customizationId, String placeholderName, PageContext pageContext )
		throws IOException, JspException, InternalServerException
			{
			( ( ProfileFieldsBodyPlaceholder )mPlaceholders.get( placeholderName ) ).writeContent( list, resolver, customizationId, pageContext );
			}
	}
