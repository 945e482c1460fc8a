package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.report.model.it012.ReportDownloadFormat;

import java.util.EnumSet;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * CLass to display the menu (or its parts) for the job report results page
 */
public class JobReportDownloadMenu extends ReportDownloadMenuBase
{

	// Menu ID
	public static final String ID = "LUIJobReportDownloadMenu";
	/**
	 * Only the presence of this page-context attribute is tested, never its value.
	 */
	public static final String ON_REPORT_RESULT_PAGE = JobReportDownloadMenu.class.getSimpleName() + ".onJobReportResultsPageContextKey";

	/**
	 * Create a download report results menu
	 */
	protected JobReportDownloadMenu(String id)
	{
		super(null, null, id, "menu.jobReport.", true);
	}

	/**
	 * @return The identifier of this menu.
	 */
	public String getID()
	{
		return ID;
	}

	/**
	 * Prepare this menu for display
	 *
	 * @param pageContext
	 *            The JSP page's {@link PageContext}
	 * @throws InternalServerException
	 */
	public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
	{
		// Preset to false, will be set correctly based on result
		mVisible = false;
		// Both are reset on every call, so a hidden menu never carries a ready state from an
		// earlier page.
		mIsResultReady = false;

		try
		{
			// Retrieve some objects we will need from the session
			HttpSession session = pageContext.getSession();
			User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

			// Job reports offer only CSV, PDF and XLS downloads.
			mSupportedDownloadFormats = EnumSet.of(
				ReportDownloadFormat.CSV, ReportDownloadFormat.PDF, ReportDownloadFormat.XLS);

			// Display only on Job Report Results page
			if (pageContext.getAttribute(ON_REPORT_RESULT_PAGE) != null)
			{
				// Ensure the current user is not the administrator
				if (!user.isAdmin())
				{
					// Ensure that the currently displayed application area is Job Report
					if (ApplicationArea.get(session) == ApplicationArea.JOB_REPORT)
					{
						mVisible = true;
						// The menu is visible even while the report is still running;
						// mIsResultReady separately tells whether execution has completed.
						mIsResultReady = isResultExecutionCompleted(session);
						mReportResultJavaScriptVariableName = "reportResultPane";
					}
				}
			}
		}
		catch (InvalidUsageException ignore)
		{
			// Our visibility policy is that if we do not find these objects in the session, then we should not be available
		}

		// If we passed all the above tests and mVisible is still true, then we will prepare menu items for display
		if (mVisible)
		{
			// Items are prepared only when every check above passed.
			super.prepareForDisplay(pageContext);
		}
	}
}
