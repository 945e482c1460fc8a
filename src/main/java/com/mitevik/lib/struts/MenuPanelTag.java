/*
 * Renders a panel of menu entries as an HTML table, followed by a script that registers them with
 * a client-side initMenuPanel call. Nested item tags add themselves through addMenuItem while the
 * body runs. doStartTag clears that list and loads the main PulldownMenu from the session, and
 * items can read it through getMainMenu. doEndTag filters the collected items down to the visible
 * ones with tidy separators, picks the table columns they need and lets each item write its own
 * row. It can also publish whether the panel ended up empty to a named JavaScript variable.
 */
package com.mitevik.lib.struts;

import com.mitevik.lib.util.Util;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

public final class MenuPanelTag extends MenuTagBase 
{
	/**
	 * Possible cells of an item row; an EnumSet of these iterates in declaration order, so icon
	 * comes first, then label, then submenu marker.
	 */
	public static enum Column
	{
		ICON(""),
		LABEL("white-space:nowrap; width:100%;"), // label is stretched
		SUBMENU_MARKER("");
		
		Column(String style)
		{
			this.mStyle = style;
		}
		
		public final String mStyle;
	}
	
	/**
	 * Items registered by nested tags in body order; emptied on each doStartTag so a reused tag
	 * instance does not carry entries over.
	 */
	private Vector<MenuPanelItemBaseTag> mMenuPanelItems = new Vector<MenuPanelItemBaseTag>();
	private String mMainMenuSessionKey;
	private String mItemIdSuffix;
	private String mIsMenuPanelEmptyVariableName;
	private PulldownMenu mMainMenu;
	private String mPopupDialogId;
	
	public int doStartTag() 
	{
		// Null if nothing is stored under the key; items read this later through getMainMenu.
		mMainMenu = (PulldownMenu)pageContext.getSession().getAttribute(mMainMenuSessionKey);
		mMenuPanelItems.clear();
		return EVAL_BODY_INCLUDE;
	}

	/**
	 * Builds the optional class and style attributes of the outer table, e.g. menu class m with no
	 * style gives ' class="m"'. Also rejects linkClass combined with any link, active, hover or
	 * visited format; this check runs only when the table is actually written.
	 */
	private String defineMenuFormat() throws JspException
	{
		String menuFormat = "";
		
		if (mMenuClass != null)
		{
			menuFormat = " class=\"" + mMenuClass + "\"";
		}
		if (mMenuStyle != null)
		{
			menuFormat += " style=\"" + mMenuStyle + "\"";
		}
		
		if (mLinkClass != null && (mLinkFormat != null || mActiveFormat != null || mHoverFormat != null || mVisitedFormat != null))
		{
			throw new JspException("Define either 'linkClass' OR any or all of 'linkFormat', 'activeFormat', 'hoverFormat' or 'visitedFormat'");
		}
		
		return menuFormat;
	}
	
