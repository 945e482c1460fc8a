/*
 * Builds the reports submenu for one listserv, holding usage, virus and spam, and activity links.
 * The listserv menu constructs it and passes its own ID as ListservID, which goes to the super
 * constructor. This submenu's own ID, ID_PREFIX plus the listserv name, is passed to each item as
 * its last argument. Items return fixed IDs through anonymous getID overrides.
 */
package com.mitevik.lui.hubplugin.it019.model;

import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.adminui.menu.MenuItem;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;

public class ListservReportsHubMenu extends PulldownMenu {

    /**
     * For listserv lists1 the submenu ID is HUBListservReportsMenu-lists1, which is distinct from
     * the parent's HUBListservMenu-lists1.
     */
    public static final String ID_PREFIX = "HUBListservReportsMenu-";
    
    /**
     * Item IDs. Only VIRUS_SPAM matches its URL suffix; the usage and activity items link to
     * serverUsage and serverActivity.
     */
    public static final String USAGE = "usage";
    public static final String VIRUS_SPAM = "virusSpam";
    public static final String ACTIVITY = "activity";
    
    private String mID;

    /**
     * ListservID is forwarded unchanged to super; it is not used to build this menu's ID.
     */
    public ListservReportsHubMenu(String listservName, String target, String baseURL, String ListservID) {

        super("plugin/LUI19/menu.listservReports.name",
                "svg:menu.listserv",
                ListservID,
                false);

        mID = ID_PREFIX + listservName;

        // As in the parent menu, baseURL is joined directly to the suffix with no separator
        // inserted.
        addItem(new MenuItem(
              "plugin/LUI19/menu.listservReports.usage",
              baseURL + "serverUsage",
              PulldownMenuItemBase.URLType.HREF,
              null,
              target,
              "plugin/LUI19/app.alert.waWindowBlocked",
              "svg:menu.listserv",
              ConfigLevel.UNCHANGED,
              mID) {
            // Fixes the item ID to USAGE, not to the serverUsage path it links to.
            @Override
            public synchronized String getID() {
                return USAGE;
            }
        });
        
        addItem(new MenuItem(
                "plugin/LUI19/menu.listservReports.virusSpam",
                baseURL + "virusSpam",
                PulldownMenuItemBase.URLType.HREF,
                null,
                target,
                "plugin/LUI19/app.alert.waWindowBlocked",
                "svg:menu.listserv",
                ConfigLevel.UNCHANGED,
                mID) {
            @Override
            public synchronized String getID() {
                return VIRUS_SPAM;
            }
        });
        
        addItem(new MenuItem(
                "plugin/LUI19/menu.listservReports.activity",
                baseURL + "serverActivity",
                PulldownMenuItemBase.URLType.HREF,
                null,
                target,
                "plugin/LUI19/app.alert.waWindowBlocked",
                "svg:menu.listserv",
                ConfigLevel.UNCHANGED,
                mID) {
            @Override
            public synchronized String getID() {
                return ACTIVITY;
            }
        });
    }

    @Override
    public synchronized String getID() {
        return mID;
    }
}
