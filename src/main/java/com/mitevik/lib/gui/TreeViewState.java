package com.mitevik.lib.gui;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.BaseType;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

/**
 * A TreeViewState object is what a real GUI frontend would use during its work to store
 * what nodes are open and what has been selected.
 */
public class TreeViewState  {


    private final TreeViewTree mTree;
    private SelectedNode mSelectedNode;
    private ZMarkedNode mMarkedNode;
    /**
     * TreeSet keeps the entries unique and in string order.
     */
    private TreeSet<String> mOpenNodeSeqNos; // Sequence numbers of the open nodes
    /**
     * Stays null until setRootChildSeqNosToShow is called; the constructor does not initialise it.
     */
    private TreeSet<String> mRootChildSeqNosToShow;
    private ResourceBundle mBundle;
    protected HttpSession mSession;

    /**
     * @param tree
     * @param session
     * @param bundle
     */
    public TreeViewState(TreeViewTree tree, HttpSession session, ResourceBundle bundle) {
	mTree = tree;
	mBundle = bundle;
	mSession = session;
        mOpenNodeSeqNos = new TreeSet<>();
        // Runs from the constructor and needs mOpenNodeSeqNos to exist already, because openNode
        // adds to it. Being protected, an override runs before any subclass field initialisers
        // have run.
        prepareForDisplay();
    }

    /**
     * @return the  mRootChildSeqNosToShow property
     */
    public TreeSet<String> getRootChildSeqNosToShow() {
        return mRootChildSeqNosToShow;
    }

    /**
     * @param rootChildSeqNosToShow the mRootChildSeqNosToShow to set
     */
    public void setRootChildSeqNosToShow(TreeSet<String> rootChildSeqNosToShow) {
	mRootChildSeqNosToShow = rootChildSeqNosToShow;
    }

    /**
     * Set-up the initial state of the tree state: the root node is selected and opened.
     */
    protected void prepareForDisplay() {
	try {
	    String rootSeqNo = mTree.getmRootSeqNo();
	    // Select before open. selectNode opens only ancestors, and the root has none, so openNode
	    // must open the root itself. For an empty tree the exception leaves the selection null and
	    // the open set empty.
	    selectNode(rootSeqNo);
	    openNode(rootSeqNo);
	} catch (TreeViewTree.NodeNotFoundException e) {
	    // Ignore this exception. It simply means that the tree is empty.
	}
    }

    /**
     * @return Returns the mTree field.
     */
    public TreeViewTree getmTree() {
        return mTree;
    }

    /**
     * @return Returns the current resource bundle.
     */
    public ResourceBundle getmBundle() {
        return mBundle;
    }

    /**
     * @return Returns the current selected node.
     */
    public SelectedNode getmSelectedNode() {
        return mSelectedNode;
    }

    /**
     * @return Returns the current marked node.
     */
    public ZMarkedNode getmMarkedNode() {
        return mMarkedNode;
    }

    /**
     * @return Returns the current HTTP session.
     */
    public HttpSession getmSession() {
        return mSession;
    }


    ///////////////////////////////////////////////////////////////////////////
    //                                                                       //
    //                          INSTANCE HELPERS                             //
    //                                                                       //
    ///////////////////////////////////////////////////////////////////////////


    /**
     * Check if the specified node is marked in the specified way. If marker
     * type is null, check simply if the node is marked in any way.
     *
     * @param nodeSeqNo Node sequence number to be checked for marking.
     * @param markerType Marker type to check. Pass <CODE>null</CODE> to check
     * any marker type.
     * @return <CODE>true</CODE> if the node is marked, <CODE>false</CODE> if
     * not.
     */
    public boolean isNodeMarked(String nodeSeqNo, MarkerType markerType) {
	assert nodeSeqNo != null : "Node may not be null here.";
	// Types are compared by identity. This holds because MarkerType has a private constructor and
	// only the COPY and MOVE instances exist. A null markerType matches any mark.
	return mMarkedNode != null
	    && (markerType == null || markerType == mMarkedNode.mType)
	    && nodeSeqNo.equals(mMarkedNode.mNodeSeqNo);
    }

