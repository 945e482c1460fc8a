package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.Identity;
import com.mitevik.hub.adminui.User;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.hubplugin.it019.model.PluginMain;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;

/**
 * Edits the mapping from an account/identity/Listserv admin host to a Web admin address.
 *
 */
public class WAAccountMappingForm extends ActionForm implements ChangeAware {

	/**
	 * The name this ActionForm is registered under.
	 */
	public static final String NAME = "lui19WAAccountMappingForm";

	/**
	 * Sequence no. that is put into the mUserSeqNo and/or mIdentitySeqNo property in order to
	 * indicate that no account/identity is selected, e.g. when a new mapping should be created.
	 */
	public static final int SEQ_NO_FOR_NEW_MAPPING = -1;

	// Prefixes added before sequence nos. / host names when they are encoded as a String value for the
	// selected option in the accountToMap property. The string values are decoded again in the
	// setAccountToMap method.
	public static final String ACCOUNT_PREFIX = "account-";
	public static final String IDENTITY_PREFIX = "identity-";
	public static final String ADMIN_HOST_PREFIX = "admin-";


	// Properties for editing the object to map and the e-mail address it is mapped to

	/**
	 * Sequence no. of the account to map, SEQ_NO_FOR_NEW_MAPPING if none.
	 */
	private int mUserSeqNo;

	/**
	 * Sequence no. of the identity to map, SEQ_NO_FOR_NEW_MAPPING if none.
	 */
	private int mIdentitySeqNo;

	/**
	 * The Listserv host whose admin account should be mapped, null if none.
	 */
	private String mAdminHost;

	/**
	 * The e-mail address the selected object is mapped to.
	 */
	private String mEMailAddress;

	/**
	 * True if the form was initialized without any object, i.e. for creating a new mapping.
	 */
	private boolean mNewMapping;


	// Properties for editing the object to map

	/**
	 * The list of accounts for which a mapping can be added, i.e., accounts that do not have an identity
	 * and for which no mapping exists yet.
	 */
	private TreeSet<User> mListOfUsersWithoutIdentity;

	/**
	 * The account which has been selected for the mapping, if any.
	 */
	private User mSelectedUser;

	/**
	 * The list of identities for which no mapping exists yet.
	 */
	private TreeSet<Identity> mListOfIdentities;

	/**
	 * The identity which has been selected for the mapping, if any.
	 */
	private Identity mSelectedIdentity;

	/**
	 * Listserv hosts used by the accounts for which no admin mapping exists yet.
	 */
	private TreeSet<java.lang.String> mListOfAdminHosts;


	/**
	 * The Listserv host which has been selected for the mapping, if any.
	 */
	private String mSelectedAdminHost;


	/**
	 * Set once the user has changed data in this form.
	 */
	private boolean mChanged;


	// **********************************************************************************************
	//
	// Initialization of the form
	//
	// **********************************************************************************************

