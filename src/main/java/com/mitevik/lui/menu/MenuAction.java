package com.mitevik.lui.menu;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.res.LUIResources;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action is called by the Menubar. It reacts depending on the pressed menu item (the commands due to
 * a menu item always are sent to this action as parameter <code>id</code>).
 *
 */
public class MenuAction extends ExceptionAwareAction
{
	public static final String ID_PARAM = "id";

	@Override
	public ActionForward performAction(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response)
		throws InternalServerException, IOException, ServletException, ActionUserInputException, ActionException, InvalidUsageException, ZXObjectStoreException, ZXRemoteException
	{
		final HttpSession session = request.getSession();

    	// The menus are in the session once a page has shown them (their items' URLs are made there). A login that went
    	// on to the HUB at once (an administrator whose last component was the HUB) has shown none: a menu link of an
    	// earlier page then leads to the start page, which shows them.
    	final PulldownMenu menu = (PulldownMenu) session.getAttribute(MainMenu.SESSION_KEY);
    	if (menu == null)
    	{
    		response.sendRedirect(response.encodeRedirectURL(request.getContextPath() + "/JSP/index.jsp"));
    		return null;
    	}
    	final String menuItemID = request.getParameter(ID_PARAM);
    	if (menuItemID == null)
    	{
			throw new InvalidUsageException();
    	}
    	// The parameter is "menuID_itemID", split at the first underscore. For example,
    	// "LUIPreferencesMenu_fonts" gives the menu "LUIPreferencesMenu" and the item "fonts".
    	// Menu IDs therefore must not contain underscores.
    	final int pos = menuItemID.indexOf('_');
    	if (pos == -1)
    	{
			throw new InvalidUsageException();
    	}
		final String menuID = menuItemID.substring(0, pos);
		PulldownMenu subMenu = menu.getMenuById(menuID);
		if (subMenu == null)
		{
			// Falls back to the secondary menu, which the start page puts in the session with the main menu.
			subMenu = ((PulldownMenu) session.getAttribute(SecondaryMenu.SESSION_KEY)).getMenuById(menuID);
			if (subMenu == null)
			{
                String waAccessURLGot = null;
                // Listserv menu IDs carry the access URL after their prefix. If such a menu no
                // longer exists, that text becomes the message argument and a redirect replaces
                // the usage error.
                if (menuID.startsWith("LUIListservMenu-"))
                {
                    waAccessURLGot = menuID.substring("LUIListservMenu-".length());
                }
                else if (menuID.startsWith("LUIListservReportsMenu-"))
                {
                    waAccessURLGot = menuID.substring("LUIListservReportsMenu-".length());
                }
                if (waAccessURLGot != null)
                {
                    // the admin gets a "no longer linked" screen for a Listserv menu that no longer exists
                    final LUIResources bundle = LUIMain.getBundle(session);
                    final String msgNoLongerLinked = Util.format(bundle, "app.msg.waNoLongerLinkedForAdmin", new Object[]{waAccessURLGot});
                    response.sendRedirect(response.encodeRedirectURL(ListservMenuItem.prepareWANoLongerLinkedMessage("app.title.waNoLongerLinked", msgNoLongerLinked, mapping, session, request, response)));
                    return null;
                }
				throw new InvalidUsageException();
			}
		}
		final MenuItem menuItem = (MenuItem) subMenu.getItem(menuItemID.substring(pos + 1));
		if (menuItem == null)
		{
			throw new InvalidUsageException();
		}
		// The click hook runs before the redirect. Session changes it makes are therefore in place
		// when the target page is requested.
		menuItem.menuItemClicked(session, menuItemID);
		response.sendRedirect(response.encodeRedirectURL(menuItem.getURLForSelectedItem(mapping, request, response)));
	    return null;
	}
}
