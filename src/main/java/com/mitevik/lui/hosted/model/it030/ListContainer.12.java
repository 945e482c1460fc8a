package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.action.ExternallyTriggeredAction;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.hosted.model.CustomizableObjectWithProfileFields;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedDataImportersCache;
import com.mitevik.lui.hosted.model.HostedListCache;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.SelectionListCache;
import com.mitevik.lui.hosted.model.SuppressionListCache;
import com.mitevik.lui.hosted.model.TableConverter;
import com.mitevik.lui.hosted.model.TableConverterV2;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.CleanupTask;
import com.mitevik.lui.model.LUIMessagePageContent;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ScopeLevelListservConnector;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;
import com.mitevik.lui.model.it019.HostedObjectCategoryNodeContent;
import com.mitevik.lui.model.it019.TriggerableSubscriberDownload;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.targetGroups.model.it019.GeneralInfo;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDatasetMembers;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import javax.servlet.http.HttpSession;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ListContainer
	extends HostedObjectBase
	implements
		CacheBase.CachedEntry,
		CustomizableObjectWithProfileFields
{
	private transient volatile HostedListCache mHostedListCache;

	private transient volatile PageBlockContentResolverBase mProductionPageBlockContentResolver;
	
	private volatile TreeViewTree mTree;
	
	private volatile MemberAreaLayoutCustomization mMemberAreaCustomization;
	
	private volatile MembershipAreaMode mMembershipAreaMode;

	private transient volatile DatabaseWriteLock mDatabaseWriteLock = new DatabaseWriteLock();


	/**
	 * Deletes this container together with its contained lists, importers and database table.
	 * The column references in the selection list cache are unregistered as well.
	 *
	 * @param dropData passed on when the contained lists are deleted
	 * @throws InternalServerException this exception is thrown if the delete operation fails
	 */
	public void delete(boolean dropData) throws InternalServerException
	{
		// Callers must hold this container's write lock for the whole delete.
		assert Sync.hasWriteLock(this);
		try
		{
			// if container is linked to a WA-interface, we unlink it. 
			// Failed unlinking is not critical for success of the deleting process, so we log, but don't fail.
			if (isLinkedToWA())
			{
				// A failed WA unlink is only logged, and the delete continues.
				try
				{
					ListContainerCache.setContainerLinkedToWa(this, false, false);
				}
				catch (ListservConnection.BadListservPasswordException | ListservConnection.MissingListservPasswordException | InternalServerException | ListservConnection.ListservIOException | ListservConnection.MissingPostmasterPrivilegeException e)
				{
					LUIMain.sLogger.logAndNotify("Could not remove WA-interface-link for ListContainer that is being deleted: " + Util.getStackTrace(e));
				}
			}
			// mSeqNo must be a numeric string here. It is parsed before deletion starts because
			// the background stats thread needs a final int.
			final int listContainerSeqNo = Integer.parseInt(mSeqNo);
		  if (mMembershipAreaMode == MembershipAreaMode.MULTIPLE)
		  {
		  	// we also have to delete contained lists (and their requests)
				final Iterator nodeSeqNos = mTree.getNodeSeqNos();
				// Node seqNos are collected first and deleted in a second loop, so the tree is not
				// changed while its seqNo iterator is still in use.
				Vector<String> nodesToDelete = new Vector<>();
				while (nodeSeqNos.hasNext())
				{
					try
					{
						final String nodeSeqNo = (String) nodeSeqNos.next();
						if (mTree.getNodeContent(nodeSeqNo) instanceof HostedListWarehouseTreeNodeContent)
						{
							nodesToDelete.add(nodeSeqNo);
						}
					}
					catch (TreeViewTree.NodeNotFoundException e)
					{
						// can't occur, because we iterate over seqNos contained in tree
						throw new Error(e);
					}
				}
				for (String nodeSeqNo: nodesToDelete)
				{
					try
					{
						final String listSeqNo = ((HostedListWarehouseTreeNodeContent) mTree.getNodeContent(nodeSeqNo)).getListSeqNo();
						// The list is deleted through the list cache before its warehouse node is
						// removed from the tree.
						mHostedListCache.checkIfListExistsAndDelete(listSeqNo, dropData);
						mTree.deleteNode(nodeSeqNo, null);
					}
					catch (
							TreeViewNode.NodeCannotBeDeletedException e)
					{
						// can't occur
						throw new Error(e);
					}
					catch (TreeViewTree.NodeNotFoundException e)
					{
						// can't occur, because we iterate over seqNos contained in tree
						throw new Error(e);
					}
					catch (TreeViewNode.InnerContentException e)
					{
						// can't occur, because nodeSeqNo stays the same and refers to the warehouse node
						throw new Error(e);
					}
				}
		  }
		  else
		  {
		  	// this container is in single list mode, so there is one list that needs to be deleted as well (and its request)
		  	try
				{
					// A missing list in single list mode is not an error; the delete simply goes
					// on.
					final String listSeqNo = getListForSingleListMode().getmSeqNo();
					mHostedListCache.checkIfListExistsAndDelete(listSeqNo, dropData);
				}
				catch (RequiredListForSingleListModeNotFoundException e)
				{
					// if no list exists, we don't need to delete anything
				}
		  }

			// mImportersCache is only created in store when a seqNo is assigned, so it can be null
			// here.
			if (mImportersCache != null)
			{
				final Iterator iterator = mImportersCache.getImporters();
				while (iterator.hasNext())
				{
					final HostedDataImporter importer = (HostedDataImporter) iterator.next();
					importer.delete(mSeqNo, HostedObjectType.LIST_CONTAINER);
				}
			}
			// Column refs registered under this container's seqNo and owner are released.
			LUIMain.getSelectionListCache().unregisterColumnRefs(getmSeqNo(), null, mUserColumns, getmOwner());

			TableConverter.cleanUpAfterDelete(this);
			TableConverterV2.abortAndCleanupConversions(this);

			CleanupTask.getInstance().deleteAllConfirmationEntriesForContainer(Integer.parseInt(mSeqNo),
										     DummyConnection.GET_INTERNAL_CONNECTION);
			this.dropTableAndCleanupDatabase(DummyConnection.GET_INTERNAL_CONNECTION, false);

			// Stats cleanup runs on its own thread, so delete does not wait for it.
			// GATEKEEPER.exit is in finally, so it is reached even if the cleanup throws.
			new Thread("DeleteContainerStats")
			{
				public void run()
				{
					try
					{
						LUIMain.GATEKEEPER.enter();
						HostedObjectBase.cleanupSubscribeTimeStats(listContainerSeqNo, HostedObjectType.LIST_CONTAINER);
					}
					finally
					{
						LUIMain.GATEKEEPER.exit();
					}
				}
			}.start();

			// Reverses the count increase that store makes on the first store.
			HostedUtil.decreaseCount(getmOwner(), getRegistryEntryForCounter());
			deleteUserPreferencesForSubscriberStatistics();
			ExternallyTriggeredAction.unRegisterAction(getmDownloadSecurityToken());
			// [ATTENTION] if there are additional objects that were created at store time, delete them here!
			if (mMemberAreaCustomization != null)
			{
				mMemberAreaCustomization.releaseImageRefs();
				mMemberAreaCustomization.releaseNotificationMailAttachmentRefs();
			}

			LUIMain.sChangeLogger.logDelete(this);
		}
		catch (SQLException e)
		{
			// SQL and object store failures both reach the caller as InternalServerException;
			// steps already done are not undone.
			throw new InternalServerException("Database error when trying to delete container " + getmSeqNo(), e);
		}
		catch (ZXObjectStoreException e)
		{
			throw new InternalServerException("Error when trying to delete container " + getmSeqNo(), e);
		}
	}

	/**
	 * Only direct children of the root are checked; categories nested deeper are not looked at.
	 */
	public boolean hasCategories()
	{
		try (Sync.Lock rl = Sync.getReadLock(this))
		{
			final Iterator iterator = mTree.getChildSeqNos(mTree.getmRootSeqNo());
			while (iterator.hasNext())
			{
				final String childSeqNo = (String) iterator.next();
				if (mTree.getNodeContent(childSeqNo) instanceof HostedObjectCategoryNodeContent)
					return true;
			}
			// Also returns false when the root has no children.
			return false;
		}
		catch (TreeViewTree.NodeNotFoundException e)
		{
			// should not happen
			throw new Error();
		}
	}

	/*************************************************************************
	 *  Object CacheBase.CachedEntry
	 *************************************************************************/

	// this doesn't need synchronization
	public @NotNull String getCompareAttribute()
	{
		return mName;
	}


	// this doesn't need synchronization
	public void makeUniqueCompareAttribute(@NotNull String deletedString, @NotNull String uniqueId)
	{
		// Writes mName directly, without lock or store. For example deletedString "x" and uniqueId
		// "7" give "x7".
		mName = deletedString + uniqueId;
	}


	/**
	 * The timestamp and name are set and stored before the column refs are registered under the
	 * new mName.
	 */
	public void renameCompareAttribute(@NotNull String newName, @NotNull final CacheScope scope) throws InternalServerException
	{
		try (Sync.Lock wlock = Sync.getWriteLock(this))
		{
			mModificationTimestamp = System.currentTimeMillis();
			setmName(newName);
			store(scope);
			LUIMain.getSelectionListCache().registerColumnRefs(mName, mSeqNo, null, null, mUserColumns, mUserColumns, scope);
		}
	}


	public @Nullable String getSeqNo()
	{
		return getmSeqNo();
	}


	/**
	 * The first store, with mSeqNo null, assigns the seqNo and owner, increases the count, sets up
	 * the download token and creates the importers cache, all under the write lock. Later stores
	 * only re-put the entry into the registry for the scope and re-init the table wrapper.
	 */
	public ListContainer store(final @NotNull CacheScope scope) throws InternalServerException
	{
		try
		{
			if (mSeqNo == null)
			{
				try (Sync.Lock wLock = Sync.getWriteLock(this))
				{
					mSeqNo = LUIMain.getListContainerCache().mSeqNoSynchronizer.getNextSeqNo();
					setmOwner(scope);
					HostedUtil.increaseCount(scope, LUIReg.Entry.LIST_CONTAINER_COUNT);
					// With no token yet a new one is created. Otherwise the existing token's
					// action is re-registered with the newly assigned seqNo and scope.
					if (getmDownloadSecurityToken() == null)
					{
						initDownloadSecurityToken();
					}
					else
					{
						ExternallyTriggeredAction.updateRegisteredAction(getmDownloadSecurityToken(),
												 new TriggerableSubscriberDownload(mSeqNo, null, scope));
					}
					mImportersCache = new HostedDataImportersCache(this, mSeqNo);
				}
			}
			LUIMain.getRegistry().put(LUIReg.Key.LIST_CONTAINER.subkeyForScope(scope), LUIReg.Entry.make(mSeqNo), this);
		}
		catch (ZXObjectStoreException e)
		{
			throw new InternalServerException("Could not store list container", e);
		}

		// might be triggered several times
		// (e.g. if this list container is changed).
		mTableWrapper.initWrapper(mSeqNo, mUserColumns);

		return this;
	}


	/*************************************************************************
	 *  Object Listserv verification
	 *************************************************************************/
	public static ActionForward verifyIfHLLsAllowed(ActionMapping mapping, User user, HttpSession session) throws InternalServerException
	{
		final LUIResources bundle = LUIMain.getBundle(session); 
		try
		{
			ScopeLevelListservConnector.getConnector(user).getmListAdminConnection().checkLISTSERVForHLLs();
			return null;
		}
		catch (ListservConnection.NoListservDefinedException e)
		{
			// no LISTSERV defined at all
			LUIMain.sLogger
			.logAndNotify(
				user, 
				"Hosted LISTSERV Lists can not be created because the LISTSERV connection settings are incomplete.", 
				(ActivityBacklog) session.getAttribute(SessionActivityBacklog.SESSION_KEY));
			final LUIMessagePageContent content = new LUIMessagePageContent("hosted/listservList.title.canNotCreate", "explorer");
			content.addMessage(Util.format(bundle, "hosted/listservList.msg.canNotCreateBecauseOfIncompleteConnectionSettingsPart1"));
			// The connection error goes between the two fixed message parts.
			content.addMessage(e.getError(), bundle);
      content.addMessage(Util.format(bundle, "hosted/listservList.msg.canNotCreateBecauseOfIncompleteConnectionSettingsPart2"));
			session.setAttribute(LUIMessagePageContent.SESSION_KEY, content);
			return mapping.findForward("message");
		}
		catch (ListservConnection.ListservPasswordException e)
		{
			// wrong password
			LUIMain.sLogger
			.logAndNotify(
				user, 
				"Hosted LISTSERV Lists can not be created because the password " +
				"of the postmaster address in the LISTSERV connection settings is incorrect.", 
				(ActivityBacklog) session.getAttribute(SessionActivityBacklog.SESSION_KEY));
			final LUIMessagePageContent content = new LUIMessagePageContent("hosted/listservList.title.canNotCreate", "explorer");
			content.addMessage(bundle.getString("hosted/listservList.msg.canNotCreateBecauseOfBadPassword"));
			session.setAttribute(LUIMessagePageContent.SESSION_KEY, content);
			return mapping.findForward("message");
		}
		catch (ListservConnection.MissingPostmasterPrivilegeException e)
		{
			// user has no postmaster privilege
			LUIMain.sLogger
			.logAndNotify(
				user, 
				"Hosted LISTSERV Lists can not be created due to a missing POSTMASTER privilege: " +
				Util.getStackTrace(e),
				(ActivityBacklog) session.getAttribute(SessionActivityBacklog.SESSION_KEY));
			final LUIMessagePageContent content = new LUIMessagePageContent("hosted/listservList.title.canNotCreate", "explorer");
			content.addMessage(bundle.getString("hosted/listservList.msg.canNotCreateBecauseOfMissingPostmasterPrivilege"));
			session.setAttribute(LUIMessagePageContent.SESSION_KEY, content);
			return mapping.findForward("message");
		}
		catch (ListservConnection.InvalidListservDatabaseServerException e)
		{
			// invalid database server configuration in LISTSERV
			LUIMain.sLogger
			.logSessionActivity(
				session, 
				user, 
				"Hosted LISTSERV Lists can not be created because the database server configuration " +
				"in LISTSERV's SITE.CFG is incorrect. LISTSERV's response: " +
				e.getMessage());
			final LUIMessagePageContent content = new LUIMessagePageContent("hosted/listservList.title.canNotCreate", "explorer");
			content.addMessage(bundle.getString("hosted/listservList.msg.canNotCreateBecauseOfInvalidListservDBConnection"));
			session.setAttribute(LUIMessagePageContent.SESSION_KEY, content);
			return mapping.findForward("message");
		}
		catch (HostedListservList.ZXMaximumNumberOfLISTSERVListsReachedException e)
		{
			// maximum number of lists in LISTSERV is reached
			LUIMain.sLogger
			.logAndNotify(
				user, 
				"No more Hosted LISTSERV Lists can be created because the maximum number of LISTSERV lists supported by the current license has been reached. LISTSERV's response: " +
				e.getMessage(),
				(ActivityBacklog) session.getAttribute(SessionActivityBacklog.SESSION_KEY));
			final LUIMessagePageContent content = new LUIMessagePageContent("hosted/listservList.title.canNotCreate", "explorer");
			content.addMessage(bundle.getString("hosted/listservList.msg.canNotCreateBecauseLISTSERVListLimitReached"));
			session.setAttribute(LUIMessagePageContent.SESSION_KEY, content);
			return mapping.findForward("message");
		}
		catch (ListservConnection.ListservIOException e)
		{
			throw new InternalServerException("Could not validate LISTSERV DB-connection", e);
		}
		catch (ListservConnection.BadListservCommandException e)
		{
			throw new InternalServerException("Could not validate LISTSERV DB-connection", e);
		}
		catch (HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException e)
		{
			throw new InternalServerException("Could not validate LISTSERV DB-connection", e);
		}
	}

	/**
	 * The read lock held here satisfies the lock assert in updateSimpleSendTargetGroup.
	 */
	public TargetGroupWithParameters prepareSimpleSendTargetGroup()
		throws InternalServerException
	{
		try (Sync.Lock rlock = Sync.getReadLock(this))
		{
			final TargetGroupDatasetMembers targetGroup=new TargetGroupDatasetMembers(new GeneralInfo());
			updateSimpleSendTargetGroup(targetGroup);
			return targetGroup;
		}
	}


	/**
	 * Set the source dataset and the headers.
	 *
	 * @param targetGroup The target group to be updated.
	 * @throws InternalServerException if the dataset can't be set in the target group
	 */
	public void updateSimpleSendTargetGroup(TargetGroupDatasetMembers targetGroup)
		throws InternalServerException
	{
		// Any lock on this container is enough, read or write.
		assert Sync.hasLock(this);

		targetGroup.setmHeaders(determineHeaders(this, null));

		try
		{
			// The source of the target group is used as a DatasetMembersSource.
			final DatasetMembersSource source=(DatasetMembersSource)targetGroup.getSource();
			source.defineDataset(this);
		}
		catch (DatasetMembersSource.SelectedDatasetIncompleteException e)
		{
			throw new InternalServerException("Unable to set dataset in target group", e);
		}
	}


  /**
   * Immutable holder for the data of one confirmation entry.
   */
  public static class ZConfirmationInfo
  {
    public final String mConfirmationID;
    public final long mSubscriberSeqNo;
    public final String mEMailAddress;
    public final String mForwardToFriendConversionData;
    public final String mUserValuesOfExternalProfileFieldChange;

    public ZConfirmationInfo(String confirmationID, long subscriberSeqNo, String eMailAddress, String forwardToFriendConversionData, String userValuesOfExternalProfileFieldChange)
    {
      mConfirmationID = confirmationID;
      mSubscriberSeqNo = subscriberSeqNo;
      mEMailAddress = eMailAddress;
      mForwardToFriendConversionData = forwardToFriendConversionData;
      mUserValuesOfExternalProfileFieldChange = userValuesOfExternalProfileFieldChange;
    }
  }

  
  public static class ZConfirmationResult
  {
    public final boolean mWasAlreadyConfirmed;
    /**
     * The private constructor means only ListContainer creates these results.
     */
    private ZConfirmationResult(boolean wasAlreadyConfirmed)
    {
      mWasAlreadyConfirmed = wasAlreadyConfirmed;
    }
  }

  
	public static class ZUpdateResult
	{
		public final boolean mWasAlreadyConfirmed;
		public final boolean mWasUpdated; 
		public ZUpdateResult(boolean wasAlreadyConfirmed, boolean wasUpdated)
		{
			mWasAlreadyConfirmed = wasAlreadyConfirmed;
			mWasUpdated = wasUpdated;
		}
	}

	
	/**
	 * Returns true when the object has no container, or this thread holds the container's write
	 * lock. It also returns true when the thread holds any lock on the container together with the
	 * write lock from getDatabaseWriteLock. A thread holding only the container read lock may
	 * therefore write to the database only inside getDatabaseWriteLock.
	 */
	public static boolean checkIfDatabaseWriteAllowed(HostedObjectBase object)
	{
		ListContainer listContainer = object.getListContainer();
		if (listContainer == null || Sync.hasWriteLock(listContainer))
			return true;
		if (Sync.hasLock(listContainer) && Sync.hasWriteLock(listContainer.mDatabaseWriteLock))
			return true;
		return false;
	}
	
	
	public Sync.Lock getDatabaseWriteLock()
	{
		return Sync.getWriteLock(mDatabaseWriteLock);
	}
	
	
	/**
	 * Separate lock target, so threads that only read-lock the container can still serialize their
	 * database writes among themselves. It is checked as a lower-level monitor in
	 * ListContainer.detectPossibleDeadlock and has no lock-order rules of its own.
	 */
	private static class DatabaseWriteLock implements Sync.ReadWriteTarget
	{
		private final ReentrantReadWriteLock mWriteLock = new ReentrantReadWriteLock();
		
		public void detectPossibleDeadlock(Sync.LockedObjectList lockedObjectList, boolean weAccessObjectDirectly)
		{
			// no-op
		}

		public ReentrantReadWriteLock getAccessLock()
		{
			return mWriteLock;
		}
	}

	
	public static class HostedListNameAlreadyExistsInThisContainerException extends Exception
	{
		// no extra methods here.
	}
	
	public static class UnableToVerifyPasswordException extends Exception
	{
		// no extra methods here.
	}
	
	public static class UnableToChangeListservPasswordException extends Exception
	{
		// no extra methods here.
	}

	public static class DatasetNotFoundException extends Exception
	{
	}

	public static class ListNotAllowedInContainerException extends Exception
	{
	}
	
	public static class RequiredListForSingleListModeNotFoundException extends Exception
	{
	}

	
  /**
   * The checks are combined with &= rather than &&, so every check runs and logs its warning
   * before the single assert fails.
   */
  public void detectPossibleDeadlock(Sync.LockedObjectList lockedObjects, boolean isRead)
  {
  	boolean allOk = true;
  	allOk &= Sync.checkNoLowerLevelLockWarnings("ListContainer", lockedObjects, LOWER_LEVEL_LOCK_CLASSES, LUIMain.sLogger);
  	allOk &= Sync.checkNoLowerLevelMonitorWarning(mDatabaseWriteLock, "mDatabaseWriteLock", this.getClass(), LUIMain.sLogger);
  	allOk &= Sync.checkNoLowerLevelMonitorWarning(mTree, "mTree", this.getClass(), LUIMain.sLogger);
  	allOk &= Sync.checkNoLowerLevelMonitorWarning(mProductionPageBlockContentResolver, "mPageBlockContentBuffer", this.getClass(), LUIMain.sLogger);
  	allOk &= Sync.checkNoLowerLevelMonitorWarning(mMemberAreaCustomization, "mMemberAreaCustomization", this.getClass(), LUIMain.sLogger);
  	allOk &= Sync.checkNoSameLevelLockWarnings(lockedObjects, ListContainer.class, ListContainerCache.MULTI_CONTAINER_LOCK, LUIMain.sLogger);
		assert allOk;
  }
  
  
  public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES; 

	@Deprecated
	private volatile boolean mSingleListMode;
	@Deprecated
	private volatile String mPasswordControlDefaultAttributes;
	@Deprecated
	private volatile String mPasswordControlLabel;
	@Deprecated
	private volatile String mPasswordConfirmationControlLabel;

  /**
   * Extends the set with the lower-level classes of each listed class, so it also covers every
   * class ranked below those.
   */
  static
  {
  	LOWER_LEVEL_LOCK_CLASSES = Util.asHashSet(new Class[]{SuppressionListCache.class, SelectionListCache.MultiSelectionListLock.class, HostedListBase.class});
  	LOWER_LEVEL_LOCK_CLASSES.addAll(SuppressionListCache.LOWER_LEVEL_LOCK_CLASSES);
  	LOWER_LEVEL_LOCK_CLASSES.addAll(SelectionListCache.MultiSelectionListLock.LOWER_LEVEL_LOCK_CLASSES);
  	LOWER_LEVEL_LOCK_CLASSES.addAll(HostedListBase.LOWER_LEVEL_LOCK_CLASSES);
  }


	/**
	 * Supplies customization data for one list, falling back to its container for placeholders.
	 */
	public static class ListInfoProviderForMailJobDeliveryImpl implements CustomizationInfoProvider
	{
		private final HostedListBase mList;
		
		public ListInfoProviderForMailJobDeliveryImpl(HostedListBase list)
		{
			mList = list;
		}
		
		public String getHostedObjectName()
		{
			return mList.getDisplayName();
		}
		
		public String getHostedObjectDescription()
		{
			return mList.getDescription();
		}

		@Override
		public CustomizationId getCustomizationId()
		{
			return mList.getCustomizationId();
		}

		@Override
		public String getCustomListSysPasswordColumnName()
		{
			// only lists connected to LISTSERV might access the password
			final String sysPasswordColumnName = (mList instanceof HostedListservList) ? 
						((HostedListservList) mList).getSysPasswordColumnName(): 
						null;
			return sysPasswordColumnName;
		}
		
		@Override
		public String getCustomPlaceholderValue(final String columnName)
		{
			// The container's value is used only when the list itself returns null.
			String result = mList.getCustomPlaceholderValue(columnName);
			if (result == null)
			{
				result = mList.getListContainer().getCustomPlaceholderValue(columnName);
			}
			return result;
		}
	}
}
