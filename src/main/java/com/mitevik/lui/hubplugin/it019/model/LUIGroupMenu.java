/*
 * Extends a group settings pull-down menu with one separator and sixteen plugin pages, each an
 * inline MenuItem subclass. The registry domain is read once from the group registry and captured
 * by every item. When an item is clicked, its handler reads the selected group name from the HTTP
 * session, builds a settings form bound to that domain and group, and stores the form in the
 * session under a fixed key. It then prepares the form and only after that hands control to the
 * base click handling. Fifteen items prepare through PluginMain.prepareMenuItem, while the
 * authentication item loads its form from the registry itself.
 */
package com.mitevik.lui.hubplugin.it019.model;

import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.adminui.SelectGroupAction;
import com.mitevik.hub.adminui.menu.LUIGroupSettingsMenu;
import com.mitevik.hub.adminui.menu.MenuItem;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lui.hubplugin.it019.form.AuthenticationSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.AutoArchiveSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.ContentRestrictionsSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.DomainKeysSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.ExternalAccessSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.FeatureRestrictionsSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.HostedTableSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.JobIDPrefixSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.ListservSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.RecipientsRestrictionsSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.SenderInfoRestrictionsSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.SizeLimitsSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.SuppressionListSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.TrackingRestrictionsSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.UrlSettingsSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.UserDatabaseSettingsForm;

import javax.servlet.http.HttpSession;

/**
 * Declared abstract and holding only a static method, so it serves as a holder for the
 * menu-building routine and cannot itself be instantiated.
 */
public abstract class LUIGroupMenu {