	/**
	 * Initializes the form with the data of the passed mapping.
	 * @param anUserSeqNo				sequence no. of the account to map, negative if not applicable
	 * @param anIdentitySeqNo           sequence no. of the identity to map, negative if not applicable
	 * @param aListservHostName			Listserv host whose admin account is mapped, if any
	 * @param anUnsubscribeEMailAddress	e-mail address of the mapping or null if not yet specified
	 * @throws ZXObjectStoreException if we cannot access the main registry to get a list of the accounts
	 * @throws ZXRemoteException if we cannot access the main registry to get a list of the accounts
	 */
	public void initForm(int anUserSeqNo, int anIdentitySeqNo, String aListservHostName, String anUnsubscribeEMailAddress)
			throws ZXObjectStoreException, ZXRemoteException {
		// The three keys are stored exactly as passed. At most one of them is meant to identify
		// the mapped object, and the branches below give the account precedence over the identity,
		// and the identity over the admin host.
		this.mUserSeqNo = anUserSeqNo;
		this.mIdentitySeqNo = anIdentitySeqNo;
		this.mAdminHost = aListservHostName;
		this.mEMailAddress = anUnsubscribeEMailAddress;

		// A new mapping only when no account, no identity and no admin host is given. Passing any
		// one of them opens the form for editing that existing mapping.
		mNewMapping = (mUserSeqNo == SEQ_NO_FOR_NEW_MAPPING) && (mIdentitySeqNo == SEQ_NO_FOR_NEW_MAPPING) && (mAdminHost == null);

		// Clear any previous selection
		mSelectedUser = null;
		mSelectedIdentity = null;
		mSelectedAdminHost = null;

		// For a new mapping, offer the accounts/identities/Listserv hosts that can still be mapped
		if (mNewMapping) {
			// The choice lists are built only here and when validateForm rebuilds them. getUsers,
			// getIdentities and getAdminHosts rely on initForm having run for a new mapping.
			initListOfUsers();
		}
		else {
			// No dialog - just load the object to edit
			if (mUserSeqNo > SEQ_NO_FOR_NEW_MAPPING)
				mSelectedUser = RegistryHub.getUserList().getUser(mUserSeqNo);
			else if (mIdentitySeqNo > SEQ_NO_FOR_NEW_MAPPING)
				mSelectedIdentity = RegistryHub.getIdentityList().get(mIdentitySeqNo);
			else
				mSelectedAdminHost = mAdminHost;
		}
	}


	/**
	 * Initializes the lists of accounts, identities and Listserv hosts that have no mapping yet.
	 * @throws ZXObjectStoreException if we cannot access the main registry to get a list of the accounts
	 * @throws ZXRemoteException if we cannot access the main registry to get a list of the accounts
	 */
	private void initListOfUsers() throws ZXObjectStoreException, ZXRemoteException {
		HUBReg hubreg = new HUBReg(RegistryHub.getMainRegistry());

		// Init list of accounts without identity and without mapping
		mListOfUsersWithoutIdentity = new TreeSet<User>();
		Iterator iter = RegistryHub.getUserList().userIterator();
		while (iter.hasNext()) {
			User user = (User) iter.next();
			// A negative identity sequence number on the account means it has no identity.
			// Accounts that have one are mapped through their identity instead.
			if ((user.getmIdentitySeqNo() < 0) && (
					hubreg.get(HUBReg.Key.ACCOUNT_TO_WA_ADDRESS_MAPPINGS, HUBReg.Entry.make(Integer.valueOf(user.getmSeqNo()))) == null))
				// Add the user only if the account has no identity and no mapping exists for it
				mListOfUsersWithoutIdentity.add(user);
		}

		// Init list of identities without mapping
		mListOfIdentities = new TreeSet<Identity>();
		for (Iterator iter2 = RegistryHub.getIdentityList().iterator(); iter2.hasNext();) {
			Identity ident = (Identity) iter2.next();
			if (hubreg.get(HUBReg.Key.IDENTITY_MAPPINGS, HUBReg.Entry.make(Integer.valueOf(ident.getmSeqNo()))) == null)
				// Add the identity only if no mapping exists for it
				mListOfIdentities.add(ident);
		}

		// Init list of Listserv hosts without admin mapping
		mListOfAdminHosts = getListservHostsInUse(hubreg);
		// Removal goes through the iterator so the set can be pruned while it is walked.
		for (Iterator iter3 = mListOfAdminHosts.iterator(); iter3.hasNext();) {
			String listservHost = (String) iter3.next();
			// The host strings here are the lower-cased names from getListservHostsInUse, so the
			// mapping is looked up under the lower-cased name.
			if (hubreg.get(HUBReg.Key.ADMIN_MAPPINGS, HUBReg.Entry.make(listservHost)) != null)
				// Mapping for this admin host exists already
				iter3.remove();
		}
	}


