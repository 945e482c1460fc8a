/*
 * Presents a read-only view of another TreeViewTree in which node membership and child listings
 * pass through a string filter applied to node sequence numbers. Nearly every query forwards
 * straight to the wrapped tree. Only containsNode, hasAllowedChildNode and getChildSeqNos consult
 * the filter, and hasChildren, hasExactlyOneChild and hasRootChildren see filtered children
 * because they go through getChildSeqNos. The wrapped tree and the filter are the shared state,
 * and the filter has to be assigned before any of those filtering methods run. Every method
 * declared here that would change the tree throws UnsupportedOperationException.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Filter;
import com.mitevik.lib.util.FilteredIterator;
import com.mitevik.lui.model.it019.CacheScope;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

/**
 * A filtered view of a TreeViewTree. The filtered tree presents a view of the supplied
 * "real" tree that contains only nodes that are allowed by the node content filter.
 *
 * The filtered tree can only be used for read access to the "real" tree and does not support the
 * methods that modify the tree.
 */
public class FilteredReadOnlyTree extends TreeViewTree {

    /** the node content filter */
    protected Filter<String> mNodeContentFilter;

    /** constructor */
    protected FilteredReadOnlyTree(TreeViewTree realTree) {

        // Only the reference is kept and every query reads through it at call time, so changes
        // made to the wrapped tree show up in this view at once; the filter field is not set here.
        mFullTree = realTree;
    }

    /** the full tree */
    protected TreeViewTree mFullTree;

    /**
     * @see com.mitevik.lib.gui.TreeViewTree#getNodeSeqNos()
     */
    public Iterator<String> getNodeSeqNos() {

        // Unfiltered, so sequence numbers of nodes the filter rejects are returned as well.
        return mFullTree.getNodeSeqNos();
    }

    public boolean containsNode(String seqNo) {

        // Starts from membership in the full tree; the branches below either replace this value
        // for the root or narrow it for other nodes.
        boolean result = mFullTree.containsNode(seqNo);
        
        // check the filter
        try {

            // A null parent is taken to mean the root node, whose presence is then decided by
            // isRoot alone and not by the filter.
            if (getParentSeqNo(seqNo) == null) {
                
                // is root
                result = isRoot(seqNo);
            } else {
                
                // A non-root node must exist in the full tree and pass the filter itself; its
                // ancestors are not checked, so a node under a rejected parent can still count as
                // contained.
                result = result && mNodeContentFilter.isAllowed(seqNo);
            }
        } catch (NodeNotFoundException e) {

            // A failed parent lookup means the node is treated as not present in this view.
            result = false;
        }

        return result;
    }

    public boolean isDescendantOf(String seqNo, String containerSeqNo) throws NodeNotFoundException {

        // Ancestry is checked in the full tree, so a rejected node in between does not break the
        // relation.
        return mFullTree.isDescendantOf(seqNo, containerSeqNo);
    }

    /**
     * @see com.mitevik.lib.gui.TreeViewTree#getNodeLabel(java.lang.String, java.util.ResourceBundle)
     */
    public String getNodeLabel(String seqNo, ResourceBundle resourceBundle) throws NodeNotFoundException {

        return mFullTree.getNodeLabel(seqNo, resourceBundle);
    }

    /**
     * @see com.mitevik.lib.gui.TreeViewTree#getNodeContent(java.lang.String)
     */
    public TreeViewNodeContent getNodeContent(String seqNo) throws NodeNotFoundException {

        // The root is answered from this tree's own getRootNodeContent instead of the content held
        // at the root of the full tree; every other node returns the full tree's content
        // unchanged.
        if (mFullTree.isRoot(seqNo)) {
            
            return getRootNodeContent();
        }
        
        return mFullTree.getNodeContent(seqNo);
    }

