/*
 * Keeps address aliases for accounts, identities and listserv hosts in the WA registry, which is
 * reached through a registry proxy for waPair. It refuses an alias that another mapping already
 * uses on the same listserv host. Each store method first checks that its subject still exists,
 * then runs addressAlreadyMappedOnSameListserv against the main registry, and only then writes
 * through the proxy. notifyListservHostChange walks the affected accounts and groups and drops
 * account or identity mappings that now clash, then removes host mappings whose host is no longer
 * in use. All methods are static synchronized on the class.
 */
package com.mitevik.lui.hubplugin.it019.model;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.Identity;
import com.mitevik.hub.adminui.IdentityList;
import com.mitevik.hub.adminui.User;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.hubplugin.it019.form.WAAccountMappingForm;

import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

// Stores and removes the address mappings of accounts, identities and listserv hosts at a WA.
public class WAMappings {

	/**
	 * Thrown by the store methods when the alias is already used by another mapping that resolves
	 * to the same listserv host; it carries no message.
	 */
	public static class AddressAlreadyMappedOnSameListservException extends Exception {
	}

	/**
	 * Not instantiated; every member is static.
	 */
	private WAMappings() {
	}
	

	
	/**
	 * Account mappings are keyed by the account's sequence number, so deleting one needs only that
	 * number.
	 */
	public static synchronized void deleteMapping(String waPair, User account) throws ZXObjectStoreException, ZXRemoteException {
		new HUBReg(RegistryHub.getRegistryProxy(waPair, "application", "HubRegProxy")).
		delete(HUBReg.Key.ACCOUNT_TO_WA_ADDRESS_MAPPINGS, HUBReg.Entry.make(Integer.valueOf(account.getmSeqNo())));
	}

	public static synchronized void deleteMapping(String waPair, Identity identity) throws ZXObjectStoreException, ZXRemoteException {
		new HUBReg(RegistryHub.getRegistryProxy(waPair, "application", "HubRegProxy")).
		delete(HUBReg.Key.IDENTITY_MAPPINGS, HUBReg.Entry.make(Integer.valueOf(identity.getmSeqNo())));
	}

	/**
	 * Host mappings are keyed by the host string itself rather than by a sequence number.
	 */
	public static synchronized void deleteMapping(String waPair, String listservHost) throws ZXObjectStoreException, ZXRemoteException {
		new HUBReg(RegistryHub.getRegistryProxy(waPair, "application", "HubRegProxy")).
		delete(HUBReg.Key.ADMIN_MAPPINGS, HUBReg.Entry.make(listservHost));
	}
	
	public static synchronized void storeMapping(String waPair, User account, String accountAlias)
	throws ZXObjectStoreException, AddressAlreadyMappedOnSameListservException, ZXRemoteException {
		UserList userList = RegistryHub.getUserList();
		// Holding the list's monitor stops code that also synchronizes on it from changing the
		// list between the existence check and the write.
		synchronized (userList) {
			if (userList.getUser(account.getmSeqNo()) == null) // Deleted, don't map it
				return;
			HUBReg registry = new HUBReg(RegistryHub.getMainRegistry());
			// The null host makes the check resolve the account's own listserv host.
			if (addressAlreadyMappedOnSameListserv(accountAlias, account, null, registry))
				throw new AddressAlreadyMappedOnSameListservException();
			new HUBReg(RegistryHub.getRegistryProxy(waPair, "application", "HubRegProxy")).
			put(HUBReg.Key.ACCOUNT_TO_WA_ADDRESS_MAPPINGS, HUBReg.Entry.make(account.getmSeqNo()), accountAlias);
		}
	}
	