	/**
	 * Returns a list of all Listserv hosts that show up in any account, in lower case. The hosts are sorted alphabetically.
	 * @param hubreg registry to read the account settings from
	 * @return a tree set with strings and compareTo as the sort criterion
	 * @throws ZXObjectStoreException if we cannot access the registry
	 * @throws ZXRemoteException if we cannot access the registry
	 */
	public static TreeSet<java.lang.String> getListservHostsInUse(com.mitevik.lui.HUBReg hubreg)
			throws ZXObjectStoreException, ZXRemoteException {
		TreeSet<java.lang.String> setOfListservHosts = new TreeSet<java.lang.String>();
		for (Iterator iter = RegistryHub.getUserList().userIterator(); iter.hasNext();) {
			User user = (User) iter.next();
			String listservHost = (String) PluginMain.getRegistryValueForUser(user, hubreg, HUBReg.Entry.LISTSERV_HOST);
			// Names are lower-cased before insertion, so hosts differing only in case collapse
			// into one TreeSet entry, e.g. "Host.A" and "host.a" both give "host.a".
			if (listservHost != null && (! setOfListservHosts.contains(listservHost)))
				setOfListservHosts.add(listservHost.toLowerCase());
		}
		return setOfListservHosts;
	}

	// **********************************************************************************************
	//
	// Basic form operations like change tracking and validity check
	//
	// **********************************************************************************************

	/**
	 * Marks the data of this form as changed by the user. The flag is always set, whatever is passed.
	 * @param aFlag ignored
	 */
	public void setChanged(boolean aFlag) {
		// Once set, the flag is never cleared in this class, so isChanged stays true for the
		// lifetime of the form.
		mChanged = true;
	}

	/**
	 * Returns the flag specifying whether the data of this form has been changed by the user.
	 * @return true if the data has been modified with respect to the data it was initially loaded with
	 */
	public boolean isChanged() {
		return mChanged;
	}


	/**
	 * Looks up the object selected for a new mapping and validates the data entered by the user.
	 * @return the validation errors or null if there are none
	 * @throws ZXObjectStoreException if we cannot access the main registry to get a list of the accounts
	 * @throws ZXRemoteException if we cannot access the main registry to get a list of the accounts
	 */
	 public ActionErrors validateForm()
	 			throws ZXObjectStoreException, ZXRemoteException {
		// For new mappings, look up the account/identity/Listserv host object that has been selected
		if (mNewMapping && (mUserSeqNo > SEQ_NO_FOR_NEW_MAPPING))
			mSelectedUser = RegistryHub.getUserList().getUser(mUserSeqNo);
		else if (mNewMapping && (mIdentitySeqNo > SEQ_NO_FOR_NEW_MAPPING))
			mSelectedIdentity = RegistryHub.getIdentityList().get(mIdentitySeqNo);
		else if (mNewMapping)
			mSelectedAdminHost = ((mAdminHost != null) && getListservHostsInUse(new HUBReg(RegistryHub.getMainRegistry())).contains(mAdminHost)
									? mAdminHost : null);

		// Validate
		ActionErrors errors = null;
		// The selected object is looked up again above because it may have been deleted or mapped
		// since the form was shown. Only the first failing check is reported, so an invalid e-mail
		// address surfaces only after the selection is valid.
		if (mNewMapping && (mUserSeqNo > SEQ_NO_FOR_NEW_MAPPING) && (mSelectedUser == null)) {
			errors = new ActionErrors();
			errors.add("errors", new ActionError("plugin/LUI19/editWAAccountMapping.err.userHasBeenDeleted"));
			// The lists are rebuilt so the redisplayed form offers only objects that can still be
			// mapped.
			errors.add("accountToMap", new ActionError("app.err.fieldMarker"));
			// Update the lists of objects that still lack a mapping
			initListOfUsers();
		}
		else if (mNewMapping && (mIdentitySeqNo > SEQ_NO_FOR_NEW_MAPPING) && (mSelectedIdentity == null)) {
			errors = new ActionErrors();
			errors.add("errors", new ActionError("plugin/LUI19/editWAAccountMapping.err.identityHasBeenDeleted"));
			errors.add("accountToMap", new ActionError("app.err.fieldMarker"));
			// Update the lists of objects that still lack a mapping
			initListOfUsers();
		}
		// No selection at all, as an empty choice list submits, gets the same error.
		else if (mNewMapping && (mUserSeqNo <= SEQ_NO_FOR_NEW_MAPPING) && (mIdentitySeqNo <= SEQ_NO_FOR_NEW_MAPPING) && (mSelectedAdminHost == null)) {
			errors = new ActionErrors();
			errors.add("errors", new ActionError("plugin/LUI19/editWAAccountMapping.err.adminHostNoLongerAvailable"));
			errors.add("accountToMap", new ActionError("app.err.fieldMarker"));
			// Update the lists of objects that still lack a mapping
			initListOfUsers();
		}
		else if (! MailUtil.isValidMailAddress(mEMailAddress)) {
			errors = new ActionErrors();
			errors.add("errors", new ActionError("plugin/LUI19/editWAAccountMapping.err.invalidEMail"));
			errors.add("mEMailAddress", new ActionError("app.err.fieldMarker"));
		}
		
		// Header and footer are added only when there is at least one error. The method returns
		// null, not an empty ActionErrors, when everything is valid.
		if (errors != null) {
			errors.add("header", new ActionError("plugin/LUI19/app.err.header"));
			errors.add("footer", new ActionError("plugin/LUI19/app.err.footer"));
			return errors;
		}
		return null;
	}


