package com.mitevik.lib.struts;

/**
 * Locations within the application where a menu is displayed.
 *
 */
public enum MenuLocation
{
	MAIN_MENU_BAR,
	NAVIGATION_PANE_CONTEXT_MENU,
	LIST_PANE_CONTEXT_MENU,
	SUPPRESSION_LIST_CONTEXT_MENU;

	/**
	 * Derived from the simple class name, giving "MenuLocation.pageContextKey". Renaming the enum
	 * changes the key.
	 */
	public static final String PAGE_CONTEXT_KEY = MenuLocation.class.getSimpleName() + ".pageContextKey";
}
