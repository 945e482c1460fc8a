package com.mitevik.lui.tracking.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackingInfo;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.tracking.form.TrackingInfoForm;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionMapping;

// Belongs to the tracking wizard (Link and Tracking Wizard)
// Object of this class represents the "Finish" pseudo-page
public class FinishPage extends WizardPage implements WizardPage.WizardFinishPage
{
	public static final String LOCAL_FORWARD_NAME = "finish";

	//----------------------- constructor -------------------

	public FinishPage()
	{
		super(LOCAL_FORWARD_NAME);
	}

	//----------------------- check for enabled/completed -------------------

	@Override
	protected boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage currentPage) throws InternalServerException
	{
		// Finish is reachable exactly when Summary is, so finishing needs the same page completion
		// that Summary needs.
		return TrackingWizardAction.SUMMARY_PAGE.isPageEnabled(session, form);
	}

	@Override
	protected boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage currentPage) throws InternalServerException
	{
		// The finish pseudo-page never reports itself complete, unlike the other pages of this
		// wizard.
		return false;   // page is never considered as completed
	}

	//----------------------- entering the page from the left -------------------

	@Override
	public WizardNavigationTarget enterFromLeft(WizardPage leftwardPage, WizardPage pageJustLeft, WizardForm form, ActionMapping mapping, HttpSession session, String servletPath, MultiCompletionReporter reporter)
		throws ActionUserInputException, ActionException, InternalServerException, InvalidUsageException, ZXObjectStoreException
	{
		MailJob job = (MailJob) LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY);
		TrackingInfo tracking = job.getmTrackingInfo();
		TrackingInfoForm trackingForm = (TrackingInfoForm) form;
		try
		{
			User user = (User) session.getAttribute(User.SESSION_KEY);
			// The tracking type is checked again only when tracking is on. With tracking off, the
			// mode is saved without any type check.
			if (trackingForm.getmTrackingMode().mTrackingOn)
			{	// tracking supposedly is on
				// Restrictions are reloaded for the current user and job, because the chosen type
				// may have been disallowed since it was picked.
				trackingForm.initTrackingRestrictions(user, job);
				TrackingType type = trackingForm.getmType();
				if (!trackingForm.isTrackingTypeEnabled(type))
				{	// type changed in the meantime; we can save to the model only the tracking mode, but not the tracking type
					// The form is reset before throwing, so the page shown next already reflects
					// the new restrictions.
					trackingForm.resetAccordingToRestrictions();	// reset, due to the change in tracking mode/type/individual type status/anonymous col list
					// notify the user differently depending on whether there's still some tracking mode available
					if (trackingForm.isAnyTrackingTypeEnabled())
						throw new ActionUserInputException("tracking.err", new ActionError("tracking.err.trackingTypeNoLongerAllowed", type.toString()), mapping.findForward(TypePage.LOCAL_FORWARD_NAME));
					else
						throw new ActionUserInputException("tracking.err", new ActionError("tracking.err.trackingNoLongerAllowed"), mapping.findForward(ModePage.LOCAL_FORWARD_NAME));
				}
			}
			// save the data in the model
			tracking.beanToModel(trackingForm, user, true);
		}
		catch (TrackingInfo.TrackingTypeDetailsChangedException e)
		{	// reload the data from the model
			// The form is refreshed from the model first, so the Mode page shows the current type
			// details. The exception message is used as the error key.
			trackingForm.reloadTypeDetailsAfterExternalChange(tracking);
			throw new ActionUserInputException("tracking.err.", new ActionError(e.getMessage()), mapping.findForward(ModePage.LOCAL_FORWARD_NAME));
		}
		catch (TrackingInfo.TrackingDetailsChangedException e)
		{	// reload the data from the model
			// The form is refreshed from the model and job before sending the user back to the
			// Mode page.
			trackingForm.reloadDetailsAfterExternalChange(tracking, job);
			throw new ActionUserInputException("tracking.err.", new ActionError(e.getMessage()), mapping.findForward(ModePage.LOCAL_FORWARD_NAME));
		}
		catch (ActionFormModelBase.ModelExternallyModifiedException e)
		{
			// exception refers to the job, not to the tracking details; no path of recovery
			throw new ActionUserInputException("tracking.err", new ActionError(e.getMessageKey()));
		}
		// This is reached only after beanToModel succeeded. Every failure above throws and skips
		// the navigation.
		return super.enterFromLeft(leftwardPage, pageJustLeft, form, mapping, session, servletPath, reporter);
	}
}
