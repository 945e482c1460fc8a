/*
 * Performs a one-time conversion of stored data to version 31. It first moves per-account and
 * per-group job trees out of a deprecated registry key, remaps job folder references, re-stores
 * cached list containers and removes old dashboard registry entries. Then, on one connection with
 * explicit commits, it drops a jobs column, rewrites open-up events, moves forward-to-friend rows
 * into the social sharing counts table, converts report data sources and makes report titles
 * unique per scope. Last, it flags the job database ready and converts the tracked link locations
 * of every job that can be loaded. The public static insert helpers take a table version and an
 * optional BatchHandler, and run each row directly when the handler is null.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.hub.RecoveringRemoteAccountValidatorWrapper;
import com.mitevik.hub.adminui.GroupInfoBase;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.jdbc.BatchHandler;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CommandMonitor;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.DatabaseTableWithIndexes;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.db.tables.ForwardToFriendForwardsTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.db.tables.SocialSharingCountsTable;
import com.mitevik.lui.hosted.model.it019.HostedListservListNodeContent;
import com.mitevik.lui.hosted.model.it019.HostedRecipientListNodeContent;
import com.mitevik.lui.hosted.model.it019.LinkedListservListNodeContent;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedListservListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.HostedRecipientListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ListContainerWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.UserCache;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.FolderNodeContent;
import com.mitevik.lui.model.it019.HostedObjectCategoryNodeContent;
import com.mitevik.lui.model.it019.JobFolderTree;
import com.mitevik.lui.model.it019.JobTree;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackingInfo;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.it012.Report;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupFolderTree;
import com.mitevik.trk.store.EventType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class ToV31Converter extends ConverterBase
{
	/**
	 * Runs every step in a fixed order and wraps each checked tree, store, SQL, iterator and
	 * remote failure in an InternalServerException, so a failure stops the remaining steps.
	 */
	public void performConversion() throws
		InternalServerException
	{
		try
		{
			UserCache lUserCache = LUIMain.getUserCache();
			RecoveringRemoteAccountValidatorWrapper lAccountValidator = LUIMain.getAccountValidator();
			// This account list, fetched with a null group, is kept and walked again later for the
			// report title pass.
			Vector lAccountsInGroup = lAccountValidator.getAccountsInGroup(null);
			{
				Iterator i = lAccountsInGroup.iterator();
				while (i.hasNext())
				{
					UserAccount lUserAccount = (UserAccount)i.next();
					convertJobTreeToNewVersion(new CacheScope(lUserAccount));
				}
			}
			Vector lGroups = lAccountValidator.getGroups();
			{
				Iterator i = lGroups.iterator();
				while (i.hasNext())
				{
					GroupInfoBase lGroupInfoBase = (GroupInfoBase)i.next();
					convertJobTreeToNewVersion(new CacheScope(lGroupInfoBase));
				}
			}
			// Jobs whose folder is the predefined JOBS_BY_FOLDERS node, or that have no folder at
			// all, end up in folder "0" of the job summaries table.
			convertFolderSeqNos(JobTree.PredefinedNode.JOBS_BY_FOLDERS.mNodeSeqNo, "0");
			{
				// Failures while walking the cache surface as IteratorException, which is wrapped
				// together with the other exceptions below.
				ExceptionAwareIterator i = LUIMain.getListContainerCache().getEntryList();
				while (i.hasNext())
				{
					CacheBase.EntryInfo lEntryInfo = (CacheBase.EntryInfo)i.next();
					ListContainer lListContainer = (ListContainer)lEntryInfo.mEntry;
					lListContainer.store(lListContainer.getmOwner());
				}
			}
			TargetGroupFolderTree.convertOldStyleTargetGroupCategories();
			lUserCache.convertOldStyleAdministrator();
			LUIReg lReg = LUIMain.getRegistry();
			{
				Iterator i = LUIMain.getAccounts();
				while (i.hasNext())
				{
					UserAccount lUserAccount = (UserAccount)i.next();
					User lUser = lUserCache.getUser(lUserAccount.getmSeqNo());
					// The user's ref in string form is the entry name under both deprecated
					// dashboard keys deleted in this loop.
					String lDashboardID = lUser.getmRef().toString();
					PreferencesUser lPreferencesUser = PreferencesUser.getPreferences(lUser);
					lReg.delete(LUIReg.DeprecatedKey.DASHBOARDS, LUIReg.Entry.make(lDashboardID));
					lPreferencesUser.deleteEntry(PreferencesUser.Key.DASHBOARD, PreferencesUser.Entry.make("default"));
					lReg.delete(LUIReg.DeprecatedKey.DASHBOARDS, LUIReg.Entry.make(lDashboardID));
					lReg.delete(LUIReg.DeprecatedKey.DASHBOARD_REPORTS, LUIReg.Entry.make(lDashboardID));
				}
			}
			try (Connection lConnection = LUIMain.getMainDBConnection())
			{
				SystemDatabasePlugin lSystemDatabasePlugin = LUIMain.getMainDBPlugin();
				// The version 30 definition describes the table as it is before conversion; the
				// column at index 4, the fifth one, is dropped from it.
				DatabaseTable lDatabaseTable = TableList.getTable(TableID.JOBS_TABLE, 30);
				lSystemDatabasePlugin.dropColumn(
					lDatabaseTable.getName(),
					lDatabaseTable.getColumns()[4].mName,
					lConnection,
					LUIMain.sLogger);
				{
					DatabaseTableWithIndexes lEventsTable = TableList.getTable(TableID.EVENTS_TABLE, 30);
					{
						ZIndexDefinition[] lIndexes = lEventsTable.getIndexes();
						for (ZIndexDefinition lIndex : lIndexes)
						{
							// Indexes are removed before the bulk update of events and built again
							// once the update is committed, and a drop that fails leaves the loop
							// going on to the next index.
							try
							{
								lSystemDatabasePlugin.dropIndex(lEventsTable.getName(), lIndex, lConnection, LUIMain.sLogger);
							}
							catch (SQLException e1)
							{
								// index already deleted
							}
						}
					}
					// Every row of the OPEN_UP event type gets the email media ref as its url_ref,
					// in one statement and one commit.
					CommandMonitor.execute("Updating open-up events in table " + lEventsTable.getName(), LUIMain.sLogger, SQLException.class, pMonitor ->
					{
						try (PreparedStatement lStatement = lConnection.prepareStatement(
							"update " + lEventsTable.getName() +
								" set url_ref=?" +
								" where event_type=?"))
						{
							lStatement.setInt(1, SocialMediaApplicationType.EMAIL.mRef);
							lStatement.setByte(2, EventType.OPEN_UP.mCode);
							lStatement.executeUpdate();
							lConnection.commit();
						}
					});
					lEventsTable.createIndexes(lConnection);
				}
				// The source is read with its version 30 layout, while the destination is created
				// and filled with its version 31 layout.
				DatabaseTable lSrcTable = TableList.getTable(TableID.FORWARD_TO_FRIEND_FORWARDS_TABLE, 30);
				DatabaseTableWithIndexes lDestTable = TableList.getTable(TableID.SOCIAL_SHARING_COUNTS_TABLE, 31);
				// The grouping below depends on this ordering. All rows of one job and recipient
				// arrive together, and their forward levels arrive in ascending order.
				// The destination table must exist before the insert into it is prepared.
				lDestTable.checkIfTableExistsAndInitIfNecessary(lConnection, false);
				try (PreparedStatement lSelectFromSourceStatement = lConnection.prepareStatement("select * from " + lSrcTable.getName() + " order by job_id, recipient_id, forward_level");
					PreparedStatement lInsertIntoDestStatement = lConnection.prepareStatement("insert into " + lDestTable.getName() + " values (?,?,?,?,?,?,?,?)"))
				{
					// Holds forward level to counts for the job and recipient pair being grouped;
					// the sorted keys let the flush walk levels in ascending order.
					TreeMap<Integer, ZCounts> lRecipientForwardLevels = new TreeMap<Integer, ZCounts>();
					String lCurrentJobID = null;
					String lCurrentRecipientID = null;
					try (ResultSet lF2FForwards = lSelectFromSourceStatement.executeQuery())
					{
						while (lF2FForwards.next())
						{
							String lJobID = lF2FForwards.getString("JOB_ID");
							String lRecipientID = lF2FForwards.getString(ForwardToFriendForwardsTable.Col.RECIPIENT_ID.name());
							if (lJobID == null || lRecipientID == null)
							{
								continue;
							}
							int lForwardLevel = lF2FForwards.getInt("FORWARD_LEVEL");
							int lForwardCount = lF2FForwards.getInt("FORWARD_COUNT");
							int lConversionCount = lF2FForwards.getInt("CONV_COUNT");
							int lMediaRef = lF2FForwards.getInt("MEDIA_REF");
							// wasNull refers to MEDIA_REF, the last column read: rows without a
							// media ref are email forwards grouped per recipient, while the others
							// go straight in as one social event with a view count of 0.
							if (lF2FForwards.wasNull())
							{
								// A change of job or recipient flushes the group built so far
								// before this row starts the next one. With rows (J1,R1,1),
								// (J1,R1,2), (J1,R2,1), the third row flushes levels 1 and 2 of R1
								// and starts R2 with level 1.
								if (lCurrentJobID != null && (!lJobID.equals(lCurrentJobID) || !lRecipientID.equals(lCurrentRecipientID)))
								{
									adjustAndInsertF2FViaEmailStats(lCurrentJobID, lCurrentRecipientID, lRecipientForwardLevels, lInsertIntoDestStatement, null, 31);
									lConnection.commit();
								}
								lRecipientForwardLevels.put(lForwardLevel, new ZCounts(lForwardCount, lConversionCount));
								lCurrentJobID = lJobID;
								lCurrentRecipientID = lRecipientID;
							}
							else
							{
								int lPublishMediaRef = SocialSharingCountsTable.parsePublishMediaRefFromRecipientId(lRecipientID);
								insertSocialEvent(lJobID, lRecipientID, lForwardLevel, lPublishMediaRef, lMediaRef, lForwardCount, 0, lConversionCount, lInsertIntoDestStatement, null, 31);
								lConnection.commit();
							}
						}
						// The last group has no following row to trigger its flush, so it is
						// written here.
						if (lCurrentJobID != null)
						{
							adjustAndInsertF2FViaEmailStats(lCurrentJobID, lCurrentRecipientID, lRecipientForwardLevels, lInsertIntoDestStatement, null, 31);
						}
						lConnection.commit();
					}
					// Indexes are built after the bulk insert, and the source table is dropped
					// only after all its rows have been moved.
					lDestTable.createIndexes(lConnection);
					lSystemDatabasePlugin.dropTable(lSrcTable, lConnection);
				}
				try (PreparedStatement lStatement = lConnection.prepareStatement("select report_id from " + TableList.getTableName(TableID.REPORT_SUMMARIES_TABLE, 31)))
				{
					ResultSet lResultSet = lStatement.executeQuery();
					while (lResultSet.next())
					{
						int lReportID = lResultSet.getInt(1);
						// Reports are looked up in the object store under a key made from the
						// report id; ids without a stored report are skipped.
						Report lReport = (Report)LUIMain.getStore().get("report.it.Report." + lReportID);
						if (lReport != null)
						{
							lReport.convertDataSources();
							lReport.store();
						}
					}
				}
				LUIMain.sLogger.log("Reports: Data sources converted");
				{
					Iterator i = lAccountsInGroup.iterator();
					while (i.hasNext())
					{
						UserAccount lUserAccount = (UserAccount)i.next();
						// Account scopes are built from the account's sequence number, while group
						// scopes below are built from the group info itself.
						makeReportTitlesUnique(new CacheScope(Integer.valueOf(lUserAccount.getmSeqNo())), lConnection);
					}
				}
				{
					Iterator i = lGroups.iterator();
					while (i.hasNext())
					{
						GroupInfoBase lGroupInfoBase = (GroupInfoBase)i.next();
						makeReportTitlesUnique(new CacheScope(lGroupInfoBase), lConnection);
					}
				}
			}
			// Set only after the table changes above are committed, and before any job is loaded
			// below.
			JobCache.sDatabaseReady = true;
			try (Connection lConnection = LUIMain.getMainDBConnection())
			{
				try (PreparedStatement lStatement = JobSummariesTable.getStatementForJobIds(lConnection, 30, null))
				{
					try (ResultSet lResultSet = lStatement.executeQuery())
					{
						while (lResultSet.next())
						{
							String lJobID = lResultSet.getString(1);
							MailJob lMailJob = getJobIfPossible(lJobID);
							if (lMailJob != null)
							{
								// Each job's write lock is held while its tracking info is
								// converted in place.
								try (Sync.Lock sync = Sync.getWriteLock(lMailJob))
								{
									TrackingInfo lTrackingInfo = lMailJob.getmTrackingInfo();
									if (lTrackingInfo != null)
									{
										lTrackingInfo.toV31ConvertTrackingLinkLocationTypesAfterLoad();
									}
								}
							}
						}
					}
				}
			}
			LUIMain.getJobCache().reset();
			LUIMain.sLogger.log("Jobs: Tracked link locations converted and first week tracking data reset");
		}
		catch (
			TreeViewNode.ChildInvalidInParentException |
			TreeViewTree.NodeNotFoundException |
			TreeViewNode.InvalidNodeSeqNoException |
			SQLException |
			TreeViewNode.AddChildNotSupportedException |
			ZXObjectStoreException |
			ExceptionAwareIterator.IteratorException |
			ZXRemoteException e)
		{
			throw new InternalServerException("Error during conversion to V31", e);
		}
	}

	/**
	 * Gives every report created within a scope a distinct title. Rows come from summaries joined
	 * with rights on report_id and filtered on the ROLE_REPORT_CREATOR right. A user scope also
	 * filters on its ref in SQL, while a group scope reads every creator row and keeps only those
	 * of the group's members in Java. The first row with a title keeps it and later duplicates get
	 * " (n)" from 2 upward: three reports titled "A" become "A", "A (2)" and "A (3)". A later
	 * report already titled "A (2)" would then become "A (2) (2)".
	 */
	private static void makeReportTitlesUnique(CacheScope pCacheScope, Connection pConnection) throws
		InternalServerException,
		ZXObjectStoreException,
		SQLException,
		ZXRemoteException
	{
		TreeSet<Integer> lGroupAccountRefs = null;
		if (pCacheScope.isGroupScope())
		{
			lGroupAccountRefs = new TreeSet<>();
			Vector lAccountsInGroup = LUIMain.getAccountValidator().getAccountsInGroup(pCacheScope);
			Iterator i = lAccountsInGroup.iterator();
			while (i.hasNext())
			{
				UserAccount lUserAccount = (UserAccount)i.next();
				lGroupAccountRefs.add(lUserAccount.getmSeqNo());
			}
		}
		final TableJoinTree lTableJoin = new TableJoinTree(
			TableList.getTableName(TableID.REPORT_SUMMARIES_TABLE, 31) + " summaries",
			TableList.getTableName(TableID.REPORT_RIGHTS_TABLE, 31) + " rights",
			"summaries.report_id",
			"rights.report_id",
			true);
		// The user_ref column is selected only for a group scope, and the user_ref parameter
		// exists only for a user scope, so the statement has one or two parameters.
		try (PreparedStatement lStatement = pConnection.prepareStatement(
			LUIMain.getMainDBPlugin().getJoin(
				"summaries.title, summaries.report_id" +
					(pCacheScope.isGroupScope() ? ", rights.user_ref" : ""),
				lTableJoin,
				"rights.report_right=?" +
					(pCacheScope.isGroupScope() ? "" : " and rights.user_ref=?")));
		)
		{
			lStatement.setInt(1, UserRightType.ROLE_REPORT_CREATOR.mValue);
			if (!pCacheScope.isGroupScope())
			{
				lStatement.setInt(2, pCacheScope.getmRef());
			}
			TreeSet<String> lTitles = new TreeSet<>();
			ResultSet lResultSet = lStatement.executeQuery();
			while (lResultSet.next())
			{
				if (pCacheScope.isGroupScope())
				{
					int lUserRef = lResultSet.getInt(3);
					assert lGroupAccountRefs != null;
					// Rows with no user ref, or a creator outside the group, take no part in the
					// uniqueness check.
					if (lResultSet.wasNull() || !lGroupAccountRefs.contains(lUserRef))
					{
						continue;
					}
				}
				int i = 1;
				String lOldTitle = lResultSet.getString(1);
				String lNewTitle = lOldTitle;
				// A null or blank title is always replaced, even without a clash: two blank
				// reports become "untitled" and "untitled (2)".
				if (lNewTitle == null || lNewTitle.trim().isEmpty())
				{
					lNewTitle = "untitled";
					while (lTitles.contains(lNewTitle))
					{
						++i;
						lNewTitle = "untitled (" + i + ")";
					}
				}
				else
				{
					while (lTitles.contains(lNewTitle))
					{
						++i;
						lNewTitle = lOldTitle + " (" + i + ")";
					}
				}
				// The new title is reserved even when no stored report is found, so later rows
				// still avoid it.
				lTitles.add(lNewTitle);
				if (!Util.areObjectsEqual(lOldTitle, lNewTitle))
				{
					int lReportID = lResultSet.getInt(2);
					Report lReport = (Report)LUIMain.getStore().get("report.it.Report." + lReportID);
					if (lReport != null)
					{
						// The stored report object and its summaries row are both renamed, so the
						// two keep the same title.
						lReport.rename(lNewTitle);
						try (PreparedStatement lUpdateStatement = pConnection.prepareStatement(
							"update " + TableList.getTableName(TableID.REPORT_SUMMARIES_TABLE, 31) +
								" set title=?" +
								" where report_id=?"))
						{
							lUpdateStatement.setString(1, lNewTitle);
							lUpdateStatement.setInt(2, lReportID);
							lUpdateStatement.executeUpdate();
						}
						LUIMain.sLogger.log(pCacheScope, "Report " + lReportID + " renamed to: " + lNewTitle);
					}
				}
			}
			// One commit covers every title update made for this scope.
			pConnection.commit();
		}
	}

	/**
	 * Forward and conversion counts read from one source row at a single forward level.
	 */
	public static class ZCounts
	{
		private final int mForwardCount;
		private final int mConversionCount;

		public ZCounts(int pForwardCount, int pConversionCount)
		{
			mForwardCount = pForwardCount;
			mConversionCount = pConversionCount;
		}
	}

	/**
	 * Turns one recipient's per-level forward counts into social sharing rows. A level 0 row gets
	 * level 1's forward count as its click count. Then each level L gets click = forward count of
	 * L+1, view = forward count of L and subscribe = conversion count of L. Example: {1:(5,2),
	 * 2:(3,1)} gives level 0 click 5; level 1 click 3, view 5, subscribe 2; level 2 click 0, view
	 * 3, subscribe 1. An empty map yields only a level 0 row with click 0.
	 */
	public static void adjustAndInsertF2FViaEmailStats(String pJobID, String pRecipientID, TreeMap<Integer, ZCounts> pRecipientForwardLevels, PreparedStatement pInsertIntoDestStatement, BatchHandler pBatchHandler, int pVersion) throws SQLException
	{
		int lPublishMediaRef = SocialSharingCountsTable.parsePublishMediaRefFromRecipientId(pRecipientID);

		ZCounts lData1 = pRecipientForwardLevels.get(1);
		int lClickCount = (lData1 == null ? 0 : lData1.mForwardCount);
		insertSocialEvent(
			pJobID,
			pRecipientID,
			0,
			lPublishMediaRef,
			SocialMediaApplicationType.EMAIL.mRef,
			lClickCount,
			0,
			0,
			pInsertIntoDestStatement,
			pBatchHandler,
			pVersion
		);

		for (Integer lForwardLevel : pRecipientForwardLevels.keySet())
		{
			ZCounts lData = pRecipientForwardLevels.get(lForwardLevel);
			ZCounts lData2 = pRecipientForwardLevels.get(lForwardLevel + 1);

			lClickCount = (lData2 == null ? 0 : lData2.mForwardCount);
			int lViewCount = (lData == null ? 0 : lData.mForwardCount);
			int lSubscribeCount = (lData == null ? 0 : lData.mConversionCount);

			insertSocialEvent(
				pJobID,
				pRecipientID,
				lForwardLevel,
				lPublishMediaRef,
				SocialMediaApplicationType.EMAIL.mRef,
				lClickCount,
				lViewCount,
				lSubscribeCount,
				pInsertIntoDestStatement,
				pBatchHandler,
				pVersion
			);
		}
		// The map is emptied so the caller can fill it for the next recipient.
		pRecipientForwardLevels.clear();
	}

	/**
	 * Binds each value at the column position the table reports for pVersion. At version 31 the
	 * eight bound columns match the eight placeholders of the insert prepared in
	 * performConversion. With a BatchHandler, the row is handed to processRow instead of being
	 * executed at once.
	 */
	public static void insertSocialEvent(String pJobID, String pRecipientID, int pForwardLevel, int pPublishMediaRef, int pMediaRef, int pClickCount, int pViewCount, int pSubscribeCount, PreparedStatement pInsertIntoDestStatement, BatchHandler pBatchHandler, int pVersion) throws SQLException
	{
		pInsertIntoDestStatement.setString(SocialSharingCountsTable.Col.JOB_ID.getJDBCIndex(pVersion), pJobID);
		// The content variant column exists only from version 47 on.
		if (pVersion >= 47)
		{
			pInsertIntoDestStatement.setInt(SocialSharingCountsTable.Col.CONTENT_VARIANT_REF.getJDBCIndex(pVersion), 0);
		}
		pInsertIntoDestStatement.setString(SocialSharingCountsTable.Col.RECIPIENT_ID.getJDBCIndex(pVersion), pRecipientID);
		pInsertIntoDestStatement.setInt(SocialSharingCountsTable.Col.FORWARD_LEVEL.getJDBCIndex(pVersion), pForwardLevel);
		pInsertIntoDestStatement.setInt(SocialSharingCountsTable.Col.CLICK_COUNT.getJDBCIndex(pVersion), pClickCount);
		pInsertIntoDestStatement.setInt(SocialSharingCountsTable.Col.VIEW_COUNT.getJDBCIndex(pVersion), pViewCount);
		pInsertIntoDestStatement.setInt(SocialSharingCountsTable.Col.SUBSCRIBE_COUNT.getJDBCIndex(pVersion), pSubscribeCount);
		pInsertIntoDestStatement.setInt(SocialSharingCountsTable.Col.MEDIA_REF.getJDBCIndex(pVersion), pMediaRef);
		pInsertIntoDestStatement.setInt(SocialSharingCountsTable.Col.PUBLISH_MEDIA_REF.getJDBCIndex(pVersion), pPublishMediaRef);

		if (pBatchHandler == null)
		{
			pInsertIntoDestStatement.executeUpdate();
		}
		else
		{
			pBatchHandler.processRow();
		}
	}

	/**
	 * Replaces the root content with warehouse content for the container, then converts every node
	 * below the root.
	 */
	public static void convertListsTreeToNewVersion(ListContainer pListContainer) throws
		TreeViewTree.NodeNotFoundException,
		InternalServerException
	{
		TreeViewTree lTreeViewTree = pListContainer.getmTree();
		ListContainerWarehouseTreeNodeContent lWarehouseTreeNodeContent = new ListContainerWarehouseTreeNodeContent(pListContainer);
		try
		{
			lTreeViewTree.setNodeContent(lTreeViewTree.getmRootSeqNo(), lWarehouseTreeNodeContent);
			Iterator<String> lChildren = lTreeViewTree.getChildSeqNos(lTreeViewTree.getmRootSeqNo());
			convertNodeContentsToNewVersion(pListContainer, lTreeViewTree, lChildren);
		}
		catch (TreeViewNode.ChildInvalidInParentException e)
		{
			// shouldn't be possible
		}
	}

	/**
	 * Walks one level of the tree and recurses into each node's children. Folder nodes become
	 * category content carrying the container's sequence number, and recipient and listserv list
	 * nodes become warehouse contents wrapping the hosted list found by their sequence number.
	 * Linked listserv nodes are only collected during the walk and are deleted once this level has
	 * been fully walked.
	 */
	private static void convertNodeContentsToNewVersion(ListContainer pListContainer, TreeViewTree pTree, Iterator<String> i) throws
		TreeViewTree.NodeNotFoundException,
		TreeViewNode.ChildInvalidInParentException,
		InternalServerException
	{
		Vector<String> lLinkedListservListNodeSeqNos = new Vector<>();
		while (i.hasNext())
		{
			String lNodeSeqNo = i.next();
			TreeViewNodeContent lNodeContent = pTree.getNodeContent(lNodeSeqNo);
			if (lNodeContent instanceof FolderNodeContent)
			{
				FolderNodeContent lFolderNodeContent = (FolderNodeContent)lNodeContent;
				pTree.setNodeContent(lNodeSeqNo, new HostedObjectCategoryNodeContent(
					lFolderNodeContent.getmFolderName(),
					lFolderNodeContent.getmDescription(),
					pListContainer.getmSeqNo()));
			}
			else if (lNodeContent instanceof HostedRecipientListNodeContent)
			{
				HostedRecipientListNodeContent lRecipientListNodeContent = (HostedRecipientListNodeContent)lNodeContent;
				pTree.setNodeContent(lNodeSeqNo, new HostedRecipientListWarehouseTreeNodeContent((HostedRecipientList)pListContainer.getHostedList(lRecipientListNodeContent.getListSeqNoForDataConversion())));
			}
			else if (lNodeContent instanceof HostedListservListNodeContent)
			{
				HostedListservListNodeContent lListservListNodeContent = (HostedListservListNodeContent)lNodeContent;
				pTree.setNodeContent(lNodeSeqNo, new HostedListservListWarehouseTreeNodeContent((HostedListservList)pListContainer.getHostedList(lListservListNodeContent.getListSeqNoForDataConversion())));
			}
			else if (lNodeContent instanceof LinkedListservListNodeContent)
			{
				lLinkedListservListNodeSeqNos.add(lNodeSeqNo);
			}
			// Children are converted even under a linked listserv node, before that node is
			// deleted.
			if (pTree.hasChildren(lNodeSeqNo))
			{
				Iterator<String> lChildren = pTree.getChildSeqNos(lNodeSeqNo);
				convertNodeContentsToNewVersion(pListContainer, pTree, lChildren);
			}
		}
		i = lLinkedListservListNodeSeqNos.iterator();
		while (i.hasNext())
		{
			// linked listserv list nodes are removed from the tree
			String lLinkedListservListNodeSeqNo = i.next();
			try
			{
				pTree.deleteNode(lLinkedListservListNodeSeqNo, null, false);
			}
			catch (TreeViewNode.InnerContentException
				| TreeViewNode.NodeCannotBeDeletedException e)
			{
				// shouldn't occur
			}
		}
	}

	/**
	 * Moves a scope's tree from the deprecated JOB_TREE key, entry "tree", to the JOBS tree key as
	 * a JobFolderTree. The new tree is stored before the old entry is deleted, and a scope with no
	 * old tree is left untouched, so a scope already converted is skipped.
	 */
	private void convertJobTreeToNewVersion(CacheScope pCacheScope) throws
		ZXObjectStoreException,
		TreeViewNode.AddChildNotSupportedException,
		TreeViewNode.ChildInvalidInParentException,
		TreeViewTree.NodeNotFoundException,
		TreeViewNode.InvalidNodeSeqNoException
	{
		LUIReg lReg = LUIMain.getRegistry();
		LUIReg.Entry lRegEntry = LUIReg.Entry.make("tree");
		JobTree lOldJobTree = (JobTree)lReg.get(LUIReg.DeprecatedKey.JOB_TREE.subkeyForScope(pCacheScope), lRegEntry);
		if (lOldJobTree != null)
		{
			JobFolderTree lNewJobTree = new JobFolderTree(lOldJobTree);
			lReg.put(ScopeSharedTreeType.JOBS.mBaseKey.subkeyForScope(pCacheScope), LUIReg.Entry.TREE, lNewJobTree);
			lReg.delete(LUIReg.DeprecatedKey.JOB_TREE.subkeyForScope(pCacheScope), lRegEntry);
		}
	}

	/**
	 * Points jobs at the new folder when their FOLDER equals the old one or is null, commits on
	 * its own connection, and logs only when at least one row changed.
	 */
	private void convertFolderSeqNos(String pOldFolderSeqNo, String pNewFolderSeqNo) throws SQLException
	{
		DatabaseTable lSrcTable = TableList.getTable(TableID.JOB_SUMMARIES_TABLE, 31);
		try (Connection lConnection = LUIMain.getMainDBConnection())
		{
			try (PreparedStatement lUpdateStatement = lConnection.prepareStatement(
				"update " + lSrcTable.getName() +
					" set FOLDER=?" +
					" where FOLDER=? or FOLDER is null"))
			{
				lUpdateStatement.setString(1, pNewFolderSeqNo);
				lUpdateStatement.setString(2, pOldFolderSeqNo);
				int lCount = lUpdateStatement.executeUpdate();
				if (lCount > 0)
				{
					LUIMain.sLogger.log(getClass().getSimpleName() + ": Converted " + lCount + " jobs from old folder seq no " + pOldFolderSeqNo + " (or null) to new folder seq no " + pNewFolderSeqNo);
				}
				lConnection.commit();
			}
		}
	}
}
