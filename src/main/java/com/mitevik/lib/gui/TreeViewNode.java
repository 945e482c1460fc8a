package com.mitevik.lib.gui;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

/**
 * A node whose place among its siblings is set by TreeViewTree.NODE_CONTENT_COMPARATOR on the
 * contents. Two nodes with equal-comparing contents compare 0, so the children TreeSet keeps only
 * one of them and ignores the other on add. The sibling checks below report such a clash instead.
 */
public class TreeViewNode implements Serializable, Comparable<TreeViewNode> {

    /**
     * Changing this value makes nodes serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1695508024784365458L;

    /**
     * Seqno of this node.
     */
    private String mSeqNo;

    /**
     * Parent node of this node.
     */
    private TreeViewNode mParent;

    /**
     * Ordered set of child nodes.
     */
    private TreeSet<TreeViewNode> mChildren;

    /**
     * Set to true after deserialization, so that the children get re-sorted on the next access.
     */
    private transient boolean mMustResortChildren;

    /**
     * Content of this node.
     */
    private TreeViewNodeContent mContent;

    /**
     * Creates a new node.
     * 
     * @param seqNo
     * @param content
     */
    public TreeViewNode(String seqNo, TreeViewNodeContent content) {
        // seqNo is stored as given; null is not rejected here.
        mSeqNo = seqNo;
        mParent = null;
        mChildren = new TreeSet<TreeViewNode>();
        // Checked only with assertions enabled; without them a null content is stored and fails
        // later, e.g. in getLabel.
        assert content != null : "Wrong null content";
        mContent = content;
    }

    /**
     * After deserialization the children have to be re-sorted.
     */
    @SuppressWarnings("unused")
    private synchronized void readObject(ObjectInputStream stream) throws IOException,
            ClassNotFoundException {
        stream.defaultReadObject();
        // mMustResortChildren is transient and so reads back as false; setting it makes the next
        // getChildren call rebuild the set. Only getChildren checks the flag; the other members
        // read mChildren in its stored order.
        mMustResortChildren = true;
    }

    public String getLabel(ResourceBundle bundle) {
        return mContent.getmLabel(bundle);
    }

    public TreeViewNodeContent getmContent() {
        return mContent;
    }

    public void setmContent(TreeViewNodeContent content) {
        mContent = content;
    }

    /**
     * Ensures compatibility of certain child contents relative to their parent's content, e.g. for
     * the MetaTree a MetaOper may not be a child of another MetaOper. If this method returns then
     * the parent/child relationship is valid.
     * 
     * @see com.mitevik.lib.gui.TreeViewNodeContent#validateConsistencyWithParentContent
     * @param parent
     * @param childContent
     * @param skipUniquenessCheck
     * @throws ChildInvalidInParentException
     */
    public void validateChildParentConsistency(TreeViewNode parent, TreeViewNodeContent childContent, boolean skipUniquenessCheck)
            throws ChildInvalidInParentException {

        // The parent check runs first, so a content invalid under this parent is rejected before
        // any sibling is compared.
        childContent.validateConsistencyWithParentContent(mContent);

        // parent is passed on as the node to leave out of the sibling comparison. The addChild
        // methods pass null, so every existing child is compared. addOrIntegrateChild skips this
        // step because it merges a clash instead.
        if (!skipUniquenessCheck) {
            validateConsistencyWithSiblings(parent, childContent);
        }
    }

    /**
     * Ensures that this node's children have unique comparisons attributes.
     * 
     * @param sibling
     * @param siblingContent
     * @throws ChildInvalidInParentException
     */
    public void validateConsistencyWithSiblings(TreeViewNode sibling, TreeViewNodeContent siblingContent)
            throws ChildInvalidInParentException {

        // sibling is left out by identity, so a node already among the children does not clash
        // with itself. DuplicateSiblingCompareAttributeException is a
        // ChildInvalidInParentException, so callers catching the latter catch duplicates too.
        if (getChildrenCount() > 0) {
            Iterator<? extends TreeViewNode> it = getChildren();
            while (it.hasNext()) {
                TreeViewNode child = it.next();
                if (child != sibling) {
                    TreeViewNodeContent childContent = child.getmContent();
                    if (TreeViewTree.NODE_CONTENT_COMPARATOR.compare(siblingContent, childContent) == 0) {
                        throw new TreeViewNode.DuplicateSiblingCompareAttributeException("Child of type "
                                + siblingContent.getClass().getSimpleName()
                                + " has same compare attribute as existing sibling of type "
                                + childContent.getClass().getSimpleName() + ", attribute was: "
                                + childContent.getCompareAttribute());
                    }
                }
            }
        }
    }

    /**
     * Any ChildInvalidInParentException, not only a duplicate, yields false.
     */
    public boolean isConsistentWithSiblings(TreeViewNode sibling) {
        try {
            validateConsistencyWithSiblings(sibling, sibling.getmContent());
            return true;
        } catch (ChildInvalidInParentException e) {
            return false;
        }
    }

