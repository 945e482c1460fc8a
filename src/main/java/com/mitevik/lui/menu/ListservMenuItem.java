package com.mitevik.lui.menu;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ListservPasswordAction;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.form.ListservPasswordForm;
import com.mitevik.lui.hubplugin.it019.model.PluginMain;
import com.mitevik.lui.model.CacheScopeHubSettings;
import com.mitevik.lui.model.LUIMessagePageContent;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ScopeLevelListservConnector;
import com.mitevik.lui.model.it019.User;

import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;

/**
 * Specific menu item for listserv menu.
 * <p>
 * This menu item implements its action in getURLForSelectedItem method
 * 
 */
public abstract class ListservMenuItem extends MenuItem
{
    /** account address whose Web Access is invoked by this menu item */
	private final String mWAAccountAddress;
    /** host name under which menu is registered - null for no-host based account */
	private final String mHostName;

	/**
	 * Constructor (make menu item for Listserv Menu).
	 *  
	 * @param aI18NKey i18n
	 * @param aWAAccessSERVLETURL WA SERVLET URL
	 * @param aWAWindowName name of frame - all links into WA must use the same name
	 * @param aParentMenuID ID of parent menu
	 * @param aWAAccountAddress account in WA, <code>null</code> if no account is given
	 * @param aHostName hostname for an admin menu, <code>null</code> for a no-host based menu
	 */
	protected ListservMenuItem(final String aI18NKey, final String aWAAccessSERVLETURL, final String aWAWindowName, final String aParentMenuID, final String aWAAccountAddress, final String aHostName)
	{
		// The URL may still contain the "#TICKET#" placeholder added by
		// addBaseParamsToWAAccessURL. It is replaced only when the item is selected.
		super(aI18NKey, aWAAccessSERVLETURL, PulldownMenuItemBase.URLType.HREF, null, aWAWindowName, "app.alert.waWindowBlocked", "svg:menu.listserv", aParentMenuID);
		
		mWAAccountAddress = aWAAccountAddress;
		mHostName = aHostName;
	}

    /**
     * @see MenuItem#getURLForSelectedItem(ActionMapping, HttpServletRequest, HttpServletResponse)
     */
    @Override
    public synchronized String getURLForSelectedItem(final ActionMapping aMapping, final HttpServletRequest aRequest, final HttpServletResponse aResponse)
    {
    	final HttpSession lagSession = aRequest.getSession();
    	
    	// The session must already hold a User under User.SESSION_KEY, because it is dereferenced
    	// below without a null check.
    	final User lagUser = (User)lagSession.getAttribute(User.SESSION_KEY);
    	
		// url for returning to the place where user is now - needed in case ListservPasswordAction redirects request via listservpassword.jsp and then comes back to the main menu
		final String lagMainMenuURL =  "/mainMenu.do?id=" + Util.encodeURLString(getFullID()) + "&pwuserinput";
    	
    	// check if user is admin or not - only admins can manage hosts
    	if (lagUser.isAdmin()) {
    		// admin: access via host mapping
    		return getURLForAdmin(super.getURLForSelectedItem(aMapping, aRequest, aResponse), mHostName, lagMainMenuURL, aMapping, lagSession, aRequest, aResponse);
    	} else if (!new CacheScopeHubSettings(lagUser).ismWAAccessAllowed()) {
    		// WA access not allowed for user
    		
            final String lagTitleKey = "app.title.waNoLongerLinked";
            // A non-admin whose scope no longer allows WA access gets a message page URL instead
            // of a WA link.
            final String lagMessageContent = LUIMain.getBundle(lagSession).getString("app.msg.waNoLongerLinked");
            return prepareWANoLongerLinkedMessage(lagTitleKey, lagMessageContent, aMapping, lagSession, aRequest, aResponse);
    	} else 
    	{
        	// A normal user gets a ticket for this item's own account. The hostname is passed as
        	// null because only the admin path looks up passwords by host.
        	return getURLWithReplacedTicket(super.getURLForSelectedItem(aMapping, aRequest, aResponse), mWAAccountAddress, null, lagMainMenuURL, aMapping, lagSession, aRequest, aResponse);
    	}
    }

