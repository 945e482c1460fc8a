/*
 * Builds the utility pulldown with change password, print page and about entries, divided by
 * separators. Change password and about pass a null config level, so clicking them clears the
 * session's level through MenuItem.menuItemClicked. Print page passes UNCHANGED and keeps the
 * level.
 */
package com.mitevik.hub.adminui.menu;

import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;

public class UtilityMenu extends PulldownMenu
{
	public static final String ID = "HUBUtilityMenu";
	public static final String CHANGE_PASSWORD = "password";
	public static final String PRINT_PAGE = "printPage";
	public static final String ABOUT = "about";

	public UtilityMenu(String inParentID)
	{
		super("menu.utility.name", null, inParentID, false);

		// Add option to change password
		addItem(new MenuItem(
			"menu.utility.changePassword", "/JSP/changeAdminPassword.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()",
			null, null, null, null, ID)
		{
			@Override
			public synchronized String getID()
			{
				return CHANGE_PASSWORD;
			}
		});

		// Print page has an empty HREF URL. Its onclick calls window.print() and returns false, so
		// the browser prints without following the link.
		addItem(new PulldownMenuSeparator(ID));
		// Add option to print the current page
			addItem(new MenuItem(
				"menu.utility.printPage", "", PulldownMenuItemBase.URLType.HREF,
				"window.print(); return false;", null, null, null, ConfigLevel.UNCHANGED, ID)
			{
				@Override
				public synchronized String getID()
				{
					return PRINT_PAGE;
				}
			});

		addItem(new PulldownMenuSeparator(ID));
		// Add option to see the about screen
			addItem(new MenuItem(
				"menu.utility.about", "/JSP/about.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()",
				null, null, null, null, ID)
			{
				@Override
				public synchronized String getID()
				{
					return ABOUT;
				}
			});
	}

	public synchronized String getID()
	{
		return ID;
	}
}
