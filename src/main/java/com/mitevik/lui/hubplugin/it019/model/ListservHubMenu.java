/*
 * Builds the pull-down menu for one listserv. Its title key's placeholder is filled with the
 * listserv name, and it holds four link items for server administration, list administration, site
 * configuration and archives, plus a nested reports submenu. Each link URL is baseURL plus a fixed
 * suffix and opens in the given target. Items return fixed IDs through anonymous subclasses that
 * override getID. The menu's own ID is ID_PREFIX plus the listserv name, so menus built for
 * different listservs get distinct IDs.
 */
package com.mitevik.lui.hubplugin.it019.model;

import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.adminui.menu.MenuItem;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;

public class ListservHubMenu extends PulldownMenu {

    /**
     * Prefix for the menu ID: for a listserv named lists1, the ID is HUBListservMenu-lists1.
     */
    public static final String ID_PREFIX = "HUBListservMenu-";

    /**
     * These constants are used as item IDs. The first three are also the URL suffixes, but the
     * archives item links to serverArchives instead of its ID.
     */
    public static final String SERVER_ADMIN = "serverAdmin";
    public static final String LIST_ADMIN = "listAdmin";
    public static final String SITE_CONFIG = "siteConfig";
    public static final String ARCHIVES = "archives";
    
    private String mID;

    public ListservHubMenu(String listservName, String target, String baseURL, String corporateId) {

        super("plugin/LUI19/menu.listserv.namePlaceholder",
                "svg:menu.listserv",
                corporateId,
                false);

        // Assigned after the super call, as Java requires, and supplies listservName as the merge
        // value for the title key's placeholder.
        mTextMergeValues = new String[] { listservName };
        // Computed before any addItem call because every item below, and the reports submenu,
        // receives mID as its last argument.
        mID = ID_PREFIX + listservName;
        
        // baseURL is joined to the suffix with no separator added, so a base ending in /listserv/
        // yields /listserv/serverAdmin.
        addItem(new MenuItem(
                "plugin/LUI19/menu.listserv.serverAdmin",
                baseURL + SERVER_ADMIN,
                PulldownMenuItemBase.URLType.HREF,
                null,
                target,
                "plugin/LUI19/app.alert.waWindowBlocked",
                "svg:menu.listserv",
                ConfigLevel.UNCHANGED,
                mID) {
            // Fixes this item's ID to SERVER_ADMIN whatever the constructor arguments are.
            @Override
            public synchronized String getID() {
                return SERVER_ADMIN;
            }
        });
        
        addItem(new MenuItem(
                "plugin/LUI19/menu.listserv.listAdmin",
                baseURL + LIST_ADMIN,
                PulldownMenuItemBase.URLType.HREF,
                null,
                target,
                "plugin/LUI19/app.alert.waWindowBlocked",
                "svg:menu.listserv",
                ConfigLevel.UNCHANGED,
                mID) {
            @Override
            public synchronized String getID() {
                return LIST_ADMIN;
            }
        });
        
        addItem(new MenuItem(
                "plugin/LUI19/menu.listserv.siteConfig",
                baseURL + SITE_CONFIG,
                PulldownMenuItemBase.URLType.HREF,
                null,
                target,
                "plugin/LUI19/app.alert.waWindowBlocked",
                "svg:menu.listserv",
                ConfigLevel.UNCHANGED,
                mID) {
            @Override
            public synchronized String getID() {
                return SITE_CONFIG;
            }
        });
        
        // The link path is serverArchives, while getID returns ARCHIVES, so for this item the ID
        // and the URL suffix differ.
        addItem(new MenuItem(
                "plugin/LUI19/menu.listserv.archives",
                baseURL + "serverArchives",
                PulldownMenuItemBase.URLType.HREF,
                null,
                target,
                "plugin/LUI19/app.alert.waWindowBlocked",
                "svg:menu.listserv",
                ConfigLevel.UNCHANGED,
                mID) {
            @Override
            public synchronized String getID() {
                return ARCHIVES;
            }
        });
        
        // The submenu receives mID in the position where this menu passes corporateId to super,
        // and it derives its own ID from the same listserv name.
        addItem(new ListservReportsHubMenu(listservName,
                target,
                baseURL,
                mID));
    }

    @Override
    public synchronized String getID() {
        return mID;
    }
}