	/**
	 * Each call creates a new separator and sixteen new item objects and hands them to the given
	 * menu in the order written below, so the sequence of addItem calls here is the sequence in
	 * which they are offered to the menu.
	 */
	public static void addItemsToGroupMenu(LUIGroupSettingsMenu menu, MitevikProperties groupRegistry) {
		// Falls back to the empty string when the RegistryDomain key is absent. The local is final
		// so the anonymous item classes below can capture it. It is read once here rather than at
		// click time, so a later registry change does not reach items already built by this call.
		final String regDomain = groupRegistry.getIniString("RegistryDomain", "");
		// Placed ahead of the plugin's items and tagged with the menu's own ID, as every item
		// below is too.
		menu.addItem(new PulldownMenuSeparator(menu.getID(), true));
		// All items share the page URL type, the "showBusy()" string and three null arguments, and
		// differ only in message key, JSP path and ConfigLevel. This item and thirteen others pass
		// ConfigLevel.GROUP, while the authentication and user database items pass
		// ConfigLevel.UNCHANGED.
		menu.addItem(new MenuItem("plugin/LUI19/menu.group.featureRestrictions" , "/JSP/plugin/LUI19/featureRestrictions.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, null, ConfigLevel.GROUP, menu.getID()) {
			// Returns a fixed identifier. The sixteen IDs in this method are all distinct, so a
			// new item added here should use one not already taken.
			public synchronized String getID() {return "luiFeatures";}
			// synchronized locks this item instance, which is shared by every session using the
			// menu, so clicks on the same item from different sessions run one after another
			// rather than in parallel.
			public synchronized void menuItemClicked(HttpSession session, String line) throws InternalServerException, InvalidUsageException {
				// The cast throws ClassCastException if the attribute holds something other than a
				// String. If no group has been selected, the null is passed on to the form
				// constructor as is.
				final String selectedGroup = (String)session.getAttribute(SelectGroupAction.SESSION_KEY_GROUP);
				final FeatureRestrictionsSettingsForm form = new FeatureRestrictionsSettingsForm(regDomain, selectedGroup);
				// The form is stored before preparation, so it is already in the session even if
				// the preparation step below throws.
				session.setAttribute("lui19FeatureRestrictionsSettingsForm", form);
				// Receives the same regDomain the form was built with, together with the session
				// that now holds the form.
				PluginMain.prepareMenuItem(session, form, regDomain);
				// Base handling runs last, after the form exists in the session and has been
				// prepared. Any exception from the earlier steps skips it.
				super.menuItemClicked(session, line);
			}
		});
		// Unlike most items, this one passes ConfigLevel.UNCHANGED and does not call
		// PluginMain.prepareMenuItem, doing its own loading instead.
		menu.addItem(new MenuItem("plugin/LUI19/menu.group.authentication" , "/JSP/plugin/LUI19/authenticationSettings.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, null, ConfigLevel.UNCHANGED, menu.getID()) {
			public synchronized String getID() {return "luiAuthentication";}
			public synchronized void menuItemClicked(HttpSession session, String line) throws InternalServerException, InvalidUsageException {
				final String selectedGroup = (String)session.getAttribute(SelectGroupAction.SESSION_KEY_GROUP);
				final AuthenticationSettingsForm form = new AuthenticationSettingsForm(regDomain, selectedGroup);
				session.setAttribute("lui19AuthenticationSettingsForm", form);
				try {
					// Loads the stored settings into the form object that is already in the
					// session, so the session copy is the one filled in.
					form.readFromRegistry();
				} catch (ZXObjectStoreException|ZXRemoteException e) {
					throw new InternalServerException("Unable to prepare for authentication settings page", e);
				}
				super.menuItemClicked(session, line);
			}
		});
		menu.addItem(new MenuItem("plugin/LUI19/menu.group.urlSettings" , "/JSP/plugin/LUI19/urlSettings.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, null, ConfigLevel.GROUP, menu.getID()) {
			public synchronized String getID() {return "luiUrlSettings";}
			public synchronized void menuItemClicked(HttpSession session, String line) throws InternalServerException, InvalidUsageException {
				final String selectedGroup = (String)session.getAttribute(SelectGroupAction.SESSION_KEY_GROUP);
				final UrlSettingsSettingsForm form = new UrlSettingsSettingsForm(regDomain, selectedGroup);
				// The session key here is lui19UrlSettingsForm, not lui19 plus the class name as
				// most other items use, so anything reading this form must use this exact string.
				session.setAttribute("lui19UrlSettingsForm", form);
				PluginMain.prepareMenuItem(session, form, regDomain);
				super.menuItemClicked(session, line);
			}
		});
		menu.addItem(new MenuItem("plugin/LUI19/menu.group.listservConnection" , "/JSP/plugin/LUI19/listservConnection.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, null, ConfigLevel.GROUP, menu.getID()) {
			public synchronized String getID() {return "luiLSVConn";}
			public synchronized void menuItemClicked(HttpSession session, String line) throws InternalServerException, InvalidUsageException {
				final String selectedGroup = (String)session.getAttribute(SelectGroupAction.SESSION_KEY_GROUP);
				final ListservSettingsForm form = new ListservSettingsForm(regDomain, selectedGroup);
				// Same flow as the feature restrictions item: build the form for the captured
				// domain and the session's group, store it, prepare it, then defer to the base
				// handler.
				session.setAttribute("lui19ListservSettingsForm", form);
				PluginMain.prepareMenuItem(session, form, regDomain);
				super.menuItemClicked(session, line);
			}
		});
		menu.addItem(new MenuItem("plugin/LUI19/menu.group.sizeLimits" , "/JSP/plugin/LUI19/sizeLimits.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, null, ConfigLevel.GROUP, menu.getID()) {
			public synchronized String getID() {return "luiSizes";}
			public synchronized void menuItemClicked(HttpSession session, String line) throws InternalServerException, InvalidUsageException {
				final String selectedGroup = (String)session.getAttribute(SelectGroupAction.SESSION_KEY_GROUP);
				final SizeLimitsSettingsForm form = new SizeLimitsSettingsForm(regDomain, selectedGroup);
				session.setAttribute("lui19SizeLimitsSettingsForm", form);
				PluginMain.prepareMenuItem(session, form, regDomain);
				super.menuItemClicked(session, line);
			}
		});
		menu.addItem(new MenuItem("plugin/LUI19/menu.group.idPrefix" , "/JSP/plugin/LUI19/jobIDPrefix.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, null, ConfigLevel.GROUP, menu.getID()) {
			public synchronized String getID() {return "luiIDPrefix";}
			public synchronized void menuItemClicked(HttpSession session, String line) throws InternalServerException, InvalidUsageException {
				final String selectedGroup = (String)session.getAttribute(SelectGroupAction.SESSION_KEY_GROUP);
				final JobIDPrefixSettingsForm form = new JobIDPrefixSettingsForm(regDomain, selectedGroup);
				session.setAttribute("lui19JobIDPrefixSettingsForm", form);
				PluginMain.prepareMenuItem(session, form, regDomain);
				super.menuItemClicked(session, line);
			}
		});
		menu.addItem(new MenuItem("plugin/LUI19/menu.group.recipientsRestrictions" , "/JSP/plugin/LUI19/recipientsRestrictions.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, null, ConfigLevel.GROUP, menu.getID()) {
			public synchronized String getID() {return "luiRecip";}
			public synchronized void menuItemClicked(HttpSession session, String line) throws InternalServerException, InvalidUsageException {
				final String selectedGroup = (String)session.getAttribute(SelectGroupAction.SESSION_KEY_GROUP);
				final RecipientsRestrictionsSettingsForm form = new RecipientsRestrictionsSettingsForm(regDomain, selectedGroup);
				// Each click replaces any form left in the session under this key by an earlier
				// click, so a page always starts from a freshly built and prepared form.
				session.setAttribute("lui19RecipientsRestrictionsSettingsForm", form);
				PluginMain.prepareMenuItem(session, form, regDomain);
				super.menuItemClicked(session, line);
			}
		});
		menu.addItem(new MenuItem("plugin/LUI19/menu.group.contentRestrictions" , "/JSP/plugin/LUI19/contentRestrictions.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, null, ConfigLevel.GROUP, menu.getID()) {
			public synchronized String getID() {return "luiContent";}
			public synchronized void menuItemClicked(HttpSession session, String line) throws InternalServerException, InvalidUsageException {
				final String selectedGroup = (String)session.getAttribute(SelectGroupAction.SESSION_KEY_GROUP);
				final ContentRestrictionsSettingsForm form = new ContentRestrictionsSettingsForm(regDomain, selectedGroup);
				session.setAttribute("lui19ContentRestrictionsSettingsForm", form);
				PluginMain.prepareMenuItem(session, form, regDomain);
				super.menuItemClicked(session, line);
			}
		});
		menu.addItem(new MenuItem("plugin/LUI19/menu.group.trackingRestrictions" , "/JSP/plugin/LUI19/trackingRestrictions.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, null, ConfigLevel.GROUP, menu.getID()) {
			public synchronized String getID() {return "luiTrack";}
			public synchronized void menuItemClicked(HttpSession session, String line) throws InternalServerException, InvalidUsageException {
				final String selectedGroup = (String)session.getAttribute(SelectGroupAction.SESSION_KEY_GROUP);
				final TrackingRestrictionsSettingsForm form = new TrackingRestrictionsSettingsForm(regDomain, selectedGroup);
				// The handler holds no state of its own between clicks. Everything it needs comes
				// from the captured domain and the session, which is why one item instance can
				// serve many sessions.
				session.setAttribute("lui19TrackingRestrictionsSettingsForm", form);
				PluginMain.prepareMenuItem(session, form, regDomain);
				super.menuItemClicked(session, line);
			}
		});
		menu.addItem(new MenuItem("plugin/LUI19/menu.group.senderInfoRestrictions" , "/JSP/plugin/LUI19/senderInfoRestrictions.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, null, ConfigLevel.GROUP, menu.getID()) {
			public synchronized String getID() {return "luiSenderInfo";}
			public synchronized void menuItemClicked(HttpSession session, String line) throws InternalServerException, InvalidUsageException {
				final String selectedGroup = (String)session.getAttribute(SelectGroupAction.SESSION_KEY_GROUP);
				final SenderInfoRestrictionsSettingsForm form = new SenderInfoRestrictionsSettingsForm(regDomain, selectedGroup);
				session.setAttribute("lui19SenderInfoRestrictionsSettingsForm", form);
				PluginMain.prepareMenuItem(session, form, regDomain);
				super.menuItemClicked(session, line);
			}
		});
		menu.addItem(new MenuItem("plugin/LUI19/menu.group.hostedTableSettings" , "/JSP/plugin/LUI19/hostedTableSettings.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, null, ConfigLevel.GROUP, menu.getID()) {
			public synchronized String getID() {return "luiHosted";}
			public synchronized void menuItemClicked(HttpSession session, String line) throws InternalServerException, InvalidUsageException {
				final String selectedGroup = (String)session.getAttribute(SelectGroupAction.SESSION_KEY_GROUP);
				final HostedTableSettingsForm form = new HostedTableSettingsForm(regDomain, selectedGroup);
				session.setAttribute("lui19HostedTableSettingsForm", form);
				PluginMain.prepareMenuItem(session, form, regDomain);
				super.menuItemClicked(session, line);
			}
		});
		menu.addItem(new MenuItem("plugin/LUI19/menu.group.suppressionListSettings" , "/JSP/plugin/LUI19/suppressionListSettings.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, null, ConfigLevel.GROUP, menu.getID()) {
			public synchronized String getID() {return "luiSuppressionListSettings";}
			public synchronized void menuItemClicked(HttpSession session, String line) throws InternalServerException, InvalidUsageException {
				final String selectedGroup = (String)session.getAttribute(SelectGroupAction.SESSION_KEY_GROUP);
				final SuppressionListSettingsForm form = new SuppressionListSettingsForm(regDomain, selectedGroup);
				session.setAttribute("lui19SuppressionListSettingsForm", form);
				PluginMain.prepareMenuItem(session, form, regDomain);
				super.menuItemClicked(session, line);
			}
		});
		menu.addItem(new MenuItem("plugin/LUI19/menu.group.domainKeysSettings" , "/JSP/plugin/LUI19/domainKeysSettings.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, null, ConfigLevel.GROUP, menu.getID()) {
			// The ID is luiDKIM, while the session key below still follows the lui19 plus class
			// name pattern.
			public synchronized String getID() {return "luiDKIM";}
			public synchronized void menuItemClicked(HttpSession session, String line) throws InternalServerException, InvalidUsageException {
				final String selectedGroup = (String)session.getAttribute(SelectGroupAction.SESSION_KEY_GROUP);
				final DomainKeysSettingsForm form = new DomainKeysSettingsForm(regDomain, selectedGroup);
				session.setAttribute("lui19DomainKeysSettingsForm", form);
				PluginMain.prepareMenuItem(session, form, regDomain);
				super.menuItemClicked(session, line);
			}
		});
		menu.addItem(new MenuItem("plugin/LUI19/menu.group.autoArchiveSettings" , "/JSP/plugin/LUI19/autoArchiveSettings.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, null, ConfigLevel.GROUP, menu.getID()) {
			public synchronized String getID() {return "luiArchive";}
			public synchronized void menuItemClicked(HttpSession session, String line) throws InternalServerException, InvalidUsageException {
				final String selectedGroup = (String)session.getAttribute(SelectGroupAction.SESSION_KEY_GROUP);
				final AutoArchiveSettingsForm form = new AutoArchiveSettingsForm(regDomain, selectedGroup);
				session.setAttribute("lui19AutoArchiveSettingsForm", form);
				PluginMain.prepareMenuItem(session, form, regDomain);
				super.menuItemClicked(session, line);
			}
		});
		// The second item passing ConfigLevel.UNCHANGED, yet unlike the authentication item it
		// still prepares its form through PluginMain.prepareMenuItem.
		menu.addItem(new MenuItem("plugin/LUI19/menu.group.userDatabaseSettings" , "/JSP/plugin/LUI19/userDatabaseSettings.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, null, ConfigLevel.UNCHANGED, menu.getID()) {
			public synchronized String getID() {return "luiUserDatabaseServerWhiteList";}
			public synchronized void menuItemClicked(HttpSession session, String line) throws InternalServerException, InvalidUsageException {
				final String selectedGroup = (String)session.getAttribute(SelectGroupAction.SESSION_KEY_GROUP);
				final UserDatabaseSettingsForm form = new UserDatabaseSettingsForm(regDomain, selectedGroup);
				session.setAttribute("lui19UserDatabaseSettingsForm", form);
				PluginMain.prepareMenuItem(session, form, regDomain);
				super.menuItemClicked(session, line);
			}
		});
		// Added last, after the user database item, and built the same way as the other items that
		// pass ConfigLevel.GROUP.
		menu.addItem(new MenuItem("plugin/LUI19/menu.group.externalAccess" , "/JSP/plugin/LUI19/externalAccessSettings.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, null, ConfigLevel.GROUP, menu.getID()) {
			public synchronized String getID() {return "luiExternalAccessSettings";}
			public synchronized void menuItemClicked(HttpSession session, String line) throws InternalServerException, InvalidUsageException {
				// If the session group attribute is absent, this item, like the others, still
				// builds and stores a form, passing null as the group.
				final String selectedGroup = (String)session.getAttribute(SelectGroupAction.SESSION_KEY_GROUP);
				final ExternalAccessSettingsForm form = new ExternalAccessSettingsForm(regDomain, selectedGroup);
				session.setAttribute("lui19ExternalAccessSettingsForm", form);
				PluginMain.prepareMenuItem(session, form, regDomain);
				// The checked exceptions declared by this handler are the same two the base call
				// may raise, so the override adds none of its own here.
				super.menuItemClicked(session, line);
			}
		});
	}

}
