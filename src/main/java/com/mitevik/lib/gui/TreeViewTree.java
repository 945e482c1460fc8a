package com.mitevik.lib.gui;

import com.mitevik.lib.gui.TreeViewNode.AddChildNotSupportedException;
import com.mitevik.lib.gui.TreeViewNode.BackupInfo;
import com.mitevik.lib.gui.TreeViewNode.ChildInvalidInParentException;
import com.mitevik.lib.gui.TreeViewNode.InnerContentException;
import com.mitevik.lib.gui.TreeViewNode.InvalidNodeSeqNoException;
import com.mitevik.lib.gui.TreeViewNode.NodeCannotBeCopiedException;
import com.mitevik.lib.gui.TreeViewNode.NodeCannotBeDeletedException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.CaseAwareStringComparator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class TreeViewTree implements Serializable, TreeWithPrinter {
	
	/**
	 * Kept fixed so that serialized trees stay readable while the class shape stays compatible.
	 */
	private static final long serialVersionUID = -4110173386075524091L;

	/**
	 * Null before createRoot and after the root itself is deleted.
	 */
	protected TreeViewNode mRoot;
	
	/**
	 * Holds every node of the tree, keyed by seqno. Nodes are also linked through their parent's
	 * child list, and additions and removals must update both.
	 */
	protected Hashtable<String, TreeViewNode> mNodes;
	
	/**
	 * Source for generated seqnos; it only grows.
	 */
	protected long mNextNodeSeqNo;
	private static final Comparator<Integer> ORDER_VALUE_COMPARATOR = Integer::compareTo;
	
	public static final String ROOT_FOLDER = "/ ";

	public static final Comparator<String> STRING_COMPARATOR = new CaseAwareStringComparator();

	/**
	 * Siblings are ordered by order value first; the compare attribute, under
	 * CaseAwareStringComparator, only breaks ties. Example: order values 1 and 2 put 1 first
	 * whatever the attributes, while two nodes with order value 3 are ordered by attribute.
	 * Contents comparing equal here are treated as the same node when trees are merged.
	 */
	public static final Comparator<TreeViewNodeContent> NODE_CONTENT_COMPARATOR = (o1, o2) -> {
		int compareOrderValue =  ORDER_VALUE_COMPARATOR.compare(o1.getOrderValue(), o2.getOrderValue());
		if(compareOrderValue != 0) {
			return compareOrderValue;
		}else{
			return TreeViewTree.STRING_COMPARATOR.compare(o1.getCompareAttribute(), o2.getCompareAttribute());
		}
	};


	/**
     * Constructor.
     * 
     */
    public TreeViewTree() {
        //nothing special to do
    }
    
    /**
     * copy constructor
     */
    public TreeViewTree(TreeViewTree copyFrom) {
        this();
        
        // copyFrom must already have a root. createCopyRecursive is handed this tree as the target
        // into which the copies are built.
        copyFrom.mRoot.createCopyRecursive(null, this);
    }
    

	/**
	 * Returns the pathname, <b>without a trailing "/ "</b>
	 * @param node
	 * @return
	 */
	public static String getPathToNode(TreeViewNodeContent node, TreeViewTree tree) {
		if (tree == null)
			return ROOT_FOLDER;
		// Looks the node up by content equality. When no node holds that content, the seqno is
		// null and the result is ROOT_FOLDER.
		String seqNo = tree.getNodeSeqNoByContent(node);
		return tree.getPathToNode(seqNo, true);
	}
	
	/**
	 * getPathForNode lists ancestors nearest first, so the loop walks down from the root end, and
	 * the node itself is never part of the result. Only ExplorerTreeViewFolderNodeContent
	 * ancestors add a name. Example: a node under folders A and B, whose root is not folder
	 * content, gives "/ A / B".
	 */
	public String getPathToNode(String nodeSeqNo, boolean prependRootFolder) {
		String out = prependRootFolder ? ROOT_FOLDER : "";
		LinkedList<BackupInfo> path = getPathForNode(nodeSeqNo);
		// An unknown seqno yields just the prefix, "/ " or the empty string.
		if (path == null)
			return out;
        StringBuilder sb = new StringBuilder();
        for (int i = path.size() - 1; i >= 0; i--) {
        	TreeViewNodeContent content = (path.get(i)).mContent;
        	if (sb.length() > 0) 
        		sb.append(" / ");
        	if (content instanceof ExplorerTree.ExplorerTreeViewFolderNodeContent) {
        		sb.append(((ExplorerTree.ExplorerTreeViewFolderNodeContent)content).getFolderName());
        	}
        }
        if (sb.length() > 0)
        	out += sb.toString();
        return out;
	}

    /**
     * 
     * @return the number of contained nodes. 0 means the tree is empty.
     */
    public int getSize() {
        // mNodes is null until createRoot has run.
        return mNodes.size();
    }
    
    /**
     * Creates the root. May only be called for an empty tree, otherwise an
     * assertion error will be thrown.
     * 
     * @param content The root node's content.
     * 
     */
    public synchronized void createRoot(TreeViewNodeContent content) {
        // With assertions disabled a second call is not stopped, and createNode then replaces both
        // the node map and the root.
        assert mRoot == null : "This method has already been called and the root already";
        try {
            createNode(null, content);
        }
        catch (NodeNotFoundException e) {
            assert false : "This will never happen, because the root has no parent";
        }
        catch (TreeViewNode.ChildInvalidInParentException e) {
            assert false : 
                "This will never happen, because the root is the first entry of the tree";
        }
        catch (TreeViewNode.AddChildNotSupportedException e) {
            assert false : "This will never happen, because the root is not added to a parent";
        }
    }
    
    /**
     * Integrates the children of the {@link TreeViewTree#mRoot root} node of the given <code>treeToBeIntegrated</code> tree
     * into this tree.
     * @param treeToBeIntegrated the tree to be integrated
     * @param folderScope  
     * @throws InternalServerException 
     */
    public synchronized Hashtable<String, /* new seqno */String> /*oldSeqNoNewSeqNoMap*/ integrateTree(TreeViewTree treeToBeIntegrated, CacheScope folderScope) throws InternalServerException {
        Hashtable<String, String> oldSeqNoNewSeqNoMap = new Hashtable<String, String>(); 
        // Only the children of the source root are merged. The two roots are paired without
        // comparing their contents.
        integrateChildNodes(oldSeqNoNewSeqNoMap, treeToBeIntegrated, getmRootSeqNo(), treeToBeIntegrated.getmRootSeqNo());
        return oldSeqNoNewSeqNoMap;

    }

    /**
     * Recursively dives through the tree to be merged (treeToBeIntegrated) and this tree, 
     * adding (copies of) nodes to this tree.
     * 
     * @param oldSeqNoNewSeqNoMap Map<old seqNo, new seqNo> of the integrated nodes
     * @param treeToBeIntegrated
     * @param targetParentNodeSeqNo
     * @param sourceParentNodeSeqNo
     */
    private synchronized void integrateChildNodes(
            Hashtable<String, String> /*oldSeqNoNewSeqNoMap*/ oldSeqNoNewSeqNoMap,
            TreeViewTree treeToBeIntegrated, 
            String targetParentNodeSeqNo,
            String sourceParentNodeSeqNo)  {
        
        try {
        	//traverse every child node of the source parent
            Iterator<String> childSeqNosOfSourceParent = treeToBeIntegrated.getChildSeqNos(sourceParentNodeSeqNo);
            while (childSeqNosOfSourceParent.hasNext()) {
                String childSeqNoOfSourceParent = childSeqNosOfSourceParent.next();
                TreeViewNodeContent childSourceNodeContent = treeToBeIntegrated.getNodeContent(childSeqNoOfSourceParent);
                String nodeSeqNo = null;
                
                //determine if this child node of the source parent is also an child of the target parent;
                //it will have the same order value and compare attribute
                Iterator<String> childSeqNosOfTargetParent = getChildSeqNos(targetParentNodeSeqNo);
                while(childSeqNosOfTargetParent.hasNext()) {
                	String childSeqNoOfTargetParent = childSeqNosOfTargetParent.next();
                    TreeViewNodeContent childDestinationNode = getNodeContent(childSeqNoOfTargetParent);
                    // A target child counts as the same node when order value and compare
                    // attribute match, not by equals. The first match wins, and the source child
                    // is merged into it.
                    int nodeContentComparison = NODE_CONTENT_COMPARATOR.compare(childDestinationNode, childSourceNodeContent);
                    if(nodeContentComparison == 0) {
                    	//element was found in target tree
                    	nodeSeqNo = childSeqNoOfTargetParent;
                    	break;
                    }
                }
                
                if (nodeSeqNo == null) {
                	TreeViewNodeContent targetNodeContent = childSourceNodeContent;
                    // Cloned so that the two trees never share a content object.
                    targetNodeContent = (TreeViewNodeContent) targetNodeContent.clone();
                    nodeSeqNo = createNode(targetParentNodeSeqNo, targetNodeContent);
                }
                // Matched and newly created children are both recorded. The recursion also runs
                // for matched nodes, so deeper levels are merged too and the map covers every node
                // below the source root.
                oldSeqNoNewSeqNoMap.put(childSeqNoOfSourceParent, nodeSeqNo);
                //assemble new path from the currently created one
                integrateChildNodes(oldSeqNoNewSeqNoMap, treeToBeIntegrated, nodeSeqNo, childSeqNoOfSourceParent);
            }
        }
        catch (NodeNotFoundException e) {
            // The checked exceptions are turned into Error, since every seqno used here was just
            // read from one of the two trees.
            throw new Error("not supposed to happen");
        }
        catch (TreeViewNode.AddChildNotSupportedException e) {
            throw new Error("not supposed to happen");
        }
        catch (TreeViewNode.ChildInvalidInParentException e) {
            throw new Error("not supposed to happen");
        }
    }

    
    /**
     * Determines if the <code>newCompareAttribute</code> for the node <code>nodeSeqNo</code> is
     * differs from those of each sibling of the given node.
     * @param nodeSeqNo
     * @param newCompareAttribute
     * 			to be reviewed
     * @return <code>true</code> if every sibling has yet another <code>compareAttribute</code>,
     * 			<code>false</code> if at least one of the siblings has the <code>newCompareAttribute</code>
     * 			and the order value is identical 
     * @throws NodeNotFoundException
     */
    public boolean isNewCompareAttributeConsistentWithSiblings(String nodeSeqNo, String newCompareAttribute) throws NodeNotFoundException {
    	//get siblings
    	String seqNoOfParent = getParentSeqNo(nodeSeqNo);
    	TreeViewNodeContent nodeContent = getNodeContent(nodeSeqNo);
        
        Iterator<String> iterator = getChildSeqNos(seqNoOfParent);
        while (iterator.hasNext()) {
            String siblingSeqNo = iterator.next();
            // The node itself is skipped, so keeping its current attribute does not count as a
            // clash.
            if(Util.areObjectsEqual(nodeSeqNo, siblingSeqNo)){
            	//don't compare nodeSeqNo with itself
            	continue;
            }
            TreeViewNodeContent siblingContent = getNodeContent(siblingSeqNo);
            // A clash needs a sibling that matches both the node's current order value and the new
            // attribute. A sibling with another order value may share the attribute.
            if(ORDER_VALUE_COMPARATOR.compare(nodeContent.getOrderValue(),siblingContent.getOrderValue()) == 0
            		&& STRING_COMPARATOR.compare(newCompareAttribute, siblingContent.getCompareAttribute()) == 0){
            	return false;	
            }
        }
        
    	return true;
    }

    /**
     * "Bulk" iterator for all nodes in this tree. This method is synchronized.
     * <b>Remove is not supported.</b>
     * 
     * @return Iterator. 
     */
    synchronized public Iterator<String> getNodeSeqNos() {
        // No map exists before createRoot, so null is returned rather than an empty iterator.
        if (mNodes == null) {
            return null;
        }
        // Only creating the iterator holds the lock. The returned iterator reads the live map in
        // Hashtable order, not in tree order.
        return new NodeSeqNoIterator(mNodes.values().iterator());
    }
    
    /**
     * Tests if this tree contains a node with the given seqno.
     * 
     * @param seqNo The search.
     * 
     * @return <code>true</code> if this seqno is found, <code>false</code> otherwise. 
     * 
     */
    public synchronized boolean containsNode(String seqNo) {
        // Hashtable rejects null keys, so without this check a null seqno would throw
        // NullPointerException instead of returning false.
        return (seqNo != null) && mNodes.containsKey(seqNo);
    }
    
    /**
     * Registers <code>childSeqNo</code> as a child of <code>parentSeqNo</code> .
     * <code>childSeqNo</code> is already contained in the tree map, only its relation
     * in the tree structure will be set.
     * 
     * @param parentSeqNo
     * @param childSeqNo
     * @throws NodeNotFoundException
     * @throws TreeViewNode.AddChildNotSupportedException
     * @throws TreeViewNode.ChildInvalidInParentException 
     */
    public synchronized void registerAsChild(String parentSeqNo, String childSeqNo) 
            throws NodeNotFoundException, TreeViewNode.AddChildNotSupportedException, 
            TreeViewNode.ChildInvalidInParentException {
        assert(! isParentOf(parentSeqNo, childSeqNo)) : childSeqNo + " is already child of " + parentSeqNo;
        TreeViewNode parentNode = getValidatedNode(parentSeqNo);
        parentNode.addChild(getValidatedNode(childSeqNo));
    }

    /** Creates a new node. This will automatically create a new seqno for this node.
     * 
     * @param parentSeqNo the seqno of the parent, use null for the root node.
     * @param content the content of the new node.
     * 
     * @return <code>String</code> with new seqenceNumber
     * @throws NodeNotFoundException the parent could not be found
     * @throws TreeViewNode.ChildInvalidInParentException 
     * @throws TreeViewNode.AddChildNotSupportedException 
     */
    public synchronized String createNode(String parentSeqNo, TreeViewNodeContent content) throws NodeNotFoundException, 
            TreeViewNode.ChildInvalidInParentException, AddChildNotSupportedException {
        TreeViewNode child = null;
        TreeViewNode parentNode = null;
        boolean isRoot = (parentSeqNo == null);
        if (isRoot) {
            // Creating the root starts a new node map, so any nodes registered earlier are
            // dropped. mNextNodeSeqNo is not reset, so seqnos keep rising.
            mNodes = new Hashtable<String, TreeViewNode>(); 
        }
        else {
            if (mNodes == null || !mNodes.containsKey(parentSeqNo)) {
                throw new NodeNotFoundException();
            }

            parentNode = mNodes.get(parentSeqNo);
        }
        if (! isRoot) {
        	// The seqno comes from mNextNodeSeqNo, which is advanced only after the node is
        	// stored. A failing addChild therefore uses up no number.
        	child = parentNode.addChild(content, String.valueOf(mNextNodeSeqNo));
        }
        else {
            assert (content.isNodeCapableOfMoreChildren());
            child = new TreeViewNode(String.valueOf(mNextNodeSeqNo), content);
            mRoot = child;
        }
        mNodes.put(child.getmSeqNo(), child);
        mNextNodeSeqNo++;
        
        return child.getmSeqNo();
    }
    
    /** 
     * Creates a new node with a specific seqno.
     * 
     * @param parentSeqNo Seqno of the parent: must be contained in this tree.
     * @param seqNo the new seqno 
     * @param content The content of the new node.
     * 
     * @throws NodeNotFoundException the parent could not be found
     * @throws TreeViewNode.ChildInvalidInParentException 
     * @throws TreeViewNode.AddChildNotSupportedException 
     * @throws TreeViewNode.InvalidNodeSeqNoException 
     */
    public synchronized void createNode(String parentSeqNo, long seqNo, TreeViewNodeContent content) throws NodeNotFoundException, 
    	TreeViewNode.ChildInvalidInParentException, AddChildNotSupportedException, InvalidNodeSeqNoException {
        createNode(parentSeqNo, String.valueOf(seqNo), content);
        // Keeps generated seqnos above every explicitly given one. Example: counter 5 with seqNo 9
        // leaves the counter at 10; counter 5 with seqNo 3 leaves it at 6.
        mNextNodeSeqNo = Math.max(mNextNodeSeqNo, seqNo) + 1;
    }

    /** 
     * Creates a new node with a specific seqno.
     * 
     * @param parentSeqNo Seqno of the parent: must be contained in this tree.
     * @param seqNo the new seqno 
     * @param content The content of the new node.
     * 
     * @throws NodeNotFoundException the parent could not be found
     * @throws TreeViewNode.ChildInvalidInParentException 
     * @throws TreeViewNode.AddChildNotSupportedException 
     * @throws TreeViewNode.InvalidNodeSeqNoException 
     */
    public synchronized void createNode(String parentSeqNo, String seqNo, TreeViewNodeContent content) throws NodeNotFoundException, 
    	TreeViewNode.ChildInvalidInParentException, AddChildNotSupportedException, InvalidNodeSeqNoException {
        // This overload does not touch mNextNodeSeqNo, so the given seqno must not collide with
        // seqnos that createNode will still generate. Hashtable.put maps the seqno to the new
        // node, replacing any earlier entry under it.
        if (! mNodes.containsKey(parentSeqNo)) {
            throw new NodeNotFoundException();
        }
        
        TreeViewNode parentNode = mNodes.get(parentSeqNo);
        TreeViewNode child = parentNode.addChild(content, seqNo);
        mNodes.put(child.getmSeqNo(), child);
    }

    /**
     * Moves a node.<p>
     * 
     * If another node in the target folder has the same content as the node to be
     * moved the subtree of the node is integrated into the subtree of the node
     * already in the target folder.<p>
     * If the content is not the same node is registered at the new parent as a child of that parent
     * (the move is done at tree level).<p>
     * If there is another node to be moved with the same content the subtree is also moved but by
     * integrating the subtree.<p>
     * If integration is not allowed for the subtree no move is performed.
     * 
     * @param nodeToBeMovedSeqNo the node to be moved
     * @param newParentSeqNo the new parent of the node
     * @return the seqNo of the node moved / integrated
     * @throws NodeNotFoundException if a node was not found
     * @throws TreeViewNode.AddChildNotSupportedException if the parent can not have more children
     * @throws TreeViewNode.ChildInvalidInParentException if the parent can not have this certain node as a child
     * @throws TreeViewNode.MoveNodeNotSupportedException if a child of a node is not movable
     * @throws InternalServerException 
     * @throws InnerContentException	 if a problem occurred when moving the inner content of the node
     */
    public synchronized String moveNode(String nodeToBeMovedSeqNo, String newParentSeqNo, boolean integrationAllowed, HttpSession session)
            throws NodeNotFoundException, TreeViewNode.ChildInvalidInParentException,
            TreeViewNode.MoveNodeNotSupportedException, TreeViewNode.AddChildNotSupportedException, 
            TreeViewNode.InnerContentException, InternalServerException {
        //get node to be moved
        TreeViewNode nodeToBeMoved = getValidatedNode(nodeToBeMovedSeqNo);
        // Checked before the parents are looked up, so a refused node fails without touching the
        // tree.
        if (! nodeToBeMoved.getmContent().isNodeAllowedForMove()) {
            throw new TreeViewNode.MoveNodeNotSupportedException(nodeToBeMoved.getmContent());
        }

        TreeViewNode newParentNode = getValidatedNode(newParentSeqNo);
        TreeViewNode oldParentNode = mNodes.get(getParentSeqNo(nodeToBeMovedSeqNo));

        // Same parent: nothing changes and no uniqueness adjustment runs.
        if (newParentNode.equals(oldParentNode)) {
            return nodeToBeMovedSeqNo;
        }
        //remove seqno from previous parent
        oldParentNode.removeChild(nodeToBeMoved);

        try {
        if (integrationAllowed) {
            TreeViewNode actualNodeAtNewParent = newParentNode.addOrIntegrateChild(nodeToBeMoved, this, session);
            // Integrated into an existing sibling: the moved node's own entry is dropped from
            // mNodes, and the sibling's seqno is returned.
            if (actualNodeAtNewParent != nodeToBeMoved) {
                //hashtable (all objects - underlying hashtable) is NOT an objectset, therefore we have to remove all integrated nodes explicitly
                removeNodeFromUnderlyingHashtable(nodeToBeMoved.getmSeqNo());
            }
            return actualNodeAtNewParent.getmSeqNo();
        }
        else {
            // Without integration, the compare attribute is adjusted so it does not clash in the
            // new parent, and then the node is relinked. Its seqno and subtree stay as they are.
            nodeToBeMoved.getmContent().makeCompareAttributeUniqueInParent(nodeToBeMoved, newParentNode, session, false);
            newParentNode.addChild(nodeToBeMoved);
            return nodeToBeMovedSeqNo;
        }
        }
        catch (TreeViewNode.ChildInvalidInParentException | TreeViewNode.AddChildNotSupportedException e) {
            // the node goes back to its previous parent when the new one refuses it
            oldParentNode.addChild(nodeToBeMoved);
            throw e;
        }
    }
    
    /**
     * Copies a node and possibly its subtree (see below). If another node in the target folder has the
     * same content as the node to be copied <b>and</b> it is of the same type as the node to be copied then the
     * copy will integrate into the node already in the target folder, including the 
     * subtrees of both nodes (if <code>integrationAllowed</code> is set). If the content from the 
     * existing node in the target folder is not the same then a new node is added as the copy
     * with a new seqno.<p>
     * If the node is copied within its own folder, the copy gets a compare attribute unique in that folder.
     * 
     * @param seqNo node to be copied
     * @param newParentSeqNo
     * @param integrationAllowed if set subtrees of source and destination nodes are integrated
     * @return TreeViewNo the node copied / integrated
     * @throws NodeNotFoundException if a node was not found
     * @throws TreeViewNode.AddChildNotSupportedException if the new parent node can not have more children.
     * @throws TreeViewNode.ChildInvalidInParentException if the new parent can not have this certain node as a child
     * @throws TreeViewNode.CopyNodeNotSupportedException if the node is not allowed for copy
     * @throws TreeViewNode.InnerContentException if the inner content of a node could not be copied
     * @throws InternalServerException 
     * @throws NodeCannotBeCopiedException
     */
    public synchronized TreeViewNode copyNodeRecursive(String seqNo, String newParentSeqNo, boolean integrationAllowed, HttpSession session)
            throws TreeViewNode.ChildInvalidInParentException, NodeNotFoundException,
            TreeViewNode.CopyNodeNotSupportedException, TreeViewNode.AddChildNotSupportedException, InnerContentException, NodeCannotBeCopiedException, InternalServerException {
        // get node to be copied and check if copy is allowed
        TreeViewNode nodeToBeCopied = getValidatedNode(seqNo);
        if (! nodeToBeCopied.getmContent().isNodeAllowedForCopy()) {
            throw new TreeViewNode.CopyNodeNotSupportedException();
        }

        // get new parent node and check if allowed for children -> get the node already in the tree.
        TreeViewNode newParentNode = mNodes.get(newParentSeqNo);
        if (newParentNode == null) {
            throw new NodeNotFoundException();
        }
        
        assert (newParentNode != null) : "New Parent Node may not be null here.";
        assert (newParentNode.getmContent().isNodeCapableOfMoreChildren()) : "New parent must allow children.";

        // if copying within the same folder try to copy the node with a new seqno
        if (newParentSeqNo.equals(nodeToBeCopied.getSeqNoOfParent())) {
        	TreeViewNodeContent copiedNodeContent = (TreeViewNodeContent) nodeToBeCopied.getmContent().clone();
            // The post-increment hands out the current counter value and advances the counter even
            // if a later step throws.
            TreeViewNode copiedNode = new TreeViewNode(String.valueOf(mNextNodeSeqNo++), copiedNodeContent);
            copiedNodeContent.makeCompareAttributeUniqueInParent(copiedNode, newParentNode, session, true);
			copyInnerContentToNewNode(nodeToBeCopied, copiedNode, newParentSeqNo, session);
			mNodes.put(copiedNode.getmSeqNo(), copiedNode);
			// The copy is put into mNodes before its subtree is copied, because
			// copySubTreeRecursive looks the target up there by seqno.
			try {
				copySubTreeRecursive(seqNo, copiedNode.getmSeqNo(), false, session);
			}finally {
				mNodes.get(newParentSeqNo).addChild(copiedNode);
			}
			return copiedNode;
        }

        // If integration is allowed always try to integrate the node.
        TreeViewNode conflictingNode = (integrationAllowed) ? newParentNode.getConflictingSibling(nodeToBeCopied) : null;
        if (conflictingNode != null) {
	        // integrate node and its children 
	        copyInnerContentToNewNode(nodeToBeCopied, conflictingNode, newParentSeqNo, session);
	        // Integration adds no node. The source's inner content and subtree are merged into the
	        // existing sibling, and that sibling is returned.
	        copySubTreeRecursive(seqNo, conflictingNode.getmSeqNo(), true, session);
            return conflictingNode;
        }
        else {
            // no integration allowed or conflicting node not found -> create a new node.
        	TreeViewNodeContent  copiedNodeContent = nodeToBeCopied.getmContent();
        	copiedNodeContent = (TreeViewNodeContent) copiedNodeContent.clone();
            TreeViewNode copiedNode = new TreeViewNode(String.valueOf(mNextNodeSeqNo++), copiedNodeContent);
			
            //copy the inner content
			copyInnerContentToNewNode(nodeToBeCopied, copiedNode, newParentSeqNo, session);
            
			//the new node is now good enough to be part of the tree
			mNodes.put(copiedNode.getmSeqNo(), copiedNode);
            
			// transfer all child nodes recursively to the copy
			try {
				copySubTreeRecursive(seqNo, copiedNode.getmSeqNo(), false, session);
			}finally {
				//even if the sub-tree copy fails, attach the new node to its parent
				mNodes.get(newParentSeqNo).addChild(copiedNode);
			}
			return copiedNode;
        }
    }

    /////////////////////////
    // utility functions
	/////////////////////////

    /**
     * private delegate for tree copy; copies all children of the given source node to the target node 
     * @param integrateSubtree whether this is a pure copy operation or an integrate one.
     */
	private synchronized void copySubTreeRecursive(String sourceNodeSeqNo, String targetNodeSeqNo, boolean integrateSubtree, HttpSession session)
			throws TreeViewNode.ChildInvalidInParentException, NodeNotFoundException,
			TreeViewNode.AddChildNotSupportedException, TreeViewNode.InnerContentException, NodeCannotBeCopiedException {
		TreeViewNode sourceNode = mNodes.get(sourceNodeSeqNo);
        TreeViewNode targetNode = mNodes.get(targetNodeSeqNo);
		
        assert (integrateSubtree || !targetNodeSeqNo.equals(sourceNodeSeqNo)) : "New parent may not be equal to the old parent (unless node integration is allowed)";
        assert (sourceNode != null) : "Source Node may not be null here.";
        assert (sourceNode.getmContent().isNodeAllowedForCopySubTree()) : "Source node must support copy.";
        
        // get all children and iterate over them recursively
        if (hasChildren(sourceNodeSeqNo)) {
        	// Only the first NodeCannotBeCopiedException is kept. The remaining siblings are still
        	// processed and that exception is rethrown at the end; other exception types leave the
        	// loop at once.
        	NodeCannotBeCopiedException nodeCannotBeCopiedException = null;
            Iterator<String> childNodesIt = getChildSeqNos(sourceNodeSeqNo);
            while (childNodesIt.hasNext()) {
                final TreeViewNode childNode;
				final String childNodeSeqNo;
                
                childNodeSeqNo = childNodesIt.next();
                childNode = mNodes.get(childNodeSeqNo);
                //copy only allowed nodes
                if(childNode.getmContent().isNodeAllowedForCopySubTree()){
	                // If integration is allowed always try to integrate the node.
	                TreeViewNode conflictingSibling = (integrateSubtree) ? targetNode.getConflictingSibling(childNode) : null;
	                if (conflictingSibling != null) {
	                	try {
	                		// integrate node and its children 
	                		copyInnerContentToNewNode(childNode, conflictingSibling, targetNodeSeqNo, session);
	                        copySubTreeRecursive(childNodeSeqNo, conflictingSibling.getmSeqNo(), true, session);
	                	}catch (NodeCannotBeCopiedException n) {
	                		if(nodeCannotBeCopiedException == null) {
	                			nodeCannotBeCopiedException = n;
	                		}
						} 
	                }else {
		                // no integration allowed or conflicting node not found -> create a new node.
	                	TreeViewNodeContent nodeContentClone = childNode.getmContent();
	                	nodeContentClone =  (TreeViewNodeContent) nodeContentClone.clone();
		            	TreeViewNode newNode = new TreeViewNode(String.valueOf(mNextNodeSeqNo++), nodeContentClone);
		            
		        		//the new node is only attached if its inner content could be copied
		        		boolean isDone = false;
		        		// If the inner content cannot be copied, the clone is neither put into
		        		// mNodes nor attached, but its seqno is already used up. Once isDone is
		        		// set, a failure further down the subtree still attaches the node with the
		        		// children copied so far.
		        		try {
		        			copyInnerContentToNewNode(childNode, newNode, targetNodeSeqNo, session);
		        			isDone = true;
		        			
		        			// Registered in mNodes before recursing, because the recursive call
		        			// fetches its target node by seqno from mNodes.
		        			mNodes.put(newNode.getmSeqNo(), newNode); 
	
		        			// transfer all child nodes recursively to the copy
		                    copySubTreeRecursive(childNodeSeqNo, newNode.getmSeqNo(),false, session);
		                    
		        		}catch (NodeCannotBeCopiedException n) {
		        			if(nodeCannotBeCopiedException == null) {
		        				nodeCannotBeCopiedException = n;
		        			}
		        		}
		        		if(isDone) {
		        			mNodes.get(targetNodeSeqNo).addChild(newNode);
		        		}
	                }
                }
            }	
            if(nodeCannotBeCopiedException != null) {
            	throw nodeCannotBeCopiedException;
            }
        }
	}

    /**
     * Returns the subnodes SeqNos of a given node SeqNo (including the given nodeSeqno itself) recursively.
     * @param nodeSeqNo
     * @return Vector<String> subTreeSeqNos, starting with nodeSeqNo as first entry; then the complete tree if
     * subordinated nodums as described in one list. 
     * @throws NodeNotFoundException
     */
	public synchronized Vector<String> getSubtreeNodeSeqNos(String nodeSeqNo) throws NodeNotFoundException {
		Vector<String> subTreeSeqNos = new Vector<String>();
		assembleRecursiveChildSeqNos(nodeSeqNo, subTreeSeqNos);
		return subTreeSeqNos;
	}
	
	/**
	 * private delegate for getSubtreeNodeSeqNos(String nodeSeqNo).
	 * @param nodeSeqNo
	 * @param subTreeSeqNos
	 * @throws NodeNotFoundException
	 */
	private synchronized void assembleRecursiveChildSeqNos(String nodeSeqNo, Vector<String> subTreeSeqNos) throws NodeNotFoundException {
		// Preorder: each node comes before its subtree. Example: root 1 with children 2 and 3,
		// where 2 has child 4, yields [1, 2, 4, 3] when the children come in that order.
		subTreeSeqNos.add(nodeSeqNo);
		Iterator<String> childNodesIt = getChildSeqNos(nodeSeqNo);
		while (childNodesIt.hasNext()) {
			assembleRecursiveChildSeqNos(childNodesIt.next(), subTreeSeqNos);
		}
	}

	/**
	 * Convenience method to optimize flow. Returns NodeSeqNos list, given tracked data (tree, nodeSeqNo).
	 * @param tree
	 * @param nodeSeqNo
	 * @param includeSubNodes
	 * @return array with given node or given node and all subnodes, if not (all) seqNos of nodes cannot be retrieved  
	 */
	public static String[] getSeqNos(TreeViewTree tree, String nodeSeqNo, boolean includeSubNodes) {
		if (tree != null && includeSubNodes) {
			try {return tree.getSubtreeNodeSeqNos(nodeSeqNo).toArray(new String[0]);}
			catch (NodeNotFoundException e) {//nothing to do
			}
		}
		// Falls back to the single given seqno when there is no tree, when subnodes are not
		// wanted, or when the node is gone.
		return new String[]{nodeSeqNo};
	}

    /**
     * Returns the path to a node, <b>including</b> its own label.  
     * 
     * @param nodeSeqNo The node.
     * @param inFolderFormatCSV whether the path is built in CSV folder format.
     * @param stopAtSeqNo optional ancestor seqno where the path starts.
     * @param bundle The resource bundle. 
     * 
     * @return The path, null if node is root.
     */
    synchronized public String getPathToNode(String nodeSeqNo, boolean inFolderFormatCSV, String stopAtSeqNo, ResourceBundle bundle) throws NodeNotFoundException {
        // The root has no path.
        if (isRoot(nodeSeqNo)) {
            return null;
        }

        StringBuilder sb = new StringBuilder();        
        LinkedList<BackupInfo> path = getPathForNode(nodeSeqNo);
        if (path != null) {
            int i = path.size() - 1;
            BackupInfo info = path.get(i);
            // Entries are skipped from the root end until stopAtSeqNo is met. If it is not an
            // ancestor, all ancestors are skipped and only the node's own label remains.
            if (stopAtSeqNo != null) {
                while(! stopAtSeqNo.equals(info.mSeqNo) && i >= 0 ) {
                    info = path.get(i--);
                }
            }
            while(i >= 0) {
                info = path.get(i--);
                TreeViewNodeContent content = info.mContent;
            	// Non-folder ancestors add nothing, and separators are written only between names
            	// actually appended.
            	if(content.isFolderNode()) {
                    if (sb.length() > 0) 
                        sb.append(inFolderFormatCSV ? "/" : " / ");
            		String fn = content.getmLabel(bundle);
            		// In CSV format, a label holding the separator "/" or a quote is put in
            		// quotes, so the path can still be split on "/".
            		if (inFolderFormatCSV && (fn.contains("/") || fn.contains("\"")))
            			fn = "\"" + Util.escapeCSVQuote(fn, '\"') + "\"";
            		sb.append(fn);            			
                }
            }
            // The separator before the node's own label is written even when that node is not a
            // folder. Example in CSV format under folders A and B: folder C gives "/A/B/C", while
            // a non-folder node gives "/A/B/".
            if (sb.length() > 0)
                sb.append(inFolderFormatCSV ? "/" : " / ");
	        TreeViewNodeContent content = getNodeContent(nodeSeqNo);
	       	if(content.isFolderNode()) {
	       		String fn = content.getmLabel(bundle);
	      		if (inFolderFormatCSV && (fn.contains("/") || fn.contains("\"")))
	       			fn = "\"" + Util.escapeCSVQuote(fn, '\"') + "\"";
	       		sb.append(fn);            			        			
	        }
            // Only the CSV format gets a leading "/".
            if (inFolderFormatCSV)
				sb.insert(0, '/');
            return sb.toString();        
        }
        return null;         
    }    

    /**
     * Test if node with child nodeSeqNo is a descendant of node with parentSeqNo.
     * 
     * @param nodeSeqNo
     * @param ancestorSeqNo
     * @return <code>boolean</code>. True if nodeSeqNo is a descendant of ancestorSeqNo, false otherwise or if nodeSeqNo is root node. 
     */
    synchronized public boolean isDescendantOf(String nodeSeqNo, String ancestorSeqNo) throws NodeNotFoundException {
        validateNodeExists(ancestorSeqNo);    	
        String parentSeqNo = getParentSeqNo(nodeSeqNo);
        // A node is not its own descendant. Both seqnos have been validated by this point.
        if (nodeSeqNo.equals(ancestorSeqNo)) {
            return false;
        }
        while(parentSeqNo != null) {
            if (parentSeqNo.equals(ancestorSeqNo))
                return true;
            parentSeqNo = getParentSeqNo(parentSeqNo);
        }
        return false;
    }

    /**
     * Deletes a given nodes child. 
     * @param parentSeqNo
     * @param childSeqNo
     * @param session
     * @throws NodeNotFoundException
     * @throws InternalServerException
     * @throws InnerContentException
     * @throws NodeCannotBeDeletedException
     */
	synchronized public void deleteChildOfNode(String parentSeqNo, String childSeqNo, HttpSession session) throws NodeNotFoundException, InternalServerException, InnerContentException, NodeCannotBeDeletedException {
        TreeViewNode parentNode = getValidatedNode(parentSeqNo);
        TreeViewNode childNode = getValidatedNode(childSeqNo);
        assert(isParentOf(parentSeqNo,childSeqNo));
        parentNode.removeChild(childNode);
        try {
	        deleteNode(childSeqNo, session);
        }
        catch (NodeCannotBeDeletedException e) {
        	// the child stays in the tree, so it is attached to its parent again
        	try {
        		parentNode.addChild(childNode);
        	}
        	catch (ChildInvalidInParentException | AddChildNotSupportedException e2) {
        		throw new Error(e2);
        	}
        	throw e;
        }
	}
    
	
    /** Deletes a node from the tree, together with the inner content.
     * This is delegated to TreeViewNodeContent#checkIfDeletePossible which might throw a NodeCannotbeDeletedException if removing this
     * node is impossible.
     * @param nodeSeqNo
     * @param session
     * @throws NodeNotFoundException 
     * @throws NodeCannotBeDeletedException 
     * @throws InnerContentException 
     * @throws InternalServerException 
     */
    synchronized public void deleteNode(String nodeSeqNo, HttpSession session)
            throws NodeNotFoundException, InternalServerException,
            InnerContentException, NodeCannotBeDeletedException {
    	deleteNode(nodeSeqNo, session, true);
    }
    
    /** Deletes a node from the tree, together with the inner content.
     * This is delegated to TreeViewNodeContent#checkIfDeletePossible which might throw a NodeCannotbeDeletedException if removing this
     * node is impossible.
     * @param nodeSeqNo
     * @param session
     * @param deleteChildren whether the children are deleted first
     * @throws NodeNotFoundException 
     * @throws NodeCannotBeDeletedException 
     * @throws InnerContentException 
     * @throws InternalServerException 
     */
    synchronized public void deleteNode(String nodeSeqNo, HttpSession session, boolean deleteChildren)
            throws NodeNotFoundException, InternalServerException,
            InnerContentException, NodeCannotBeDeletedException {
    	TreeViewNode nodeToBeDeleted = getValidatedNode(nodeSeqNo);
        
        try {
            // The deletion veto comes first, before any child or inner content is touched.
            nodeToBeDeleted.getmContent().checkIfDeletePossible(nodeSeqNo, session, this);
        } 
        catch (NodeCannotBeDeletedException ncbde) {
            throw ncbde;
        }
        
        //delete all children of this node
        if (deleteChildren && hasChildren(nodeSeqNo)) {
        	NodeCannotBeDeletedException nodeCannotBeDeletedException = null;
            // 2 step deletion is needed to avoid concurrent modification exception
            Vector<String> childNodesToBeDeleted = new Vector<String>();
            
            Iterator<String> childNodesIt = getChildSeqNos(nodeSeqNo);
            while (childNodesIt.hasNext()) {
                childNodesToBeDeleted.add(childNodesIt.next());
            }

            Iterator<String> childNodesToBeDeletedIt = childNodesToBeDeleted.iterator();
            while (childNodesToBeDeletedIt.hasNext()) {
                try {
                	String childNodeSeqNo = childNodesToBeDeletedIt.next();
                	TreeViewNode childNode = getValidatedNode(childNodeSeqNo);
                    // deleteNodeAndItsChildren only takes the child out of mNodes and leaves it in
                    // this node's child list. The containsNode check therefore decides whether
                    // this method must detach it; a child that kept undeletable descendants stays
                    // attached.
                    deleteNodeAndItsChildren(childNodeSeqNo, session);
                    // Child was, possibly not deleted remove the node from this one
                    if (!containsNode(childNodeSeqNo)) {
                        nodeToBeDeleted.removeChild(childNode);
                    }
                } 
                catch (NodeCannotBeDeletedException ncbde) {
                	if(nodeCannotBeDeletedException == null) {
                		nodeCannotBeDeletedException = ncbde;
                	}
                }
            }
            // Every child is attempted before the first failure is rethrown, so deletable siblings
            // are already gone. The inner content and the node itself are then left untouched.
            if (nodeCannotBeDeletedException != null) {
            	throw nodeCannotBeDeletedException;
            }
        }
        
       deleteInnerContent(nodeToBeDeleted, session);
       // Check if now all children have been deleted and it has not been deleted
       // Has to be removed from parent
       if (!hasChildren(nodeSeqNo)) {
			// Captured while the node is still in mNodes. Afterwards getParentSeqNo would throw
			// NodeNotFoundException, and doAfterRemoveNode still needs the former parent.
			String seqNoOfParent = getParentSeqNo(nodeSeqNo);
			nodeToBeDeleted.getmContent().doBeforeRemoveNode(session, nodeSeqNo);
			if (isRoot(nodeSeqNo)) mRoot = null;
			else getValidatedNode(seqNoOfParent).removeChild(nodeToBeDeleted);
			removeNodeFromUnderlyingHashtable(nodeSeqNo);
			nodeToBeDeleted.getmContent().doAfterRemoveNode(this, seqNoOfParent, session);
        }
    }

    /**
     * Deletes all nodes beneath nodeSeqNo. Stops on first error. Keeps objects referenced from the nodes.
     * @param nodeSeqNo
     * @throws NodeNotFoundException
     */
    synchronized public void removeAllChildrenKeepReferencedObjects(String nodeSeqNo) 
    		throws NodeNotFoundException {
        // 2 step deletion is needed to avoid concurrent modification exception
        if (hasChildren(nodeSeqNo)) {
	        Vector<String> childNodesToBeDeleted = new Vector<String>();
	        Iterator<String> childNodesIt = getChildSeqNos(nodeSeqNo);
	        while (childNodesIt.hasNext()) {
	        	childNodesToBeDeleted.add(childNodesIt.next());
	        }

	        Iterator<String> childNodesToBeDeletedIt = childNodesToBeDeleted.iterator();
	        while (childNodesToBeDeletedIt.hasNext()) {
	        	String childNodeSeqNo = childNodesToBeDeletedIt.next();
	        	// Only the children are removed; the node itself stays.
	        	removeSubtreeKeepReferencedObjects(childNodeSeqNo);
	        }
        }
    }
    
    /**
     * Removes the specified node and all its children from the tree. Same as 
     * {@link #deleteNode(String, HttpSession)}, but keeps referenced objects,
     * uses no sessions, performs no checking for deletion. For reload of internal
     * structure only. Root must never be passed here. Stops on error. 
     * 
     * Careful use advised!
     * 
     * @param nodeSeqNo
     * @throws NodeNotFoundException 
     */
	synchronized public void removeSubtreeKeepReferencedObjects(String nodeSeqNo) throws NodeNotFoundException {
        assert(!isRoot(nodeSeqNo));
        
        TreeViewNode nodeToBeDeleted = getValidatedNode(nodeSeqNo);
        
        // 2 step deletion is needed to avoid concurrent modification exception
        if (hasChildren(nodeSeqNo)) {
	        Vector<String> childNodesToBeDeleted = new Vector<String>();
	        Iterator<String> childNodesIt = getChildSeqNos(nodeSeqNo);
	        while (childNodesIt.hasNext()) {
	        	childNodesToBeDeleted.add(childNodesIt.next());
	        }

	        Iterator<String> childNodesToBeDeletedIt = childNodesToBeDeleted.iterator();
	        while (childNodesToBeDeletedIt.hasNext()) {
	        	String childNodeSeqNo = childNodesToBeDeletedIt.next();
	        	removeSubtreeKeepReferencedObjects(childNodeSeqNo);
	        }
        }

		// we can only delete a node if it has yet no children and has been
		// completely removed
		if (!hasChildren(nodeSeqNo)) {

			// remove from parent (for tree traversals)
			String seqNoOfParent = getParentSeqNo(nodeSeqNo);
			// Unlike deleteNodeAndItsChildren, this detaches the node itself. No veto, inner
			// content deletion or remove hooks run here.
			getValidatedNode(seqNoOfParent).removeChild(nodeToBeDeleted);

			// remove from nodes hashtable
			removeNodeFromUnderlyingHashtable(nodeSeqNo);
		}
    }

	/**
	 * Delegate for recursive deletion of all child nodes - and the parent node
	 * itself. Precondition: Deletion of the parent is allowed.
	 * 
	 * @param nodeToBeDeletedSeqNo
	 *            seqNo of the parent node that will be deleted. All children
	 *            are deleted as well.
	 * @param session
	 *            HttpSession.
	 * @throws InternalServerException
	 * @throws NodeNotFoundException
	 * @throws InnerContentException
	 */
	private synchronized void deleteNodeAndItsChildren(String nodeToBeDeletedSeqNo, HttpSession session)
			throws InternalServerException, NodeNotFoundException, InnerContentException, NodeCannotBeDeletedException {
		TreeViewNode nodeToBeDeleted = getNode(nodeToBeDeletedSeqNo);

	    if (nodeToBeDeleted == null) throw new NodeNotFoundException();
	    
	    if (hasChildren(nodeToBeDeletedSeqNo)) {
	    	//first, process all child nodes
	    	TreeViewNode parentNode = getValidatedNode(nodeToBeDeletedSeqNo);
	    	
	    	NodeCannotBeDeletedException nodeCannotBeDeletedException = null;
            // 2 step deletion is needed to avoid concurrent modification exception
            Vector<String> childNodesToBeDeleted = new Vector<String>();
            
            Iterator<String> childNodesIt = getChildSeqNos(nodeToBeDeletedSeqNo);
            while (childNodesIt.hasNext()) {
                childNodesToBeDeleted.add(childNodesIt.next());
            }

            Iterator<String> childNodesToBeDeletedIt = childNodesToBeDeleted.iterator();
            while (childNodesToBeDeletedIt.hasNext()) {
                try {
                	String childNodeSeqNo = childNodesToBeDeletedIt.next();
                	TreeViewNode childNode = getValidatedNode(childNodeSeqNo);
                    deleteNodeAndItsChildren(childNodeSeqNo, session);
                    // feedback loop: child removed ?
                    if (!containsNode(childNodeSeqNo)) {
                        parentNode.removeChild(childNode);
                    }
                } 
                catch (NodeCannotBeDeletedException ncbde) {
                	if(nodeCannotBeDeletedException == null) {
                		nodeCannotBeDeletedException = ncbde;
                	}
                }
            }
            if (nodeCannotBeDeletedException != null) {
            	throw nodeCannotBeDeletedException;
            }
	    }
	    
	    /////////////// now delete the node itself
	    deleteInnerContent(nodeToBeDeleted, session);
	    
	    // Check if now all children have been deleted and it has not
	    // been deledeleted. If that is the case it may be removed from it's
	    // parent
	    if (!hasChildren(nodeToBeDeletedSeqNo)) {
	    	// The parent seqno is read from the node itself, because the node must not be detached
	    	// here. The caller detaches it once containsNode turns false.
	    	String seqNoOfParent = nodeToBeDeleted.getSeqNoOfParent();
			TreeViewNodeContent nodeContent = nodeToBeDeleted.getmContent();
			nodeContent.doBeforeRemoveNode(session, nodeToBeDeletedSeqNo);
			
			removeNodeFromUnderlyingHashtable(nodeToBeDeletedSeqNo);
			
			nodeContent.doAfterRemoveNode(this, seqNoOfParent, session);
	    }
	}

    /**
     * Returns the node label.
     * 
     * @param seqNo The node seqno.
     * @param bundle the resource bundle. 
     *  
     * @return <code>String</code> the node label.
     * @throws NodeNotFoundException 
     */
    synchronized public String getNodeLabel(String seqNo, ResourceBundle bundle) 
            throws NodeNotFoundException {
        return getValidatedNode(seqNo).getLabel(bundle);
    }
    
    /**
     * Get the content of the root node. Will throw an assertion error if this has been
     * called before createRoot has been called.
     * 
     * @return <code>TreeViewNodeContent</code>
     */
    synchronized public TreeViewNodeContent getRootNodeContent() {
        try {
            // Goes through mNodes, so a root missing from the map raises NodeNotFoundException,
            // which is turned into an assertion. With assertions off, null is returned.
            return getValidatedNode(mRoot.getmSeqNo()).getmContent();
        }
        catch (NodeNotFoundException e) {
            assert false : "Root node must never be deleted by another user";
            return null;
        }
    }
    
    /**
     * Get the content for a given node number.
     * 
     * @param seqNo a must exist node seqno.
     * 
     * @return<code> TreeViewNodeContent</code>
     * @throws NodeNotFoundException 
     */
    synchronized public TreeViewNodeContent getNodeContent(String seqNo) 
            throws NodeNotFoundException {
        return getValidatedNode(seqNo).getmContent();
    }
    
    /**
     * Sets the node content.
     * 
     * @param seqNo The node where the content belongs to.
     * @param content 
     * @throws NodeNotFoundException 
     * @throws TreeViewNode.ChildInvalidInParentException 
     */
    synchronized public void setNodeContent(String seqNo, 
            TreeViewNodeContent content) 
            	throws NodeNotFoundException, ChildInvalidInParentException {
        TreeViewNode node = getValidatedNode(seqNo);
        
    	TreeViewNodeContent oldContent = node.getmContent();
        node.setmContent(content);
        
        //if node has a parent, ensure child-parent consistency
        if (! isRoot(seqNo)) {
            TreeViewNode parent;
			parent = getValidatedNode(node.getSeqNoOfParent());
        	
            try {
                parent.validateChildParentConsistency(node, node.getmContent(), false);
            }
            catch (ChildInvalidInParentException e) {
                // Restoring the old content leaves the node unchanged when the new content does
                // not fit the parent.
                node.setmContent(oldContent);
                throw e;
            }
        }
    }
    
    /**
     * Validates, if a given seqno is already contained in tree.
     * 
     * @param seqNo The search.
     * @throws NodeNotFoundException
     */
    synchronized public void validateNodeExists(String seqNo) 
    		throws NodeNotFoundException {
        if (! mNodes.containsKey(seqNo)) {
            throw new NodeNotFoundException(seqNo);
        }
    }

    /**
     * Returns the desired node, if it is found in internal hashtable.<p>
     * 
     * A hashtable mechanism is used to ensure referential integrity
     * in the tree.
     * 
     * @param nodeSeqNo
     * @return desired node
     * @throws NodeNotFoundException
     */
    synchronized public TreeViewNode getValidatedNode(String nodeSeqNo) throws NodeNotFoundException {

    	// Hashtable.get throws NullPointerException for a null seqno, not NodeNotFoundException.
    	TreeViewNode node = mNodes.get(nodeSeqNo);
    	
    	if (node == null) {
    		throw new NodeNotFoundException(nodeSeqNo);
    	}
    	
    	return node;
    }
        
    /**
     * Test if node child is a child of node parent.
     * 
     * @param parentSeqNo The parent.
     * @param childSeqNo The child.
     *  
     * @return true if child is a child of parent. 
     * @throws NodeNotFoundException 
     */
    synchronized public boolean isParentOf(String parentSeqNo, String childSeqNo) 
    		throws NodeNotFoundException {
        String parentOfChildSeqNo = getParentSeqNo(childSeqNo);
        return parentSeqNo.equals(parentOfChildSeqNo);
    }

    /**
     * Gets the direct parent.
     * 
     * @param seqNo The child node to get the parent to.
     * 
     * @return<code>String</code> the seqno of the parent, null if node is root.
     * @throws NodeNotFoundException 
     */
    synchronized public String getParentSeqNo(String seqNo) 
            throws NodeNotFoundException {
        return getValidatedNode(seqNo).getSeqNoOfParent();
    }

    /**
     * Bulk iterate the all children.
     * <b>Remove not supported.</b> 
     * @param seqNo
     * @return String Iterator
     * @throws NodeNotFoundException 
     */
    synchronized public Iterator<String> getChildSeqNos(String seqNo) 
            throws NodeNotFoundException {
        Iterator<TreeViewNode> i;
        i = getValidatedNode(seqNo).getChildren();
        return new NodeSeqNoIterator(i);
    }
    
    /**
     * Returns the first child seqNo of the Root Node.
     * @return seqNo of the first rootChild in the Tree
     */
    synchronized public String getRootChildSeqNo(){
	    Iterator<String> children;
		try {
			children = getChildSeqNos(mRoot.getmSeqNo());
			// With no root children, next() throws NoSuchElementException under the Iterator
			// contract; hasRootChildren tells beforehand.
			return children.next();
		} 
		catch (NodeNotFoundException e) {
			assert(false) : "Root node can not be deleted";
		}
		return null;
    }
    
    /**
     * Test if this node has children.
     * 
     * @param seqNo
     * 
     * @return <code>boolean</code> true if exist children, false else.
     * @throws NodeNotFoundException
     */
    synchronized public boolean hasChildren(String seqNo) 
            throws NodeNotFoundException {
        TreeViewNode node = getValidatedNode(seqNo);
        return node.getChildrenCount() > 0;
    }

    /**
     * Test if this node has exactly one child.
     * 
     * @param seqNo
     * 
     * @return <code>boolean</code> true if exactly one child exists, false else.
     * @throws NodeNotFoundException
     */
    synchronized public boolean hasExactlyOneChild(String seqNo) 
            throws NodeNotFoundException {
        TreeViewNode node = getValidatedNode(seqNo);
        return node.getChildrenCount() == 1;
    }

    /**
     * Test if root has children.
     * 
     * @return <code>boolean</code> true if exist children, false else.
     */
    synchronized public boolean hasRootChildren() {
    	if(mRoot == null) {
    		//no root: there are no children
    		return false;
    	}
        try {
            return hasChildren(mRoot.getmSeqNo());
        } catch (NodeNotFoundException e) {
            //could not happen, cause we always find rootnode
            throw new Error(e);
        }
    }

    /**
     * Cause the parent node to resort the children in the next
     * Access.
     * Note that is must actually know the node path to be more precise.
     * 
     * @param seqNo The node.
     * 
     * @throws NodeNotFoundException 
     */
    synchronized public void setMustResortNodeAndSiblings(String seqNo) throws NodeNotFoundException {
    	//prevent errors for technical possibly unclean node movings.
    	if(seqNo == null)
    		return;
        // The root has no parent and is skipped silently; an unknown seqno still throws
        // NodeNotFoundException.
        String parentSeqNo = getParentSeqNo(seqNo);
    	//we have to forward the failure in case a node is not contained in this tree, since
    	//the calling classes depend on that information.
        if (parentSeqNo == null)
            return;
        TreeViewNode parentNode = getValidatedNode(parentSeqNo);
        
        parentNode.setMustResortChildren();
    }
    
    /**
     * Test if a given node is the root node.
     * 
     * @param seqNo The node to test.
     * 
     * @return<code>boolean</code> true if the node is the root also, false else.
     */
    synchronized public boolean isRoot(String seqNo) {
        return mRoot.equals(mNodes.get(seqNo));
    }
    
    /**
     * Get the root seqNo. If no root available returns null.
     * 
     * @return<code>String</code> the root node or null if no root is available.
     */
    synchronized public String getmRootSeqNo() {
    	if (mRoot != null)
    		return mRoot.getmSeqNo();
        return null;
    }
    
    /**
     * Get the maximum depth of the tree. returns 0 if no root available, >0 otherwise
     * 
     * @return<code>int</code> max depth.
     */
    synchronized public int getTreeDepth() {
    	int treeDepth = 0;
    	if (mRoot != null)
    		treeDepth = getNodeDepth(getmRootSeqNo());
    	return treeDepth;
    } 
    /**
     * recursive delegate for getTreeDepth(). If the given node
     * has no children, return 1.
     * Otherwise, return the highest depth of all childNodes plus 1.
     * 
     * @return
     */
    synchronized private int getNodeDepth(String nodeSeqNo) {
       	// A leaf yields 1 after the increment, so a lone root gives depth 1 and a root with
       	// children gives 2. If a node vanishes meanwhile, the depth found so far is returned
       	// without the increment.
       	int nodeDepth = 0;
       	try {
    		Iterator<String> childseqNos = getChildSeqNos(nodeSeqNo);
    		while (childseqNos.hasNext()) {
    			String childSeqNo = childseqNos.next();
    			int childCardinality = getNodeDepth(childSeqNo);
    			nodeDepth = Math.max(nodeDepth, childCardinality);
    		}
       	}catch (NodeNotFoundException nnfe) {
			return nodeDepth;
		}
       	//add one to nodeDepth, because we come up one level in the tree
    	nodeDepth +=1;
    	return nodeDepth;
    }

    /**
     * Get the path to a node for backup.
     * 
     * @param seqNo The node.
     * 
     * @return <code>LinkedList</code> of {@link TreeViewNode.BackupInfo BackupInfo}. Null if node does not exist.
     */
    synchronized public LinkedList<BackupInfo> getPathForNode(String seqNo) {
        if (containsNode(seqNo)) {
            TreeViewNode aNode = null;
            // Ancestors are added nearest first, ending with the root, and the node itself is not
            // included. Example: node 7 under node 4 under root 1 gives [4, 1].
            LinkedList<BackupInfo> l = new LinkedList<BackupInfo>();
            try {
                String parentSeqNo = getParentSeqNo(seqNo);
	            while (parentSeqNo != null) {
	                aNode = getNode(parentSeqNo);
	                if ( aNode != null )
	                	l.add(new BackupInfo(parentSeqNo, aNode.getmContent()));
	                parentSeqNo = getParentSeqNo(parentSeqNo);
	            }
            } catch (NodeNotFoundException nnfe) {
				return null;
            }
            return l;
        }
        else
            return null;         
    }

    /**
     * Get an ordered set of all the parent seqnos.
     * 
     * @param seqNo The node.
     * 
     * @return <code>TreeSet</code> of<code> String</code> seqnos. Null if node does not exist.
     */
    synchronized public TreeSet<String> getParentSeqNos(String seqNo) {
        if (containsNode(seqNo)) {
            // TreeSet orders seqnos as strings, not as numbers: "10" sorts before "9".
            TreeSet<String> s = new TreeSet<String>();
            try {
	            String parentSeqNo = getParentSeqNo(seqNo);
	            while (parentSeqNo != null) {
	                s.add(parentSeqNo);
	                parentSeqNo = getParentSeqNo(parentSeqNo);
	            }
            } catch (NodeNotFoundException nnfe) {
				return null;
            }
            return s;
        }
        else
            return null;        
    }
    
    /**
     * Calculate the nestings of a node.
     * 
     * @param nodeSeqNo The node to calculate for.
     * 
     * @return <code>int</code> nesting level of the node, or -1 if the node cannot be found.
     */
    synchronized public int getNestingDepth(String nodeSeqNo) {
        if (containsNode(nodeSeqNo)) {
            // Counts the steps up to the root: the root is 0 and its children are 1.
            int v = 0;
            TreeViewNode node = mNodes.get(nodeSeqNo);
            String parentSeqNo = node.getSeqNoOfParent();
            while(parentSeqNo != null) {
                TreeViewNode parent = mNodes.get(parentSeqNo);
                parentSeqNo = parent.getSeqNoOfParent();
                v++;
            }
            return v;
        }
        return -1;
    }
    
    /**
     * Re-creates a node that formerly might have been deleted. This is for the undo of
     * delete.
     * 
     * @param node The preserved state object.
     * @param nodeContent Optional content to replace the old content with.
     * @throws TreeViewNode.ChildInvalidInParentException 
     * @throws AddChildNotSupportedException 
     */
    synchronized public void recreateSelectedNodeWithAncestors(TreeViewState.SelectedNode node, TreeViewNodeContent nodeContent) 
    	throws TreeViewNode.ChildInvalidInParentException, AddChildNotSupportedException {
        
        // search for topmost parent -> recreate all from top to bottom 
        TreeViewNode lowestParent = null;
        LinkedList<BackupInfo> path = node.getmPath();
        ListIterator<BackupInfo> pathIt = path.listIterator(); 
        // The stored path lists ancestors nearest first. The search stops at the nearest one still
        // in the tree.
        while (pathIt.hasNext()) {
            BackupInfo bi = pathIt.next();
            lowestParent = mNodes.get(bi.mSeqNo);
            if (lowestParent != null) {
                // Without this step, the loop below would first return this existing ancestor and
                // create it again beneath itself.
                pathIt.previous();            
                break; 
            }
        }
        assert(lowestParent != null);
        
        // Iterator is just one entry to far so descend downwards
        while (pathIt.hasPrevious()) {
            BackupInfo bi = pathIt.previous();
            try {
                String newSeqNo = createNode(lowestParent.getmSeqNo(), (TreeViewNodeContent)bi.mContent.clone());
                lowestParent = mNodes.get(newSeqNo);
            }
            catch (ChildInvalidInParentException e) { // sibling with identical content has been found
                // The descent continues through that existing sibling instead of a new node.
                lowestParent = lowestParent.getChild(bi.mContent);
            }
            catch (NodeNotFoundException e) {
                assert (false) : "This should never happen: It has been already verified that the parent exist";
            }
            catch (AddChildNotSupportedException e) {
                assert (false) : "This should never happen: The found parent has had children " +
                "before and the isNodeCapableOfMoreChildren() method returns a node type dependant constant value.";
            }
        }
        
        // Without an explicit content the stored content is cloned, so the saved state does not
        // share its object with the tree.
        TreeViewNodeContent content = (nodeContent != null) ? nodeContent : (TreeViewNodeContent)node.getmNodeContent().clone();
        
        // The node comes back under its original seqno, not a fresh one, and mNextNodeSeqNo is not
        // changed. It is attached before being put into mNodes.
        TreeViewNode newNode = new TreeViewNode(node.getmNodeSeqNo(), content);
        lowestParent.addChild(newNode);
        mNodes.put(node.getmNodeSeqNo(), newNode); 
    }
    
    /**
     * Return the seqNo of a given content object
     * 
     * @param content The search.
     * 
     * @return <code>String</code> the seqno of the first content object found. Null if not found.
     */
    public synchronized String getNodeSeqNoByContent(TreeViewNodeContent content) {
        // Scans every node with equals. Hashtable order is unspecified, so among equal contents
        // the one returned is arbitrary. Like the other accessors, this method holds the tree lock.
        Iterator<TreeViewNode> i = mNodes.values().iterator();
        TreeViewNode tvn = null;
        while (i.hasNext()) {
            tvn = i.next();        
            if (tvn.getmContent().equals(content)) {
                return tvn.getmSeqNo();
            }
        }
        return null;
    }
    
    /**
     * Function returns true if the given child node can be added/moved to
     * the given parent node, else false.
     * @param childSeqNo
     * @param parentSeqNo
     * @param concurrentModificationProtection
     * @return
     */
    public boolean isValidInParent(String childSeqNo, String parentSeqNo, boolean concurrentModificationProtection){
        TreeViewNode parent = null;
        TreeViewNode child = null;
		// both nodes must still exist
    	{		
			// Missing nodes report false instead of throwing NodeNotFoundException.
			parent = getNode(parentSeqNo);
			if(parent == null){
				return false;
			}
			child = getNode(childSeqNo);
			if(child == null){
				return false;
			}
    	}
        
		try {
            parent.validateChildParentConsistency(child, child.getmContent(), concurrentModificationProtection);
		} catch (ChildInvalidInParentException e) {
			return false;
		}
    	return true; 
    }

	public TreeViewNode getNode(String nodeSeqNo) {
		return mNodes.get(nodeSeqNo);
	}

	/**
	 * Only the map entry goes. The node stays in its parent's child list, which callers handle
	 * separately.
	 */
	public void removeNodeFromUnderlyingHashtable(@NotNull String nodeSeqNo) {
		
		//hashtable (all objects - underlying hashtable) is NOT an objectset, therefore we have to remove all integrated nodes explicitly
		mNodes.remove(nodeSeqNo);
	}
	
    ////////////////////////
    // inner classes
	////////////////////////////
    
    /**
     * Native iterator.
     * 
     */
    private static class NodeSeqNoIterator implements Iterator<String> {
        
        /**
         * Yields the seqnos of the wrapped nodes in the wrapped iterator's order.
         */
        private Iterator<TreeViewNode> mActualNodes;
        
        private NodeSeqNoIterator(Iterator<TreeViewNode> actualNodes) {
            mActualNodes = actualNodes;
        }

        /** 
         * @see java.util.Iterator#hasNext()
         * 
         */
        public boolean hasNext() {
            return mActualNodes.hasNext();
        }

        /**
         * @see java.util.Iterator#next()
         * 
         */
        public String next() {
            TreeViewNode n = mActualNodes.next(); 
            return n.getmSeqNo();
        }

        /**
         * Remove not supported
         * @throws UnsupportedOperationException ex 
         */
        public void remove() {
            // Removing through the wrapped iterator would change mNodes or a child list without
            // the matching update on the other side.
            throw new UnsupportedOperationException();
        }
    }
    
 
    /**
     * Move inner content to new node
     * @param oldNode
     * @param newNode
     * @param newParentNode  
     * @throws InnerContentException 
     */
    public void moveInnerContentToNewNode(TreeViewNode oldNode, TreeViewNode newNode, TreeViewNode newParentNode, HttpSession session) throws InnerContentException {    	
    }
    
    /**
     * Copies the node inner contents to a new node<p>
     * 
     * @param oldNode 
     * @param newNode
     * @param newParentSeqNo
     * @throws InnerContentException
     * @throws NodeCannotBeCopiedException
     */
    public void copyInnerContentToNewNode(TreeViewNode oldNode, TreeViewNode newNode, String newParentSeqNo, HttpSession session) throws InnerContentException, NodeCannotBeCopiedException 
	{
		TreeViewNodeContent oldNodeContent = oldNode.getmContent();
		try {
			oldNodeContent.copyInnerContentToNewNode(session, this, oldNode.getmSeqNo(), newNode, newParentSeqNo);
		
		}catch (InvalidUsageException e) {
			// Both failures are reported as InnerContentException. NodeCannotBeCopiedException
			// passes through unchanged, so the copy loops can collect it.
			throw new InnerContentException(e);
		}
		catch (InternalServerException ise) {
			throw new InnerContentException(ise);
		}
	}
        
    
    /** 
     * Deletes the inner content of a node together with the node
     * @param node
     * @param session
     * @throws InnerContentException 
     */
    public void deleteInnerContent(TreeViewNode node, HttpSession session) throws InnerContentException {

    }

    /**
     * Inner content is a method created because of the need to differ between nodes that contain
     * inner objects and nodes that have no inner content.<p>
     * 
     * All objects in the tree need to be evaluated by this method
     * 
     * @param nodeSeqNo
     * @param session
     * @return  <code>true</code> if the node has inner content, <code>false</code> otherwise
     */
    public boolean isNodeHasInnerContent(String nodeSeqNo, HttpSession session) {
    	// This class keeps no inner content, so no node reports any.
    	return false;
    }
    
    /**
     * Inner content is a method created because of the need to differ between nodes that contain
     * inner objects and nodes that have no inner content.<p>
     * 
     * Returns true if this tree is of a type that has nodes with inner content, else false.
     * 
     * @return  <code>true</code> if the nodes could have inner contents, <code>false</code> otherwise
     */
    public boolean isNodesMayHaveInnerContent() {
    	return false;
    }
    
	public static class NodeNotFoundException extends Exception {
	    public NodeNotFoundException(String seqNo) {
	        super("Node with seqNo " + seqNo + " was no longer found in the tree, "
	        +"it has probably been deleted by another user.");
	    }
	    public NodeNotFoundException() {
	        super("The selected node was no longer found in the tree, "
	        +	 "it has probably been deleted by another user.");
	    }		
	}
}
