/*
 * Node content for one report in the explorer tree, holding the report's ID and title. Equality
 * uses only the ID, while the title serves as label and compare attribute. Delete, copy and rename
 * go through the report cache, and update then refreshes the stored ID and title. Before a report
 * is shown, prepareNodeForView puts the cached report into the session.
 * verifyNodeReferencesBeforeView then checks that report against this node and the user's execute
 * right, and removes the node from the user's report tree when the report is gone.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerPaneContents;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorNodeContent;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.it019.NodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.report.model.ExplorerReportResultsManager;
import com.mitevik.lui.report.model.ReportCache;
import com.mitevik.lui.report.model.ReportSummary;
import com.mitevik.lui.report.model.it012.Report;

import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public class ReportTreeNodeContent extends NodeContent
		implements ExplorerTree.RenameableExplorerTreeViewNodeContent, ExplorerTree.ExplorerTreeViewNodeContent
{
	private static final long serialVersionUID = 5835087149432085946L;
	/**
	 * Key for looking up the report in the cache, and the only field compared by equals.
	 */
	private Integer mReportId;
	/**
	 * Copy of the title shown as the label; it changes only through setReportTitle or update.
	 */
	private String mReportTitle;

	/**
	 * Shared by the public constructors and by clone.
	 */
	private ReportTreeNodeContent(Integer p_reportId, String p_reportTitle)
	{
		mReportId = p_reportId;
		mReportTitle = p_reportTitle;
	}

	public ReportTreeNodeContent(ReportSummary p_reportSummary)
	{
		this(p_reportSummary.getmID(), p_reportSummary.getmTitle());
	}

	public ReportTreeNodeContent(Report p_report)
	{
		this(p_report.getReportID(), p_report.getReportTitle());
	}

	public void setReportTitle(String p_reportTitle)
	{
		mReportTitle = p_reportTitle;
	}

	public Integer getReportId()
	{
		return mReportId;
	}

	@Override
	public boolean hasContextMenu()
	{
		return true;
	}

	@Override
	public boolean isNodeAllowedForDrag()
	{
		return true;
	}

	@Override
	public boolean isDoubleClickStartsEdit()
	{
		return false;
	}

	public void makeCompareAttributeUniqueInParent(TreeViewNode p_treeViewNode, TreeViewNode p_treeViewNode1, HttpSession session, boolean p_makeUnique)
	{
		// report titles are kept unique by the report cache
	}

	/**
	 * Refreshes both fields from a report: after a copy this is the new report, after a rename the
	 * renamed one.
	 */
	public void update(Report p_report)
	{
		mReportTitle = p_report.getReportTitle();
		mReportId = p_report.getReportID();
	}

	public void doBeforeRemoveNode(HttpSession p_session, String p_scopeNodeDbId) throws InternalServerException
	{
		// Without a session the report is not deleted
		if (p_session == null)
			return;

		try
		{
			// The gatekeeper is held for the whole lookup and deletion. The finally block exits it
			// on every path, including the early return when the report is already gone.
			LUIMain.GATEKEEPER.enter();
			ReportCache cache = LUIMain.getReportCache();
			Report report = cache.getReport(mReportId);
			if (report == null)
				return;

			// The report's write lock is held while the cache deletes the report and the deletion
			// is logged.
			try (final Sync.Lock cacheLock = Sync.getWriteLock(report))
			{
				cache.deleteReport(report.getReportID());

				LUIMain.sLogger.logSessionActivity(p_session, "Deleted report with id " + report.getReportID());
			}
		}
		catch (ZXObjectStoreException | SQLException e)
		{
			throw new InternalServerException("Unable to delete drop-in", e);
		}
		finally
		{
			LUIMain.GATEKEEPER.exit();
		}
	}

	public void deleteReferencedObjects(HttpSession p_session) throws InternalServerException, TreeViewNode.InnerContentException
	{
		// done in doBeforeRemoveNode()
	}

	@Override
	public boolean isNodeAllowedForCopy()
	{
		return true;
	}

	public boolean isNodeAllowedForCopySubTree()
	{
		return true;
	}

	public void copyInnerContentToNewNode(HttpSession p_session, TreeViewTree p_tree, String p_new_parentSeqNo, TreeViewNode p_node,
		String p_nodeSeqNo) throws InternalServerException, InvalidUsageException
	{
		ReportCache cache = LUIMain.getReportCache();
		try
		{
			Report report = cache.getReport(mReportId);
			// A copy is made only when the report still exists and the user has some rights on it.
			// Otherwise the new node keeps the original ID and title.
			if (report != null)
			{
				User user = (User)LUIMain.getFromSessionSafely(p_session, User.SESSION_KEY);
				if (user.getRightsForReport(report.getReportID()) != null)
				{
					// After copying, the new node is repointed at the copied report, so it does
					// not share the original's ID.
					Report newReport = cache.copyReport(report, user, LUIMain.getBundle(p_session));
					((ReportTreeNodeContent)p_node.getmContent()).update(newReport);
				}
			}
		}
		catch (SQLException | ExceptionAwareIterator.IteratorException | ZXObjectStoreException | ZXRemoteException e)
		{
			throw new InternalServerException("Unable to copy report", e);
		}
	}

	@Override
	public boolean isNodeAllowedForMove()
	{
		return true;
	}

	@Override
	public boolean isNodeCapableOfMoreChildren()
	{
		return true;
	}

	public int getOrderValue()
	{
		return 1;
	}

	public void validateConsistencyWithParentContent(TreeViewNodeContent parentContent) throws TreeViewNode.ChildInvalidInParentException
	{
		// Accepted parents are a user reports anchor, a report folder or the placeholder root of
		// ReportFolderTree. Any other parent is rejected, including null, since instanceof is
		// false for null.
		if (parentContent instanceof ExplorerTreeAnchorNodeContent)
		{
			if (((ExplorerTreeAnchorNodeContent)parentContent).mAnchorType != ExplorerTreeAnchorType.USER_REPORTS)
				throw new TreeViewNode.ChildInvalidInParentException("Wrong anchor type: " + ((ExplorerTreeAnchorNodeContent)parentContent).mAnchorType);
		}
		else if (parentContent instanceof ReportFolderNodeContent || parentContent instanceof ReportFolderTree.ReportFolderTreeDummyRootNodeContent)
		{
			; // accepted without further checks
		}
		else
			throw new TreeViewNode.ChildInvalidInParentException(parentContent);
	}

	@Override
	public String verifyNodeReferencesBeforeView(HttpSession session) throws InvalidUsageException, InternalServerException
	{
		// Returns null when the node may be viewed, or the text produced by the tree view's
		// insufficient-rights handling.
		User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
		Report p_report = (Report)session.getAttribute(Report.SESSION_KEY_REPORT);
		// When called from prepareNodeForView, the attribute has just been set from the cache, and
		// setting a session attribute to null removes it. A missing attribute there therefore
		// means the cache had no report for this ID.
		if (p_report == null)
		{
			// No session report: only valid if the report no longer exists
			ReportCache cache = LUIMain.getReportCache();
			Report report = cache.getReport(mReportId);
			// A report that still exists but is not the session report is treated as misuse.
			if (report != null)
				throw new InvalidUsageException();
			// report has been removed, remove node from usertree and save it.
			ReportFolderTree userTree = (ReportFolderTree)ScopeSharedTreeType.REPORTS.get(user);
			String seqNoOfThisNode = userTree.getNodeSeqNoByContent(this);
			if (seqNoOfThisNode == null)
				return null; // node is not in the user tree

			try
			{
				userTree.deleteNode(seqNoOfThisNode, session);
				ScopeSharedTreeType.REPORTS.saveForUser(user, userTree);
			}
			catch (TreeViewTree.NodeNotFoundException | TreeViewNode.NodeCannotBeDeletedException | TreeViewNode.InnerContentException eIgnored) {} // removing the node is best effort
			return null;
		}
		else
		{
			// Make sure that the report in the session's report session key is our report
			if (p_report.getReportID().equals(mReportId) == false)
				throw new InvalidUsageException();

			// validate that the user has exec right on this report
			if (user.hasRightForReport(mReportId, UserRightType.EXECUTE_REPORT) == false)
			{
				// The rights check uses this node's report ID, which the previous check has
				// already matched to the session report.
				return ExplorerTreeUtil.getTreeViewFromSession(session).handleInsufficientRights();
			}
			else
			{
				return null;
			}
		}
	}

	@Override
	public void prepareExplorerFramePanes(User p_user, ExplorerFrameState p_state)
	{
		p_state.setTopRightPane(ExplorerPaneContents.REPORT);
		p_state.setBottomPane(ExplorerPaneContents.EMPTY);
	}

	@Override
	public Sync.ReadWriteTarget prepareNodeForView(HttpSession p_session) throws InternalServerException, InvalidUsageException,
		TreeViewTree.NodeNotFoundException
	{
		ReportCache cache = LUIMain.getReportCache();

		// The session report is set before verification because verifyNodeReferencesBeforeView
		// reads it. Any failed check, including missing rights, surfaces as NodeNotFoundException,
		// and the application area is left unchanged.
		Report report = cache.getReport(mReportId);
		p_session.setAttribute(Report.SESSION_KEY_REPORT, report);
		String errors = verifyNodeReferencesBeforeView(p_session);
		if (errors != null)
			throw new TreeViewTree.NodeNotFoundException();
		ApplicationArea.set(p_session, ApplicationArea.REPORT);
		// No lock target is returned when viewing a report node.
		return null;
	}

	@Override
	public String toExplorerTreeJavaScriptProperties()
	{
		// Produces a fragment without braces for embedding in a script object: "myType" :
		// "ReportTreeNodeContent","supportedChildTypes" :
		// ["ReportDataSourceTreeNodeContent"],"datasetSeqNo" : null.
		StringBuilder props = new StringBuilder();
		props.append("\"myType\" : \"").append(getClass().getSimpleName()).append("\"");
		props.append(",\"supportedChildTypes\" : [\"").append(ReportDataSourceTreeNodeContent.class.getSimpleName()).append("\"]");
		props.append(",\"datasetSeqNo\" : null");
		return props.toString();
	}

	@Override
	public String getmLabel(ResourceBundle localizedResources)
	{
		return mReportTitle;
	}

	@Override
	public synchronized String getImageKey(TreeViewState treeViewState, String zpContextMenuID)
	{
		return "svg:tree.userReport";
	}

	@Override
	public String getCompareAttribute()
	{
		return mReportTitle;
	}

	@Override
	public Object clone()
	{
		// The clone equals the original, because equality uses only the report ID.
		return new ReportTreeNodeContent(mReportId, mReportTitle);
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof ReportTreeNodeContent == false)
			return false;

		ReportTreeNodeContent to = (ReportTreeNodeContent)o;
		// The title is ignored, so a content built from a report matches that report's node even
		// when the stored title differs.
		return to.mReportId.equals(this.mReportId);
	}

	@Override
	public void rename(String p_newLabel, User p_user, HttpSession p_session, boolean commitTreeChange) throws ExplorerTree.UnableToRenameException,
		TreeViewTree.NodeNotFoundException, InternalServerException, ExplorerTree.InvalidEmptyNameException, ExplorerTree.InvalidTooLongNameException
	{
		try
		{
			ReportCache cache = LUIMain.getReportCache();
			// The cache performs the rename and its validation; a null result means no report has
			// this ID.
			Report report = cache.renameReport(getReportId(), p_newLabel, p_user);
			if (report == null)
				throw new TreeViewTree.NodeNotFoundException();

			ExplorerReportResultsManager manager = (ExplorerReportResultsManager)p_session
				.getAttribute(ExplorerReportResultsManager.REPORT_RESULTS_SESSION_KEY);
			// Without a results manager in the session, only the cache and this node are updated.
			if (manager != null)
			{
				manager.updateReportTitle(report.getReportID(), p_newLabel);
			}

			update(report);
		}
		catch (ReportCache.ReportTitleNotUniqueException e)
		{
			// Each cache validation failure maps to an explorer exception carrying a message key,
			// and the too-long case also passes the allowed maximum length.
			throw new ExplorerTree.UnableToRenameException("explorer/navigationPane.alert.reportWithSameNameAlreadyExists", p_newLabel);
		}
		catch (CacheBase.InvalidEmptyEntryNameException e)
		{
			throw new ExplorerTree.InvalidEmptyNameException("explorer/navigationPane.alert.reportTitleNotSupplied");
		}
		catch (CacheBase.InvalidTooLongEntryNameException e)
		{
			throw new ExplorerTree.InvalidTooLongNameException("explorer/navigationPane.alert.reportTitleTooLong", e.mMaxLength);
		}
	}
}