    /**
     * @see com.mitevik.lib.gui.TreeViewTree#validateNodeExists(java.lang.String)
     */
    public void validateNodeExists(String nodeSeqNo) throws NodeNotFoundException {

        // Existence is checked against the full tree only, so a node the filter rejects still
        // passes.
        mFullTree.validateNodeExists(nodeSeqNo);
    }

    /**
     * @see com.mitevik.lib.gui.TreeViewTree#getValidatedNode(java.lang.String)
     */
    public TreeViewNode getValidatedNode(String seqNo) throws NodeNotFoundException {

        // Returns the full tree's node even when the filter rejects it.
        return mFullTree.getValidatedNode(seqNo);
    }

    /**
     * @see com.mitevik.lib.gui.TreeViewTree#isParentOf(java.lang.String, java.lang.String)
     */
    public boolean isParentOf(String possibleParentSeqNo, String possibleChildSeqNo) throws NodeNotFoundException {

        // Unfiltered parent check on the full tree.
        return mFullTree.isParentOf(possibleParentSeqNo, possibleChildSeqNo);
    }

    /**
     * @see com.mitevik.lib.gui.TreeViewTree#getParentSeqNo(java.lang.String)
     */
    public String getParentSeqNo(String seqNo) throws NodeNotFoundException {

        // Unfiltered; containsNode relies on a null result here to tell the root from other nodes.
        return mFullTree.getParentSeqNo(seqNo);
    }

    public boolean hasAllowedChildNode(String parentSeqNo) throws NodeNotFoundException {

        // Scans only the direct children in the full tree and stops at the first one the filter
        // allows; a node with no children, or with only rejected ones, gives false.
        Iterator<String> childIt = mFullTree.getChildSeqNos(parentSeqNo);
        while (childIt.hasNext()) {

            String childSeqNo = childIt.next();
            // The filter sees only the child's sequence number, never its content object.
            if (mNodeContentFilter.isAllowed(childSeqNo)) {

                return true;
            }
        }
        return false;
    }

    /**
     * @see com.mitevik.lib.gui.TreeViewTree#getChildSeqNos(java.lang.String)
     */
    public Iterator<String> getChildSeqNos(final String parentSeqNo) throws NodeNotFoundException {

        // Wraps the full tree's child iterator with the filter so that only allowed children are
        // returned; the child-counting methods below build on this.
        return new FilteredIterator<String>(mFullTree.getChildSeqNos(parentSeqNo), mNodeContentFilter);
    }

    /**
     * @see com.mitevik.lib.gui.TreeViewTree#getRootChildSeqNo()
     */
    public String getRootChildSeqNo() {

        return mFullTree.getRootChildSeqNo();
    }

    /**
     * Tells whether the node with the supplied sequence number has children.
     *
     * @param nodeSeqNo The node for which the check is done.
     * @return  <code>true</code> if the node has children, <code>false</code> otherwise.
     * @throws TreeViewTree.NodeNotFoundException  If the node does not exist.
     */
    public synchronized boolean hasChildren(String nodeSeqNo) throws NodeNotFoundException {

        // Because getChildSeqNos applies the filter, a node whose children are all rejected
        // reports false here.
        Iterator<String> childIt = getChildSeqNos(nodeSeqNo);
        return childIt.hasNext();
    }

    /**
     * Tells whether the node with the supplied sequence number has exactly one child.
     *
     * @param nodeSeqNo The node for which the check is done.
     * @return  <code>true</code> if the node has exactly one child, <code>false</code> otherwise.
     * @throws TreeViewTree.NodeNotFoundException  If the node does not exist.
     */
    public synchronized boolean hasExactlyOneChild(String nodeSeqNo) throws NodeNotFoundException {

        boolean hasOne = false;

        // get all children and check if the iterator returns more than one
        Iterator<String> childIt = getChildSeqNos(nodeSeqNo);
        while (childIt.hasNext()) {
            // With children A and B, the first pass sets hasOne and consumes A, and the second
            // pass finds hasOne already true and returns false; with only A the loop ends and true
            // is returned, with none false.
            if (hasOne) {
                // there's more than one => return false
                return false;
            }
            // record that we have found one
            hasOne = true;
            // Without consuming the child, hasNext would stay true and a single child would be
            // reported as more than one.
            childIt.next();
        }

        return hasOne;
    }

