/*
 * Holds one user's notification entries as a sorted set, stored in the registry under that user's
 * reference; getData finds one entry's content by its id.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lui.LUIReg;

import java.util.TreeSet;

public abstract class NotifyMessagesList extends TreeSet<NotifyMessageListEntry> {
	
	private static final long serialVersionUID = 1719563706139509962L;
	
	/*the user reference that this list is for; also used as the store entry.*/
	protected final int mUserRef;
	
	protected NotifyMessagesList(int userRef) {
		super();
		this.mUserRef = userRef;
	}
	
	protected static LUIReg.Entry getStoreEntry(int userRef) {
		return LUIReg.Entry.make(Integer.valueOf(userRef));
	}

	public synchronized NotifyMessageContentData getData(int notificationId) {
		
		// Scans entries in set order; the first matching id wins, otherwise the method returns
		// null.
		for (NotifyMessageListEntry entry : this) {
			if (notificationId == entry.mNotificationId) {
				return entry.mNotifyMessageContentData;
			}
		}
		
		return null;
	
	}

}
