package com.mitevik.hub.adminui.menu;

import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lui.hubplugin.it019.model.LUIGroupMenu;

import javax.servlet.jsp.PageContext;

/**
 * Displays entries for LUI group configuration if LUI is installed.
 */
public class LUIGroupSettingsMenu
  extends PulldownMenu
{
  /**
   * Identifies this menu
   */
  public static final String ID = "LUIGroupSettingsMenu";


  /**
   * Creates an instance of LUIGroupSettingsMenu.
   */
  public LUIGroupSettingsMenu(
    final String aUserName)
  {
    super("menu.group.groupSettings",
      "svg:menu.accountSettings", aUserName, false);

    // These are the properties registered for the plugin named "LUI".
    MitevikProperties pluginProperties =
      SessionAwarePluginServlet.getPluginProperties(
        "LUI");

    // The items are added once, by the plugin model, so the content is fixed for this instance.
    LUIGroupMenu.addItemsToGroupMenu(this, pluginProperties);
  } // public LUIGroupSettingsMenu(...)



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
   * @throws InternalServerException when there were problems reading data (e.g. from the database).
   */
  synchronized @Override public void prepareForDisplay(final PageContext aPageContext)
    throws InternalServerException
  {
    // Outside group level the menu is hidden and super is skipped.
    if (!ConfigLevel.isLevel(aPageContext.getSession(), ConfigLevel.GROUP))
    {
      mVisible = false;
      return;
    }

    // delegate to super class
    super.prepareForDisplay(aPageContext);
  } // public void prepareForDisplay(...)
}
