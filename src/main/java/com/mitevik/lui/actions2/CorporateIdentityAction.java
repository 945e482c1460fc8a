/*
 * Struts 2 model-driven action whose model is a CorporateIdentityViewData built for the current
 * user and kept in the session under that class's key.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;

public class CorporateIdentityAction extends LUIStruts2ModelDrivenAction<CorporateIdentityViewData>
{
	@Override
	protected String getModelSessionKey()
	{
		return CorporateIdentityViewData.SESSION_KEY;
	}

	@Override
	protected CorporateIdentityViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException
	{
		return new CorporateIdentityViewData(mCurrentUser);
	}

	/**
	 * Only returns the "input" result.
	 */
	public String showInput()
	{
		return "input";
	}
}
