/*
 * Wizard page where the user adjusts how a chosen CSV file is read and previewed; it sits after
 * the CSV source page. Before the page is shown, through populateForm or enterFromLeft, the form's
 * preview is refreshed while the shared LUIMain gatekeeper is held. If that refresh fails with a
 * data access error, the user is sent back to the source page with an error. Requests carrying the
 * toggle or refresh parameter change the form's CSVFile and redisplay this page, and all other
 * requests go to the base class. Moving right is refused while the CSVFile's quote or separator
 * checks fail.
 */
package com.mitevik.lui.recipients.action.CSV;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.recipients.action.SourceDetailsPageBase;
import com.mitevik.lui.recipients.form.CSVListRecipientsForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SourceDetailsPage extends SourceDetailsPageBase
{
	/**
	 * Request parameter names. processRequest tests only whether they are present and ignores
	 * their values.
	 */
	public final static String TOGGLE_GUESSING = "toggleGuessing";
	public final static String REFRESH_PREVIEW = "refreshPreviewIfOutdated";

	public SourceDetailsPage()
	{
	}
	
	@Override
	public boolean checkIfPageIsEnabled(HttpSession ipSession, WizardForm ipForm, WizardPage ipSuccessorPage) throws InternalServerException
	{
		// The page is enabled only when the CSV source page is complete and the base class also
		// allows it. The && short-circuits, so the base check is skipped when the source page is
		// incomplete.
		return
			CSVListRecipientsWizardAction.SOURCE_PAGE.isPageComplete(ipSession, ipForm)
			&&
			super.checkIfPageIsEnabled(ipSession, ipForm, ipSuccessorPage);
	}
	
	@Override
	public boolean checkIfPageIsComplete(HttpSession ipSession, WizardForm ipForm, WizardPage ipSuccessorPage) throws InternalServerException
	{
		// Completion needs the form's own source-details check and this page being enabled, so an
		// incomplete source page also makes this page incomplete.
		return
			((CSVListRecipientsForm)ipForm).isSourceDetailsComplete()
			&&
			isPageEnabled(ipSession, ipForm, ipSuccessorPage);
	}
	
	@Override
	public void populateForm(HttpServletRequest ipRequest, WizardForm ipForm, ActionMapping ipActionMapping) throws ActionUserInputException, InternalServerException, InvalidUsageException
	{
		// The preview is refreshed before the base population runs, so the base class works on
		// current preview data. A failure here aborts population with an ActionUserInputException.
		refreshPreviewIfOutdated((CSVListRecipientsForm)ipForm, ipRequest.getSession(), ipActionMapping);
		super.populateForm(ipRequest, ipForm, ipActionMapping);
	}
	
	private static void refreshPreviewIfOutdated(CSVListRecipientsForm ipForm, HttpSession ipSession, ActionMapping ipActionMapping) throws ActionUserInputException, InternalServerException
	{
		try
		{
			// The gatekeeper is held only around the refresh, and try-with-resources closes it
			// even when the refresh throws.
			try (Gatekeeper gk = LUIMain.GATEKEEPER.enter())
			{
				ipForm.refreshPreviewIfOutdated();
			}
		}
		catch (ExternalDataAccessException e)
		{
			// The forward is looked up by the source page's name, so the user returns to file
			// selection with an error built from the exception under the selectCSVFile.err key.
			throw 
				new ActionUserInputException(
					"selectCSVFile.err", 
					e.getActionError("selectCSVFile.err"), 
					ipActionMapping.findForward(CSVListRecipientsWizardAction.SOURCE_PAGE.getmName()));
		}
	}
	
	@Override
	public ActionForward processRequest(HttpServletRequest ipRequest, HttpServletResponse ipResponse,
		WizardForm ipForm, ActionMapping ipActionMapping) throws ActionException, ActionUserInputException, InvalidUsageException, InternalServerException, ZXObjectStoreException
	{
		CSVFile mCSVFile = ((CSVListRecipientsForm)ipForm).getmCSVFile();
		
		// The toggle is checked first, so a request carrying both parameters only flips guessing
		// and never invalidates the preview.
		if(ipRequest.getParameter(TOGGLE_GUESSING)!=null)
		{
			// Flips the flag, for example from true to false, then redisplays this page without
			// running the base processing.
			mCSVFile.setmGuessable(!mCSVFile.ismGuessable());
			return ipActionMapping.findForward("sourceDetails");
		}

		if(ipRequest.getParameter(REFRESH_PREVIEW)!=null)
		{
			// Only a just-in-time file has its preview invalidated. In every other case the
			// request just redisplays the page.
			if (mCSVFile.ismJustInTime())
			{
				mCSVFile.invalidatePreview();
			}

			return ipActionMapping.findForward("sourceDetails");
		}

		return
			super.processRequest(ipRequest, ipResponse, ipForm, ipActionMapping);
	}
	
	@Override
	public WizardNavigationTarget leaveToRight(WizardPage ipSourcePage,
			WizardForm ipForm, ActionMapping ipMapping, HttpSession ipSession,
			String ipParameter) throws ActionException,
			ActionUserInputException, InternalServerException
	{
		// Both checks run before anything is decided, so the user sees every failing setting at
		// once rather than only the first.
		ActionErrors err = new ActionErrors();
		CSVFile mCSVFile = ((CSVListRecipientsForm)ipForm).getmCSVFile();

		if (!mCSVFile.isQuoteCorrect())
		{
			err.add("errors", new ActionError("recipients/CSV/sourceDetails.err.invalidQuoteSettings"));
		}
		if (!mCSVFile.isSeparatorConsistentWithQuote())
		{
			err.add("errors", new ActionError("recipients/CSV/sourceDetails.err.invalidSeparatorSettings"));
		}

		// If either check failed, navigation stops and the page is redisplayed through the
		// sourceDetails forward with all collected errors.
		if (!err.empty() )
		{
			throw new ActionUserInputException(
				"recipients.err",
				err,
				ipMapping.findForward("sourceDetails"));
		}

		// Returns null when both checks pass; this page supplies no navigation target of its own.
		return null;
	}

	@Override
	public WizardNavigationTarget enterFromLeft(WizardPage ipSuccessorPage,
			WizardPage ipActivePage, WizardForm ipForm, ActionMapping mapping,
			HttpSession ipSession, String ipEncParentPageID, MultiCompletionReporter ipMCR) throws ActionUserInputException, ActionException,
			InternalServerException, InvalidUsageException,
			ZXObjectStoreException
	{
		// Entering from the left refreshes the preview the same way populateForm does, before the
		// base class handles the entry.
		refreshPreviewIfOutdated((CSVListRecipientsForm)ipForm, ipSession, mapping);
		return super.enterFromLeft(ipSuccessorPage, ipActivePage, ipForm,
				mapping, ipSession, ipEncParentPageID, ipMCR);
	}
}
