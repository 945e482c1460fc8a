package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.User;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.hubplugin.it019.model.PluginMain;

import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Stores details about an interface link to a Listserv host and its web admin installation.
 * 
 */
public class WAInterfaceLinkForm extends ActionForm {

	/**
	 * The name this ActionForm is registered under.
	 */
	public static final String NAME = "lui19WAInterfaceLinkForm";


	/**
	 * The Listserv host of the link.
	 */
	private String mListservHost;

	/**
	 * true if the form was initialized for creating a new link.
	 */
	private boolean mNewLink;

	/**
	 * Listserv hosts used by the accounts for which no interface link exists yet, sorted by host name.
	 */
	private TreeSet<ZListservHostInfo> mMappableHosts = new TreeSet<ZListservHostInfo>(
			(o1, o2) -> (o1.mHost.compareTo(o2.mHost)));

	/**
	 * The postmaster address for the Listserv host.
	 */
	private String mPostmasterAddress;

	/**
	 * The password of the account mPostmasterAddress. Set in initForm to an empty string if none is passed.
	 */
	private String mPostmasterPassword;

	/**
	 * The Listserv host's TCP/IP port. Set in initForm to 2306 if none is passed.
	 */
	private String mTCPGUIPort;

	/**
	 * The link to the web admin interface of the Listserv host.
	 */
	private String mWAAccessURL;

	/**
	 * The link to the web admin interface on the LUI server. May also be null.
	 */
	private String mLUIAccessURL;

	/**
	 * If true, the link should only be deleted from the list.
	 */
	private boolean mDeleteFromListOnly;

	/**
	 * If true, the link of another instance may be overwritten.
	 */
	private boolean mOverwriteOtherInstance;

	/**
	 * True if a previous attempt to delete the link was not successful.
	 */
	private boolean mPreviousDeleteNotSuccessful;

	/**
	 * Listserv host name used for a new link.
	 */
	public static final String HOST_NAME_FOR_NEW_LINK = "";

	/**
	 * Access URL that indicates that a new link should be created.
	 */
	public static final String ACCESS_URL_FOR_NEW_LINK = "";


	// **********************************************************************************************
	//
	// Form initialization
	//
	// **********************************************************************************************


	/**
	 * Initializes the form with an interface link that should be edited by the user. If the passed access
	 * URL is an empty string, we assume that the user selected the menu option to create a new link and
	 * collect the Listserv hosts that can still be linked.
	 * @param aListservHost			Listserv host of the link, if any
	 * @param aListservAccessURL	the access URL of the web admin interface, blank if we want to create a new link
	 * @param postmasterAddress		Listserv host's postmaster address, null if none
	 * @param postmasterPassword	password for logging on as the postmaster, null if none
	 * @param anAdminPort			TCP/IP port of the Listserv host, null if none
	 * @param anAccessURL			link to the web admin interface on the LUI server
	 * @throws ZXObjectStoreException in case we cannot retrieve a list of existing Listserv hosts from the
	 * 								  main registry
	 * @throws ZXRemoteException in case we cannot retrieve a list of existing Listserv hosts from the
	 * 								  main registry
	 */
	@SuppressWarnings("unchecked")
	public void initForm(String aListservHost, String aListservAccessURL, String postmasterAddress,
			String postmasterPassword, String anAdminPort, String anAccessURL) throws ZXObjectStoreException,
			ZXRemoteException {
		mListservHost = aListservHost;
		mWAAccessURL = aListservAccessURL;
		mLUIAccessURL = anAccessURL;
		// Null postmaster address and password become empty strings, and a null port becomes
		// "2306". Validation and the setters then work on non-null values.
		mPostmasterAddress = (postmasterAddress == null) ? "" : postmasterAddress;
		mPostmasterPassword = (postmasterPassword == null) ? "" : postmasterPassword;
		mTCPGUIPort = (anAdminPort == null) ? "2306" : anAdminPort;
		// A new link is detected by comparing the access URL with HOST_NAME_FOR_NEW_LINK. A null
		// access URL gives false here and is treated as editing an existing link.
		mNewLink = HOST_NAME_FOR_NEW_LINK.equals(mWAAccessURL);
		if (mNewLink) {
			// Collect the Listserv hosts used by the accounts
			mMappableHosts.clear();
			HUBReg hubreg = new HUBReg(RegistryHub.getMainRegistry());
			UserList userList = RegistryHub.getUserList();
			TreeSet<String> hostNames = new TreeSet<String>();
			for (Iterator iter = userList.userIterator(); iter.hasNext();) {
				User user = (User) iter.next();
				String listservHost = (String) PluginMain.getRegistryValueForUser(user, hubreg, HUBReg.Entry.LISTSERV_HOST);
				// The first account seen for a host name supplies that host's postmaster, password
				// and port. Later accounts with the same name are skipped.
				if (listservHost != null && (! hostNames.contains(listservHost))) {
					// Add new Listserv host info to the mapping list
					hostNames.add(listservHost);
					java.lang.String postmaster = (java.lang.String) PluginMain.getRegistryValueForUser(user, hubreg,
							HUBReg.Entry.LISTSERV_POSTMASTER_ACCOUNT);
					java.lang.String password = (java.lang.String) PluginMain.getRegistryValueForUser(user, hubreg,
							HUBReg.Entry.LISTSERV_POSTMASTER_PASSWORD);
					java.lang.String port = (java.lang.String) PluginMain.getRegistryValueForUser(user, hubreg,
							HUBReg.Entry.LISTSERV_TCPGUI_PORT);
					// The host is stored lower-cased. Because the set compares only mHost, a
					// repeat differing only in case is not added, and the first entry's details
					// are kept.
					mMappableHosts.add(new ZListservHostInfo(listservHost.toLowerCase(),
							(postmaster == null) ? "" : postmaster,
							(password == null) ? "" : password,
							(port == null) ? "2306" : port));
				}
			}

			// Remove all hosts that already have an interface link
			for (Iterator iterator = mMappableHosts.iterator(); iterator.hasNext();) {
				ZListservHostInfo listservHost = (ZListservHostInfo) iterator.next();
				// The interface link is looked up under the lower-cased host name, matching how
				// mHost was stored.
				if (hubreg.get(HUBReg.Key.INTERFACE_LINKS.subkey(listservHost.mHost), HUBReg.Entry.INTERFACE_LINK_URL) != null)
					iterator.remove();
			}

		}
	}


