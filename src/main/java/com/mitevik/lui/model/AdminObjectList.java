/*
 * Abstract base for admin lists of owned objects such as drop-ins. Subclasses supply the entries
 * of one scope and the deletion of one entry. refresh() rebuilds a map keyed by sequence number
 * and a sorted row set. It uses the selected owner, or, when none is selected, every non-group
 * user account, then every group, then the orphaned NOBODY scope. The selection is set from
 * outside as sequence numbers. deleteSelectedObjects() deletes each selected object and may look
 * up its scope in the map, so the selected numbers need to come from the last refresh().
 */
package com.mitevik.lui.model;

import com.mitevik.hub.adminui.GroupInfoBase;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.CacheScopeFilterForm;
import com.mitevik.lui.model.it019.CacheScope;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public abstract class AdminObjectList
{
	/**
	 * SCOPE reads the coarse-grained owner key; USER reads the fine-grained key and resolves user
	 * scopes through the user cache.
	 */
	public enum OwnerLevel { SCOPE, USER };

	/**
	 * Lookup by sequence number, used to find an entry's scope when deleting without a selected
	 * owner.
	 */
	private Hashtable<String, AdminObjectListEntry> mEntries;
	/**
	 * Until refresh() runs this uses natural ordering; refresh() replaces it with a set sorted by
	 * the session's chosen order.
	 */
	private TreeSet<AdminObjectListEntry> mRows;


	public static final String CURRENT_ADMIN_OBJECT_LIST_SESSION_KEY = AdminObjectList.class.getSimpleName() + ".currentAdminObjectList";

	/**
	 * Null until setSelectedObjects() is called; the count and query methods below treat null as
	 * nothing selected.
	 */
	private TreeSet<String> mSelectedObjects;

	private final OwnerLevel mOwnerLevel;

	protected AdminObjectList(OwnerLevel pOwnerLevel)
	{
		mEntries = new Hashtable<>();
		mRows = new TreeSet<>();
		mOwnerLevel = pOwnerLevel;
	}

	protected abstract Iterator<AdminObjectListEntry> getEntries(CacheScope pUser) throws InternalServerException;
	protected abstract void deleteEntry(CacheScope pScope, String pSeqNo) throws InternalServerException;

	/**
	 * A repeated sequence number replaces the map value. The sorted set keeps a row only if its
	 * comparator finds no equal row already present.
	 */
	private void addEntry(AdminObjectListEntry pEntry)
	{
		mEntries.put(pEntry.mSeqNo, pEntry);
		mRows.add(pEntry);
	}


	public abstract String getSessionKey();

    public void refresh(HttpSession pSession) throws InternalServerException
    {
    	// The gatekeeper is held for the whole rebuild and released by try-with-resources even
    	// when loading fails.
    	try (Gatekeeper gk = LUIMain.GATEKEEPER.enter())
    	{
			// Fresh collections drop every entry from the previous refresh.
			mEntries = new Hashtable<>();
			mRows = new TreeSet<>(AdminObjectListOrderBy.get(pSession).getComparator(AdminObjectListEntry::getComparator));

			CacheScopeFilterForm tForm = CacheScopeFilterForm.get(pSession);
			CacheScope tSelectedUser = getSelectedOwner(tForm);

			if (tSelectedUser == null)
			{
				// no user selected, get all
				Iterator<UserAccount> tUserIter = LUIMain.getAccounts();
				UserCache tUserCache = LUIMain.getUserCache();
				while (tUserIter.hasNext())
				{
					UserAccount tUserRecord = tUserIter.next();
					// ignore groups for fine-grained objects
					if (tUserRecord.getmGroup() != null)
					{
						continue;
					}
					CacheScope tUser = tUserCache.getUser(tUserRecord.getmSeqNo());
					for (Iterator<AdminObjectListEntry> tEntryIter = getEntries(tUser); tEntryIter.hasNext();)
					{
						AdminObjectListEntry tEntry = tEntryIter.next();
						addEntry(tEntry);
					}
				}

				// all groups get their fair share too...
				Vector<GroupInfoBase> tGroupRecords = (Vector<GroupInfoBase>) (Vector) LUIMain.getAccountValidator().getGroups();
				// Each group is wrapped in its own CacheScope and its entries are added like a
				// user's.
				for (GroupInfoBase tGroupRecord : tGroupRecords)
				{
					// get entries for this group
					for (Iterator<AdminObjectListEntry> tEntryIter = getEntries(new CacheScope(tGroupRecord)); tEntryIter.hasNext();)
					{
						AdminObjectListEntry tEntry = tEntryIter.next();
						addEntry(tEntry);
					}
				}

				// and then the orphaned objects...
				for (Iterator<AdminObjectListEntry> tEntryIter = getEntries(CacheScope.NOBODY); tEntryIter.hasNext();)
				{
					// Orphaned objects are added last, using the NOBODY scope.
					AdminObjectListEntry tEntry = tEntryIter.next();
					addEntry(tEntry);
				}
			}
			else
			{
				for (Iterator<AdminObjectListEntry> tEntryIter = getEntries(tSelectedUser); tEntryIter.hasNext();)
				{
					AdminObjectListEntry tEntry = tEntryIter.next();
					addEntry(tEntry);
				}
			}
    	}
		catch (ZXObjectStoreException|ZXRemoteException exception)
		{
			// Store and remote failures are wrapped, so callers only handle
			// InternalServerException.
			throw new InternalServerException("Unable to load entries from cache", exception);
		}
    }
    
    
    private CacheScope getSelectedOwner(CacheScopeFilterForm pForm)
    {
    	if (mOwnerLevel == OwnerLevel.USER)
    	{
    		CacheScope tSelectedUser = pForm.getSelectedOwner(pForm.getmFineGrainedOwnerKey());
    		// NOBODY and group scopes are returned unchanged; only a plain user scope is replaced
    		// by the user cache's instance for its ref.
    		if (tSelectedUser != null && tSelectedUser != CacheScope.NOBODY && !tSelectedUser.isGroupScope())
    		{
    			// resolve users
    			UserCache tUserCache = LUIMain.getUserCache();
    			tSelectedUser = tUserCache.getUser(tSelectedUser.getmRef());
    		}
    		return tSelectedUser;
    	}
    	return pForm.getSelectedOwner(pForm.getmCoarseGrainedOwnerKey());
    }
	
	
	/**
	 * Deletes all currently selected objects, either from the selected owner scope or, if none is
	 * selected, from each object's own scope.<br/>
	 * Errors do not stop the deletion of the remaining objects; the first error is rethrown at the end.
	 * @param pSession the session holding the owner filter form
	 * @throws InternalServerException
	 */
    public void deleteSelectedObjects(HttpSession pSession) throws InternalServerException
    {
    	CacheScope tOwnerScope = null;
    	CacheScopeFilterForm tForm = CacheScopeFilterForm.get(pSession);
    	if (tForm.getmFineGrainedOwnerKey() != null)
    	{
    		tOwnerScope = getSelectedOwner(tForm);
    	}

    	Throwable tFirstException = null;
    	for (String tSeqNo : mSelectedObjects)
	    {
    		try
    		{
    			// Without an owner scope, the scope comes from the entry recorded at refresh(), so
    			// the sequence number must be present in mEntries.
    			deleteEntry(tOwnerScope != null
    				? tOwnerScope
    				: mEntries.get(tSeqNo).getScope(), tSeqNo);
    		}
    		catch (InternalServerException isex)
    		{
    			// Only the first failure is kept; later ones are dropped while the loop continues
    			// with the rest.
    			if (tFirstException == null)
    			{
    				// The cause, when there is one, is kept rather than the wrapper, so the final
    				// exception wraps the underlying error directly. Exceptions of other types are
    				// not caught and stop the loop.
    				tFirstException = isex.getCause() != null ? isex.getCause() : isex;
    			}
    		}
	    }

   		if (tFirstException != null)
    	{
    		throw new InternalServerException("Error encountered when deleting entries, first error (of potentially many) was: ",
    										  tFirstException);
    	}
    }

    public Collection<AdminObjectListEntry> getObjectRows()
    {
    	// Returns the live sorted set, which is replaced rather than changed by the next
    	// refresh().
    	return mRows;
    }

	public TreeSet<String> getSelectedObjects()
	{
		return mSelectedObjects;
	}

	public void setSelectedObjects(TreeSet<String> pSelectedRows)
	{
		mSelectedObjects = pSelectedRows;
	}

	public int getSelectedObjectCount()
	{
		return mSelectedObjects == null ? 0 : mSelectedObjects.size();
	}
    
    public boolean isSingleObjectSelected()
    {
        return mSelectedObjects != null && mSelectedObjects.size() == 1;
    }
    
    public boolean isMultipleObjectSelected()
    {
        return mSelectedObjects != null && mSelectedObjects.size() > 1;
    }

    public boolean isObjectRowSelected(AdminObjectListEntry pEntry)
    {
        return mSelectedObjects != null && mSelectedObjects.contains(pEntry.mSeqNo);
    }
    
    
    public boolean areObjectsOwnedByUser()
    {
    	// True only for lists created with OwnerLevel.USER.
    	return mOwnerLevel == OwnerLevel.USER;
    }

}