    /**
     * Get url for menu item in Listserv Admin Menu
   	 * 
     * @param aURL URL of the menu item
     * @param aHostname hostname of the LISTSERV server
     * @param aMainMenuURL URL for returning to the place where user is now - needed in case ListservPasswordAction redirects request via listservpassword.jsp and then comes back to the main menu
     * @param aMapping {@link ActionMapping}
     * @param aSession session holding user object of scope that displays this menu instance    
     * @param aRequest {@link HttpServletRequest} - needed for encoding redirect url
     * @param aResponse {@link HttpServletResponse} - needed for url encoding
     * @return url for menu item 
     */
    public static String getURLForAdmin(String aURL, String aHostname, String aMainMenuURL, ActionMapping aMapping, HttpSession aSession, HttpServletRequest aRequest, HttpServletResponse aResponse)
    {
    	final HUBRegLocal lagHUBRegistry = LUIMain.getHubRegistry();
        
        // get interface link of the host from the hub registry; if there is none, the link is removed

        final String lagWAInterfaceCacheID = (String)lagHUBRegistry.get(HUBReg.Key.INTERFACE_LINKS.subkey(aHostname), HUBReg.Entry.INTERFACE_LINK_URL);

        // The host has no interface link in the hub registry, so the result is the message page
        // naming that host instead of a WA link.
        if (lagWAInterfaceCacheID == null) {
            // --- separate message: host is not in HUB Registry, however it is still referenced by admin in LUI ---
    		final String lagTitleKey = "app.title.waNoLongerLinked";
    		final String lagMessageContent = Util.format(LUIMain.getBundle(aSession), "app.msg.waNoLongerLinkedForAdmin", new Object[] {aHostname});
    		return prepareWANoLongerLinkedMessage(lagTitleKey, lagMessageContent, aMapping, aSession, aRequest, aResponse);
		} else {
            // hub registry has mapping
            
            // get admin mapping of the host (account address used for the ticket)
            final String lagWAListAddress = (String)lagHUBRegistry.get(HUBReg.Key.ADMIN_MAPPINGS, HUBReg.Entry.make(aHostname));                
     		
            // store data into session in order to have access to it from list maintenance actions
    		MainMenu lagMainMenu = (MainMenu)aSession.getAttribute(MainMenu.SESSION_KEY);
    		// The main menu is created lazily and stored in the session, so list maintenance
    		// actions can read the WA access data later.
    		if (lagMainMenu == null) {
    			lagMainMenu = new MainMenu(aSession);
    			aSession.setAttribute(MainMenu.SESSION_KEY, lagMainMenu);
    		}
    		lagMainMenu.setCurrentWAAccessDataForAdmin(lagWAInterfaceCacheID, lagWAListAddress);
            
            // The ticket is made for the host's admin-mapping account, not for the account the
            // menu item was built with.
            return getURLWithReplacedTicket(aURL, lagWAListAddress, aHostname, aMainMenuURL, aMapping, aSession, aRequest, aResponse);
        }        
    }
    	
