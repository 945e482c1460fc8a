package com.mitevik.lui.tracking.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;

import javax.servlet.http.HttpSession;

// Belongs to the tracking wizard (Link and Tracking Wizard)
// Object of this class represents the "Summary" page
public class SummaryPage extends WizardPage
{
	public static final String LOCAL_FORWARD_NAME = "summary";

	//----------------------- constructor -------------------

	protected SummaryPage()
	{
		super(LOCAL_FORWARD_NAME);
	}

	//----------------------- check for enabled/completed -------------------

	@Override
	protected boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage currentPage) throws InternalServerException
	{
		// With anonymous tracking on, Summary needs a non-empty anonymous column list. Otherwise
		// it depends only on the Mode page, which is always complete.
		if (TrackingWizardAction.TYPE_DETAILS_PAGE.isPageEnabled(session, form))
			return TrackingWizardAction.TYPE_DETAILS_PAGE.isPageComplete(session, form);
		else
			return TrackingWizardAction.MODE_PAGE.isPageComplete(session, form);
	}

	@Override
	protected boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage currentPage) throws InternalServerException
	{
		// This is always true, so Finish depends only on Summary being enabled.
		return true;   // page is always considered as completed
	}
}
