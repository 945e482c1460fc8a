/*
 * Defines the explorer tree anchor node under which a user's report folders and reports are
 * listed. It tells the client-side tree, through a property fragment, that its children may be
 * report folders or report trees. It picks an open or closed folder icon. New children are created
 * through ReportFolderNodeContent. Opening the anchor sets the explorer frame to the reports
 * overview with an empty bottom pane.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.ReportFolderNodeContent;
import com.mitevik.lui.model.v06.ReportTreeNodeContent;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Explorer tree anchor for the user's reports overview
 */
public class ReportFolderTreeAnchorNodeContent
	extends ExplorerTreeAnchorNodeContent
{
	/**
	 * Package-private constructor. The four flags and the USER_REPORTS type are fixed for every
	 * instance, so only the product name, product version and user reference vary.
	 */
	ReportFolderTreeAnchorNodeContent(
								String pProductName, String pProductVersion, int pUserRef)
	{
		super(pProductName, pProductVersion,
			false, true, true, false,
			ExplorerTreeAnchorType.USER_REPORTS,
			pUserRef);
	}

	@Override
	public String toExplorerTreeJavaScriptProperties()
	{
		// Builds comma-separated "key" : value pairs without surrounding braces, for example
		// '"myType" : "ReportFolderTreeAnchorNodeContent","supportedChildTypes" :
		// ["ReportFolderNodeContent","ReportTreeNodeContent"],"datasetSeqNo" : null'.
		StringBuilder props = new StringBuilder();

		// The runtime class name is used, so a subclass reports its own name.
		props.append("\"myType\" : \"").append(getClass().getSimpleName()).append("\"");
		props.append(',');
		props.append("\"supportedChildTypes\" : [");

		String js =
			'\"' + ReportFolderNodeContent.class.getSimpleName() + '\"' + ',' +
			'\"' + ReportTreeNodeContent.class.getSimpleName() + '\"';

		props.append(js).append("]");

		// The anchor belongs to no dataset, so the key is sent as null.
		js = "\"datasetSeqNo\" : null";
		props.append(',');
		props.append(js);

		return props.toString();
	}

	@Override
	public synchronized
	String getImageKey(TreeViewState pState, String pNodeId)
	{
		// The folder icon shows as open when the anchor node is expanded in the given tree state.
		return (pState.isNodeOpen(pNodeId)) ? "svg:tree.reportFolderOpen" : "svg:tree.reportFolder";
	}

	@Override
	public boolean hasContextMenu()
	{
		return true;
	}

	@Override
	public boolean isDoubleClickStartsEdit()
	{
		return false;
	}

	@Override
	public String createNewChild(
		HttpServletRequest pRequest, TreeViewState pState, String pParentId)
			throws TreeViewNode.AddChildNotSupportedException,
				com.mitevik.lib.gui.TreeViewTree.NodeNotFoundException,
				InvalidUsageException,
				TreeViewNode.ChildInvalidInParentException
	{
		// The parent id is not passed on; the new folder gets a unique name through
		// ReportFolderNodeContent.
		return ReportFolderNodeContent.createUniquelyNamedReportFolderNode(
			pRequest, pState);
	}

	@Override
	public String verifyNodeReferencesBeforeView(
			HttpSession pSession)
		throws InvalidUsageException, InternalServerException
	{
		// Returning null means there are no references to check before this anchor is viewed.
		return null;
	}

	@Override
	public void prepareExplorerFramePanes(
			User pUser, ExplorerFrameState pFrameState)
	{
		// Selecting the anchor shows the reports overview in the top right pane and leaves the
		// bottom pane empty.
		pFrameState.setTopRightPane(ExplorerPaneContents.USER_REPORTS_OVERVIEW);
		pFrameState.setBottomPane(ExplorerPaneContents.EMPTY);
	}

}