    public boolean isParentOf(TreeViewNode node) {
        return mChildren.contains(node);
    }

    /**
     * A leaf has depth 1 and each level adds one: a node whose child has a child gives 3. Walks
     * the whole subtree.
     */
    public synchronized int getDepth() {
        int childrenDepth = 0;

        for (Iterator<? extends TreeViewNode> it = mChildren.iterator(); it.hasNext();) {
            TreeViewNode child = it.next();
            childrenDepth = Math.max(childrenDepth, child.getDepth());
        }

        return childrenDepth + 1;
    }

    public synchronized void setMustResortChildren() {
        mMustResortChildren = true;
    }

    public synchronized String getmSeqNo() {
        return mSeqNo;
    }

    public synchronized String getSeqNoOfParent() {
        if (mParent != null) {
            return mParent.getmSeqNo();
        }
        return null;
    }

    public synchronized int getChildrenCount() {
        return mChildren.size();
    }

    /**
     * Requires at least one child, use getChildrenCount()!
     * 
     * @return The first child
     */
    public synchronized TreeViewNode getFirstChild() {
        // With assertions disabled, an empty set makes next() throw NoSuchElementException.
        assert !mChildren.isEmpty();
        return mChildren.iterator().next();
    }

    /**
     * Returns an iterator over the children. Use <code>removeChild(TreeViewNode child)</code> to
     * remove a child.
     * 
     * @return Iterator over this object's children
     */
    public synchronized Iterator<TreeViewNode> getChildren() {
        // The iterator is over the live set; changing the set while iterating makes it throw
        // ConcurrentModificationException.
        if (mMustResortChildren) {
            resortChildren();
        }

        return mChildren.iterator();
    }

    /**
     * Rebuilds the set of children to refresh their sorting order.
     */
    private void resortChildren() {
        // The iterator keeps walking the old set after mChildren is replaced, so every child is
        // re-inserted at the place its current comparison gives. Children that now compare equal
        // collapse into one.
        Iterator<TreeViewNode> it = mChildren.iterator();
        mChildren = new TreeSet<TreeViewNode>();
        while (it.hasNext()) {
            mChildren.add(it.next());
        }
        mMustResortChildren = false;
    }

    public int compareTo(@NotNull TreeViewNode node) {
        // equals is not overridden here, so this is an identity check and a node always compares 0
        // to itself.
        if (equals(node)) {
            return 0;
        }

        TreeViewNodeContent content1 = mContent;
        TreeViewNodeContent content2 = node.mContent;
        return TreeViewTree.NODE_CONTENT_COMPARATOR.compare(content1, content2);
    }

    /**
     * Removes itself from the parent.
     */
    public void removeFromParent() {
        if (mParent != null) {
            mParent.removeChild(this);
        }
    }

    // warning: this does not refresh the sorting order
    public void removeChild(TreeViewNode child) {
        mChildren.remove(child);
    }

    /**
     * Attaches a new child to the current tree node.
     * 
     * @param childContent Content of the new child
     * @param seqNo Seq no of the new child
     * @return The new child
     * @throws ChildInvalidInParentException
     * @throws AddChildNotSupportedException
     */
    public TreeViewNode addChild(TreeViewNodeContent childContent, String seqNo)
            throws ChildInvalidInParentException, AddChildNotSupportedException {

        // Both checks run before the node is created or added, so a failure leaves this node
        // unchanged.
        if (!mContent.isNodeCapableOfMoreChildren()) {
            throw new AddChildNotSupportedException(mContent);
        }

        validateChildParentConsistency(null, childContent, false);

        TreeViewNode child = new TreeViewNode(seqNo, childContent);
        mChildren.add(child);
        child.mParent = this;
        return child;
    }

    public void addChild(TreeViewNode child) throws ChildInvalidInParentException,
            AddChildNotSupportedException {

        if (!mContent.isNodeCapableOfMoreChildren()) {
            throw new AddChildNotSupportedException(mContent);
        }

        validateChildParentConsistency(null, child.getmContent(), false);

        mChildren.add(child);
        // Any previous parent still holds the child in its set; only mParent is overwritten here.
        child.mParent = this;
    }

