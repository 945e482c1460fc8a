/*
 * Builds a pulldown menu of actions on the administrator selected in the session: edit,
 * authentication settings and, after a separator, delete. prepareForDisplay copies the selected
 * administrator from the session into mAdministrator, or hides the whole menu when none is
 * selected. The anonymous item classes read that field later, when they render or are clicked, so
 * they depend on prepareForDisplay having run for the current selection.
 */
package com.mitevik.hub.adminui.menu;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.Administrator;
import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.adminui.InitialUserSettingsPages;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hubplugin.it019.form.AuthenticationSettingsForm;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * This menu displays all actions for the Administrator
 * and AdministratorList trees.
 */
public class AdministratorMenu
  extends PulldownMenu
{
  /**
   * Identifies this menu
   */
  public static final String ID = "HUBAdministratorMenu";
  /** constant for ID of Edit Administrator menu item */
  public static final String EDIT            = "edit";
  /** constant for ID of Authentication Settings menu item */
  public static final String AUTHENTICATION_SETTINGS = "authenticationSettings";
  /** constant for ID of Delete Administrator menu item */
  public static final String DELETE          = "delete";

  /**
   * Selected administrator captured at display time; volatile because the items read it from their
   * own synchronized methods, which lock the item rather than this menu.
   */
  private volatile Administrator mAdministrator;


  /**
   * Creates an instance of AdministratorMenu.
   */
  public AdministratorMenu(
    String aUserName,
    HttpSession aSession)
  {
    super(null, null, aUserName, true);

    addItem(
      new MenuItem(
        "menu.administrator.general",
        null,
        PulldownMenuItemBase.URLType.PAGE,
        "showBusy()",
        null,
        null,
        "svg:menu.editAccount",
        ConfigLevel.UNCHANGED,
        ID)
      {
        synchronized @Override public String getID()
        {
          return EDIT;
        }
        synchronized @Override public void prepareForDisplay(
          PageContext aPageContext)
          throws InternalServerException
        {
          // The edit action is rebuilt on every display from the selected administrator's sequence
          // number, so for sequence number 42 it becomes
          // /admin/editAdmin_prepareForEdit.action?seqNo=42; the stored action URL is cleared so
          // none from an earlier selection stays alongside the new action.
          mAction = "/admin/editAdmin_prepareForEdit.action?seqNo=" +
            mAdministrator.getmSeqNo();
          mActionURL = null;
          super.prepareForDisplay(aPageContext);
        }
      }
    );

    addItem(
      new MenuItem(
        "menu.administrator.authenticationSettings",
        "/JSP/authenticationSettings.jsp",
        PulldownMenuItemBase.URLType.PAGE,
        "showBusy()",
        null,
        null,
        "svg:menu.authenticationSettings",
        ConfigLevel.UNCHANGED,
        ID)
      {
        synchronized @Override public String getID()
        {
          return AUTHENTICATION_SETTINGS;
        }
        
        // Loads the selected administrator's authentication settings from the registry into a
        // fresh form; a registry or remote failure becomes InternalServerException, so no form is
        // stored and the inherited click handling is skipped.
        synchronized @Override public void menuItemClicked(HttpSession aSession, String aSelectedActionID)
          throws InternalServerException, InvalidUsageException
        {
          //read authentication data
          InitialUserSettingsPages.cleanup(aSession);
          AuthenticationSettingsForm form = new AuthenticationSettingsForm(mAdministrator);
          try
          {
            form.readFromRegistry();
          }
          catch (ZXObjectStoreException | ZXRemoteException e)
          {
            throw new InternalServerException("Unable to read administrator authentication settings from registry", e);
          }
          // Stored before delegating, replacing any form left under this key by an earlier click.
          aSession.setAttribute("lui19AuthenticationSettingsForm", form);
          
          super.menuItemClicked(aSession, aSelectedActionID);
        }
      }
    );

    addItem(
      new PulldownMenuSeparator(ID)
    );

    // The confirmation text comes from the session's bundle and is encoded because it sits inside
    // a single-quoted JavaScript literal; the onclick returns showBusyIf applied to the user's
    // answer.
    String query = RegistryHub.getBundle(aSession).
      getString("administrator.query.reallyDelete");
    addItem(
      new MenuItem(
        "menu.administrator.delete",
        "userlist",
        PulldownMenuItemBase.URLType.FORWARD,
        "return showBusyIf(confirm('" +
        Util.encodeStringForJavaScript(query) + "'))",
        null,
        null,
        "svg:menu.delete",
        ConfigLevel.UNCHANGED,
        ID)
      {
        synchronized @Override public String getID()
        {
          return DELETE;
        }
        synchronized @Override public void menuItemClicked(HttpSession aSession, String aSelectedActionID)
          throws InternalServerException, InvalidUsageException
        {
          // Deletion runs while holding the registry gatekeeper, which try-with-resources closes
          // even if deleteAdministrator throws. On success the selection is dropped, so the next
          // prepareForDisplay hides this menu; on failure the exception propagates and the
          // delegation below is skipped.
          try (Gatekeeper theGatekeeper = RegistryHub.GATEKEEPER.enter())
          {
            RegistryHub.getUserList().
              deleteAdministrator(mAdministrator.getmSeqNo(),
                (Administrator)aSession.getAttribute(
                  Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY));
            aSession.removeAttribute(
              Administrator.SELECTED_ADMINISTRATOR_SESSION_KEY);
          }
          super.menuItemClicked(aSession, aSelectedActionID);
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
    Administrator selectedAdministrator = (Administrator)(aPageContext.getSession().getAttribute(
      Administrator.SELECTED_ADMINISTRATOR_SESSION_KEY));
    // With no selection there is nothing to act on, so the menu is hidden and the superclass
    // preparation is skipped.
    if (selectedAdministrator == null)
    {
      this.mVisible = false;
      return;
    }

    mAdministrator = selectedAdministrator;

    // delegate to super class
    super.prepareForDisplay(aPageContext);
  }
}
