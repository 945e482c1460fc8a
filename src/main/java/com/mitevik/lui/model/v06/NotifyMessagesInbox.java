package com.mitevik.lui.model.v06;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.SoftRefHashtable;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;

import javax.servlet.http.HttpSession;

/**
 * Per-user inbox of notifications. It is saved in the registry under the user's ref and kept in a
 * soft-reference cache keyed by the same ref.
 */
public class NotifyMessagesInbox extends NotifyMessagesList {
	
    private static final SoftRefHashtable<Integer, NotifyMessagesInbox> CACHE = 
    		new SoftRefHashtable<Integer, NotifyMessagesInbox>();

	private static final long serialVersionUID = -3539406362495407413L;
	
	public NotifyMessagesInbox(int userRef) {
		super(userRef);
	}
	
	private static LUIReg.Key getStoreKey() {
		return LUIReg.Key.USER_NOTIFY_MESSAGES_INBOX; 
	}

	
	/**
	 * Lookup order is cache, then registry, then a new stored inbox if createIfNotExists is set.
	 * When nothing is found and creation is off, it returns null and caches nothing, so later
	 * calls read the registry again.
	 */
	public static NotifyMessagesInbox getFromCache(int userRef, boolean createIfNotExists) throws InternalServerException {
	
		// The whole lookup holds the CACHE lock, so two callers cannot each load or create a
		// separate inbox for one user.
		synchronized (CACHE) {
			
			LUIReg.Key objKey = getStoreKey();
			LUIReg.Entry objEntry = getStoreEntry(userRef);
			
			//see if the object is in the cache.
			NotifyMessagesInbox result = CACHE.getRefObject(userRef);
			
			try {
			    //if no, get it from the data store.
                if (result == null) {
                    result = (NotifyMessagesInbox) LUIMain.getRegistry().get(objKey, objEntry);
                    
                    //if we still do not have the object, create a new one if requested
                    if (result == null && createIfNotExists) {
                        result = new NotifyMessagesInbox(userRef);
                        // If this store fails, the exception propagates and the new inbox is never
                        // cached.
                        result.store();                            
                    }
                    
                    if (result != null) {
                        /*put the result in the cache.
                        if we are here AND the result is still null, it means we got nothing from
                        the data store and we are not creating a new list.*/
                        CACHE.putRefObject(userRef, result);
                    }
                }
            } catch (ZXObjectStoreException e) {
                throw new InternalServerException("Could not access registry to read notify messages inbox for user with ref " + userRef, e);
            }
			
			return result;
            
		}

	}
	
	/**
	 * Every add is saved at once, under the same monitor that store uses.
	 */
	public synchronized void addNotification(Notification notification) throws InternalServerException {
		
		this.add(new NotifyMessageListEntry(notification));
		
		this.store();
	
	}
	
	/*moves all notifications in the inbox to the archive for the same user and then stores the inbox.*/
	public void moveAllToArchive(HttpSession session) throws InternalServerException {
		
		// The gatekeeper pass is held for the whole transfer and released by try-with-resources
		// even on failure.
		try (Gatekeeper pass = LUIMain.GATEKEEPER.enter()) {
		
			synchronized (this) {
								
				NotifyMessagesArchive archive = NotifyMessagesArchive.getFromRegistry(this.mUserRef, true);
				
				archive.transferAllFromInbox(this, session);
				
				this.store();
								
			}
		
		}
	
	}
	
	public synchronized void store() throws InternalServerException {
		
		try {
			LUIMain.getRegistry().put(getStoreKey(), getStoreEntry(this.mUserRef), this);
		} catch (ZXObjectStoreException e) {
			throw new InternalServerException("Unable to store notify messages inbox for user with ref " + this.mUserRef, e);
		}
	
	}
	
	/**
	 * Locks are taken as CACHE, then this, matching getFromCache's use of CACHE. The cached copy
	 * is removed before the registry delete, so it is gone even if that delete throws.
	 */
	public void delete() throws ZXObjectStoreException {
		
		synchronized (CACHE) {
		
			synchronized (this) {
		
				CACHE.remove(this.mUserRef);
				
				LUIMain.getRegistry().delete(getStoreKey(), getStoreEntry(this.mUserRef));

			}
			
		}
		
	}
	
}
