/*
 * Properties form for design stationery, which reuses TemplatePropertiesBaseAction's
 * saveProperties flow with its own view data. save declares its validators: the name is always
 * required, and the opening and closing drop-in tags are checked under a condition naming
 * useDropIns.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.opensymphony.xwork2.validator.annotations.CustomValidator;
import com.opensymphony.xwork2.validator.annotations.ValidationParameter;
import com.opensymphony.xwork2.validator.annotations.Validations;

@Validations
public class DesignStationeryPropertiesAction extends TemplatePropertiesBaseAction<DesignStationeryPropertiesViewData>
{
	@Override
	protected String getModelSessionKey()
	{
		return DesignStationeryPropertiesViewData.SESSION_KEY;
	}

	@Override
	protected DesignStationeryPropertiesViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException
	{
		// Unlike the editor's view data, this one needs only the bundle.
		return new DesignStationeryPropertiesViewData(mBundle);
	}

	@Validations(customValidators = {
		@CustomValidator(type = "requiredString", key = "templates/editTemplateProperties.err.nameEmpty", fieldName = "name"),
		@CustomValidator(type = "requiredString", key = "templates/editTemplateProperties.err.openingTagEmpty", fieldName = "openingTag", parameters = @ValidationParameter(name = "condition", value = "useDropIns")),
		@CustomValidator(type = "requiredString", key = "templates/editTemplateProperties.err.closingTagEmpty", fieldName = "closingTag", parameters = @ValidationParameter(name = "condition", value = "useDropIns")) //
	})
	public String save()
	{
		return saveProperties();
	}
}
