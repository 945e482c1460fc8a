package com.mitevik.lui.actions2;

import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ExplorerTree;
import com.opensymphony.xwork2.validator.annotations.Validations;

import org.apache.struts2.interceptor.validation.SkipValidation;

@Validations
public abstract class TemplatePropertiesBaseAction<T extends TemplatePropertiesBaseViewData> extends LUIStruts2ModelDrivenAction<T>
{

	/**
	 * Prepare for editing.
	 * 
	 * @return the name of the result
	 */
	@SkipValidation
	public String prepareForEdit()
	{
		// Loads the session template into the view data, and "input" then shows the edit form.
		return this.<String> execute(() ->
		{
			String result;

			mViewData.init(mSession, mCurrentUser);
			result = "input";

			return result;
		});
	}

	/**
	 * Cancel editing and return to the explorer.
	 * 
	 * @return the name of the result
	 */
	@SkipValidation
	public String cancel()
	{
		return this.<String> execute(() ->
		{
			return "explorer";
		});
	}

	protected String saveProperties()
	{
		return this.<String> execute(() ->
		{
			String result;
			// The whole save runs while the gatekeeper is entered, and try-with-resources leaves
			// it even when an exception escapes.
			try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
			{
				mViewData.save(mSession, mCurrentUser);
				result = "explorer";
			}
			catch (ExplorerTree.UnableToRenameException e)
			{
				// On a name collision the form is shown again. The new name is HTML-encoded
				// because it is inserted into markup.
				addActionError(getText("templates/editTemplateProperties.err.userTemplateWithSameNameAlreadyExists", Util.encodeHTMLString(e.mNewName)));
				result = "input";
			}
			catch (ExplorerTree.InvalidEmptyNameException | ExplorerTree.InvalidTooLongNameException e)
			{
				// Not expected: template names are validated before the user can save
				throw new Error();
			}

			return result;
		});
	}
}
