package com.mitevik.lui.menu;

import com.mitevik.lib.struts.PulldownMenu;

import javax.servlet.http.HttpSession;

/**
 * A ListservMenu holds the menu items leading into LISTSERV Web Access.
 * <p>
 * <b>Security Consideration</b>
 * <br>Listserv menu defines two menus:
 * <ul>
 * <li>no host specified menu - this menu appears for external access of LUI and for standard LUI access 
 * <li>one menu for each available LISTSERV - this menu appears only for admins in order to perform management tasks.
 * </ul>
 */
public class ListservMenu extends PulldownMenu
{
    /**
     * ID of a no host specified menu.
     * @value
     */
    public static final String ID_FOR_NORMAL_MENU = "LUIListservMenu";
    /**
     * Prefix of ID of host specified menus. Administrator's menu ID consist of this prefix followed by hostname. 
     * @value
     */
    public static final String ID_PREFIX_FOR_ADMIN_MENU = ID_FOR_NORMAL_MENU + "-";
    
    /** ID of MenuItem for server admin form page */
    public static final String SERVER_ADMIN = "serverAdmin";
    /** ID of MenuItem for list admin form page */
    public static final String LIST_ADMIN = "listAdmin";
    /** ID of MenuItem for site cfg page */
    public static final String SITE_CONFIG = "siteConfig";
    /** ID of MenuItem for archives page */
    public static final String ARCHIVES = "archives";
    
    /** ID of ListservMenu */
    private String mID;
    
    /**
     * Constructor.
     * @param aHostName hostname of LISTSERV server for host-related menu, <code>null</code> for a host-independent menu
     * @param aWAAccessSERVLETURL WA SERVLET URL
     * @param aWAAccessSERVLETAccount WA account, <code>null</code> if no account is given
     * @param aSession session
     * @param aI18NKey i18n key of menu text
     */
    public ListservMenu(String aHostName, String aWAAccessSERVLETURL, String aWAAccessSERVLETAccount, HttpSession aSession, String aI18NKey)
    {
        // base menu text with placeholder for hostname is needed for host-specific menu in order to get localized string
        super(aHostName == null ? 
                        // menu without host in menu text - for no-admin or no-host-specified admin 
                        "menu.listserv.menuName"
                        // menu with placeholder for host in menu text - for host-specific admin 
                        : "menu.listserv.namePlaceholder", "svg:menu.listserv", aI18NKey, false);
        
        // initialize ID
        // Normal menu: ID_FOR_NORMAL_MENU
        // Admin menu: hostname is appended to ID_PREFIX_FOR_ADMIN_MENU
        if (aHostName == null) {
        	mID = ID_FOR_NORMAL_MENU;
        } else {
        	// The host-specific key "menu.listserv.namePlaceholder" carries a placeholder, and
        	// this single merge value fills it with the hostname. The normal menu never sets merge
        	// values because its key has no placeholder.
        	mTextMergeValues = new String[] { aHostName };
        	// For host "hostA" the ID is "LUIListservMenu-hostA". Each admin host therefore gets a
        	// distinct ID, while every host-independent menu shares ID_FOR_NORMAL_MENU.
        	mID = ID_PREFIX_FOR_ADMIN_MENU + aHostName;
        }

        // if an account is given, append it to url parameter Y
        String lagURLBase = ListservMenuItem.addBaseParamsToWAAccessURL(aWAAccessSERVLETURL, aWAAccessSERVLETAccount, aSession);
        // The window name is fetched once and passed to every item and to the nested reports menu,
        // so all WA links target the same frame. The call creates the name and stores it in the
        // session if it is missing.
        String lagWAWindowName = ListservMenuItem.getWAWindowNameFromSession(aSession);
        
        // initialize items of ListservMenu

        // server admin
        addItem(new ListservMenuItem("menu.listserv.serverAdmin", ListservMenuItem.addTargetParamToWAAccessURL(lagURLBase, SERVER_ADMIN), lagWAWindowName, mID, aWAAccessSERVLETAccount, aHostName) {
            // Each item overrides getID with a fixed constant, so its ID does not depend on its
            // text key.
            @Override
            public synchronized String getID() { return SERVER_ADMIN; }
        });
        // list admin
        addItem(new ListservMenuItem("menu.listserv.listAdmin", ListservMenuItem.addTargetParamToWAAccessURL(lagURLBase, LIST_ADMIN), lagWAWindowName, mID, aWAAccessSERVLETAccount, aHostName) {
            @Override
            public synchronized String getID() { return LIST_ADMIN; }
        });
        // site config
        addItem(new ListservMenuItem("menu.listserv.siteConfig", ListservMenuItem.addTargetParamToWAAccessURL(lagURLBase, SITE_CONFIG), lagWAWindowName, mID, aWAAccessSERVLETAccount, aHostName) {
            @Override
            public synchronized String getID() { return SITE_CONFIG; }
        });
        // archives
        addItem(new ListservMenuItem("menu.listserv.archives", ListservMenuItem.addTargetParamToWAAccessURL(lagURLBase, "serverArchives"), lagWAWindowName, mID, aWAAccessSERVLETAccount, aHostName) {
            @Override
            public synchronized String getID() { return ARCHIVES; }
        });
        // reports 
        addItem(new ListservReportsMenu(aHostName, lagURLBase, lagWAWindowName, aWAAccessSERVLETAccount, aI18NKey));
    }

    /**
     *  Get ID of this menu. 
     * @return ID of menu to distinguish admin's menus
     */
    @Override
    public synchronized String getID()
    {
        // Set once in the constructor. For admin menus it embeds the hostname.
        return mID;
    }
}
