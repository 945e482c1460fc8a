/*
 * Profile edit field control placeholder that takes each column's current value and input error
 * flag from the externalProfileEditForm bean, the same name getFormName returns.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.subs.form.ExternalProfileEditForm;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.struts.util.RequestUtils;

public class ExternalProfileEditFieldControlPlaceholder 
	extends ProfileEditFieldControlPlaceholder 
{

	protected ExternalProfileEditFieldControlPlaceholder(
		String name, 
		String descriptionKey, 
		boolean required, 
		BlockTagBase blockTag
	)
	{
		super(name, false, true, descriptionKey, required, blockTag);
	}
	
	@Override
	protected ZColumnValue getColumnValue(
		PageContext pageContext,
		RepeatPlaceholderProfileFields.RepeatInfo repeatInfo, 
		UserColumnDefinition userColumn
	)
	throws JspException
	{

		// The cast requires the attribute found under this name to be an ExternalProfileEditForm.
		ExternalProfileEditForm form = (ExternalProfileEditForm)RequestUtils.lookup(pageContext, "externalProfileEditForm", null);
		boolean isColumnMarkedForInputError = form.isColumnMarkedForInputError(userColumn);
		// The value is fetched by the repeat's current column index, while the error flag above is
		// keyed by the column definition. Both must refer to the same column for the pair to
		// match.
		Object columnValue = form.getmUserColumnValue(repeatInfo.getmCurrentColumnIndex());
		
		ZColumnValue rv =
			new ZColumnValue(
				columnValue,
				isColumnMarkedForInputError
			);

		return rv;
		
	}

	@Override
	protected String getFormName() 
	{
		return "externalProfileEditForm";
	}

}
