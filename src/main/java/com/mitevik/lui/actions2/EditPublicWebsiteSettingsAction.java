/*
 * Struts2 action for editing public website settings. prepare copies the list flag from the
 * read-only settings view data in the session, loads the model into the view and redirects to the
 * input page. saveChanges writes the view back to the model and fails the step when validation
 * reports errors.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.struts2.Struts2ActionBase;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lui.LUIMain;

import org.apache.struts.action.ActionErrors;

public class EditPublicWebsiteSettingsAction
	extends LUIStruts2ModelDrivenAction<EditPublicWebsiteSettingsViewData>
{
	@Override
	protected EditPublicWebsiteSettingsViewData createNewViewData()
		throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException
	{
		return new EditPublicWebsiteSettingsViewData(mBundle, super.mCurrentUser, super.mSession);
	}
	
	public String prepare() {
		return execute(() -> {
			ReadOnlyPublicWebsiteSettingsViewData readOnlyPublicSett = (ReadOnlyPublicWebsiteSettingsViewData) LUIMain.getFromSessionSafely(mSession, ReadOnlyPublicWebsiteSettingsViewData.SESSION_KEY);
			mViewData.setForList(readOnlyPublicSett.isForList());
			mViewData.modelToView(mSession);

			return "redirectToInput";
		});
	}
	
	public String saveChanges() {
		return execute(() -> {
			final ActionErrors errors = mViewData.viewToModel(mRequest);
			// A null or empty error list counts as success; otherwise the errors are attached to
			// this action and StepFailedException ends the step.
			if (errors != null && !errors.empty()) {
				Struts2ActionBase.applyActionErrors(errors, this, this);
				throw new Struts2Action.StepFailedException();
			}
		
			return "success";
		});
	}
}
