/*
 * Profile edit field control placeholder that takes column values and input error flags from the
 * subscriberProfileForm bean, which it finds through getFormName.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.subs.form.SubscriberProfileForm;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.struts.util.RequestUtils;

public class InternalProfileEditFieldControlPlaceholder 
	extends ProfileEditFieldControlPlaceholder 
{

	protected InternalProfileEditFieldControlPlaceholder(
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

		// The lookup goes through getFormName, so a subclass that overrides it changes which bean
		// is read. The bean must be a SubscriberProfileForm for the cast to succeed.
		SubscriberProfileForm form = (SubscriberProfileForm)RequestUtils.lookup(pageContext, getFormName(), null);
		// The error flag is keyed by the repeat's own column rather than the userColumn argument,
		// while the value comes from the current column index.
		boolean isColumnMarkedForInputError = form.isColumnMarkedForInputError(repeatInfo.getUserColumn());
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
		return "subscriberProfileForm";
	}

}
