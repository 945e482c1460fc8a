/*
 * Builds the admin sender-profile-list edit pulldown, with a change-owner item and a delete item,
 * and decides on each request whether it shows. prepareForDisplay loads the user, the application
 * area and the number of selected profiles from the session. The menu is visible only for an admin
 * in the SENDER_PROFILE area with at least one selected profile. The count is stored in
 * mSelectedProfilesCount before super.prepareForDisplay, and the delete item uses it to choose its
 * confirmation question.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.AdminSenderProfileList;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * Pulldown menu that appears in the toolbar when editing sender profiles in the admin page.
 *
 *
 */
public class AdminSenderProfileListEditMenu
extends PulldownMenu
{
    public static final String ID = "LUIAdminSenderProfileListEditMenu";
	public static final String CHANGE_OWNER = "changeOwner";
    public static final String DELETE = "delete";

    /**
     * Selection count from the session's AdminSenderProfileList, refreshed by each
     * prepareForDisplay call and read by the delete item.
     */
    private int mSelectedProfilesCount;

    public AdminSenderProfileListEditMenu(
        String pID)
    {
        super(null, null, pID, true);
        addItem(
            new MenuItem(
                "menu.adminSenderProfileList.changeOwner",
                "/senderProfiles/adminSenderProfileList_showOwnerChangePage.action",
                PulldownMenuItemBase.URLType.PAGE,
                "showBusy()",
                null,
                null,
                "svg:menu.changeOwnerSenderProfile",
                ID)

        {
            // Returns the item-level ID; the menu-level ID goes to the MenuItem constructor as its
            // last argument.
            public synchronized String getID()
            {
                return CHANGE_OWNER;
            }
        });

        addItem(
            new MenuItem(
                "menu.adminSenderProfileList.delete",
                "/senderProfiles/adminSenderProfileList_deleteSelectedObjects.action",
                PulldownMenuItemBase.URLType.PAGE,
                null,
                null,
                null,
                "svg:menu.deleteSenderProfile",
                ID)
        {
        	public synchronized String getID()
        	{
        		return DELETE;
        	}

            public synchronized void prepareForDisplay(javax.servlet.jsp.PageContext pContext)
                throws InternalServerException
            {
                // The inherited preparation runs first, and confirmation text is built only if it
                // left the item visible.
                super.prepareForDisplay(pContext);
                if (mVisible)
                {
                	String messageKey;
                    // One selected profile gives the deleteSingle question; any other count, such
                    // as 4, gives deleteMultiple.
                    if (mSelectedProfilesCount == 1)
                    {
                   		messageKey = "menu.adminSenderProfileList.query.deleteSingle";
                    }
                    else
                    {
                   		messageKey = "menu.adminSenderProfileList.query.deleteMultiple";
                    }

                    // The text comes from the session's bundle, so it follows the user's locale.
                    // It is encoded for JavaScript before going inside the single-quoted confirm
                    // call.
                    mOnClick =
                        "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(
                        	LUIMain.getBundle(pContext.getSession()).getString(messageKey)) + "'))";
                }
            }
        });
    }

    public String getID()
    {
        return ID;
    }

    public synchronized void prepareForDisplay(PageContext pContext)
    throws InternalServerException
    {
        try
        {
            HttpSession session = pContext.getSession();
        
            ApplicationArea applicationArea = ApplicationArea.get(session);
            User user = (User)LUIMain
            .getFromSessionSafely(session, User.SESSION_KEY);
            // Assigned before the visibility test and before super.prepareForDisplay, so the
            // delete item sees the count for this request.
            mSelectedProfilesCount =
            	((AdminSenderProfileList)LUIMain.getFromSessionSafely(session,
            	AdminSenderProfileList.SESSION_KEY)).getSelectedObjectCount();
            // All three conditions must hold: an admin user, the SENDER_PROFILE area, and a count
            // above zero.
            mVisible = user.isAdmin() && applicationArea == ApplicationArea.SENDER_PROFILE &&
            	mSelectedProfilesCount > 0;
        }
        catch (InvalidUsageException ex)
        {
            // An InvalidUsageException raised in the try block hides the menu rather than failing
            // the page.
            mVisible = false;
        }

        if (mVisible)
        {            
            // Inherited preparation is skipped entirely for a hidden menu.
            super.prepareForDisplay(pContext);
        }
    }
}
