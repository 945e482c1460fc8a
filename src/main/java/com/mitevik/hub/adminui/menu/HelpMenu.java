package com.mitevik.hub.adminui.menu;

import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;

/**
 * This menu displays all actions for the Help tree.
 */
public class HelpMenu
  extends PulldownMenu
{
  /**
   * Identifies this menu
   */
  public static final String ID = "HUBHelpMenu";
  /** constant for ID of Context help menu item */
  public static final String CONTEXT_HELP = "contextHelp";
  /** constant for ID of About menu item */
  public static final String ABOUT        = "about";


  /**
   * Creates an instance of HelpMenu.
   */
  public HelpMenu(String aUserName)
  {
    // There is no text key, so only the help icon is shown.
    super(
      null,
      "svg:menu.help",
      aUserName,
      false
    );

    // "dummy" is never followed, because the onclick handler returns false after opening help.
    addItem(
      new MenuItem(
        "menu.help.contextHelp",
        "dummy",
        PulldownMenuItemBase.URLType.HREF,
        "help(); return false;",
        null,
        null,
        "svg:menu.help",
        null,
        ID)
      {
        synchronized @Override public String getID()
        {
          return CONTEXT_HELP;
        }
      }
    );

    addItem(
      new PulldownMenuSeparator(aUserName)
    );

    addItem(
      new MenuItem(
        "menu.help.about",
        "/JSP/about.jsp",
        PulldownMenuItemBase.URLType.PAGE,
        "showBusy()",
        null,
        null,
        "svg:menu.listserv",
        null,
        ID)
      {
        synchronized @Override public String getID()
        {
          return ABOUT;
        }
      }
    );
  }


  /**
   * Returns the constant ID of this component.
   * @return
   * the constant ID of this component.
   */
  synchronized @Override public String getID()
  {
    return ID;
  }
}
