/*
 * Struts action for editing a template's properties. It creates the view data and names its
 * session key. Its save entry point runs three required-string checks before handing off to the
 * inherited saveProperties, which stores the edits and chooses the result.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.opensymphony.xwork2.validator.annotations.CustomValidator;
import com.opensymphony.xwork2.validator.annotations.Validations;

@Validations
public class TemplatePropertiesAction extends TemplatePropertiesBaseAction<TemplatePropertiesViewData>
{

	protected String getModelSessionKey()
	{
		return TemplatePropertiesViewData.SESSION_KEY;
	}

	@Override
	protected TemplatePropertiesViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException
	{
		return new TemplatePropertiesViewData(mBundle);
	}

	/**
	 * Each validator rejects an empty value for its field with the keyed message, so
	 * saveProperties never sees a blank name or tag.
	 */
	@Validations(customValidators =
	{
			@CustomValidator( type = "requiredString", key = "templates/editTemplateProperties.err.nameEmpty", fieldName = "name"),
			@CustomValidator( type = "requiredString", key = "templates/editTemplateProperties.err.openingTagEmpty", fieldName = "openingTag"),
			@CustomValidator( type = "requiredString", key = "templates/editTemplateProperties.err.closingTagEmpty", fieldName = "closingTag"),
	})
	public String save()
	{
		return saveProperties();
	}
}