	// **********************************************************************************************
	//
	// Form support for operations on an existing object mapping
	//
	// **********************************************************************************************


	// Trivial getters of simple properties

	public Iterator<User> getUsers() {
		return mListOfUsersWithoutIdentity.iterator();
	}


	/**
	 * @return the mSelectedUser
	 */
	public User getmSelectedUser() {
		return mSelectedUser;
	}


	public Iterator<Identity> getIdentities() {
		return mListOfIdentities.iterator();
	}


	/**
	 * @return the mSelectedIdentity
	 */
	public Identity getmSelectedIdentity() {
		return mSelectedIdentity;
	}


	public Iterator<java.lang.String> getAdminHosts() {
		return mListOfAdminHosts.iterator();
	}


	/**
	 * @return the mSelectedAdminHost
	 */
	public java.lang.String getmSelectedAdminHost() {
		return mSelectedAdminHost;
	}


	/**
	 * When neither an account nor an identity is selected, the admin host name is formatted into a
	 * resource text, even if it is null.
	 */
	public java.lang.String getInfoForSelectedObject(ResourceBundle appRes) {
		if (mSelectedUser != null)
			return mSelectedUser.toString();
		else if (mSelectedIdentity != null)
			return mSelectedIdentity.toString();
		else
			return Util.format(appRes, "plugin/LUI19/editWAAccountMapping.msg.adminHostAccountName", new Object[] {mSelectedAdminHost});
	}


	/**
	 * Encodes the mUserSeqNo, mIdentitySeqNo and mAdminHost fields into a single String.
	 * @return ACCOUNT_PREFIX + mUserSeqNo if it is != SEQ_NO_FOR_NEW_MAPPING. Otherwise IDENTITY_PREFIX + mIdentitySeqNo.
	 * If both of these variables are SEQ_NO_FOR_NEW_MAPPING, ADMIN_HOST_PREFIX + mAdminHost is returned.
	 */
	public java.lang.String getAccountToMap() {
		// Example: mUserSeqNo 12 gives "account-12". With both sequence numbers at
		// SEQ_NO_FOR_NEW_MAPPING, the result is ADMIN_HOST_PREFIX followed by mAdminHost.
		if (mUserSeqNo > SEQ_NO_FOR_NEW_MAPPING)
			return ACCOUNT_PREFIX + mUserSeqNo;
		else if (mIdentitySeqNo > SEQ_NO_FOR_NEW_MAPPING)
			return IDENTITY_PREFIX + mIdentitySeqNo;
		else return ADMIN_HOST_PREFIX + mAdminHost;
	}


