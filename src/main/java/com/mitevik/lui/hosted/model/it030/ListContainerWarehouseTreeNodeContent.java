package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.RecipientRepositoryRootTreeRootNodeContent;
import com.mitevik.lui.hosted.model.VerifyUserState;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.it019.HostedObjectWarehouseTreeNodeContentBase;
import com.mitevik.lui.model.it019.User;

import java.util.HashMap;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

/**
 * This class represents the list container in the explorer frame.
 */
public class ListContainerWarehouseTreeNodeContent extends HostedObjectWarehouseTreeNodeContentBase {

	private static final long serialVersionUID = -1180778261837892984L;

	public static final int ORDER_VALUE = 0;

	private String mContainerName;

	/**
	 * Creates a node content without a container seq-no.
	 */
	public ListContainerWarehouseTreeNodeContent() {
		// Seq-no and container name both stay null, so the label and the compare attribute are
		// null too.
		super(null);
	}

	/**
	 * Creates a container node with name and seq-no from the given container.
	 */
	public ListContainerWarehouseTreeNodeContent(final ListContainer containerToClone) {
		// Copies name and seq-no once. A later rename of the container shows only after
		// setmContainerName or updateAfterContainerCopy.
		this(containerToClone.getmSeqNo(), containerToClone.getmName());
	}


	/**
	 * Copy constructor used by clone().
	 */
	protected ListContainerWarehouseTreeNodeContent(final ListContainerWarehouseTreeNodeContent toClone) {
		this(toClone.getListContainerSeqNo(), toClone.mContainerName);
	}

	private ListContainerWarehouseTreeNodeContent(final String hostedObjectSeqNo, final String containerName) {
		super(hostedObjectSeqNo);
		mContainerName = containerName;
	}

	/**
	 * Does not call super.clone. Only seq-no and name are carried over, through the copy
	 * constructor.
	 */
	@Override
	public synchronized Object clone() {
		return new ListContainerWarehouseTreeNodeContent(this);
	}

	/**
	 * Compares container according to seq-no.
	 */
	@Override
	public boolean equals(final Object compareWith) {
		// The name is ignored, so two nodes with the same seq-no but different names are equal.
		return (compareWith instanceof ListContainerWarehouseTreeNodeContent
				&& Util.areObjectsEqual(
						((ListContainerWarehouseTreeNodeContent)compareWith).getListContainerSeqNo(),
						this.getListContainerSeqNo())
				);
	}

	@Override
	public String verifyNodeReferencesBeforeView(final HttpSession session) throws InvalidUsageException, InternalServerException {
		// Checks the user against the container stored in the session, not against the seq-no held
		// by this node.
		final User userFromSession = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

		final ListContainer container = (ListContainer)session.getAttribute(ListContainer.SESSION_KEY);

		return VerifyUserState.verifyUserHasAnyRightAndContainer(userFromSession, container, session);
	}

	@Override
	public Sync.ReadWriteTarget prepareNodeForView(final HttpSession session) throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException {
		// Container nodes are not prepared for view through this path. Every call throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported for container nodes.
	 */
	@Override
	public void prepareExplorerFramePanes(final User user,
			final ExplorerFrameState managedObject) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Container nodes have a context menu.
	 */
	@Override
	public boolean hasContextMenu() {
		return true;
	}

	/**
	 * Container nodes cannot be dragged.
	 */
	@Override
	public boolean isNodeAllowedForDrag() {
		return false;
	}

	/**
	 * Double click does not start editing.
	 */
	@Override
	public boolean isDoubleClickStartsEdit() {
		return false;
	}

	/**
	 * Not supported.
	 */
	@Override
	public String toExplorerTreeJavaScriptProperties() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Deleting the node removes nothing else.
	 */
	public synchronized void deleteReferencedObjects(final HttpSession session) throws InternalServerException, TreeViewNode.InnerContentException {
		// do nothing, there are no referenced objects to delete
	}

	/**
	 * Every container node returns the same order value, 0.
	 */
	public synchronized int getOrderValue() {
		return ORDER_VALUE;
	}

	/**
	 * Sibling order and label both come from the container name.
	 */
	@Override
	public synchronized String getCompareAttribute() {
		return mContainerName;
	}

	@Override
	public synchronized String getmLabel(@SuppressWarnings("unused") final ResourceBundle bundle) {
		return mContainerName;
	}

	public synchronized void setmContainerName(final String containerName) {
		mContainerName = containerName;
	}

	@Override
	public synchronized String getImageKey(@SuppressWarnings("unused") final TreeViewState state,
			@SuppressWarnings("unused") final String openIconFileName) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Gets whether this node is allowed for copy operations. Returns <code>false</code>.
	 */
	@Override
	public synchronized boolean isNodeAllowedForCopy() {
		return false;
	}

	/**
	 * Gets whether this node is allowed for copy sub-tree operations. Returns <code>false</code>.
	 */
	public boolean isNodeAllowedForCopySubTree() {
		return false;
	}

	/**
	 * Gets whether this node is allowed for move operations. This is not the case for container lists.
	 */
	@Override
	public synchronized boolean isNodeAllowedForMove() {
		return false;
	}

	/**
	 * Gets whether this node accepts more child nodes.
	 */
	@Override
	public synchronized boolean isNodeCapableOfMoreChildren() {
		return true;
	}

	/**
	 * Only the recipient repository root may hold a container node. Any other parent, including
	 * null, throws.
	 */
	public synchronized void validateConsistencyWithParentContent(@SuppressWarnings("unused") final TreeViewNodeContent parentContent) throws TreeViewNode.ChildInvalidInParentException {
		if (!(parentContent instanceof RecipientRepositoryRootTreeRootNodeContent)) {
			throw new TreeViewNode.ChildInvalidInParentException(parentContent);
		}
	}
	
	/**
	 *	Updates the container after a copy.
	 *	
	 *	<ul>
	 *		<li>Names changed.
	 *	</ul>
	 */
	@Override
	public void updateAfterContainerCopy(final @NotNull ListContainer toContainer,
										 final @NotNull HashMap<String, String> renamedLists) 
			throws InternalServerException {
		// The superclass update runs first, then the name is taken from the target container.
		super.updateAfterContainerCopy(toContainer, renamedLists);
		
		this.mContainerName = toContainer.getmName();
	}
}