	public Iterator<ZListservHostInfo> getMappableHosts() {
		return mMappableHosts.iterator();
	}


	// **********************************************************************************************
	//
	// Form verification
	//
	// **********************************************************************************************


	/**
	 * Resets the delete-from-list-only flag.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Only this flag is reset before the request is populated. An unchecked HTML checkbox is
		// not submitted, so without this reset the flag could never become false again. The other
		// boolean flags keep their previous values.
		mDeleteFromListOnly = false;
	}

	/**
	 * Validates the form data.
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {

		// Verify postmaster account and TCP/IP port only if the user pressed the "Ok" button.
		if (request.getParameter("ok") != null) {
			ActionErrors errors = new ActionErrors();
			if (! MailUtil.isValidMailAddress(mPostmasterAddress)) {
				errors.add("errors", new ActionError("plugin/LUI19/editWAInterfaceLink.err.invalidEMail"));
				errors.add("mPostmasterAddress", new ActionError("plugin/LUI19/app.err.fieldMarker"));
			}
			// Any integer from 1 to 65535 is accepted. "0", "-1", "65536" and "abc" all give the same invalid-port
			// error. An address error and a port error can be reported together.
			try {
				int port = Integer.parseInt(mTCPGUIPort);
				if (port <= 0 || port > 65535) {
					errors.add("errors", new ActionError("plugin/LUI19/editWAInterfaceLink.err.invalidPort"));
					errors.add("mTCPGUIPort", new ActionError("plugin/LUI19/app.err.fieldMarker"));
				}
			}
			catch (NumberFormatException e) {
				errors.add("errors", new ActionError("plugin/LUI19/editWAInterfaceLink.err.invalidPort"));
				errors.add("mTCPGUIPort", new ActionError("plugin/LUI19/app.err.fieldMarker"));				
			}
			// Header and footer are added only when there is at least one error. Otherwise the
			// method falls through and returns null.
			if (! errors.empty()) {
				errors.add("header", new ActionError("plugin/LUI19/app.err.header"));
				errors.add("footer", new ActionError("plugin/LUI19/app.err.footer"));
				return errors;
			}
		}

		return null;
	}


	// **********************************************************************************************
	//
	// Simple getters and setters
	//
	// **********************************************************************************************


	public boolean ismNewLink() {
		return mNewLink;
	}

	/**
	 * @return the mListservHost
	 */
	public String getmListservHost() {
		return mListservHost;
	}


