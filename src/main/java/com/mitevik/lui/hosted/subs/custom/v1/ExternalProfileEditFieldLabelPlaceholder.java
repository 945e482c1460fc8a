/*
 * Writes a profile column's encoded display name, followed by a mandatory-field marker when the
 * column counts as required. Boolean columns count as required when the validator says they are
 * shown with a please-select option. Other columns count as required when their input type is
 * REQUIRED. The marker text is read from the grandparent placeholder.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class ExternalProfileEditFieldLabelPlaceholder
		extends ExternalProfileEditFieldPlaceholder
{

	public ExternalProfileEditFieldLabelPlaceholder(
			String aName,
			String descriptionKey,
			PlaceholderBase mParent,
			boolean draftBlockContentResolverNeeded,
			BlockTagBase blockTag)
	{
		super(aName, false, true, descriptionKey, draftBlockContentResolverNeeded, blockTag);
		// mParent is set after super returns; writeContent relies on it, and its parent has to be
		// a ProfileFieldsBodyPlaceholder or the cast fails.
		this.mParent = mParent;
	}

	@Override
	public void writeContent(
			JspWriter aWriter,
			PageBlockContentResolverBase accessConstraintsResolver,
			ListContainer listContainer,
			CustomizationId aID,
			PageContext pageContext)
			throws JspException,
			IOException
	{
		UserColumnDefinition uc = this.getColumnToRender(pageContext);

		aWriter.write(Util.encodeHTMLString(uc.getmDisplayName()));

		if (uc.getmType().isBoolean())
		{
			try
			{
				// The validator decides from the column alone, with null as the second argument.
				// Its AttributeValidationException is turned into an Error.
				if (mAttributeValidator.isShownWithPleaseSelectOption(uc, null))
				{
					aWriter.write(((ProfileFieldsBodyPlaceholder)mParent.getmParent()).getmMandatoryFieldMarker());
				}
			}
			catch (AttributeValidationException e)
			{
				throw new Error("can not happen", e);
			}
		}
		else
		{
			// For non-boolean columns, only REQUIRED adds the marker; every other input type
			// writes the name alone.
			if (uc.getmInputType() == UserColumnInputType.REQUIRED)
			{
				aWriter.write(((ProfileFieldsBodyPlaceholder)mParent.getmParent()).getmMandatoryFieldMarker());
			}
		}
	}
}
