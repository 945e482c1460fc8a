/*
 * Builds the secondary pulldown menu from two fixed submenus, an account menu localized through
 * the session's resource bundle and a help menu, each tagged with this menu's ID, which getID
 * returns.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lui.LUIMain;

import javax.servlet.http.HttpSession;

public class SecondaryMenu
	extends PulldownMenu
	{
	public static final String ID = "LUISecondMenu";

	public static final String SESSION_KEY = "SESSION#" + SecondaryMenu.class;

	public SecondaryMenu(HttpSession session)
		{
		super(null, null, null, false);
		this.addItem(new AccountMenu(LUIMain.getBundle(session), ID));
		this.addItem(new HelpMenu(ID));
		} // constructor SecondaryMenu(HttpSession)

	@Override
	public synchronized String getID()
		{
		return ID;
		} // getID()

	} // class SecondaryMenu
