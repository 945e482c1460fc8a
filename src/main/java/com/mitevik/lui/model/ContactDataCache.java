/*
 * Caches contact data per cache scope in memory and keeps it in step with the application
 * registry. A lookup miss loads the stored object from the registry. The registry key is the
 * contact-data key's group or single subkey, picked by the scope, plus an entry made from the
 * scope ID. If nothing is stored, a fresh object is created and cached. Updates write to the
 * registry, deleting the entry instead when the data is empty. Every access runs under the Sync
 * lock on this instance, and a static flag restricts creation to one instance.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.SingletonException;
import com.mitevik.lib.util.SoftRefHashtable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.actions2.CustomDesignContactFieldsViewData;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.ContactData;
import com.mitevik.lui.model.it019.User;

import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Cache for Contact Info ({@link ContactData} objects)
 *
 */
public class ContactDataCache implements Sync.ExclusiveTarget {

	/**
	 * Set by the constructor so that createContactDataCache refuses a second instance; the
	 * protected constructor itself does not check it.
	 */
	private static boolean sIsCreated = false;
	
    /**
     * getEntry treats a null lookup here as a miss and reloads from the registry, so an entry
     * missing from this table is rebuilt from stored data.
     */
    private final SoftRefHashtable<CacheScope,ContactData> mEntries;
    
    protected ContactDataCache()
    {
    	sIsCreated = true;
    	mEntries = new SoftRefHashtable<CacheScope,ContactData>();
    }
    
    public static ContactDataCache createContactDataCache() throws SingletonException
    {
        if (sIsCreated)
        	throw new SingletonException("ContactDataCache may be instantiated only once");
        
        return new ContactDataCache();
    }
    
    private final ReentrantLock mAccessLock = new ReentrantLock();

	public ReentrantLock getAccessLock() {
		return mAccessLock;
	}
	

    /**
     * Returns the same object it caches, so callers that change it also change the cached copy.
     * Registry read failures are wrapped in InternalServerException with the scope in the message.
     */
    public ContactData getEntry(CacheScope pCacheScope) throws InternalServerException
    {
        try (Sync.Lock lock = Sync.getLock(this))
        {
            ContactData entry = mEntries.getRefObject(pCacheScope);
            if (entry == null)
            {
            	entry = (ContactData)LUIMain.getRegistry().get(
                		pCacheScope.isGroupScope() ? 
                				LUIReg.Key.CONTACT_DATA.subkeyForGroup() : 
                				LUIReg.Key.CONTACT_DATA.subkeyForSingle(), 
                		LUIReg.Entry.make(pCacheScope.getScopeID()));
            	// A scope with nothing stored still gets a cached, newly built entry, so later
            	// calls do not query the registry again for it.
            	if (entry == null)
            		entry = new ContactData(pCacheScope);
                mEntries.putRefObject(pCacheScope, entry);
            }
            return entry;
        }
        catch (ZXObjectStoreException exc)
        {
        	throw new InternalServerException("Error when trying to load contact data for scope " + pCacheScope, exc);
        }
    }

    /**
     * Loads or creates the cached entry, writes the view data into that object in place, and then
     * persists it. The cached object already holds the new values even if the registry write that
     * follows fails.
     */
    public void updateEntry(CacheScope pCacheScope, CustomDesignContactFieldsViewData pData) throws InternalServerException
    {
        try (Sync.Lock lock = Sync.getLock(this))
        {
        	final ContactData entry = this.getEntry(pCacheScope);
            pData.writeTo(entry);
            updateEntry(pCacheScope, entry);
        }
    }

    /**
     * Persists only; the in-memory table is not touched here. An empty entry removes the registry
     * record rather than storing an empty one.
     */
    public void updateEntry(CacheScope pCacheScopeID, ContactData pEntry) throws InternalServerException
    {
        try (Sync.Lock lock = Sync.getLock(this))
        {
        	final LUIReg.Entry entry = LUIReg.Entry.make(pCacheScopeID.getScopeID());;
        	final LUIReg.Key key = pCacheScopeID.isGroupScope() ? 
            		LUIReg.Key.CONTACT_DATA.subkeyForGroup() : 
            		LUIReg.Key.CONTACT_DATA.subkeyForSingle();
            try
            {
            	if(pEntry.isEmpty())
            	{
                	LUIMain.getRegistry().delete(key, entry);
            	}
            	else
            	{
                	LUIMain.getRegistry().put(key, entry, pEntry);
            	}
            }
            catch (ZXObjectStoreException exc)
            {
            	throw new InternalServerException("Error when trying to store contact data for scope " + pCacheScopeID, exc);
            }
        }
    }

	/**
	 * Deletes the registry record first and then drops the cached copy, so a failing registry
	 * delete leaves the cached entry in place. Unlike the other methods, the store exception
	 * propagates unwrapped.
	 */
	public void deleteEntry(CacheScope pCacheScopeID) throws ZXObjectStoreException
	{
		try (Sync.Lock lock = Sync.getLock(this))
		{
            LUIMain.getRegistry().delete(
            		pCacheScopeID.isGroupScope() ? 
            				LUIReg.Key.CONTACT_DATA.subkeyForGroup() : 
            				LUIReg.Key.CONTACT_DATA.subkeyForSingle(), 
            		LUIReg.Entry.make(pCacheScopeID.getScopeID()));	
            this.mEntries.remove(pCacheScopeID);
		}		
	}
	
	public boolean isAnyContactFieldUndefined(CacheScope pCacheScope) throws InternalServerException
	{
		return true;
	}	
	
	/* ---------- IMPLEMENTATION OF ExclusiveTarget ----------
	 * I.e., the interface for detecting potential deadlock hazards ---*/
	 
	/** The set of classes that are <b>on a lower level</b> in the lock hierarchy than this cache.
	 */
	static public final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES;
	
	/**
	 * Covers User and everything below User in the hierarchy, so the set holds the full chain of
	 * lower levels and not only the direct one.
	 */
	static
	{
		LOWER_LEVEL_LOCK_CLASSES = Util.asHashSet(User.class);
		LOWER_LEVEL_LOCK_CLASSES.addAll(User.LOWER_LEVEL_LOCK_CLASSES);
	}
	
	/**
	 * The check sits inside an assert, so it runs only when assertions are enabled.
	 */
	@Override
	public void detectPossibleDeadlock(Sync.LockedObjectList pLockedObjectList, boolean pRemoveCorrectLock) 
	{
		//A ContactDataCache object "on transition" (between UsageInfo's) should not contain these objects:
		assert (Sync.checkNoLowerLevelLockWarnings(ContactDataCache.class.getSimpleName(), 
					pLockedObjectList, LOWER_LEVEL_LOCK_CLASSES, LUIMain.sLogger));
	}
}
