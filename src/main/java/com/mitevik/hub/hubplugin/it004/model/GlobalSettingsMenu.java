/*
 * Builds a pulldown menu with two application-level entries, general settings and e-mail
 * notification settings, each forwarding to its own action. The registry domain is read once from
 * the plugin properties and captured by both items. On a click, an item reuses or creates its form
 * in the HTTP session, reloads it from that domain and records the domain in the session. It then
 * leaves the rest of the click to the base item.
 */
package com.mitevik.hub.hubplugin.it004.model;

import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.adminui.menu.MenuItem;
import com.mitevik.hub.hubplugin.it004.form.ApplicationGeneralSettingsForm;
import com.mitevik.hub.hubplugin.it004.form.EMailNotificationSettingsForm;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.util.MitevikProperties;

import javax.servlet.http.HttpSession;

public class GlobalSettingsMenu
extends PulldownMenu
{
	/**
	 * Menu identifier returned by getID; both items are also constructed with it.
	 */
	public static final String ID = "HUB-HUBMenu";
	public static final String GENERAL = "general";
	public static final String SMTP = "smtp";

	public GlobalSettingsMenu(
		final MitevikProperties props,
		final String menuName )
	{
		super(
			"plugin/HUB4/menu.global.componentName",
			"svg:menu.hub",
			menuName,
			false );
		// The display name is the single merge value, empty when the properties lack it.
		mTextMergeValues = new String[] {
			props.getIniString( "DisplayName", "" )
		};
		// Empty when RegistryDomain is missing; both anonymous items capture this value, so a
		// later change to the properties does not reach them.
		final String regDomain = props.getIniString( "RegistryDomain", "" );
		addItem(
			new MenuItem(
				"plugin/HUB4/menu.global.general",
				"hub4ApplicationGeneral",
				PulldownMenuItemBase.URLType.FORWARD,
				"showBusy()",
				null, null, "svg:menu.general",
				ConfigLevel.APPLICATION,
				ID ) {
				public synchronized String getID() {
					return( GENERAL );
				}

				public void menuItemClicked( HttpSession session, String menuItemURL )
				throws InvalidUsageException, InternalServerException
				{
					// The form lives in the session under a fixed key, so repeated clicks in one
					// session share one instance.
					ApplicationGeneralSettingsForm form = (ApplicationGeneralSettingsForm)(session.getAttribute( "hub4AppGeneralSettingsForm" ));
					if( form == null ) {
						form = new ApplicationGeneralSettingsForm();
						session.setAttribute( "hub4AppGeneralSettingsForm", form );
					}

					try{
						// Runs on every click, not only when the form is first created.
						form.readDataFromRegistry( regDomain );
					} catch( ZXObjectStoreException e ) {
						// A registry failure surfaces as an internal server error and the base
						// click handling is skipped.
						throw new InternalServerException( "Error when preparing form", e );
					}

					// Stored before the base item handles the click, so whatever it forwards to
					// can find the domain in the session.
					session.setAttribute( ConfigLevel.SESSION_KEY_DOMAIN, regDomain );
					super.menuItemClicked( session, menuItemURL );
				}
			});
		addItem(
			new MenuItem(
				"plugin/HUB4/menu.global.smtp",
				"hub4EmailNotification",
				PulldownMenuItemBase.URLType.FORWARD,
				"showBusy()",
				null,
				null,
				"svg:menu.emailSettings",
				ConfigLevel.APPLICATION,
				ID ) {
				public synchronized String getID() {
					return( SMTP );
				}

				public void menuItemClicked( HttpSession session, String menuItemURL )
				throws InvalidUsageException, InternalServerException
				{
					// Same steps as the general item, with the e-mail form and its own session
					// key.
					EMailNotificationSettingsForm form = (EMailNotificationSettingsForm)(session.getAttribute( "hub4EMailNotificationSettingsForm" ));
					if( form == null ) {
						form = new EMailNotificationSettingsForm();
						session.setAttribute( "hub4EMailNotificationSettingsForm", form );
					}

					try{
						form.readDataFromRegistry( regDomain );
					} catch( ZXObjectStoreException e ) {
						throw new InternalServerException( "Error when preparing form", e );
					}

					session.setAttribute( ConfigLevel.SESSION_KEY_DOMAIN, regDomain );
					super.menuItemClicked( session, menuItemURL );
				}
			});
	}

	public synchronized String getID()
	{
		return( ID );
	}
}
