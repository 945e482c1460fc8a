/*
 * Switches what the content editor shows for the mail job held in the session, then forwards to
 * "viewContent". With setLanding it selects a landing page by ID and clears the view buffers.
 * Otherwise it picks an editor tab from the request parameters and the form type. All of this runs
 * under a read lock on the job, after checking that the job was not deleted.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.form.PlainContentForm;
import com.mitevik.lui.model.it019.MailJob;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SwitchContentViewAction extends ExceptionAwareAction
{

	@Override
	public ActionForward performAction(ActionMapping actionmapping, ActionForm form,
		HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException, ActionException, InvalidUsageException
	{
		MailJob job =
			(MailJob)LUIMain.getFromSessionSafely(request.getSession(), MailJob.SESSION_KEY);

		// The read lock is held for the whole switch and released by try-with-resources, even when
		// verification throws.
		try (Sync.Lock lock = Sync.getReadLock(job))
		{
			LUIMain.verifyJobNotDeleted(job);

			ContentBaseForm contentForm = (ContentBaseForm)form;
			if (request.getParameter("setLanding") != null)
			{
				try
				{
					// A non-numeric setLanding value leaves the current page as it was; the
					// buffers are cleared either way.
					contentForm.getmLandingPages().setCurrentPageID(Integer.parseInt(request
							.getParameter("setLanding")));
				}
				catch (NumberFormatException ex)
				{
					// just stay at intro page
					;
				}
				contentForm.clearContentViewBuffers();
			}
			else
			{
				ContentBaseForm.EditorTab tabPageNo;
				// showLanding counts by presence alone, whatever its value. showHTML must parse as
				// "true", ignoring case, so showHTML=yes falls through to the default tab.
				if (request.getParameter("showLanding") != null)
				{
					tabPageNo = ContentBaseForm.EditorTab.LANDING_PAGES;
				}
				else if (Boolean.parseBoolean(request.getParameter("showHTML")))
				{
					tabPageNo = ContentBaseForm.EditorTab.HTML;
				}
				else
				{
					// Default tab depends on the form type: PLAIN for a PlainContentForm, ALT_TEXT
					// for any other.
					if (contentForm instanceof PlainContentForm)
					{
						tabPageNo = ContentBaseForm.EditorTab.PLAIN;
					}
					else
					{
						tabPageNo = ContentBaseForm.EditorTab.ALT_TEXT;
					}
				}
				contentForm.setCurrentEditorTab(tabPageNo);
			}

			return actionmapping.findForward("viewContent");
		}
	}

}