    /**
     * @param nodeSeqNo
     * @return True if the specified node is among the open nodes, false if
     * not.
     */
    public boolean isNodeOpen(String nodeSeqNo) {
        return mOpenNodeSeqNos.contains(nodeSeqNo);
    }

    /**
     * Determines if we have a selected node and if it is the node specified.
     * If the function is passed null as node, it will return false.
     * 
     * @param nodeSeqNo
     * @return True if the node is selected, false if not.
     */
    public synchronized boolean isNodeSelected(String nodeSeqNo) {
	assert (nodeSeqNo != null) : "Node seqNo may not be null here.";
        // Without -ea, a null argument is not rejected here, and equals(null) yields false.
        return mSelectedNode != null && mSelectedNode.getmNodeSeqNo().equals(nodeSeqNo);
    }

    ///////////////////////////////////////////////////////////////////////////
    //                                                                       //
    //              INNER CLASSES FOR MARKING AND SELECTING                  //
    //                                                                       //
    ///////////////////////////////////////////////////////////////////////////


    /**
     * Encapsulates the simple information that is required for alter a tree.
     * 
     */
    public static class MarkerType
        extends BaseType
    {
	/**
         * Constructor
         * 
         * @param type
         */
        private MarkerType(String type) {
            super(type);
        }

        /**
         * Constant for copy.
         */
        public static final MarkerType COPY = new MarkerType("copy");

        /**
         * Constant for move.
         */
        public static final MarkerType MOVE = new MarkerType("move");
    }

    /**
     * Encapsulates the simple information that defines the
     * current display mode of the selected node
     * 
     */
    public static class DisplayMode 
        extends BaseType
    {
	/**
         * Constructor
         * 
         * @param type
         */
        private DisplayMode(String type) {
            super(type);
        }

        /**
         * Constant for create.
         */
        public static final DisplayMode CREATE =  new DisplayMode("create");

        /**
         * Constant for edit.
         */
        public static final DisplayMode EDIT = new DisplayMode("edit");

        /**
         * Constant for view.
         */
        public static final DisplayMode VIEW = new DisplayMode("view");
    }

    /**
     * The marked node contains the sequence number of the 
     * node marked for either copying or moving across the 
     * GUI and data storage space.
     */
    public static class ZMarkedNode 
    {
	public final String mNodeSeqNo;
        public final MarkerType mType;

        /**
         * Constructor.
         */
        private ZMarkedNode(String nodeSeqNo, MarkerType type) {
            mNodeSeqNo = nodeSeqNo;
            mType = type;
        }
    }

    /**
     * A SelectedNode object represents one selected node in the
     * GUI.
     */
    public class SelectedNode 
    {
	private String mNodeSeqNo;
        private TreeViewNodeContent mNodeContent;
        private LinkedList<TreeViewNode.BackupInfo> mPath;
        private DisplayMode mDisplayMode;

        /**
         * Constructor.
         * 
         * @param nodeSeqNo Node sequence number for the selected node.
         * @param nodeContent Node content for the selected node.
         */
        private SelectedNode(String nodeSeqNo, TreeViewNodeContent nodeContent) {
            mNodeSeqNo = nodeSeqNo;
            mNodeContent = nodeContent;
            mDisplayMode = DisplayMode.VIEW;
            // The path is captured once, at selection time, and is not refreshed.
            // getSeqNoOfNextExistingNodeInPath relies on this snapshot to find a surviving node
            // after the selected one disappears.
            mPath = TreeViewState.this.mTree.getPathForNode(mNodeSeqNo);
        }

        /**
         * Get the sequence number of this node.
         * 
         * @return Sequence number for the selected node.
         */
        public String getmNodeSeqNo() {
            return mNodeSeqNo;
        }

        /**
         * Get the node content of this node.
         * 
         * @return Node content for the selected node.
         */
        public TreeViewNodeContent getmNodeContent() {
            return mNodeContent;
        }

        /**
         * Get the display mode of the selected node
         * 
         * @return Node displayMode for the current node.
         */
        public DisplayMode getmDisplayMode() {
            return mDisplayMode;
        }

