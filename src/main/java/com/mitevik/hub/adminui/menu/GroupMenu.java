package com.mitevik.hub.adminui.menu;

import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.adminui.actions2.SendNotificationEMailAction;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * This menu displays all actions for the Group tree.
 */
public class GroupMenu
  extends PulldownMenu
{
  /**
   * Identifies this menu
   */
  public static final String ID = "HUBGroupMenu";
  /** constant for ID of Rename menu item */
  public static final String RENAME    = "rename";
  /** constant for ID of Copy Group menu item */
  public static final String COPY      = "copy";
  /** constant for ID of Send E-Mail menu item */
  public static final String SEND_EMAIL = "sendEMail";
  /** constant for ID of Delete menu item */
  public static final String DELETE    = "delete";


  /**
   * Creates an instance of GroupMenu.
   */
  public GroupMenu(String aUserName)
  {
    // There is no text key or icon; only the items are shown.
    super(null, null, aUserName, true);

    // The LUI group settings submenu comes first and does its own group-level check.
    addItem(
      new LUIGroupSettingsMenu(
        ID
      )
    );

    addItem(
      new MenuItem(
        "menu.group.edit",
        "/group/editGroup_prepareForEdit.action",
        PulldownMenuItemBase.URLType.STRUTS2_ACTION,
        "showBusy()",
        null,
        null,
        "svg:menu.editAccount",
        ConfigLevel.GROUP,
        ID)
      {
        synchronized @Override public String getID()
        {
          return RENAME;
        }
      }
    );

    addItem(
      new MenuItem(
        "menu.group.copy",
        "/group/copyGroup_prepareForEdit.action",
        PulldownMenuItemBase.URLType.STRUTS2_ACTION,
        "showBusy()",
        null,
        null,
        "svg:menu.copy",
        ConfigLevel.GROUP,
        ID)
      {
        synchronized @Override public String getID()
        {
          return COPY;
        }
      }
    );

    // The recipients type is appended as the string form of the enum constant.
    addItem(
      new MenuItem(
        "menu.group.sendEMail",
        "/application/sendEMail_prepareForEdit.action?recipientsType=" +
        SendNotificationEMailAction.RecipientsType.GROUP,
        PulldownMenuItemBase.URLType.STRUTS2_ACTION,
        "showBusy()",
        null,
        null,
        "svg:menu.sendEmail",
        ConfigLevel.GROUP,
        ID)
      {
        synchronized @Override public String getID()
        {
          return SEND_EMAIL;
        }
      }
    );

    addItem(
      new PulldownMenuSeparator(ID)
    );

    addItem(
      new MenuItem(
        "menu.group.delete",
        "/JSP/deleteGroup.jsp",
        PulldownMenuItemBase.URLType.PAGE,
        "showBusy()",
        null,
        null,
        "svg:menu.delete",
        ConfigLevel.GROUP,
        ID)
      {
        synchronized @Override public String getID()
        {
          return DELETE;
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
   * Makes sure this menu is only visible in group mode.
   * @throws
   * InternalServerException
   * when there were problems with the database etc.
   */
  synchronized @Override public void prepareForDisplay(
    PageContext aPageContext)
    throws InternalServerException
  {
    HttpSession theSession = aPageContext.getSession();
    // Outside group level the whole menu, including its items, is hidden and super is skipped.
    if (!ConfigLevel.isLevel(theSession, ConfigLevel.GROUP))
    {
      mVisible = false;
      return;
    }

    super.prepareForDisplay(aPageContext);
  }
}
