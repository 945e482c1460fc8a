/*
 * Base class for the admin menu entries. It hands its superclass the same request parameter name
 * that MenuAction reads, and fixes the action page to /mainMenu.do. MenuAction calls
 * menuItemClicked before it redirects to the item's URL, so the logging and the config level
 * change happen before the new page loads.
 */
package com.mitevik.hub.adminui.menu;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenuItem;
import com.mitevik.lib.struts.PulldownMenuItemBase;

import javax.servlet.http.HttpSession;

public abstract class MenuItem extends PulldownMenuItem
{
	protected ConfigLevel	mConfigLevel;
	protected MenuItem(String inKey, String inURL, PulldownMenuItemBase.URLType inURLType, String inOnClick, String inTarget,
		String inHoverText, String inImage, ConfigLevel inConfigLevel, String inParentID)
	{
		super(inKey, inURL, inURLType, inOnClick, inTarget, inHoverText, inImage,
			inParentID, MenuAction.ID_PARAM);
		mConfigLevel = inConfigLevel;
	}

	@Override
	protected synchronized String getPageParamForActionURL()
	{
		return "/mainMenu.do";
	}

	public synchronized void menuItemClicked(HttpSession inSession, String inID)
		throws InternalServerException, InvalidUsageException
	{
		RegistryHub.sLogger.logSessionActivity(inSession, "Menu: " + inID);
		// A null level clears the session's config level, UNCHANGED leaves it as it is, and any
		// other level replaces it.
		if (mConfigLevel == null)
		{
			ConfigLevel.cleanup(inSession);
		}
		else if (mConfigLevel != ConfigLevel.UNCHANGED)
		{
			ConfigLevel.setLevel(inSession, mConfigLevel);
		}
	}
}
