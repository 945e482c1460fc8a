package com.mitevik.lui.menu;

/**
 * This is the submenu for Web page editing and hosted object preview for a hosted object (e.g. hosted list or donation form).
 * <p>The menu items for the actual editing have to be supplied by subclasses.</p>
 *
 */
public abstract class PublicHostedObjectWebsiteSubMenu extends PublicWebsiteMenu
{
	protected PublicHostedObjectWebsiteSubMenu(String parentID, boolean forList, boolean hasCustomizeLayout)
	{
		super(parentID, hasCustomizeLayout);

		// The go-to-website item is added before the page URLs item.
		this.addGoToWebsiteMenuItem();
		this.addPageURLsMenuItem();
	}

	@Override
	protected boolean isCustomizeLayoutItemAlwaysVisible()
	{
		// Overrides the base so the customize layout item is always treated as visible.
		return true;
	}
}