	public int doEndTag() throws JspException 
	{
		try
		{
			JspWriter out = pageContext.getOut();

			// among all assembled items, collect the visible
			Vector<MenuPanelItemBaseTag> visibleItems = new Vector<MenuPanelItemBaseTag>();
			{
				// A separator is kept only after a visible item and never right after another kept
				// separator, so leading and repeated separators drop out. Example: sep, A visible,
				// sep, sep, B hidden, sep keeps A and one sep; the final sep is blocked because no
				// visible item reset the flag.
				boolean previousIsSeparator = false;
				boolean isReallyEmpty = true;
				for (int i = 0; i < mMenuPanelItems.size(); i++) 
				{
					MenuPanelItemBaseTag item = mMenuPanelItems.elementAt(i);
					if (item instanceof MenuPanelItemTag)
					{
						if (((MenuPanelItemTag)item).isMenuItemVisible())
						{
							previousIsSeparator = false;
							isReallyEmpty = false;
							visibleItems.add(item);
						}
					}
					else if (item instanceof MenuPanelSubMenuTag)
					{
						if (((MenuPanelSubMenuTag)item).isMenuItemVisible())
						{
							previousIsSeparator = false;
							isReallyEmpty = false;
							visibleItems.add(item);
						}
					}
					else if (!previousIsSeparator && !isReallyEmpty)
					{
						// should be a separator item
						previousIsSeparator = true;
						visibleItems.add(item);
					}
				}
			}
			
			// remove the last separator item if exist
			if (!visibleItems.isEmpty())
			{
				// The filter never keeps two separators in a row, so removing one trailing element
				// is enough; in the example above only A remains.
				MenuPanelItemBaseTag lastItem = visibleItems.elementAt(visibleItems.size() - 1);
				if (lastItem instanceof MenuPanelSeparatorTag)
				{
					visibleItems.removeElementAt(visibleItems.size() - 1);
				}
			}
			
			if (!visibleItems.isEmpty())
			{
				// need to create a separate table cell for
				// each item of such column 
				out.println("<table " + defineMenuFormat() + ">");

				// build the set of needed columns
				EnumSet<Column> neededColumns = EnumSet.noneOf(Column.class);
				{
					// The scan stops once both an icon and a submenu have been seen, since neither
					// flag can change after that.
					boolean atLeastOneItemWithIcon = false;
					boolean atLeastOneSubMenu = false;
					for (MenuPanelItemBaseTag item : visibleItems)
					{
						if (item instanceof MenuPanelSubMenuTag)
						{
							atLeastOneSubMenu = true;
						}
						if (item.hasIcon())
						{
							atLeastOneItemWithIcon = true;
						}
						
						if (atLeastOneItemWithIcon && atLeastOneSubMenu) 
						{
							break;
						}
					}
					
					if (atLeastOneItemWithIcon)
					{
						neededColumns.add(Column.ICON);
					}
					// The label column is always present; the icon and marker columns appear only
					// when at least one visible item needs them.
					neededColumns.add(Column.LABEL);
					if (atLeastOneSubMenu)
					{
						neededColumns.add(Column.SUBMENU_MARKER);
					}
				}
				
				// process all items
				for (MenuPanelItemBaseTag item : visibleItems)
				{
					// Each item writes its own row, given the id suffix, this panel and the column
					// set chosen above.
					item.writeItem(mItemIdSuffix, this, neededColumns);
				}
			    
			    // close the menu element
			    out.println("</table>");
			}

			if (!visibleItems.isEmpty() || mIsMenuPanelEmptyVariableName != null)
			{
				out.println("<script type='text/javascript'>");
				
				if (mIsMenuPanelEmptyVariableName != null)
				{
					// Writes a JavaScript boolean, e.g. 'panelEmpty = true;' when every item was
					// hidden, so page script learns the state even when no table was written.
					out.println(mIsMenuPanelEmptyVariableName + " = " + visibleItems.isEmpty() + ";");
				}
				
				if (!visibleItems.isEmpty())
				{
					// The immediately invoked function keeps panelItems out of the global scope.
					out.println("(function(){");
					
					out.println("var panelItems = [];");
					
					for (MenuPanelItemBaseTag item : visibleItems)
					{
						if (item instanceof MenuPanelItemTag)
						{
							out.print("panelItems.push({");
							out.print("type:'topMenuItem',");
							// Top-level entries carry their id in the parent menu and the menu
							// variable name, while submenu entries carry their own item id.
							out.print("id:'" + ((MenuPanelItemTag)item).getItemIdInParentMenu() + "',");
							out.print("menuName:'" + ((MenuPanelItemTag)item).getMenuVariableName() + "'");
							out.println("});");
						}
						else if (item instanceof MenuPanelSubMenuTag)
						{
							out.print("panelItems.push({");
							out.print("type:'subMenu',");
							out.print("id:'" + item.getItemId() + "'");
							out.println("});");
							
							// process all items in the sub menu
							Iterator<PulldownMenuItemBase> subItems = ((MenuPanelSubMenuTag)item).getSubItems();
							// Of a submenu's entries, only visible PulldownMenuItem instances are
							// pushed.
							while (subItems.hasNext())
							{
								PulldownMenuItemBase base = subItems.next();
								
								if (base.isVisible() && base instanceof PulldownMenuItem)
								{
									out.print("panelItems.push({");
									out.print("type:'subMenuItem',");
									out.print("id:'" + base.getIdInParentMenu() + "'");
									out.println("});");
								}
							}
						}
					}
					
					// write the javascript init call
					out.print("initMenuPanel(panelItems,'");
					// Each argument passes through Util.encodeStringForJavaScript before it is
					// placed inside single quotes; the dialog id gets the prefix popupMenu.
					out.print(Util.encodeStringForJavaScript(mItemIdSuffix));
					out.print("','");
					out.print(Util.encodeStringForJavaScript("popupMenu" + mPopupDialogId));
					out.print("','");
					out.print(Util.encodeStringForJavaScript(getItemBackgroundClass()));
					out.print("','");
					out.print(Util.encodeStringForJavaScript(getItemHighlightClass()));
					out.println("');");

					// close closure function
					out.println("})();");
				}
				
				out.println("</script>");
			}

			return EVAL_PAGE;
		}
		catch (IOException | InternalServerException e)
		{
			// Both I/O and InternalServerException failures surface as a JspException carrying the
			// cause's text.
			throw new JspException("Exception in PopupMenuTag End: " + e);
		}
	}
	
	public void addMenuItem(MenuPanelItemBaseTag item)
	{
		mMenuPanelItems.add(item);
	}

	public int getMenuItemCount() 
	{
		return mMenuPanelItems.size();
	}

	public PulldownMenu getMainMenu()
	{
		return mMainMenu;
	}

	public void setMainMenuSessionKey(String mainMenuSessionKey)
	{
		this.mMainMenuSessionKey = mainMenuSessionKey;
	}

	public void setItemIdSuffix(String itemIdSuffix)
	{
		this.mItemIdSuffix = itemIdSuffix;
	}

	public void setIsMenuPanelEmptyVariableName(String isMenuPanelEmptyVariableName)
	{
		this.mIsMenuPanelEmptyVariableName = isMenuPanelEmptyVariableName;
	}

	public void setPopupDialogId(String popupDialogId)
	{
		this.mPopupDialogId = popupDialogId;
	}

	/**
	 * Row attribute string, e.g. ' class="bg"' for background class bg.
	 */
	public String getItemRowFormat()
	{
		return "" +  " class=\"" + getItemBackgroundClass() + "\"";
	}
	
	/**
	 * Every cell gets the foreground class; only the label cell also gets a nowrap, full-width
	 * style, plus bold when asked, e.g. ' class="fg"
	 * style="white-space:nowrap;width:100%;font-weight:bold;"'.
	 */
	public String getItemCellFormat(Column column, boolean isBold)
	{
		String cellFormat = "";
		
		cellFormat += " class=\"" + getItemForegroundClass() + "\"";
		
		if (column == Column.LABEL)
		{
			cellFormat += " style=\"white-space:nowrap;width:100%;";

			if (isBold)
			{
				cellFormat += "font-weight:bold;";
			}
			
			cellFormat += "\"";
		}
		
		return cellFormat;
	}

}
