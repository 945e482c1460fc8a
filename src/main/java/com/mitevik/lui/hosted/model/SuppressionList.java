package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.ActionModelBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.ListGuardTable;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

/**
 * A suppression list of email addresses. Adding an address removes matching members from the list
 * containers of the scopes that use this suppression list.
 */
public class SuppressionList
	extends ActionModelBase
	implements LoggingAwareObject, Sync.ReadWriteTarget
{
	public static final String ADMIN_SESSION_KEY
		= SuppressionList.class.getName() + ".sessionKey";

	/** The database id */
	private final int mSeqNo;

	/** The name of the list */
    private volatile String mListName;

    /**
     * Being transient, this flag reads false after deserialization until it is set again.
     */
    private transient volatile boolean mContainsEntries;

    /**
     * The lock object is never reassigned.
     */
    private /* NEVER CHANGES */ volatile ReentrantReadWriteLock mAccessLock = new ReentrantReadWriteLock();

	/**
	 * -1 marks a list with no database id.
	 */
	protected SuppressionList() { mSeqNo = -1; mListName = null; }

	/**
	 * This creates a new suppression list object
	 */
	public SuppressionList(Integer seqNo, String listName)
		throws InternalServerException
	{
		// A null seq no becomes -1.
		mSeqNo = (seqNo == null) ? -1 : seqNo;
		mListName = listName;
		
		// The constructor reads the database once to initialize mContainsEntries.
		try
		{	try (Connection dbConnection = LUIMain.getMainDBConnection())
			{mContainsEntries = !SuppressionListCache.isSuppressionListEmpty(mSeqNo, dbConnection);}
		}
		catch (SQLException e)
			{throw new InternalServerException("Unable to check if suppression list is empty", e);}}
	
	public ReentrantReadWriteLock getAccessLock() {return mAccessLock;}

	@Override
	public StringBuilder appendLogMessagePart(StringBuilder messageBuilder)
	{
		messageBuilder.append(getClass().getSimpleName());
		if (mListName != null)
			{messageBuilder.append('\'').append(mListName).append('\'');}
		messageBuilder.append(" (")
			.append(mSeqNo)
			.append(')');
		return messageBuilder;
	}

	/**
	 * Gets the logger.  Default implementation is to use LUIMain.sLogger, but can be
	 * overridden to have your own logger.
	 */
	protected Logger getLogger() {return LUIMain.sLogger;}

	/** Whether or not the suppression list has any entries */
    public boolean ismContainsEntries() {return mContainsEntries;}
	
	public void setmContainsEntries(boolean b)
		{try(Sync.Lock lock = Sync.getWriteLock(this)){mContainsEntries = b;}}
	
	/**
	 * @return true if the address is on this suppression list. False if it is not.
	 */
	public boolean isAddressSuppressed(String emailAddress, Connection connection)
		throws InternalServerException
	{
		try(Sync.Lock lockLocal = Sync.getReadLock(this))
		{
			//Canonicalize the email address for matching
			if (emailAddress != null) {emailAddress = emailAddress.toLowerCase();}
			// When the list has no entries, the cache lookup is skipped and false is returned.
			return mContainsEntries && SuppressionListCache.isAddressOnSuppressionList(emailAddress, mSeqNo, connection);
		}
	}

	/**
	 * @return true if the address was not already suppressed
	 * @post - list containers which will need cleanup are cleaned up
	 */
	public boolean addAddress(String emailAddress)
		throws InternalServerException
	{
		try(Connection connection = LUIMain.getMainDBConnection())
		{
        	boolean returnValue;

        	TreeMap<String 		 /* list container seq no */,
        	        ListContainer /* List Container */> listContainersChanged = addAddress(emailAddress, connection);
        	// A null map means the address was already suppressed and nothing was changed.
        	if (returnValue = (listContainersChanged != null))
        	{
        		connection.commit();
        		
    			for (ListContainer listContainer : listContainersChanged.values())
    			{
    				try(Sync.Lock lockListContainer = Sync.getReadLock(listContainer);
    					Sync.Lock lockDBIOContainer = listContainer.getDatabaseWriteLock())
    				{
    					// The deletions were made without cleanup, so each changed container is
    					// cleaned up here and committed on its own.
    					listContainer.cleanupAfterDelete(connection);
    					connection.commit();
    				}
    			}
        	}
			return returnValue;
		}
		catch (SQLException sqlException) {throw new InternalServerException("Error adding address to suppression list", sqlException);}
	}

	/**
	 * @return null if the address was already suppressed, otherwise the list containers members were deleted from
	 */
	public TreeMap<String /* list container seq no */,
			        ListContainer /* List Container */> addAddress(String emailAddress, Connection connection)
		throws InternalServerException
	{
		//Canonicalize the email address for matching
		emailAddress = emailAddress.toLowerCase();
		try
		{
			// The gatekeeper is held for the whole operation. The write lock on this list is
			// released before any container lock is taken.
			try(Gatekeeper lockGate = LUIMain.GATEKEEPER.enter())
			{
				//write-lock on self
				try(Sync.Lock lockSuppressionList = Sync.getWriteLock(this))
				{
					//Already suppressed: nothing to do
					if (isAddressSuppressed(emailAddress, connection))
						{return null;}

					SuppressionListCache.addAddressToSuppressionList(emailAddress, mSeqNo, connection);
					//(we already have the lock)
					this.setmContainsEntries(true);
				}

				//Remove member from list containers of every scope using this suppression list
				TreeMap<String, ListContainer> ret = new TreeMap<String, ListContainer>();

				Iterator<ZScopeInfo> scopesI = SuppressionListCache.getScopesUsingSuppressionList(mSeqNo);
				// A null iterator means no scope uses this list. An empty map is returned in that
				// case, not null, so the caller still commits.
				while (scopesI != null && scopesI.hasNext())
				{
					//formulate the cache scope based on the info: this can be group or user
					ZScopeInfo scopeInfo = scopesI.next();
					CacheScope cacheScope = null;
							// A group scope is used when mGroup is set. Otherwise mUserSeqNo must
							// parse as an int, or a NumberFormatException is thrown.
							if (scopeInfo.mGroup != null) {cacheScope = new CacheScope(scopeInfo.mGroup);}
					else /* user */				  						 {cacheScope = new CacheScope(Integer.valueOf(Integer.parseInt(scopeInfo.mUserSeqNo)));}
					
					ListContainerCache cacheL1 = LUIMain.getListContainerCache();
					for (Iterator<String> seqNos = cacheL1.getEntrySeqNosOrdered(cacheScope); seqNos.hasNext();)
					{
						ListContainer listContainer = cacheL1.getEntry(cacheScope, seqNos.next());
						// Containers missing from the cache are skipped.
						if (listContainer == null) {continue;}
						
						try(Sync.Lock lockLocal = Sync.getReadLock(listContainer);
							//write-lock on container's DBIO
							Sync.Lock lockDBIOContainer = listContainer.getDatabaseWriteLock())
						{
							ListContainer.ZMemberInfo memberInfo = listContainer.getMemberInfo(emailAddress, connection, true);
							// A seq no of -1 means the address is not a member of this container.
							if (memberInfo.getSeqNo() > -1)
							{listContainer.deleteSingleMemberWithoutCleanup(memberInfo.getSeqNo(), connection,
								ZSubscriptionChangeSourceDetails.ADMIN_DELETE);
								// Keying by container seq no records each changed container once.
								ret.put(listContainer.getSeqNo(), listContainer);}

							//Remove the address from the list guard of every hosted list
							Iterator hostedListsI = listContainer.getHostedLists();
							while (hostedListsI.hasNext())
								{ListGuardTable.deleteUnsubscribedEmailAddress((HostedListBase)hostedListsI.next(), emailAddress, connection);}

							//Commit per container
							connection.commit();
						}
					}
				}
				
				return ret;
			}
		}
		catch (ZXObjectStoreException | SQLException | ZXRemoteException e)
			{throw new InternalServerException("Error adding address to suppression list", e);}
	}

	/**
	 * @return the number of addresses deleted from the suppression list
	 */
	public int deleteAddress(String emailAddress, Connection connection)
		throws InternalServerException
	{
		try(Gatekeeper lockGate = LUIMain.GATEKEEPER.enter();
			//write-lock on self
			Sync.Lock lockCached = Sync.getWriteLock(this))
		{
			//Canonicalize the email address for matching
			if (emailAddress != null) {emailAddress = emailAddress.toLowerCase();}
			// After a delete, mContainsEntries is recomputed from the database rather than
			// assumed.
			int deleted = SuppressionListCache.deleteAddressFromSuppressionList(emailAddress, mSeqNo, connection);
			//(we already have the lock)
			this.setmContainsEntries(!SuppressionListCache.isSuppressionListEmpty(mSeqNo, connection));
			return deleted;
		}
	}

	/**
	 * Getter for the sequence number. Calling this method will not cause a database hit
	 */
	public int getmSeqNo() {return mSeqNo;}

	@ActionModelBase.IsGetterWithRequiredSetter
	public String getName() {return mListName;}
	/**
	 * The write lock is only verified when assertions are enabled.
	 */
	private void setName(String listName) {assert Sync.hasWriteLock(this); mListName = listName;}

	public void detectPossibleDeadlock(Sync.LockedObjectList lockedBeforeMeis,
		boolean failWhenLockedAfterEvenProvableStupidity)
	{
		//both checks always run, so their warnings are logged even without assertions
		boolean noWarnings = Sync.checkNoLowerLevelLockWarnings("SuppressionList",
			lockedBeforeMeis, LOWER_LEVEL_LOCK_CLASSES, LUIMain.sLogger)
				& Sync.checkNoSameLevelLockWarnings(lockedBeforeMeis, SuppressionList.class, null, LUIMain.sLogger);
		assert noWarnings;
	}

	/**
	 * No lock class ranks below SuppressionList, so any lock already held counts as lower-level.
	 */
	public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES = Collections.emptySet();
}
