/*
 * Builds the admin UI's main pulldown menu for one logged-in user's session. The menu holds a
 * top-level submenu of fixed items, plugin-contributed settings menus and per-object menus,
 * followed by a back item whose target comes from the page being shown. Each anonymous item fixes
 * its own ID, and some recompute their enabled state in prepareForDisplay or clear session
 * attributes in menuItemClicked around the base handling. When the session holds a return URL from
 * another component, a listserv admin submenu is built. While this menu is bound into a session,
 * that submenu is kept in a static table, so updateListservForAdminMenus can refresh each one with
 * its own session.
 */
package com.mitevik.hub.adminui.menu;

import com.mitevik.hub.AcmeMasterImpl;
import com.mitevik.hub.HUBIni;
import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.Administrator;
import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.adminui.HUBBackButton;
import com.mitevik.hub.adminui.SecurityOptionsForm;
import com.mitevik.hub.adminui.actions2.MigrateScopesViewData;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.gui.PageUtil;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.struts.SwitchFromOtherComponentAction;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hubplugin.it019.model.PluginMain;

import java.util.Collection;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.jsp.PageContext;

/**
 * This menu displays all actions for the Main tree.
 */
public class MainMenu
  extends PulldownMenu 
  implements HttpSessionBindingListener
{
  /**
   * Identifies this menu
   */
  public static final String ID              = "HUBMainMenu";
  /** constant for ID of Back menu item */
  public static final String BACK            = "back";
  /** constant for ID of Top Level menu */
  public static final String TOP_LEVEL_ID    = "HUBTopLevelMenu";
  /** constant for ID of Switch to LUI menu item */
  public static final String SWITCH_TO_LUI   = "switchToLUI";
  /** constant for ID of User List menu item */
  public static final String USER_LIST       = "userList";
  /** constant for ID of Security menu item */
  public static final String SECURITY        = "security";
  /** constant for ID of Certificates menu item */
  public static final String CERTIFICATES    = "certificates";
  /** constant for ID of Migrate to scopes menu item */
  public static final String MIGRATE_SCOPES  = "migrateScopes";
  /** constant for ID of Print menu item */
  public static final String PRINT_PAGE      = "print";

  /**
   * Class.toString is included, giving "SESSION#class com.mitevik.hub.adminui.menu.MainMenu".
   */
  public static final String SESSION_KEY = "SESSION#" + MainMenu.class;
  
  /**
   * Set by TopLevelMenu's constructor: the listserv admin submenu when the session has a return
   * URL, otherwise null. It is the key used in the static registry on bind and unbind.
   */
  private PulldownMenu mListservForAdminMenu;


  /**
   * Menu that displays all but the back button.
   */
  private class TopLevelMenu
    extends PulldownMenu
  {
    /**
     * Creates an instance of TopLevelMenu
     * @param aSession
     * The session of the logged in user.
     */
    private TopLevelMenu(
      final HttpSession aSession)
    {
      super(null, "svg:menu.main", ID, false);
      // Each item passes TOP_LEVEL_ID as its last argument, except the print item and one
      // separator, which pass ID.
      addItem(
        new MenuItem(
          "menu.main.switchToLUI",
          "/switchToLUI.do",
          PulldownMenuItemBase.URLType.PAGE,
          "showBusy()",
          null,
          null,
          "svg:menu.listserv",
          null,
          TOP_LEVEL_ID)
        {
          /**
           * {@inheritDoc}
           */
          synchronized @Override public String getID()
          {
            return SWITCH_TO_LUI;
          }
          
          /**
           * {@inheritDoc}
           */
          @Override synchronized public void prepareForDisplay(
            PageContext aPageContext)
            throws InternalServerException
          {
            super.prepareForDisplay(aPageContext);
            // Assigned after the base call, so it replaces any value set there. The item is
            // enabled only while the session holds a return URL stored by
            // SwitchFromOtherComponentAction.
            mEnabled = aPageContext.getSession().getAttribute(
              SwitchFromOtherComponentAction.SESSION_KEY_RETURN_URL) != null;
          }
        }
      );

      addItem(
        new MenuItem(
          "menu.main.overview",
          "userlist",
          PulldownMenuItemBase.URLType.FORWARD,
          "showBusy()",
          null,
          null,
          "svg:menu.accounts",
          null,
          TOP_LEVEL_ID)
        {
          synchronized @Override public String getID()
          {
            return USER_LIST;
          }
          synchronized @Override public void menuItemClicked(
            HttpSession aSession, String aSelectedActionID)
            throws InternalServerException, InvalidUsageException
          {
            // The selected administrator is dropped before the base handling runs.
            aSession.removeAttribute(
              Administrator.SELECTED_ADMINISTRATOR_SESSION_KEY);
            super.menuItemClicked(aSession, aSelectedActionID);
          }
        }
      );

      addItem(
        new MenuItem(
          "menu.main.security",
          "/JSP/securityOptions.jsp",
          PulldownMenuItemBase.URLType.PAGE,
          "showBusy()",
          null,
          null,
          "svg:menu.security",
          null,
          TOP_LEVEL_ID)
        {
          synchronized @Override public String getID()
          {
            return SECURITY;
          }
          
          synchronized @Override public void menuItemClicked(HttpSession aSession, String aSelectedActionID)
          	throws InvalidUsageException, InternalServerException
          {
            // The form is reused from the session or created and stored there on the first click.
            // It is then reloaded from the registry on every click. A registry failure is rethrown
            // as InternalServerException, and the base handling is then skipped.
            SecurityOptionsForm form = (SecurityOptionsForm)aSession.getAttribute("securityOptionsForm");
            if (form == null)
            {
              form = new SecurityOptionsForm();
              aSession.setAttribute("securityOptionsForm", form);
            }
            
            try
            {
              form.readFromRegistry();
            }
            catch(ZXObjectStoreException e)
            {
              throw new InternalServerException("Error when preparing form", e);
            }
            super.menuItemClicked(aSession, aSelectedActionID);
          }
        }
      );

      addItem(
        new MenuItem(
          "menu.main.certificates",
          "/application/certificateManagement_preparePage.action",
          PulldownMenuItemBase.URLType.STRUTS2_ACTION,
          "showBusy()",
          null,
          null,
          "svg:menu.certificate",
          ConfigLevel.UNCHANGED,
          TOP_LEVEL_ID)
        {
          synchronized @Override public String getID()
          {
            return CERTIFICATES;
          }

          @Override synchronized
          public void prepareForDisplay(PageContext aPageContext)
            throws InternalServerException
          {
            super.prepareForDisplay(aPageContext);
            AcmeMasterImpl acmeMaster = RegistryHub.getAcmeMaster();
            // A missing ACME master and one that is not ready both disable the item.
            mEnabled = acmeMaster != null && acmeMaster.isReady();
          }
        }
      );

      // Add menu entry for migrating scopes
      addItem(
        new MenuItem(
          "menu.main.migrateScopes",
          "/application/migrateScopes_showInput.action",
          PulldownMenuItemBase.URLType.STRUTS2_ACTION,
          "showBusy()",
          null,
          null,
          "svg:menu.migrate",
          ConfigLevel.UNCHANGED,
          TOP_LEVEL_ID)
        {
          synchronized @Override public String getID()
          {
            return MIGRATE_SCOPES;
          }
          
          @Override synchronized
          public void prepareForDisplay(PageContext aPageContext)
            throws InternalServerException
          {
            super.prepareForDisplay(aPageContext);
            // Driven by the ini entry, which defaults to false when absent, so migration stays
            // hidden unless it is explicitly enabled.
            mEnabled = RegistryHub.sIniValues.getIniBoolean(
              HUBIni.Entry.ENABLE_SCOPE_MIGRATION, false);
          }

          @Override synchronized public void menuItemClicked(
            HttpSession aSession, String aSelectedActionID)
            throws InternalServerException, InvalidUsageException
          {
            // Unlike the user list item, the base handling runs first. Afterwards the
            // scope-migration view data, the ConfigLevel state and the selected administrator are
            // removed from the session.
            super.menuItemClicked(aSession, aSelectedActionID);

            aSession.removeAttribute(MigrateScopesViewData.SESSION_KEY);
            ConfigLevel.cleanup(aSession);
            aSession.removeAttribute(
              Administrator.SELECTED_ADMINISTRATOR_SESSION_KEY);
          }
        }
        );
      
      addItem(new NewMenu(TOP_LEVEL_ID));

      addItem(
        new PulldownMenuSeparator(TOP_LEVEL_ID)
      );

      // Each plugin with an InitClass may contribute a menu through a static
      // getGlobalSettingsMenu(MitevikProperties) method, called reflectively with a null target.
      Collection<MitevikProperties> plugins =
        SessionAwarePluginServlet.getPlugins();
      // An empty plugin collection adds no plugin menus. Plugins without an InitClass entry are
      // skipped in the loop.
      if (!plugins.isEmpty())
      {
        for (MitevikProperties properties : plugins)
        {
          String displayName = properties.getIniString("DisplayName", "");
          String initClass = properties.getIniString("InitClass", null);
          if (initClass != null)
          {
            try
            {
              // The method must be static because the target is null. Any exception, such as a
              // missing class or method or a result that is not a PulldownMenu, is logged with the
              // DisplayName (an empty string if unset). That plugin is skipped and the remaining
              // plugins are still processed.
              PulldownMenu menu = (PulldownMenu)Class.forName(initClass).
                getDeclaredMethod("getGlobalSettingsMenu", MitevikProperties.class).
                  invoke(null, properties);
              addItem(menu);
            }
            catch (Exception e)
            {
              RegistryHub.sLogger.log("Could not initialize global settings menu for "
                + displayName + ": " +  Util.getStackTrace(e));
            }
          }
        }
      }

      // This is the same return-URL test that enables the switch item. The submenu is kept in the
      // field so valueBound can register it.
      if (aSession.getAttribute(SwitchFromOtherComponentAction.SESSION_KEY_RETURN_URL) != null)
      {
        mListservForAdminMenu = PluginMain.getListservForAdminMenu(aSession);

        addItem(mListservForAdminMenu);
      }
      else
      {
        mListservForAdminMenu = null;
      }

      addItem(
          new PulldownMenuSeparator(ID)
        );
      
      // The HREF item has an empty action, and its onClick prints the page and returns false, so
      // the browser does not follow the link.
      addItem(
        new MenuItem(
          "menu.main.printPage",
          "",
          PulldownMenuItemBase.URLType.HREF,
          "window.print(); return false;",
          null,
          null,
          "svg:menu.print",
          ConfigLevel.UNCHANGED,
          ID)
        {
          synchronized @Override public String getID()
          {
            return PRINT_PAGE;
          }
        }
      );


      addItem(
        new PulldownMenuSeparator(TOP_LEVEL_ID, true)
      );

      // Only the administrator menu also receives the session.
      addItem(new AdministratorMenu(TOP_LEVEL_ID, aSession));
      addItem(new UserMenu(TOP_LEVEL_ID));
      addItem(new GroupMenu(TOP_LEVEL_ID));
    }

    /**
     * {@inheritDoc}
     */
    public String getID()
    {
      // Overridden to TOP_LEVEL_ID, the ID the items above pass in.
      return TOP_LEVEL_ID;
    }
  }


  /**
   * Back item, shown only on pages that register a back button. Its action is copied from that
   * button each time the menu is displayed.
   */
  private static class BackToMenuItem
    extends MenuItem
  {
    BackToMenuItem()
    {
      super(
        null,
        "",
        null,
        null,
        null,
        null,
        "svg:menu.back",
        ConfigLevel.UNCHANGED,
        ID);
    }

    @Override synchronized public String getID()
    {
      return BACK;
    }

    @Override synchronized
    public void prepareForDisplay(PageContext aPageContext)
      throws InternalServerException
    {
      // The visibility is reset on every display because the item's fields persist between
      // renders. Without the reset, a back button from an earlier page would stay visible.
      super.prepareForDisplay(aPageContext);
      // by default no back button is displayed
      mVisible = false;
      HUBBackButton backButton =
        (HUBBackButton)PageUtil.getBackButton(aPageContext);
      if (backButton != null)
      {
        mVisible  = true;
        // Action, action type and onClick are all taken from the page's HUBBackButton.
        mAction = backButton.getAction();
        mActionType = backButton.getActionType();
        mOnClick    = backButton.getOnClick();
        // some menu item has to be defined
        if (mAction == null)
        {
          mAction     = "";
          mActionType = PulldownMenuItemBase.URLType.HREF;
          mOnClick    = mOnClick + "; return false";
        }
        mActionURL = null;
      }
    }
  }


  /**
   * Creates an instance of MainMenu.
   * @param aSession the Session of the logged in user
   */
  public MainMenu(HttpSession aSession)
  {
    // The outer menu holds just two children, in order: the top-level submenu, then the back item.
    super(null, null, null, false);
    addItem(new TopLevelMenu(aSession));
    addItem(new BackToMenuItem());
  }


  /**
   * @return the constant ID of this component.
   */
  synchronized @Override public String getID()
  {
    return ID;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override public void valueBound(HttpSessionBindingEvent event)
  {
    // Registration happens only if a listserv submenu was built. It maps that submenu to the
    // session the menu is being bound into.
    if (mListservForAdminMenu != null)
    {
      sListservForAdminMenus.put(mListservForAdminMenu, event.getSession());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override public void valueUnbound(HttpSessionBindingEvent event)
  {
    if (mListservForAdminMenu != null)
    {
      // Once removed, the submenu is no longer refreshed by updateListservForAdminMenus.
      sListservForAdminMenus.remove(mListservForAdminMenu);
    }
  }
  
  /**
   * Static and shared by all sessions. Hashtable's own synchronization guards the put and remove
   * calls from valueBound and valueUnbound.
   */
  private static Hashtable<PulldownMenu, HttpSession> sListservForAdminMenus =
    new Hashtable<PulldownMenu, HttpSession>();
  
  /**
   * Updates all registered listserv admin menus with their sessions.
   */
  public static void updateListservForAdminMenus()
  {
    Hashtable<PulldownMenu, HttpSession> menus;
    synchronized (sListservForAdminMenus)
    {
      // A snapshot is copied under the table's lock, so the refresh loop runs without holding it.
      // Concurrent binds and unbinds then cannot disturb the iteration.
      menus = new Hashtable<PulldownMenu, HttpSession>(sListservForAdminMenus);
    }
    for(PulldownMenu listservForAdminMenu : menus.keySet())
    {
      // Each submenu is updated together with the session it was registered for.
      PluginMain.updateListservForAdminMenu(
        listservForAdminMenu, menus.get(listservForAdminMenu));
    }
  }
}
