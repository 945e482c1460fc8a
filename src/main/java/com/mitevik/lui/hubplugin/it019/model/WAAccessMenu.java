/*
 * Builds a pulldown menu with two forwarding items, one for WA interface links and one for WA
 * account mappings. Each item returns its own ID constant, and on a click it first stores the
 * registry domain given to the constructor in the session under ConfigLevel.SESSION_KEY_DOMAIN,
 * then runs the inherited click handling. aRegDomain is final because both anonymous items capture
 * it.
 */
package com.mitevik.lui.hubplugin.it019.model;

import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.adminui.menu.MenuItem;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;

import javax.servlet.http.HttpSession;

public class WAAccessMenu extends PulldownMenu
{
	public WAAccessMenu(final String aRegDomain, String aMenuParent)
	{
		super(
			"plugin/LUI19/menu.waAccess.name",
			"svg:menu.waAccess",
			aMenuParent,
			false
			);

		addItem(
			new MenuItem(
				"plugin/LUI19/menu.waAccess.waInterfaceLinks",
				"lui19WAInterfaceLinks",
				PulldownMenuItemBase.URLType.FORWARD,
				"showBusy()",
				null,
				null,
				null,
				ConfigLevel.APPLICATION,
				ID
				) {

				public synchronized String getID()
				{
					return WA_LINKS;
				}

				@Override
				public synchronized void menuItemClicked(HttpSession aSession, String aParams) throws InternalServerException, InvalidUsageException
				{
					// Set before the inherited handling runs, so the domain is already in the
					// session during the forward.
					aSession.setAttribute(ConfigLevel.SESSION_KEY_DOMAIN, aRegDomain);
					super.menuItemClicked(aSession, aParams);
				}
			}
			);

		addItem(
			new MenuItem(
				"plugin/LUI19/menu.waAccess.waAccessMappings",
				"lui19WAAccountMappings",
				PulldownMenuItemBase.URLType.FORWARD,
				"showBusy()",
				null,
				null,
				null,
				ConfigLevel.APPLICATION,
				ID
				) {

				public synchronized String getID()
				{
					return WA_ACCOUNTS;
				}

				@Override
				public synchronized void menuItemClicked(HttpSession aSession, String aParams) throws InternalServerException, InvalidUsageException
				{
					aSession.setAttribute(ConfigLevel.SESSION_KEY_DOMAIN, aRegDomain);
					super.menuItemClicked(aSession, aParams);
				}
			}
			);
	}

	public synchronized String getID()
	{
		return ID;
	}

	/**
	 * ID is the menu's own ID and is also passed to each item; WA_LINKS and WA_ACCOUNTS are the
	 * items' IDs.
	 */
	public static final String ID = "HUB-LUIMenuWAAccess";
	public static final String WA_LINKS = "links";
	public static final String WA_ACCOUNTS = "accounts";
}
