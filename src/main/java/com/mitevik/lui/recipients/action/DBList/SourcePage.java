/*
 * Source page of the database-list wizard, where the user chooses a database connection. A request
 * carrying the connection parameter applies the new sequence number to the form while the shared
 * gatekeeper is held, resets kept source data and redisplays the source forward. All other
 * requests go to the base class. When the form has changed, displaying the page replaces the
 * header settings and, for just-in-time sources, clears the cached count and samples. Completion
 * follows the CSV source page's rule but checks enabling before the form's source check.
 */
package com.mitevik.lui.recipients.action.DBList;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.action.SourcePageBase;
import com.mitevik.lui.recipients.form.DBListRecipientsForm;
import com.mitevik.lui.recipients.model.it019.ListHeaders;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SourcePage extends SourcePageBase
{
	public final static String SELECT_DATABASE_CONNECTION = "selectDatabaseConnection";

	@Override
	public ActionForward processRequest(HttpServletRequest ipRequest, HttpServletResponse ipResponse,
												WizardForm ipForm, ActionMapping ipActionMapping)
		throws ActionException, ActionUserInputException, InvalidUsageException, InternalServerException
	{
		// The parameter value is the connection sequence number itself, passed on as a string.
		String dbConnectionSeqNo =
			ipRequest.getParameter(SELECT_DATABASE_CONNECTION);
		
		if (dbConnectionSeqNo != null)
		{
			// The gatekeeper is held while the change is applied, and try-with-resources closes it
			// even though the method returns inside the block.
			try (Gatekeeper gk = LUIMain.GATEKEEPER.enter())
			{
				DBListRecipientsForm form = (DBListRecipientsForm)ipForm;
				
				// The session user is read through LUIMain.getFromSessionSafely and used as the
				// CacheScope for the change.
				form.applyDirectoryConnectionSeqNoChange(
					(CacheScope)LUIMain.getFromSessionSafely(
						ipRequest.getSession(),
						User.SESSION_KEY),
					dbConnectionSeqNo);
				
				// On every connection selection, kept source data is reset after the new sequence
				// number has been applied.
				form.resetKeepSourceData();
				
				return (ipActionMapping.findForward("source"));
			}
		}

		return super.processRequest(ipRequest, ipResponse, ipForm, ipActionMapping);
	}

	@Override
	public void populateForm(HttpServletRequest ipRequest, WizardForm ipForm, ActionMapping ipActionMapping)
		throws ActionUserInputException
	{
        DBListRecipientsForm form =
			(DBListRecipientsForm)ipForm;

        // Only a changed form is reset; an unchanged form keeps its headers and cached data.
        if (form.isChanged())
        {
	        // on this page invalidate header settings if needed
	        form.setmHeaders(new ListHeaders());
	        // getSource() must be non-null whenever the form has changed.
	        if (form.getSource().isJustInTime())
	        {
	        	//reset invalidation cache
	        	form.getmRecipients().setmJustInTimeRecipientsCount(null);
	        	form.getmRecipients().setmSampleRecipients(null);
	        }
        }
	}
	
	@Override
	public boolean checkIfPageIsComplete(HttpSession ipSession,
			WizardForm ipForm, WizardPage ipSuccessorPage) throws InternalServerException
	{
		// When this page is the successor, the result is true at once. Otherwise enabling is
		// checked first, then the session user is passed to the form's source check.
		return
			ipSuccessorPage == this
			||
			(
				checkIfPageIsEnabled(ipSession, ipForm, ipSuccessorPage)
				&&
				((DBListRecipientsForm)ipForm).isSourceComplete((User)ipSession.getAttribute(User.SESSION_KEY))
			);
	}
}