	public static synchronized void storeMapping(String waPair, Identity identity, String accountAlias)
	throws ZXObjectStoreException, AddressAlreadyMappedOnSameListservException, ZXRemoteException {
		IdentityList identityList = RegistryHub.getIdentityList();
		// Same pattern as the account overload, but existence is checked in the identity list and
		// the alias is stored under the identity's sequence number.
		synchronized (identityList) {
			if (identityList.get(identity.getmSeqNo()) == null) // Deleted, don't map it
				return;
			HUBReg registry = new HUBReg(RegistryHub.getMainRegistry());
			// The identity overload checks the alias against each member account in turn.
			if (addressAlreadyMappedOnSameListserv(accountAlias, identity, registry))
				throw new AddressAlreadyMappedOnSameListservException();
			new HUBReg(RegistryHub.getRegistryProxy(waPair, "application", "HubRegProxy")).
			put(HUBReg.Key.IDENTITY_MAPPINGS, HUBReg.Entry.make(identity.getmSeqNo()), accountAlias);
		}
	}
	
	public static synchronized void storeMapping(String waPair, String listservHost, String alias)
	throws ZXObjectStoreException, AddressAlreadyMappedOnSameListservException, ZXRemoteException {
		HUBReg registry = new HUBReg(RegistryHub.getMainRegistry());
		// A host that is not in use is skipped silently, without an exception.
		if (!WAAccountMappingForm.getListservHostsInUse(registry).contains(listservHost))
			return; // Listserv host no longer in use; don't map it
		if (addressAlreadyMappedOnSameListserv(alias, null, listservHost, registry))
			throw new AddressAlreadyMappedOnSameListservException();
		new HUBReg(RegistryHub.getRegistryProxy(waPair, "application", "HubRegProxy")).
		put(HUBReg.Key.ADMIN_MAPPINGS, HUBReg.Entry.make(listservHost), alias);
	}
	
	public static synchronized void notifyListservHostChange(String listservHost, Integer acctRefNo, String groupName, HUBReg mainReg, String waPair)
	throws ZXObjectStoreException, ZXRemoteException {
		// Clashing account and identity mappings are removed first; then host mappings are pruned.
		// For example, with hosts in use {"hostA"} and WA mappings for "hostA" and "hostB", only
		// the "hostB" entry is deleted.
		recursiveNotifyListservHostChange(listservHost, acctRefNo, groupName, mainReg, waPair);
		// Fetch listserv host mappings and delete those whose host is no longer in use
		TreeSet<String> allListservHosts = WAAccountMappingForm.getListservHostsInUse(mainReg);
		HUBReg waReg = new HUBReg(RegistryHub.getRegistryProxy(waPair, "application", "HubRegProxy"));
		for (HUBReg.Entry mapping : (Vector<HUBReg.Entry>) (Vector) waReg.getEntries(HUBReg.Key.ADMIN_MAPPINGS)) {
			if (!allListservHosts.contains(mapping.mName)) {
				waReg.delete(HUBReg.Key.ADMIN_MAPPINGS, mapping);
			}
		}
	}
	
	// With neither acctRefNo nor groupName given, notifies every ungrouped account and every group without its own listserv host;
	// otherwise removes conflicting mappings of the given account or of the accounts in the given group
	private static synchronized void recursiveNotifyListservHostChange(String listservHost, Integer acctRefNo, String groupName, HUBReg mainReg, String waPair)
	throws ZXObjectStoreException, ZXRemoteException {
		if (acctRefNo == null && groupName == null) {
			// An empty host in the global case changes nothing.
			if (listservHost.isEmpty())
				return;
			// Groups already notified
			TreeSet<String> groups = new TreeSet<String>();
			Iterator<User> it = RegistryHub.getUserList().userIterator();
			String accountGroup;
			User account;
			while (it.hasNext()) {
				account = it.next();
				accountGroup = account.getmGroup();
				if (accountGroup == null) {
					// Ungrouped accounts that have their own LISTSERV_HOST entry are skipped.
					if (!mainReg.contains(HUBReg.Key.USER.subkey(account.getmSeqNo()), HUBReg.Entry.LISTSERV_HOST))
						notifyListservHostChange(listservHost, account.getmSeqNo(), null, mainReg, waPair);
				}
				else if (!groups.contains(accountGroup) && !mainReg.contains(HUBReg.Key.GROUP.subkey(accountGroup), HUBReg.Entry.LISTSERV_HOST)) {
					// The recursion re-enters through the public method, so host mappings are
					// pruned again after each account or group.
					notifyListservHostChange(listservHost, null, accountGroup, mainReg, waPair);
					// Recording the group means it is notified once, even when many accounts share
					// it.
					groups.add(accountGroup);
				}
			}
		}
		else {
			// Nothing to do if no listserv host is given and none is set for the application
			if (!listservHost.isEmpty() || mainReg.contains(HUBReg.Key.APPLICATION, HUBReg.Entry.LISTSERV_HOST)) {
				// An empty listservHost still proceeds when the application itself has a
				// LISTSERV_HOST entry.
				if (acctRefNo != null)
					removeMappingIfAddressAlreadyInUse(acctRefNo, mainReg);
				else {
					Iterator<User> it = RegistryHub.getUserList().userIterator();
					User account;
					while (it.hasNext()) {
						account = it.next();
						// Calling equals on groupName means an account with a null group simply
						// does not match.
						if (groupName.equals(account.getmGroup()))
							removeMappingIfAddressAlreadyInUse(account, mainReg);
					}
				}
			}
		}
	}
	
