/*
 * Defines the notifications pulldown menu with four fixed entries and a separator after the first,
 * reached through a Struts forward, a JSP page or a Struts 2 action, each calling showBusy() on
 * click. Each entry overrides getID to return its own constant, and every entry is created with
 * this menu's ID constant while the superclass receives the page ID passed to the constructor.
 * prepareForDisplay hides the whole menu from admin users and when an InvalidUsageException is
 * raised, and prepares the items only for other users.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.User;

import javax.servlet.jsp.PageContext;

public class PushServiceMenu
    extends PulldownMenu
{
    //////////////////////////////////////////////////////////////////////////
    //                              Constants                               //
    //////////////////////////////////////////////////////////////////////////

    public static final String ID = "LUIPushServiceMenu";

    /**
     * Item IDs returned by the entries' getID overrides, one per entry added in the constructor.
     */
    public static final String GENERAL = "general";
    public static final String NOTIFICATIONS_RECEIVED = "notificationsReceived";
    public static final String VIEW_NOTIFY_MESSAGES_ARCHIVE = "viewNotifyMessagesArchive";
    public static final String CHANGE_NOTIFICATION_ADDRESS = "changeNotificationAddress";

    //////////////////////////////////////////////////////////////////////////
    //                               Methods                                //
    //////////////////////////////////////////////////////////////////////////

    public PushServiceMenu(final String pageID)
    {
        super(
            "menu.pushService.menuName",
            "svg:menu.notifications",
            pageID,
            false);
        addItem(new MenuItem(
            "menu.pushService.general",
            "pushServiceGeneral",
            PulldownMenuItemBase.URLType.FORWARD,
            "showBusy()",
            null,
            null,
            "svg:menu.notificationsGeneral",
                ID
            )
            {
                @Override
                public synchronized String getID()
                {
                    return GENERAL;
                }
            }
        );
        addItem(new PulldownMenuSeparator(ID));
        addItem(new MenuItem(
            "menu.pushService.notificationsReceived",
            "pushServiceNotificationsReceived",
            PulldownMenuItemBase.URLType.FORWARD,
            "showBusy()",
            null,
            null,
            "svg:menu.notificationsReceived",
                ID
            )
            {
                @Override
                public synchronized String getID()
                {
                    return NOTIFICATIONS_RECEIVED;
                }
            }
        );
        addItem(new MenuItem(
            "menu.pushService.notifyMessagesArchive",
            "/JSP/userSettings/pushService/userNotifyMessagesArchive.jsp",
            PulldownMenuItemBase.URLType.PAGE,
            "showBusy()",
            null,
            null,
            "svg:menu.notificationArchive",
                ID
            )
            {
                @Override
                public synchronized String getID()
                {
                    return VIEW_NOTIFY_MESSAGES_ARCHIVE;
                }
            }
        );
        addItem(new MenuItem(
            "menu.pushService.changeNotificationAddress",
            "/defineNewNotificationAddress_prepareForInput.action",
            PulldownMenuItemBase.URLType.STRUTS2_ACTION,
            "showBusy()",
            null,
            null,
            "svg:menu.editNotificationAddress",
                ID
            )
            {
                @Override
                public synchronized String getID()
                {
                    return CHANGE_NOTIFICATION_ADDRESS;
                }
            }
        );
    }

    @Override
    public String getID()
    {
        return ID;
    }

    @Override
    public synchronized void prepareForDisplay(PageContext iPageContext)
        throws InternalServerException
    {
        try
        {
            // Any InvalidUsageException raised while reading the user from the session or during
            // preparation is handled below by hiding the menu.
            User        user    =
                (User)LUIMain.getFromSessionSafely(
                    iPageContext.getSession(),
                    User.SESSION_KEY);

            // Admins never see this menu, and super.prepareForDisplay runs only for non-admin
            // users, so a hidden menu skips item preparation.
            mVisible = !user.isAdmin();
            if (mVisible)
            {
                super.prepareForDisplay(iPageContext);
            }
        }
        catch(InvalidUsageException iue)
        {
            // The failure is turned into a hidden menu instead of escaping to the page.
            mVisible = false;
        }
    }
}
