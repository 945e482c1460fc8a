/*
 * Adds a separator and then sixteen settings entries to a LISTSERV user settings menu, each an
 * anonymous MenuItem subclass that opens one JSP page under /JSP/plugin/LUI19. Every entry
 * captures the registry domain read once from the platform properties. A click takes the User from
 * the HTTP session, builds a settings form for that domain and the user's sequence number, and
 * stores the form under its own session attribute. The form is then prepared, through
 * PluginMain.prepareMenuItem or, for authentication, a direct registry read, before the superclass
 * click handling runs. All entries except authentication, user rights and LISTSERV connection also
 * override prepareForDisplay so they show only at the single-user configuration level.
 */
package com.mitevik.lui.hubplugin.it019.model;

import com.mitevik.hub.adminui.Administrator;
import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.adminui.User;
import com.mitevik.hub.adminui.menu.LUIUserSettingsMenu;
import com.mitevik.hub.adminui.menu.MenuItem;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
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
import com.mitevik.lui.hubplugin.it019.form.SizeLimitsSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.SuppressionListSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.TrackingRestrictionsSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.UrlSettingsSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.UserDatabaseSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.UserRightSettingsForm;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * Abstract and holding only a static method, so it is never instantiated and only groups the
 * menu-building code.
 */
public abstract class LUIUserMenu
{
	/**
	 * Adds LUI features items to the LISTSERV administration user menu.
	 * 
	 * @param itemsMenu Menu where items should be added
	 * @param platformProperties Platform properties to which access from menuItemClicked()
	 */
	public static void addItemsToUserMenu(LUIUserSettingsMenu itemsMenu, MitevikProperties platformProperties)
	{
		// Save the registry domain name
		final String regDomain = platformProperties.getIniString("RegistryDomain", "");

		//----------------- LUI19 Item add -------------------------------------------------

		itemsMenu.addItem(new PulldownMenuSeparator(itemsMenu.getID(), true));
		
		// Each entry passes the same constructor arguments: a plugin/LUI19 menu key, the JSP path,
		// PAGE as the URL type, the "showBusy()" script string, three nulls, ConfigLevel.UNCHANGED
		// and the parent menu's ID. Only the key and the JSP differ between entries.
		itemsMenu.addItem(
			new MenuItem(
				"plugin/LUI19/menu.user.featureRestrictions",
				"/JSP/plugin/LUI19/featureRestrictions.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()",
				null, null, null,
				ConfigLevel.UNCHANGED, itemsMenu.getID())
			{
				// Every entry in this method returns a different fixed ID string. A new entry
				// needs a string not used by the others.
				public synchronized String getID()
				{
					return "luiFeatures";
				}

				// Limits this entry to sessions whose configuration level is SINGLE_USER.
				public synchronized void prepareForDisplay(PageContext vPageContext)
						throws InternalServerException
				{
					// The superclass runs first so its own display preparation still happens.
					super.prepareForDisplay(vPageContext);
					// Assigned after the superclass call, so this level check decides visibility
					// whatever the superclass set. The same pattern recurs in the other
					// level-gated entries.
					mVisible = ConfigLevel.isLevel(vPageContext.getSession(), ConfigLevel.SINGLE_USER);
				}

				/**
				 * Override of superclass method. We just do our job here.
				 */
				public synchronized void menuItemClicked(HttpSession vSession, String vFullParameters)
						throws InternalServerException, InvalidUsageException
				{

					// Requires a User under User.SESSION_KEY. If it is missing, currUser is null
					// and the getmSeqNo call below throws a NullPointerException before anything
					// is stored.
					User currUser = (User)vSession.getAttribute(User.SESSION_KEY);
					FeatureRestrictionsSettingsForm featureSettingsForm =
						new FeatureRestrictionsSettingsForm(regDomain, currUser.getmSeqNo());
					// HttpSession.setAttribute replaces any form left under this key by an earlier
					// click, so each click starts from a new form object.
					vSession.setAttribute("lui19FeatureRestrictionsSettingsForm",
										  featureSettingsForm);
					// The form is already in the session, so the object prepareMenuItem receives
					// is the one the session holds. regDomain is the value read when the menu was
					// built, not the value at click time.
					PluginMain.prepareMenuItem(vSession, featureSettingsForm, regDomain);
					// Runs last. If preparation throws, this call is skipped and the page switch
					// does not happen, but the new form stays in the session.
					super.menuItemClicked(vSession, vFullParameters);

				}
			});
		// Authentication entry. It has no prepareForDisplay override, so its visibility is left
		// entirely to the superclass.
		itemsMenu.addItem(
			new MenuItem(
				"plugin/LUI19/menu.user.authentication",
				"/JSP/plugin/LUI19/authenticationSettings.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()",
				null, null, null,
				ConfigLevel.UNCHANGED, itemsMenu.getID())
			{
				// Returns this entry's fixed ID.
				public synchronized String getID()
				{
					return "luiAuthentication";
				}

				/** Override of superclass method. We just do our job here. */
				public synchronized void menuItemClicked(HttpSession vSession, String vFullParameters)
						throws InternalServerException, InvalidUsageException
				{
					// Same session precondition as the other entries: a missing User ends in a
					// NullPointerException here.
					User currUser = (User)vSession.getAttribute(User.SESSION_KEY);
					AuthenticationSettingsForm authSettingsForm =
						new AuthenticationSettingsForm(regDomain, currUser.getmSeqNo());
					// Stored under its session key before the registry read. A failed read
					// therefore still leaves an unread form in the session.
					vSession.setAttribute("lui19AuthenticationSettingsForm",
										  authSettingsForm);
					// Unlike the other entries, this one does not go through
					// PluginMain.prepareMenuItem and loads its values with readFromRegistry.
					try
					{
						authSettingsForm.readFromRegistry();
					}
					catch (ZXObjectStoreException | ZXRemoteException e)
					{
						// Both object-store and remote failures are wrapped with the original as
						// cause, so callers only see InternalServerException. The superclass click
						// is then not reached.
						throw new InternalServerException("Unable to prepare for authentication settings page", e);
					}
					// Reached only after the registry read succeeds.
					super.menuItemClicked(vSession, vFullParameters);
				}
			});
		// User rights entry. There is no prepareForDisplay override, so it is not limited to the
		// single-user level.
		itemsMenu.addItem(
			new MenuItem(
				"plugin/LUI19/menu.user.userRights",
				"/JSP/plugin/LUI19/userRights.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()",
				null, null, null,
				ConfigLevel.UNCHANGED, itemsMenu.getID())
			{
				// Returns this entry's fixed ID.
				public synchronized String getID()
				{
					return "luiRights";
				}

				/** Override of superclass method. We just do our job here. */
				public synchronized void menuItemClicked(HttpSession vSession, String vFullParameters)
						throws InternalServerException, InvalidUsageException
				{
					// The User must be present in the session, as for the other entries.
					User currUser = (User)vSession.getAttribute(User.SESSION_KEY);
					// The only form that also receives the logged-in Administrator from the
					// session. If that attribute is absent, the cast yields null and null is
					// passed on.
					UserRightSettingsForm userRightSettingsForm = new UserRightSettingsForm(
						regDomain,
						currUser.getmSeqNo(),
						(Administrator)vSession.getAttribute(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY));
					vSession.setAttribute("lui19UserRightSettingsForm",
										  userRightSettingsForm);
					// Prepared after it is placed in the session, matching the common pattern.
					PluginMain.prepareMenuItem(vSession, userRightSettingsForm, regDomain);
					super.menuItemClicked(vSession, vFullParameters);
				}
			});
		// URL settings entry, limited to the single-user level.
		itemsMenu.addItem(
			new MenuItem(
				"plugin/LUI19/menu.user.urlSettings",
				"/JSP/plugin/LUI19/urlSettings.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()",
				null, null, null,
				ConfigLevel.UNCHANGED, itemsMenu.getID())
			{
				public synchronized String getID()
				{
					return "luiUrlSettings";
				}

				public synchronized void prepareForDisplay(PageContext vPageContext)
						throws InternalServerException
				{
					super.prepareForDisplay(vPageContext);
					// Visibility comes from the level check alone. The superclass result is
					// overwritten.
					mVisible = ConfigLevel.isLevel(vPageContext.getSession(), ConfigLevel.SINGLE_USER);
				}

				/** Override of superclass method. We just do our job here. */
				public synchronized void menuItemClicked(HttpSession vSession, String vFullParameters)
						throws InternalServerException, InvalidUsageException
				{
					User currUser = (User)vSession.getAttribute(User.SESSION_KEY);
					UrlSettingsSettingsForm urlSettingsForm =
						new UrlSettingsSettingsForm(regDomain, currUser.getmSeqNo());
					// Its session key, lui19UrlSettingsForm, omits the "Settings" repeated in the
					// class name, unlike most other keys here.
					vSession.setAttribute("lui19UrlSettingsForm",
										  urlSettingsForm);
					PluginMain.prepareMenuItem(vSession, urlSettingsForm, regDomain);
					super.menuItemClicked(vSession, vFullParameters);
				}
			});
		// LISTSERV connection entry. Like authentication and user rights, it keeps the superclass
		// visibility.
		itemsMenu.addItem(
			new MenuItem(
				"plugin/LUI19/menu.user.listservConnection",
				"/JSP/plugin/LUI19/listservConnection.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()",
				null, null, null,
				ConfigLevel.UNCHANGED, itemsMenu.getID())
			{
				public synchronized String getID()
				{
					return "luiLSVConn";
				}

				/** Override of superclass method. We just do our job here. */
				public synchronized void menuItemClicked(HttpSession vSession, String vFullParameters)
						throws InternalServerException, InvalidUsageException
				{
					User currUser = (User)vSession.getAttribute(User.SESSION_KEY);
					// Built from the captured domain and the user's sequence number, as in the
					// other entries.
					ListservSettingsForm listservSettingsForm =
						new ListservSettingsForm(regDomain, currUser.getmSeqNo());
					vSession.setAttribute("lui19ListservSettingsForm",
										  listservSettingsForm);
					PluginMain.prepareMenuItem(vSession, listservSettingsForm, regDomain);
					super.menuItemClicked(vSession, vFullParameters);
				}
			});
		// Size limits entry, limited to the single-user level.
		itemsMenu.addItem(
			new MenuItem(
				"plugin/LUI19/menu.user.sizeLimits",
				"/JSP/plugin/LUI19/sizeLimits.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()",
				null, null, null,
				ConfigLevel.UNCHANGED, itemsMenu.getID())
			{
				public synchronized String getID()
				{
					return "luiSizes";
				}

				public synchronized void prepareForDisplay(PageContext vPageContext)
						throws InternalServerException
				{
					super.prepareForDisplay(vPageContext);
					mVisible = ConfigLevel.isLevel(vPageContext.getSession(), ConfigLevel.SINGLE_USER);
				}

				/** Override of superclass method. We just do our job here. */
				public synchronized void menuItemClicked(HttpSession vSession, String vFullParameters)
						throws InternalServerException, InvalidUsageException
				{
					User currUser = (User)vSession.getAttribute(User.SESSION_KEY);
					// A new form is built on every click. Nothing is reused from an earlier visit
					// except what preparation may load.
					SizeLimitsSettingsForm sizeLimitsForm =
						new SizeLimitsSettingsForm(regDomain, currUser.getmSeqNo());
					vSession.setAttribute("lui19SizeLimitsSettingsForm",
										  sizeLimitsForm);
					PluginMain.prepareMenuItem(vSession, sizeLimitsForm, regDomain);
					super.menuItemClicked(vSession, vFullParameters);
				}
			});
		// Job ID prefix entry, limited to the single-user level.
		itemsMenu.addItem(
			new MenuItem(
				"plugin/LUI19/menu.user.idPrefix",
				"/JSP/plugin/LUI19/jobIDPrefix.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()",
				null, null, null,
				ConfigLevel.UNCHANGED, itemsMenu.getID())
			{
				public synchronized String getID()
				{
					return "luiIDPrefix";
				}

				public synchronized void prepareForDisplay(PageContext vPageContext)
						throws InternalServerException
				{
					super.prepareForDisplay(vPageContext);
					mVisible = ConfigLevel.isLevel(vPageContext.getSession(), ConfigLevel.SINGLE_USER);
				}

				/** Override of superclass method. We just do our job here. */
				public synchronized void menuItemClicked(HttpSession vSession, String vFullParameters)
						throws InternalServerException, InvalidUsageException
				{
					User currUser = (User)vSession.getAttribute(User.SESSION_KEY);
					JobIDPrefixSettingsForm jobIDPrefixSettingsForm =
						new JobIDPrefixSettingsForm(regDomain, currUser.getmSeqNo());
					vSession.setAttribute("lui19JobIDPrefixSettingsForm",
										  jobIDPrefixSettingsForm);
					// Prepared with the same captured domain used to build the form.
					PluginMain.prepareMenuItem(vSession, jobIDPrefixSettingsForm, regDomain);
					super.menuItemClicked(vSession, vFullParameters);
				}
			});
		// Recipient restrictions entry, limited to the single-user level.
		itemsMenu.addItem(
			new MenuItem(
				"plugin/LUI19/menu.user.recipientsRestrictions",
				"/JSP/plugin/LUI19/recipientsRestrictions.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()",
				null, null, null,
				ConfigLevel.UNCHANGED, itemsMenu.getID())
			{
				public synchronized String getID()
				{
					return "luiRecip";
				}

				public synchronized void prepareForDisplay(PageContext vPageContext)
						throws InternalServerException
				{
					super.prepareForDisplay(vPageContext);
					mVisible = ConfigLevel.isLevel(vPageContext.getSession(), ConfigLevel.SINGLE_USER);
				}

				/** Override of superclass method. We just do our job here. */
				public synchronized void menuItemClicked(HttpSession vSession, String vFullParameters)
						throws InternalServerException, InvalidUsageException
				{
					User currUser = (User)vSession.getAttribute(User.SESSION_KEY);
					RecipientsRestrictionsSettingsForm recipientsRestrictionsSettingsForm =
						new RecipientsRestrictionsSettingsForm(regDomain, currUser.getmSeqNo());
					vSession.setAttribute("lui19RecipientsRestrictionsSettingsForm",
										  recipientsRestrictionsSettingsForm);
					// Prepared only after it is stored, so the session holds this form even if
					// preparation throws.
					PluginMain.prepareMenuItem(vSession, recipientsRestrictionsSettingsForm, regDomain);
					super.menuItemClicked(vSession, vFullParameters);
				}
			});
		// Content restrictions entry, limited to the single-user level.
		itemsMenu.addItem(
			new MenuItem(
				"plugin/LUI19/menu.user.contentRestrictions",
				"/JSP/plugin/LUI19/contentRestrictions.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()",
				null, null, null,
				ConfigLevel.UNCHANGED, itemsMenu.getID())
			{
				public synchronized String getID()
				{
					return "luiContent";
				}

				public synchronized void prepareForDisplay(PageContext vPageContext)
						throws InternalServerException
				{
					super.prepareForDisplay(vPageContext);
					mVisible = ConfigLevel.isLevel(vPageContext.getSession(), ConfigLevel.SINGLE_USER);
				}

				/** Override of superclass method. We just do our job here. */
				public synchronized void menuItemClicked(HttpSession vSession, String vFullParameters)
						throws InternalServerException, InvalidUsageException
				{
					User currUser = (User)vSession.getAttribute(User.SESSION_KEY);
					ContentRestrictionsSettingsForm contentRestrictionsSettingsForm =
						new ContentRestrictionsSettingsForm(regDomain, currUser.getmSeqNo());
					vSession.setAttribute("lui19ContentRestrictionsSettingsForm",
										  contentRestrictionsSettingsForm);
					PluginMain.prepareMenuItem(vSession, contentRestrictionsSettingsForm, regDomain);
					super.menuItemClicked(vSession, vFullParameters);
				}
			});
		// Tracking restrictions entry, limited to the single-user level.
		itemsMenu.addItem(
			new MenuItem(
				"plugin/LUI19/menu.user.trackingRestrictions",
				"/JSP/plugin/LUI19/trackingRestrictions.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()",
				null, null, null,
				ConfigLevel.UNCHANGED, itemsMenu.getID())
			{
				public synchronized String getID()
				{
					return "luiTrack";
				}

				public synchronized void prepareForDisplay(PageContext vPageContext)
						throws InternalServerException
				{
					super.prepareForDisplay(vPageContext);
					mVisible = ConfigLevel.isLevel(vPageContext.getSession(), ConfigLevel.SINGLE_USER);
				}

				/** Override of superclass method. We just do our job here. */
				public synchronized void menuItemClicked(HttpSession vSession, String vFullParameters)
						throws InternalServerException, InvalidUsageException
				{
					User currUser = (User)vSession.getAttribute(User.SESSION_KEY);
					TrackingRestrictionsSettingsForm trackingRestrictionsSettingsForm =
						new TrackingRestrictionsSettingsForm(regDomain, currUser.getmSeqNo());
					vSession.setAttribute("lui19TrackingRestrictionsSettingsForm",
										  trackingRestrictionsSettingsForm);
					PluginMain.prepareMenuItem(vSession, trackingRestrictionsSettingsForm, regDomain);
					super.menuItemClicked(vSession, vFullParameters);
				}
			});
		// Hosted table entry, limited to the single-user level.
		itemsMenu.addItem(
			new MenuItem(
				"plugin/LUI19/menu.user.hostedTableSettings",
				"/JSP/plugin/LUI19/hostedTableSettings.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()",
				null, null, null,
				ConfigLevel.UNCHANGED, itemsMenu.getID())
			{
				public synchronized String getID()
				{
					return "luiHosted";
				}

				public synchronized void prepareForDisplay(PageContext vPageContext)
						throws InternalServerException
				{
					super.prepareForDisplay(vPageContext);
					mVisible = ConfigLevel.isLevel(vPageContext.getSession(), ConfigLevel.SINGLE_USER);
				}

				/** Override of superclass method. We just do our job here. */
				public synchronized void menuItemClicked(HttpSession vSession, String vFullParameters)
						throws InternalServerException, InvalidUsageException
				{
					User currUser = (User)vSession.getAttribute(User.SESSION_KEY);
					HostedTableSettingsForm hostedTableSettingsForm =
						new HostedTableSettingsForm(regDomain, currUser.getmSeqNo());
					vSession.setAttribute("lui19HostedTableSettingsForm",
										  hostedTableSettingsForm);
					PluginMain.prepareMenuItem(vSession, hostedTableSettingsForm, regDomain);
					super.menuItemClicked(vSession, vFullParameters);
				}
			});
		// Suppression list entry, the only one whose enabled state is computed here as well as its
		// visibility.
		itemsMenu.addItem(
			new MenuItem(
				"plugin/LUI19/menu.user.suppressionListSettings",
				"/JSP/plugin/LUI19/suppressionListSettings.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()",
				null, null, null,
				ConfigLevel.UNCHANGED, itemsMenu.getID())
			{
				public synchronized String getID()
				{
					return "luiSuppressionListSettings";
				}

				/** Shown at single-user level only; enabled only when the registry is reachable. */
				public synchronized void prepareForDisplay(PageContext vPageContext)
						throws InternalServerException
				{
					// Runs before the overrides below, so the values set after it take effect.
					super.prepareForDisplay(vPageContext);

					mVisible = ConfigLevel.isLevel(vPageContext.getSession(), ConfigLevel.SINGLE_USER);
					// mEnabled is touched only while the entry is visible. A hidden entry keeps
					// whatever enabled state it already had.
					if (mVisible)
					{
						// Defaults to unreachable, so the entry is disabled unless a check
						// actually reports success.
						boolean isRegistryReachable = false;
						// Looks up the properties registered for the plugin named "LUI" at display
						// time. They are not the platform properties captured at build time.
						MitevikProperties pluginProperties = SessionAwarePluginServlet.getPluginProperties("LUI");
						// With no such properties the check is skipped. For example, a visible
						// entry with null plugin properties ends with mEnabled false.
						if (pluginProperties != null)
						{
							isRegistryReachable = SessionAwarePluginServlet.isRegistryReachable(pluginProperties);
						}
						// Re-evaluated on every display, so the entry can change between enabled
						// and disabled as reachability changes.
						mEnabled = isRegistryReachable;
					}
				}

				/** Override of superclass method. We just do our job here. */
				public synchronized void menuItemClicked(HttpSession vSession, String vFullParameters)
						throws InternalServerException, InvalidUsageException
				{
					// Clicking follows the common pattern. The reachability check used for display
					// is not repeated here.
					User currUser = (User)vSession.getAttribute(User.SESSION_KEY);
					SuppressionListSettingsForm suppressionListSettingsForm =
						new SuppressionListSettingsForm(regDomain, currUser.getmSeqNo());
					vSession.setAttribute("lui19SuppressionListSettingsForm",
										  suppressionListSettingsForm);
					PluginMain.prepareMenuItem(vSession, suppressionListSettingsForm, regDomain);
					super.menuItemClicked(vSession, vFullParameters);
				}
			});
		// Domain keys entry, limited to the single-user level.
		itemsMenu.addItem(
			new MenuItem(
				"plugin/LUI19/menu.user.domainKeysSettings",
				"/JSP/plugin/LUI19/domainKeysSettings.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()",
				null, null, null,
				ConfigLevel.UNCHANGED, itemsMenu.getID())
			{
				public synchronized String getID()
				{
					return "luiDKIM";
				}

				public synchronized void prepareForDisplay(PageContext vPageContext)
						throws InternalServerException
				{
					super.prepareForDisplay(vPageContext);
					mVisible = ConfigLevel.isLevel(vPageContext.getSession(), ConfigLevel.SINGLE_USER);
				}

				/** Override of superclass method. We just do our job here. */
				public synchronized void menuItemClicked(HttpSession vSession, String vFullParameters)
						throws InternalServerException, InvalidUsageException
				{
					User currUser = (User)vSession.getAttribute(User.SESSION_KEY);
					// Built with the captured domain and the user's sequence number, like the
					// other forms.
					DomainKeysSettingsForm dkSettingsForm =
						new DomainKeysSettingsForm(regDomain, currUser.getmSeqNo());
					vSession.setAttribute("lui19DomainKeysSettingsForm",
										  dkSettingsForm);
					PluginMain.prepareMenuItem(vSession, dkSettingsForm, regDomain);
					super.menuItemClicked(vSession, vFullParameters);
				}
			});
		// Auto-archive entry, limited to the single-user level.
		itemsMenu.addItem(
			new MenuItem(
				"plugin/LUI19/menu.user.autoArchiveSettings",
				"/JSP/plugin/LUI19/autoArchiveSettings.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()",
				null, null, null,
				ConfigLevel.UNCHANGED, itemsMenu.getID())
			{
				public synchronized String getID()
				{
					return "luiArchive";
				}

				public synchronized void prepareForDisplay(PageContext vPageContext)
						throws InternalServerException
				{
					super.prepareForDisplay(vPageContext);
					mVisible = ConfigLevel.isLevel(vPageContext.getSession(), ConfigLevel.SINGLE_USER);
				}

				/** Override of superclass method. We just do our job here. */
				public synchronized void menuItemClicked(HttpSession vSession, String vFullParameters)
						throws InternalServerException, InvalidUsageException
				{
					User currUser = (User)vSession.getAttribute(User.SESSION_KEY);
					AutoArchiveSettingsForm autoArchiveSettingsForm =
						new AutoArchiveSettingsForm(regDomain, currUser.getmSeqNo());
					vSession.setAttribute("lui19AutoArchiveSettingsForm",
										  autoArchiveSettingsForm);
					// Prepared after being stored, so the session form and the prepared form are
					// the same object.
					PluginMain.prepareMenuItem(vSession, autoArchiveSettingsForm, regDomain);
					super.menuItemClicked(vSession, vFullParameters);
				}
			});
		// User database entry, limited to the single-user level. Its ID below names a server white
		// list rather than the page key.
		itemsMenu.addItem(
			new MenuItem(
				"plugin/LUI19/menu.user.userDatabaseSettings",
				"/JSP/plugin/LUI19/userDatabaseSettings.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()",
				null, null, null,
				ConfigLevel.UNCHANGED, itemsMenu.getID())
			{
				public synchronized String getID()
				{
					// This ID differs from the menu key and JSP name. Code that looks entries up
					// by ID must use this string.
					return "luiUserDatabaseServerWhiteList";
				}

				public synchronized void prepareForDisplay(PageContext vPageContext)
						throws InternalServerException
				{
					super.prepareForDisplay(vPageContext);
					mVisible = ConfigLevel.isLevel(vPageContext.getSession(), ConfigLevel.SINGLE_USER);
				}

				/** Override of superclass method. We just do our job here. */
				public synchronized void menuItemClicked(HttpSession vSession, String vFullParameters)
						throws InternalServerException, InvalidUsageException
				{
					User currUser = (User)vSession.getAttribute(User.SESSION_KEY);
					UserDatabaseSettingsForm userDatabaseSettingsForm =
						new UserDatabaseSettingsForm(regDomain, currUser.getmSeqNo());
					vSession.setAttribute("lui19UserDatabaseSettingsForm",
										  userDatabaseSettingsForm);
					PluginMain.prepareMenuItem(vSession, userDatabaseSettingsForm, regDomain);
					super.menuItemClicked(vSession, vFullParameters);
				}
			});
		// External access entry, the last one added and limited to the single-user level.
		itemsMenu.addItem(
			new MenuItem(
				"plugin/LUI19/menu.user.externalAccess",
				"/JSP/plugin/LUI19/externalAccessSettings.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()",
				null, null, null,
				ConfigLevel.UNCHANGED, itemsMenu.getID())
			{
				public synchronized String getID()
				{
					return "luiExternalAccessSettings";
				}

				public synchronized void prepareForDisplay(PageContext vPageContext)
						throws InternalServerException
				{
					super.prepareForDisplay(vPageContext);
					mVisible = ConfigLevel.isLevel(vPageContext.getSession(), ConfigLevel.SINGLE_USER);
				}

				/** Override of superclass method. We just do our job here. */
				public synchronized void menuItemClicked(HttpSession vSession, String vFullParameters)
						throws InternalServerException, InvalidUsageException
				{
					// The User must be in the session, as for every other entry.
					User currUser = (User)vSession.getAttribute(User.SESSION_KEY);
					ExternalAccessSettingsForm externalAccessSettingsForm =
						new ExternalAccessSettingsForm(regDomain, currUser.getmSeqNo());
					vSession.setAttribute("lui19ExternalAccessSettingsForm",
										  externalAccessSettingsForm);
					PluginMain.prepareMenuItem(vSession, externalAccessSettingsForm, regDomain);
					// Hands control to the superclass only after the form is stored and prepared,
					// ending the common click sequence.
					super.menuItemClicked(vSession, vFullParameters);
				}
			});
	}
}
