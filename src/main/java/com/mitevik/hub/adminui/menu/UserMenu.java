/*
 * Builds the pulldown of actions on the currently selected user account. The menu hides itself
 * unless the session's config level is single-user or group-user and the initial settings info is
 * not showing. The log-in-as entry rebuilds its onclick JavaScript on each display from the
 * session's selected user and logged-in administrator. It is hidden when the registry setting
 * disallows it.
 */
package com.mitevik.hub.adminui.menu;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.Administrator;
import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.adminui.InitialUserSettingsPages;
import com.mitevik.hub.adminui.User;
import com.mitevik.hub.adminui.actions2.SendNotificationEMailAction;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hubplugin.it019.model.PluginMain;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class UserMenu extends PulldownMenu
{
	public static final String ID			= "HUBUserMenu";

	public static final String	GENERAL                 = "general";
	public static final String	COPY                    = "copy";
	public static final String	PREPARE_FOR_NEW_OWNER   = "prepareForNewOwner";
	public static final String	SEND_EMAIL              = "sendEMail";
	public static final String	DELETE                  = "delete";
	public static final String	LOGIN_AS                = "loginAs";

	public UserMenu(String inParentID)
	{
		// Every MenuItem added below passes ConfigLevel.UNCHANGED, so clicking any of them leaves
		// the session's config level as it is.
		super(null, null, inParentID, true);

		// Add the LUI user settings submenu
		addItem(new LUIUserSettingsMenu(ID));

		// Add general settings
		addItem(new MenuItem("menu.user.general", "/prepareSelectedUserForEdit.do", PulldownMenuItemBase.URLType.PAGE,
			"showBusy()", null, null, "svg:menu.editAccount", ConfigLevel.UNCHANGED, ID)
		{
			@Override
			public synchronized String getID()
			{
				return GENERAL;
			}
		});

		// copy user
		addItem(new MenuItem(
				"menu.user.copy", "/user/copyUser_prepareForEdit.action", PulldownMenuItemBase.URLType.STRUTS2_ACTION, "showBusy()",
				null, null, "svg:menu.copy", ConfigLevel.UNCHANGED, ID)
		{
			@Override
			public synchronized String getID()
			{
				return UserMenu.COPY;
			}
		});

		// Prepare the account for a new owner
		addItem(new MenuItem(
				"menu.user.prepareForNewOwner", "/user/prepareForNewOwner_showConfirm.action", PulldownMenuItemBase.URLType.STRUTS2_ACTION, "showBusy()",
				null, null, "svg:menu.prepareAccountForNewOwner", ConfigLevel.UNCHANGED, ID)
			{
				@Override
				public synchronized String getID()
				{
					return PREPARE_FOR_NEW_OWNER;
				}
			});

		// Add send email to the selected account
		addItem(new MenuItem(
			"menu.user.sendEMail",
			"/application/sendEMail_prepareForEdit.action?recipientsType=" + SendNotificationEMailAction.RecipientsType.ACCOUNT, PulldownMenuItemBase.URLType.STRUTS2_ACTION, "showBusy()", null, null, "svg:menu.sendEmail", ConfigLevel.UNCHANGED, ID)
			{
				@Override
				public synchronized String getID()
				{
					return SEND_EMAIL;
				}
			});

		// Separators set the delete and log-in-as entries apart from the editing entries above
		// them.
		addItem(new PulldownMenuSeparator(ID));
		// Add option to delete the account
		addItem(new MenuItem(
			"menu.user.delete", "/JSP/deleteUser.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()",
			null, null, "svg:menu.delete", ConfigLevel.UNCHANGED, ID)
		{
			@Override
			public synchronized String getID()
			{
				return DELETE;
			}
		});
		addItem(new PulldownMenuSeparator(ID));
		// Add option to login as the selected account
		addItem(new MenuItem(
			"menu.user.loginAsSelectedAccount", "home", PulldownMenuItemBase.URLType.FORWARD, null,
			null, null, "svg:menu.loginAs", ConfigLevel.UNCHANGED, ID)
			{
				@Override
				public synchronized String getID()
				{
					return LOGIN_AS;
				}

				// This is recomputed on every display, so the script and the enabled state always
				// follow the current session rather than the one that built the menu.
				@Override
				public synchronized void prepareForDisplay(PageContext inPage)
					throws InternalServerException
				{
					super.prepareForDisplay(inPage);
					// The entry is disabled first and only re-enabled after the script is fully
					// built, so a missing user, a missing administrator or an unsaved account
					// leaves it visible but disabled.
					mEnabled = false;
					boolean enabled;
					try
					{
						enabled = PluginMain.isAdminLoginAsSelectedAccountAllowed();
					}
					catch (ZXObjectStoreException | ZXRemoteException e)
					{
						// A failed registry read raises InternalServerException instead of quietly
						// hiding the entry.
						throw new InternalServerException("Unable to read registry value", e);
					}
					// When the registry disallows log-in-as, the entry is hidden rather than shown
					// disabled.
					if (enabled)
					{
						HttpSession session = inPage.getSession();
						User user = (User) session.getAttribute(User.SESSION_KEY);
						Administrator admin = (Administrator) session.getAttribute(
							Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY);
						// An account whose sequence number is -1 gets no log-in script.
						if ((user != null) && (user.getmSeqNo() != -1) && (admin != null))
						{
							try
							{
								// Grab our URL and prepare the JavaScript
								String contextURL = PluginMain.getDefaultServerContextURL();
								// Get the basics
								String winName = "LMA" + System.currentTimeMillis();
								// The window name is "LMA" followed by the millisecond clock, so
								// each display gets a fresh name. It is sent both as mWindowName
								// in the URL and as the window name argument.
								StringBuilder sb = new StringBuilder();
								// The script built here is openNewWindow(alert text, URL, window
								// name, features). The first argument is the localized
								// blocked-window message, escaped for a JavaScript string literal.
								sb.append("openNewWindow('");
								sb.append(Util.encodeStringForJavaScript(
									RegistryHub.getBundle(session).getString(
										"menu.alert.userLoginWindowBlocked")));
								sb.append("','").append(contextURL)
									.append("/login.do");
								// Each query value is URL-encoded, so a name containing & or
								// spaces can't break the parameter list.
								sb.append("?mWindowName=").append(Util.encodeURLString(winName));
								sb.append("&mAdminName=").append(Util.encodeURLString(admin.getmUserName()));
								sb.append("&mPrepareForLogin=true");
								// Decide if its with a group or not
								sb.append("&mUsername=").append(Util.encodeURLString(user.getmUserName()));
								// With a non-empty group the URL carries mGroupName. With a null
								// or empty group it carries mHideGroup=true instead, so exactly
								// one of the two is present.
								String group = user.getmGroupName();
								if ((group != null) && (!group.isEmpty()))
								{
									sb.append("&mGroupName=").append(Util.encodeURLString(group));
								}
								else
								{
									sb.append("&mHideGroup=true");
								}
								sb.append("','").append(Util.encodeURLString(winName));
								// The trailing "return false" stops the link's default navigation
								// once the window has been opened.
								sb.append(
									"','location=no,menubar=no,resizable=yes,scrollbars=yes,status=no,toolbar=no'); return false;");
								// mOnClick is overwritten on each successful build, so it never
								// keeps a previous user's script.
								mOnClick = sb.toString();
								// And re-enable
								mEnabled = true;
							}
							catch (ZXObjectStoreException | ZXRemoteException e)
							{
								// The message names both the administrator and the user, which
								// ties the failure to this session.
								throw new InternalServerException(
									admin.getNameForLogging() + ": Unable to prepare LUI log-in url for " + user
										.getNameForLogging(), e);
							}
						}
					}
					else
					{
						// Hide if disabled
						mVisible = false;
					}
				}
			});
	}

	public synchronized String getID()
	{
		return ID;
	}

	@Override
	public synchronized void prepareForDisplay(PageContext inPage)
		throws InternalServerException
	{
		HttpSession session = inPage.getSession();
		// Only SINGLE_USER and GROUP_USER show the menu. Any other level, including null, hides
		// it.
		ConfigLevel level = ConfigLevel.getLevel(session);
		// Only shown for a selected user, and not while the initial settings info is up
		if (((level != ConfigLevel.SINGLE_USER) && (level != ConfigLevel.GROUP_USER))
			|| InitialUserSettingsPages.showInitialSettingsInfo(session))
		{
			// Returning before super.prepareForDisplay skips the superclass preparation entirely
			// while the menu is hidden.
			mVisible = false;
			return;
		}
		super.prepareForDisplay(inPage);
	}
}
