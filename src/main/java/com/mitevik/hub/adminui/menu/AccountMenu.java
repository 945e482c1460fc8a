package com.mitevik.hub.adminui.menu;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.AdminLoginForm;
import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.util.Util;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * This menu displays all actions for the Account tree.
 */
public class AccountMenu
  extends PulldownMenu
{
  /**
   * Identifies this menu
   */
  public static final String ID = "HUBAccountMenu";
  /** constant for ID of Logout menu item */
  public static final String LOGOUT         = "logout";
  /** constant for ID of Change Password menu item */
  public static final String CHANGE_PASSWORD = "password";


  /**
   * Creates an instance of AccountMenu.
   */
  public AccountMenu(String aUserName, HttpSession aSession)
  {
    // The text key and merge values set here are replaced on every prepareForDisplay, so the label
    // always shows the user name of the logged-in administrator.
    super("menu.account.menuNameUser", "svg:menu.account", aUserName, false);

    addItem(
      new MenuItem(
        "menu.account.changePassword",
        "/JSP/changeAdminPassword.jsp",
        PulldownMenuItemBase.URLType.PAGE,
        "showBusy()",
        null,
        null,
        "svg:menu.changePassword",
        null,
        ID)
      {
        synchronized @Override public String getID()
        {
          return CHANGE_PASSWORD;
        }
      }
    );

    addItem(
      new PulldownMenuSeparator(ID)
    );

    // The confirm text is read from the session's bundle once, at construction, and escaped for a
    // single-quoted JavaScript string. The handler returns showBusyIf's result, so a cancelled
    // confirm can stop the forward.
    addItem(
      new MenuItem(
        "menu.account.logout",
        "logout",
        PulldownMenuItemBase.URLType.FORWARD,
        "return showBusyIf(confirm('" +
        Util.encodeStringForJavaScript(
          RegistryHub.getBundle(aSession).
            getString("header.query.logout")) + "'))",
        null,
        null,
        "svg:menu.logout",
        ConfigLevel.UNCHANGED,
        ID)
    {
      synchronized @Override public String getID()
      {
        return LOGOUT;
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


  /**
   * Prepares the component for displaying it.
   * @throws
   * InternalServerException
   * when there were problems reading data
   * (e.g. from the regsitry).
   */
  synchronized @Override public void prepareForDisplay(
    PageContext aPageContext)
    throws InternalServerException
  {
    // This requires the session to hold an AdminLoginForm under this key, and that form to have an
    // administrator. Otherwise the cast fails or a NullPointerException is thrown.
    AdminLoginForm loginForm = (AdminLoginForm)aPageContext.getSession().getAttribute(
      "com.mitevik.lib.LoginForm$sessionKey");

    // replace the item's text
    mTextKey = "menu.account.menuNameUser";
    // This is rebuilt on each display, so a changed login name shows without recreating the menu.
    mTextMergeValues = new String[]
      {
        loginForm.getAdministrator().getmUserName()
      };

    // delegate to super class
    super.prepareForDisplay(aPageContext);
  }
}
