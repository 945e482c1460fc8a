/*
 * Renders one pull-down sub menu as a row of a menu panel, with a nested table of its visible
 * entries placed beside the row. The tag has no body. Its doEndTag resolves the sub menu from the
 * enclosing MenuPanelTag's main menu and, if the sub menu is found, registers itself with that
 * panel. The panel later calls isMenuItemVisible, hasIcon and getItemId to filter items and choose
 * columns, then calls writeItem to emit the HTML. Those later calls therefore rely on the lookup
 * having found the sub menu.
 */
package com.mitevik.lib.struts;

import com.mitevik.lib.util.Util;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.struts.util.RequestUtils;

public class MenuPanelSubMenuTag extends MenuPanelItemBaseTag 
{
	/**
	 * Id of the menu, within the panel's main menu, that holds the sub menu; it must be set
	 * together with mSubMenuId.
	 */
	private String mMenuId;
	private String mSubMenuId;
	private String mCustomItemTextKey;
	private String mCustomItemIcon;
	/**
	 * Visibility of the parent menu, captured at lookup time; the row counts as visible only if
	 * both the parent and the sub menu are visible.
	 */
	private boolean mIsParentVisible;
	private PulldownMenu mSubMenu;
	/**
	 * Starts empty so that the nested div gets class="" rather than the text null when no class is
	 * set.
	 */
	private String mSubPanelClass = "";
	/**
	 * Icon drawn in the marker cell; a value that begins with "svg:" is written as an SVG icon,
	 * and any other value is used as an image URL.
	 */
	private String mMenuArrowIcon;
	
	@Override
	public int doStartTag() throws JspException 
	{
		// Attributes alone configure this tag, so any body is ignored.
		return SKIP_BODY;
	}
	
	@Override
	public int doEndTag() throws JspException
	{
		if (mMenuId == null || mSubMenuId == null)
		{
			throw new JspException("Specify the parent menu id and the menu item id.");
		}
		
		// The tag must be nested directly inside a MenuPanelTag, whose doStartTag has already
		// loaded the main menu from the session.
		MenuPanelTag parentTag = (MenuPanelTag)getParent();
		PulldownMenu parentMenu = parentTag.getMainMenu().getMenuById(mMenuId);
		// If either lookup finds nothing, the tag is never added to the panel, and no row is
		// rendered for it.
		if (parentMenu != null)
		{
			mIsParentVisible = parentMenu.isVisible();
			mSubMenu = parentMenu.getMenuById(mSubMenuId);
			if (mSubMenu != null)
			{
				// this sub menu item has not been filtered out
				parentTag.addMenuItem(this);
			}
		}
		
		return EVAL_PAGE;
	}

	public boolean isMenuItemVisible()
	{
		// Called only on registered tags, where the sub menu was found.
		return mIsParentVisible && mSubMenu.isVisible();
	}

	@Override
	public String getItemId()
	{
		return mSubMenu.getIdInParentMenu();
	}

	@Override
	public boolean hasIcon()
	{
		return mSubMenu.hasIconURL();
	}

	public Iterator<PulldownMenuItemBase> getSubItems()
	{
		return mSubMenu.getItems();
	}
	
