package com.mitevik.lui.hosted.action;

import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedObjectBaseForm;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.DerivationRule;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Base class for derivation rules tabs
 *
 */
public abstract class DerivationRulesTabBase
extends TabPageOnTabbedWizardPage
{

	/**
	 * Constructs a tab on the provided tabbed wizard page
	 *
	 * @param pTabbedWizardPage The tabbed wizard page, on which this tab functions
	 */
	protected DerivationRulesTabBase(TabbedWizardPage pTabbedWizardPage)
	{
		super(pTabbedWizardPage);
	}

	
	/**
	 * Returns true if the tab is complete; false if not
	 * 
     * @param pOwningForm form that owns this tab page
     *
     * @return TRUE if complete
	 */
	public boolean isTabPageComplete(TabStateProvider pOwningForm)
	{
		// Every column is checked through sizeOfAll/getFromAll. Columns without a derivation rule
		// do not affect the result, so no columns, or no rules, means complete.
		UserColumns userColumns = ((HostedObjectBaseForm)pOwningForm).getmUserColumns();
		for (int i=0; i<userColumns.sizeOfAll(); i++)
		{
			DerivationRule rule = userColumns.getFromAll(i).getmDerivationRule();
			if (rule != null)
			{
				// A single incomplete rule makes the whole tab incomplete.
				if (!rule.isComplete())
				{
					return false;
				}
			}
		}

		return true;
	}
	
	
	
	/**
	 * Validates the derivation rules and leaves the tab to the right
	 *
	 * @param pWizardForm the wizard form being left
	 * @param pMapping The ActionMapping used to select this instance
	 * @param pSession session corresponding to the tab wizard page
	 *
	 * @exception ActionUserInputException thrown if user has performed an action with invalid input
	 * @exception InternalServerException if a server error (e.g. database error) occurs
	 * @exception InvalidUsageException thrown if the action was applied in an invalid state
	 */
	public void leaveToRight(WizardForm pWizardForm, ActionMapping pMapping, HttpSession pSession)
	throws ActionUserInputException, InternalServerException, InvalidUsageException
	{
		// Validate form
		ActionErrors errors = ((HostedObjectBaseForm)pWizardForm).validateDerivationRules((CacheScope)pSession.getAttribute(User.SESSION_KEY));
		// A non-null result means validation found errors. The tab is not left and column
		// references are not updated.
		if (errors != null)
		{
			throw new ActionUserInputException("hosted.err", errors);
		}
		// Update column references
		((HostedObjectBaseForm)pWizardForm).updateColumnReferences();
		// Column references are updated only after validation passes and before the base class
		// moves to the next tab.
		super.leaveToRight(pWizardForm, pMapping, pSession);
	}
}
