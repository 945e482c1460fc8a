package com.mitevik.lib.struts;

import java.util.Iterator;
import java.util.Vector;

/**
 * Class responsible to build toolbar icons for current user
 */
public class IconToolbar
{
  // top-level menu to fetch buttons from
  private PulldownMenu mMenu;
  // buttons to render into the page
  private Vector<IconToolbarButton> mButtons;

  
  /**
   * Starts with no buttons; getButtons returns them in the order they were added.
   */
  public IconToolbar(PulldownMenu menu)
  {
    mMenu = menu;
    mButtons = new Vector<IconToolbarButton>();
  }
  
  /**
   * add a menu item to be rendered as toolbar icon 
   *
   * @param subMenuId id of sub-menu in which to look for item
   * @param itemId    id of item in sub-menu
   */
  public void addIconButton(String subMenuId,
                            String itemId)
  {
    // The item is looked up at add time and cast to PulldownMenuItem; an item of another type
    // throws ClassCastException.
    mButtons.add(new IconToolbarButton((PulldownMenuItem) mMenu.getMenuById(subMenuId).getItem(itemId)));
  }

  /**
   * add a menu item to be rendered as toolbar icon with a custom text key for display
   *
   * @param subMenuId id of sub-menu in which to look for item
   * @param itemId    id of item in sub-menu
   * @param textKey custom message resource key that overrides the default one defined 
   * in the menu item
   */
  public void addIconButton(String subMenuId,
                            String itemId,
                            String textKey)
  {
    mButtons.add(new IconToolbarButton((PulldownMenuItem) mMenu.getMenuById(subMenuId).getItem(itemId), textKey));
  }

  /**
   * add a menu item to be rendered as toolbar icon with a custom text key for display
   *
   * @param menuId    id of top-level menu in which to look for sub-menu
   * @param subMenuId id of sub-menu in which to look for item
   * @param itemId    id of item in sub-menu
   * @param textKey custom message resource key that overrides the default one defined 
   * in the menu item
   */
  public void addIconButton(String menuId,
                            String subMenuId,
                            String itemId,
                            String textKey)
  {
    // Three-level lookup: the top-level menu, then its sub-menu, then the item.
    mButtons.add(new IconToolbarButton((PulldownMenuItem) mMenu.getMenuById(menuId).getSubMenu(subMenuId).getItem(itemId), textKey));
  }

  /**
   * add a separator (blank space) after the previously added button
   */
  public void addButtonSeparator()
  {
    // A button must already have been added; on an empty toolbar Vector.lastElement throws
    // NoSuchElementException.
    mButtons.lastElement().setSeparatorAfter(true);
  }
  
  /**
   * @return list (iterator) of all the icon buttons of current toolbar
   */
  public Iterator<IconToolbarButton> getButtons()
  {
    // Iterator over the live list: adding buttons while iterating fails with
    // ConcurrentModificationException.
    return mButtons.iterator();
  }
}
