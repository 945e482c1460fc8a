/*
 * Converts stored data to version 50 by running four steps in order: it deletes the deprecated PDF
 * font registry entries, then shortens mail job, a/b-split job and report titles longer than
 * MAX_TITLE_LENGTH. Each title step reads the version-50 summary table first and collects the
 * overlong titles by id. It then loads each object and, under that object's write lock, renames
 * and stores it. The matching summary row is updated and committed in the same pass. The two job
 * steps turn JobCache.sDatabaseReady on only while they run; report titles are handled per No
 * Group, ungrouped account and group scope.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.hub.RecoveringRemoteAccountValidatorWrapper;
import com.mitevik.hub.adminui.GroupInfoBase;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.v06.ReportFolderTree;
import com.mitevik.lui.model.v06.ReportTreeNodeContent;
import com.mitevik.lui.report.model.it012.Report;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Data conversion module for conversion to version 50.
 */
public class ToV50Converter extends ConverterBase
{
	/**
	 * Upper bound for titles: longer ones are shortened, and both the shortened and the indexed
	 * duplicate titles are capped to this length.
	 */
	private static final int MAX_TITLE_LENGTH = 255;	
	
	/**
	 * Registers the steps in the order they must run and executes them together at the end.
	 */
	@Override
	protected void performConversion() throws ConversionErrorsException
	{
		ConversionStepList lStdList = new ConversionStepList();

		lStdList.addStep("Cleaning all PDFFont entries from registry", () ->
		{
			LUIMain.getRegistry().deleteAll(LUIReg.DeprecatedKey.PDF_FONT);
			return ConversionStep.Result.OK_CONTINUE;
		});
		
		lStdList.addStep("Rename mail jobs with too long titles", () ->
		{
			// JobCache.sDatabaseReady is set only for this step; the finally block resets it even
			// when the step throws.
			try
			{
				// allows getting jobs from the cache
				JobCache.sDatabaseReady = true;

				// first we need to obtain all the job summary data
				// of the jobs with too long titles
				TreeMap<String, String> lJobIdTitleMap = new TreeMap<String, String>();
				// One connection serves both the scan and the updates; the scan's result set and
				// statement are closed before any row is updated.
				try (Connection lMainDBConnection = LUIMain.getMainDBConnection())
				{
					try (Statement stmt = lMainDBConnection.createStatement())
					{
						try (ResultSet rs = stmt.executeQuery("select " +
								"title, job_id from " +
								TableList.getTableName(TableID.JOB_SUMMARIES_TABLE, 50) +
								" order by job_id"))
						{
							while (rs.next())
							{
								String lTitle = rs.getString(1);
								// Only titles over 255 characters are collected, keyed by job id;
								// a 300-character title is replaced by
								// Util.createShortTextVersion(title, 255, 10).
								if (lTitle.length() > MAX_TITLE_LENGTH)
								{
									lJobIdTitleMap.put(rs.getString(2),	Util.createShortTextVersion(
											lTitle, MAX_TITLE_LENGTH, 10));
								}
							}
						}
					}
					
					if (!lJobIdTitleMap.isEmpty())
					{
						// we got them all, now update the jobs

						String lSaveQuery = "update " +
								TableList.getTableName(TableID.JOB_SUMMARIES_TABLE, 50) +
								" set title=? where job_id=?";
						
						int lRenamedCount = 0;
						for (String id : lJobIdTitleMap.keySet())
						{
							MailJob lEntry = getJobIfPossible(id);
							// Jobs that cannot be obtained are skipped and not counted, so their
							// summary rows keep the long title.
							if (lEntry != null)
							{
								// The write lock covers the title change, the store and the
								// summary update, so the job object and its row are changed
								// together.
								try (Sync.Lock lwl = Sync.getWriteLock(lEntry))
								{
									// compose the new title string
									String lSSTitle = lJobIdTitleMap.get(id);

									// set the new title
									lEntry.setmTitle(lSSTitle);
									
									// save the entry
									lEntry.store();

									// the job summaries table is updated explicitly as well
									try (PreparedStatement lPstmt = lMainDBConnection.prepareStatement(lSaveQuery))
									{
										lPstmt.setString(1, lSSTitle);
										lPstmt.setString(2, id);
										lPstmt.executeUpdate();
										// Committing after each row makes every rename durable on
										// its own; if a later job fails, earlier renames stay
										// committed.
										lMainDBConnection.commit();
									}

									LUIMain.sLogger.log(lEntry, "Mail job renamed to: " + lSSTitle);

									lRenamedCount++;
								}
							}
						}
						
						if (lRenamedCount > 0)
						{
							LUIMain.sLogger.log(lRenamedCount + " mail jobs renamed in total");
						}
					}
				}
			}
			catch (ZXObjectStoreException | SQLException e)
			{
				// Store and SQL failures end the step as a conversion step error; the finally
				// block still clears the cache flag.
				throw new ConversionStep.ConversionStepException(e);
			}
			finally
			{
				// disallow getting jobs from the cache (this is the default setting)
				JobCache.sDatabaseReady = false;
			}

			return ConversionStep.Result.OK_CONTINUE;
		});

		// Same flow as the mail job step, but on the a/b-split summaries table, saving each job
		// with store(null, false).
		lStdList.addStep("Rename a/b-split jobs with too long titles", () ->
		{
			try
			{
				// allows getting jobs from the cache
				JobCache.sDatabaseReady = true;

				// first we need to obtain all the job summary data
				// of the jobs with too long titles
				TreeMap<String, String> lJobIdTitleMap = new TreeMap<String, String>();
				try (Connection lMainDBConnection = LUIMain.getMainDBConnection())
				{
					try (Statement stmt = lMainDBConnection.createStatement())
					{
						try (ResultSet rs = stmt.executeQuery("select " +
								"title, job_id from " +
								TableList.getTableName(TableID.AB_SPLIT_JOB_SUMMARIES_TABLE, 50) +
								" order by job_id"))
						{
							while (rs.next())
							{
								String lTitle = rs.getString(1);
								if (lTitle.length() > MAX_TITLE_LENGTH)
								{
									lJobIdTitleMap.put(rs.getString(2),	Util.createShortTextVersion(
											lTitle, MAX_TITLE_LENGTH, 10));
								}
							}
						}
					}
					
					if (!lJobIdTitleMap.isEmpty())
					{
						// we got them all, now update the jobs

						String lSaveQuery = "update " +
								TableList.getTableName(TableID.AB_SPLIT_JOB_SUMMARIES_TABLE, 50) +
								" set title=? where job_id=?";

						LUIMain.getJobCache();
						int lRenamedCount = 0;
						for (String id : lJobIdTitleMap.keySet())
						{
							ABSplitJob lEntry = getABSplitJobIfPossible(id);
							if (lEntry != null)
							{
								try (Sync.Lock lwl = Sync.getWriteLock(lEntry))
								{
									// compose the new title string
									String lSSTitle = lJobIdTitleMap.get(id);
					
									// set the new title
									lEntry.setmTitle(lSSTitle);

									// save the job entry
									lEntry.store(null, false);

									// the job summary table is updated explicitly as well
									try (PreparedStatement lPstmt = lMainDBConnection.prepareStatement(lSaveQuery))
									{
										lPstmt.setString(1, lSSTitle);
										lPstmt.setString(2, id);
										lPstmt.executeUpdate();
										lMainDBConnection.commit();
									}

									LUIMain.sLogger.log(lEntry, "A/B-split job renamed to: " + lSSTitle);

									lRenamedCount++;
								}
							}
						}
						
						if (lRenamedCount > 0)
						{
							LUIMain.sLogger.log(lRenamedCount + " a/b-split jobs renamed in total");
						}
					}
				}
			}
			catch (ZXObjectStoreException | SQLException e)
			{
				throw new ConversionStep.ConversionStepException(e);
			}
			finally
			{
				// disallow getting jobs from the cache (this is the default setting)
				JobCache.sDatabaseReady = false;
			}

			return ConversionStep.Result.OK_CONTINUE;
		});

		lStdList.addStep("Rename reports with too long titles", () ->
		{
			try
			{
				RecoveringRemoteAccountValidatorWrapper lValidator = LUIMain.getAccountValidator();
				
				// Passing null asks the validator for the accounts that belong to no group.
				Vector<UserAccount> lNoGroupAccs = lValidator.getAccountsInGroup(null);
				
				// Scopes run in this order: reports with no rights rows, then each ungrouped
				// account, then each group, all on one shared connection.
				try (Connection lMainDBConnection = LUIMain.getMainDBConnection())
				{
					// process "No Group" group at first
					shortenReportTitlesForGroupOrAccount(
							null, null, lMainDBConnection);
					
					for (UserAccount lUserAccount : lNoGroupAccs)
					{
						shortenReportTitlesForGroupOrAccount(
								null, lUserAccount, lMainDBConnection);
					}
					
					Vector<GroupInfoBase> lGroups = lValidator.getGroups();
					for (GroupInfoBase lGroupInfo : lGroups)
					{
						shortenReportTitlesForGroupOrAccount(
								lGroupInfo, null, lMainDBConnection);
					}
				}
			}
			catch (InternalServerException | ZXObjectStoreException
					| ZXRemoteException | SQLException e)
			{
				throw new ConversionStep.ConversionStepException(e);
			}

			return ConversionStep.Result.OK_CONTINUE;
		});

		lStdList.execute();
	}

