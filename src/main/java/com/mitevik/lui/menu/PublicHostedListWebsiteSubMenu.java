package com.mitevik.lui.menu;

/**
 * This is the submenu for Web page editing and hosted object preview for a hosted list.
 *
 */
public class PublicHostedListWebsiteSubMenu extends PublicHostedObjectWebsiteSubMenu
{
	public static final String ID = "LUIPublicHostedListWebsiteSubMenu";

	public PublicHostedListWebsiteSubMenu(String parentID)
	{
		// Built for a list, without a customize layout item.
		super(parentID, true, false);
	}

	@Override
    public synchronized String getID()
	{
		return PublicHostedListWebsiteSubMenu.ID;
	}
}
