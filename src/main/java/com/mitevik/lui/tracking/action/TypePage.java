/*
 * Decides whether the Type page is shown and whether its choice is made. Both use only the
 * TrackingInfoForm.
 */
package com.mitevik.lui.tracking.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.it019.TrackingMode;
import com.mitevik.lui.tracking.form.TrackingInfoForm;

import javax.servlet.http.HttpSession;

// Belongs to the tracking wizard (Link and Tracking Wizard)
// Object of this class represents the "Type" page
public class TypePage extends WizardPage
{
	public static final String LOCAL_FORWARD_NAME = "type";

	//----------------------- constructor -------------------

	public TypePage()
	{
		super(LOCAL_FORWARD_NAME);
	}

	//----------------------- check for enabled/completed -------------------

	@Override
	protected boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage currentPage) throws InternalServerException
	{
		// The page is reachable only when the mode-page value is exactly ON_AUTOMATIC_LINKS.
		return ((TrackingInfoForm) form).getmTrackingMode_Page() == TrackingMode.ON_AUTOMATIC_LINKS;
	}

	@Override
	protected boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage currentPage) throws InternalServerException
	{
		// The page counts as complete once any tracking type has been chosen, whether or not that
		// type is still allowed.
		return ((TrackingInfoForm) form).getmType() != null;
	}
}
