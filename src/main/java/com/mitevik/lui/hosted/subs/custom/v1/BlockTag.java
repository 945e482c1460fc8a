/*
 * Writes generated form markup for special placeholder names whose prefix says what to render.
 * Each method removes its fixed prefix and uses the rest, either as the key for a selection
 * descriptor or, for checked radio buttons, as a value and a property path. IO and JSP failures
 * are wrapped in InternalServerException. No method checks the prefix itself: a name shorter than
 * its prefix fails with StringIndexOutOfBoundsException, so callers must route each name to the
 * method that matches its prefix.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Represents custom tag that outputs page block placeholder's content.
 */
public
class BlockTag
	extends BlockTagBase
	{

	protected void writeRadioGridContent( ListContainer objList, CustomizationId customizationId, PageContext pageContext, JspWriter out, String placeholderName )
		throws InternalServerException
		{
		try
			{
			// "#radioGrid:color" yields the descriptor key "color"; the markup is written in one
			// call.
			out.write( new SingleSelectionDescriptor( placeholderName.substring( "#radioGrid:".length() ) ).getRadioGrid( objList, customizationId, pageContext, null, null, false ) );
			}
		catch( IOException | JspException e )
			{
			throw new InternalServerException( "Unable to write tag content", e );
			}
		}

	protected void writeCheckBoxGridContent( ListContainer objList, CustomizationId customizationId, PageContext pageContext, JspWriter out, String placeholderName )
		throws InternalServerException
		{
		try
			{
			// The same prefix stripping as above, for "#checkboxGrid:", with the markup built by a
			// multi-selection descriptor.
			out.write( new MultiSelectionDescriptor( placeholderName.substring( "#checkboxGrid:".length() ) ).getCheckboxGrid( objList, customizationId, pageContext, null, null ) );
			}
		catch( IOException | JspException e )
			{
			throw new InternalServerException( "Unable to write tag content", e );
			}
		}

	protected void writeSingleSelectContent( ListContainer objList, CustomizationId customizationId, PageContext pageContext, JspWriter out, String placeholderName )
		throws InternalServerException
		{
		try
			{
			// The leading false asks getSelectTag for a single-choice select;
			// writeMultiSelectContent passes true.
			out.write( new SingleSelectionDescriptor( placeholderName.substring( "#singleSelect:".length() ) ).getSelectTag( false, objList, customizationId, pageContext, null, null, false ) );
			}
		catch( IOException | JspException e )
			{
			throw new InternalServerException( "Unable to write tag content", e );
			}
		}

	protected void writeMultiSelectContent( ListContainer objList, CustomizationId customizationId, PageContext pageContext, JspWriter out, String placeholderName )
		throws InternalServerException
		{
		try
			{
			out.write( new MultiSelectionDescriptor( placeholderName.substring( "#multiSelect:".length() ) ).getSelectTag( true, objList, customizationId, pageContext, null, null, false ) );
			}
		catch( IOException | JspException e )
			{
			throw new InternalServerException( "Unable to write tag content", e );
			}
		}

	/**
	 * The name must look like "#checkedRadioButton:<value>:<propertyPath>". Only the word checked
	 * is written, and only when the bean value matches the radio value.
	 */
	protected void writeCheckedRadioButtonContent( PageContext pageContext, JspWriter out, String placeholderName )
		throws InternalServerException
		{
		try
			{
			// The search starts after the prefix, so the colon inside the prefix is skipped. With
			// no further colon, index is -1 and the substring call throws
			// StringIndexOutOfBoundsException, which is not caught here.
			int index = placeholderName.indexOf( ":", "#checkedRadioButton:".length() );
			String radioValue = placeholderName.substring( "#checkedRadioButton:".length(), index );
			// "#checkedRadioButton:yes:user.flag" gives radioValue "yes" and propertyPath
			// "user.flag". A path may contain more colons, since only the first one after the
			// prefix splits the two parts.
			String propertyPath = placeholderName.substring( index + 1 );

			Object propertyValue = getBeanValue( propertyPath, pageContext );

			if( propertyValue != null )
				{
				propertyValue = propertyValue.toString();
				// A stored SELECT value is treated as the NO value, so the NO radio is the one
				// marked checked.
				if( propertyValue.equals( CheckboxPlaceholder.Option.SELECT.mValue ) )
					{
					propertyValue = CheckboxPlaceholder.Option.NO.mValue;
					}
				}

			// A null bean value never equals radioValue, so nothing is written.
			if( radioValue.equals( propertyValue ) )
				{
				out.write( "checked" );
				}
			}
		catch( IOException | JspException e )
			{
			throw new InternalServerException( "Unable to write tag content", e );
			}
		}

	protected void writeSingleSelectReadOnlyContent( PageContext pageContext, JspWriter out, String placeholderName )
		throws InternalServerException
		{
		try
			{
			// Only IOException is caught here, since this path throws no JspException.
			out.write( new SingleSelectionDescriptor( placeholderName.substring( "#singleReadOnlyValue:".length() ) ).getReadOnlyValue( pageContext ) );
			}
		catch( IOException e )
			{
			throw new InternalServerException( "Unable to write tag content", e );
			}
		}

	protected void writeErrorsContent( PageContext pageContext, JspWriter out, String placeholderName )
		throws InternalServerException
		{
		try
			{
			// Everything after "#errors:" is handed to ErrorsPlaceholder, which writes straight to
			// out.
			ErrorsPlaceholder.writeErrorsContent( out, placeholderName.substring( "#errors:".length() ), pageContext );
			}
		catch( IOException e )
			{
			throw new InternalServerException( "Unable to write tag content", e );
			}
		}
	}
