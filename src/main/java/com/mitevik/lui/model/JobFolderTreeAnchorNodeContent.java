/*
 * Tree node content for the anchor of the jobs-by-folder explorer section. It supplies the folder
 * icon, the JavaScript type description with its allowed children, a context menu, and new-child
 * creation through JobFolderNodeContent; viewing the node clears the job selection, marks the
 * section as mail jobs and shows the job list above a job pane.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.JobFolderNodeContent;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class JobFolderTreeAnchorNodeContent
	extends ExplorerTreeAnchorNodeContent {
	/**
	 * Package-private, so it is created only from within this package.
	 */
	JobFolderTreeAnchorNodeContent(final String anchorNodeLabel, final int firstChildNodeSeqNoOnSection) {
		super(null, anchorNodeLabel, false, true, true, false, ExplorerTreeAnchorType.JOBS_BY_FOLDERS, firstChildNodeSeqNoOnSection);
	}

	@Override
	public String getImageKey(final TreeViewState treeViewState, final String nodeSeqNo) {
		// Icon key follows whether the tree view state has this node open.
		return treeViewState.isNodeOpen(nodeSeqNo) ? "svg:tree.jobFolderOpen": "svg:tree.jobFolder";
	}

	@Override
	public String toExplorerTreeJavaScriptProperties() {
		// Emits properties without enclosing braces, starting "myType" :
		// "JobFolderTreeAnchorNodeContent" and listing JobRowItem and JobFolderNodeContent as
		// child types, with datasetSeqNo null.
		return "\"myType\" : \""
			+ this.getClass().getSimpleName()
			+ "\",\"supportedChildTypes\" : [\"JobRowItem\",\""
			+ JobFolderNodeContent.class.getSimpleName()
			+ "\"],\"datasetSeqNo\" : null";
	}

	@Override
	public boolean hasContextMenu() {
		return true;
	}

	@Override
	public boolean isDoubleClickStartsEdit() {
		return false;
	}

	@Override
	public String createNewChild(final HttpServletRequest request, final TreeViewState treeViewState, final String anchorNodeSeqNo)
		throws TreeViewNode.AddChildNotSupportedException, TreeViewTree.NodeNotFoundException, InvalidUsageException, TreeViewNode.ChildInvalidInParentException {
		// Creation is left to JobFolderNodeContent, and its result string is returned unchanged.
		return JobFolderNodeContent.createUniquelyNamedJobFolderNode(request, treeViewState);
	}

	@Override
	public String verifyNodeReferencesBeforeView(final HttpSession mailJobSection)
		throws InvalidUsageException, InternalServerException {
		// No need to check for this
		return null;
	}

	@Override
	public void prepareExplorerFramePanes(final User user, final ExplorerFrameState state) {
		state.setTopRightPane(ExplorerPaneContents.JOB_LIST);
		state.setBottomPane(ExplorerPaneContents.JOB);
	}

	@Override
	public Sync.ReadWriteTarget prepareNodeForView(final HttpSession session)
		throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException {
		// Clear any selected job
		JobList mainJobList = (JobList) LUIMain.getFromSessionSafely(session, JobList.SESSION_KEY);
		mainJobList.setSelectedJobs(null, false);
		ExplorerSection.set(session, ExplorerSection.MAIL_JOBS);
		LUIMain.sLogger.logSessionActivity(session, "Job folder 'MailJobs' (root) selected");
		// No sync target is returned for this node.
		return null;
	}
}