    /**
     * Get url of menu item (ticket literal in the url is replaced by generated ticket).
	 * Ticket is needed for connection with Listserv WA. Generating ticket may raise a redirection for entering listserv password (via aMapping to the jsp page).
     * <p>
     * Method assumes that given url contains ticket literal <code>#TICKET#</code> which is replaced by real ticket.
     * In case of <code>{@link ListservConnection.BadListservPasswordException}</code> (invalid password to LISTSERV) the method returns URL of "listservPassword" page
  	 * 
     * @param aURL URL of the menu item
     * @param aWAAccountAddress account under which this url is modified, <code>null</code> if no ticket is needed
     * @param aHostname hostname to find password for admin from {@link ListservPasswordAction#sCachedAdminListservPasswords}, <code>null</code> for a host-independent menu
     * @param aMainMenuURL url for returning to the place where user is now - needed in case {@link ListservPasswordAction} redirects request via listservpassword.jsp and then comes back to the main menu
     * @param aMapping {@link ActionMapping}
     * @param aSession session holding user object of scope that displays this menu instance    
     * @param aRequest {@link HttpServletRequest} - needed for encoding redirect url
     * @param aResponse {@link HttpServletResponse} - needed for url encoding
     * @return url with replaced ticket
     */
    public static String getURLWithReplacedTicket(String aURL, String aWAAccountAddress, String aHostname, String aMainMenuURL, ActionMapping aMapping, HttpSession aSession, HttpServletRequest aRequest, HttpServletResponse aResponse)
    {
        // prepare ticket (if needed only)
    	if (aWAAccountAddress == null) {
    		// no account - no ticket needed
    		return aURL.replace("#TICKET#", "");
    	} else {
            // Outcomes of this try: a bad password leads to the password page, no defined LISTSERV
            // leads to errorEx with its reason key, and a communication failure leads to errorEx
            // with a fixed key.
            try {
                String lagWAPassword;

                User lagUser = (User)aSession.getAttribute(User.SESSION_KEY);

                // get appropriate WA connection
                if (lagUser.isAdmin()) {
                	// get user's password for server from cache 
                	assert aHostname != null;
        			// Admin passwords are cached per hostname, while normal user passwords are
        			// cached per user ref.
        			lagWAPassword = ListservPasswordAction.sCachedAdminListservPasswords.get(aHostname);
        			// for admin, user object belonging to hostname must be used to get connection
    	            lagUser = getUserForListservHost(aHostname);
                } else {
                	// normal user - get user's password from cache 
        			lagWAPassword = ListservPasswordAction.sCachedListservPasswords.get(lagUser.getmRef());
                }

    			// Even with no cached password a ticket request is still made, using this
    			// placeholder password.
    			if (lagWAPassword == null) {
    				// DUMMY PASSWORD in order to make ticket
    				lagWAPassword = "dummy";
    			}

                // create connection for generating ticket purpose
                String lagTicket = null; 
                try {
                    // For admins, lagUser here is the user mapped to the host, which
                    // getUserForListservHost may return as null.
                    final ScopeLevelListservConnector lagConnector = ScopeLevelListservConnector.getConnector(lagUser);
                    lagTicket = new ListservConnection(
                            lagConnector.getmListAdminConnection(),
                            aWAAccountAddress,
                            lagWAPassword
                    ).getTCPGUITicket(0);
                } catch (ListservConnection.MissingListservPasswordException e) {
                	// no ticket available
                }

                // replace ticket in URL
                return aURL.replace("#TICKET#", lagTicket != null ? lagTicket : "not_a_ticket");
            } catch (ListservConnection.BadListservPasswordException e) {
                // exception - user has entered invalid LISTSERV password

                // save password form into user's session for future reuse
                aSession.setAttribute("listservPasswordForm", new ListservPasswordForm(aMainMenuURL, aHostname));

                // get resulting path of listservpassword action
                final String lagPathString = aRequest.getContextPath() + aMapping.findForward("listservPassword").getPath();
                // pass on the "pwuserinput" parameter if it was given
                final String lagURLQueryString = aRequest.getParameter("pwuserinput") != null ? "?pwuserinput" : "";

                // encodeURL adds the session ID when the client does not use cookies.
                return aResponse.encodeURL(lagPathString + lagURLQueryString);
            } catch (ListservConnection.NoListservDefinedException e) {
                // The errorEx page reads the reason key from this session attribute.
                aSession.setAttribute(LoginAction.SESSION_KEY_ERROR_EX_MESSAGE, e.mReasonKey);

                return aResponse.encodeURL(aRequest.getContextPath() + aMapping.findForward("errorEx").getPath());
            } catch (ListservConnection.LISTSERVCommunicationFailedException e) {
                aSession.setAttribute(LoginAction.SESSION_KEY_ERROR_EX_MESSAGE, "app.err.unableToTalkToLISTSERV");

                return aResponse.encodeURL(aRequest.getContextPath() + aMapping.findForward("errorEx").getPath());
            }
        }
    }
    
