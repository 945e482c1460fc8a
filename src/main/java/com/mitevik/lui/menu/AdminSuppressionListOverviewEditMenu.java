/*
 * Builds the admin suppression-list overview pulldown, whose single item leads to the
 * create-suppression-list action. prepareForDisplay shows the menu only for an admin in the
 * SUPPRESSION_LIST_OVERVIEW area and prepares the inherited menu only in that case.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * Handles options shown in the admin suppression list overview page when editing.
 *
 *
 */
public class AdminSuppressionListOverviewEditMenu
extends PulldownMenu
{
    public static final String ID = "LUIAdminSuppressionListOverviewEditMenu";
	public static final String CREATE_SUPPRESSION_LIST = "createSuppressionList";
	
	protected AdminSuppressionListOverviewEditMenu(
        String pID)
    {
        super(null, null, pID, true);

		addItem(
			new MenuItem(
				"menu.utility.createSuppressionList",
                "/hosted/suppressionList/list_prepareForCreate.action",
                PulldownMenuItemBase.URLType.STRUTS2_ACTION,
				"showBusy()",
				null,
				null,
				"svg:menu.newSuppressionList",
				ID)
		{
			public synchronized String getID()
			{
				// Item-level ID; the menu's own ID is the constructor's last argument.
				return CREATE_SUPPRESSION_LIST;
			}

			public synchronized void prepareForDisplay(javax.servlet.jsp.PageContext pContext)
			throws InternalServerException
			{
				super.prepareForDisplay(pContext);
				if (mVisible)
				{
					// Whenever the inherited preparation leaves the item visible, it is also
					// forced enabled.
					mEnabled = true;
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
     * Only visible to admins in the suppression list overview area.
     */
    public synchronized void prepareForDisplay(PageContext pContext)
    throws InternalServerException
    {
        // The session supplies both the user and the application area for the visibility test.
        HttpSession session = pContext.getSession();
        
        try
        {
            User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
            // Needs both an admin user and the overview area; any other area, including
            // SUPPRESSION_LIST, hides the menu.
            mVisible = user.isAdmin() &&
                ApplicationArea.get(session) == ApplicationArea.SUPPRESSION_LIST_OVERVIEW;
        }
        catch (InvalidUsageException ex)
        {
            // A failed session lookup hides the menu instead of raising an error.
            mVisible = false;
        }

        if (mVisible)
        {
            // Inherited preparation runs only when the menu is visible.
            super.prepareForDisplay(pContext);
        }
    }
}