	private static synchronized void removeMappingIfAddressAlreadyInUse(int acctRefNo, HUBReg registry) throws ZXObjectStoreException, ZXRemoteException {
		// Looks the account up by its sequence number in the user list.
		removeMappingIfAddressAlreadyInUse(RegistryHub.getUserList().getUser(acctRefNo), registry);
	}
	
	private static synchronized void removeMappingIfAddressAlreadyInUse(User account, HUBReg registry)
	throws ZXObjectStoreException, ZXRemoteException {
		int identitySeqNo = account.getmIdentitySeqNo();
		// A negative identity number means the account belongs to no identity, so its alias lives
		// under its own sequence number; otherwise the alias is stored under the identity.
		if (identitySeqNo < 0) {
			HUBReg.Entry entry = HUBReg.Entry.make(account.getmSeqNo());
			String getReply = (String)registry.get(HUBReg.Key.ACCOUNT_TO_WA_ADDRESS_MAPPINGS, entry);
			// The mapping is deleted only when an alias exists and another mapping on the same
			// host uses it; the account's own entry is excluded inside the check.
			if (getReply != null && addressAlreadyMappedOnSameListserv(getReply, account, null, registry))
				registry.delete(HUBReg.Key.ACCOUNT_TO_WA_ADDRESS_MAPPINGS, entry);
		}
		else {
			HUBReg.Entry entry = HUBReg.Entry.make(identitySeqNo);
			String getReply = (String)registry.get(HUBReg.Key.IDENTITY_MAPPINGS, entry);
			Identity identity = RegistryHub.getIdentityList().get(identitySeqNo);
			if (getReply != null && addressAlreadyMappedOnSameListserv(getReply, identity, registry)) {
				registry.delete(HUBReg.Key.IDENTITY_MAPPINGS, entry);
			}
		}
	}
	
