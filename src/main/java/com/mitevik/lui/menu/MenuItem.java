package com.mitevik.lui.menu;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenuItem;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lui.LUIMain;

import javax.servlet.http.HttpSession;

/**
 * This class provides the base implementation for all menu items of LUI's menu.
 * It simply adds some default behavior.
 *
 */
public abstract class MenuItem extends PulldownMenuItem
{
    /**
     * Every LUI item passes MenuAction's "id" as its parameter name, which is the name MenuAction
     * reads.
     */
    protected MenuItem(String name, String action, PulldownMenuItemBase.URLType actionType, String onclick, String secondaryParam, String secondaryValue, String icon, String parentID)
    {
		super(name, action, actionType, onclick, secondaryParam, secondaryValue, icon, parentID, MenuAction.ID_PARAM);
	}

	@Override
    protected synchronized String getPageParamForActionURL()
	{
		// Action URLs of all LUI items go through this page.
		return "/mainMenu.do";
	}

    /**
     * This method is called in the {@link MenuAction} when the menu item is selected. It can be overwritten
     * to change the persistent session or set session attributes.
     * call this method for every menu item that is clicked
     *
     * @param session	The HTTP session holding the view.
     * @param itemParam	The parameter of the selected menu item as sent by the Web browser
     * 					(the concatenated IDs of the menu and its menu item).
     *
     * @throws InvalidUsageException
     * @throws InternalServerException
     */
    public synchronized void menuItemClicked(HttpSession session, String itemParam)
		throws InvalidUsageException, InternalServerException, ActionException, ZXObjectStoreException, ZXRemoteException
	{
        // Overrides call super, as BackToMenuItem does, so every click is written to the session
        // activity log.
        LUIMain.sLogger.logSessionActivity(session, "Menu: " + itemParam);
	}
}