    /**
     * Tells whether the root node has children.
         *
     * @return <code>true</code> if the root has children, <code>false</code> otherwise.
     */
    public synchronized boolean hasRootChildren() {

        // The root comes from the full tree; null means it has no root, which counts as having no
        // children.
        String rootSeqNo = getmRootSeqNo();

        // check if root exists
        if (rootSeqNo == null) {

            return false;
        }

        try {

            // The root sequence number came from the full tree itself, so a NodeNotFoundException
            // is not expected here and is rethrown as an Error instead of being turned into false.
            return hasChildren(rootSeqNo);
        } catch (NodeNotFoundException e) {
            // this should never happen
            throw new Error(e);
        }
    }

    /**
     * @see com.mitevik.lib.gui.TreeViewTree#isRoot(java.lang.String)
     */
    public boolean isRoot(String nodeSeqNo) {

        return mFullTree.isRoot(nodeSeqNo);
    }

    /**
     * @see com.mitevik.lib.gui.TreeViewTree#getmRootSeqNo()
     */
    public String getmRootSeqNo() {

        return mFullTree.getmRootSeqNo();
    }

    /**
     * @see com.mitevik.lib.gui.TreeViewTree#getTreeDepth()
     */
    public int getTreeDepth() {

        // Depth of the full tree, including levels that hold only rejected nodes.
        return mFullTree.getTreeDepth();
    }

    /**
     * @see com.mitevik.lib.gui.TreeViewTree#getPathForNode(java.lang.String)
     */
    public LinkedList<TreeViewNode.BackupInfo> getPathForNode(String nodeSeqNo) {

        // The path is built in the full tree and may contain nodes the filter rejects.
        return mFullTree.getPathForNode(nodeSeqNo);
    }

    /**
     * @see com.mitevik.lib.gui.TreeViewTree#getNestingDepth(java.lang.String)
     */
    public int getNestingDepth(String nodeSeqNo) {

        // Nesting depth is counted in the full tree, not in the filtered view.
        return mFullTree.getNestingDepth(nodeSeqNo);
    }

    /**
     * @see com.mitevik.lib.gui.TreeViewTree#getNodeSeqNoByContent(com.mitevik.lib.gui.TreeViewNodeContent)
     */
    public String getNodeSeqNoByContent(TreeViewNodeContent contentObject) {

        // A lookup by content can return the sequence number of a node the filter rejects.
        return mFullTree.getNodeSeqNoByContent(contentObject);
    }

    /**
     * @see com.mitevik.lib.gui.TreeViewTree#isValidInParent(java.lang.String, java.lang.String, boolean)
     */
    public boolean isValidInParent(String parentSeqNo, String childSeqNo, boolean doMoveCopy) {

        // Validity is judged by the full tree's rules, with no regard to the filter.
        return mFullTree.isValidInParent(parentSeqNo, childSeqNo, doMoveCopy);
    }

    public boolean isNodeHasInnerContent(String seqNo, HttpSession session) {

        return mFullTree.isNodeHasInnerContent(seqNo, session);
    }

    public boolean isNodesMayHaveInnerContent() {

        return mFullTree.isNodesMayHaveInnerContent();
    }

    public void createRoot(TreeViewNodeContent nodeContent) {

        // From here on every method that creates, moves, copies, deletes or rewrites nodes rejects
        // the call; changes have to be made on the wrapped tree itself.
        throw new UnsupportedOperationException();
    }

    public Hashtable<String, String> integrateTree(TreeViewTree orig, CacheScope cacheScope) {

        throw new UnsupportedOperationException();
    }

    public void registerAsChild(String childSeqNo, String parentSeqNo) throws NodeNotFoundException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.ChildInvalidInParentException {

        throw new UnsupportedOperationException();
    }