	@Override
	public void writeItem(String suffix, MenuPanelTag parentTag, EnumSet<MenuPanelTag.Column> neededColumns) throws JspException, InternalServerException
	{
		String mainTrId = getItemId() + suffix;
		// For an item id "tools" and suffix "_p", the row id is "tools_p" and the nested div id is
		// "tools_p-SubMenu".
		String subMenuDivId = mainTrId + "-SubMenu";

		try
		{
			JspWriter out = pageContext.getOut();
			out.println("<tr id=\"" + mainTrId + "\"" + parentTag.getItemRowFormat() + ">");
			
			// to find size for icons
			ResourceBundle rb = StrutsUtil.getBundle(pageContext);
			
			// write the columns
			for (MenuPanelTag.Column column : neededColumns)
			{
				// <td>
				out.println("<td" + parentTag.getItemCellFormat(column, false) + ">");

				switch (column)
				{
				case ICON:
					// A custom icon overrides the sub menu's own icon. With no icon at all, an
					// empty div sized as a context-menu icon keeps the label cells aligned with
					// rows that do have icons.
					String menuIcon = mCustomItemIcon != null ? mCustomItemIcon : mSubMenu.getIconURL(pageContext);
					if (menuIcon == null)
					{
						out.print("<div style='");
						out.print(IconTag.getSizeForContext("contextMenu", rb::getString).mStyle);
						out.println("'></div>");
					}
					else if (menuIcon.startsWith("svg:"))
					{
						// Drops the four-character "svg:" prefix and passes the rest as the icon
						// name.
						IconTag.writeIconSvgTag(menuIcon.substring(4), "contextMenu", null, "display:block", null, null, pageContext);
					}
					else
					{
						out.print("<img src='" + menuIcon + "' style='display:block'>");
					}
					break;

				case LABEL:
					// A custom text key replaces the sub menu's key, but the merge values still
					// come from the sub menu; the looked-up text is HTML-encoded before output.
					out.println(Util.encodeHTMLString(RequestUtils.message(pageContext, 
							null, null, mCustomItemTextKey != null ? mCustomItemTextKey : mSubMenu.getTextKey(), mSubMenu.getTextMergeValues())));
					break;
					
				case SUBMENU_MARKER:
					// the sub menu items get no sub menu marker column
					EnumSet<MenuPanelTag.Column> columns = neededColumns.clone();
					columns.remove(MenuPanelTag.Column.SUBMENU_MARKER);
				
					out.println("<div style=\"position:relative;\" class=\"menuPanelSubMenuParent\">");
					if (mMenuArrowIcon.startsWith("svg:"))
					{
						IconTag.writeIconSvgTag(mMenuArrowIcon.substring(4), "pulldownMenu", null, "display:block;", null, null, pageContext);
					}
					else
					{
						out.print("<img src='" + mMenuArrowIcon + "' style='display:block;'>");
					}
					// The nested table sits inside an absolutely positioned div, offset from the
					// relatively positioned marker div that contains it.
					out.println("<div id=" + subMenuDivId + " style=\"position:absolute; top:-15px; left:12px;\" class=\"" + mSubPanelClass + "\">");
					out.println("<table>");
					
					// write the visible sub menu items as rows of the nested table
					Iterator<PulldownMenuItemBase> subItems = mSubMenu.getItems();
					while (subItems.hasNext())
					{
						PulldownMenuItemBase item = subItems.next();

						// Only visible plain items become rows. MenuPanelTag applies the same
						// filter when it lists sub menu items for its script, so the row ids here
						// match the script's ids.
						if (item.isVisible() && item instanceof PulldownMenuItem)
						{
							// item is visible, process it
							String itemId = item.getIdInParentMenu();
							String subTrId = itemId + suffix;
					        out.print("<tr id=\"" + subTrId + "\"" + parentTag.getItemRowFormat() + ">");
					        
							// Nested rows keep the ICON column whenever the panel has one, and
							// write the empty sized div for any item that has no icon.
							for (MenuPanelTag.Column subColumn : columns)
							{
								// <td>
								out.print("<td" + parentTag.getItemCellFormat(subColumn, false) + ">");
								
								switch (subColumn)
								{
								case ICON:
									String itemIcon = item.getIconURL(pageContext);
									if (itemIcon == null)
									{
										out.print("<div style='");
										out.print(IconTag.getSizeForContext("contextMenu", rb::getString).mStyle);
										out.println("'></div>");
									}
									else if (itemIcon.startsWith("svg:"))
									{
										IconTag.writeIconSvgTag(itemIcon.substring(4), "contextMenu", null, "display:block", null, null, pageContext);
									}
									else
									{
										out.print("<img src='" + itemIcon + "' style='display:block'>");
									}
									break;

								case LABEL:
									out.print(Util.encodeHTMLString(RequestUtils.message(pageContext, 
											null, null, item.getTextKey(), item.getTextMergeValues())));
									break;
										
								case SUBMENU_MARKER:
									out.print("&nbsp;");
									break;
								}
						        
							    // </td>
							    out.println("</td>");
							}

						    // </tr>
						    out.println("</tr>");
						}
					}
					
					out.println("</table>");
					out.println("</div>");
					out.println("</div>");
					break;
				}
			    
			    // close the cell
			    out.println("</td>");
			}
			
		    // close the tr element for the item
		    out.println("</tr>");
		}
		catch (IOException e)
		{
			// The IOException is wrapped, and only its text is kept in the JspException.
			throw new JspException("IOException in PopupMenuItemTag End: " + e);
		}
	}

	public void setSubMenuId(String subMenuId)
	{
		this.mSubMenuId = subMenuId;
	}

	public void setMenuId(String menuId)
	{
		this.mMenuId = menuId;
	}

	public void setSubPanelClass(String subPanelClass)
	{
		this.mSubPanelClass = subPanelClass;
	}

	public void setCustomItemTextKey(String customItemTextKey)
	{
		this.mCustomItemTextKey = customItemTextKey;
	}

	public void setCustomItemIcon(String customItemIcon)
	{
		this.mCustomItemIcon = customItemIcon;
	}

	public void setMenuArrowIcon(String menuArrowIcon)
	{
		this.mMenuArrowIcon = menuArrowIcon;
	}
}
