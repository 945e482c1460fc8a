/*
 * Groups the account and help menus under the fixed ID HUBSecondMenu. When a menu ID is not in the
 * main menu, MenuAction looks it up in this menu, which it reads from the session under
 * SESSION_KEY.
 */
package com.mitevik.hub.adminui.menu;

import com.mitevik.lib.struts.PulldownMenu;

import javax.servlet.http.HttpSession;

public class SecondaryMenu extends PulldownMenu
{
	public static final String ID = "HUBSecondMenu";
	public static final String SESSION_KEY = "SESSION#" + SecondaryMenu.class;
	public SecondaryMenu(HttpSession inSession)
	{
		super(null, null, null, false);
		addItem(new AccountMenu(ID, inSession));
		addItem(new HelpMenu(ID));
	}

	@Override
	public synchronized String getID()
	{
		return ID;
	}
}
