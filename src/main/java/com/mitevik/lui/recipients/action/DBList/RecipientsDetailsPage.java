/*
 * Recipients details page of the database-list wizard. It builds a preview of the database data
 * and then creates the final recipients. Entering from the left, or sending a request with the
 * update parameter, starts preview creation asynchronously and yields a ProgressReporter. Leaving
 * to the right clears the cached just-in-time count and sample, runs the base leave, then creates
 * the final recipients while the shared gatekeeper is held. The page is enabled only when the base
 * allows it and the source page is complete.
 */
package com.mitevik.lui.recipients.action.DBList;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.FinalRecipientsCreatorForm;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.action.ListRecipientsDetailsPage;
import com.mitevik.lui.recipients.form.DBListRecipientsForm;
import com.mitevik.lui.recipients.model.it019.DuplicateHandlingType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RecipientsDetailsPage extends ListRecipientsDetailsPage
{
	public final static String UPDATE_DATA = "updateData";

	@Override
	public WizardNavigationTarget enterFromLeft(WizardPage ipSuccessorPage,
		WizardPage ipActivePage, WizardForm ipForm, ActionMapping ipMapping,
		HttpSession ipSession, String ipEncPageID, MultiCompletionReporter ipMCR)
		throws ActionUserInputException, InternalServerException
	{
		DBListRecipientsForm dbListForm = (DBListRecipientsForm)ipForm;

		// The session's User object is passed as the CacheScope for the preview.
		ProgressReporter pr = 
			dbListForm.createPreviewAsynchronously(
				(CacheScope)ipSession.getAttribute(User.SESSION_KEY));

		// Instead of null, the method returns a target built from the reporter and the source
		// page.
		return new
			WizardNavigationTarget(
				pr, 
				DBListRecipientsWizardAction.SOURCE_PAGE);
	}

	@Override
	public WizardNavigationTarget leaveToRight(WizardPage ipSourcePage,
		WizardForm ipForm, ActionMapping ipMapping, HttpSession ipSession,
		String ipParameter) throws ActionException,
		ActionUserInputException, InternalServerException, InvalidUsageException
	{
		DBListRecipientsForm dbListForm = (DBListRecipientsForm)ipForm;
		// For a just-in-time source, the cached recipient count and sample recipients are cleared
		// before leaving. getSource() must be non-null here.
		if (dbListForm.getSource().isJustInTime())
		{
			dbListForm.getmRecipients().setmJustInTimeRecipientsCount(null);
			dbListForm.getmRecipients().setmSampleRecipients(null);
		}
		
		// The base result is kept and returned only when creating the final recipients yields no
		// target.
		WizardNavigationTarget wnt = super.leaveToRight(ipSourcePage, ipForm, ipMapping, ipSession, ipParameter);
		
		try
		{
			// The gatekeeper covers the final recipient creation, and try-with-resources closes it
			// on every return or exception.
			try (Gatekeeper gk = LUIMain.GATEKEEPER.enter())
			{
				User serverIdentification = 
					(User)ipSession.getAttribute(User.SESSION_KEY);
				
				WizardNavigationTarget finalRecipientsTarget =
					ListRecipientsDetailsPage
						.createFinalRecipients(
							(FinalRecipientsCreatorForm)ipForm,
							DBListRecipientsWizardAction.RECIPIENTS_DETAILS_PAGE,
							serverIdentification);
				
				// A non-null target is returned in place of the base target, and only then are
				// duplicate handling and the advanced settings flag adjusted.
				if (finalRecipientsTarget!=null)
				{
					//recipients were successfully created
					if (!User.getStandardServerStatus(ipSession).mBackgroundDistributeSupported)
					{
						dbListForm.setmDuplicateHandling(DuplicateHandlingType.EMAIL);
					}
					
					// Marks the advanced settings page as needing its leave-to-right call once
					// recipients have been created.
					dbListForm.setLeaveToRightCallNeededByPage(
						DBListRecipientsWizardAction.ADVANCED_SETTINGS_PAGE, true);
	
					return finalRecipientsTarget;
				}
				else
				{
					return wnt;
				}
			}
		}
		catch (ExternalDataAccessException e)
		{
			// A data access failure becomes a user input error that forwards to the mapping named
			// after the source page.
			throw 
				new ActionUserInputException(
					"selectCSVFile.err",
					e.getActionError("selectCSVFile.err"), 
					ipMapping.findForward(DBListRecipientsWizardAction.SOURCE_PAGE.getmName()));
		}
	}

	@Override
	public ActionForward processRequest(HttpServletRequest ipRequest,
			HttpServletResponse ipResponse, WizardForm ipForm,
			ActionMapping ipActionMapping) throws ActionException,
			ActionUserInputException, InvalidUsageException,
			InternalServerException, ZXObjectStoreException
	{
		// Only the presence of the parameter matters. Without it, the base class processes the
		// request.
		if (ipRequest.getParameter(UPDATE_DATA)!=null)
		{
			DBListRecipientsForm dbListForm = (DBListRecipientsForm)ipForm;
			
			ProgressReporter pr = 
				dbListForm.createPreviewAsynchronously(
					(CacheScope)ipRequest.getSession().getAttribute(User.SESSION_KEY));

			// On failure the reporter forwards to source, on success to recipientDetails. The
			// reporter is stored in the session under its own session key.
			pr.setAttribute(
				ProgressReporter.FAILURE_FORWARD_KEY, 
				ipActionMapping.findForward("source"));

            ipRequest.getSession().setAttribute(ProgressReporter.SESSION_KEY, pr);
			pr.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, ipActionMapping.findForward("recipientDetails"));
			
			// The reporter, given the progress forward, decides which forward is returned.
			return pr.getCompletionForward(ipActionMapping.findForward("progress"));
		}
		else
		{
			return super.processRequest(ipRequest, ipResponse, ipForm, ipActionMapping);
		}
	}
	
	@Override
	public boolean checkIfPageIsEnabled(HttpSession ipSession,
			WizardForm ipForm, WizardPage ipSuccessorPage)
			throws InternalServerException
		{
			// The base rule runs first and source page completion second; both must hold.
			return
				super.checkIfPageIsEnabled(ipSession, ipForm, ipSuccessorPage)
				&&
				DBListRecipientsWizardAction.
				SOURCE_PAGE.
				isPageComplete(ipSession, ipForm, ipSuccessorPage);
		}
}
