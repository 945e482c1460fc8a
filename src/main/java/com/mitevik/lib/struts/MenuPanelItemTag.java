package com.mitevik.lib.struts;

import com.mitevik.lib.util.Util;

import java.io.IOException;
import java.util.EnumSet;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.struts.util.RequestUtils;

/**
 * This class will display a menu item within a menu panel.
 *
 */
public final class MenuPanelItemTag
extends MenuPanelItemBaseTag
{
	/**
	 *	The variable name where the menu is stored. By default "pulldownMenu".
	 */
	private String mMenuVariableName = "pulldownMenu";

	/**
	 * The ID of the submenu containing the menu item, if any.
	 */
	private String mSubMenuId;

	/**
	 * The menu item ID.
	 */
	private String mMenuItemId;

	/**
	 * The ID of the menu containing the menu item (or the submenu, if one is specified).
	 */
	private String mMenuId;

	/**
	 * True if the parent menu and also the submenu (if any) are visible.
	 */
	private boolean mIsParentVisible;

	/**
	 * The item displayed in this tag - found in the parent menu.
	 */
	private PulldownMenuItem mItem;

	/**
	 * Overrides the default item text.
	 */
	private String mCustomItemTextKey;

	/**
	 * Overrides the default item icon URL.
	 */
	private String mCustomIconURL;

	/**
	 * Marks this menu item as default
	 */
	private boolean mMarkAsDefaultAction;


	public MenuPanelItemTag() {
		//empty
	}

	public int doStartTag() {
		return SKIP_BODY;
	}

	/**
	 * Both IDs are required; the submenu ID is optional.
	 */
	public int doEndTag()
	throws JspException {
		if ((mMenuId == null) || (mMenuItemId == null)) {
			throw new JspException("Specify the parent menu id and the menu item id.");
		}

		// The tag must be nested directly in a MenuPanelTag, or the cast fails.
		final MenuPanelTag parent = (MenuPanelTag) getParent();
		final PulldownMenu menu = parent.getMainMenu().getMenuById(mMenuId);
		if (menu == null) {
			return EVAL_PAGE; //the menu is missing or filtered out, so the item is skipped
		}

		if (mSubMenuId != null) {
			final PulldownMenu subMenu = menu.getMenuById(mSubMenuId);
			mItem = (subMenu == null) ? null : (PulldownMenuItem) subMenu.getItem(mMenuItemId);
			// An item that is not found is silently skipped and never registered with the panel.
			// mItem is therefore set for every registered tag.
			if (mItem != null) {
				parent.addMenuItem(this);
				// An item in a submenu is visible only if both the menu and the submenu are.
				mIsParentVisible = menu.isVisible() && subMenu.isVisible(); //both the parent menu and the submenu itself must be visible
			}
		} else {
			mItem = (PulldownMenuItem) menu.getItem(mMenuItemId);
			if (mItem != null) {
				parent.addMenuItem(this);
				mIsParentVisible = menu.isVisible();
			}
		}

		return EVAL_PAGE; //continue processing page
	}

	public boolean isMenuItemVisible() {
		// Valid only after doEndTag found the item; otherwise mItem is null.
		return mIsParentVisible && mItem.isVisible();
	}

	@Override
	public String getItemId() {
		return mItem.getFullID();
	}

	/**
	 * @return the ID of the menu item within the parent menu.
	 */
	public String getItemIdInParentMenu() {
		return mItem.getIdInParentMenu();
	}

	@Override
	public boolean hasIcon() {
		// A custom icon counts even when the menu item itself has none.
		return (mCustomIconURL != null) || mItem.hasIconURL();
	}

	@Override
	public void writeItem(final String uniqueIdSuffix, final MenuPanelTag menuPanel, final EnumSet<MenuPanelTag.Column> columns)
			throws JspException {
		try {
			final JspWriter out = pageContext.getOut();
			final ResourceBundle resourceBundle = StrutsUtil.getBundle(pageContext);

			// The suffix keeps row IDs distinct when the same item appears in several panels.
			out.println("<tr id=\"" + mItem.getIdInParentMenu() + uniqueIdSuffix + "\"" + menuPanel.getItemRowFormat() + ">");

			// One cell is written per requested column, in the enum's declaration order, which is
			// how an EnumSet iterates.
			for (final MenuPanelTag.Column column : columns) {
				out.print("\t<td" + menuPanel.getItemCellFormat(column, mMarkAsDefaultAction) + ">");

				switch (column) {
				case ICON: {
					// A custom icon is resolved as a page URL; otherwise the item supplies its
					// own.
					final String iconURL = (mCustomIconURL == null) ? mItem.getIconURL(pageContext) : PulldownMenuItemBase.getURL(pageContext, mCustomIconURL, PulldownMenuItemBase.URLType.PAGE);
					// Without an icon, an empty div sized like a context-menu icon keeps the
					// columns aligned.
					if (iconURL == null) {
						out.print("<div style='");
						out.print(IconTag.getSizeForContext("contextMenu", resourceBundle::getString).mStyle);
						out.println("'></div>");
					} else if (iconURL.startsWith("svg:")) {
						// The four-character "svg:" prefix is stripped and the rest rendered as an
						// inline SVG icon.
						IconTag.writeIconSvgTag(iconURL.substring(4), "contextMenu", null, "display:block", null, null, pageContext);
					} else {
						out.print("<img src='" + iconURL + "' style='display:block'>");
					}
					break;
				}
				case LABEL: {
					//write the item text
					final String itemTextKey = (mCustomItemTextKey != null) ? mCustomItemTextKey : mItem.getTextKey();
					// The message is HTML-encoded and merged with the item's values.
					out.print(Util.encodeHTMLString(RequestUtils.message(pageContext, null, null, itemTextKey, mItem.getTextMergeValues())));
					break;
				}
				case SUBMENU_MARKER: {
					//insert a space so that the cell is not empty
					out.print("&nbsp;");
					break;
				}
				default:
					//no output for these columns
				}

				out.println("</td>");
			}

			out.println("</tr>");
		} catch (IOException | InternalServerException e) {
			throw new JspException("Exception in PopupMenuItemTag End: " + e);
		}
	}

	/**
	 * @return the variableName
	 */
	public String getMenuVariableName() {
		return mMenuVariableName;
	}

	/**
	 * @param menuVariableName the variableName to set
	 */
	public void setMenuVariableName(final String menuVariableName) {
		mMenuVariableName = menuVariableName;
	}

	/**
	 * @param subMenuId the ID of the submenu containing the menu item
	 */
	public void setSubMenuId(final String subMenuId) {
		mSubMenuId = subMenuId;
	}

	/**
	 * @param menuItemId the menu item ID
	 */
	public void setMenuItemId(final String menuItemId) {
		mMenuItemId = menuItemId;
	}

	/**
	 * @param menuId the ID of the menu containing the menu item (or the submenu, if one is specified)
	 */
	public void setMenuId(final String menuId) {
		mMenuId = menuId;
	}

	/**
	 * @param customItemTextKey overrides the resource key for the item text
	 */
	public void setCustomItemTextKey(final String customItemTextKey) {
		mCustomItemTextKey = customItemTextKey;
	}

	/**
	 * @param customIconURL overrides the icon URL
	 */
	public void setCustomIconURL(final String customIconURL) {
		mCustomIconURL = customIconURL;
	}

	/**
	 * @param markAsDefaultAction marks this menu item as default
	 */
	public void setMarkAsDefaultAction(final boolean markAsDefaultAction) {
		mMarkAsDefaultAction = markAsDefaultAction;
	}
}
