package com.mitevik.lib.struts;

import java.util.EnumSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Base class for tags which specify menu items - these can be either real menu items or separators in JS menus.
 *
 */
public abstract class MenuPanelItemBaseTag
extends TagSupport
{
	/**
	 * @return the value which can be located in the JavaScript data structures representing the menu
	 */
	public abstract String getItemId();

	/**
	 * @return true if the menu item has a specified icon
	 */
	public abstract boolean hasIcon();

	/**
	 *	Writes the menu item to the output.
	 *
	 * @param uniqueIdSuffix the suffix making the element id unique
	 * @param menuPanel the contained menu panel
	 * @param columns the menu panel columns
	 * @throws JspException in case of an error writing the data
	 * @throws InternalServerException in case of an error retrieving the menu item (e.g. constructing its icon URL)
	 */
	public abstract void writeItem(final String uniqueIdSuffix, final MenuPanelTag menuPanel, final EnumSet<MenuPanelTag.Column> columns)
	throws JspException, InternalServerException;
}
