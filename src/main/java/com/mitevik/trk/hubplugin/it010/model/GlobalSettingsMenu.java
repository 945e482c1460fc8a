/*
 * Builds the plugin's pull-down menu for global settings, holding one item that opens the general
 * settings page. Clicking that item makes sure a settings form exists in the session and refills
 * it from the registry domain named in the plugin definition. It then records that domain in the
 * session before the normal menu forwarding runs, and the save action reads it back from there.
 * Before each display the menu is enabled only while the registry server can be reached.
 */
package com.mitevik.trk.hubplugin.it010.model;

import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.adminui.menu.MenuItem;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.trk.hubplugin.it010.form.ApplicationGeneralSettingsForm;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class GlobalSettingsMenu extends PulldownMenu {

	private MitevikProperties mMyPluginDef;

	public static final String ID              = "HUB-TRKMenu";
	public static final String GENERAL         = "general";
	public static final String REDIRECT_URLS   = "redirect";

	public GlobalSettingsMenu(MitevikProperties myPluginDef, String menuGroupID) {
		super("plugin/TRK10/menu.global.componentName", "svg:menu.trk", menuGroupID, false);

		mMyPluginDef = myPluginDef;

		// Supplies the plugin's display name as merge value for the menu label, or "" if the
		// definition has none.
		mTextMergeValues = new String[] { myPluginDef.getIniString("DisplayName", "") };

		// Read once at construction and captured by the item, so every click uses this domain; a
		// missing key yields "".
		final String regDomain = myPluginDef.getIniString("RegistryDomain", "");

		addItem(new MenuItem("plugin/TRK10/menu.global.general", "trk10General", PulldownMenuItemBase.URLType.FORWARD,
				"showBusy()", null, null, "svg:menu.general", ConfigLevel.APPLICATION, ID) {
			@Override
			public synchronized String getID() {
				return GENERAL;
			}

			@Override
			public synchronized void menuItemClicked(HttpSession session, String command) throws InvalidUsageException,
			InternalServerException {
				ApplicationGeneralSettingsForm mainSettingsForm;
				mainSettingsForm = (ApplicationGeneralSettingsForm) session
						.getAttribute(ApplicationGeneralSettingsForm.NAME);
				// One form instance is reused per session, but it is refilled from the registry on
				// every click, which discards unsaved edits from earlier visits.
				if (mainSettingsForm == null) {
					mainSettingsForm = new ApplicationGeneralSettingsForm();
					session.setAttribute(ApplicationGeneralSettingsForm.NAME, mainSettingsForm);
				}
				try {
					mainSettingsForm.readDataFromRegistry(regDomain);
				}
				catch (ZXObjectStoreException e) {
					throw new InternalServerException("Error when preparing form", e);
				}
				// Set only after a successful read and before delegating, so the save action finds
				// the domain once the forwarded page is submitted.
				session.setAttribute(ConfigLevel.SESSION_KEY_DOMAIN, regDomain);

				super.menuItemClicked(session, command);
			}		
		});
	}

	@Override
	public synchronized String getID() {
		return ID;
	}

	@Override
	public synchronized void prepareForDisplay(PageContext context) throws InternalServerException {
		// The reachability check runs after the superclass preparation, so its value for mEnabled
		// is the one that holds when the menu is shown.
		super.prepareForDisplay(context);

		// check availability of registry server
		mEnabled = SessionAwarePluginServlet.isRegistryReachable(mMyPluginDef);
	}

}