	// Exactly one of user and searchListservHost is given: the account whose alias is checked,
	// or the listserv host whose alias is checked.
	private static synchronized boolean addressAlreadyMappedOnSameListserv
	(String subject, User user, String searchListservHost, HUBReg registry)
	throws ZXObjectStoreException, ZXRemoteException {
		
		// Exactly one mode is allowed: either check a user, or search by host.
		assert(user == null && searchListservHost != null || user != null && searchListservHost == null);
		
		// A null resolved host becomes "", so the equalsIgnoreCase calls below have a non-null
		// receiver.
		String listservHost = (searchListservHost != null ? searchListservHost : PluginMain.getListservHost(user, registry));
		if (listservHost == null)
			listservHost = "";

		Vector<HUBReg.Entry> entries = (Vector<HUBReg.Entry>) (Vector) registry.getEntries(HUBReg.Key.ADMIN_MAPPINGS);
		// Scan the list of listserv host aliases
		for (HUBReg.Entry entry: entries) {
			// The alias and the host name are compared ignoring case, as host mappings are keyed by
			// the lower-cased host. When checking a user, the user's resolved listserv host is compared.
			if (((String)registry.get(HUBReg.Key.ADMIN_MAPPINGS, entry)).equalsIgnoreCase(subject) && entry.mName.equalsIgnoreCase(listservHost)) {
				return true;
			}
		}
		
		// The second scan covers account aliases.
		entries = (Vector<HUBReg.Entry>) (Vector) registry.getEntries(HUBReg.Key.ACCOUNT_TO_WA_ADDRESS_MAPPINGS);
		// Scan the list of account aliases
		UserList al = RegistryHub.getUserList();
		for (HUBReg.Entry entry: entries) {
			String entryValue = (String)registry.get(HUBReg.Key.ACCOUNT_TO_WA_ADDRESS_MAPPINGS, entry);
			int seqNo = entry.nameAsInt();
			// In host-search mode (user null), every account mapping with this alias counts; in
			// user mode, the checked user's own entry is skipped.
			if (entryValue.equalsIgnoreCase(subject) && (user == null || user.getmSeqNo() != seqNo)) {
				User al_user = al.getUser(seqNo);
				if (al_user != null) { // Skip mapping if the account was deleted
					assert(al_user.getmIdentitySeqNo() == -1):"Expected user without identity here";
					// The other account's host is resolved independently; if it resolves to null,
					// equalsIgnoreCase returns false and there is no match.
					if (listservHost.equalsIgnoreCase(PluginMain.getListservHost(al_user, registry)))
						return true; // Found a match
				}
			}
		}
		
		entries = (Vector<HUBReg.Entry>) (Vector) registry.getEntries(HUBReg.Key.IDENTITY_MAPPINGS);
		// Scan the list of identity aliases
		IdentityList il = RegistryHub.getIdentityList();
		for (HUBReg.Entry entry: entries) {
			String entryValue = (String)registry.get(HUBReg.Key.IDENTITY_MAPPINGS, entry);
			// Identity mappings are keyed by the identity's sequence number, read back with
			// nameAsInt.
			Identity id = il.get(entry.nameAsInt());
			TreeSet<Integer> idMembers = id.getmAccountSeqNos();
			// Identities with no member set, or with a different alias, are skipped.
			if (idMembers == null || !entryValue.equalsIgnoreCase(subject))
				continue;
			// Iterate over all identity members, comparing listserv hosts
			for (Integer seqNoInt: idMembers) {
				// Members are skipped when they are the checked user, or when the checked user
				// belongs to this identity, so an identity never conflicts with its own mapping.
				if (user == null || (user.getmSeqNo() != (int)seqNoInt && user.getmIdentitySeqNo() != id.getmSeqNo())) {
					User al_user = al.getUser(seqNoInt);
					if (al_user != null) { // Skip mapping if the account was deleted
						assert(al_user.getmIdentitySeqNo() > 0):"Expected user with identity here";
						if (listservHost.equalsIgnoreCase(PluginMain.getListservHost(al_user, registry)))
							return true; // Found a match
					}
				}
			}
		}
		// Reached only when none of the three scans found the alias on the same host.
		return false;
	}
	
	/**
	 * Returns true at the first member account whose user-mode check finds a conflict; a null
	 * identity or a null member set gives false.
	 */
	private static synchronized boolean addressAlreadyMappedOnSameListserv(String subject, Identity identity, HUBReg registry)
	throws ZXObjectStoreException, ZXRemoteException	{
		UserList al = RegistryHub.getUserList();
		TreeSet<Integer> idMembers;
		if (identity != null && (idMembers = identity.getmAccountSeqNos()) != null) {
			for (int seqNo: idMembers) {
				User al_user = al.getUser(seqNo);
				if (al_user != null && addressAlreadyMappedOnSameListserv(subject, al_user, null, registry)) // No listservHost search
					return true; // Found a match
			}
		}
		return false;
	}
}
