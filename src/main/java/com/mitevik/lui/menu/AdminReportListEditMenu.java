/*
 * Builds the admin report-list edit pulldown, with a change-owner item and a delete item, and
 * decides on each request whether it shows. The menu's prepareForDisplay reads the user, the
 * application area and the selected-report count from the session. It stores the count in
 * mSelectedReportsCount and calls super.prepareForDisplay only when the menu is visible. The
 * delete item later reads that stored count to pick singular or plural confirmation text.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.report.model.AdminReportList;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * Handles options shown in the Administration|Reports page when entering edit mode.
 *
 *
 */
public class AdminReportListEditMenu
extends PulldownMenu
{
	public static final String ID = "LUIAdminReportListEditMenu";
	public static final String CHANGE_OWNER = "changeOwner";
    public static final String DELETE = "delete";

	/**
	 * Number of reports currently selected in the list.
	 */
	private int mSelectedReportsCount;

	protected AdminReportListEditMenu(
		String pID)
	{
		super(null, null, pID, true);
		addItem(
			new MenuItem(
				"menu.adminReportList.changeOwner",
				"/reports/adminReportList_showOwnerChangePage.action",
				PulldownMenuItemBase.URLType.PAGE,
				"showBusy()",
				null,
				null,
				"svg:menu.changeOwnerReport",
				ID)
		{
			// The item's own ID is CHANGE_OWNER, while the ID passed as the last constructor
			// argument is the enclosing menu's ID.
			public synchronized String getID()
			{
				return CHANGE_OWNER;
			}
		});

		addItem(
			new MenuItem(
				"menu.adminReportList.delete",
				"/reports/adminReportList_deleteSelectedObjects.action",
				PulldownMenuItemBase.URLType.PAGE,
				null,
				null,
				null,
				"svg:menu.deleteReport",
				ID)
		{
			public synchronized String getID()
			{
				return DELETE;
			}

			public synchronized void prepareForDisplay(javax.servlet.jsp.PageContext pContext)
			throws InternalServerException
			{
				super.prepareForDisplay(pContext);
				if (mVisible)
				{
					String messageKey;
					// Picks the wording from the count the enclosing menu stored: 1 selected
					// report gives deleteSingle and 3 give deleteMultiple. A count of 0 would also
					// give deleteMultiple, but the menu is hidden at 0.
					if (mSelectedReportsCount == 1)
					{
						messageKey = "menu.adminReportList.query.deleteSingle";
					}
					else
					{
						messageKey = "menu.adminReportList.query.deleteMultiple";
					}

		            // The localized question goes through Util.encodeStringForJavaScript before
		            // being placed inside the single-quoted confirm argument, and the handler
		            // returns what showBusyIf returns for the user's answer.
		            mOnClick =
		                "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(
		                    LUIMain.getBundle(pContext.getSession()).getString(messageKey)) + "'))";
				}
			}
		});
    }

    @Override
	public String getID()
    {
        return ID;
    }

    /**
     * Only visible to admins in the report area when at least one report is selected.
     */
    public synchronized void prepareForDisplay(PageContext pContext)
    throws InternalServerException
    {
        try
        {
            HttpSession session = pContext.getSession();

            ApplicationArea applicationArea = ApplicationArea.get(session);
            User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
            // The count is stored before super.prepareForDisplay runs and is what the delete item
            // later reads.
            mSelectedReportsCount = ((AdminReportList)LUIMain.getFromSessionSafely(session,
            	AdminReportList.SESSION_KEY)).getSelectedObjectCount();
            mVisible = user.isAdmin() && applicationArea == ApplicationArea.REPORT &&
            	mSelectedReportsCount > 0;
        }
        catch (InvalidUsageException ex)
        {
            // An InvalidUsageException from any lookup in the try block hides the menu instead of
            // propagating.
            mVisible = false;
        }

        if (mVisible)
        {
            super.prepareForDisplay(pContext);
        }
    }
}
