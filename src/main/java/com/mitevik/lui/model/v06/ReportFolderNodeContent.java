/*
 * Tree-node content for a report folder in the explorer tree, keyed entirely by its folder name:
 * the name serves as the label, the compare attribute used for sibling uniqueness, and the basis
 * of equals and hashCode. Viewing the node clears the current report from the session and selects
 * the folder panes. Creating a child always makes a new folder, whose default name is retried with
 * a numeric suffix until the tree accepts it. Removal needs no cleanup, and deleting referenced
 * objects is rejected with UnsupportedOperationException.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerPaneContents;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.it019.NodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.report.model.it012.Report;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Represents a folder in the tree where reports can be put in.
 */
public class ReportFolderNodeContent extends NodeContent
		implements ExplorerTree.ExplorerTreeViewNodeContentWithChildren, ExplorerTree.ExplorerTreeViewFolderNodeContent {
	private static final long serialVersionUID = -2307558746259388802L;

	public static final int ORDER_VALUE = 0;

	/** @serial */
	private String mFolderName;

	//////////////////////////////////////////////////////////////////////////

	public ReportFolderNodeContent(String aFolderName) {
		mFolderName = aFolderName;
	}

	private ReportFolderNodeContent(ReportFolderNodeContent aObject) {
		// Copying only the name is a full copy, because it is the sole field and String is
		// immutable.
		this(aObject.mFolderName);
	}

	public Object clone() {
		return new ReportFolderNodeContent(this);
	}

	public boolean equals(Object aObject) {
		return (aObject instanceof ReportFolderNodeContent)
				&& Util.areObjectsEqual(((ReportFolderNodeContent) aObject).mFolderName, mFolderName);
	}

	/**
	 * Hashes the same field that equals compares, so equal folders hash alike; a null name would
	 * throw here even though equals accepts it.
	 */
	public int hashCode() {
		return mFolderName.hashCode();
	}

	public String getFolderName() {
		return mFolderName;
	}

	public void setFolderName(String aNewValue) {
		mFolderName = aNewValue;
	}

	////////////////////////////////////////////////////////////////////////////////	

	@Override
	public boolean hasContextMenu() {
		return true;
	}

	@Override
	public boolean isNodeAllowedForDrag() {
		return true;
	}

	@Override
	public boolean isDoubleClickStartsEdit() {
		return false;
	}

	@Override
	public void doBeforeRemoveNode(HttpSession aSession, String aNodeIdentifier) throws InternalServerException, TreeViewNode.InnerContentException {
		// nothing
	}

	public void deleteReferencedObjects(HttpSession aSession) throws InternalServerException, TreeViewNode.InnerContentException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getOrderValue() {
		return ORDER_VALUE;
	}

	/**
	 * The folder name doubles as the compare attribute, so making it unique in the parent renames
	 * the folder through setCompareAttribute.
	 */
	public String getCompareAttribute() {
		return mFolderName;
	}

	public void makeCompareAttributeUniqueInParent(TreeViewNode aCurrentNode, TreeViewNode aParentNode, HttpSession aSession, boolean aCheckGroup)
			throws InternalServerException {
		// Uniqueness is resolved by the shared ExplorerTree helper rather than here, unlike the
		// data source node, which relies on index adjustment instead.
		ExplorerTree.makeCompareAttributeUniqueInParent(aCurrentNode, aParentNode, aSession, aCheckGroup);
	}

	public void setCompareAttribute(String aNewName) {
		setFolderName(aNewName);
	}

	public String getmLabel(ResourceBundle aBundle) {
		return mFolderName;
	}

	@Override
	public synchronized String getImageKey(TreeViewState aState, String aNodeIdentifier) {
		// The icon depends on whether this node is expanded in the given tree state, so the same
		// content can show either icon in different views.
		if (aState.isNodeOpen(aNodeIdentifier)) {
			return "svg:tree.reportFolderOpen";
		} else {
			return "svg:tree.reportFolder";
		}
	}

	@Override
	public boolean isNodeAllowedForCopy() {
		return true;
	}

	@Override
	public boolean isNodeAllowedForCopySubTree() {
		return true;
	}

	public boolean isNodeAllowedForMove() {
		return true;
	}

	public boolean isNodeCapableOfMoreChildren() {
		return true;
	}

	public void validateConsistencyWithParentContent(TreeViewNodeContent aParent) throws TreeViewNode.ChildInvalidInParentException {
		// no validation required
	}

	public String verifyNodeReferencesBeforeView(HttpSession aSession) throws InvalidUsageException, InternalServerException {
		return null;
	}

	public void prepareExplorerFramePanes(User aUser, ExplorerFrameState aState) {
		aState.setTopRightPane(ExplorerPaneContents.REPORT_FOLDER);
		aState.setBottomPane(ExplorerPaneContents.EMPTY);
	}

	public Sync.ReadWriteTarget prepareNodeForView(HttpSession aSession) throws InternalServerException, InvalidUsageException,
			TreeViewTree.NodeNotFoundException {
		// A folder has no report, so any report left in the session by a previously viewed report
		// or data source node is removed before the folder is shown.
		aSession.removeAttribute(Report.SESSION_KEY_REPORT);
		LUIMain.sLogger.logSessionActivity(aSession, "Report folder '" + mFolderName + "' selected");
		return null;
	}

	public String toExplorerTreeJavaScriptProperties() {
		// The client-side properties list this folder type and the report node type as the allowed
		// children, so folders nest and hold reports.
		return "\"myType\" : \"" + this.getClass().getSimpleName() + "\"" + ",\"supportedChildTypes\" : [\"" + this.getClass().getSimpleName()
				+ "\",\"" + ReportTreeNodeContent.class.getSimpleName() + "\"]" + ",\"datasetSeqNo\" : null";
	}

	public String createNewChild(HttpServletRequest aRequest, TreeViewState aState, String aNodeIdentifier)
			throws TreeViewNode.AddChildNotSupportedException, TreeViewTree.NodeNotFoundException, TreeViewNode.ChildInvalidInParentException {
		return createUniquelyNamedReportFolderNode(aRequest, aState);
	}

	/**
	 * Static so that callers other than createNewChild can add a default-named folder under the
	 * selected node.
	 */
	public static String createUniquelyNamedReportFolderNode(HttpServletRequest aRequest, TreeViewState aState)
			throws TreeViewTree.NodeNotFoundException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.ChildInvalidInParentException {
		ResourceBundle bundle = (ResourceBundle) LUIMain.getBundle(aRequest.getSession());
		String initialNodeLabel = bundle.getString("explorer/navigationPane.msg.defaultNameOfNewReportFolder");

		String folderName = initialNodeLabel;
		int indexForLabel = 1;
		// Tries the bundle label first, then "label (2)", "label (3)" and so on: the counter
		// starts at 1 but is incremented before its first use. Only a duplicate-sibling rejection
		// causes a retry; success returns the new node identifier, and any other exception leaves
		// the loop.
		while (true) {
			ReportFolderNodeContent newFolderContent = new ReportFolderNodeContent(folderName);
			try {
				return aState.createChildOfSelectedNode(newFolderContent);
			} catch (TreeViewNode.DuplicateSiblingCompareAttributeException ex2) {
				indexForLabel++;
				folderName = initialNodeLabel + " (" + indexForLabel + ")";
				continue;
			}
		}
	}
}