	/**
	 * Both arguments null selects the No Group scope; a non-null group selects that group and its
	 * members; otherwise the account alone is used. Overlong titles are collected and, outside No
	 * Group, made unique. Each loadable report is then renamed, its tree node updated and its
	 * summary row committed, and the folder tree is saved if anything was renamed.
	 */
	private void shortenReportTitlesForGroupOrAccount(
			@Nullable GroupInfoBase group, UserAccount account, @NotNull Connection dbConn)
		throws InternalServerException, SQLException, ZXRemoteException,
			ZXObjectStoreException
	{
		// very long titles of the reports of this user or group
		// that need shortening
		TreeMap<Integer, String> lIdTitle = new TreeMap<Integer, String>();
		// Both stay null in the No Group case, so no folder tree is updated or saved there.
		ReportFolderTree lRepTree = null;
		CacheScope lScope = null;

		// No Group means reports that have no row at all in the rights table.
		if (group == null && account == null)
		{
			// "No Group" group
			try (Statement qStmt = dbConn.createStatement())
			{
				try (ResultSet rs = qStmt.executeQuery("select " +
						"summaries.title, summaries.report_id from " +
						TableList.getTableName(TableID.REPORT_SUMMARIES_TABLE, 50) +
						" summaries where not exists(select rights.report_id from " +
						TableList.getTableName(TableID.REPORT_RIGHTS_TABLE, 50) +
						" rights where rights.report_id = summaries.report_id) " +
						"order by report_id"))
				{
					while (rs.next())
					{
						String lTitle = rs.getString(1);				
						if (lTitle != null && lTitle.length() > MAX_TITLE_LENGTH)
						{
							// Here the title is simply cut to its first 255 characters, with no
							// check against other titles.
							lIdTitle.put(rs.getInt(2), lTitle.substring(0, MAX_TITLE_LENGTH));
						}
					}
				}
			}
		}
		else
		{
			// standard group or user
			// obtaining all the data

			Vector<Integer> lUserIds = new Vector<Integer>();

			if (group != null)
			{
				lScope = new CacheScope(group.getUniqueGroupId());

				for (UserAccount lUserAccount : LUIMain.getAccountValidator()
						.getAccountsInGroup(group))
				{
					lUserIds.add(lUserAccount.getmSeqNo());
				}
			}
			else
			{
				lScope = new CacheScope(account.getmSeqNo());

				lUserIds.add(account.getmSeqNo());
			}

			// A group with no members yields no ids, so nothing is queried and nothing is renamed.
			if (!lUserIds.isEmpty())
			{
				StringBuilder lExpr = new StringBuilder();
				if (lUserIds.size() > 1)
				{
					lExpr.append("rights.user_ref in (?");
					lExpr.append(",?".repeat(lUserIds.size() - 1));
					lExpr.append(')');
				}
				else
				{
					lExpr.append("rights.user_ref = ?");
				}

				// Holds the titles in scope that are already short enough, so a shortened title
				// cannot duplicate an existing one.
				TreeSet<String> lTitles = new TreeSet<String>();
				
				try (PreparedStatement qPstmt = dbConn.prepareStatement("select " +
						"summaries.title, summaries.report_id from " +
						TableList.getTableName(TableID.REPORT_SUMMARIES_TABLE, 50) +
						" summaries where exists(select rights.report_id from " +
						TableList.getTableName(TableID.REPORT_RIGHTS_TABLE, 50) +
						" rights where rights.report_id = summaries.report_id and " + lExpr + ") " +
						"order by report_id"))
				{
					for (int i = 0; i < lUserIds.size(); i++)
					{
						qPstmt.setInt(i + 1, lUserIds.elementAt(i));
					}
	
					try (ResultSet rs = qPstmt.executeQuery())
					{
						while (rs.next())
						{
							String lTitle = rs.getString(1);						
							if (lTitle != null)
							{
								if (lTitle.length() > MAX_TITLE_LENGTH)
								{
									lIdTitle.put(rs.getInt(2),
											Util.createShortTextVersion(
													lTitle, MAX_TITLE_LENGTH, 10));
								}
								else
								{
									lTitles.add(lTitle);
								}
							}
						}
					}
				}

				if (!lIdTitle.isEmpty())
				{
			    // iterate over the map of very long titles
			    // and shorten them to fit the maximum length;
			    // make sure there are no duplicates
			    for (int id : lIdTitle.keySet())
			    {
			    	String lSSTitle = lIdTitle.get(Integer.valueOf(id));
			    	// The first report whose shortened title is T keeps T. A later report with the
			    	// same T gets Util.createIndexedTitle(T, 1, 255), or index 2, 3 and so on,
			    	// until the result is not yet taken.
			    	if (!lTitles.contains(lSSTitle))
			    	{
			    		lTitles.add(lSSTitle);
			    	}
			    	else
			    	{
			    		int lVersion = 0;
			    		String lPossibleTitle;
			    		do
			    		{
			    			lVersion++;
			    			lPossibleTitle = Util.createIndexedTitle(
			    					lSSTitle, lVersion, MAX_TITLE_LENGTH);
			    		} while (lTitles.contains(lPossibleTitle));
			    		
			    		// replace only changes the value of an existing key, so the keySet
			    		// iteration continues unaffected.
			    		lIdTitle.replace(Integer.valueOf(id), lPossibleTitle);

			    		lTitles.add(lPossibleTitle);
			    	}
			    }
			  }
			}

			if (!lIdTitle.isEmpty())
			{
				// first we need to get the report folder tree of this user
				// or group, so that the title can be set in this tree
				// as well, to avoid tree node content– report title mismatches
				lRepTree = (ReportFolderTree) ScopeSharedTreeType.REPORTS.get(lScope);
			}
		}

		String lSaveQuery = "update " + 
				TableList.getTableName(TableID.REPORT_SUMMARIES_TABLE, 50) +
				" set title=? where report_id=?";

		int lRenamedCount = 0;
		for (int id : lIdTitle.keySet())
		{
			// Reports that fail to load are skipped and not counted.
			Report lReport = getReportIfPossible(id);
			if (lReport != null)
			{
				// The tree node is located before the rename, while the report still has its old
				// title.
				try (Sync.Lock lwl = Sync.getWriteLock(lReport))
				{
					// compose the new title string
					String lSSTitle = lIdTitle.get(Integer.valueOf(id));
					
					// get the original node sequence number in the tree
					String lNodeSeqNo = (lRepTree != null) ? lRepTree.getNodeSeqNoByContent(
							new ReportTreeNodeContent(lReport)) : null;

					// set the new title
					lReport.rename(lSSTitle);
					
					// update the tree, if possible
					if (lNodeSeqNo != null)
					{
						// The node content is refreshed from the renamed report, and the node and
						// its siblings are flagged for re-sorting.
						try
						{
							((ReportTreeNodeContent)lRepTree.getNodeContent(lNodeSeqNo)).update(lReport);
							lRepTree.setMustResortNodeAndSiblings(lNodeSeqNo);
						}
						catch (TreeViewTree.NodeNotFoundException e)
						{							
							// A missing node becomes an InternalServerException, which ends this
							// scope and, through the step's catch, the step itself.
							throw new InternalServerException(e);
						}
					}

					// the report summaries table is updated explicitly as well
					try (PreparedStatement lPstmt = dbConn.prepareStatement(lSaveQuery))
					{
						lPstmt.setString(1, lSSTitle);
						lPstmt.setInt(2, id);
						lPstmt.executeUpdate();
						// Each report's summary row is committed separately.
						dbConn.commit();
					}

					LUIMain.sLogger.log(lReport, "Report renamed to: " + lSSTitle);

					lRenamedCount++;
				}
			}
		}
		
		if (lRenamedCount > 0)
		{
			// store modifications made to the tree
			if (lRepTree != null)
			{
				// The modified tree is saved once, after all renames in this scope.
				lRepTree.getTreeType().saveForUser(lScope, lRepTree);
			}
			
			LUIMain.sLogger.log(lRenamedCount + " reports renamed in total");
		}
	}

	/**
	 * Loads the report stored under "report.it.Report." followed by the id, so id 42 gives
	 * "report.it.Report.42". A store failure is logged with its stack trace and null is returned,
	 * so the caller skips that report.
	 */
	@Nullable
	private Report getReportIfPossible(int id)
	{
		try
		{
			return (Report)LUIMain.getStore().get(
					"report.it.Report." + id);
		}
		catch (ZXObjectStoreException e)
		{
			LUIMain.sLogger.log("Report " + id + " corrupted and could not be " +
					"loaded (conversion continues with next report). " +
					"Reason:\r\n" + Util.getStackTrace(e));
		}
		
		return null;
	}
}