    /**
     * Get user with given hostname. This user has correct properties setttings in registry to create connections.
     * @param aHostname hostname
     * @return user, <code>null</code> if none is found or the user list is not accessible
     */
    public static User getUserForListservHost(final String aHostname)
    {
        final HUBRegLocal lagHUBRegistry = LUIMain.getHubRegistry(); 
        
        // This is a linear scan over all hub users, and the first user whose LISTSERV host equals
        // aHostname wins. aHostname must not be null, since equals is called on it.
        for(final Iterator lagIter = RegistryHub.getUserList().userIterator(); lagIter.hasNext(); ) {
        	final com.mitevik.hub.adminui.User lagTestedUser = (com.mitevik.hub.adminui.User)lagIter.next();
        	// for every user, pick up its ListservHost
        	try {
				final String lagTestedListservHost = (String)PluginMain.getRegistryValueForUser(lagTestedUser, lagHUBRegistry, HUBReg.Entry.LISTSERV_HOST);
				// compare ListservHost with the given
				if (aHostname.equals(lagTestedListservHost)) {
		        	// if they match, the correct user is found
	            	return LUIMain.getUserCache().getUser(lagTestedUser.getmSeqNo());
				}
			} catch (ZXObjectStoreException e) {
				// A store or remote failure on any single user ends the whole search with null
				// instead of trying the remaining users.
				LUIMain.sLogger.logAndNotify("Unable to access user list: "+Util.getStackTrace(e));
	        	return null;
			} catch (ZXRemoteException e) {
				LUIMain.sLogger.logAndNotify("Unable to access user list: "+Util.getStackTrace(e));
	        	return null;
			}
            
        }
        // no user found for this hostname
        return null;
    }
    
    /**
     * Store message about wa no longer linked into session accessible by external-message action after redirection.
     * @param aTitleKey title key
     * @param aMessageContent message text
     * @param aMapping mapping which maps to external-message action
     * @param aSession session
     * @param aRequest request
     * @param aResponse response
     * @return url for external-message action
     */
    public static String prepareWANoLongerLinkedMessage(final String aTitleKey, final String aMessageContent, final ActionMapping aMapping, final HttpSession aSession, final HttpServletRequest aRequest, final HttpServletResponse aResponse){
    	// The page content gets the fixed value "home" along with the title and message.
    	final LUIMessagePageContent lagMessageContent = new LUIMessagePageContent(aTitleKey, "home", aMessageContent);
    	//store message into session and redirect to external-message action via struts config
		aSession.setAttribute(LUIMessagePageContent.SESSION_KEY, lagMessageContent);
        //prepare url for redirection
        return aResponse.encodeURL(aRequest.getContextPath() + aMapping.findForward("messageExternal").getPath());
    }

    /**
     * Add Web Access base attributes (LMATOWA action, window name and, if given, account address) into LISTSERV WA access url.<br>
     * If the window name is not known, the url is returned unchanged.
     * @param aURL URL connected with WebAccess servlet 
     * @param aAccount account address, <code>null</code> otherwise
     * @param aSession session
     * @return url with added base attributes
     */
    public static String addBaseParamsToWAAccessURL(final String aURL, final String aAccount, final HttpSession aSession){
		String lagURLModification = aURL;
		// get name of WA window
		final String lagWAWindowName = GroupLoginForm.getWindowName(aSession);
		
		// With no window name in the session nothing is appended, not even the account.
		if (lagWAWindowName != null) {
			final boolean lagHasAccount = aAccount != null;
			// modify url (ticket placeholder and account address parameter only if account is given)
			lagURLModification += "?LMATOWA&X="+(lagHasAccount ? "#TICKET#" : "")+"-"+Util.encodeURLString(lagWAWindowName);
			if (lagHasAccount) {
				lagURLModification += "&Y="+Util.encodeURLString(aAccount);
			}
		}
		return lagURLModification;
    }
    
    /**
     * Add target parameter into LISTSERV WA access url.
     * @param aURL URL connected with WebAccess servlet 
     * @param aTarget target of wa link
     * @return url with added target parameter
     */
    public static String addTargetParamToWAAccessURL(final String aURL, final String aTarget){
		// This appends with "&", so aURL is expected to already carry a query string such as the
		// one addBaseParamsToWAAccessURL adds.
		return aURL + "&target="+Util.encodeURLString(aTarget);
    }
    
    /**
     * Get name under which the WA frame is opened.<br>
     * The name is generated once and kept in the session.
     * @param aSession session
     * @return name of LISTSERV frame
     */
    public static String getWAWindowNameFromSession(final HttpSession aSession){
		// get name of WA window
		String lagResult = (String)aSession.getAttribute(GroupLoginForm.SESSION_KEY_WA_WINDOW_NAME);
		// The name is "WA" followed by the current time in milliseconds. It is generated only once
		// per session, and later calls return the stored value.
		if (lagResult == null) {
			// -> generate window name
			lagResult = "WA" + new Date().getTime();
			// -> store into session for future calls
			aSession.setAttribute(GroupLoginForm.SESSION_KEY_WA_WINDOW_NAME, lagResult);
		}
		return lagResult;
    }
}
