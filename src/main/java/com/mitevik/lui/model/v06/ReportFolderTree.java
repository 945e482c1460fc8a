/*
 * Builds a tree of the reports a cache scope can see, with one child node under each report for
 * each of its data sources. The constructor creates a placeholder root and then fills it from the
 * report cache, so the tree is complete once constructed. adjustDataSourceIndexes realigns the
 * indexes stored in data source nodes after a report's data source list changes.
 * moveInnerContentToNewNode relies on it when a data source node is dropped onto another report
 * node: it moves the data source between the two reports and updates the node, the session results
 * and the session report.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.SimpleReadOnlyTreeNodeContent;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.report.model.ExplorerReportResultsManager;
import com.mitevik.lui.report.model.ReportCache;
import com.mitevik.lui.report.model.it012.Report;
import com.mitevik.lui.report.model.it012.ReportEventDataSource;

import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpSession;

public class ReportFolderTree extends TreeViewTree implements ExplorerTree.PersistentTree
{
	private static final long serialVersionUID = -9083366054706080282L;

	/**
	 * Content of the placeholder root: it has no context menu, cannot start editing, supplies no
	 * script properties and reports no reference problem (null) before view.
	 */
	public static class ReportFolderTreeDummyRootNodeContent extends SimpleReadOnlyTreeNodeContent implements ExplorerTree.ExplorerTreeViewNodeContent
	{
		private static final long serialVersionUID = -2847284470641602729L;

		private ReportFolderTreeDummyRootNodeContent()
		{
			super("dummy", 0);
		}

		@Override
		public String getImageKey(TreeViewState zpTreeViewState, String zpContextMenuID)
		{
			return "dummy";
		}

		@Override
		public boolean hasContextMenu()
		{
			return false;
		}

		@Override
		public boolean isDoubleClickStartsEdit()
		{
			return false;
		}

		@Override
		public String toExplorerTreeJavaScriptProperties()
		{
			return null;
		}

		@Override
		public String verifyNodeReferencesBeforeView(HttpSession httpSession) throws InvalidUsageException, InternalServerException
		{
			return null;
		}

		@Override
		public void prepareExplorerFramePanes(User user, ExplorerFrameState state)
		{
			throw new UnsupportedOperationException();
		}
	}

	public static final int STATISTICS_REPORTS_COUNT = 2;

	public ReportFolderTree(CacheScope scope)
	{
		// The root must exist before createInitialNodes runs, because report nodes are attached
		// under its sequence number.
		createRoot(new ReportFolderTreeDummyRootNodeContent());
		createInitialNodes(scope);
	}

	@Override
	public ScopeSharedTreeType getTreeType()
	{
		return ScopeSharedTreeType.REPORTS;
	}

	public void createInitialNodesForReport(Report report, String reportNodeSeqNo)
	{
		// Each callback returns false, so forEachDataSource visits every data source. Each node
		// records the report ID, the data source's position index and the data source itself, and
		// adjustDataSourceIndexes later renumbers by these.
		report.forEachDataSource((index, zpDataSource) ->
		{
			try
			{
				createNode(reportNodeSeqNo, new ReportDataSourceTreeNodeContent(report.getReportID(), index, zpDataSource));
			}
			catch (TreeViewTree.NodeNotFoundException | TreeViewNode.AddChildNotSupportedException | TreeViewNode.ChildInvalidInParentException ePatched)
			{
				// The parent sequence number belongs to a node the caller has just created, so a
				// tree failure here is raised as an Error rather than handled.
				throw new Error("Not supposed to happen", ePatched);
			}

			return false; // continue iteration
		});
	}

	/**
	 * Creates a node for every report visible to the scope, with the nodes
	 * of its data sources beneath it.
	 */
	private void createInitialNodes(CacheScope p_scope)
	{
		try
		{
			String rootSeqNo = getmRootSeqNo();
			ExceptionAwareIterator<Integer> reportIterator = new ReportCache.ReportIterator(p_scope, ReportCache.FilterType.VISIBLE_TO_SCOPE);
			ReportCache reportCache = LUIMain.getReportCache();
			while (reportIterator.hasNext())
			{
				Report report = reportCache.getReport(reportIterator.next());
				if (report == null)
					continue; // report no longer exists

				final TreeViewNodeContent reportTreeNodeContent = new ReportTreeNodeContent(report);
				final String rootChildNodeSeqNo = createNode(rootSeqNo, reportTreeNodeContent);

				createInitialNodesForReport(report, rootChildNodeSeqNo);
			}
		}
		catch (TreeViewTree.NodeNotFoundException | TreeViewNode.ChildInvalidInParentException | TreeViewNode.AddChildNotSupportedException eIgnored)
		{
			throw new Error("Not supposed to happen", eIgnored);
		}
		catch (InternalServerException | ExceptionAwareIterator.IteratorException eIgnored)
		{
			// Cache or iteration failures are logged against the scope instead of thrown.
			// Construction still finishes, and the tree keeps the report nodes created before the
			// failure.
			LUIMain.sLogger.logAndNotify(p_scope, "Unable to create initial report tree during data conversion, continuing with next scope: "
					+ Util.getStackTrace(eIgnored));
		}
	}

	public void adjustDataSourceIndexes(Report p_report)
	{
		// Maps each data source ID to its current position in the report. Example: after B is
		// removed from sources A, B, C, the map holds A to 0 and C to 1.
		final HashMap indexByDataSourceIdMap = new HashMap();

		p_report.forEachDataSource((index, source) ->
		{
			indexByDataSourceIdMap.put(source.getmID(), index);
			return false;
		});

		// for each datasource-node under this report node, adjust the index
		final ReportTreeNodeContent tempRNodeContent = new ReportTreeNodeContent(p_report);
		final TreeViewNode reportNode = getNode(getNodeSeqNoByContent(tempRNodeContent));
		final Iterator iterator = reportNode.getChildren();
		while(iterator.hasNext()) {
			final TreeViewNode child = (TreeViewNode)iterator.next();
			// Every child is cast to data source content, so a report node is expected to hold
			// only data source nodes.
			final ReportDataSourceTreeNodeContent content = (ReportDataSourceTreeNodeContent)child.getmContent();

			final Integer newIndex = (Integer)indexByDataSourceIdMap.get(content.getDataSourceID());
			// A child whose data source is not in the map keeps its old index. In the example, C's
			// node changes from 2 to 1.
			if(newIndex!=null) {
				content.setDataSourceIndex(newIndex);
			}
		}

		// Marks the report node so its children are ordered again after the index changes.
		reportNode.setMustResortChildren();
	}

	public void moveInnerContentToNewNode(TreeViewNode sourceNode, TreeViewNode sourceParentNode, TreeViewNode targetNode,
			HttpSession session) throws TreeViewNode.InnerContentException
	{
		final ReportCache cache = LUIMain.getReportCache();

		final TreeViewNodeContent sourceContent = sourceNode == null ? null : sourceNode.getmContent();
		final TreeViewNodeContent targetContent = targetNode.getmContent();

		// Only a data source node dropped onto a report node is handled. Any other combination,
		// including a null source node, changes nothing.
		if (sourceContent instanceof ReportDataSourceTreeNodeContent && targetContent instanceof ReportTreeNodeContent)
		{
			try
			{
				final ReportDataSourceTreeNodeContent source = (ReportDataSourceTreeNodeContent)sourceContent;
				final Report sourceReport = cache.getReport(source.getReportID());
				// The data source leaves the source report first, and that report's remaining
				// nodes are renumbered and reset before the target is touched.
				final ReportEventDataSource movedDatasource = sourceReport.removeDataSourceByID(source.getDataSourceID());
				adjustDataSourceIndexes(sourceReport);
				sourceReport.resetAfterDataSourcesChange();

				final Report targetReport = cache.getReport(((ReportTreeNodeContent)targetContent).getReportId());

				// The target report stays under its write lock while its data sources, the node
				// content and the session state change.
				try (final Sync.Lock targetWriteLock = Sync.getWriteLock(targetReport))
				{
					// Copy the data source into the target report under a name unique there
					final ReportEventDataSource reusableMovedDatasource = new ReportEventDataSource(
							targetReport.makeNameUnique(movedDatasource.getmName(), LUIMain.getBundle(session)), movedDatasource);
					targetReport.addDataSource(reusableMovedDatasource);
					targetReport.resetAfterDataSourcesChange();

					// The moved node now refers to the last data source of the target report
					source.update(targetReport.getReportID(), targetReport.getDataSourceCount() - 1, reusableMovedDatasource);

					// Delete old session report result(s)
					final ExplorerReportResultsManager resultsManager = (ExplorerReportResultsManager)LUIMain.getFromSessionSafely(session,
							ExplorerReportResultsManager.REPORT_RESULTS_SESSION_KEY);
					// Cached results for both reports are discarded, because each now has a
					// different set of data sources.
					resultsManager.removeReportResult(sourceReport.getReportID(), null);
					resultsManager.removeReportResult(targetReport.getReportID(), null);

					// the target report becomes the session's report
					session.setAttribute(Report.SESSION_KEY_REPORT, targetReport);
				}
			}
			catch (InvalidUsageException | InternalServerException eWrapped)
			{
				throw new TreeViewNode.InnerContentException(eWrapped);
			}
		}
	}
}
