/*
 * Builds the "New" pulldown with entries for a new user account, a new administrator account, a
 * new identity and an e-mail to all recipients. Each entry is an anonymous MenuItem whose getID
 * override returns one of the public constants, so every entry has a fixed ID within the menu ID.
 * MenuAction splits a clicked id at the first underscore into menu ID and item ID.
 */
package com.mitevik.hub.adminui.menu;

import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.adminui.actions2.SendNotificationEMailAction;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;

public class NewMenu extends PulldownMenu
{
	public static final String ID = "HUBNewMenu";
	public static final String NEW_USER_ACCOUNT = "newUserAccount";
	public static final String NEW_ADMIN_ACCOUNT = "newAdminAccount";
	public static final String NEW_IDENTITY = "newIdent";
	public static final String SEND_EMAIL = "sendEMail";
	public static final String IMPORT = "import";
	public NewMenu(String inParentID)
	{
		super("menu.new.name", "svg:menu.new", inParentID, false);
		addItem(new MenuItem(
			"menu.new.newUserAccount", "/selectUser.do", PulldownMenuItemBase.URLType.PAGE, "showBusy()",
			null, null, "svg:menu.newUser", ConfigLevel.UNCHANGED, ID)
			{
				@Override
				public synchronized String getID()
				{
					return NEW_USER_ACCOUNT;
				}
			});
		addItem(new MenuItem(
			"menu.new.newAdministratorAccount", "/admin/editAdmin_prepareForCreate.action", PulldownMenuItemBase.URLType.PAGE, "showBusy()",
			null, null, "svg:menu.newAdmin", ConfigLevel.UNCHANGED, ID)
			{
				@Override
				public synchronized String getID()
				{
					return NEW_ADMIN_ACCOUNT;
				}
			});
		// A null level makes MenuItem.menuItemClicked clear the session's config level, unlike the
		// UNCHANGED used by the two account entries above.
		addItem(new MenuItem(
			"menu.new.newIdentity", "/selectIdentity.do", PulldownMenuItemBase.URLType.PAGE, "showBusy()",
			null, null, "svg:menu.newIdentity", null, ID)
			{
				@Override
				public synchronized String getID()
				{
					return NEW_IDENTITY;
				}
			});
		// The recipients type goes into the query as the enum constant's string form, and this
		// entry points at a Struts 2 action rather than a page.
		addItem(new MenuItem(
			"menu.new.sendEMail",
			"/application/sendEMail_prepareForEdit.action?mRecipientsType=" + SendNotificationEMailAction.RecipientsType.ALL, PulldownMenuItemBase.URLType.STRUTS2_ACTION, "showBusy()", null, null, "svg:menu.sendEmail", null, ID)
			{
				@Override
				public synchronized String getID()
				{
					return SEND_EMAIL;
				}
			});
	}

	@Override
	public synchronized String getID()
	{
		return ID;
	}
}
