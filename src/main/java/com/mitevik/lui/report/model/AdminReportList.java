/*
 * Builds the admin list of reports for a chosen owner scope and deletes reports for an admin, on
 * top of AdminObjectList at user owner level. getEntries picks a ReportCache iterator filter from
 * the kind of scope, turns each report into a summary, skips deleted ones, and, outside the NOBODY
 * scope, attaches the owner's report folder tree and the first candidate user holding the creator
 * right. deleteEntry first removes the report's node from the owner's folder tree and saves that
 * tree, then deletes the report from the cache. Store and remote failures are rethrown as
 * InternalServerException.
 */
package com.mitevik.lui.report.model;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.AdminObjectList;
import com.mitevik.lui.model.AdminObjectListEntry;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.ReportFolderTree;
import com.mitevik.lui.model.v06.ReportTreeNodeContent;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

public class  AdminReportList
	extends AdminObjectList
{

	/**
	 * Evaluates to "AdminReportList.sessionKey", since it is built from the simple class name.
	 */
	public static final String SESSION_KEY = AdminReportList.class.getSimpleName() + ".sessionKey";

	public static final String FORM_NAME = "changeReportOwnerForm";


   /**
    * Constructs the AdminReportList with owners on user level.
	 */
	public AdminReportList() {
		super(AdminObjectList.OwnerLevel.USER);
	}



	@Override
	public String getSessionKey() {
		return SESSION_KEY;
	}



	/**
	 * @see com.mitevik.lui.model.AdminObjectList#getEntries(com.mitevik.lui.model.it019.CacheScope)
	 */
	@Override
	protected Iterator<AdminObjectListEntry> getEntries(CacheScope owner)
			throws
					InternalServerException{
		ReportCache cache = LUIMain.getReportCache();
		try
		{
			Vector<AdminObjectListEntry> results = new Vector<AdminObjectListEntry>();
			ReportCache.ReportIterator reportIterator;
			// A group scope with a non-null mRef stands for one user inside a group, so the
			// iterator is narrowed to reports that user has the creator right for.
			if (owner.isGroupScope()
					&& owner.getmRef() != null)
			{
				// a user that is a part of a group has been selected for displaying the owned reports in the Admin>Report page
				reportIterator =
						new ReportCache.ReportIterator(
								new CacheScope(
										owner.getmRef()),
								ReportCache.FilterType.USER_HAS_CREATOR_RIGHT);
			}
			else if (owner == CacheScope.NOBODY)
			{
				// No scope is passed here; the filter alone selects reports whose creator is
				// unknown.
				reportIterator = new ReportCache.ReportIterator(null, ReportCache.FilterType.CREATOR_IS_UNKNOWN);
			}
			else
			{
				reportIterator = new ReportCache.ReportIterator(owner, ReportCache.FilterType.VISIBLE_TO_SCOPE);
			}
			// NOBODY entries get the fixed path "/ " and no folder tree, and each carries NOBODY
			// as its owner.
			if (owner == CacheScope.NOBODY)
			{
				while (reportIterator.hasNext())
				{
					ReportSummary summary = cache.getReportSummary(reportIterator.next());
					if (summary == null)
					{
						// report has been deleted
						continue;
					}
					results.add(new AdminObjectListEntry(
							summary.getmID().toString(),
							summary.getmTitle(),
							"/ ",
							owner));
				}
			}
			else
			{
				// Null when the tree lookup throws, in which case the entries below are built with
				// a null folder tree.
				ReportFolderTree folderTree = getReportFolderTreeSafely(owner);
				Vector<User> users = new Vector<User>();
				// Group scope without mRef means the whole group; accounts with no cached user are
				// dropped, so they can never be shown as creator.
				if (owner.isGroupScope()
						&& owner.getmRef() == null)
				{
					// a whole group has been selected for displaying the owned reports in the Admin>Report page
					Vector<UserAccount> accounts =
						(Vector<UserAccount>) (Vector) LUIMain.getAccountValidator().getAccountsInGroup(owner);
					for (Iterator<UserAccount> it =
						accounts.iterator();
						it.hasNext();)
					{
						UserAccount account = it.next();
						User user = LUIMain.getUserCache().getUser(account.getmSeqNo());
						if (user != null)
						{
							users.add(user);
						}
					}
				}
				else if (owner.getmRef() != null)
				{
					// a particular user, alone or in a group, has been selected for displaying the owned reports in the Admin>Report page
					users.add((User) owner);
				}
				// For a scope that is neither a group nor has mRef, the users list stays empty, so
				// every entry below keeps NOBODY as its owner.
				while (reportIterator.hasNext())
				{
					ReportSummary summary = cache.getReportSummary(reportIterator.next());
					if (summary == null)
					{
						// report has been deleted
						continue;
					}
					// Stays NOBODY when none of the candidate users holds the creator right for
					// this report.
					CacheScope scope = CacheScope.NOBODY;
					for (Iterator<User> it =
						users.iterator();
						it.hasNext();)
					{
						User u = it.next();
						if (u.hasRightForReport(
								summary.getmID(),
								UserRightType.ROLE_REPORT_CREATOR))
						{
							// this is the user creator of the report
							scope = u;
							// The first matching user wins, so with several creators in a group
							// the account order from getAccountsInGroup decides the owner shown.
							break;
						}
					}
					results.add(new AdminObjectListEntry(
							summary.getmID().toString(),
							summary.getmTitle(),
							new ReportTreeNodeContent(summary),
							folderTree,
							scope));
				}
			}
			return results.iterator();
		}
		catch (ZXObjectStoreException
						| ExceptionAwareIterator.IteratorException
						| ZXRemoteException e)
		{
			throw new InternalServerException("Error when trying to determine report list for admin", e);
		}

	}



	/**
	 * Deletes the report for good; NOBODY or null owners skip the folder cleanup and go straight
	 * to the cache delete.
	 */
	@Override
	protected void deleteEntry(
			CacheScope owner,
			String objRef) throws InternalServerException
	{
		ReportCache cache = LUIMain.getReportCache();
		try
		{
			// we have to remove the report from the user's report folder too
			if (owner != null
					&& owner != CacheScope.NOBODY)
			{
				ReportFolderTree folderTree = getReportFolderTreeSafely(owner);
				if (folderTree != null)
				{
					// we use the folder to find any report entries pointing to it and remove them
					ReportSummary summary = cache.getReportSummary(Integer.parseInt(objRef));
					try
					{
						String nodeRef = folderTree.getNodeSeqNoByContent(new ReportTreeNodeContent(summary));
						if (nodeRef != null)
						{
							folderTree.deleteNode(nodeRef, null);
							// Saving is needed for the node removal to last in the owner's stored
							// tree.
							folderTree.getTreeType().saveForUser(owner, folderTree);
						}
					}
					catch (TreeViewTree.NodeNotFoundException e)
					{
						// ignore
					}
					catch (TreeViewNode.NodeCannotBeDeletedException
									| TreeViewNode.InnerContentException e)
					{
						// These cases are treated as impossible for report nodes and turned into
						// an Error rather than a checked exception.
						throw new Error("not supposed to happen", e);
					}
				}
			}
			// Runs even when the folder tree was missing or held no node for the report.
			cache.deleteReport(Integer.parseInt(objRef));
		}
		catch (SQLException
						| ZXObjectStoreException e)
		{
			throw new InternalServerException("Error when trying to delete report by admin", e);
		}

	}



	/**
	 * Any Throwable from the lookup, errors included, is swallowed and gives null, so callers must
	 * accept a null tree.
	 */
	private ReportFolderTree getReportFolderTreeSafely(CacheScope owner)
	{
		try
		{
			return (ReportFolderTree) (ScopeSharedTreeType.REPORTS.get(owner));
		}
		catch (final Throwable t)
		{
			return null;
		}
	}
}
