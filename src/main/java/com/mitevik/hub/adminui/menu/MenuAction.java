package com.mitevik.hub.adminui.menu;

import com.mitevik.hub.adminui.ExceptionAwareAction;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.PulldownMenu;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Handles a menu click: resolves the "id" parameter to a menu item, lets the item update session
 * state, then redirects to the item's URL. Both menus are expected to be in the session already.
 */
public class MenuAction extends ExceptionAwareAction
{
	public static final String ID_PARAM = "id";
	@Override
	public ActionForward performAction(
		ActionMapping inMapping,
		ActionForm inForm,
		HttpServletRequest inRequest,
		HttpServletResponse inResponse)
		throws InternalServerException, IOException, ServletException, ActionUserInputException, ActionException, InvalidUsageException
	{
		HttpSession session = inRequest.getSession();
		MainMenu mainMenu = (MainMenu) session.getAttribute(MainMenu.SESSION_KEY);

		// Grab the ID to use and make sure it's valid
		String id = inRequest.getParameter(ID_PARAM);
		if (id == null)
		{
			throw new InvalidUsageException();
		}
		// The id has the form "<menuID>_<itemID>", split at the first underscore, so a menu ID
		// cannot contain '_' but an item ID can. For example, "HUBNewMenu_newIdent" gives menu
		// "HUBNewMenu" and item "newIdent".
		int separator = id.indexOf('_');
		if (separator == -1)
		{
			throw new InvalidUsageException();
		}
		String menuID = id.substring(0, separator);

		// Grab the menu we need and extract the item we're interested in
		PulldownMenu menu = mainMenu.getMenuById(menuID);
		// Menu IDs are looked up in the main menu first, then in the secondary menu.
		if (menu == null)
		{
			// It's not in the main menu so it must be in the secondary menu
			menu = ((PulldownMenu) session.getAttribute(SecondaryMenu.SESSION_KEY)).getMenuById(menuID);
			if (menu == null)
			{
				// Check for Listserv menu still around
				String lsID = null;
				// An unresolved listserv menu ID gets a user-facing "no longer linked" error. Any
				// other unknown menu ID is treated as invalid usage.
				if(menuID.startsWith("HUBListservMenu-"))
				{
					lsID = menuID.substring("HUBListservMenu-".length());
				}
				else if(menuID.startsWith("HUBListservReportsMenu-"))
				{
					lsID = menuID.substring("HUBListservReportsMenu-".length());
				}

				if(lsID == null)
				{
					throw new InvalidUsageException();
				}
				throw new ActionException(new ActionError("app.err.waNoLongerLinked"));
			}
		}
		MenuItem item = (MenuItem) menu.getItem(id.substring(separator + 1));
		if (item == null)
		{
			throw new InvalidUsageException();
		}

		// Next clean up the progress reporter
		session.removeAttribute(ProgressReporter.SESSION_KEY);
		// And let it have a crack
		item.menuItemClicked(session, id);
		// Now use that link
		inResponse.sendRedirect(inResponse.encodeRedirectURL(
			item.getURLForSelectedItem(inMapping, inRequest, inResponse)));
		// There is nothing to forward to, because the response has already been redirected.
		return null;
	}
}
