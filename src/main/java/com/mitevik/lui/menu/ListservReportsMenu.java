package com.mitevik.lui.menu;

import com.mitevik.lib.struts.PulldownMenu;

/**
 * A ListservReportsMenu holds the menu items for LISTSERV reports.
 */
public class ListservReportsMenu extends PulldownMenu
{
    /**
     * ID of a no host specified menu.
     * @value
     */
	public static final String ID_FOR_NORMAL_MENU = "LUIListservReportsMenu";
    /** Prefix of ID of a menu for given host */
	public static final String ID_PREFIX_FOR_ADMIN_MENU = ID_FOR_NORMAL_MENU + "-";
    
	/** ID of MenuItem for server usage page */
	public static final String USAGE = "usage";
	/** ID of MenuItem for virus&spam page */
	public static final String VIRUS_SPAM = "virusSpam";
	/** ID of MenuItem for server activity page */
	public static final String ACTIVITY = "activity";
    
    /** ID of ListservReportsMenu */
    private String mID;
    
    /**
     * Constructor.
     * @param aHostName hostname of LISTSERV server for host-related menu, <code>null</code> for a host-indepedent menu
     * @param aLMATOWAURL LMATOWA URL
     * @param aLMATOWAURLWindowName name of frame that is used for all WA links
     * @param aWAAccessSERVLETAccount WA account, <code>null</code> if no account is given
     * @param aI18NKey i18n key of menu text
     */
    public ListservReportsMenu(final String aHostName, final String aLMATOWAURL, final String aLMATOWAURLWindowName, final String aWAAccessSERVLETAccount, final String aI18NKey)
    {
        // base menu text with placeholder for hostname is not needed here -> nested menu 
    	super("menu.listservReports.menuName", "svg:menu.listserv", aI18NKey, false);
        
        // initialize ID
        // Normal menu: ID_FOR_NORMAL_MENU
        // Admin menu: hostname is appended to ID_PREFIX_FOR_ADMIN_MENU
        if (aHostName == null) {
        	mID = ID_FOR_NORMAL_MENU;
        } else {
        	// This uses the same ID scheme as ListservMenu but with its own prefix. For host
        	// "hostA" the ID is "LUIListservReportsMenu-hostA", which differs from the parent
        	// menu's ID for the same host.
        	mID = ID_PREFIX_FOR_ADMIN_MENU + aHostName;
        }

        // initialize nested items of ListservReportsMenu

        // server usage
        addItem(new ListservMenuItem("menu.listservReports.usage", ListservMenuItem.addTargetParamToWAAccessURL(aLMATOWAURL, "serverUsage"), aLMATOWAURLWindowName, mID, aWAAccessSERVLETAccount, aHostName) {
            // The fixed ID does not depend on the text key, mirroring the items in ListservMenu.
            @Override
            public synchronized String getID() { return USAGE; }
        });
        // virus&spam
        addItem(new ListservMenuItem("menu.listservReports.virusSpam", ListservMenuItem.addTargetParamToWAAccessURL(aLMATOWAURL, "virusSpam"), aLMATOWAURLWindowName, mID, aWAAccessSERVLETAccount, aHostName) {
            @Override
            public synchronized String getID() { return VIRUS_SPAM; }
        });
        // server activity
        addItem(new ListservMenuItem("menu.listservReports.activity", ListservMenuItem.addTargetParamToWAAccessURL(aLMATOWAURL, "serverActivity"), aLMATOWAURLWindowName, mID, aWAAccessSERVLETAccount, aHostName) {
            @Override
            public synchronized String getID() { return ACTIVITY; }
        });
    }

    /**
     *  Get ID of this menu. 
     * @return ID of menu to distinguish admin's menus
     */
    @Override
    public synchronized String getID()
    {
        // For admin menus the ID includes the hostname.
        return mID;
    }
}