        /**
         * Set the display mode of the selected node
         * 
         * @param displayMode
         */
        public void setmDisplayMode(DisplayMode displayMode) {
            mDisplayMode = displayMode;
        }

        /**
         * Get the path for the current selected node.
         * 
         * @return Path for the selected node.
         */
        public LinkedList<TreeViewNode.BackupInfo> getmPath() {
            return mPath;
        }

        /**
         * Open this node (and possibly more).
         * 
         * @throws TreeViewTree.NodeNotFoundException
         * @see #openNode
         */
        public void openNode() throws TreeViewTree.NodeNotFoundException {
            TreeViewState.this.openNode(mNodeSeqNo);
        }

        public boolean isDescendantOf(String otherNodeSeqNo)
        throws TreeViewTree.NodeNotFoundException
        {
            return mTree.isDescendantOf(this.mNodeSeqNo, otherNodeSeqNo);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    //                                                                       //
    //                     INSTANCE CONTROL METHODS                          //
    //                                                                       //
    ///////////////////////////////////////////////////////////////////////////


    /**
     * Select the specified node and ensure that all its ancestors are open.
     *
     * @param nodeSeqNo
     * @return The new SelectedNode object.
     * @throws TreeViewTree.NodeNotFoundException
     * @see #selectNode(TreeViewNodeContent)
     */
    public synchronized SelectedNode selectNode(String nodeSeqNo)
    throws TreeViewTree.NodeNotFoundException
    {
        // Throw NodeNotFoundException if node does not exist.
        mTree.validateNodeExists(nodeSeqNo);
        // Create selected node.
        mSelectedNode = new SelectedNode(nodeSeqNo, mTree.getNodeContent(nodeSeqNo));
        // Ensure that all parents of node are open.
        String parentSeqNo = mTree.getParentSeqNo(nodeSeqNo);
        // Walks upward only until the first ancestor that is already open, so ancestors above an
        // open node are not re-checked. A null parent means the root has been passed.
        while (parentSeqNo != null && !isNodeOpen(parentSeqNo)) {
            mOpenNodeSeqNos.add(parentSeqNo);
            parentSeqNo = mTree.getParentSeqNo(parentSeqNo);
        }
        return mSelectedNode;
    }

    /**
     * Select the first node found with the specified node. Obviously this is
     * a bit error-prone as there may be several nodes with the same content.
     * Should be used for little more than test cases.
     * 
     * @throws TreeViewTree.NodeNotFoundException
     * @return The new SelectedNode object.
     * @see #selectNode(String)
     */
    public synchronized SelectedNode selectNode(TreeViewNodeContent nodeContent)
    throws TreeViewTree.NodeNotFoundException
    {
        final String rootSeqNo = mTree.getmRootSeqNo();
        // Depth-first pre-order search from the root. The first match in child iteration order
        // wins.
        String seqNo = findFirstNodeWithContent(rootSeqNo, nodeContent);
        if (seqNo == null) {
            throw new TreeViewTree.NodeNotFoundException();
        } else {
            return selectNode(seqNo);
        }
    }

    /**
     * Helper function for finding the first node with the specified content.
     *
     * @param root
     * @param nodeContent
     * @return Node sequence number for the node found, or null if no node found.
     */
    private String findFirstNodeWithContent(String root, TreeViewNodeContent nodeContent)
    throws TreeViewTree.NodeNotFoundException
    {
        if (mTree.getNodeContent(root).equals(nodeContent)) {
            return root;
        }
        Iterator childSeqNos = mTree.getChildSeqNos(root);
        while (childSeqNos.hasNext()) {
            String foundSeqNo = findFirstNodeWithContent((String) childSeqNos.next(), nodeContent);
            if (foundSeqNo != null) {
                return foundSeqNo;
            }
        }
        return null;
    }

    /**
     * Ensure that a node is open.
     *
     * Note that there is a special function here for the common case when
     * there is one child that has the same type as the parent and the parent
     * has no "inner" content (root, sectionInfo for instance).
     * In this case the child is automatically opened as well ...
     *
     * @param nodeSeqNo
     * @throws TreeViewTree.NodeNotFoundException
     * @see #openSubtreeOfNode
     */
    public void openNode(String nodeSeqNo)
    throws TreeViewTree.NodeNotFoundException
    {
        // Operator precedence makes this "(non-root leaf) or already open". The root is therefore
        // opened even when it has no children, while any other leaf is never added to the open
        // set.
        if (!mTree.isRoot(nodeSeqNo) && !mTree.hasChildren(nodeSeqNo)
            || isNodeOpen(nodeSeqNo))
        {
            // Not possible or not needed to open the node
            return;
        }
        mOpenNodeSeqNos.add(nodeSeqNo);
        // Auto-open chain: a node without inner content whose only child has the same content
        // class opens that child too. The recursion continues down the chain and stops at the
        // first node with inner content, more than one child, or a different class.
        if (mTree.hasExactlyOneChild(nodeSeqNo)
            && !mTree.isNodeHasInnerContent(nodeSeqNo, mSession))
        {
            // Open the single child too if it has the same class as the parent.
            Iterator childSeqNos = mTree.getChildSeqNos(nodeSeqNo);
            String childSeqNo = (String) childSeqNos.next();
            if (mTree.getNodeContent(nodeSeqNo).getClass()
                .equals(mTree.getNodeContent(childSeqNo).getClass()))
            {
                openNode(childSeqNo);
            }
        }
    }

    /**
     * Ensure that all nodes under a node is open.
     * @param nodeSeqNo
     * @throws TreeViewTree.NodeNotFoundException
     * @see #openNode
     */
    public void openSubtreeOfNode(String nodeSeqNo)
    throws TreeViewTree.NodeNotFoundException
    {
        // Leaves are never added. The recursion depth equals the depth of the subtree.
        if (mTree.hasChildren(nodeSeqNo)) {
            if (!isNodeOpen(nodeSeqNo)) {
                mOpenNodeSeqNos.add(nodeSeqNo);
            }
            Iterator childSeqNos = mTree.getChildSeqNos(nodeSeqNo);
            while (childSeqNos.hasNext()) {
                this.openSubtreeOfNode((String) childSeqNos.next());
            }
        }
    }

    /**
     * Ensure that the node is closed.
     *
     * Recursive function! This function never closes the root node.
     * However, all other nodes under it is closed if they are open.
     *
     * @param nodeSeqNo Node to close.
     * @throws TreeViewTree.NodeNotFoundException
     */
    public void closeNode(String nodeSeqNo)
    throws TreeViewTree.NodeNotFoundException
    {
        // Do the closing if and only if the node is open and is not the root.
        if (!mTree.isRoot(nodeSeqNo) && isNodeOpen(nodeSeqNo)) {
            mOpenNodeSeqNos.remove(nodeSeqNo);
            Iterator childSeqNos = mTree.getChildSeqNos(nodeSeqNo);
            while (childSeqNos.hasNext()) {
                // The iterator return the sequence number of the child which
                // is a string object.
                String childSeqNo = (String) childSeqNos.next();
                // If the node is selected as well, it will be unselected.
                if (isNodeSelected(childSeqNo)) {
                    // A selected child being collapsed is unselected so the selection does not
                    // point into a closed branch.
                    clearSelectedNode();
                }
                this.closeNode(childSeqNo);
            }
        }
    }


    /**
     * Close the node if it is open and has no children.
     * @param nodeSeqNo
     * @throws TreeViewTree.NodeNotFoundException
     */
    public void closeNodeIfEmpty (String nodeSeqNo)
    throws TreeViewTree.NodeNotFoundException
    {
		// Only an open node without children is closed. For the root this is a no-op, because
		// closeNode skips it.
		if(isNodeOpen(nodeSeqNo)) {
            if(!mTree.hasChildren(nodeSeqNo)){
				this.closeNode(nodeSeqNo);
			}
        }
	}

    private void clearSelectedNode()
    {
	mSelectedNode = null;
    }

    /**
     * Should be used together with methods like setContentOfSelectedNode
     * for instance.
     */
    public void clearMarkedNode()
    {
        mMarkedNode = null;
    }

    /**
     * This method is used to clean up the open nodes when an external
     * program has changed the tree structure.
     */
    public void cleanupOpenNodes() {
        // Synchronised on the tree, the same lock used when deleting, recreating and writing the
        // tree.
        synchronized (mTree) {
            // Prune the nodes that are gone.
            mOpenNodeSeqNos.removeIf(nodeSeqNo -> !mTree.containsNode(nodeSeqNo));
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    //                                                                       //
    //                          EXTERNAL METHODS                             //
    //                                                                       //
    ///////////////////////////////////////////////////////////////////////////


    /**
     * This method finds the first existing node in the
     * current path of the selected node. If no node is found, the root node
     * is returned.
     *
     * @return Node sequence number for the first existing node in the path.
     */
    public synchronized String getSeqNoOfNextExistingNodeInPath() {
        // Find the first existing node on the path
        if(mSelectedNode!=null) {
            // Returns the first path entry, in list order, that still exists in the tree.
            LinkedList<TreeViewNode.BackupInfo> path = mSelectedNode.getmPath();
            if(path!=null) {
                Iterator iterator = path.iterator();
                while(iterator.hasNext()) {
                    TreeViewNode.BackupInfo info = (TreeViewNode.BackupInfo) iterator.next();
                    if(mTree.containsNode(info.mSeqNo)) {
                        return info.mSeqNo;
                    }
                }
            }
        }
        // Also the answer when nothing is selected or no path entry survives.
        return mTree.getmRootSeqNo();
    }

    /**
     * Get the sequence number for the nearest neighbour node of the current
     * selected node.
     *
     * @return Node sequence number for the next or previous sibling, or the
     * parent if there is no sibling.
     */
    public String getSeqNoOfNearestNeighbourNode() {
        if (mSelectedNode == null) {
            return mTree.getmRootSeqNo();
        } else {
            String selectedNodeSeqNo = mSelectedNode.getmNodeSeqNo();
            try {
                String parentSeqNo = mTree.getParentSeqNo(selectedNodeSeqNo);
                String previousSeqNo = null;
                String currentSeqNo = null;
                Iterator childSeqNos = mTree.getChildSeqNos(parentSeqNo);
                while (childSeqNos.hasNext()) {
                    // Tracks the sibling just before the current one. After the break the iterator
                    // sits right after the selected node. Example: children A, B, C with B
                    // selected gives C; with C selected gives B; with an only child gives the
                    // parent.
                    previousSeqNo = currentSeqNo;
                    currentSeqNo = (String) childSeqNos.next();
                    if (selectedNodeSeqNo.equals(currentSeqNo)) {
                        break;
                    }
                }
                String newSelectedNodeSeqNo = null;
                // The next sibling is preferred, then the previous one, then the parent.
                if (childSeqNos.hasNext()) {
                    newSelectedNodeSeqNo = (String) childSeqNos.next();
                } else if (previousSeqNo != null) {
                    newSelectedNodeSeqNo = previousSeqNo;
                } else {
                    newSelectedNodeSeqNo = parentSeqNo;
                }
                return newSelectedNodeSeqNo;
            } catch (TreeViewTree.NodeNotFoundException e) {
                // Node was not found, find another selected node
		return this.getSeqNoOfNextExistingNodeInPath();
            }
        }
    }

    /**
     * Paste whatever we have marked in the tree as a child node
     * under the selected node.
     *
     * @return The pasted node.
     * @see #markNode
     */
    public TreeViewNode pasteMarkedNodeToSelectedNode( boolean checkValidInParentRule )
        throws
            TreeViewTree.NodeNotFoundException,
            TreeViewNode.ChildInvalidInParentException,
            TreeViewNode.CopyNodeNotSupportedException,
            TreeViewNode.MoveNodeNotSupportedException,
            TreeViewNode.AddChildNotSupportedException,
            TreeViewNode.InnerContentException,
            TreeViewNode.NodeCannotBeCopiedException,
            InternalServerException

    {
        TreeViewNode node;
        // Anything other than COPY is handled as a move.
        if (mMarkedNode.mType == MarkerType.COPY) {
            node = mTree.copyNodeRecursive(mMarkedNode.mNodeSeqNo, mSelectedNode.mNodeSeqNo,
        	    checkValidInParentRule, mSession);
        } else {
            // Move the node. Delete it on its old position.
            String oldParentNodeSeqNo = mTree.getParentSeqNo(mMarkedNode.mNodeSeqNo);
            String newNodeSeqNo = mTree.moveNode(mMarkedNode.mNodeSeqNo,
        	    mSelectedNode.mNodeSeqNo, checkValidInParentRule, mSession);

            // Close parent node if there are no more children
            if(!mTree.hasChildren(oldParentNodeSeqNo)){
                // An old parent left without children is closed so it does not stay open while
                // empty. closeNode never closes the root.
                this.closeNode(oldParentNodeSeqNo);
            }
            // Get newly pasted node
            node = mTree.getNode(newNodeSeqNo);
        }       
        // Open the node the marked node was pasted under
        this.openNode(mSelectedNode.mNodeSeqNo);
        // Remove mark
        clearMarkedNode();
        return node;
    }

    /**
     * Create a new child node under the currently selected node.
     *
     * @param newNodeContent The node content for the new node.
     * @return The sequence number of the new node.
     * @throws TreeViewNode.ChildInvalidInParentException
     * @throws TreeViewTree.NodeNotFoundException
     */
    public String createChildOfSelectedNode(TreeViewNodeContent newNodeContent)
    throws
        TreeViewNode.ChildInvalidInParentException,
        TreeViewTree.NodeNotFoundException,
        TreeViewNode.AddChildNotSupportedException
    {
        // Creating requires the selected node to still be in the tree.
        if (!mTree.containsNode(mSelectedNode.mNodeSeqNo)) {
            // The node is no longer in the tree - cannot be created there
            throw new TreeViewTree.NodeNotFoundException();
        }
        // Remove the mark from any currently marked node.
        clearMarkedNode();
        return mTree.createNode(mSelectedNode.mNodeSeqNo, newNodeContent);
    }


    /**
     * Mark a node for copying or moving.
     * Marking a node for copy or move doesn't actually do anything to the
     * data. Just makes a note that we have, at any time, a selected node of
     * this kind. If another node is already marked, this marking overrides.
     * There is only one marked node at a time.
     *
     * @param markerType
     *
     * @see #pasteMarkedNodeToSelectedNode
     */
    public void markSelectedNode(MarkerType markerType)
    throws TreeViewTree.NodeNotFoundException,
        TreeViewNode.CopyNodeNotSupportedException,
        TreeViewNode.MoveNodeNotSupportedException
    {
        markNode(mSelectedNode.mNodeSeqNo, markerType);
    }

    /**
     * Mark a node for copying or moving.
     * Marking a node for copy or move doesn't actually do anything to the
     * data. Just makes a note that we have, at any time, a selected node of
     * this kind. If another node is already marked, this marking overrides.
     * There is only one marked node at a time.
     *
     * @param nodeSeqNo
     * @param markerType
     * @see #pasteMarkedNodeToSelectedNode
     */
    public void markNode(String nodeSeqNo, MarkerType markerType)
    throws TreeViewTree.NodeNotFoundException,
        TreeViewNode.CopyNodeNotSupportedException,
        TreeViewNode.MoveNodeNotSupportedException
    {
        // Validate the nodeSeqNo
        if (!mTree.containsNode(nodeSeqNo)) {
            // The node is no longer in the tree - cannot be marked
            throw new TreeViewTree.NodeNotFoundException();
        }

	// Make sure that we allow the node for copying if marking for copying.
	if (markerType == MarkerType.COPY) {
	    TreeViewNodeContent nodeContent = mTree.getNodeContent(nodeSeqNo);
	    if (!nodeContent.isNodeAllowedForCopy()) {
		throw new TreeViewNode.CopyNodeNotSupportedException();
	    }
	} else {
	    // If we mark for moving, check if we also allow moving this node.
	    TreeViewNodeContent nodeContent = mTree.getNodeContent(nodeSeqNo);
	    if (!nodeContent.isNodeAllowedForMove()) {
                throw new TreeViewNode.MoveNodeNotSupportedException(nodeContent);
	    }
	}
        // Replaces any previous mark; only one mark exists at a time.
        mMarkedNode = new ZMarkedNode(nodeSeqNo, markerType);
    }

    /**
     * Set the node content of the node that is currently selected.
     *
     * @param nodeContent The new node content.
     * @throws TreeViewNode.ChildInvalidInParentException
     */
    public void setContentOfSelectedNode(TreeViewNodeContent nodeContent)
        throws
            TreeViewTree.NodeNotFoundException,
	    TreeViewNode.ChildInvalidInParentException
    {
	// The tree is updated first. If it throws, the cached selection content is left unchanged and
	// both still agree.
	mTree.setNodeContent(mSelectedNode.mNodeSeqNo, nodeContent);
	mSelectedNode.mNodeContent = nodeContent;
    }

    /**
     * Delete the select node with all descendants.
     * Afterwards the selection is cleared, and the marked node and the open
     * nodes are cleared if they no longer exist.
     *
     * @throws TreeViewNode.NodeCannotBeDeletedException
     * @throws InternalServerException
     */
    public void deleteSelectedNode()
        throws
	    InternalServerException,
            TreeViewNode.NodeCannotBeDeletedException,
            TreeViewNode.InnerContentException
    {
        synchronized (mTree){
            // Checked only when assertions are enabled.
            assert !mTree.isRoot(mSelectedNode.mNodeSeqNo)
        	: "Unable to delete root node";
	    try {
                // Delete node with all descendants if it still exists. It
                // may happen that it has already been deleted by one of the
                // ancestors.
                if(mTree.containsNode(mSelectedNode.mNodeSeqNo)) {
                    mTree.deleteNode(mSelectedNode.mNodeSeqNo, mSession);
                }
            }
            catch (TreeViewTree.NodeNotFoundException e) {
		// The existence check above runs under the tree lock, so a NodeNotFoundException here is
		// treated as impossible and escalated to Error.
		throw new Error(e);
            }
            // Remove other than root from open, selected and marked.
            clearSelectedNode();
            if (mMarkedNode != null
                    && !mTree.containsNode(mMarkedNode.mNodeSeqNo))
            {
                clearMarkedNode();
            }
            // Drops open entries for the deleted node and all its descendants, since they are no
            // longer in the tree.
            mOpenNodeSeqNos.removeIf(
                seqNo -> {
                    return !mTree.containsNode(seqNo);
                }
            );
        }
    }

    /**
     * Helper - check if the selected node is marked or if it is the root.
     * @param markerType
     * @return True if the node can be marked in this way.
     */
    public boolean isSelectedNodeAllowedForMarkerType(MarkerType markerType) {
	assert (markerType != null) : "Marker type may not be null here.";

	// Not allow root for copy/move
	if (mTree.isRoot(mSelectedNode.mNodeSeqNo)) {
	    return false;
	}

	// Not allow the marked node to be marked again.
		if (mMarkedNode != null
	        && mMarkedNode.mType == markerType
	        && mMarkedNode.mNodeSeqNo.equals(mSelectedNode.mNodeSeqNo))
    	{
            return false;
        }

	if (markerType == MarkerType.COPY) {
            return mSelectedNode.getmNodeContent().isNodeAllowedForCopy();
        } else {
            return mSelectedNode.getmNodeContent().isNodeAllowedForMove();
        }
    }

    /**
     * Helper - check if something is marked and we can paste it under the currently
     * selected node.
     *
     * @param checkValidInParentRule
     * @return True if pasting allowed.
     * @throws TreeViewTree.NodeNotFoundException
     */
    public boolean isSelectedNodeAllowedAsPasteTarget(boolean checkValidInParentRule)
    throws TreeViewTree.NodeNotFoundException
    {
	if (mMarkedNode == null) {
	    return false;
	}

	// We don't allow a parent move into it's child
	if(mMarkedNode.mType == MarkerType.MOVE && mTree.isDescendantOf(mSelectedNode.mNodeSeqNo, mMarkedNode.mNodeSeqNo)) {
	    return false;
	}

	// Check if this node can have more children.
	if (!mSelectedNode.getmNodeContent().isNodeCapableOfMoreChildren()) {
	    return false;
	}

	// Check if we are allowed this node as a child for copy
	if(mMarkedNode.mType == MarkerType.MOVE || !checkValidInParentRule) {
	    // But don't allow note to be copy/move-pasted under it's parent.
	    if (mTree.isParentOf(mSelectedNode.mNodeSeqNo, mMarkedNode.mNodeSeqNo)) {
		return false;
	    }
	}

	// If not, we allow it.
	return !mSelectedNode.mNodeSeqNo.equals(mMarkedNode.mNodeSeqNo)
	    && mTree.isValidInParent(mMarkedNode.mNodeSeqNo, mSelectedNode.mNodeSeqNo, checkValidInParentRule);
    }

    /**
     * Same as function recreateSelectedNodeWithAncestors in TreeViewTree but
     * afterwards ensures that our state is correct.
     *
     * @param nodeToReplaceContentWith
     * @throws TreeViewNode.AddChildNotSupportedException
     * @throws TreeViewNode.InnerContentException
     * @throws TreeViewNode.ChildInvalidInParentException
     */
    public void recreateSelectedNode(TreeViewNodeContent nodeToReplaceContentWith)
    throws
        TreeViewNode.AddChildNotSupportedException,
        TreeViewNode.ChildInvalidInParentException,
        TreeViewNode.InnerContentException
    {
        synchronized (mTree){
            // The tree lock is held across recreation and reopening, so no other writer can remove
            // the parent between the two steps.
            mTree.recreateSelectedNodeWithAncestors(mSelectedNode,
        	nodeToReplaceContentWith);
	    mSelectedNode.mNodeContent = nodeToReplaceContentWith;
            try {
                // The parent is opened so the recreated node is visible.
                this.openNode(mTree.getParentSeqNo(mSelectedNode.mNodeSeqNo));
            } catch (TreeViewTree.NodeNotFoundException e) {
                assert false : "Can not happen because we are synced on the tree and have recreated the selected node";
            }
        }
    }

    /**
     * This method adapts the internal TreeViewState information to any changes made to
     * the external actual tree. It checks whether selected or marked nodes have been
     * altered and that the selected and marked nodes still exist in the actual tree.
     * 
     */
    public void adaptExternalTreeChanges() {
        synchronized (mTree) {

            // Check for any changed selected node information
            if ( mSelectedNode != null ) {
                try {
                    if ( !mTree.containsNode( mSelectedNode.mNodeSeqNo ) ) {
                        // The node is gone. Select another.
                        this.selectNode( getSeqNoOfNextExistingNodeInPath() );
                    } else {
                        // make sure the selected node contains the updated content
                        mSelectedNode.mNodeContent = mTree.getNodeContent( mSelectedNode.mNodeSeqNo );
                    }

                } catch (TreeViewTree.NodeNotFoundException e) {
                    // Can happen when the node is removed after the nodeSeqNo is found.
                    // Catch ignored.
                }
            }

            // Check changes to the marked node
            if ( mMarkedNode != null && !mTree.containsNode( mMarkedNode.mNodeSeqNo ) ) {
                // A mark on a vanished node is dropped so a later paste cannot refer to it.
                mMarkedNode = null;
            }

            // Check if opened nodes still exist
            for ( Iterator iterator = mOpenNodeSeqNos.iterator(); iterator.hasNext(); ) {
                String nodeSeqNo = ( String ) iterator.next();
                if ( !nodeSeqNo .equals( mTree.getmRootSeqNo() )) {
                    try {
                        if (!mTree.hasChildren(nodeSeqNo)) {
                            // The node has no children. So close the node.
                            iterator.remove();
                        }
                    } catch (TreeViewTree.NodeNotFoundException e) {
                        // The node doesn't exist anymore. So don't keep it in the list
                        iterator.remove();
                    }
                }
            }
        }
    }



} // TreeViewState