	/**
	 * @param mListservHost the mListservHost to set
	 */
	public void setmListservHost(String mListservHost) {
		this.mListservHost = mListservHost;
	}


	/**
	 * @return the mPostmasterAddress
	 */
	public String getmPostmasterAddress() {
		return mPostmasterAddress;
	}


	/**
	 * @param mPostmasterAddress the mPostmasterAddress to set
	 */
	public void setmPostmasterAddress(String mPostmasterAddress) {
		this.mPostmasterAddress = mPostmasterAddress;
	}


	/**
	 * @return the mPostmasterPassword
	 */
	public String getmPostmasterPassword() {
		return mPostmasterPassword;
	}


	/**
	 * @param mPostmasterPassword the mPostmasterPassword to set
	 */
	public void setmPostmasterPassword(String mPostmasterPassword) {
		this.mPostmasterPassword = mPostmasterPassword;
	}


	/**
	 * @return the mTCPGUIPort
	 */
	public String getmTCPGUIPort() {
		return mTCPGUIPort;
	}


	/**
	 * @param mTCPGUIPort the mTCPGUIPort to set
	 */
	public void setmTCPGUIPort(String mTCPGUIPort) {
		this.mTCPGUIPort = mTCPGUIPort;
	}


	/**
	 * @return the mWAAccessURL
	 */
	public String getmWAAccessURL() {
		return mWAAccessURL;
	}


	/**
	 * @param mWAAccessURL the mWAAccessURL to set
	 */
	public void setmWAAccessURL(String mWAAccessURL) {
		this.mWAAccessURL = mWAAccessURL;
	}


	/**
	 * @return the mLUIAccessURL
	 */
	public String getmLUIAccessURL() {
		return mLUIAccessURL;
	}


	/**
	 * @param mLUIAccessURL the mLUIAccessURL to set
	 */
	public void setmLUIAccessURL(String mLUIAccessURL) {
		this.mLUIAccessURL = mLUIAccessURL;
	}


	/**
	 * @return the mDeleteFromListOnly
	 */
	public boolean ismDeleteFromListOnly() {
		return mDeleteFromListOnly;
	}


	/**
	 * @param mDeleteFromListOnly the mDeleteFromListOnly to set
	 */
	public void setmDeleteFromListOnly(boolean mDeleteFromListOnly) {
		this.mDeleteFromListOnly = mDeleteFromListOnly;
	}


	/**
	 * @return the mOverwriteOtherInstance
	 */
	public boolean ismOverwriteOtherInstance() {
		return mOverwriteOtherInstance;
	}


	/**
	 * @param mOverwriteOtherInstance the mOverwriteOtherInstance to set
	 */
	public void setmOverwriteOtherInstance(boolean mOverwriteOtherInstance) {
		this.mOverwriteOtherInstance = mOverwriteOtherInstance;
	}


	/**
	 * @return the mPreviousDeleteNotSuccessful
	 */
	public boolean ismPreviousDeleteNotSuccessful() {
		return mPreviousDeleteNotSuccessful;
	}


	/**
	 * @param mPreviousDeleteNotSuccessful the mPreviousDeleteNotSuccessful to set
	 */
	public void setmPreviousDeleteNotSuccessful(boolean mPreviousDeleteNotSuccessful) {
		this.mPreviousDeleteNotSuccessful = mPreviousDeleteNotSuccessful;
	}


	/**
	 * Stores the name of a Listserv host together with the address and password of its postmaster
	 * and its TCP/IP port.
	 */
	public static class ZListservHostInfo {

		/**
		 * The name of the Listserv host.
		 */
		public final String mHost;

		/**
		 * The postmaster account for the Listserv host or an empty string if none is known.
		 */
		public final String mPostmasterAddress;

		/**
		 * The password of the account mPostmasterAddress or an empty string if none is known.
		 */
		public final String mPostmasterPassword;

		/**
		 * The Listserv host's TCP/IP port.
		 */
		public final String mTCPGUIPort;

		/**
		 * All four fields are final and set only here. The caller in initForm passes empty strings
		 * and "2306" in place of nulls.
		 */
		public ZListservHostInfo(String aHost, String aPostmasterAddress, String aPostmasterPassword, String aTCPGUIPort) {
			mHost = aHost;
			mPostmasterAddress = aPostmasterAddress;
			mPostmasterPassword = aPostmasterPassword;
			mTCPGUIPort = aTCPGUIPort;
		}
	}


}
