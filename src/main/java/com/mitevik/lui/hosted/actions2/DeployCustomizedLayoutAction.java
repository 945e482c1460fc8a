/*
 * Handles two steps for deploying a customized layout: preparing the view data and showing the
 * input form, then applying the user's decision to the session's list container. Each step runs
 * through the inherited execute wrapper and returns a result name.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.InvalidImageException;
import com.mitevik.lui.actions2.LUIStruts2ModelDrivenAction;
import com.mitevik.lui.hosted.model.it030.ListContainer;

public class DeployCustomizedLayoutAction extends LUIStruts2ModelDrivenAction<DeployCustomizedLayoutViewData>
{
	@Override
	protected DeployCustomizedLayoutViewData createNewViewData() throws InternalServerException,
			Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException
	{
		return new DeployCustomizedLayoutViewData(mBundle);
	}

	public String prepareForDeployAll()
	{
		return execute(() ->
		{
			mViewData.prepareForDeploy();
			// The "input" result shows the form built from the prepared view data.
			return "input";
		});
	}

	public String applyDeployDecision()
	{
		return execute(() ->
		{
			ListContainer listContainer = (ListContainer) mSession.getAttribute(ListContainer.SESSION_KEY);
			// The deploy runs inside a gatekeeper entry, which try-with-resources closes even when
			// deployLayout throws.
			try (Gatekeeper g = LUIMain.GATEKEEPER.enter())
			{
				listContainer.deployLayout(mViewData, mCurrentUser);
			}
			catch (InvalidImageException e)
			{
				// An invalid image becomes a localized action error carrying the exception
				// message, and the step is then aborted instead of returning "overview".
				addActionError(getText("hosted/customization/listContainer/customizeLayout.err.invalidImage",
									   e.getMessage()));
				throw new Struts2Action.StepFailedException();
			}
			return "overview";
		});
	}
}
