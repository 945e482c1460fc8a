package com.mitevik.lib.struts;

import java.net.MalformedURLException;

import javax.servlet.jsp.PageContext;

/**
 * A single icon button of a toolbar, backed by a menu item
 */
public class IconToolbarButton
{
  // action associated with icon
  private PulldownMenuItem mMenuItem;
  // whether to have separator after button
  private boolean mHasSeparatorAfter;
  // custom text resource key, if null then the one for this button is used
  private final String mCustomItemTextKey;

  
  /**
   * With no custom key, getTextKey falls back to the menu item's key.
   */
  public IconToolbarButton(PulldownMenuItem menuItem)
  {
    mMenuItem = menuItem;
    // use the menuItem's regular text resource key
    mCustomItemTextKey = null;
  }

  public IconToolbarButton(PulldownMenuItem menuItem, String customItemTextKey)
  {
    mMenuItem = menuItem;
    mCustomItemTextKey = customItemTextKey;
  }
  
  public boolean hasSeparatorAfter()
  {
    return mHasSeparatorAfter;
  }
  
  public void setSeparatorAfter(boolean separator)
  {
    mHasSeparatorAfter = separator;
  }
  
  public boolean isVisible()
  {
    // A disabled item is hidden rather than shown as disabled.
    return mMenuItem.isVisible() && mMenuItem.isEnabled();
  }
  
  public String getID()
  {
    return mMenuItem.getFullID();
  }
  
  public String getIconURL(PageContext pageContext)
    throws MalformedURLException
  {
    return mMenuItem.getIconURL(pageContext);
  }
  
  public String getTextKey()
  {
    // A custom key replaces only the text key; merge values still come from the menu item.
    return mCustomItemTextKey != null ? mCustomItemTextKey : mMenuItem.getTextKey();
  }
  
  public String[] getTextMergeValues()
  {
    return mMenuItem.getTextMergeValues();
  }
}
