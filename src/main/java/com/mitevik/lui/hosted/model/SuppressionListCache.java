package com.mitevik.lui.hosted.model;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.SingletonException;
import com.mitevik.lib.util.SoftRefHashtable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.tables.SuppressionListTable;
import com.mitevik.lui.hosted.model.it030.SuppressionListImportSettings;
import com.mitevik.lui.hubplugin.it019.form.SuppressionListSettingsForm;
import com.mitevik.lui.hubplugin.it019.model.ZSuppressionList;
import com.mitevik.lui.model.it019.CacheScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class SuppressionListCache implements Sync.ExclusiveTarget {

	private static boolean sIsCreated;

	private final SoftRefHashtable<Integer, SuppressionList> mEntries;
	private final SoftRefHashtable<CacheScope, Integer> mSeqNos;
	private static volatile boolean sSystemWideListContainsEntries = false;

	private static final Object NEXT_SUPPRESSION_LIST_SEQ_NO_SYNC = new Object();
	private static final Object UNIQUE_SUPPRESION_LIST_NAME_SYNC = new Object();

	private final ReentrantLock mAccessLock = new ReentrantLock();

	public static SuppressionListCache createSuppressionListCache() throws SingletonException, InternalServerException {

		if(sIsCreated) {
			throw new SingletonException("SuppressionListsStore may be instantiated only once");
		}
		sIsCreated = true;
		return new SuppressionListCache();
	}

	protected SuppressionListCache() throws InternalServerException {

		mEntries = new SoftRefHashtable<Integer, SuppressionList>();
		mSeqNos = new SoftRefHashtable<CacheScope, Integer>();

		try(Connection conn = LUIMain.getMainDBConnection()) {

			refreshSystemWideListIndicatorFlag(conn);

		} catch (SQLException e) {
			throw new InternalServerException("Unable to check if suppression list is empty", e);
		}
	}

	private void clear() {

		mEntries.clear();
		mSeqNos.clear();
	}

	public ReentrantLock getAccessLock() {
		return mAccessLock;
	}

	public void setSuppressionListName(int seqNo, String listName)
	throws DuplicateSuppressionListNameException, ZXObjectStoreException, ZXRemoteException {

		try(Sync.Lock lock = Sync.getLock(this)) {

			if(existsSuppressionListWithName(listName)) {
				throw new DuplicateSuppressionListNameException();
			}

			HUBRegLocal hubRegistry = LUIMain.getHubRegistry();
			hubRegistry.put(HUBReg.Key.SUPPRESSION_LISTS,
				HUBReg.Entry.make(HUBReg.Entry.SUPPRESSION_LIST_NAME.mName + "\u0006" + seqNo), listName);
		}
	}

	/**
	 * Creates a not yet existing and therefore unique list name based on given list name.
	 * If <code>failOnDuplicate</code> is <code>true</code> and list with given name already exists,
	 * an exception is thrown
	 * @param listName the list name to use
	 * @param failOnDuplicate true if an exception should rise if list with given name already exists.
	 * @return the seq no of the new list stored under the unique name: either the original one, or one with an index appended
	 * @throws DuplicateSuppressionListNameException 
	 * @throws ZXRemoteException 
	 * @throws ZXObjectStoreException 
	 */
	public int getUniqueSuppressionListNameSeqNo(String listName, boolean failOnDuplicate)
	throws DuplicateSuppressionListNameException, ZXObjectStoreException, ZXRemoteException {

		try(Sync.Lock lock = Sync.getLock(this)) {

			HUBRegLocal hubRegistry = LUIMain.getHubRegistry();

			synchronized(UNIQUE_SUPPRESION_LIST_NAME_SYNC) {
	
				String newSuppressionListName = listName;
		
				int counter = 1;
				while (existsSuppressionListWithName(newSuppressionListName)) {
					if(failOnDuplicate) {
						throw new DuplicateSuppressionListNameException();
					}
	
					if(newSuppressionListName.endsWith("(" + counter + ")")) {
		
						// just remove "(x)" and start again
						String shorterSuppressionListName = newSuppressionListName.substring(
							0,
							newSuppressionListName.lastIndexOf("(" + counter + ")"));
						counter += 1;
						newSuppressionListName = shorterSuppressionListName + "(" + counter + ")";
					}
					else {
						// first time - append "(2)"
						counter += 1;
						newSuppressionListName = newSuppressionListName + " (" + counter + ")";
					}
		
				}
	
				int newSuppressionListSeqNo = getNextSuppressionListSeqNo();
				hubRegistry.put(HUBReg.Key.SUPPRESSION_LISTS,
					HUBReg.Entry.make(HUBReg.Entry.SUPPRESSION_LIST_NAME.mName + "\u0006" + newSuppressionListSeqNo),
					newSuppressionListName);
				return newSuppressionListSeqNo;
			}
		}
	}

	private boolean existsSuppressionListWithName(String listName) {

		assert Sync.hasLock(this);

		HUBRegLocal hubRegistry = LUIMain.getHubRegistry();
		synchronized(UNIQUE_SUPPRESION_LIST_NAME_SYNC) {
	
			Vector sequenceEntries = hubRegistry.getEntries(HUBReg.Key.SUPPRESSION_LISTS.subkey(HUBReg.Entry.SUPPRESSION_LIST_NAME));
			if(sequenceEntries == null) {
				return false;
			}
	
			for (Iterator it = sequenceEntries.iterator(); it.hasNext();) {
				HUBReg.Entry seqNoEntry = (HUBReg.Entry)it.next();
	
				String existingSuppressionListName = (String)hubRegistry.get(HUBReg.Key.SUPPRESSION_LISTS,
					HUBReg.Entry.make(HUBReg.Entry.SUPPRESSION_LIST_NAME.mName + "\u0006" + seqNoEntry));
	
				if(listName.equals(existingSuppressionListName)) {
					return true;
				}
			}

			return false;
		}
	}

	public Vector<ZSuppressionList> getAvailableSuppressionLists() throws ZXObjectStoreException, ZXRemoteException {
		
		try(Sync.Lock lock = Sync.getLock(this)) {

			HUBRegLocal hubRegistry = LUIMain.getHubRegistry();

			Vector sequenceEntries = hubRegistry.getEntries(HUBReg.Key.SUPPRESSION_LISTS.subkey(HUBReg.Entry.SUPPRESSION_LIST_NAME));
			if(sequenceEntries == null) {
				return null;
			}
	
			Hashtable scopesUsingSuppressionList = new Hashtable();
	
			for (Iterator it = LUIMain.getAccounts(); it.hasNext();) {
	
				UserAccount account = (UserAccount) it.next();
				ZScopeInfo scopeInfo = new ZScopeInfo(account);
	
				Integer suppressionListSeqNo;
				if (account.getmGroup() != null) {
					suppressionListSeqNo = (Integer)hubRegistry.get(
						HUBReg.Key.GROUP.subkey(account.getmGroup()),
						HUBReg.Entry.SUPPRESSION_LIST_SEQNO);
				}
	
				else {
					suppressionListSeqNo = (Integer)hubRegistry.get(
						HUBReg.Key.USER.subkey(Integer.valueOf(account.getmSeqNo())),
						HUBReg.Entry.SUPPRESSION_LIST_SEQNO);
				}
	
				// check if reference for suppression exists
				if (suppressionListSeqNo != null) {
					Vector scopes = (Vector)scopesUsingSuppressionList.get(suppressionListSeqNo);
					if (scopes == null) {
						scopes = new Vector();
						scopes.add(scopeInfo);
						scopesUsingSuppressionList.put(suppressionListSeqNo, scopes);
					}
					else { // add only if not already present
						if (scopes.contains(scopeInfo) == false)
							scopes.add(scopeInfo);
					}
				}
			}
	
			Vector result = new Vector();
			for (Iterator it = sequenceEntries.iterator(); it.hasNext();) {
				HUBReg.Entry seqNoEntry = (HUBReg.Entry)it.next();
	
				// read suppression list name
				String suppressionListName =
					(String)hubRegistry.get(HUBReg.Key.SUPPRESSION_LISTS,
						HUBReg.Entry.make(HUBReg.Entry.SUPPRESSION_LIST_NAME.mName + "\u0006" + seqNoEntry));
				if (suppressionListName == null) continue;
	
				int suppressionListSeqNo = seqNoEntry.nameAsInt();
				result.add(new ZSuppressionList(
						suppressionListSeqNo, suppressionListName,
						(Vector)scopesUsingSuppressionList.get(Integer.valueOf(suppressionListSeqNo))));
			}
	
			return result;
		}
	}

	/**
	 * Returns a list of scopes using a given suppression list (available from HUB!).
	 * A suppression list seq no of -1 refers to the full DB suppression list.
	 * @param suppressionListSeqNo
	 * @return
	 * @throws ZXRemoteException 
	 * @throws ZXObjectStoreException 
	 */
	public static Iterator<ZScopeInfo> getScopesUsingSuppressionList(int suppressionListSeqNo) throws ZXObjectStoreException, ZXRemoteException {

		Vector scopesUsingSuppressionList = null;

		Iterator it = LUIMain.getAccounts();
		
		final HUBRegLocal hubRegistry = LUIMain.getHubRegistry();

		while (it.hasNext()) {

			final UserAccount account = (UserAccount) it.next();
			final ZScopeInfo scopeInfo = new ZScopeInfo(account);

			HUBReg.Key suppressionListKey;
			if (account.getmGroup() != null) {
				suppressionListKey = HUBReg.Key.GROUP.subkey(account.getmGroup());
			}

			else {
				suppressionListKey = HUBReg.Key.USER.subkey(account.getmSeqNo());
			}
			
			final Integer accountSuppressionListSeqNo = (Integer) hubRegistry.get(
				suppressionListKey,
				HUBReg.Entry.SUPPRESSION_LIST_SEQNO);
			
			// System wide list used?
			if (accountSuppressionListSeqNo == null && suppressionListSeqNo == -1) {

				if (scopesUsingSuppressionList == null) {
					scopesUsingSuppressionList = new Vector();
					scopesUsingSuppressionList.add(scopeInfo);
				}
				else { // add only if not already present
					if (scopesUsingSuppressionList.contains(scopeInfo) == false)
						scopesUsingSuppressionList.add(scopeInfo);
				}
				
				continue;
			}

			// check if reference for suppression exists
			if (accountSuppressionListSeqNo != null && suppressionListSeqNo == accountSuppressionListSeqNo.intValue()) {

				if (scopesUsingSuppressionList == null) {
					scopesUsingSuppressionList = new Vector();
					scopesUsingSuppressionList.add(scopeInfo);
				}
				else { // add only if not already present
					if (scopesUsingSuppressionList.contains(scopeInfo) == false)
						scopesUsingSuppressionList.add(scopeInfo);
				}
			}
		}

		return (scopesUsingSuppressionList == null ? null : scopesUsingSuppressionList.iterator());
	}

	public static SuppressionListImportSettings getImportSettingsForScope(CacheScope scope)
	throws InternalServerException {

		try {

			LUIReg registry = LUIMain.getRegistry();
	
			LUIReg.Entry entry = LUIReg.Entry.make(scope.getScopeID());
			LUIReg.Key key = scope.isGroupScope() ? LUIReg.Key.SUPPRESSION_LIST_IMPORT_SETTINGS.subkeyForGroup() : LUIReg.Key.SUPPRESSION_LIST_IMPORT_SETTINGS.subkeyForSingle();
	
			SuppressionListImportSettings importSettings = (SuppressionListImportSettings) registry.get(key, entry);
			if(importSettings == null) {
				importSettings = new SuppressionListImportSettings();
	
				try(Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
					registry.put(key, entry, importSettings);
				}
			}
	
			return importSettings;

		} catch (ZXObjectStoreException e) {
			throw new InternalServerException("Unable to get suppression list import settings", e);
		}
	}

	public static void setImportSettingsForScope(CacheScope scope, SuppressionListImportSettings importSettings)
	throws InternalServerException {

		try {

			final LUIReg luiReg = LUIMain.getRegistry();

			final LUIReg.Key key = scope.isGroupScope() ? LUIReg.Key.SUPPRESSION_LIST_IMPORT_SETTINGS.subkeyForGroup() : LUIReg.Key.SUPPRESSION_LIST_IMPORT_SETTINGS.subkeyForSingle();
	
			final LUIReg.Entry entry = LUIReg.Entry.make(scope.getScopeID());
			luiReg.put(key, entry, importSettings);

		} catch (ZXObjectStoreException e) {
			throw new InternalServerException("Unable to store suppression list import settings", e);
		}
	}

	/**
	 * Returns the suppression list referenced by a given scope. May return <code>null</code>
	 * if no reference is set.
	 * @param scope
	 * @return
	 * @throws InternalServerException 
	 */
	public SuppressionList getListForScope(CacheScope scope)
	throws InternalServerException {
		try(Sync.Lock lock = Sync.getLock(this)) {

			Integer seqNo = mSeqNos.getRefObject(scope);
			if (seqNo == null) {
				HUBReg.Key key = scope.isGroupScope() ? HUBReg.Key.GROUP.subkey(scope.getmGroup()) : HUBReg.Key.USER.subkey(scope.getmRef());
		
				seqNo = (Integer) LUIMain.getHubRegistry().get(key, HUBReg.Entry.SUPPRESSION_LIST_SEQNO);
				if (seqNo != null) {
					mSeqNos.putRefObject(scope, seqNo);
				}
			}
	
			return seqNo == null ? null : getListForSeqNo(seqNo.intValue());
		}
	}

	public void createSuppressionListForExistingAccount(CacheScope scope)
	throws ZXObjectStoreException, ZXRemoteException {

		try(Sync.Lock lock = Sync.getLock(this)) {

			// check if already exists...
			if (mSeqNos.getRefObject(scope) != null)
				return;
	
			HUBReg.Key hubKey = scope.isGroupScope() ?
				HUBReg.Key.GROUP.subkey(scope.getmGroup()) : HUBReg.Key.USER.subkey(scope.getmRef());
	
			// check if we have already a suppression list reference
			HUBRegLocal hubRegistry = LUIMain.getHubRegistry();
			Integer suppressionListSeqNo = (Integer) hubRegistry.get(hubKey, HUBReg.Entry.SUPPRESSION_LIST_SEQNO);
	
			// still nothing? -> create new suppression list
			if (suppressionListSeqNo == null) {
	
				String hubRegistryValue = (String) hubRegistry.get(HUBReg.Key.APPLICATION, HUBReg.Entry.SUPPRESSION_LIST_TYPE);
				if (hubRegistryValue != null &&
					SuppressionListSettingsForm.SuppressionListType.valueOf(hubRegistryValue)
					== SuppressionListSettingsForm.SuppressionListType.SHARED_DEFAULT_LIST) {
					
					// Existing account gets system wide list, if requested by application setting
					suppressionListSeqNo = -1;
				}
				else {
					String newSuppressionListName;
					
					ResourceBundle bundle = LUIMain.getDefaultBundle();
		
					if (scope.isGroupScope()) {
						String listName = bundle.getString("hosted/suppressionList.msg.defaultSuppressionListNameGroup");
						newSuppressionListName =
							Util.replaceStringIgnoreCase(listName, "{0}", scope.getGroupNameOfGroupScope());
					}
					else {
						String listName = bundle.getString("hosted/suppressionList.msg.defaultSuppressionListNameUser");
						newSuppressionListName =
							Util.replaceStringIgnoreCase(listName, "{0}", scope.getUserNameOfSingleUserScope());
					}
					
					try {
						suppressionListSeqNo = getUniqueSuppressionListNameSeqNo(newSuppressionListName, false);
					}
					catch (DuplicateSuppressionListNameException e) {
						// not possible
						throw new Error("can not happen", e);
					}
				}
	
				hubRegistry.put(hubKey, HUBReg.Entry.SUPPRESSION_LIST_SEQNO, suppressionListSeqNo);
			}
		}
	}

	public SuppressionList getListForSeqNo(int seqNo)
	throws InternalServerException {
		try(Sync.Lock lock = Sync.getLock(this)) {

			SuppressionList sl = mEntries.getRefObject(seqNo);
			if (sl == null) {
				HUBRegLocal hubRegistry = LUIMain.getHubRegistry();
				String listName = seqNo == -1 ?
					null : (String)hubRegistry.get(HUBReg.Key.SUPPRESSION_LISTS,
						HUBReg.Entry.make(HUBReg.Entry.SUPPRESSION_LIST_NAME.mName + "\u0006" + seqNo));
	
				sl = new SuppressionList(Integer.valueOf(seqNo), listName);
				mEntries.putRefObject(seqNo, sl);
			}
	
			return sl;
		}
	}

	/**
	 * Deletes a suppression list. A list that is currently in use by one or more scopes can not be deleted.
	 * @param listSeqNo
	 * @throws InternalServerException
	 */
	public void deleteList(int listSeqNo, Connection conn)
	throws InternalServerException, ListIllegallyUsedByScopesException {

		try(Sync.Lock lock = Sync.getLock(this)) {

			final Iterator<ZScopeInfo> scopes = getScopesUsingSuppressionList(listSeqNo);
			if(scopes != null) {
				throw new ListIllegallyUsedByScopesException();
			}
	
			deleteSubsetFromList(listSeqNo, conn, null);

			HUBRegLocal hubRegistry = LUIMain.getHubRegistry();
			hubRegistry.delete(HUBReg.Key.SUPPRESSION_LISTS,
				HUBReg.Entry.make(HUBReg.Entry.SUPPRESSION_LIST_NAME.mName + "\u0006" + listSeqNo));

			mEntries.remove(listSeqNo);

		} catch (ZXObjectStoreException | ZXRemoteException e) {
			throw new InternalServerException("Unable to delete suppression list with seq no " + listSeqNo, e);
		}
	}

	public int deleteAllFromSuppressionList(SuppressionList sl, Connection conn)
	throws InternalServerException {

		try(final Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			try(Sync.Lock lock = Sync.getLock(this)) {

				final int noOfDeleted = deleteSubsetFromSuppressionList(sl, null, conn);
				sl.setmContainsEntries(false);
				return noOfDeleted;
			}
		}
	}

	/**
	 * 
	 * @param sl the suppression list item to work on
	 * @param filterExpression optional filter expression
	 * @param conn
	 * @return
	 * @throws InternalServerException 
	 */
	public int deleteSubsetFromSuppressionList(SuppressionList sl, String filterExpression, Connection conn)
	throws InternalServerException {

		try(final Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			try(Sync.Lock lock = Sync.getLock(this)) {
	
				final int noOfDeleted = deleteSubsetFromList(sl.getmSeqNo(), conn, filterExpression);
				sl.setmContainsEntries(!isSuppressionListEmpty(sl.getmSeqNo(), conn));
	
				return noOfDeleted;	
			}
		}
	}

	/**
	 * Checks if an email address is contained in a certain suppression list
	 * @param emailAddress
	 * @param suppressionListSeqNo the suppression list seq no (negative for the system wide list)
	 * @param conn
	 * @return <code>true</code> if the email address is in the suppression list given by suppressionListSeqNo. 
	 * @throws InternalServerException
	 */
	public static boolean isAddressOnSuppressionList(String emailAddress, int suppressionListSeqNo, Connection conn)
	throws InternalServerException {

		if(suppressionListSeqNo < 0 && !sSystemWideListContainsEntries) {
			return false;
		}

		try(PreparedStatement ps = conn.prepareStatement(
			"select 'x' from " + SuppressionListTable.name() +
			" where " + SuppressionListTable.Col.LIST_SEQ_NO + "=? and " + SuppressionListTable.Col.ADDRESS + "=?")) {

			ps.setInt(1, suppressionListSeqNo);
			ps.setString(2, emailAddress);

			ResultSet rs = ps.executeQuery();

			return rs.next();

		} catch (SQLException e) {
			throw new InternalServerException("Unable to add address to suppression list with seq no " + suppressionListSeqNo, e);
		}

	}

	public static void addAddressToSuppressionList(String emailAddress, int listSeqNo, Connection conn)
	throws SQLException {

		try(PreparedStatement ps = conn.prepareStatement(
			SuppressionListTable.get().getTableDefinition().getInsertSQL())) {

			ps.setInt(SuppressionListTable.Col.LIST_SEQ_NO.getJDBCIndex(), listSeqNo);
			ps.setString(SuppressionListTable.Col.ADDRESS.getJDBCIndex(), emailAddress);
			ps.executeUpdate();

			if(listSeqNo < 0) {
				sSystemWideListContainsEntries = true;
			}
		}
	}

	public static int deleteAddressFromSuppressionList(String emailAddress, int listSeqNo, Connection conn)
	throws InternalServerException {

		try(PreparedStatement ps = conn.prepareStatement(
			"delete from " + SuppressionListTable.name() +
			" where " + SuppressionListTable.Col.LIST_SEQ_NO + "=? and " + SuppressionListTable.Col.ADDRESS + "=?")) {

			ps.setInt(1, listSeqNo);
			ps.setString(2, emailAddress);

			int ret = ps.executeUpdate();

			if(listSeqNo < 0) {
				// update indicator after changing the system wide list
				refreshSystemWideListIndicatorFlag(conn);
			}

			return ret;

		} catch (SQLException e) {
			throw new InternalServerException("Unable to add address to suppression list with seq no " + listSeqNo, e);
		}

	}

	private static int deleteSubsetFromList(int suppressionListSeqNo, Connection conn, String filterExpression)
	throws InternalServerException {

		String deleteSql =
			"delete from " + SuppressionListTable.name() +
			" where " + SuppressionListTable.Col.LIST_SEQ_NO + "=?";

		if(filterExpression != null) {
			deleteSql += " and " + filterExpression;
		}

		try(PreparedStatement ps = conn.prepareStatement(deleteSql)) {

			ps.setInt(1, suppressionListSeqNo);

			return ps.executeUpdate();

		} catch (SQLException e) {
			throw new InternalServerException("Unable to delete suppression list with seq no " + suppressionListSeqNo, e);
		}
	}

	public static boolean isSuppressionListEmpty(int suppressionSeqNo, Connection conn)
	throws InternalServerException {

		try(PreparedStatement ps = conn.prepareStatement(
				"select 'x' from " + SuppressionListTable.name() + " where " + SuppressionListTable.Col.LIST_SEQ_NO + "=?")) {

			ps.setInt(1, suppressionSeqNo);
			ResultSet rs = ps.executeQuery();

			return !rs.next();

		} catch (SQLException e) {
			throw new InternalServerException("Unable to check if suppression list is empty", e);
		}

	}

	public static int getSuppressionListAddressCount(int suppressionListSeqNo)
	throws InternalServerException {

		try(Connection conn = LUIMain.getMainDBConnection();
			PreparedStatement ps = conn.prepareStatement(
				"select count(*) from " + SuppressionListTable.name() 
				+ " where " + SuppressionListTable.Col.LIST_SEQ_NO + "=?")) {

			ps.setInt(1, suppressionListSeqNo);
			ResultSet rs = ps.executeQuery();

			if(rs.next()) {
				return rs.getInt(1);
			}
			else {
				return 0;
			}

		} catch (SQLException e) {
			throw new InternalServerException("Unable to check if suppression list is empty", e);
		}

	}

	private static void refreshSystemWideListIndicatorFlag(Connection conn) throws InternalServerException {
		sSystemWideListContainsEntries = !isSuppressionListEmpty(-1, conn);
	}

	/**
	 * Returns the next valid suppression list seq no and sets is the next available seq no.
	 * @return
	 * @throws ZXRemoteException 
	 * @throws ZXObjectStoreException 
	 */
	public static int getNextSuppressionListSeqNo()
	throws ZXObjectStoreException, ZXRemoteException {

		HUBRegLocal hubRegistry = LUIMain.getHubRegistry();
		synchronized(NEXT_SUPPRESSION_LIST_SEQ_NO_SYNC) {
	
			Integer value = (Integer) hubRegistry.get(HUBReg.Key.SUPPRESSION_LISTS, HUBReg.Entry.NEXT_SUPPRESSION_LIST_SEQNO);
			int suppressionListSeqNo = (value != null ? value.intValue() : 1);
	
			// set next id
			hubRegistry.put(HUBReg.Key.SUPPRESSION_LISTS, HUBReg.Entry.NEXT_SUPPRESSION_LIST_SEQNO, suppressionListSeqNo + 1);
	
			return suppressionListSeqNo;
		}
	}

	public static class ListIllegallyUsedByScopesException extends Exception {}

	public static class DuplicateSuppressionListNameException extends Exception {}

	public void detectPossibleDeadlock(Sync.LockedObjectList locks, boolean after)
	{
		assert Sync.checkNoLowerLevelLockWarnings("SuppressionListCache", locks, LOWER_LEVEL_LOCK_CLASSES, LUIMain.sLogger);
	}

	public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES = Util.asHashSet(new Class[] {
		SuppressionList.class
	});
	static {
		LOWER_LEVEL_LOCK_CLASSES.addAll(SuppressionList.LOWER_LEVEL_LOCK_CLASSES);
	}

}
