package com.mitevik.lui.hubplugin.it019.model;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.SwitchFromLUIAction;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.SwitchFromOtherComponentAction;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;

import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class ListservForAdminHubMenu
extends PulldownMenu
{

	public ListservForAdminHubMenu(HttpSession vSession, String vTarget)
	{
		super("plugin/LUI19/menu.listservForAdmin.name", "svg:menu.listserv", vTarget, false);
		// Items are built once here, so later registry changes need another updateItems() call.
		updateItems(vSession);
	}

	public static final String ID = "HUBListservAdminMenu";
	public synchronized String getID()
	{
		return ID;
	}

	/**
	 * Override from superclass. Do not display menu if we do not
	 * know of any LUI to which to log into
	 */
	public synchronized void prepareForDisplay(PageContext vPageContext)
		throws InternalServerException
	{
		// An empty menu is hidden without calling super, so the superclass cannot make it visible
		// again.
		if (!getItems().hasNext())
		{
	        mVisible = false;
		}
		else
		{
			super.prepareForDisplay(vPageContext);
		}
	}

	/**
	 * Updates items of this menu. Removes all items
	 * (if there are any) and adds one menu item for each
	 * interface link registered on the HUB
	 */
	public synchronized void updateItems(HttpSession vSession)
	{
		// make sure that we have nothing
		removeAllItems();

		// get external web app window name
		String waWindowName = (String)vSession.getAttribute(SwitchFromLUIAction.WA_WINDOW_NAME_SESSION_KEY);

		// session to return to on the HUB
		String hubSessionID = (String)vSession.getAttribute(SwitchFromOtherComponentAction.SESSION_KEY_RETURN_SESSION);

		// Add LUIs to the menu
		HUBReg couxReg;
		try
		{
			couxReg = new HUBReg(RegistryHub.getMainRegistry());

			// TreeSet sorts the keys by natural order and drops duplicates. The keys must be
			// mutually comparable, or addAll() throws ClassCastException.
			TreeSet beeSet = new TreeSet();

			beeSet.addAll(couxReg.getSubkeys(HUBReg.Key.INTERFACE_LINKS));

			String url;
			for( Iterator i=beeSet.iterator(); i.hasNext(); )
			{
				String href = ((HUBReg.Key)i.next()).getLastSubkey();
				String target = "";
				// A null hubSessionID is concatenated as the text "null". waTarget is always sent
				// empty.
				url = PluginMain.getDefaultServerContextURL() + "/showWAForHUB.do;jsessionid=" + hubSessionID +
					"?waHost=" + Util.encodeURLString(href) +
					"&waTarget=" + target;
				addItem(new ListservHubMenu(href, waWindowName, url, ID));
			}
		}
		catch (ZXObjectStoreException | ZXRemoteException e)
		{
			// The failure is only logged. Items added before it stay in the menu, and the
			// constructor still completes.
			RegistryHub.sLogger.logAndNotify("Problem creating LISTSERV menu for HUB: " + Util.getStackTrace(e));
		}
	}
}
