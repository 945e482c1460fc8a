package com.mitevik.hub.adminui.menu;

import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lui.hubplugin.it019.model.LUIUserMenu;

import javax.servlet.jsp.PageContext;

/**
 * Displays entries for LUI user configuration if LUI is installed.
 */
public class LUIUserSettingsMenu
  extends PulldownMenu
{
  /**
   * Identifies this menu
   */
  public static final String ID = "LUIUserSettingsMenu";


  /**
   * Creates an instance of LUIUserSettingsMenu.
   */
  public LUIUserSettingsMenu(
    final String aUserName)
  {
    super("menu.user.settings",
      "svg:menu.accountSettings", aUserName, false);

    // These are the properties registered for the plugin named "LUI".
    MitevikProperties pluginProperties =
      SessionAwarePluginServlet.getPluginProperties(
        "LUI");

    // The items are added once, by the plugin model, so the content is fixed for this instance.
    LUIUserMenu.addItemsToUserMenu(this, pluginProperties);

  } // public LUIUserSettingsMenu(...)


  /**
   * Returns the constant ID of this component.
   *
   * @return the constant ID of this component.
   */
  synchronized @Override public String getID()
  {
    return ID;
  } // public String getID()


  /**
   * Prepares the component for displaying it.
   *
   * @throws InternalServerException when there were problems reading data
   * (e.g. from the database).
   */
  synchronized @Override public void prepareForDisplay(
    final PageContext aPageContext)
    throws InternalServerException
  {
    // The menu is visible only at SINGLE_USER or GROUP_USER level. Any other value, including
    // null, hides it.
    ConfigLevel level = ConfigLevel.getLevel(aPageContext.getSession());
    if (level != ConfigLevel.SINGLE_USER &&
      level != ConfigLevel.GROUP_USER)
    {
      mVisible = false;
      return;
    }

    // delegate to super class
    super.prepareForDisplay(aPageContext);
  } // public void prepareForDisplay(...)
}
