package com.mitevik.lui.report.actions2;

import com.mitevik.lui.actions2.LUIStruts2ActionBase;
import com.mitevik.lui.report.form.DataSourceDefinitionForm;
import com.opensymphony.xwork2.ModelDriven;

/**
 * Data source definition job (recipients) sub-definition action
 */
public class DataSourceDefinitionJobSubsetDefinitionAction extends LUIStruts2ActionBase implements ModelDriven<DataSourceDefinitionForm>
{
	/* (non-Javadoc)
	 * @see com.opensymphony.xwork2.ModelDriven#getModel()
	 */
	@Override
	public DataSourceDefinitionForm getModel()
	{
		// The form is only read from the session, never created here, so this returns null unless
		// an earlier step stored it under that key.
		return (DataSourceDefinitionForm)mSession.getAttribute("dataSourceDefinitionForm");
	}

	/**
	 * Shows input page
	 *
	 * @return the name of the forward action
	 */
	public String showInput()
	{
		return "input";
	}
}
