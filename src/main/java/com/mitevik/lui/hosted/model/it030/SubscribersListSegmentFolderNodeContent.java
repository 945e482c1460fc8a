package com.mitevik.lui.hosted.model.it030;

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
import com.mitevik.lui.model.HostedObjectSegmentTreeNodeContent;
import com.mitevik.lui.model.it019.HostedObjectWarehouseTreeNodeContentBase;
import com.mitevik.lui.model.it019.NodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.res.LUIResources;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * TreeViewNodeContent for folders in a data warehouse, subscriber or member sub-list's segmentation tree.
 */
public class SubscribersListSegmentFolderNodeContent extends NodeContent
    implements ExplorerTree.ExplorerTreeViewNodeContentWithChildren, // Must be a TreeViewNodeContent and must support children.
               ExplorerTree.ExplorerTreeViewFolderNodeContent, // Must be a TreeViewNodeContent and be a folder containing children.
               HostedObjectSegmentTreeNodeContent, // Must be a TreeViewNodeContent and can contain data warehouse, subscriber or member segment nodes.
               ExplorerTree.RenameableExplorerTreeViewNodeContent // Must be a TreeViewNodeContent and must be capable of renaming its name.
{
    private static final long serialVersionUID = 4339233675768268736L;

    /** External key of the data warehouse that created this data warehouse, subscriber or member sub-list folder. */
    private String mListContainerSeqNo;

    /** External key of the data warehouse, subscriber or member sub-list that created this data warehouse, subscriber or member sub-list folder. */
    private String mListSeqNo;

    /** Name of this folder. */
    private String mFolderName;

    /**
     * Creates a new folder.
     * @param folderName Name to assign to this folder.
     * @param listContainerSeqNo External key of the data warehouse that created this data warehouse, subscriber or member sub-list folder.
     * @param listSeqNo External key of the data warehouse, subscriber or member sub-list that created this data warehouse, subscriber or member sub-list folder.
     */
    public SubscribersListSegmentFolderNodeContent(String folderName, String listContainerSeqNo, String listSeqNo) {
        mFolderName = folderName;
        mListContainerSeqNo = listContainerSeqNo;
        mListSeqNo = listSeqNo;
    }


    /**
     * The list keys come from the node at newNodeSeqNo in segmentTree, not from newNode. That
     * content must be a list warehouse node or another segment folder, and newNode must hold this
     * class, or a ClassCastException follows. httpSession and copiedNodeSeqNo are not used.
     */
    public void copyInnerContentToNewNode(HttpSession httpSession, TreeViewTree segmentTree,
        String copiedNodeSeqNo, TreeViewNode newNode, String newNodeSeqNo) {
        final TreeViewNodeContent newNodeContent1;
        try {
            // A missing node is wrapped in an Error, so the caller gets an unchecked failure, not
            // a checked one.
            newNodeContent1 = segmentTree.getNodeContent(newNodeSeqNo);
        } catch (TreeViewTree.NodeNotFoundException e) {
            // The node does not belong to the tree.
            throw new Error(e);
        }
        final SubscribersListSegmentFolderNodeContent newNodeContent2 =
            (SubscribersListSegmentFolderNodeContent)newNode.getmContent();
        if (newNodeContent1 instanceof HostedListWarehouseTreeNodeContent) {
            final HostedListWarehouseTreeNodeContent hostedListWarehouseNodeContent1 =
                (HostedListWarehouseTreeNodeContent)newNodeContent1;
            newNodeContent2.mListContainerSeqNo =
                hostedListWarehouseNodeContent1.getListContainerSeqNo();
            newNodeContent2.mListSeqNo =
                hostedListWarehouseNodeContent1.getListSeqNo();
        } else {
            // Any content that is not a warehouse node is assumed to be a segment folder.
            final SubscribersListSegmentFolderNodeContent segmentFolderNodeContent1 =
                (SubscribersListSegmentFolderNodeContent)newNodeContent1;
            newNodeContent2.mListContainerSeqNo =
                segmentFolderNodeContent1.getListContainerSeqNo();
            newNodeContent2.mListSeqNo =
                segmentFolderNodeContent1.getListSeqNo();
        }
    }


    @Override
    public void setFolderName(String name) {
        mFolderName = name;
    }


    @Override
    public String getFolderName() {
        return mFolderName;
    }


    /**
     * @return Sequence number of the sub-list this folder belongs to.
     */
    @Override
    public String getListSeqNo() {
        return mListSeqNo;
    }


    /**
     * @return Sequence number of the list container this folder belongs to.
     */
    public String getListContainerSeqNo() {
        return mListContainerSeqNo;
    }


    @Override
    public long getSegmentSeqNo() {
        // There is no segment sequence number for folders.
        return -1L;
    }


    public void deleteReferencedObjects(HttpSession httpSession) {
        // Nothing else to do.
    }


    /**
     * A folder may be deleted unless a segment in its subtree is referenced by a segment outside
     * the subtree. References between segments that are both in the subtree do not block the
     * delete.
     */
    @SuppressWarnings("unused")
    public void checkIfDeletePossible(String nodeSeqNo, HttpSession httpSession,
        TreeViewTree tree)
    throws TreeViewTree.NodeNotFoundException,
        InternalServerException,
        TreeViewNode.NodeCannotBeDeletedException {
        // Get the sequence nos of all nodes in the subtree rooted at this node, including itself.
        final Vector<String> subtreeNodeSeqNos = tree.getSubtreeNodeSeqNos(nodeSeqNo);
        // Collect the seq nos of all segment nodes in the subtree as candidates to delete.
        final TreeSet<Long> candidateSegmentSeqNosToDelete = new TreeSet<>();
        // Iterate through subtree collection, looking for segment nodes.  Use the TreeViewTree.getNodeContent() function
        // to obtain the node contents of each "node of interest".
        final Iterator<String> subtreeNodeSeqNoIterator = subtreeNodeSeqNos.iterator();
        String subtreeNodeSeqNo;
        while (subtreeNodeSeqNoIterator.hasNext()) {
            subtreeNodeSeqNo = subtreeNodeSeqNoIterator.next();
            final TreeViewNodeContent subtreeNodeContent = tree.getNodeContent(subtreeNodeSeqNo);
            if (subtreeNodeContent instanceof SubscribersListSegmentTreeNodeContent) {
                // A segment node is being attempted for a delete operation.  This folder may contain segments
                // which are used to define other segments.  If so, these referenced segments cannot be deleted.
                // Obtain the segment seq no and add it to the segment seq nos to delete set.
                final SubscribersListSegmentTreeNodeContent segmentNodeContent =
                    (SubscribersListSegmentTreeNodeContent)subtreeNodeContent;
                candidateSegmentSeqNosToDelete.add(segmentNodeContent.getSegmentSeqNo());
            }
        }
        // With no segments in the subtree, deletion is allowed without reading the session, the
        // cache or taking a lock.
        if (!candidateSegmentSeqNosToDelete.isEmpty()) {
            // We have found at least one segment that needs to be tested for any dependencies of it with other segments.  Obtain a list container object corresponding to this folder.
            final User currentUser = (User)httpSession.getAttribute(User.SESSION_KEY);
            final ListContainer listContainer = LUIMain.getListContainerCache().getEntry(currentUser, mListContainerSeqNo);
            final HostedListBase hostedList;
            if (listContainer != null) {
                hostedList = listContainer.getHostedList(mListSeqNo);
            } else {
                // This segment folder does not belong to any valid hosted object.
                hostedList = null;
            }
            // An unknown container and an unknown list are both reported as node not found.
            if (hostedList == null) {
                // The hosted list for this segment folder is not available.  Throw an exception.
                throw new TreeViewTree.NodeNotFoundException();
            }
            // Despite its name, this counts candidates that cannot be deleted. The inner loop
            // stops at the first referencing segment, so each candidate counts at most once.
            // Example: 3 candidates, 2 of them referenced from outside, gives 2.
            int numberToDelete = 0;
            // Hold a read lock on the hosted list while its segments are examined.
            try (Sync.Lock listContainerLock = Sync.getReadLock(hostedList)) {
                // Iterate through all segments to be deleted and look for dependencies.
                final Iterator<Long> candidateSegmentSegNoIterator = candidateSegmentSeqNosToDelete.iterator();
                long candidateSegmentSeqNoToTest;
                while (candidateSegmentSegNoIterator.hasNext()) {
                    candidateSegmentSeqNoToTest = candidateSegmentSegNoIterator.next();
                    // Look in the hosted list for segments which are not being deleted.
                    final Iterator<Long> remainingListContainerSegmentsSeqNoIterator = hostedList.getSubscriberListSegmentSeqNos();
                    SubscriberListSegment segmentToTest;
                    long segmentSeqNoToTest;
                    boolean segmentDependencyFound = false;
                    while (!segmentDependencyFound && remainingListContainerSegmentsSeqNoIterator.hasNext()) {
                        segmentSeqNoToTest = remainingListContainerSegmentsSeqNoIterator.next();
                        if (candidateSegmentSeqNosToDelete.contains(segmentSeqNoToTest)) {
                            // Segment is in this segment folder and will be deleted.
                            // Thus it does not matter if it depends upon the candidate segment to delete.
                            continue;
                        }
                        // Get the segment to test.
                        segmentToTest = hostedList.getSubscriberListSegment(segmentSeqNoToTest);
                        // A seq no with no segment behind it is skipped, not treated as a
                        // dependency.
                        if (segmentToTest != null &&
                            segmentToTest.getConditions().getSegmentConditionReferringToGivenBaseSegment(candidateSegmentSeqNoToTest) != null
                        ) {
                            // A dependency was found between the segment to test and the candidate segment to delete.
                            segmentDependencyFound = true;
                            // Count the candidate segment that cannot be deleted due to segment dependencies.
                            numberToDelete++;
                        }
                    }
                }
            }
            // The count is formatted with the session's number format for the alert text.
            if (numberToDelete > 0) {
                // Throw a NodeCannotBeDeletedException to indicate that at least one of the segments in this folder has one or more dependencies with another segment.
                final LUIResources resources = LUIMain.getBundle(httpSession);
                final NumberFormat numberFormatter = LUIMain.getNumberFormatter(httpSession);
                throw new TreeViewNode.NodeCannotBeDeletedException(
                    Util.format(resources,
                            "explorer/navigationPane.alert.unableToDeleteSegmentFolder",
                            new Object[] {numberFormatter.format(numberToDelete)}));
            }
        }
    }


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
        // Folders are doubleclicked to expand or contract the children of the folder.
        return false;
    }

    @Override
    public boolean isNodeAllowedForCopy() {
        return true;
    }


    public boolean isNodeAllowedForCopySubTree() {
        return true;
    }


    @Override
    public boolean isNodeAllowedForMove() {
        return true;
    }


    @Override
    public boolean isNodeCapableOfMoreChildren() {
        return true;
    }


    /**
     * Every folder has the same order value, 0.
     */
    public int getOrderValue() {
        return 0;
    }


    public void makeCompareAttributeUniqueInParent(TreeViewNode newObject, TreeViewNode newParent,
        HttpSession httpSession, boolean reuseNodeSeqNo)
    throws InternalServerException {
        ExplorerTree.makeCompareAttributeUniqueInParent(newObject, newParent, httpSession, reuseNodeSeqNo);
    }


    /**
     * Only a segment folder or a list warehouse node may be the parent. A null parent fails both
     * instanceof tests and is rejected.
     */
    public void validateConsistencyWithParentContent(TreeViewNodeContent parentContent)
    throws TreeViewNode.ChildInvalidInParentException {
        if (!(parentContent instanceof SubscribersListSegmentFolderNodeContent) &&
            !(parentContent instanceof HostedListWarehouseTreeNodeContent)
        ) {
            // The new node has encountered a parent node which cannot possibly be a parent.
            throw new TreeViewNode.ChildInvalidInParentException(parentContent);
        }
    }


    /**
     * Only the in-memory name changes. user, httpSession and rollbackTransactionOnError are not
     * used.
     */
    @Override
    public void rename(String newFolderName, User user, HttpSession httpSession,
        boolean rollbackTransactionOnError) {
        // Set the new folder name.
        mFolderName = newFolderName;
    }


    @SuppressWarnings("unused")
    @Override
    public String verifyNodeReferencesBeforeView(HttpSession httpSession)
    throws InvalidUsageException, InternalServerException {
        // The hosted object node references are always checked with false.
        return HostedObjectWarehouseTreeNodeContentBase.verifyHostedObjectNodeReferences(httpSession, false);
    }


    @Override
    public void prepareExplorerFramePanes(User user, ExplorerFrameState state) {
        // Indicate that this node is viewed using the segment folder detail pane.
        state.setTopRightPane(ExplorerPaneContents.SUBSCRIBERS_LIST_SEGMENT_FOLDER);
        // Show no pane in the bottom pane.
        state.setBottomPane(ExplorerPaneContents.EMPTY);
    }


    @SuppressWarnings("unused")
    @Override
    public Sync.ReadWriteTarget prepareNodeForView(HttpSession httpSession)
    throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException {
        // A null list seq no prepares the view at data warehouse level. An empty one is still
        // passed on as a list seq no.
        if (mListSeqNo != null) {
            // Obtain the appropriate list corresponding to this data warehouse, subscriber or member sub-list segment folder.
            HostedObjectWarehouseTreeNodeContentBase.prepareHostedObjectNodeForView(
                httpSession, mListContainerSeqNo, mListSeqNo, true);
        } else {
            // Obtain the appropriate data warehouse corresponding to this data warehouse, subscriber or member sub-list segment folder.
            HostedObjectWarehouseTreeNodeContentBase.prepareHostedObjectNodeForView(
                httpSession, mListContainerSeqNo, null, true);
        }
        // No read-write target is returned.
        return null;
    }


    @Override
    public String toExplorerTreeJavaScriptProperties() {
        // The seq nos are written without quotes, so they appear as bare values, and a null seq no
        // appears as null. A folder may hold folders and segments.
        return "\"myType\" : \"" + this.getClass().getSimpleName() + "\"," +
               "\"supportedChildTypes\" : [\"" + this.getClass().getSimpleName() + "\",\"" +
                   SubscribersListSegmentTreeNodeContent.class.getSimpleName() + "\"]," +
               "\"datasetSeqNo\" : " + mListContainerSeqNo + "," +
               "\"listSeqNo\" : " + mListSeqNo;
    }


    @Override
    public String getmLabel(ResourceBundle resources) {
        return mFolderName;
    }


    @Override
    public String getImageKey(TreeViewState treeViewState, String nodeSeqNo) {
        // Return the key to the image icon for this folder.
        if (treeViewState.isNodeOpen(nodeSeqNo)) {
            // The open and closed states use different icons, so the key depends on the tree
            // state.
            return "svg:tree.subscribersSegmentFolderOpen";
        }
        return "svg:tree.subscribersSegmentFolder";
    }


    @Override
    public String getCompareAttribute() {
        return mFolderName;
    }


    @Override
    public void setCompareAttribute(String name) {
        // Set the folder name.
        setFolderName(name);
    }


    @Override
    public Object clone() {
        // Creates a new folder with the same name, container and list. No tree position is copied.
        return new SubscribersListSegmentFolderNodeContent(mFolderName, mListContainerSeqNo, mListSeqNo);
    }


    /**
     * Only the folder name is compared, matching getCompareAttribute. Two folders of different
     * lists with the same name are equal.
     */
    @Override
    public boolean equals(Object anObject) {
        if (!(anObject instanceof SubscribersListSegmentFolderNodeContent)) {
            return false;
        }
        final SubscribersListSegmentFolderNodeContent segmentFolderNodeContent =
            (SubscribersListSegmentFolderNodeContent)anObject;
        return segmentFolderNodeContent.mFolderName.equals(mFolderName);
    }


    @SuppressWarnings("unused")
    @Override
    public String createNewChild(HttpServletRequest httpServletRequest, TreeViewState treeViewState, String parentNodeSeqNo)
    throws TreeViewNode.AddChildNotSupportedException, TreeViewTree.NodeNotFoundException,
           TreeViewNode.ChildInvalidInParentException {
        // Create a new segment folder in this folder's list.
        return HostedListWarehouseTreeNodeContent.createNewSegmentFolder(
            httpServletRequest, treeViewState, mListContainerSeqNo, mListSeqNo);
    }


    /**
     * A list seq no missing from the map becomes null, and prepareNodeForView then treats the
     * folder as data warehouse level.
     */
    public void updateAfterContainerCopy(ListContainer newListContainer, HashMap<String, String> listSeqNoCopyMap) {
        // Set the list container seq no.
        mListContainerSeqNo = newListContainer.getListContainerSeqNo();
        // Set the list seq no.
        mListSeqNo = listSeqNoCopyMap.get(mListSeqNo);
    }
}