    /**
     * Attaches child to the current node. If the new child's compare attribute is equal to the
     * matching attribute of an existing child, then the existing child is returned.
     * 
     * @param child New child
     * @return existingChild if one existed, child otherwise
     * @throws ChildInvalidInParentException
     * @throws AddChildNotSupportedException
     */
    public TreeViewNode addOrIntegrateChild(TreeViewNode child, TreeViewTree tree, HttpSession session)
            throws ChildInvalidInParentException, AddChildNotSupportedException, InnerContentException {

        if (!mContent.isNodeCapableOfMoreChildren()) {
            throw new AddChildNotSupportedException(mContent);
        }

        // Uniqueness is skipped because a clashing sibling is merged into, not rejected.
        validateChildParentConsistency(null, child.getmContent(), true);

        TreeViewNode existingChild = getConflictingSibling(child);
        // Runs before anything is attached, with existingChild null when there is no clash.
        tree.moveInnerContentToNewNode(child, existingChild, this, session);

        if (existingChild == null) {
            mChildren.add(child);
            child.mParent = this;
            return child;
        }

        // Each pass removes one grandchild from child, so the loop ends. Each grandchild is merged
        // recursively into existingChild, so nested clashes merge level by level.
        if (!child.mChildren.isEmpty()) {
            // migrate all children of the new child to the existing sibling
            while (!child.mChildren.isEmpty()) {
                TreeViewNode childsChild = child.mChildren.first();
                child.removeChild(childsChild);
                // use here integration mode
                existingChild.addOrIntegrateChild(childsChild, tree, session);
            }
        }

        // The passed child is left empty and is not attached.
        return existingChild;
    }

    /**
     * The same comparator test as validateConsistencyWithSiblings, but the clashing child is
     * returned instead of thrown, or null if none. Nothing is excluded, so a node already in this
     * set is returned as its own conflict.
     */
    public TreeViewNode getConflictingSibling(TreeViewNode node) {
        if (!mChildren.isEmpty()) {
            for (TreeViewNode child : mChildren) {
                TreeViewNodeContent childContent = child.getmContent();
                if (TreeViewTree.NODE_CONTENT_COMPARATOR.compare(childContent, node.mContent) == 0) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * @return TreeViewNode.BackupInfo
     */
    public BackupInfo getBackupInfo() {
        // Holds this node's content object itself, not a clone.
        return new BackupInfo(mSeqNo, mContent);
    }

    public TreeViewNode getChild(TreeViewNodeContent content) {

        // Matches by content equals, not by the comparator. Goes through getChildren, so any
        // pending resort happens first.
        Iterator<TreeViewNode> it = getChildren();
        while (it.hasNext()) {
            TreeViewNode child = it.next();
            if (child.mContent.equals(content)) {
                return child;
            }
        }

        return null;
    }

    /**
     * @param parentSeqNo Seq no of the parentNode under which this node shall be copied.
     */
    public void createCopyRecursive(@Nullable String parentSeqNo, @NotNull TreeViewTree tree) {

        String copySeqNo;
        try {
            // The content is cloned so the copy does not share it. The returned seqNo becomes the
            // parent of the copied children, which are created only after their parent.
            copySeqNo = tree.createNode(parentSeqNo, (TreeViewNodeContent) mContent.clone());

            for (TreeViewNode child : mChildren) {
                child.createCopyRecursive(copySeqNo, tree);
            }
        } catch (TreeViewTree.NodeNotFoundException e) {
            // The checked tree exceptions become an Error with no message or cause.
            throw new Error(); // may not happen
        } catch (ChildInvalidInParentException e) {
            throw new Error(); // may not happen
        } catch (AddChildNotSupportedException e) {
            throw new Error(); // may not happen
        }

    }

    //
    // Inner classes
    //

    public static class BackupInfo {

        public final String mSeqNo;

        public final TreeViewNodeContent mContent;

        public BackupInfo(String seqNo, TreeViewNodeContent content) {
            mSeqNo = seqNo;
            mContent = content;
        }
    }

    public static class InnerContentException extends Exception {

        public InnerContentException(Throwable cause) {
            super(cause);
        }
    }

    public static class NotSupportedException extends Exception {

        public NotSupportedException() {
            super();
        }

        public NotSupportedException(String message) {
            super(message);
        }

    }

    public static class AddChildNotSupportedException extends NotSupportedException {

        public AddChildNotSupportedException(TreeViewNodeContent content) {
            super("Add child not allowed by content of type " + content.getClass().getSimpleName()
                    + " with name " + content.getCompareAttribute());
        }
    }

    public static class CopyNodeNotSupportedException extends NotSupportedException {}

    public static class MoveNodeNotSupportedException extends NotSupportedException {

        public MoveNodeNotSupportedException(TreeViewNodeContent content) {
            super("Unable to move node with content of type " + content.getClass().getSimpleName());
        }
    }

    public static class InvalidNodeSeqNoException extends NotSupportedException {}

    public static class ChildInvalidInParentException extends Exception {

        public ChildInvalidInParentException(String message) {
            super(message);
        }

        /**
         * @param parentContent The type of which is the reason why this exception is thrown.
         */
        public ChildInvalidInParentException(TreeViewNodeContent parentContent) {
            super("Incompatible parent class " + parentContent.getClass().getSimpleName());
        }
    }

    public static class DuplicateSiblingCompareAttributeException extends ChildInvalidInParentException {

        public DuplicateSiblingCompareAttributeException(String message) {
            super(message);
        }

    }

    public static class NodeCannotBeDeletedException extends Exception {

        public NodeCannotBeDeletedException(String message) {
            super(message);
        }
    }

    public static class NodeCannotBeCopiedException extends Exception {

        public NodeCannotBeCopiedException(String message) {
            super(message);
        }
    }
}
