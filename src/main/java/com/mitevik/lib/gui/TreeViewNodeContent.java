package com.mitevik.lib.gui;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;

import java.io.Serializable;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

/**
 * The payload of a TreeViewNode, serialized along with its node. createCopyRecursive casts the
 * result of clone() to TreeViewNodeContent, so every implementation must return one.
 */
public abstract class TreeViewNodeContent implements Serializable, Cloneable {

    /**
     * Changing this value makes contents serialized earlier unreadable.
     */
    private static final long serialVersionUID = 5435434056247839518L;

    /**
     * Delete referenced objects. Method is called before the tree object used in this node is
     * deleted. The default implementation calls {@link #deleteReferencedObjects(HttpSession)}.
     */
    public void doBeforeRemoveNode(HttpSession session, String nodeSeqNo)
            throws InternalServerException, TreeViewNode.InnerContentException, TreeViewNode.NodeCannotBeDeletedException {
        // An override that does not call this also skips deleteReferencedObjects.
        deleteReferencedObjects(session);
    }

    /**
     * additional code which may be executed after deleting the node from the tree
     */
    public void doAfterRemoveNode(TreeViewTree tree, String nodeSeqNo, HttpSession session)
            throws InternalServerException, TreeViewNode.InnerContentException {
        // as default this does nothing
    }

    /**
     * Delete referenced objects, helper method for {@link #doBeforeRemoveNode(HttpSession, String)}
     */
    public abstract void deleteReferencedObjects(HttpSession session)
            throws InternalServerException, TreeViewNode.InnerContentException;

    /**
     * @return true if this node can be easily copied
     */
    public abstract boolean isNodeAllowedForCopy();

    /**
     * @return true if this node can be copied as part of a sub tree.
     */
    public abstract boolean isNodeAllowedForCopySubTree();

    /**
     * @return true if this node can be moved
     */
    public abstract boolean isNodeAllowedForMove();

    /**
     * @return true if children can be added to this node.
     */
    public abstract boolean isNodeCapableOfMoreChildren();

    public abstract int getOrderValue();

    // key of the node's image; keys starting with "svg:" denote SVG icons
    public abstract String getImageKey(TreeViewState treeViewState, String seqNodeNo);

    // CSS class of the node's row
    public abstract String getRowClass(TreeViewState treeViewState, String seqNodeNo);

    /**
     * @return the node's label
     */
    public abstract String getmLabel(ResourceBundle bundle);

    public boolean isFolderNode() {
        return false;
    }

    /**
     * Validates consistency agains a certain parent context. If the content of this object is not
     * consistent with the container's context, a ChildInvalidInParentException is thrown. This
     * method may only be called while the parent content is in the final state because no un-do
     * will be possible on failure.
     * 
     * @param containerContent container content to validate content of this object with. May not be null.
     * @throws TreeViewNode.ChildInvalidInParentException if incompatible
     */
    public abstract void validateConsistencyWithParentContent(TreeViewNodeContent containerContent)
            throws TreeViewNode.ChildInvalidInParentException;

    /**
     * Returns an attribute which compares this node with the corresponding node in another tree.
     * 
     * @return compare attribute
     */
    public abstract String getCompareAttribute();

    /**
     * Copies inner content of this node to a new node. The default implementation does nothing.
     * 
     * @param oldSeqNo
     * @param oldParent
     * @param newSeqNo
     */
    public void copyInnerContentToNewNode(HttpSession session, TreeViewTree tree, String oldSeqNo, TreeViewNode oldParent,
            String newSeqNo)
            throws InternalServerException, InvalidUsageException, TreeViewNode.InnerContentException,
            TreeViewNode.NodeCannotBeCopiedException {
        // default: do nothing
    }

    /**
     * Makes the compare attribute of this node unique within the given parent.
     * 
     * @throws UnsupportedOperationException in the default implementation
     */
    public void makeCompareAttributeUniqueInParent(TreeViewNode treeViewNode, TreeViewNode parentTo,
            HttpSession session, boolean isMoving)
            throws InternalServerException {

        // Unchecked, so callers get UnsupportedOperationException at run time unless a subclass
        // overrides this.
        throw new UnsupportedOperationException();
    }

    /**
     * Public here so TreeViewNode can clone any content without knowing its type.
     */
    public abstract Object clone();

    /**
     * Check if this node can be deleted. This should do the same as
     * {@link #doBeforeRemoveNode(HttpSession, String)} but without persisting.
     * 
     * @throws TreeViewTree.NodeNotFoundException
     * @throws InternalServerException
     */
    public void checkIfDeletePossible(String endInTraceSeq,
            HttpSession session, TreeViewTree localTree) throws TreeViewTree.NodeNotFoundException, InternalServerException,
            TreeViewNode.NodeCannotBeDeletedException {}
}
