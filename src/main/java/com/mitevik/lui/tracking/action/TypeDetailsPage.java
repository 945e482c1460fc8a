/*
 * Decides when the Type Details page may be visited and when it counts as filled in. Both checks
 * read only the TrackingInfoForm. Only anonymous tracking has details to enter.
 */
package com.mitevik.lui.tracking.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.tracking.form.TrackingInfoForm;

import javax.servlet.http.HttpSession;

// Belongs to the tracking wizard (Link and Tracking Wizard)
// Object of this class represents the "TypeDetails" page
public class TypeDetailsPage extends WizardPage
{
	public static final String LOCAL_FORWARD_NAME = "typeDetails";

	//----------------------- constructor -------------------

	public TypeDetailsPage()
	{
		super(LOCAL_FORWARD_NAME);
	}

	//----------------------- check for enabled/completed -------------------

	@Override
	protected boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage currentPage) throws InternalServerException
	{
		TrackingInfoForm trackingForm = (TrackingInfoForm) form;
		TrackingType trackingType = trackingForm.getmType();
		// The page needs tracking on in the mode-page value and the ANONYMOUS type, and the form
		// must still allow that type. Any other type returns false even when tracking is on.
		if (!trackingForm.getmTrackingMode_Page().mTrackingOn)
			return false;
		else if (trackingType == TrackingType.ANONYMOUS)
			return trackingForm.isTrackingTypeEnabled(trackingType);
		else
			return false;   // only anonymous tracking has type details
	}

	@Override
	protected boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage currentPage) throws InternalServerException
	{
		TrackingInfoForm trackingForm = (TrackingInfoForm) form;
		TrackingType trackingType = trackingForm.getmType();
		boolean result;
		// Completion ignores the tracking mode. It checks only that ANONYMOUS has at least one
		// column. Example: ANONYMOUS with an empty list gives enabled but incomplete, so
		// SummaryPage stays disabled.
		if (trackingType == TrackingType.ANONYMOUS)
			result = !trackingForm.getmAnonymousColumnList().isEmpty();
		else
			result = false;
		return result;
	}
}
