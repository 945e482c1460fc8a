/*
 * Edit menu for the admin drop-in list, offering change owner and delete for the selected
 * drop-ins. Before display, the menu reads the session user, the application area and the drop-in
 * list. It shows only to admins in the drop-in area with at least one selection. The selection
 * count it stores drives the wording of the delete item's confirmation, and items are prepared
 * only when the menu is visible.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.AdminDropInList;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

//****************************************************************************

public class
AdminDropInListEditMenu
extends PulldownMenu
{
    public static final String ID

 = "LUIAdminDropInListEditMenu";

    public static final String CHANGE_OWNER

 = "changeOwner";

    public static final String DELETE

 = "delete";

    /**
     * Refreshed on each prepareForDisplay and read by the delete item to choose its confirmation
     * text.
     */
    private int mSelectedDropInsCount;

//----------------------------------------------------------------------------

public
AdminDropInListEditMenu(
    final String userAgentID)
{
    super(null, null, userAgentID, true);

    addItem(new MenuItem("menu.adminDropInList.changeOwner", "/dropIns/adminDropInList_showOwnerChangePage.action", PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, "svg:menu.changeOwnerDropIn", ID)
        {
        @Override
        public synchronized String
        getID()
            {
            return CHANGE_OWNER;
            }
        });

    addItem(new MenuItem("menu.adminDropInList.delete", "/dropIns/adminDropInList_deleteSelectedObjects.action", PulldownMenuItemBase.URLType.PAGE, null, null, null, "svg:menu.deleteDropIn", ID)
        {
        @Override
        public synchronized String
        getID()
            {
            return DELETE;
            }

        @Override
        public synchronized void
        prepareForDisplay(
            final PageContext pContext)
            throws
                InternalServerException
            {
            super.prepareForDisplay(pContext);

            // The confirmation is rebuilt on each display from the session's resource bundle. A
            // count of 1 picks the single-drop-in key, and any other count, for example 3, picks
            // the multiple key.
            if  (mVisible)
                {
                final String   queryTextKey;

                if  (mSelectedDropInsCount == 1)
                    {
                    queryTextKey = "menu.adminDropInList.query.deleteSingle";
                    }
                else
                    {
                    queryTextKey = "menu.adminDropInList.query.deleteMultiple";
                    }

                mOnClick = "return showBusyIf(confirm('"
                    + Util.encodeStringForJavaScript(LUIMain.getBundle(pContext.getSession()).getString(queryTextKey))
                    + "'))";
                }
            }
        });
    }

//----------------------------------------------------------------------------

public String
getID()
    {
    return ID;
    }

//----------------------------------------------------------------------------

public synchronized void
prepareForDisplay(
    final PageContext pContext)
    throws
        InternalServerException
    {
    try
        {
        final HttpSession hs = pContext.getSession();
        final ApplicationArea area = ApplicationArea.get(hs);
        final User currentUser = (User)LUIMain.getFromSessionSafely(hs,
            User.SESSION_KEY);

        AdminDropInList dropInList = (AdminDropInList) LUIMain.getFromSessionSafely(hs,
            AdminDropInList.SESSION_KEY);

        mSelectedDropInsCount = dropInList.getSelectedObjectCount();

        // All three conditions must hold: admin user, drop-in area and a selection count above
        // zero.
        mVisible = currentUser.isAdmin() && (area == ApplicationArea.DROP_IN)
            && (mSelectedDropInsCount > 0);
        }
    catch (final InvalidUsageException iuex)
        {
        // A session lookup that throws InvalidUsageException hides the menu.
        mVisible = false;
        }

    // When hidden, super.prepareForDisplay is skipped, so the items are not prepared either.
    if  (mVisible)
        {
        super.prepareForDisplay(pContext);
        }
    }

}
