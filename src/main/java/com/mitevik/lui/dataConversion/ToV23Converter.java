/*
 * Migrates data to version 23 in stages. The first stage uses one pooled connection: it
 * restructures the job summaries table, setting each job's FOLDER to a node found or created in
 * its scope's job folder tree, or to the root when the job has no category. If the
 * forward-to-friend table exists, it extends that table and rebuilds its index. It then recomputes
 * the custom DKIM flag for every job's sender info. After the connection closes, the same flag is
 * recomputed for each sender profile of each scope. Finally, the forward-to-friend pages of each
 * member area customization are reset.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.DatabaseTableWithIndexes;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.hosted.model.it030.PageKey;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.CacheScopeHubSettings;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.ProfileCache;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.JobFolderNodeContent;
import com.mitevik.lui.model.it019.JobFolderTree;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.SenderInfo;
import com.mitevik.lui.model.it019.SenderProfile;
import com.mitevik.lui.model.it019.User;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ToV23Converter extends ConverterBase
{

	public ToV23Converter()
	{

	}

	@Override
	public void performConversion() throws SQLException, InternalServerException
	{
		// Version 22 and 23 definitions of the same table: the old one supplies the index and
		// column that are dropped, the new one those that are added, each picked by array
		// position.
		final DatabaseTableWithIndexes oldJobSummariesTable = TableList.getTable(TableID.JOB_SUMMARIES_TABLE, 22);
		final DatabaseTableWithIndexes newJobSummariesTable = TableList.getTable(TableID.JOB_SUMMARIES_TABLE,
				23);

		final SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();
		
		// Try-with-resources closes the connection after the DKIM pass, so the profile and list
		// container stages run without it.
		try (Connection connection = LUIMain.getMainDBConnection())
		{
			// drop obsolete index
			try {
				// The index is dropped before the FOLDER values are written and recreated from the
				// new definition afterwards.
				plugin.dropIndex(oldJobSummariesTable.getName(), oldJobSummariesTable.getIndexes()[12], connection, LUIMain.sLogger);
			} catch (SQLException se)
			{
				// ignore (index did not exist)
			}
	
			// add new column
			try {
				plugin.addNewColumn(newJobSummariesTable.getName(), newJobSummariesTable.getColumns()[13], connection, LUIMain.sLogger);
			} catch (SQLException se)
			{
				// ignore (column did exist)
			}
	
			// add parent folder column content (root folder node seq no)
			try (Statement statement = connection.createStatement();
				PreparedStatement updateStatement = connection.prepareStatement("update "+newJobSummariesTable.getName()+" set FOLDER=? where JOB_ID=?");)
			{
				String sql = 
						"select OWNER_REF, OWNER_GROUP, CATEGORY, JOB_ID from " +
						oldJobSummariesTable.getName();
				// All rows come from one result set while the prepared update writes FOLDER row by
				// row, keyed on JOB_ID.
				ResultSet rs = statement.executeQuery(sql);
				LUIReg registry = LUIMain.getRegistry();
				// One folder tree per scope is built fresh on that scope's first row and reused
				// for its later rows, so equal categories in one scope resolve to one node.
				Map<CacheScope, JobFolderTree> folderTrees = new HashMap<CacheScope, JobFolderTree>();
				while(rs.next())
				{
					int ownerRef = rs.getInt(1);
					String ownerGroup = rs.getString(2);
					String category = rs.getString(3);
					String jobId = rs.getString(4);
					
					String parentNodeSeqNo;
	
					// An owner group of null or "" gives a scope from ownerRef; any other group,
					// such as "sales", gives a group scope and ownerRef is unused.
					CacheScope scope = (ownerGroup == null || ownerGroup.isEmpty())?
							new CacheScope(ownerRef):new CacheScope(ownerGroup);
	
					JobFolderTree folderTree = folderTrees.get(scope);
					if (folderTree == null)
					{
						folderTree = new JobFolderTree();
						folderTrees.put(scope, folderTree);
					}
					String rootNodeSeqNo = folderTree.getmRootSeqNo();
	
					// auto-create folder node for category
					if(category != null && !category.isEmpty())
					{
						JobFolderNodeContent nodeContent = new JobFolderNodeContent(category);
				        // For two jobs with category "News" in one scope, the first creates the
				        // node and writes the tree to the registry; the second finds the node and
				        // reuses its sequence number.
				        parentNodeSeqNo = folderTree.getNodeSeqNoByContent(nodeContent);
				        
				        if (parentNodeSeqNo == null)
				        {
				        	// node is not there yet
				        	try {
								parentNodeSeqNo = folderTree.createNode(rootNodeSeqNo, nodeContent);
								// The tree is written after each new node, so only scopes that
								// gained a category node get a JOBS registry entry.
								registry.put(ScopeSharedTreeType.JOBS.mBaseKey.subkeyForScope(scope),
										LUIReg.Entry.TREE, folderTree);
							} catch (TreeViewTree.NodeNotFoundException | ZXObjectStoreException | TreeViewNode.AddChildNotSupportedException |
									TreeViewNode.ChildInvalidInParentException e) {
								// Any tree or store failure aborts the conversion before the
								// commit below.
								throw new InternalServerException("Error creating job folder node", e);
							}
				        }
					}else
					{
						// put in root
						parentNodeSeqNo = rootNodeSeqNo;
					}
					
					updateStatement.setString(1, parentNodeSeqNo);
					updateStatement.setString(2, jobId);
					updateStatement.executeUpdate();
				}
				// One commit covers all FOLDER updates.
				connection.commit();
			}
	
			// regenerate index
			try {
				plugin.createIndex(newJobSummariesTable.getName(), newJobSummariesTable.getIndexes()[12], connection, LUIMain.sLogger);
			} catch (SQLException se)
			{
				// ignore (index did exist)
			}
	
			// drop obsolete column
			plugin.dropColumn(oldJobSummariesTable.getName(), oldJobSummariesTable.getColumns()[12].mName, connection, LUIMain.sLogger);
	
			// Extend table containing overwrite records for F2F pages
			DatabaseTableWithIndexes f2fOldTable = TableList.getTable(TableID.FORWARD_TO_FRIEND_FORWARDS_TABLE,
					22);
			DatabaseTableWithIndexes f2fNewTable = TableList.getTable(TableID.FORWARD_TO_FRIEND_FORWARDS_TABLE,
					23);
			// Unlike the other schema steps, this addNewColumn is not wrapped, so an SQLException
			// from it ends the conversion.
			if (DBUtil.checkTableExists(f2fNewTable.getName(), connection))
			{
				plugin.addNewColumn(f2fNewTable.getName(), f2fNewTable.getColumns()[5], connection, LUIMain.sLogger);

				// drop obsolete index
				try {
					// The old definition's index is dropped from the table named by the new
					// definition.
					plugin.dropIndex(f2fNewTable.getName(), f2fOldTable.getIndexes()[0], connection, LUIMain.sLogger);
				} catch (SQLException se)
				{
					// ignore (index did not exist)
				}

				// regenerate index
				try {
					plugin.createIndex(f2fNewTable.getName(), f2fNewTable.getIndexes()[0], connection, LUIMain.sLogger);
				} catch (SQLException se)
				{
					// ignore (index did exist)
				}
			}

			// Regenerate DKIM settings for all jobs
			JobCache jobCache = LUIMain.getJobCache();
			JobCache.sDatabaseReady = true;
			Vector<String> idsOfCorruptedJobs = new Vector<String>();
			// The version-22 statement for job IDs is built with null and yields the ID in column
			// 1.
			try (PreparedStatement statement = JobSummariesTable.getStatementForJobIds(connection,
					22, null);
				ResultSet resultSet = statement.executeQuery())
			{
				while (resultSet.next())
				{
					// fetch job
					String jobId = resultSet.getString(1);
					MailJob job = null;
					// Throwable is caught, so any load failure leaves job null and the ID is
					// recorded as corrupted instead of stopping the loop.
					try {
						job = jobCache.getJob(jobId);
					} catch (Throwable th)
					{
						// ignore, at least the others will still be migrated
					}
					if (job == null)
					{
						// job could not be loaded, report it as corrupted
						idsOfCorruptedJobs.add("Job ID: " + jobId);
						continue;
					}
					User owner = job.getmOwner();
					if (owner == null)
					{
						// job without owner, skip it
						continue;
					}

					SenderInfo senderInfo = job.getmSender();
					if (senderInfo != null)
					{
						boolean newCustomSetting;

						// for all sender info instances existing here, the owner must be non-null

						CacheScopeHubSettings hubSettings = new CacheScopeHubSettings(owner);
						// If the scope's default is true, a sender signing with DKIM gets custom
						// false, and one not signing gets custom true.
						boolean signDKIM = hubSettings.ismSignForDKIMByDefault();

						// the custom DKIM setting is in effect exactly when the actual
						// setting differs from the default one
						newCustomSetting = (senderInfo.ismSignForDKIM() != signDKIM);

						// The setter is found by reflection and made accessible. Reflection
						// failures become an Error, and a failed store becomes an
						// InternalServerException.
						try {
							// yes, a reflection hack
							Method method = SenderInfo.class.getDeclaredMethod("setmUseCustomDKIMSetting",
									new Class[] { boolean.class });
							method.setAccessible(true);
							method.invoke(senderInfo, newCustomSetting);
							senderInfo.store();
						} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ex)
						{
							throw new Error("Not supposed to happen", ex);
						} catch (ZXObjectStoreException zxose)
						{
							throw new InternalServerException("Unable to store sender info after data conversion", zxose);
						}
					}
				}
			}

			// The cache is reset only after every sender info has been stored.
			jobCache.reset();

			if (!idsOfCorruptedJobs.isEmpty())
			{
				// The log gives the count and then one "Job ID: <id>" line per corrupted job.
				LUIMain.sLogger.log(this.getClass().getSimpleName() + ": " + idsOfCorruptedJobs.size() + " jobs were " +
						"found corrupted, please log in as admin and try to delete them. The list of jobs follows below.\r\n" +
						Util.collectionToSeparatedList(idsOfCorruptedJobs, "\r\n"));
			}
		}

		// drill through all cache scopes owning sender profiles

		final ProfileCache profileCache = LUIMain.getProfileCache();

		Iterator<CacheScope> scopeIterator;
		try {
			scopeIterator = profileCache.getOwnerList();
		} catch (ZXObjectStoreException zxose)
		{
			throw new InternalServerException(zxose);
		}
		while (scopeIterator.hasNext())
		{
			CacheScope cs = scopeIterator.next();
			// Hub settings are built once per scope and shared by all of that scope's profiles.
			CacheScopeHubSettings hubSettings = new CacheScopeHubSettings(cs);

			// just drill through all sender profiles in there
			Iterator<String> sprofSNIterator = profileCache.getEntrySeqNosOrdered(cs);
			while (sprofSNIterator.hasNext())
			{
				SenderProfile sprof = profileCache.getEntry(cs, sprofSNIterator.next());
				if (sprof == null)
				{
					// skip missing profiles
					continue;
				}

				// the custom DKIM setting is in effect exactly when the actual
				// setting differs from the default one

				boolean signByDKIM = hubSettings.ismSignForDKIMByDefault();
				// Same rule as for job senders: the flag is true only when the profile's setting
				// differs from the scope default.
				boolean newCustomSetting = (sprof.ismSignForDKIM() != signByDKIM);
				try {
					Method method = SenderProfile.class.getDeclaredMethod("setmUseCustomDKIMSetting", new Class[] { boolean.class });
					method.setAccessible(true);
					method.invoke(sprof, newCustomSetting);
					// The profile is stored under its own scope right after the flag changes.
					sprof.store(cs);
				} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e)
				{
					throw new Error("Not supposed to happen", e);
				}
			}
		}

		profileCache.reset();

		// go through all f2f custom pages and reset them back to defaults
		final ExceptionAwareIterator i = LUIMain.getListContainerCache().getEntryList();
		try
		{
			while (i.hasNext())
			{
				final ListContainer lc = (ListContainer) ((CacheBase.EntryInfo) i.next()).mEntry;

				MemberAreaLayoutCustomization memberAreaCustomization = lc.getmMemberAreaCustomization();
				if (memberAreaCustomization != null)
				{
					// The container is stored only when the reset reports a change, so untouched
					// containers are not rewritten.
					if (memberAreaCustomization.resetCustomizedPages(PageKey.FORWARD_TO_FRIEND_PAGE,
							PageKey.FORWARD_TO_FRIEND_PAGE_SINGLE_LIST))
					{
						lc.store(lc.getmOwner());
					}
				}
			}
		} catch (ExceptionAwareIterator.IteratorException ie)
		{
			// Iterator failures from the container cache are wrapped to fit the declared
			// exceptions.
			throw new InternalServerException("Unable to convert customized f2f pages", ie);
		}
	}

}
