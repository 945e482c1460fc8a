/*
 * First page of the CSV recipients wizard, where the user chooses the CSV file. A request carrying
 * the select parameter is sent to the select forward instead of going through the base processing.
 * Completion depends on the form's source check for the session user and on this page being
 * enabled.
 */
package com.mitevik.lui.recipients.action.CSV;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.action.SourcePageBase;
import com.mitevik.lui.recipients.form.CSVListRecipientsForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SourcePage extends SourcePageBase
{
	public final static String SELECT_CSV_FILE = "selectCSVFile";
	
	public SourcePage()
	{
	}

	@Override
	public ActionForward processRequest(HttpServletRequest ipRequest, HttpServletResponse ipResponse,
												WizardForm ipForm, ActionMapping ipActionMapping)
		throws ActionException, ActionUserInputException, InvalidUsageException, InternalServerException
	{
		// Only the presence of the parameter matters; its value is ignored.
		if (ipRequest.getParameter(SELECT_CSV_FILE) != null)
		{
			return (ipActionMapping.findForward("select"));
		}

		return (super.processRequest(ipRequest, ipResponse, ipForm, ipActionMapping));
	}
	
	@Override
	protected boolean checkIfPageIsComplete(HttpSession ipSession,
			WizardForm ipForm, WizardPage ipSuccessorPage) throws InternalServerException
	{
		// When this page is itself the successor it counts as complete, so its own state never
		// blocks navigation to it. Otherwise the form's source check runs before the enabled
		// check.
		return
			ipSuccessorPage == this
			||
			(
				((CSVListRecipientsForm)ipForm).isSourceComplete((User)ipSession.getAttribute(User.SESSION_KEY))
				&&
				isPageEnabled(ipSession, ipForm, ipSuccessorPage)
			);
	}
}