    public String createNode(String parentSeqNo, TreeViewNodeContent nodeContent) throws NodeNotFoundException, TreeViewNode.ChildInvalidInParentException, TreeViewNode.AddChildNotSupportedException {

        throw new UnsupportedOperationException();
    }

    public void createNode(String parentSeqNo, long nodeSeqNo, TreeViewNodeContent contentObject) throws NodeNotFoundException, TreeViewNode.ChildInvalidInParentException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.InvalidNodeSeqNoException {

        throw new UnsupportedOperationException();
    }

    public void createNode(String parentSeqNo, String nodeSeqNo, TreeViewNodeContent contentObject) throws NodeNotFoundException, TreeViewNode.ChildInvalidInParentException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.InvalidNodeSeqNoException {

        throw new UnsupportedOperationException();
    }

    public String moveNode(String seqNo, String newParentSeqNo, boolean moveInnerContent, HttpSession session) throws NodeNotFoundException, TreeViewNode.ChildInvalidInParentException, TreeViewNode.MoveNodeNotSupportedException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.InnerContentException {

        throw new UnsupportedOperationException();
    }

    public TreeViewNode copyNodeRecursive(String seqNo, String newParentSeqNo, boolean copyInnerContent, HttpSession session) throws TreeViewNode.ChildInvalidInParentException, NodeNotFoundException, TreeViewNode.CopyNodeNotSupportedException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.InnerContentException {

        throw new UnsupportedOperationException();
    }

    public void deleteChildOfNode(String nodeSeqNo, String childSeqNo, HttpSession session) throws NodeNotFoundException, InternalServerException, TreeViewNode.InnerContentException {

        throw new UnsupportedOperationException();
    }

    public void deleteNode(String nodeSeqNo, HttpSession session) throws NodeNotFoundException, InternalServerException, TreeViewNode.InnerContentException, TreeViewNode.NodeCannotBeDeletedException {

        throw new UnsupportedOperationException();
    }

    public void deleteNode(String nodeSeqNo, HttpSession session, boolean defeatSynchronized) throws NodeNotFoundException, InternalServerException, TreeViewNode.InnerContentException {

        throw new UnsupportedOperationException();
    }

    public void removeAllChildrenKeepReferencedObjects(String nodeSeqNo) throws NodeNotFoundException {

        throw new UnsupportedOperationException();
    }

    public void removeSubtreeKeepReferencedObjects(String nodeSeqNo) throws NodeNotFoundException {

        throw new UnsupportedOperationException();
    }

    public void setNodeContent(String seqNo, TreeViewNodeContent newContent) throws NodeNotFoundException, TreeViewNode.ChildInvalidInParentException {

        throw new UnsupportedOperationException();
    }

    public void setMustResortNodeAndSiblings(String seqNo) throws NodeNotFoundException {

        throw new UnsupportedOperationException();
    }

    public void recreateSelectedNodeWithAncestors(TreeViewState.SelectedNode selectedNode, TreeViewNodeContent contentForNewNode) throws TreeViewNode.ChildInvalidInParentException, TreeViewNode.AddChildNotSupportedException {

        throw new UnsupportedOperationException();
    }

    public void moveInnerContentToNewNode(TreeViewNode oldNode, TreeViewNode newNode, TreeViewNode newParentNode, HttpSession session) throws TreeViewNode.InnerContentException {

        throw new UnsupportedOperationException();
    }

    public void copyInnerContentToNewNode(TreeViewNode oldNode, TreeViewNode newNode, String newNodeSeqNoString, HttpSession session) throws TreeViewNode.InnerContentException {

        throw new UnsupportedOperationException();
    }

    public void deleteInnerContent(TreeViewNode node, HttpSession session) throws TreeViewNode.InnerContentException {

        // Inner content deletion is rejected like every other write method declared here.
        throw new UnsupportedOperationException();
    }
}
