/*
 * Extends a tree of trees with the Explorer's own parts. It holds a current user and defines
 * nested interfaces that node contents implement for menus, drag, move, copy, rename, child
 * creation and sibling comparison. It finds and creates anchors, creates the two statistics report
 * nodes and remembers their sequence numbers, and saves a subtree chosen by anchor sequence
 * number. When an optional content filter is set, the overridden child, anchor and containment
 * methods only report nodes the filter allows. Rename problems travel in nested exceptions that
 * carry message keys. A static helper numbers a copied or moved node's name until no sibling
 * clashes with it.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Filter;
import com.mitevik.lib.util.FilteredIterator;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.DeliveryStatisticsReportTreeNodeContent;
import com.mitevik.lui.hosted.model.TrackingStatisticsReportTreeNodeContent;
import com.mitevik.lui.hosted.model.ZXRenameOfRevertableHLLRequiresConfirmationException;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.res.LUIResources;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A {@link TreeOfTrees} holding the Explorer tree. No two siblings may be equal to each other.
 */
public class ExplorerTree
    extends TreeOfTrees
    implements ExplorerTreePrinter
{
    /**
     * The user given at construction. It is only handed out through getCurrentUser.
     */
    private User mCurrentUser;

    /**
     * Contract every Explorer node content fulfils. NodeSeqNoFilter and containsNode cast node
     * contents to this type before filtering.
     */
    public static interface ExplorerTreeViewNodeContent
    {
        /** Whether the node has a context menu. */
        public boolean hasContextMenu();

        /** Whether the node may be dragged. */
        public boolean isNodeAllowedForDrag();

        /** Whether the node may be moved. */
        public boolean isNodeAllowedForMove();

        /** Whether the node may be copied. */
        public boolean isNodeAllowedForCopy();

        /** Returns the image key for this node. */
        public String getImageKey(TreeViewState state, String seqNo);

        /** Whether a double click on the node starts editing it. */
        public boolean isDoubleClickStartsEdit();

        /**
         * Checks the node's references before the node is viewed.
         * @param transfereeSession
         *   the session to check against
         */
        public String verifyNodeReferencesBeforeView(HttpSession transfereeSession)
            throws InvalidUsageException, InternalServerException;

        /**
         * Prepares the node for viewing.
         * @param session
         *   the {@link HttpSession} to which the node belongs
         * @return
         *   the {@link Sync.ReadWriteTarget} to switch to, or <code>null</code>; the default returns <code>null</code>
         */
        public default Sync.ReadWriteTarget prepareNodeForView(HttpSession session)
            throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException
        {
            // Returning null means no read/write target switch is needed before the node is
            // viewed.
            return null;
        }

        /** Returns the node's properties for the JavaScript Explorer tree. */
        public String toExplorerTreeJavaScriptProperties();

        /** Prepares the Explorer frame panes for the given user and state. */
        public void prepareExplorerFramePanes(
            User currentUser,
            ExplorerFrameState currentState);
    }

    /** Node content with an attribute used to compare siblings */
    public static interface ComparableExplorerTreeViewNodeContent
    {
        /** Used to test for an existing attribute with the same value amongst the siblings */
        public String getCompareAttribute();

        /** Used to rename this node by modifying its {@link #getCompareAttribute()} value */
        public void setCompareAttribute(String compareAttribute)
            throws InternalServerException;
    }

    /**
     * For contents that can create a child. It returns a String, like the tree's own createNode,
     * which returns the new node's sequence number.
     */
    public static interface ExplorerTreeViewNodeContentWithChildren
        extends ExplorerTreeViewNodeContent
    {
        /**
         * Creates a new child of the node with this content.
         */
        public String createNewChild(
            HttpServletRequest constafulThreadIndependentReferences,
            TreeViewState currentState,
            String orderKey)
            throws TreeViewNode.AddChildNotSupportedException, TreeViewTree.NodeNotFoundException, InvalidUsageException,
                TreeViewNode.ChildInvalidInParentException, InternalServerException;
    }

    /**
     * A folder content, which is also compared with its siblings through its compare attribute.
     */
    public static interface ExplorerTreeViewFolderNodeContent
        extends ComparableExplorerTreeViewNodeContent
    {
        /** Sets the folder name */
        public void setFolderName(String folderName)
            throws InternalServerException;

        /** Returns the folder name */
        public String getFolderName();
    }

    /**
     * For node contents in the {@link ExplorerTree} which can be renamed.
     */
    public static interface RenameableExplorerTreeViewNodeContent
    {
        /**
         * Renames the node.
         * @param newName the new name
         * @param currentUser
         *   the user requesting the rename
         * @param session
         *   the session associated with the node
         * @param renameOfRevertableHLLConfirmed whether the rename was already confirmed
         */
        public void rename(
            String newName,
            User currentUser,
            HttpSession session,
            boolean renameOfRevertableHLLConfirmed)
            throws UnableToRenameException, TreeViewTree.NodeNotFoundException,
               InternalServerException, InvalidEmptyNameException, InvalidTooLongNameException,
               HostedListservList.ListnameSuffixMissingException,
               ZXRenameOfRevertableHLLRequiresConfirmationException, RenameRequiresConfirmationException;
    }

    /**
     * Marks a tree that saveForUser can persist through its ScopeSharedTreeType.
     */
    public static interface PersistentTree
    {
        public ScopeSharedTreeType getTreeType();
    }

    public ExplorerTree(
        User currentUser)
    {
        super();
        mCurrentUser = currentUser;
    }

    public User getCurrentUser()
    {
        return mCurrentUser;
    }

    @Override
    public void saveForUser(
        CacheScope globalCacheScope,
        String treeAnchorSeqNo)
        throws InternalServerException
    {
        // The part before the first underscore names the anchor in mTrees, and the rest goes to
        // the nested tree. Example: "12_34_5" looks up "12" and passes "34_5". Without an
        // underscore pos is -1, so substring(pos + 1) hands the whole string down.
        int pos = treeAnchorSeqNo.indexOf('_');
        String anchorNodeSeqNo = (pos < 0 ? treeAnchorSeqNo : treeAnchorSeqNo.substring(0, pos));

        // A tree that is neither a TreeOfTrees nor a PersistentTree, including a missing one, is
        // silently not saved.
        TreeViewTree tree = mTrees.get(anchorNodeSeqNo);
        if(tree instanceof TreeOfTrees)
        {
            ((TreeOfTrees) tree).saveForUser(globalCacheScope, treeAnchorSeqNo.substring(pos + 1));
        }
        else if(tree instanceof PersistentTree)
        {
            PersistentTree persistentTree = (PersistentTree) tree;
            persistentTree.getTreeType().saveForUser(globalCacheScope, tree);
        }
    }

    public String getTreeAnchorSeqNoByType(
        ExplorerTreeAnchorType atype)
        throws TreeViewTree.NodeNotFoundException
    {
        // Scans the anchors in iteration order and returns the first one of the requested type, or
        // null if none matches. Every anchor's content must be an ExplorerTreeAnchorNodeContent,
        // or the cast throws.
        for(String seqNo : this.mAnchors)
        {
            ExplorerTreeAnchorNodeContent content = (ExplorerTreeAnchorNodeContent) this.getNodeContent(seqNo);
            if(content.mAnchorType == atype)
            {
                return seqNo;
            }
        }
        return null;
    }

    public boolean isExplorerTreeAnchorOfType(
        String treeAnchorSeqNo,
        ExplorerTreeAnchorType atype)
        throws TreeViewTree.NodeNotFoundException
    {
        // Unlike getTreeAnchorSeqNoByType, content that is not an anchor gives false instead of
        // failing the cast. An unknown sequence number still throws NodeNotFoundException.
        TreeViewNodeContent tmp = this.getNodeContent(treeAnchorSeqNo);
        ExplorerTreeAnchorNodeContent content = (tmp instanceof ExplorerTreeAnchorNodeContent ? (ExplorerTreeAnchorNodeContent) tmp : null);
        return (content != null && content.mAnchorType == atype);
    }

    public ExplorerTreeAnchorType getNodeType(
        String treeAnchorSeqNo)
        throws TreeViewTree.NodeNotFoundException
    {
        // Returns null for a node whose content is not an anchor.
        TreeViewNodeContent tmp = this.getNodeContent(treeAnchorSeqNo);
        ExplorerTreeAnchorNodeContent content = (tmp instanceof ExplorerTreeAnchorNodeContent ? (ExplorerTreeAnchorNodeContent) tmp : null);
        return (content == null ? null : content.mAnchorType);
    }

    public String createInitialTreeAnchor(
        String treeAnchorTitle,
        boolean treeAnchorReadWrite,
        boolean treeAnchorVolatile,
        boolean treeAnchorScoped,
        boolean treeAnchorAsync)
        throws TreeOfTrees.SystemNodesAlreadyDefinedException
    {
        // Anchors can only be created while mAnchors is still unset. Otherwise
        // SystemNodesAlreadyDefinedException is thrown.
        if(mAnchors != null)
        {
            throw new TreeOfTrees.SystemNodesAlreadyDefinedException();
        }
        ExplorerTreeRootAnchorNodeContent treeAnchorNodeContent =
            new ExplorerTreeRootAnchorNodeContent(
                treeAnchorTitle,
                treeAnchorReadWrite,
                treeAnchorVolatile,
                treeAnchorScoped,
                treeAnchorAsync,
                0);
        // The root anchor always gets order key 0. The returned value is the root's sequence
        // number.
        createRoot(treeAnchorNodeContent);
        return getmRootSeqNo();
    }

    public String createTreeAnchor(
        String treeAnchorsSeqNo,
        ExplorerTreeAnchorNodeContent treeAnchorNodeContent)
        throws TreeOfTrees.SystemNodesAlreadyDefinedException
    {
        if(mAnchors != null)
        {
            throw new TreeOfTrees.SystemNodesAlreadyDefinedException();
        }
        try
        {
            // The three checked tree exceptions are rethrown wrapped in an Error, so callers only
            // need to handle SystemNodesAlreadyDefinedException.
            return super.createNode(treeAnchorsSeqNo, treeAnchorNodeContent);
        }
        catch (TreeViewTree.NodeNotFoundException | TreeViewNode.ChildInvalidInParentException | TreeViewNode.AddChildNotSupportedException e)
        {
            throw new Error("not supposed to happen", e);
        }
    }

    /**
     * Null until createTrackingStatisticsReportNode runs. A second call overwrites it with the
     * newer node.
     */
    private String mTrackingStatisticsReportNodeSeqNo;

    public void createTrackingStatisticsReportNode(
        String parentSeqNo,
        int orderKey)
    {
        try
        {
            // The checked exceptions from createNode are wrapped in an Error here too, so the
            // method declares none.
            mTrackingStatisticsReportNodeSeqNo = createNode(parentSeqNo, new TrackingStatisticsReportTreeNodeContent(orderKey));
        }
        catch(TreeViewTree.NodeNotFoundException | TreeViewNode.ChildInvalidInParentException | TreeViewNode.AddChildNotSupportedException e)
        {
            throw new Error("not supposed to happen", e);
        }
    }

    public String getTrackingStatisticsReportNodeSeqNo()
    {
        return mTrackingStatisticsReportNodeSeqNo;
    }

    /**
     * Null until createDeliveryStatisticsReportNode runs. A later call overwrites it.
     */
    private String mDeliveryStatisticsReportNodeSeqNo;

    public void createDeliveryStatisticsReportNode(
        String parentSeqNo,
        int orderKey)
    {
        try
        {
            mDeliveryStatisticsReportNodeSeqNo = createNode(parentSeqNo, new DeliveryStatisticsReportTreeNodeContent(orderKey));
        }
        catch(TreeViewTree.NodeNotFoundException | TreeViewNode.ChildInvalidInParentException | TreeViewNode.AddChildNotSupportedException e)
        {
            throw new Error("not supposed to happen", e);
        }
    }

    public String getDeliveryStatisticsReportNodeSeqNo()
    {
        return mDeliveryStatisticsReportNodeSeqNo;
    }

    // ==============================================================================================================
    // filter
    // ==============================================================================================================

    /** Optional filter restricting which nodes this tree returns. */
    private Filter<ExplorerTreeViewNodeContent> mNodeContentFilter;
    /**
     * Passing null turns filtering off, and every overridden method then delegates straight to the
     * superclass.
     */
    public void setNodeContentFilter(Filter<ExplorerTreeViewNodeContent> nodeContentFilter)
    {
        mNodeContentFilter = nodeContentFilter;
    }

    public Filter<ExplorerTreeViewNodeContent> getNodeContentFilter()
    {
        return mNodeContentFilter;
    }

    /**
     * Adapts the content filter to sequence numbers. A node that can no longer be found is
     * excluded instead of throwing. It is only built when mNodeContentFilter is non-null, and it
     * reads the field at each check.
     */
    private class NodeSeqNoFilter
        implements Filter<String>
    {
        @Override
        public boolean isAllowed(
            String nodeSeqNo)
        {
            ExplorerTreeViewNodeContent content;
            try
            {
                content = (ExplorerTreeViewNodeContent) ExplorerTree.this.getNodeContent(nodeSeqNo);
            }
            catch (TreeViewTree.NodeNotFoundException e)
            {
                return false;
            }
            return mNodeContentFilter.isAllowed(content);
        }
    }

    @Override
    public Iterator<String> getAnchorSeqNos()
    {
        Iterator<String> iterator = super.getAnchorSeqNos();
        // Anchors are filtered by their contents the same way children are.
        return mNodeContentFilter == null
            ? iterator
            : new FilteredIterator<>(iterator, new NodeSeqNoFilter());
    }

    @Override
    public synchronized boolean hasChildren(
        String nodeSeqNo)
        throws TreeViewTree.NodeNotFoundException
    {
        // With a filter, a node has children only if at least one child passes it. The superclass
        // count would include hidden children.
        return mNodeContentFilter == null
                 ? super.hasChildren(nodeSeqNo)
                 : getChildSeqNos(nodeSeqNo).hasNext();
    }

    @Override
    public synchronized boolean hasExactlyOneChild(
        String nodeSeqNo)
        throws TreeViewTree.NodeNotFoundException
    {
        if(mNodeContentFilter == null)
        {
            return super.hasExactlyOneChild(nodeSeqNo);
        }
        // Walks the filtered children and stops once a second one turns up. Zero children give
        // false, one gives true, and two return false on the second pass without reading further.
        Iterator<String> childSeqNos = getChildSeqNos(nodeSeqNo);
        boolean hasExactlyOne = false;

        while(childSeqNos.hasNext())
        {
            if(hasExactlyOne)
            {
                return false;
            }
            hasExactlyOne = true;
            childSeqNos.next();
        }
        return hasExactlyOne;
    }

    @Override
    public boolean containsNode(
        String nodeSeqNo)
    {
        // A node without a parent counts as contained only if it is the root, regardless of the
        // filter and of super.containsNode. Any other node must be contained and, if a filter is
        // set, allowed by it. An unknown node gives false instead of throwing.
        boolean contained = super.containsNode(nodeSeqNo);
        try
        {
            return getParentSeqNo(nodeSeqNo) == null
                ? isRoot(nodeSeqNo)
                : contained && (mNodeContentFilter == null
                                || mNodeContentFilter.isAllowed((ExplorerTreeViewNodeContent) getNodeContent(nodeSeqNo)));
        }
        catch (TreeViewTree.NodeNotFoundException e)
        {
            return false;
        }
    }

    @Override
    public Iterator<String> getChildSeqNos(
        String nodeSeqNo)
        throws TreeViewTree.NodeNotFoundException
    {
        // Children are filtered lazily by the FilteredIterator. The filter is evaluated as the
        // caller iterates.
        Iterator<String> iterator = super.getChildSeqNos(nodeSeqNo);
        return mNodeContentFilter == null
            ? iterator
            : new FilteredIterator<>(iterator, new NodeSeqNoFilter());
    }

    // ==============================================================================================================
    // Exceptions for renaming
    // ==============================================================================================================

    public static class InvalidEmptyNameException
        extends Exception
    {
        /**
         * Message key describing the empty-name error.
         */
        public final String mErrorKey;

        public InvalidEmptyNameException(String errorKey)
        {
            super();
            mErrorKey = errorKey;
        }
    }

    public static class InvalidTooLongNameException
        extends Exception
    {
        public final String mErrorKey;
        /**
         * The maximum name length that was exceeded, given along with the message key.
         */
        public final int mMaxLength;

        public InvalidTooLongNameException(
            String errorKey,
            int maxLength)
        {
            super();
            mErrorKey = errorKey;
            mMaxLength = maxLength;
        }
    }

    public static class UnableToRenameException
        extends Exception
    {
        public final String mErrorKey;
        /**
         * The name that could not be applied.
         */
        public final String mNewName;
        public UnableToRenameException(
            String errorKey,
            String newName)
        {
            super();
            mErrorKey = errorKey;
            mNewName = newName;
        }
    }

    public static class RenameRequiresConfirmationException
        extends Exception
    {
        public final String mErrorKey;
        /**
         * The name awaiting confirmation, so the rename can be repeated once confirmed.
         */
        public final String mNewName;
        public RenameRequiresConfirmationException(
            String errorKey,
            String newName)
        {
            super();
            mErrorKey = errorKey;
            mNewName = newName;
        }
    }

    // ==============================================================================================================
    // Utility methods
    // ==============================================================================================================

    public static void makeCompareAttributeUniqueInParent(
        TreeViewNode node,
        TreeViewNode parent,
        HttpSession session,
        boolean isCopy)
        throws InternalServerException
    {
        // The node's content must implement ComparableExplorerTreeViewNodeContent, or this cast
        // throws.
        ComparableExplorerTreeViewNodeContent content = (ComparableExplorerTreeViewNodeContent) node.getmContent();

        LUIResources bundle = LUIMain.getBundle(session);

        // The first numbered attempt uses the "first" message. Later attempts use the "subsequent"
        // one.
        String errorKey =
            (isCopy ? "app.msg.copyOfForFirstCopy" : "app.msg.renamedForFirstMove");

        // Each attempt is formatted from the original name, so the numbers do not pile up on each
        // other.
        String unmodifiedCompareAttribute = content.getCompareAttribute();
        int nameIndex = 1;
        // Loops until the parent reports the node consistent with its siblings. Example: "A"
        // clashes, so attempt 1 formats ("A", 1) with the first key. If that still clashes,
        // attempt 2 formats ("A", 2) with the subsequent key, and so on. A node that is already
        // consistent keeps its name.
        while(!parent.isConsistentWithSiblings(node))
        {
            content.setCompareAttribute(
                Util.format(
                    bundle.getString(errorKey),
                    new Object[]
                        {unmodifiedCompareAttribute, nameIndex}));
            ++nameIndex;
            // The key switches only once, right after the first numbered attempt.
            if(nameIndex == 2)
            {
                errorKey =
                    (isCopy ? "app.msg.copyOfForSubsequentCopies" : "app.msg.renamedForSubsequentMoves");
            }
        }
    }
}
