/*
 * Provides the list container wizard's profile fields page. It opens only once the general page is
 * complete, and when the user moves forward it marks the details page as needing its own
 * leaveToRight call on the shared form.
 */
package com.mitevik.lui.hosted.action.listContainer;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.action.ProfileFieldsPageBase;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;

public class ProfileFieldsPage extends ProfileFieldsPageBase
{

	/**
	 * The check uses the general page's isPageComplete, so any incomplete state left on that page
	 * keeps this page closed.
	 */
	public boolean checkIfPageIsEnabled(
		HttpSession inSession,
		WizardForm inForm,
		WizardPage inPreviousPage) throws InternalServerException
	{
		// This page can be accessed only if the previous page leaves
		// the tool in a valid state

		return
			ListContainerWizardAction.GENERAL_PAGE.isPageComplete(
				inSession,
				inForm,
				inPreviousPage);
	}

	@Override
	public WizardNavigationTarget leaveToRight(
		WizardPage inLeavingPage,
		WizardForm inForm,
		ActionMapping inMapping,
		HttpSession inSession,
		String inNavigationEventName) throws ActionException,
		ActionUserInputException,
		InternalServerException,
		InvalidUsageException
	{
		// The base navigation runs first. If it throws, the flag below is never set.
		final WizardNavigationTarget result =
			super.leaveToRight(inLeavingPage, inForm, inMapping, inSession, inNavigationEventName);

		// Set whenever the base call returns, whatever target it chose, so the details page's
		// leaveToRight is requested after every successful forward move from this page.
		inForm.setLeaveToRightCallNeededByPage(
			ListContainerWizardAction.PROFILE_FIELDS_DETAILS_PAGE,
			true);
		
		return result;
	}
}