	/**
	 * Sets the mUserSeqNo, mIdentitySeqNo or mAdminHost property depending on the passed string value. The
	 * other two properties are reset when the selection changes.
	 *
	 * @param accountToMap value encoded as returned by getAccountToMap
	 */
	public void setAccountToMap(java.lang.String accountToMap) {
		int newUserSeqNo = SEQ_NO_FOR_NEW_MAPPING;
		int newIdentitySeqNo = SEQ_NO_FOR_NEW_MAPPING;
		java.lang.String newAdminHost = null;
		// A value with none of the three prefixes leaves all three new values unset, which clears
		// the selection. A non-numeric suffix after an account or identity prefix throws
		// NumberFormatException.
		if (accountToMap.startsWith(ACCOUNT_PREFIX))
			newUserSeqNo = Integer.parseInt(accountToMap.substring(ACCOUNT_PREFIX.length()));
		else if (accountToMap.startsWith(IDENTITY_PREFIX))
			newIdentitySeqNo = Integer.parseInt(accountToMap.substring(IDENTITY_PREFIX.length()));
		else if (accountToMap.startsWith(ADMIN_HOST_PREFIX))
			newAdminHost = accountToMap.substring(ADMIN_HOST_PREFIX.length());
		// Each block resets the other two keys and later blocks apply whatever still differs, so
		// the order matters. Example: current account 5, new value "identity-7". The first block
		// clears everything, the second sets identity 7, and the third sees no change.
		if (mUserSeqNo != newUserSeqNo) {
			mUserSeqNo = newUserSeqNo;
			mIdentitySeqNo = SEQ_NO_FOR_NEW_MAPPING;
			mAdminHost = null;
			setChanged(true);
		}
		if (mIdentitySeqNo != newIdentitySeqNo) {
			mUserSeqNo = SEQ_NO_FOR_NEW_MAPPING;
			mIdentitySeqNo = newIdentitySeqNo;
			mAdminHost = null;
			setChanged(true);
		}
		// Null-aware comparison, because either admin host may be null.
		if (! Util.areObjectsEqual(mAdminHost, newAdminHost)) {
			mUserSeqNo = SEQ_NO_FOR_NEW_MAPPING;
			mIdentitySeqNo = SEQ_NO_FOR_NEW_MAPPING;
			mAdminHost = newAdminHost;
			setChanged(true);
		}
	}


	public java.lang.String getmEMailAddress() {
		return mEMailAddress;
	}


	public void setmEMailAddress(java.lang.String newEMailAddress) {
		if (! Util.areObjectsEqual(mEMailAddress, newEMailAddress)) {
			mEMailAddress = newEMailAddress;
			setChanged(true);
		}
	}


	public boolean ismNewMapping() {
		return mNewMapping;
	}


	// **********************************************************************************************
	//
	// Selection of identities
	//
	// **********************************************************************************************


	/**
	 * Convenience class for displaying details about an identity. Stores the Listserv account address,
	 * the set of Listserv hosts and a mapping from Listserv host names to access URLs, which tells which
	 * hosts are linked.
	 */
	public static class IdentityDisplayDetails {

		private final java.lang.String mListservAccountAddress;

		private final TreeSet<java.lang.String> mListservHosts;

		/**
		 * Kept as passed. A null table means no host counts as linked.
		 */
		private final Hashtable<java.lang.String, java.lang.String> mListservAccessURLs;

		public IdentityDisplayDetails(java.lang.String listservAccountAddress, TreeSet<java.lang.String> listservHosts,
				Hashtable<java.lang.String, java.lang.String> listservAccessURLs) {
			mListservAccountAddress = listservAccountAddress;
			// The set is stored without copying, so later changes by the caller show through
			// getListservHosts.
			mListservHosts = listservHosts;
			mListservAccessURLs = listservAccessURLs;
		}

		public java.lang.String getmListservAccountAddress() {
			return mListservAccountAddress;
		}

		public Iterator<java.lang.String> getListservHosts() {
			return mListservHosts.iterator();
		}

		/**
		 * A host counts as linked when the access URL table holds a non-null entry for it.
		 */
		public boolean isListservHostLinked(java.lang.String anAdminHost) {
			return ((mListservAccessURLs != null) && (mListservAccessURLs.get(anAdminHost) != null));
		}
	}


}
